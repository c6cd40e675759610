package com.bramelio.plugin.core.task.handle;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.impl.TaskHandler;

/**
 * Sends a result without an error code to handleSuccess, the PE002 code that the model sets when
 * the gateway gave no answer to handleNetTimeOutError, and any other code to handleError.
 */
public abstract class BramelioTaskHandler implements TaskHandler {

    @Override
    public void handleTaskResult(TaskMessage message) {
        if (message.errorCode == null) {
            handleSuccess(message);
        } else if (BRAMELIO_ERROR_CODE.PE002.name().equals(message.errorCode)) {
            handleNetTimeOutError(message);
        } else {
            handleError(message);
        }
    }

    public abstract void handleSuccess(TaskMessage message);

    public abstract void handleError(TaskMessage message);

    public abstract void handleNetTimeOutError(TaskMessage message);
}
