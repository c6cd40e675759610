/*
 * Logs info-level messages to the Android log under one fixed tag.
 */
package com.bramelio.plugin.log;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

    private static final String TAG = "Bramelio";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
