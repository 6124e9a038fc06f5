/*
 * Android settings screen that binds each switch to the inherited settings object, writing a value
 * as soon as its switch is toggled. initViews builds the whole layout from the stored values and
 * is run again after a PIN result, a debug toggle or its undo, so the switches always show what is
 * stored. Turning the PIN lock on or off is handed to PinCodeActivity, and onActivityResult stores
 * the outcome. The options menu offers app info, a confirmed full reset, and a save that closes
 * the screen, while onPause reports changed data to Android backup.
 */
package de.ixralio.checkin.ressource.activity;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.material.switchmaterial.SwitchMaterial;

import de.ixralio.checkin.ressource.R;
import de.ixralio.checkin.ressource.activity.base.BaseActivity;
import de.ixralio.checkin.ressource.model.Ressource;
import de.ixralio.checkin.ressource.model.RessourceBooking;
import de.ixralio.checkin.ressource.util.Config;
import de.ixralio.checkin.ressource.util.DeviceHelper;

public class SettingsActivity extends BaseActivity {

  /**
   * Request codes that tell onActivityResult which PinCodeActivity launch (setting or removing a
   * PIN) has returned.
   */
  private static final int REQUEST_CODE_ENABLE = 11;
  private static final int REQUEST_CODE_DISABLE = 12;

  ViewGroup settingsView;

  SwitchMaterial vibrate;
  SwitchMaterial beep;
  SwitchMaterial toast;
  SwitchMaterial keepon;
  SwitchMaterial reverse;
  SwitchMaterial reverseIso14443;
  SwitchMaterial reverseIso15693;
  SwitchMaterial scanviewFlash;
  SwitchMaterial scanviewFlashAlwaysOn;
  SwitchMaterial continiousScan;
  SwitchMaterial frontpage;
  SwitchMaterial deleteRecordAfterSync;
  SwitchMaterial debugOff;
  SwitchMaterial showScannerStatus;
  SwitchMaterial enablePincode;
  TextView headerDebug;
  TextView headerZebra;

