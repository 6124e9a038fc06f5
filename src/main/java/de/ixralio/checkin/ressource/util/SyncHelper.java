package de.ixralio.checkin.ressource.util;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.ixralio.checkin.ressource.model.RessourceBooking;

public class SyncHelper {

	/**
	 * What a sync sends: every booking that waits for upload, as {"bookings":[...]}.
	 */
	public static JsonObject getSyncData(Context context) {
		JsonArray bookings = new JsonArray();
		for (RessourceBooking booking : RessourceBooking.getItemsToUpload()) {
			bookings.add(booking.getJsonObject());
		}
		JsonObject data = new JsonObject();
		data.add("bookings", bookings);
		return data;
	}
}
