/*
 * Holds one app-wide constant, the tag for Android log output.
 */
package de.ixralio.checkin.ressource.util;

public class Config {

	public static final String LOG_TAG = "CheckinRessource";
}
