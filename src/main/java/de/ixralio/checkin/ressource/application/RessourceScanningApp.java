/*
 * Application class built on Sugar ORM's app base. At startup it turns on the app-wide PIN lock
 * with PinCodeActivity as the lock screen. It also gives a static device id, read from ANDROID_ID,
 * which the about dialog and each booking use.
 */
package de.ixralio.checkin.ressource.application;

import android.content.Context;
import android.provider.Settings;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.orm.SugarApp;

import de.ixralio.checkin.ressource.R;
import de.ixralio.checkin.ressource.activity.PinCodeActivity;

public class RessourceScanningApp extends SugarApp {

	public static String message;

	@Override
    public void onCreate() {
        super.onCreate();
		
        LockManager<PinCodeActivity> lockManager = LockManager.getInstance();
        lockManager.enableAppLock(this, PinCodeActivity.class);
        lockManager.getAppLock().setLogoId(R.mipmap.logo);
        // 2 * 60 * 1000 = 120000 ms; with the next line, the PIN is asked again only after two
        // minutes spent in the background.
        lockManager.getAppLock().setTimeout( 2 * 60 * 1000 );
        lockManager.getAppLock().setOnlyBackgroundTimeout( true );
		lockManager.getAppLock().setShouldShowForgot( false );
    }
	
	public static String getDeviceId( Context context) {
		return Settings.Secure.getString(
			context.getContentResolver(),
			Settings.Secure.ANDROID_ID);
	}
}
