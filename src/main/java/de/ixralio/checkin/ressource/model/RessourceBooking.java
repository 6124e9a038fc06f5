/*
 * Sugar ORM record for one check-in (MODE_IN) or check-out (MODE_OUT) of a resource on this
 * device. It stores the resource's local row id, the device id, a timestamp in seconds, and flags
 * that mark records to upload and records already sent. getItemsToUpload selects records still
 * pending. getJsonObject builds each record's upload entry and resolves the resource through
 * Ressource. Guest items from RessourceBookingItem point back by this record's id, so the booking
 * must be saved before its items are created.
 */
package de.ixralio.checkin.ressource.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import de.ixralio.checkin.ressource.application.RessourceScanningApp;

import java.util.List;

/**
 * Returns the resource's state as text for logging; the description is not included.
 */
public class RessourceBooking extends SugarRecord {

    public static final int MODE_IN = 10;
    public static final int MODE_OUT = 20;

    private int mode;
    /**
     * Holds Ressource.getId(), the local row id, not the server ressourceId.
     */
    private long ressource;
    private boolean transfered;
    private boolean upload;
    private String deviceId;
    private long ts;

    public RessourceBooking() {
    }

    /**
     * The resource must already be saved: getId() returns a Long, and a null id would fail when it
     * is unboxed into this long field.
     */
    public RessourceBooking(Context context, Ressource ressource, int mode) {
        setMode(mode);
        setRessource( ressource );
        setTimestamp();
        setDeviceId( context );
        setUpload(true);
    }

    /**
     * Only clears the upload flag, which keeps this record out of getItemsToUpload.
     */
    public void setFromObject(RessourceBooking booking) {
        setUpload(false);
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    private int getMode() {
        return this.mode;
    }

    public void setRessource(long id) {
        this.ressource = id;
    }

    public void setRessource(Ressource ressource) {
        this.ressource = ressource.getId();
    }

    public long getRessource() {
        return this.ressource;
    }

    public void setTransfered(boolean transferred) {
        this.transfered = transferred;
    }

    public boolean getTransfered() {
        return this.transfered;
    }

    private void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean getUpload() {
        return this.upload;
    }

    private void setTimestamp() {
        // Milliseconds divided by 1000, truncated: 12345678 ms becomes 12345 s.
        this.ts = System.currentTimeMillis() / 1000;
    }

    public void setTimestamp(long ts) {
        this.ts = ts;
    }

    private void setDeviceId(Context context) {
        this.deviceId = RessourceScanningApp.getDeviceId( context );
    }

    @SuppressWarnings("unused")
    private String getDeviceId() {
        return this.deviceId;
    }

    private long getTimestamp() {
        return this.ts;
    }

    /**
     * Sugar stores booleans as 0 or 1, so this selects records created for upload that are not yet
     * confirmed as transferred.
     */
    public static List<RessourceBooking> getItemsToUpload() {
        return RessourceBooking.find(
            RessourceBooking.class,
            "upload = 1 AND transfered = 0"
        );
    }

    /**
     * Guest items are always queried but attached only for MODE_OUT. ressource_id and
     * ressource_barcode are left out when the local resource row no longer exists.
     */
    public JsonObject getJsonObject() {
        JsonObject entry = new JsonObject();
        JsonArray guests = new JsonArray();
        for( RessourceBookingItem item : RessourceBookingItem.getItems( this ) ) {
            guests.add( item.getJsonObject() );
        }

        Ressource ressource = Ressource.getRessourceById( getRessource() );

        // For example:
        // {"id":7,"mode":20,"ressource_id":42,"ressource_barcode":"R42","device":"<id>","ts":12345,"guests":[...]}.
        entry.addProperty("id", getId() );
        entry.addProperty("mode", getMode() );
        if ( ressource != null ) {
            entry.addProperty("ressource_id", ressource.getRessourceId());
            entry.addProperty("ressource_barcode", ressource.getBarcode());
        }
        entry.addProperty("device", getDeviceId() );
        entry.addProperty("ts", getTimestamp() );
        if ( mode == MODE_OUT ) {
            entry.add("guests", guests);
        }

        return entry;
    }

    @NonNull
    @Override
    public String toString() {
        // Joins guest barcodes with commas; comparing count to size skips the trailing comma, so
        // A, B and C give "A,B,C".
        int count = 0;
        StringBuilder guests = new StringBuilder();
        List<RessourceBookingItem> items = RessourceBookingItem.getItems( this );
        for( RessourceBookingItem item : items ) {
            guests.append( item.getBarcode() );
            count++;
            if ( count < items.size() ) {
                guests.append(",");
            }
        }
        return "id: " + getId() +
            ", ressource: " + ressource +
            ", guests: " + guests +
            ", ts: " + getTimestamp();
    }

}
