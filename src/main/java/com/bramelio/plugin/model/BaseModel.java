package com.bramelio.plugin.model;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

/**
 * 模型基类：任务结果经 taskCallBack 交回处理器
 */
public abstract class BaseModel {

    protected Presenter visitor;
    protected BramelioLoading loading;

    public BaseModel(Presenter visitor, BramelioLoading loading) {
        this.visitor = visitor;
        this.loading = loading;
    }

    public abstract void taskCallBack(TaskMessage message);
}
