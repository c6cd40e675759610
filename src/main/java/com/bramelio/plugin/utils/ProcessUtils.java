/*
 * Reads the current process name through the static Application.getProcessName() call.
 */
package com.bramelio.plugin.utils;

import android.app.Application;
import android.content.Context;

/**
 * 进程工具
 */
public class ProcessUtils {

    /**
     * 当前进程名，API 28 起可用
     */
    public static String getCurrentProcessName(Context context) {
        return Application.getProcessName();
    }
}
