/*
 * Base activity for the app's screens, built on a PIN-locked compat activity. It loads the app
 * settings on create and again on every resume, and reapplies the keep-screen-on flag each time.
 * Subclasses get shared dialogs: one shows the version and device id, the other shows a QR code of
 * the connection settings. They also get snackbars attached to the layout's root view, navigation
 * to the system app settings and a camera permission check. Static helpers build the HTTP client
 * and add PendingIntent mutability flags, so code outside activities can use them too.
 */
package de.ixralio.checkin.ressource.activity.base;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.android.material.snackbar.Snackbar;

import de.ixralio.checkin.ressource.R;
import de.ixralio.checkin.ressource.application.RessourceScanningApp;
import de.ixralio.checkin.ressource.util.QrCode;
import de.ixralio.checkin.ressource.util.Settings;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public abstract class BaseActivity extends PinCompatActivity {

	public static final String UPDATE = "de.ixralio.checkin.ressource.UPDATE";

	/**
	 * Replaced in onCreate and again in every onResume, so subclasses read values that another
	 * screen changed while this one was paused.
	 */
	protected Settings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings( this.getApplicationContext() );
	}

	@Override
    protected void onResume() {
        super.onResume();
        
        // Rebuilt here so a change made elsewhere takes effect on return; the flag is either added
        // or cleared on every resume, so the window always matches the current setting.
        settings = new Settings( this.getApplicationContext() );
        if ( settings.getKeepOn() ) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
    }

	/**
	 * The dialog appears only if every step succeeds; any exception, such as getPackageInfo
	 * failing, ends the method without showing anything.
	 */
	protected void about() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);

			// With versionName "1.2" and versionCode 12 this reads "<version label> 1.2 (12)",
			// then a blank line, then the device-id label and the ANDROID_ID value.
			String message = getString( R.string.version ) + " " + info.versionName + " (" + info.versionCode + ")\n\n" +
				getString( R.string.deviceId ) + " " + RessourceScanningApp.getDeviceId( this.getApplicationContext() );

			new AlertDialog.Builder( this )
				.setTitle( getString( R.string.app_name ) )
				.setMessage( message )
				.setPositiveButton(
					android.R.string.yes,
					(DialogInterface dialog, int whichButton) -> dialog.dismiss()
				).setIcon( R.mipmap.ic_info ).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the system details page for the fixed package URI below; if no activity handles that
	 * intent, it falls back to the general list of installed apps.
	 */
	protected void showAppInfo() {
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:de.ixralio.checkin.ressource");
			intent.setData(uri);
			startActivity(intent);
		} catch ( ActivityNotFoundException e ) {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}

	/**
	 * Prefers the first child of the content frame, which is the layout set through
	 * setContentView, so the Snackbar attaches inside the activity's own views; the decor view's
	 * root is used when the frame is missing or still empty.
	 */
	private View getRootView() {
		View rootView;

		ViewGroup vg = findViewById(android.R.id.content);
		if ( vg != null ) {
			rootView = vg.getChildAt(0);
		} else {
			rootView = null;
		}

		if (rootView == null) {
			rootView = getWindow().getDecorView().getRootView();
		}

		return rootView;
	}

	/**
	 * Resource-id and default-colour overloads all end in showSnackbar(String, int); passing
	 * colorPrimary means "keep the theme's background".
	 */
	protected void showSnackbar( int messageId, int colorId ) {
		showSnackbar( getString( messageId ), colorId );
	}

	protected void showSnackbar( int messageId ) {
		showSnackbar( getString( messageId ), R.color.colorPrimary );
	}

	protected void showSnackbar( String message ) {
		showSnackbar( message, R.color.colorPrimary );
	}

	/**
	 * A null or empty message shows nothing; colorId must be a colour resource id, and the
	 * background is only overridden when it differs from colorPrimary.
	 */
	protected void showSnackbar( String message, int colorId ) {
        if ( message != null && !message.isEmpty() ) {
			Snackbar snack = Snackbar.make(getRootView(), message, Snackbar.LENGTH_LONG);
    		if ( colorId != R.color.colorPrimary ) {
    		    View view = snack.getView();
    		    view.setBackgroundColor(ContextCompat.getColor(this, colorId));
    		}
    		snack.show();
        }
    }

	/**
	 * Same empty-message rule as above, with default styling and one action button that runs the
	 * given listener.
	 */
	protected void showSnackbar( String message, String action, View.OnClickListener c ) {
        if ( message != null && !message.isEmpty() ) {
            Snackbar snack = Snackbar.make(getRootView(), message, Snackbar.LENGTH_LONG)
				.setAction(action, c);
            snack.show();
        }
    }

	/**
	 * Puts the URL, token and proxy id into compact JSON under the keys u, t and p, then renders
	 * it as a QR code in the dialog_about layout. Any exception, from JSON or inflation,
	 * suppresses the dialog.
	 */
	protected void showConfigCode() {
		try {
			LayoutInflater li = LayoutInflater.from( this.getApplicationContext() );
			View dialogView = li.inflate(R.layout.dialog_about, null);

			// Output has the form {"u":"<url>","t":"<token>","p":<proxy id>}.
			JSONObject config = new JSONObject();
			config.put( "u", settings.getUrl() );
			config.put( "t", settings.getToken() );
			config.put( "p", settings.getProxyId() );

			ImageView qrCodeImage = dialogView.findViewById(R.id.qr_code);
			Bitmap bitmap = QrCode.getQRCode( config.toString() );
			// When no bitmap is produced, the image view keeps the visibility set in the layout.
			if ( bitmap != null ) {
				qrCodeImage.setImageBitmap(bitmap);
				qrCodeImage.setVisibility(View.VISIBLE);
			}

			new AlertDialog.Builder( this )
				.setTitle( getString( R.string.app_name ) )
				.setView( dialogView )
				.setPositiveButton(
					android.R.string.yes,
					(DialogInterface dialog, int whichButton) -> dialog.dismiss()
				).show();
		} catch ( Exception e ) {
		}
	}

	/**
	 * Only reports whether CAMERA is currently granted; it never asks the user.
	 */
	protected boolean checkPermissionCamera() {
		return ContextCompat.checkSelfPermission(
			getApplicationContext(),
			Manifest.permission.CAMERA
		) == PackageManager.PERMISSION_GRANTED;
	}

	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
		return client;
	}

	/**
	 * Each call builds a new client that follows redirects, including across http and https. It
	 * retries on connection failure, has no response cache and waits up to 180 s for connect,
	 * write and read.
	 */
	public static OkHttpClient getNewHttpClient() {
		OkHttpClient.Builder client = new OkHttpClient.Builder()
			.followRedirects(true)
			.followSslRedirects(true)
			.retryOnConnectionFailure(true)
			.cache(null)
			.connectTimeout(180, TimeUnit.SECONDS)
			.writeTimeout(180, TimeUnit.SECONDS)
			.readTimeout(180, TimeUnit.SECONDS);

		return enableTls12OnPreLollipop(client).build();
	}

	/**
	 * Adds FLAG_IMMUTABLE only when SDK_INT is above R (API 30), where Android requires every
	 * PendingIntent to state its mutability. FLAG_UPDATE_CURRENT becomes UPDATE_CURRENT|IMMUTABLE
	 * on API 33, but stays unchanged on API 30.
	 */
	public static int getPendingIntentImmutableFlag(int flag) {
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) ? flag | PendingIntent.FLAG_IMMUTABLE : flag;
	}

	/**
	 * Same version rule as getPendingIntentImmutableFlag, adding FLAG_MUTABLE instead.
	 */
	public static int getPendingIntentMutableFlag(int flag) {
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) ? flag | PendingIntent.FLAG_MUTABLE : flag;
	}

	public static int getPendingIntentFlagUpdateCurrent() {
		return getPendingIntentImmutableFlag( PendingIntent.FLAG_UPDATE_CURRENT );
	}

}
