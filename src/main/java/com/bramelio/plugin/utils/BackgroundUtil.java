/*
 * Two checks of whether a package is in front: one looks at the top running task, the other at the
 * running processes marked foreground.
 */
package com.bramelio.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 判断某个应用是否在前台
 */
public class BackgroundUtil {

    /**
     * 最上面的任务属于该包时为 true
     */
    public static boolean getRunningTask(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the topmost; an empty list gives false.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return !tasks.isEmpty() && packageName.equals(tasks.get(0).topActivity.getPackageName());
    }

    /**
     * 该包的进程在前台时为 true
     */
    public static boolean getRunningAppProcesses(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The process name must equal the package name exactly, so a process such as
            // pkg:remote never matches, and importance must be exactly IMPORTANCE_FOREGROUND.
            if (process.processName.equals(packageName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
