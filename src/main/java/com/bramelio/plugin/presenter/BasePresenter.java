/*
 * Base Activity for every presenter: it creates a loading dialog in onCreate and keeps a static
 * list of live presenters, so finishAllPresenter can close them all. Entries are added in onCreate
 * and removed in onDestroy, and both run on the main thread.
 */
package com.bramelio.plugin.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理器基类：每个页面都是一个处理器，持有加载条
 */
public abstract class BasePresenter extends Activity implements Presenter {

    /** Every presenter from its creation to its destruction. */
    private static final List<BasePresenter> presenters = new ArrayList<BasePresenter>();

    protected BramelioLoading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before any content is set, so a theme chosen there applies.
        onPreCreate();
        super.onCreate(savedInstanceState);
        loading = new BramelioLoading(this);
        presenters.add(this);
    }

    protected void onPreCreate() {
    }

    /**
     * Runs the model, data and view steps in that fixed order.
     */
    protected void init() {
        bindModel();
        initData();
        bindView();
    }

    protected abstract void bindModel();

    public abstract void bindView();

    /**
     * 结束所有处理器
     */
    public void finishAllPresenter() {
        for (BasePresenter presenter : presenters) {
            // finish() only schedules destruction, so onDestroy's removal happens later and does
            // not change the list during this loop.
            presenter.finish();
        }
    }

    @Override
    protected void onDestroy() {
        releaseViewResource();
        presenters.remove(this);
        super.onDestroy();
    }
}
