/*
 * Lets the user enter or scan a server URL, proxy id and token, store them in settings, and post
 * the local sync data to the server. A valid response replaces the stored Ressource records and
 * shows progress while saving. It then marks the app configured, records the event, and moves on
 * to ScanActivity. A config code can come from the ZXing camera scanner, a Zebra EMDK hardware
 * scanner, or a Urovo scan broadcast. Each source ends in scanCode, which fills the three input
 * fields. Hardware scanners are set up in onResume and released in onPause, so scanner state lives
 * only while the screen is in front.
 */
package de.ixralio.checkin.ressource.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import de.ixralio.checkin.ressource.R;
import de.ixralio.checkin.ressource.activity.base.BaseActivity;
import de.ixralio.checkin.ressource.model.Ressource;
import de.ixralio.checkin.ressource.model.RessourceBooking;
import de.ixralio.checkin.ressource.model.RessourceBookingItem;
import de.ixralio.checkin.ressource.model.SyncResponse;
import de.ixralio.checkin.ressource.util.Config;
import de.ixralio.checkin.ressource.util.DeviceHelper;
import de.ixralio.checkin.ressource.util.SyncHelper;
import de.ixralio.checkin.ressource.util.Validator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SyncActivity extends BaseActivity {
    EditText url;
    EditText proxyId;
    EditText token;
    TextView syncStatus;
    Button sync;
    ProgressBar progressBar;
    TextView progressText;
    /**
     * Zebra state. emdkManager is set in the asynchronous onOpened callback and released and
     * nulled in onPause, onClosed and the enable-failure path. scanner is built in initScanner and
     * nulled by deInitScanner, which is why every use checks for null.
     */
    private EMDKManager emdkManager = null;
    private BarcodeManager barcodeManager = null;
    private Scanner scanner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        url = findViewById(R.id.url);
        proxyId = findViewById(R.id.proxyy_id);
        token = findViewById(R.id.token);
        syncStatus = findViewById(R.id.sync_status);
        sync = findViewById(R.id.sync);
        progressBar = findViewById(R.id.progress);
        progressText = findViewById(R.id.progress_text);

        // The fields start from the saved settings, so a reopened screen shows the last values.
        // Settings change only when sync is pressed, not while typing or scanning.
        url.setText(settings.getUrl());
        proxyId.setText(settings.getProxyId());
        token.setText(settings.getToken());

        sync.setOnClickListener(
                view -> {
                    // Checks run in order, and the first invalid field gets focus and an error.
                    // Later fields are not checked, and nothing is saved or sent in that case.
                    if (!Validator.isValidUrl(url.getText())) {
                        url.requestFocus();
                        url.setError(getString(R.string.error_invalid_url));
                        return;
                    }
                    if (!Validator.isValidProxyId(proxyId.getText())) {
                        proxyId.requestFocus();
                        proxyId.setError(getString(R.string.error_invalid_proxy));
                        return;
                    }
                    if (!Validator.isValidToken(token.getText())) {
                        token.requestFocus();
                        token.setError(getString(R.string.error_invalid_token));
                        return;
                    }
                    if (!url.getText().toString().endsWith("/")) {
                        url.setText(url.getText().toString() + "/");
                    }
                    // Settings are written before the task starts because the background task
                    // reads URL, proxy id and token from settings, not from the EditTexts.
                    settings.setUrl(url.getText().toString());
                    settings.setProxyId(proxyId.getText().toString());
                    settings.setToken(token.getText().toString());
                    // Each click creates a new task, and the button stays disabled from
                    // onPreExecute until onPostExecute.
                    new SyncAsyncTask(SyncActivity.this).execute();
                }
        );

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Zebra setup runs on every resume because onPause releases the EMDK manager. For Urovo,
        // initUrovo must come first because registerReceiver needs the receiver and ScanManager it
        // creates, and skips registration while scanManager is null.
        if (DeviceHelper.isZebra()) {
            initZebra();
        }
        if (DeviceHelper.isUrovo()) {
            initUrovo();
            registerReceiver(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DeviceHelper.isZebra()) {
            try {
                // Exceptions are printed and swallowed so the rest of the pause still runs. The
                // manager is nulled so the next onResume starts with a fresh one.
                deInitScanner();
                if (scanner != null) {
                    scanner.release();
                }
                if (emdkManager != null) {
                    emdkManager.release();
                    emdkManager = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (DeviceHelper.isUrovo()) {
            // Stops decoding and unregisters the receiver that onResume registered.
            registerReceiver(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync_menu, menu);
        // The config code menu entry is visible only after a sync has marked settings as
        // configured.
        menu.findItem(R.id.menuCode).setVisible(settings.isConfigured());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuCode:
                showConfigCode();
                break;
            case R.id.menuReset:
                reset();
                break;
            case R.id.menuScan:
                callBarcodeScanner();
                break;
        }
        return true;
    }

    /**
     * Holds the activity weakly so a pending task does not keep a destroyed activity alive. Each
     * callback returns early when the reference is gone, and a null result from doInBackground
     * tells onPostExecute to leave the button untouched.
     */
    private static class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<SyncActivity> activityReference;

        SyncAsyncTask(SyncActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SyncActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            activity.sync.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            SyncActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }

            String response = "";
            try {
                String url = activity.settings.getUrl();
                if (url.endsWith("/")) {
                    url += "proxy/" + activity.settings.getProxyId() + "/token/" + activity.settings.getToken();
                } else {
                    url += "/proxy/" + activity.settings.getProxyId() + "/token/" + activity.settings.getToken();
                }
                // The token is masked so it does not end up in the log
                String logUrl = url.replace("/token/" + activity.settings.getToken(), "/token/***");
                if (activity.settings.getDebug()) {
                    Log.i(Config.LOG_TAG, logUrl);
                }

                OkHttpClient client = getNewHttpClient();
                if (activity.settings.getDebug()) {
                    Log.i(Config.LOG_TAG, "JSON: " + SyncHelper.getSyncData(activity));
                }

                // The sync data is sent as a single form field named json in a POST. The header
                // marks it as an XMLHttpRequest.
                RequestBody formBody =
                        new FormBody.Builder()
                                .add("json", SyncHelper.getSyncData(activity).toString())
                                .build();
                Request request =
                        new Request.Builder()
                                .url(url)
                                .addHeader("X-Requested-With", "XMLHttpRequest")
                                .post(formBody)
                                .build();

                // The blocking call is fine here because doInBackground runs off the UI thread. A
                // response without a body leaves response null.
                Response r = client.newCall(request).execute();
                ResponseBody body = r.body();
                response = body != null ? body.string() : null;
                if (activity.settings.getDebug()) {
                    Log.i(Config.LOG_TAG, "Response: " + response);
                }
            } catch (Exception e) {
                // OkHttp's Request.Builder.url throws IllegalArgumentException for a URL it cannot
                // parse, which ends the task with a connection error. Other exceptions leave
                // response as "" or null. Gson turns both into a null SyncResponse, so they reach
                // the same error below.
                if (e instanceof IllegalArgumentException) {
                    activity.showSnackbar(R.string.connection_error);
                    return false;
                }
                e.printStackTrace();
            }

            SyncResponse syncResponse = null;
            try {
                syncResponse = new GsonBuilder().create().fromJson(response, SyncResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (syncResponse == null) {
                activity.showSnackbar(R.string.connection_error);
                return false;
            }

            // true means the server answered with parsable JSON. If isSuccess is false, nothing is
            // saved and the button is simply re-enabled. save runs on this background thread and
            // posts its view changes through runOnUiThread.
            if (syncResponse.isSuccess()) {
                activity.save(syncResponse);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            if (status == null) {
                return;
            }
            SyncActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            activity.sync.setEnabled(true);
        }
    }

    public void save(SyncResponse syncResponse) {
        // An event id of 0 means none is stored yet, so any event is accepted. Otherwise the
        // response must match: with 12 stored and 15 received, an error is shown and no records
        // are deleted.
        if ((settings.getEventId() != 0)
                && (settings.getEventId() != syncResponse.getEventId())) {
            showSnackbar(R.string.error_wrong_event);
            return;
        }

        // Delete previous
        try {
            // Any Throwable from the delete is ignored so the import loop below still runs.
            Ressource.deleteAll(Ressource.class);
        } catch (Throwable t) {
            // Drop
        }

        final int countRessources = syncResponse.getCountRessources();
        // The progress views appear only when there is at least one record, with the maximum set
        // to the record count.
        if (countRessources > 0) {
            runOnUiThread(
                    () -> {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setMax(countRessources);
                        progressText.setVisibility(View.VISIBLE);
                    });
        }

        // i always equals c + 1, and num is a final copy for the lambda. With three records the
        // bar is set to 1, 2 and 3 in turn.
        int i = 0;
        for (int c = 0; c < syncResponse.getCountRessources(); c++) {
            Ressource ressource = syncResponse.getRessource(c);
            ressource.save();
            i++;
            final int num = i;
            runOnUiThread(
                    () -> {
                        progressBar.setProgress(num);
                        progressText.setText(
                                String.format(getString(R.string.num_records_overview_short), num, countRessources));
                    });
        }

        // Settings are updated only after every record is saved. The stored event id is what the
        // next sync is checked against.
        settings.setConfigured(true);
        settings.setEventId(syncResponse.getEventId());
        settings.setEventTitle(syncResponse.getEventTitle());

        // Posted after the per-record updates, so it runs after them and hides the views once the
        // loop is done.
        runOnUiThread(
                () -> {
                    progressBar.setVisibility(View.GONE);
                    progressText.setText("");
                    progressText.setVisibility(View.GONE);
                });

        // The caller gets RESULT_OK, this screen closes, and ScanActivity is started.
        setResult(Activity.RESULT_OK);
        finish(); // go to scan activity
        startActivity(new Intent(getApplicationContext(), ScanActivity.class));
    }

    private void reset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons, and only the positive button acts. Records in all
        // three tables are deleted. Event id 0 lets the next sync accept any event. Debug and
        // configured are turned off, while URL, proxy id and token stay in settings.
        DialogInterface.OnClickListener listener =
                (dialog, which) -> {
                    if (which != DialogInterface.BUTTON_POSITIVE) {
                        return;
                    }

                    Ressource.deleteAll(Ressource.class);
                    RessourceBooking.deleteAll(RessourceBooking.class);
                    RessourceBookingItem.deleteAll(RessourceBookingItem.class);
                    settings.setEventId(0);
                    settings.setDebug(false);
                    settings.setConfigured(false);
                };
        builder.setMessage(getText(R.string.menuReset) + "?")
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes), listener)
                .setNegativeButton(getText(android.R.string.no), listener)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 815 is the request code passed by callBarcodeScanner. permissions[i] pairs with
        // grantResults[i]. When camera access is granted, the scan is launched again; when it is
        // denied, a toast is shown.
        if (requestCode == 815) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        callBarcodeScanner();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void callBarcodeScanner() {
        // With camera permission, opens the ZXing capture screen limited to QR codes, with the
        // beep taken from settings. Without it, permission is requested and
        // onRequestPermissionsResult re-enters here.
        if (checkPermissionCamera()) {
            IntentIntegrator intentIntegrator = new IntentIntegrator(this);
            intentIntegrator.setBeepEnabled(settings.getBeep());
            intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            intentIntegrator.setPrompt(getString(R.string.scan_config_code));
            intentIntegrator.setCaptureActivity(CaptureActivity.class);
            intentIntegrator.initiateScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ZXing returns null for request codes that are not its own, and null contents when the
        // scan is cancelled. Both cases leave the fields unchanged.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            return;
        }
        String scanCode = result.getContents();
        if (scanCode == null) {
            return;
        }

        scanCode(scanCode);
    }

    /**
     * The config code must be a JSON object with keys "u", "p" and "t". Parse errors and
     * non-object JSON both surface as RuntimeException. Keys that hold a plain value are applied
     * even if others are missing. Nothing is saved until sync is pressed.
     */
    private void scanCode(String scanCode) {
        JsonObject jsonObject;
        try {
            jsonObject = JsonParser.parseString(scanCode).getAsJsonObject();
        } catch (RuntimeException e) {
            showSnackbar(R.string.invalid_config_code);
            return;
        }
        boolean success = true;
        if (jsonObject.has("u") && jsonObject.get("u").isJsonPrimitive()) {
            url.setText(jsonObject.get("u").getAsString());
        } else {
            success = false;
        }
        if (jsonObject.has("p") && jsonObject.get("p").isJsonPrimitive()) {
            proxyId.setText(jsonObject.get("p").getAsString());
        } else {
            success = false;
        }
        if (jsonObject.has("t") && jsonObject.get("t").isJsonPrimitive()) {
            token.setText(jsonObject.get("t").getAsString());
        } else {
            success = false;
        }

        if (!success) {
            showSnackbar(R.string.invalid_config_code);
        }
    }

    /**
     * These are used only on Urovo devices. Both are created fresh in initUrovo on each resume.
     */
    private ScanManager scanManager;
    private BroadcastReceiver mReceiver;

    private void initZebra() {
        // Opening EMDK is asynchronous. The status code only says whether the request was
        // accepted, and the scanner is built later in onOpened. onClosed drops the manager so a
        // later resume asks for a new one.
        EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(),
                new EMDKManager.EMDKListener() {
                    @Override
                    public void onOpened(EMDKManager emdkManager) {
                        SyncActivity.this.emdkManager = emdkManager;
                        initBarcodeManager();
                        initScanner();
                    }

                    @Override
                    public void onClosed() {
                        if (SyncActivity.this.emdkManager != null) {
                            SyncActivity.this.emdkManager.release();
                            SyncActivity.this.emdkManager = null;
                        }
                        updateStatus(getString(R.string.zebra_emdk_closed_unexpectedly));
                    }
                });

        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            updateStatus(getString(R.string.zebra_emdk_object_request_failed));
        } else {
            updateStatus(getString(R.string.zebra_emdk_initialization_is_in_progress));
        }
    }

    private void setConfig() {
        // Called on each IDLE status before read. It turns on haptic feedback only where the
        // device supports that parameter, and a failure only goes to the status log.
        if (scanner != null) {
            try {
                ScannerConfig config = scanner.getConfig();
                if (config.isParamSupported("config.scanParams.decodeHapticFeedback")) {
                    config.scanParams.decodeHapticFeedback = true;
                }
                scanner.setConfig(config);
            } catch (ScannerException e) {
                updateStatus("Set config: " + e.getMessage());
            }
        }
    }

    private void initBarcodeManager() {
        // A null manager means no barcode feature, so the screen finishes. initScanner then skips
        // because barcodeManager is null.
        barcodeManager = (BarcodeManager) 
                emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        if (barcodeManager == null) {
            updateStatus(getString(R.string.zebra_barcode_scanning_not_supported));
            finish();
        }
    }

    /**
     * The scanner guard means a repeated onOpened does not attach a second pair of listeners to
     * the same scanner. Without a barcode manager the screen is closing, so no scanner is built.
     */
    private void initScanner() {
        if (scanner == null && barcodeManager != null) {
            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);

            if (scanner != null) {
                // scanCode writes to the EditTexts, so each decoded string is handed to the UI
                // thread. A read with several barcodes calls scanCode once per item, and the last
                // one decides the field contents.
                scanner.addDataListener(
                        scanDataCollection -> {
                            if (scanDataCollection != null && scanDataCollection.getResult() == ScannerResults.SUCCESS) {
                                ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
                                for (ScanDataCollection.ScanData sd : scanData) {
                                    String data = sd.getData();
                                    if (settings.getDebug()) {
                                        Log.e(Config.LOG_TAG, data);
                                    }
                                    runOnUiThread(() -> scanCode(data));
                                }
                            }
                        });

                scanner.addStatusListener(
                        statusData -> {
                            StatusData.ScannerStates state = statusData.getState();
                            String statusStr;

                            switch (state) {
                                // Each return to IDLE reapplies the config and submits a new read,
                                // so the scanner keeps reading after every decode or cancel.
                                case IDLE:
                                    statusStr = statusData.getFriendlyName() + getString(R.string.zebra_is_enabled_and_idle);
                                    setConfig();
                                    try {
                                        scanner.read();
                                    } catch (ScannerException e) {
                                        updateStatus("Read: " + e.getMessage());
                                    }
                                    break;
                                case WAITING:
                                    statusStr = getString(R.string.zebra_is_waiting_for_trigger_press);
                                    break;
                                case SCANNING:
                                    statusStr = getString(R.string.zebra_scanning);
                                    break;
                                case ERROR:
                                    statusStr = getString(R.string.zebra_error_has_occurred);
                                    break;
                                default:
                                    statusStr = "";
                                    break;
                            }
                            updateStatus(statusStr);
                        });

                // With a hard trigger, the physical scan button starts each submitted read.
                scanner.triggerType = Scanner.TriggerType.HARD;

                try {
                    scanner.enable();
                } catch (ScannerException e) {
                    updateStatus("Init scanner: " + e.getMessage());
                    e.printStackTrace();
                    // On enable failure, the scanner and manager are released and initZebra starts
                    // a new asynchronous open. That open will run onOpened and initScanner again.
                    try {
                        deInitScanner();
                        if (scanner != null) {
                            scanner.release();
                        }
                        if (emdkManager != null) {
                            emdkManager.release();
                            emdkManager = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    initZebra();
                }
            } else {
                updateStatus(getString(R.string.zebra_failed_to_initialize));
            }
        }
    }

    private void deInitScanner() {
        // Release errors are only logged. scanner is nulled regardless, so initScanner can build a
        // new one.
        if (scanner != null) {
            try {
                scanner.release();
            } catch (Exception e) {
                updateStatus("DeInitScanner: " + e.getMessage());
            }
            scanner = null;
        }
    }

    private void updateStatus(String status) {
        // Status text goes only to the log at error level, posted to the UI thread.
        runOnUiThread(() -> Log.e(Config.LOG_TAG, status));
    }

    private void initUrovo() {
        // A fresh receiver is created on each resume. It reads the raw bytes in "barcode" and
        // their count in "length". The other extras are used only for logging.
        mReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        Log.e(Config.LOG_TAG, "Action: " + action);
                        byte[] barcode = intent.getByteArrayExtra("barcode");
                        int barcodeLen = intent.getIntExtra("length", 0);
                        byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
                        String barcodeStr = intent.getStringExtra("barcode_string");
                        Log.e(Config.LOG_TAG, "barcode type:" + barcodeType);
                        // The image-capture broadcast carries no barcode.
                        if (barcode == null) {
                            return;
                        }

                        // Decodes the first barcodeLen bytes with the platform default charset. If
                        // "length" is absent, it is 0 and the string is empty. JsonParser then
                        // yields a JSON null, getAsJsonObject throws, and scanCode shows the
                        // invalid-code message.
                        String stringBarcode = new String(barcode, 0, barcodeLen);
                        scanCode(stringBarcode);

                        String showData =
                                " length："
                                        + barcodeLen
                                        + "\nbarcode："
                                        + stringBarcode
                                        + "\nbytesToHexString："
                                        + bytesToHexString(barcode)
                                        + "\nbarcodeStr:"
                                        + barcodeStr;

                        if (settings.getDebug()) {
                            Log.e(Config.LOG_TAG, showData);
                        }
                    }
                };

        scanManager = new ScanManager();

        initScan();
    }

    private void initScan() {
        // The output mode is set on every call. The scanner is opened only if it is not already
        // on, and a failed open shows a dialog.
        boolean scannerState = scanManager.getScannerState();
        scanManager.switchOutputMode(0);
        if (!scannerState) {
            boolean openResult = scanManager.openScanner();
            if (!openResult) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Scanner cannot be turned on!");
                builder.setPositiveButton(
                        "OK",
                        (dialog, which) -> {
                            dialog.dismiss();
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    public static String bytesToHexString(byte[] array) {
        // Null or empty input gives null, not "". Each byte is masked with 0xFF so negative values
        // map to 0..255, then padded to two lowercase digits. For example, {0x0A, (byte) 0xF3}
        // gives "0af3".
        StringBuilder sb = new StringBuilder();
        if (array == null || array.length == 0) {
            return null;
        }
        for (byte anArray : array) {
            String str = Integer.toHexString(anArray & 0xFF);
            if (str.length() < 2) {
                sb.append(0);
            }
            sb.append(str);
        }
        return sb.toString();
    }

    private void registerReceiver(boolean state) {
        if (state && scanManager != null) {
            IntentFilter filter = new IntentFilter();
            int[] idbuf = new int[]{200000, 200002};
            // The first value returned by the scanner's parameter lookup is used as the decode
            // action when it is non-empty. Otherwise the default decode action is used, and the
            // image-capture action is added in both cases.
            String[] value_buf = scanManager.getParameterString(idbuf);
            if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
                filter.addAction(value_buf[0]);
            } else {
                filter.addAction("android.intent.ACTION_DECODE_DATA");
            }
            filter.addAction("scanner_capture_image_result");
            // 注册接收 扫描结果action广播
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33, the receiver is registered with RECEIVER_NOT_EXPORTED; earlier
                // versions use the plain overload.
                registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, filter);
            }
        } else {
            if (scanManager != null) {
                // Called with false from onPause. Decoding stops before the receiver registered in
                // onResume is removed.
                scanManager.stopDecode();
                unregisterReceiver(mReceiver);
            }
        }
    }
}
