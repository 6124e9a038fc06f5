/*
 * Covers ScanActivity from the button press to the saved booking. Each test stores the configured
 * flag and two resources, then opens the screen. The scan helper clicks a button and expects a
 * CaptureActivity intent. It answers that intent with a SCAN_RESULT extra, as the scanner would,
 * and reads back the snackbar text. The tests check lookup by barcode and then by external code,
 * the camera permission round trip, and debug bookings that skip the camera.
 */
package de.ixralio.checkin.ressource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.ixralio.checkin.ressource.activity.ScanActivity;
import de.ixralio.checkin.ressource.model.Ressource;
import de.ixralio.checkin.ressource.model.RessourceBooking;
import de.ixralio.checkin.ressource.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private Settings settings;
    private ScanActivity activity;

    @Before
    public void setUp() {
        settings = new Settings(RuntimeEnvironment.getApplication());
        settings.setConfigured(true);
        // Tent has id 3, barcode T1 and external code X1; Stove has barcode S1 and an empty
        // external code.
        new Ressource(3, "Tent", "", "T1", "X1").save();
        new Ressource(4, "Stove", "", "S1", "").save();
    }

    private String scan(int button, String code) {
        activity.findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        // IntentIntegrator reads the scanned text from the SCAN_RESULT extra of this result
        // intent.
        shadowOf(activity).receiveResult(intent, ScanActivity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return snackbar();
    }

    private String snackbar() {
        // The snackbar is shown through posted main-thread work, so the looper must run before its
        // text view exists.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    private void open() {
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    @Test
    public void scannedRessourcesAreBookedByBarcodeThenExternalBarcode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open();
        assertEquals("Checked in: Tent", scan(R.id.check_in, "T1"));
        assertEquals("Checked out: Tent", scan(R.id.check_out, "X1"));
        // An unknown code gives a message but no booking.
        assertEquals("Unknown code: Z9", scan(R.id.check_in, "Z9"));

        List<RessourceBooking> bookings = RessourceBooking.getItemsToUpload();
        // Two bookings, not three, because Z9 was not stored; they come back in the order they
        // were made.
        assertEquals(2, bookings.size());
        JsonObject in = bookings.get(0).getJsonObject();
        assertEquals(RessourceBooking.MODE_IN, in.get("mode").getAsInt());
        assertEquals(3, in.get("ressource_id").getAsInt());
        assertEquals("T1", in.get("ressource_barcode").getAsString());
        // The check-in JSON has no guests field, while the check-out JSON below carries an empty
        // guests array.
        assertFalse(in.has("guests"));
        JsonObject out = bookings.get(1).getJsonObject();
        assertEquals(RessourceBooking.MODE_OUT, out.get("mode").getAsInt());
        assertEquals(0, out.getAsJsonArray("guests").size());
    }

    @Test
    public void theCameraPermissionIsAskedFirstAndTheScanStartsOnceGranted() {
        open();
        // Without the camera permission the click asks for it instead of starting the scanner.
        activity.findViewById(R.id.check_in).performClick();
        assertEquals(815, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        activity.onRequestPermissionsResult(815, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        // Granted in the shadow too, so the camera check in the retried scan passes and the
        // scanner starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(815, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void debugModeBooksWithoutTheCamera() {
        settings.setDebug(true);
        open();
        activity.findViewById(R.id.check_out).performClick();
        assertTrue(snackbar().startsWith("Checked out: "));
        // Debug mode starts no capture screen and stores exactly one booking.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, RessourceBooking.getItemsToUpload().size());
    }
}
