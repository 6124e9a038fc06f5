/*
 * Stand-in for the PIN-lock library's AppLock (com.github.omadahealth.lollipin), which no registry
 * serves. The PIN is kept as a salted SHA-256 hash in its own preferences; the lock screen is shown
 * when a screen resumes after the app spent longer than the timeout away from the foreground.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AppLock {

    public static final String EXTRA_TYPE = "type";
    public static final int ENABLE_PINLOCK = 0;
    public static final int DISABLE_PINLOCK = 1;
    public static final int UNLOCK_PIN = 4;

    private static final String PASSCODE = "passcode";
    private static final String SALT = "salt";

    private final SharedPreferences preferences;
    private final Class<? extends AppLockActivity> activityClass;
    private int logoId;
    private long timeout;
    private boolean onlyBackgroundTimeout;
    /** Uptime when the last screen went away or the PIN was last entered; -1 on a fresh start. */
    private long lastActive = -1;

    AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        this.preferences = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
        this.activityClass = activityClass;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public int getLogoId() {
        return logoId;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setOnlyBackgroundTimeout(boolean onlyBackgroundTimeout) {
        this.onlyBackgroundTimeout = onlyBackgroundTimeout;
    }

    /** This stand-in has no "forgot PIN" link, so there is nothing to hide. */
    public void setShouldShowForgot(boolean shouldShowForgot) {
    }

    public boolean isPasscodeSet() {
        return preferences.contains(PASSCODE);
    }

    public void setPasscode(String passcode) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
        preferences.edit().putString(SALT, saltText).putString(PASSCODE, hash(saltText, passcode)).apply();
    }

    public boolean checkPasscode(String passcode) {
        return isPasscodeSet()
                && hash(preferences.getString(SALT, ""), passcode).equals(preferences.getString(PASSCODE, null));
    }

    /** Removes the PIN, so that no screen is locked any more. */
    public void disableAndRemoveConfiguration() {
        preferences.edit().remove(PASSCODE).remove(SALT).apply();
    }

    void onUnlocked() {
        lastActive = SystemClock.uptimeMillis();
    }

    /**
     * Counts from the last pause. Without the background-only rule, time on screen counts too, so
     * the last unlock is where it counts from.
     */
    public void onActivityPaused() {
        if (onlyBackgroundTimeout) {
            lastActive = SystemClock.uptimeMillis();
        }
    }

    public void onActivityResumed(Activity activity) {
        if (isPasscodeSet() && (lastActive < 0 || SystemClock.uptimeMillis() - lastActive > timeout)) {
            Intent intent = new Intent(activity, activityClass);
            intent.putExtra(EXTRA_TYPE, UNLOCK_PIN);
            activity.startActivity(intent);
        }
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((salt + passcode).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
