/*
 * Sugar ORM record for one guest scanned into a booking. It stores the booking's local id, the
 * guest barcode, a driver flag, a timestamp in seconds and the same upload and transferred flags
 * as bookings. RessourceBooking reads these items through getItems to build its guest list and
 * text. getItemsToUpload selects pending items.
 */
package de.ixralio.checkin.ressource.model;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import java.util.List;

public class RessourceBookingItem extends SugarRecord {

    private long booking;
    private String barcode;
    private boolean driver;
    private boolean transfered;
    private boolean upload;
    private long ts;

    /**
     * Unlike the other constructors, this one leaves upload false.
     */
    public RessourceBookingItem() {
        setTimestamp();
    }

    /**
     * The booking must be saved first, because its id is unboxed into the long booking field.
     */
    public RessourceBookingItem(RessourceBooking booking) {
        setRessourceBooking( booking.getId() );
        setTimestamp();
        setUpload(true);
    }

    public RessourceBookingItem(RessourceBooking booking, String barcode, boolean driver) {
        setRessourceBooking( booking.getId() );
        setTimestamp();
        setBarcode(barcode);
        setDriver(driver);
        setUpload(true);
    }

    /**
     * Only clears the upload flag, keeping this item out of getItemsToUpload.
     */
    public void setFromObject(RessourceBookingItem item) {
        setUpload(false);
    }

    private void setRessourceBooking(long id) {
        this.booking = id;
    }

    public long getRessourceBooking() {
        return this.booking;
    }

    private void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    String getBarcode() {
        return this.barcode;
    }

    private void setDriver(boolean driver) {
        this.driver = driver;
    }

    public boolean isDriver() {
        return this.driver;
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
        this.ts = System.currentTimeMillis() / 1000;
    }

    public void setTimestamp(long ts) {
        this.ts = ts;
    }

    private long getTimestamp() {
        return this.ts;
    }

    JsonObject getJsonObject() {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", getId() );
        entry.addProperty("barcode", getBarcode() );
        // The driver flag is sent as 1 or 0 rather than as a JSON boolean.
        entry.addProperty("driver", driver ? 1 : 0);
        return entry;
    }

    public static List<RessourceBookingItem> getItemsToUpload() {
        return RessourceBookingItem.find(
            RessourceBookingItem.class,
            "upload = 1 AND transfered = 0"
        );
    }

    /**
     * For an unsaved booking, String.valueOf renders the null id as "null". That value matches no
     * row, so the list comes back empty.
     */
    static List<RessourceBookingItem> getItems(RessourceBooking booking) {
        return RessourceBookingItem.find(
            RessourceBookingItem.class,
            "booking = ?",
            String.valueOf( booking.getId() )
        );
    }

    @NonNull
    @Override
    public String toString() {
        return "id: " + getId() +
            ", booking: " + booking +
            ", barcode: " + barcode +
            ", driver: " + driver +
            ", ts: " + getTimestamp();
    }

}
