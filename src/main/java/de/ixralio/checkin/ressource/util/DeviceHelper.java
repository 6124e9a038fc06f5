package de.ixralio.checkin.ressource.util;

import android.os.Build;

import java.util.Locale;

/**
 * Tells the scanner devices apart by their manufacturer.
 */
public class DeviceHelper {

	public static boolean isZebra() {
		return manufacturer().contains("zebra");
	}

	/**
	 * Urovo devices report themselves as "UBX" or "Urovo".
	 */
	public static boolean isUrovo() {
		return manufacturer().contains("urovo") || manufacturer().equals("ubx");
	}

	private static String manufacturer() {
		return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
	}
}
