/*
 * Exercises SettingsActivity against the stored Settings. Switches show stored values when the
 * screen opens and write on each click, and the save menu item stores and closes. Turning off the
 * flash also clears and disables the always-on switch. On Zebra and Urovo devices continuous scan
 * is forced off, while the Zebra rows appear only for Zebra. Ten taps on the general header turn
 * debug mode on, with an undo in the snackbar. The app info item opens the system page, and a
 * confirmed reset clears stored resources, settings and the PIN. ScanActivity applies the
 * keep-screen-on setting on every resume.
 */
package de.ixralio.checkin.ressource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.ixralio.checkin.ressource.activity.ScanActivity;
import de.ixralio.checkin.ressource.activity.SettingsActivity;
import de.ixralio.checkin.ressource.model.Ressource;
import de.ixralio.checkin.ressource.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Settings settings;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    /**
     * A new Settings on the application context, so each test reads and writes the same stored
     * file as the screens.
     */
    @Before
    public void setUp() {
        settings = new Settings(RuntimeEnvironment.getApplication());
    }

    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The generic findViewById lets each switch id come back as a CompoundButton.
     */
    private CompoundButton toggle(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void switchesShowAndStoreTheirValuesAndSaveCloses() {
        // Stored before opening because the screen reads the values when it is created.
        settings.setBeep(true);
        open();
        assertTrue(toggle(R.id.beep).isChecked());
        assertFalse(toggle(R.id.vibrate).isChecked());
        // A click stores at once, without the save menu.
        toggle(R.id.vibrate).performClick();
        toggle(R.id.beep).performClick();
        assertTrue(settings.getVibrate());
        assertFalse(settings.getBeep());
        assertEquals("Show the last 10 scans on the front page", toggle(R.id.frontpage).getText().toString());
        // The default test device is no Zebra, so the Zebra header stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.header_zebra).getVisibility());

        toggle(R.id.frontpage).setChecked(true);
        // Save stores the front-page value set without a click and closes the screen.
        shadowOf(activity).clickMenuItem(R.id.menuSave);
        assertTrue(settings.getFrontpage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flashOffClearsAndDisablesAlwaysOn() {
        settings.setScanviewFlash(true);
        settings.setScanviewFlashAlwaysOn(true);
        open();
        // Flash on with always-on set; turning flash off must uncheck, disable and store false for
        // always-on as well.
        toggle(R.id.scanview_flash).performClick();
        assertFalse(toggle(R.id.scanview_flash_always_on).isEnabled());
        assertFalse(toggle(R.id.scanview_flash_always_on).isChecked());
        assertFalse(settings.getScanviewFlashAlwaysOn());
        assertFalse(settings.getScanviewFlash());
    }

    @Test
    public void zebraAndUrovoForceContinuousScanOffAndOnlyZebraShowsItsRows() {
        // "Zebra Technologies" lowercases to a string that contains "zebra", and "UBX" lowercases
        // to exactly "ubx", so DeviceHelper picks one device type for each run.
        for (String manufacturer : new String[]{"Zebra Technologies", "UBX"}) {
            // Reset to true on each pass, so the assertions prove that opening the screen forced
            // it off.
            settings.setContiniousScan(true);
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
            open();
            assertFalse(settings.getContiniousScan());
            assertFalse(toggle(R.id.continious_scan).isChecked());
            assertFalse(toggle(R.id.continious_scan).isEnabled());
            // The Zebra header and scanner status rows show for Zebra only and stay hidden for
            // UBX.
            int zebra = manufacturer.equals("UBX") ? View.GONE : View.VISIBLE;
            assertEquals(zebra, activity.findViewById(R.id.header_zebra).getVisibility());
            assertEquals(zebra, activity.findViewById(R.id.scanner_status).getVisibility());
        }
    }

    @Test
    public void theTenthTapOnTheHeaderTogglesDebugModeWithUndo() {
        open();
        for (int i = 0; i < 9; i++) {
            activity.findViewById(R.id.header_general).performClick();
        }
        // Nine taps are not enough; the tenth switches debug mode on.
        assertFalse(settings.getDebug());
        activity.findViewById(R.id.header_general).performClick();
        assertTrue(settings.getDebug());
        assertEquals(View.VISIBLE, toggle(R.id.debug_off).getVisibility());
        // Runs the posted snackbar work so its text and action views exist.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        TextView text = decor.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.debug_on), text.getText().toString());
        Button undo = decor.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.debug_off), undo.getText().toString());
        // The snackbar action undoes debug mode and hides the debug_off switch again.
        undo.performClick();
        assertFalse(settings.getDebug());
        assertEquals(View.GONE, toggle(R.id.debug_off).getVisibility());

        // A screen opened with debug already on shows debug_off, and clicking it turns debug mode
        // off.
        settings.setDebug(true);
        open();
        toggle(R.id.debug_off).performClick();
        assertFalse(settings.getDebug());
    }

    @Test
    public void appInfoOpensTheSystemPage() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menuAppInfo);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The system page is addressed by a package URI built from the app id.
        assertEquals("package:de.ixralio.checkin.ressource", intent.getDataString());
    }

    @Test
    public void resetAfterYesClearsTheDataAndThePin() {
        new Ressource(1, "Tent", "", "T1", "").save();
        settings.setConfigured(true);
        settings.setEventId(42);
        settings.setUrl("http://example.org/");
        settings.setEnablePinCode(true);
        PinLockTest.appLock().setPasscode("1234");
        open();
        // Reset asks for confirmation first; pressing the positive button goes ahead.
        shadowOf(activity).clickMenuItem(R.id.menuReset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset finishes through posted work, so the looper runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Ressource.count(Ressource.class));
        assertEquals(0, settings.getEventId());
        assertEquals("", settings.getUrl());
        assertFalse(settings.isConfigured());
        assertFalse(settings.getEnablePinCode());
        assertFalse(PinLockTest.appLock().isPasscodeSet());
    }

    @Test
    public void keepScreenOnFollowsTheSettingOnEveryResume() {
        settings.setConfigured(true);
        settings.setKeepOn(true);
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
        int flags = scan.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        settings.setKeepOn(false);
        // Pause and resume with the setting turned off must clear the flag, which shows it is read
        // on each resume and not only at creation.
        scan.pause().resume();
        flags = scan.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
