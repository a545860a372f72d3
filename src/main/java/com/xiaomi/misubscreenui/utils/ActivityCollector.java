/*
 * Keeps a process-wide stack of weak references to activities, reached through a lazily created
 * singleton. Callers use it to finish every tracked activity, or every one except the first
 * pushed.
 */
package com.xiaomi.misubscreenui.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class ActivityCollector {

    /**
     * 所有保存的Activity任务
     */
    private final Stack<WeakReference<Activity>> activitys = new Stack<>();

    private ActivityCollector() {
    }

    public static ActivityCollector getInstance() {
        return ActivityCollectorInstance.INSTANCE;
    }

    /**
     * Removal by object uses WeakReference equality, which is identity, so callers must pass the
     * same reference instance they pushed.
     */
    public void pushTask(WeakReference<Activity> activity) {
        activitys.push(activity);
    }

    public void removeTask(WeakReference<Activity> activity) {
        activitys.remove(activity);
    }

    public void removeTask(int position) {
        if (activitys.size() > position) {
            activitys.remove(position);
        }
    }

    public void removeToTop() {
        // Walks from the top down to index 1, leaving the activity at index 0 running, and skips
        // entries that are already finishing. Neither loop removes entries from the stack.
        for (int i = activitys.size() - 1; i >= 1; i--) {
            if (!activitys.get(i).get().isFinishing()){
                activitys.get(i).get().finish();
            }
        }
    }

    public void removeAll() {
        for (WeakReference<Activity> activity : activitys) {
            if (!activity.get().isFinishing()){
                activity.get().finish();
            }
        }
    }

    /**
     * 不在构造函数中初始化，只有在使用时才初始化
     *
     */
    private static class ActivityCollectorInstance {
        /**
         * Class initialization of the holder makes creation thread-safe without any locking.
         */
        private static final ActivityCollector INSTANCE = new ActivityCollector();
    }
}
