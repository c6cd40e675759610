/*
 * Base for models: keeps the presenter it is built with and hands each task result to that
 * presenter's modelCallBack.
 */
package com.bramelio.plugin.model;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

/**
 * 模型基类：任务结果经 taskCallBack 交回处理器
 */
public abstract class BaseModel {

    protected Presenter visitor;

    public BaseModel(Presenter visitor, BramelioLoading loading) {
        this.visitor = visitor;
    }

    /**
     * 任务回调，转交给处理器；没有处理器时丢弃
     */
    public void taskCallBack(TaskMessage message) {
        // With no presenter, the result is dropped without an error.
        if (visitor != null) {
            visitor.modelCallBack(message);
        }
    }
}