  /**
   * Taps on the general header; kept as a field so the count survives initViews rebuilds and only
   * goes back to 0 after the tenth tap.
   */
  int debugClickCounter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initViews();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Reports changed data to the Android backup service on every pause, since the switches write
    // their values straight away rather than on save.
    new BackupManager(getApplicationContext()).dataChanged();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // initViews runs whatever the result code, so a cancelled PIN flow puts the switch the user
    // toggled back to the stored flag.
    switch (requestCode) {
      case REQUEST_CODE_ENABLE:
        if (resultCode == RESULT_OK) {
          settings.setEnablePinCode(true);
        }
        initViews();
        break;
      case REQUEST_CODE_DISABLE:
        if (resultCode == RESULT_OK) {
          settings.setEnablePinCode(false);
        }
        initViews();
        break;
      default:
        break;
    }
  }


  /* (non-Javadoc)
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.settings_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Returns true for every item, including ones not matched here, so the superclass handler is
    // never called.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.menuAppInfo:
        showAppInfo();
        break;
      case R.id.menuReset:
        reset();
        break;
      case R.id.menuSave:
        saveSettings();
      default:
        break;
    }
    return true;
  }

  /**
   * Calls setContentView again on each run, so every field is fetched anew from a fresh layout.
   * Most switches get setChecked before their listener is attached, so loading values does not
   * write them back.
   */
  private void initViews() {
    setContentView(R.layout.activity_settings);

    settingsView = findViewById(R.id.settings);

    headerDebug = findViewById(R.id.header_debug);
    vibrate = findViewById(R.id.vibrate);
    vibrate.setChecked(settings.getVibrate());
    vibrate.setOnCheckedChangeListener((b, c) -> settings.setVibrate(c));

    beep = findViewById(R.id.beep);
    beep.setChecked(settings.getBeep());
    beep.setOnCheckedChangeListener((b, c) -> settings.setBeep(c));

    keepon = findViewById(R.id.keepon);
    keepon.setChecked(settings.getKeepOn());
    keepon.setOnCheckedChangeListener((b, c) -> settings.setKeepOn(c));

    reverse = findViewById(R.id.reverse);
    reverse.setChecked(settings.getReverse());
    reverse.setOnCheckedChangeListener((b, c) -> settings.setReverse(c));

    reverseIso14443 = findViewById(R.id.reverse_iso14443);
    reverseIso14443.setChecked(settings.getReverseIso14443());
    reverseIso14443.setOnCheckedChangeListener((b, c) -> settings.setReverseIso14443(c));

    reverseIso15693 = findViewById(R.id.reverse_iso15693);
    reverseIso15693.setChecked(settings.getReverseIso15693());
    reverseIso15693.setOnCheckedChangeListener((b, c) -> settings.setReverseIso15693(c));

    scanviewFlash = findViewById(R.id.scanview_flash);
    scanviewFlash.setChecked(settings.getScanviewFlash());
    // This listener uses scanviewFlashAlwaysOn, which is assigned further down; that works because
    // it only runs on user toggles after initViews has finished. Switching flash off also unchecks
    // always-on, whose own listener then stores false.
    scanviewFlash.setOnCheckedChangeListener((b, c) -> {
      settings.setScanviewFlash(c);
      scanviewFlashAlwaysOn.setEnabled(c);
      if (!c) {
        scanviewFlashAlwaysOn.setChecked(false);
      }
    });

    scanviewFlashAlwaysOn = findViewById(R.id.scanview_flash_always_on);
    scanviewFlashAlwaysOn.setChecked(settings.getScanviewFlashAlwaysOn());
    scanviewFlashAlwaysOn.setOnCheckedChangeListener((b, c) -> settings.setScanviewFlashAlwaysOn(c));

    continiousScan = findViewById(R.id.continious_scan);
    continiousScan.setChecked(settings.getContiniousScan());
    continiousScan.setOnCheckedChangeListener((b, c) -> settings.setContiniousScan(c));
    // On Zebra or Urovo devices continuous scanning is forced off, stored as false and locked. The
    // listener is already attached here, so setChecked(false) also writes false through it.
    if (DeviceHelper.isZebra() || DeviceHelper.isUrovo()) {
      settings.setContiniousScan(false);
      continiousScan.setChecked(false);
      continiousScan.setEnabled(false);
    }

    toast = findViewById(R.id.toast);
    toast.setChecked(settings.getToast());
    toast.setOnCheckedChangeListener((b, c) -> settings.setToast(c));

    frontpage = findViewById(R.id.frontpage);
    // Fills the format placeholder in the frontpage label with 10.
    frontpage.setText(String.format(getString(R.string.label_frontpage), 10));
    frontpage.setChecked(settings.getFrontpage());
    frontpage.setOnCheckedChangeListener((b, c) -> settings.setFrontpage(c));

    deleteRecordAfterSync = findViewById(R.id.deleteRecordAfterSync);
    deleteRecordAfterSync.setChecked(settings.getDeleteRecordAfterSync());
    deleteRecordAfterSync.setOnCheckedChangeListener((b, c) -> settings.setDeleteRecordAfterSync(c));

    enablePincode = findViewById(R.id.enablePincode);
    enablePincode.setChecked(settings.getEnablePinCode());
    // The switch can only be used when debug is on or no PIN is set, so removing an active PIN
    // needs debug mode.
    enablePincode.setEnabled(checkDisablePin());
    // A toggle does not store the flag; it starts PinCodeActivity, and onActivityResult sets the
    // flag only if that activity returns RESULT_OK.
    enablePincode.setOnCheckedChangeListener((b, c) -> {
      Intent intent = new Intent(getApplicationContext(), PinCodeActivity.class);
      if (c) {
        // ENABLE_PINLOCK asks PinCodeActivity to set a pin; DISABLE_PINLOCK asks it to remove one.
        intent.putExtra(AppLock.EXTRA_TYPE, AppLock.ENABLE_PINLOCK);
        startActivityForResult(intent, REQUEST_CODE_ENABLE);
      } else {
        intent.putExtra(AppLock.EXTRA_TYPE, AppLock.DISABLE_PINLOCK);
        startActivityForResult(intent, REQUEST_CODE_DISABLE);
      }
    });

    headerZebra = findViewById(R.id.header_zebra);
    headerZebra.setVisibility(DeviceHelper.isZebra() ? View.VISIBLE : View.GONE);

    showScannerStatus = findViewById(R.id.scanner_status);
    showScannerStatus.setChecked(settings.getShowScannerStatus());
    showScannerStatus.setOnCheckedChangeListener((b, c) -> settings.setShowScannerStatus(c));
    showScannerStatus.setVisibility(DeviceHelper.isZebra() ? View.VISIBLE : View.GONE);

    // Ten taps on the general header toggle debug mode
    TextView headerGeneral = findViewById(R.id.header_general);
    // Taps 1 to 9 only log the count. The tenth flips debug, rebuilds the screen, shows a snackbar
    // naming the new state with an action labelled for the opposite state that flips it back, and
    // sets the counter to 0.
    headerGeneral.setOnClickListener(v -> {
      debugClickCounter++;
      Log.i(Config.LOG_TAG, getString(R.string.debug) + " " + debugClickCounter);
      if (debugClickCounter == 10) {
        settings.setDebug(!settings.getDebug());
        settingsView.invalidate();
        initViews();
        showSnackbar(getString(settings.getDebug() ? R.string.debug_on : R.string.debug_off),
            getString(settings.getDebug() ? R.string.debug_off : R.string.debug_on),
            v2 -> {
              settings.setDebug(!settings.getDebug());
              settingsView.invalidate();
              initViews();
            }
        );
        debugClickCounter = 0;
      }
    });

    // The debug header and its switch appear only while debug is on. Unchecking the switch stores
    // false and rebuilds, and the rebuilt screen skips this block, so both stay hidden.
    if (settings.getDebug()) {
      headerDebug.setVisibility(View.VISIBLE);
      debugOff = findViewById(R.id.debug_off);
      debugOff.setVisibility(View.VISIBLE);
      debugOff.setChecked(settings.getDebug());
      debugOff.setOnCheckedChangeListener((b, c) -> {
        settings.setDebug(c);
        settingsView.invalidate();
        initViews();
      });
    }

    setTitle(R.string.settings);
    // The action bar can be absent, so the back arrow and icon are set only when one exists.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setIcon(R.mipmap.ic_launcher);
    }
  }

  /**
   * Writes the checked state of ten switches into settings and closes the screen. Those values
   * already match, because each listener wrote its value when it was toggled.
   */
  private void saveSettings() {

    settings.setVibrate(vibrate.isChecked());
    settings.setBeep(beep.isChecked());
    settings.setToast(toast.isChecked());
    settings.setKeepOn(keepon.isChecked());
    settings.setReverse(reverse.isChecked());
    settings.setReverseIso14443(reverseIso14443.isChecked());
    settings.setReverseIso15693(reverseIso15693.isChecked());
    settings.setScanviewFlash(scanviewFlash.isChecked());
    settings.setContiniousScan(continiousScan.isChecked());
    settings.setFrontpage(frontpage.isChecked());

    finish();
  }

  private void reset() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          // Confirming deletes every Ressource and RessourceBooking record, clears the event, URL,
          // debug, configured and PIN flags, and removes the app lock configuration. "No" changes
          // nothing.
          Ressource.deleteAll(Ressource.class);
          RessourceBooking.deleteAll(RessourceBooking.class);
          settings.setEventId(0);
          settings.setUrl(null);
          settings.setDebug(false);
          settings.setConfigured(false);
          LockManager.getInstance().getAppLock().disableAndRemoveConfiguration();
          settings.setEnablePinCode(false);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
          break;
      }
    };

    // Both buttons share one listener that picks its action from which; the message is the reset
    // label followed by a question mark.
    builder.setMessage(getText(R.string.menuReset) + "?").setTitle(R.string.app_name)
        .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
        .setNegativeButton(getText(android.R.string.no), dialogClickListener).show();
  }

  /**
   * False only when debug is off and a PIN is set. Example: debug off with PIN on gives false, so
   * the switch is locked; debug on with PIN on gives true.
   */
  private boolean checkDisablePin()
  {
    return settings.getDebug() || !settings.getEnablePinCode();
  }
}
