/*
 * Tests the sync screen under Robolectric against a local HTTP server that records the last
 * request's path and body and answers with whatever text `reply` holds. Sync tests fill the URL,
 * proxy id and token fields and click sync. They then wait until the button is enabled again or
 * the activity finishes, and check the request, the `Settings` values, the stored `Ressource`
 * rows, the snackbar text and the next started activity. The remaining tests drive the options
 * menu (config code dialog, camera scan with permission, reset) and the hardware scanner paths,
 * which are chosen by `Build.MANUFACTURER`.
 */
package de.ixralio.checkin.ressource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.symbol.emdk.barcode.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import de.ixralio.checkin.ressource.activity.ScanActivity;
import de.ixralio.checkin.ressource.activity.SyncActivity;
import de.ixralio.checkin.ressource.model.Ressource;
import de.ixralio.checkin.ressource.model.RessourceBooking;
import de.ixralio.checkin.ressource.util.Config;
import de.ixralio.checkin.ressource.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    /**
     * The tests expect scanning this JSON to put its u, p and t values into the URL, proxy id and
     * token fields.
     */
    private static final String CONFIG = "{\"u\":\"http://example.org/\",\"p\":\"7\",\"t\":\"abc\"}";

    private HttpServer server;
    /**
     * Body the handler sends back; it must be set before any request reaches the server, because
     * the handler calls `getBytes` on it.
     */
    private String reply;
    /**
     * Stays null until a request arrives, so a null here proves that nothing was sent.
     */
    private String requestPath;
    private String requestBody;
    private Settings settings;
    private ActivityController<SyncActivity> controller;
    private SyncActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which `serverUrl` reads back; backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestPath = exchange.getRequestURI().getPath();
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // Sending the exact byte length gives the client a fixed-length body to read.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Reads the same application's preferences that the activity writes, so its changes are
        // visible here.
        settings = new Settings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void open() {
        // `setup` takes the activity through create, start and resume, so its views and menu exist
        // before any field is touched.
        controller = Robolectric.buildActivity(SyncActivity.class).setup();
        activity = controller.get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void sync(String url, String proxyId, String token) throws InterruptedException {
        field(R.id.url).setText(url);
        field(R.id.proxyy_id).setText(proxyId);
        field(R.id.token).setText(token);
        View button = activity.findViewById(R.id.sync);
        button.performClick();
        // Polls for at most 500 rounds of 20 ms, about 10 seconds, idling the main looper each
        // round so results posted back from the request can run. If the button was never disabled,
        // the loop ends at once.
        for (int i = 0; i < 500 && !button.isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Success finishes the screen instead of enabling the button again, so either outcome ends
        // the wait.
        assertTrue(button.isEnabled() || activity.isFinishing());
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Idles first so a pending snackbar is laid out; returns null when none is shown.
     */
    private String snackbar() {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private String reply(int eventId) {
        return "{\"success\":true,\"event_id\":" + eventId + ",\"event_title\":\"Camp\",\"ressources\":["
                + "{\"ressouce_id\":3,\"name\":\"Tent\",\"barcode\":\"T1\",\"barcode_external\":\"X1\"},"
                + "{\"ressouce_id\":4,\"name\":\"Stove\",\"barcode\":\"S1\"}],\"transfered\":[]}";
    }

    @Test
    public void syncSendsBookingsStoresRessourcesAndOpensTheScanScreen() throws Exception {
        // One stored booking for ressource 1 must be uploaded, and it appears in the expected JSON
        // with mode 10.
        Ressource old = new Ressource(1, "Old", "", "O1", "");
        old.save();
        new RessourceBooking(RuntimeEnvironment.getApplication(), old, RessourceBooking.MODE_IN).save();
        reply = reply(42);
        open();
        sync(serverUrl(), "7", "abc");

        // The proxy id and token become path segments: 7 and abc give /proxy/7/token/abc.
        assertEquals("/proxy/7/token/abc", requestPath);
        // The body is form-encoded as json=<url-encoded JSON>, so dropping the prefix and decoding
        // yields the JSON text.
        String json = URLDecoder.decode(requestBody.substring("json=".length()), "UTF-8");
        assertTrue(json, json.startsWith("{\"bookings\":[{\"id\":1,\"mode\":10,\"ressource_id\":1,\"ressource_barcode\":\"O1\""));
        assertEquals(serverUrl() + "/", settings.getUrl());
        // Two rows remain, only those from the reply (ids 3 and 4), so the old ressource with id 1
        // must have been removed.
        assertEquals(2, Ressource.count(Ressource.class));
        assertEquals("Tent", Ressource.getRessourceByBarcodeExternal("X1").getName());
        assertEquals(42, settings.getEventId());
        assertEquals("Camp", settings.getEventTitle());
        assertTrue(settings.isConfigured());
        assertTrue(activity.isFinishing());
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstInvalidFieldGetsTheError() throws Exception {
        open();
        // The fields are checked in the order URL, proxy id, token; only the first invalid one
        // gets an error, as the assertions that follow show.
        sync("", "7", "abc");
        assertEquals(activity.getString(R.string.error_invalid_url), field(R.id.url).getError());
        // All three values are bad here, yet only the URL field is marked.
        sync("htp:/127.0.0.1", "x", "a b");
        assertEquals(activity.getString(R.string.error_invalid_url), field(R.id.url).getError());
        assertNull(field(R.id.proxyy_id).getError());
        sync(serverUrl(), "7a", "a b");
        assertEquals(activity.getString(R.string.error_invalid_proxy), field(R.id.proxyy_id).getError());
        assertNull(field(R.id.token).getError());
        sync(serverUrl(), "7", "a b");
        assertEquals(activity.getString(R.string.error_invalid_token), field(R.id.token).getError());
        // None of the four attempts reached the server or saved a URL.
        assertNull(requestPath);
        assertEquals("", settings.getUrl());
    }

    @Test
    public void aReplyForAnotherEventStoresNothing() throws Exception {
        // A different event id is already stored, so the reply for event 42 is rejected, nothing
        // is stored and the screen stays open.
        settings.setEventId(41);
        reply = reply(42);
        open();
        sync(serverUrl(), "7", "abc");
        assertEquals(activity.getString(R.string.error_wrong_event), snackbar());
        assertEquals(0, Ressource.count(Ressource.class));
        assertEquals(41, settings.getEventId());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noOrUnreadableReplyIsAConnectionError() throws Exception {
        // A body that is not JSON, and later a stopped server, both lead to the same connection
        // error.
        reply = "<html>Bad gateway</html>";
        open();
        sync(serverUrl(), "7", "abc");
        assertEquals(activity.getString(R.string.connection_error), snackbar());
        server.stop(0);
        open();
        sync(serverUrl(), "7", "abc");
        assertEquals(activity.getString(R.string.connection_error), snackbar());
        assertFalse(settings.isConfigured());
    }

    @Test
    public void theConfigCodeIsShownOnceConfigured() {
        open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menuCode).isVisible());

        // The activity is opened again after the flag changes, because the menu item's visibility
        // is decided from settings when the screen is built.
        settings.setConfigured(true);
        open();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menuCode).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menuCode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView code = dialog.findViewById(R.id.qr_code);
        assertEquals(View.VISIBLE, code.getVisibility());
        assertNotNull(code.getDrawable());
    }

    private void assertConfigFilled() {
        assertEquals("http://example.org/", field(R.id.url).getText().toString());
        assertEquals("7", field(R.id.proxyy_id).getText().toString());
        assertEquals("abc", field(R.id.token).getText().toString());
    }

    private void assertTokenNotLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Config.LOG_TAG)) {
            assertFalse(item.msg, item.msg.contains("abc"));
        }
    }

    @Test
    public void aCameraScanAsksForThePermissionThenFillsTheFields() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menuScan);
        // 815 is the request code the activity uses; Robolectric does not answer the request
        // itself, so the result is delivered by hand below.
        assertEquals(815, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(815, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The intent of the scan started after the grant is reused to deliver each result.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(scan, SyncActivity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CONFIG));
        assertConfigFilled();

        // A code missing fields, or text that is not JSON, leaves the fields alone and shows the
        // invalid-code message.
        shadowOf(activity).receiveResult(scan, SyncActivity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{\"u\":\"x\"}"));
        assertEquals(activity.getString(R.string.invalid_config_code), snackbar());
        shadowOf(activity).receiveResult(scan, SyncActivity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "no json"));
        assertEquals(activity.getString(R.string.invalid_config_code), snackbar());
    }

    @Test
    public void aZebraTriggerPressFillsTheFields() {
        // Set before `open` so the activity picks this scanner path while it is being created.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Zebra Technologies");
        open();
        // `EMDKManager` posts `onOpened` to the main looper, so idling lets the scanner get wired
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects a trigger press to deliver the scan while the activity is resumed, and
        // not after the pause.
        assertTrue(Scanner.pressTrigger(CONFIG));
        assertConfigFilled();
        assertTokenNotLogged();
        controller.pause();
        assertFalse(Scanner.pressTrigger(CONFIG));
    }

    @Test
    public void aUrovoScanBroadcastFillsTheFields() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "UBX");
        open();
        byte[] bytes = CONFIG.getBytes(StandardCharsets.UTF_8);
        // Action and extras match what `ScanManager.getParameterString` reports for id 200000,
        // with the bytes under "barcode" and their count under "length".
        activity.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA")
                .putExtra("barcode", bytes).putExtra("length", bytes.length));
        // A second broadcast with another action must leave the filled fields as they are.
        activity.sendBroadcast(new Intent("scanner_capture_image_result"));
        shadowOf(Looper.getMainLooper()).idle();
        assertConfigFilled();
        assertTokenNotLogged();
        controller.pause();
        // Pausing must unregister every receiver the activity registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void resetAfterYesClearsTheData() {
        new Ressource(1, "Tent", "", "T1", "").save();
        settings.setConfigured(true);
        settings.setEventId(42);
        open();
        shadowOf(activity).clickMenuItem(R.id.menuReset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Ressource.count(Ressource.class));
        assertEquals(0, settings.getEventId());
        assertFalse(settings.isConfigured());
    }
}
