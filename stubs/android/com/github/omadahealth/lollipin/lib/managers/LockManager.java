/*
 * Stand-in for the PIN-lock library's LockManager (com.github.omadahealth.lollipin), which no
 * registry serves: the one place that holds the app lock once it is enabled.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity> {

    private static final LockManager<?> INSTANCE = new LockManager<>();

    private AppLock appLock;

    @SuppressWarnings("unchecked")
    public static <T extends AppLockActivity> LockManager<T> getInstance() {
        return (LockManager<T>) INSTANCE;
    }

    public void enableAppLock(Context context, Class<T> activityClass) {
        appLock = new AppLock(context, activityClass);
    }

    public AppLock getAppLock() {
        return appLock;
    }
}
