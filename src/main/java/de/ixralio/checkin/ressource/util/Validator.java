package de.ixralio.checkin.ressource.util;

import android.text.TextUtils;

import okhttp3.HttpUrl;

/**
 * Checks the sync screen's fields before anything is stored.
 */
public class Validator {

	/**
	 * An http or https address that OkHttp can request.
	 */
	public static boolean isValidUrl(CharSequence url) {
		String s = url.toString().trim();
		return (s.startsWith("http://") || s.startsWith("https://")) && HttpUrl.parse(s) != null;
	}

	public static boolean isValidProxyId(CharSequence proxyId) {
		return proxyId.length() > 0 && TextUtils.isDigitsOnly(proxyId);
	}

	public static boolean isValidToken(CharSequence token) {
		return token.length() > 0 && !token.toString().matches("(?s).*\\s.*");
	}
}
