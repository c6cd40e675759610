/*
 * Screen side of a model: takes task results, loads data and frees view resources.
 */
package com.bramelio.plugin.presenter.impl;

import com.bramelio.plugin.core.task.dto.TaskMessage;

/**
 * 处理器：接收模型的任务结果
 */
public interface Presenter {

    void modelCallBack(TaskMessage message);

    void initData();

    void releaseViewResource();
}
