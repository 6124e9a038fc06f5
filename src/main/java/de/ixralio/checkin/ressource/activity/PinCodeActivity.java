package de.ixralio.checkin.ressource.activity;

import android.widget.Toast;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;

import de.ixralio.checkin.ressource.R;

/**
 * The app's PIN screen: sets, removes and asks for the PIN through the lock library.
 */
public class PinCodeActivity extends AppLockActivity {

	@Override
	public void onPinFailure(int attempts) {
		Toast.makeText(getApplicationContext(), getString(R.string.wrong_pin), Toast.LENGTH_LONG).show();
	}
}
