/*
 * Drives the lock library's PIN screen through the settings switch and through the app's return
 * from the background. Turning the switch on starts the PIN screen with type 0. There the PIN must
 * be entered twice alike, and a mismatch shows the wrong_pin toast. Turning it off starts type 1,
 * which needs the current PIN. The app's pin flag follows only a RESULT_OK from that screen. The
 * second test checks relocking: after 110 seconds in the background the screen stays open, after
 * 130 seconds the PIN screen opens again.
 */
package de.ixralio.checkin.ressource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.ixralio.checkin.ressource.activity.PinCodeActivity;
import de.ixralio.checkin.ressource.activity.ScanActivity;
import de.ixralio.checkin.ressource.activity.SettingsActivity;
import de.ixralio.checkin.ressource.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    /**
     * Package-private so SettingsActivityTest can check and set the same lock.
     */
    static AppLock appLock() {
        return LockManager.getInstance().getAppLock();
    }

    private static PinCodeActivity pinScreen(Intent intent) {
        return Robolectric.buildActivity(PinCodeActivity.class, intent).setup().get();
    }

    /**
     * Walks only the direct children of the layout under the content root. Each EditText gets the
     * PIN and each Button is clicked, in child order, so the text must come before the button for
     * a click to submit it.
     */
    private static void enter(Activity pinScreen, String pin) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) pinScreen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setText(pin);
            } else if (child instanceof Button) {
                child.performClick();
            }
        }
    }

    @Test
    public void thePinSwitchSetsThePinTwiceAndRemovesIt() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        activity.findViewById(R.id.enablePincode).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // 0 is the type the screen gets for setting a new PIN; the disable path below expects 1.
        assertEquals(0, intent.getIntExtra("type", -1));
        // A cancelled PIN screen leaves the app's flag off.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertFalse(settings.getEnablePinCode());

        PinCodeActivity pin = pinScreen(intent);
        enter(pin, "1234");
        // A confirmation that differs from the first entry reaches onPinFailure, whose toast is
        // checked; no passcode is stored.
        enter(pin, "9999");
        assertEquals(activity.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(appLock().isPasscodeSet());
        enter(pin, "1234");
        // Two matching entries store the passcode and close the screen.
        enter(pin, "1234");
        assertTrue(pin.isFinishing());
        assertTrue(appLock().isPasscodeSet());
        // The raw PIN must not appear among the lock library's stored preference values.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("app_lock", Context.MODE_PRIVATE)
                .getAll().toString().contains("1234"));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(settings.getEnablePinCode());

        settings.setDebug(true);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.enablePincode).performClick();
        intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("type", -1));
        pin = pinScreen(intent);
        enter(pin, "4321");
        // A wrong PIN keeps the disable screen open; only the current PIN closes it and clears the
        // passcode.
        assertFalse(pin.isFinishing());
        enter(pin, "1234");
        assertTrue(pin.isFinishing());
        assertFalse(appLock().isPasscodeSet());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertFalse(settings.getEnablePinCode());
    }

    @Test
    public void theAppAsksForThePinAfterTwoMinutesInTheBackground() {
        new Settings(RuntimeEnvironment.getApplication()).setConfigured(true);
        // Setting the passcode directly makes ScanActivity start the lock screen as soon as it
        // opens.
        appLock().setPasscode("1234");
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        Intent lock = shadowOf(scan.get()).getNextStartedActivity();
        assertEquals(PinCodeActivity.class.getName(), lock.getComponent().getClassName());

        PinCodeActivity pin = pinScreen(lock);
        enter(pin, "0000");
        assertEquals(pin.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        // Back does not get past the lock screen while no correct PIN has been entered.
        pin.onBackPressed();
        assertFalse(pin.isFinishing());
        enter(pin, "1234");
        assertTrue(pin.isFinishing());

        scan.pause();
        // 110 seconds in the background is not enough to relock, so nothing is started on resume.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(110));
        scan.resume();
        assertNull(shadowOf(scan.get()).getNextStartedActivity());
        scan.pause();
        // 130 more seconds crosses the limit, so resume starts the PIN screen again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(130));
        scan.resume();
        assertEquals(PinCodeActivity.class.getName(),
                shadowOf(scan.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
