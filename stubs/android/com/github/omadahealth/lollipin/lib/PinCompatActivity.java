/*
 * Stand-in for the PIN-lock library's PinCompatActivity (com.github.omadahealth.lollipin), which no
 * registry serves: an AppCompatActivity that reports its resume and pause to the app lock, which
 * shows the PIN screen when the app comes back after the timeout.
 */
package com.github.omadahealth.lollipin.lib;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null) {
            appLock.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null) {
            appLock.onActivityPaused();
        }
        super.onPause();
    }
}
