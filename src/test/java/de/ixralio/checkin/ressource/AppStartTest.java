/*
 * Robolectric checks of what the app shows at launch. A fresh install must finish ScanActivity and
 * start the sync screen. A configured install must show the stored event title, open sync and
 * settings from the menu, and show an About dialog whose message starts with the version line.
 */
package de.ixralio.checkin.ressource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.ixralio.checkin.ressource.activity.ScanActivity;
import de.ixralio.checkin.ressource.activity.SettingsActivity;
import de.ixralio.checkin.ressource.activity.SyncActivity;
import de.ixralio.checkin.ressource.application.RessourceScanningApp;
import de.ixralio.checkin.ressource.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The launcher intent is the app's starting intent, as the home screen would send it; the
     * activity class is still given explicitly.
     */
    private ScanActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.ixralio.checkin.ressource");
        return Robolectric.buildActivity(ScanActivity.class, launcher).setup().get();
    }

    @Test
    public void freshInstallOpensTheSyncScreen() {
        // Confirms that the manifest's application class is the one running.
        assertTrue(RuntimeEnvironment.getApplication() instanceof RessourceScanningApp);
        ScanActivity scan = launch();
        // Without stored settings the screen closes itself; the next started activity is the sync
        // screen it hands over to.
        assertTrue(scan.isFinishing());
        assertEquals(SyncActivity.class.getName(),
                shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configuredAppShowsTheEventAndItsMenu() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        // Stored before launch because onCreate reads the configured flag and the title only once.
        settings.setConfigured(true);
        settings.setEventTitle("Summer camp");
        ScanActivity scan = launch();
        assertEquals("Summer camp", scan.getTitle().toString());

        // getNextStartedActivity takes each intent off the queue, so each assertion below sees
        // only the intent from the menu click just before it.
        shadowOf(scan).clickMenuItem(R.id.menuSync);
        assertEquals(SyncActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        shadowOf(scan).clickMenuItem(R.id.menuSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        shadowOf(scan).clickMenuItem(R.id.menuAbout);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(about);
        TextView message = about.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Version: 1.0 (1)"));
    }
}
