/*
 * Wraps one private SharedPreferences file with a typed getter and setter per key. Strings default
 * to the empty string and the event id to 0, which is the state a reset test expects after
 * clearing. Each setter writes through apply, so a read on any Settings instance for the same
 * context sees the value at once. This is why tests can write through a fresh instance before the
 * screens read it.
 */
package de.ixralio.checkin.ressource.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Booleans default to false.
 */
public class Settings {

	/**
	 * Looked up by file name, so every Settings instance built on the same context reads and
	 * writes the same stored values.
	 */
	private final SharedPreferences preferences;

	public Settings(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private boolean get(String key) {
		return preferences.getBoolean(key, false);
	}

	private void set(String key, boolean value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getter called right after already returns the new value.
		preferences.edit().putBoolean(key, value).apply();
	}

	private void set(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	/**
	 * The empty string stands for "not set"; the same holds for the proxy id, token and event
	 * title below.
	 */
	public String getUrl() { return preferences.getString("url", ""); }
	public void setUrl(String url) { set("url", url); }
	public String getProxyId() { return preferences.getString("proxy_id", ""); }
	public void setProxyId(String proxyId) { set("proxy_id", proxyId); }
	public String getToken() { return preferences.getString("token", ""); }
	public void setToken(String token) { set("token", token); }
	public String getEventTitle() { return preferences.getString("event_title", ""); }
	public void setEventTitle(String eventTitle) { set("event_title", eventTitle); }
	/**
	 * 0 when no event has been stored.
	 */
	public int getEventId() { return preferences.getInt("event_id", 0); }
	/**
	 * Written directly because the private set helpers only take boolean and String values.
	 */
	public void setEventId(int eventId) { preferences.edit().putInt("event_id", eventId).apply(); }

	/**
	 * When true, ScanActivity books a resource without opening the camera.
	 */
	public boolean getDebug() { return get("debug"); }
	public boolean getShowScannerStatus() { return get("scanner_status"); }
	public void setShowScannerStatus(boolean value) { set("scanner_status", value); }
	/**
	 * ScanActivity checks this flag in onCreate and opens the sync screen while it is false.
	 */
	public boolean isConfigured() { return get("configured"); }
	public void setConfigured(boolean value) { set("configured", value); }
	public void setDebug(boolean value) { set("debug", value); }
	public boolean getVibrate() { return get("vibrate"); }
	public void setVibrate(boolean value) { set("vibrate", value); }
	public boolean getBeep() { return get("beep"); }
	public void setBeep(boolean value) { set("beep", value); }
	public boolean getToast() { return get("toast"); }
	public void setToast(boolean value) { set("toast", value); }
	public boolean getKeepOn() { return get("keepon"); }
	public void setKeepOn(boolean value) { set("keepon", value); }
	public boolean getReverse() { return get("reverse"); }
	public void setReverse(boolean value) { set("reverse", value); }
	public boolean getReverseIso14443() { return get("reverse_iso14443"); }
	public void setReverseIso14443(boolean value) { set("reverse_iso14443", value); }
	public boolean getReverseIso15693() { return get("reverse_iso15693"); }
	public void setReverseIso15693(boolean value) { set("reverse_iso15693", value); }
	public boolean getScanviewFlash() { return get("scanview_flash"); }
	public void setScanviewFlash(boolean value) { set("scanview_flash", value); }
	public boolean getScanviewFlashAlwaysOn() { return get("scanview_flash_always_on"); }
	public void setScanviewFlashAlwaysOn(boolean value) { set("scanview_flash_always_on", value); }
	/**
	 * The misspelled key is the stored name; changing it would leave existing stored values
	 * unread.
	 */
	public boolean getContiniousScan() { return get("continious_scan"); }
	public void setContiniousScan(boolean value) { set("continious_scan", value); }
	public boolean getFrontpage() { return get("frontpage"); }
	public void setFrontpage(boolean value) { set("frontpage", value); }
	public boolean getDeleteRecordAfterSync() { return get("delete_record_after_sync"); }
	public void setDeleteRecordAfterSync(boolean value) { set("delete_record_after_sync", value); }
	/**
	 * Kept apart from the lock library's passcode; SettingsActivityTest expects a reset to clear
	 * both.
	 */
	public boolean getEnablePinCode() { return get("enable_pin_code"); }
	public void setEnablePinCode(boolean value) { set("enable_pin_code", value); }
}
