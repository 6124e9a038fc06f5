/*
 * Runs the check-in and check-out flow from a barcode to a stored booking. onCreate sends an
 * unconfigured install to the sync screen and closes. Otherwise each button calls scan with its
 * mode. scan books a debug resource at once, starts the ZXing capture screen, or asks for the
 * camera permission; a granted permission calls scan again with the stored mode. The capture
 * result comes back through onActivityResult, which looks the code up and hands it to book. The
 * mode field carries the pressed button across these asynchronous callbacks, so it must be set
 * before any of them can fire.
 */
package de.ixralio.checkin.ressource.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import de.ixralio.checkin.ressource.R;
import de.ixralio.checkin.ressource.activity.base.BaseActivity;
import de.ixralio.checkin.ressource.model.Ressource;
import de.ixralio.checkin.ressource.model.RessourceBooking;

/**
 * The start screen: checks resources in and out by their barcode.
 */
public class ScanActivity extends BaseActivity {

	/**
	 * Marks the sync screen's result in onActivityResult, where scanner results also arrive.
	 */
	private static final int REQUEST_CODE_SYNC = 1;

	/** MODE_IN or MODE_OUT, from the button that started the scan. */
	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a sync there are no resources to book, so the sync screen comes first.
		if (!settings.isConfigured()) {
			startActivity(new Intent(getApplicationContext(), SyncActivity.class));
			finish();
			// Returning here skips the layout and listeners of a screen that is already closing;
			// the AppStartTest fresh-install case checks that isFinishing is true.
			return;
		}
		setContentView(R.layout.activity_scan);
		setTitle(settings.getEventTitle());

		// Both buttons share one scan path and differ only in the mode they pass.
		findViewById(R.id.check_in).setOnClickListener(v -> scan(RessourceBooking.MODE_IN));
		findViewById(R.id.check_out).setOnClickListener(v -> scan(RessourceBooking.MODE_OUT));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuSync:
				startActivityForResult(new Intent(getApplicationContext(), SyncActivity.class), REQUEST_CODE_SYNC);
				break;
			case R.id.menuSettings:
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
				break;
			case R.id.menuAbout:
				about();
				break;
		}
		// Every item counts as handled, including ids that the switch does not list.
		return true;
	}

	/**
	 * In debug mode a random stored resource is booked without the camera.
	 */
	private void scan(int mode) {
		// Kept in a field because the permission callback and the scanner result arrive later, and
		// book reads the mode from here.
		this.mode = mode;
		if (settings.getDebug()) {
			// No barcode was read here, so the code is null; book only uses the code in the
			// unknown-resource message.
			book(Ressource.getDebugRessource(), null);
		} else if (checkPermissionCamera()) {
			IntentIntegrator intentIntegrator = new IntentIntegrator(this);
			intentIntegrator.setBeepEnabled(settings.getBeep());
			intentIntegrator.setPrompt(getString(mode == RessourceBooking.MODE_IN ? R.string.check_in : R.string.check_out));
			// ScanActivityTest expects this exact class as the component of the started intent.
			intentIntegrator.setCaptureActivity(CaptureActivity.class);
			intentIntegrator.initiateScan();
		} else {
			// onRequestPermissionsResult matches this request code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 815);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An interrupted permission request can deliver empty result arrays; in that case nothing
		// happens and the user must tap again.
		if (requestCode == 815 && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Re-runs the scan with the mode stored before the request, so the user does not
				// tap the button a second time.
				scan(mode);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.no_permission), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finished sync has opened a new scan screen already.
		if (requestCode == REQUEST_CODE_SYNC && resultCode == Activity.RESULT_OK) {
			finish();
			return;
		}
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// The contents are null when the user leaves the scanner without a read.
		if (result == null || result.getContents() == null) {
			return;
		}
		String code = result.getContents();
		// Lookup order: plain barcode first, external barcode second. With the test data, "T1"
		// matches Tent by barcode and "X1" matches the same Tent by its external code, so both
		// book resource 3.
		Ressource ressource = Ressource.getRessourceByBarcode(code);
		if (ressource == null) {
			ressource = Ressource.getRessourceByBarcodeExternal(code);
		}
		book(ressource, code);
	}

	private void book(Ressource ressource, String code) {
		if (ressource == null) {
			// The scanned code fills the message, for example "Unknown code: Z9"; nothing is
			// stored.
			showSnackbar(getString(R.string.unknown_ressource, code));
			return;
		}
		// The booking is saved before the message is shown. Saved bookings are what
		// getItemsToUpload returns to SyncHelper for the next upload.
		new RessourceBooking(this, ressource, mode).save();
		showSnackbar(getString(mode == RessourceBooking.MODE_IN ? R.string.checked_in : R.string.checked_out, ressource.getName()));
	}
}
