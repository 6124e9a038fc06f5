/*
 * Sugar ORM record for a bookable resource: a server id, name, description, an internal barcode
 * and an external barcode. Gson can fill it from JSON, with two fields mapped to annotated keys.
 * Static finders query the local table by one column each and return the first matching row or
 * null. getDebugRessource picks a random row that has a barcode.
 */
package de.ixralio.checkin.ressource.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.List;
import java.util.Random;

public class Ressource extends SugarRecord {

    /**
     * This annotated key is the JSON name Gson reads for ressourceId; the finders instead query
     * the column that Sugar derives from the field name, ressource_id.
     */
    @SerializedName("ressouce_id")
    private int ressourceId;
    private String name;
    private String description;
    private String barcode;

    @SerializedName("barcode_external")
    private String barcodeExternal;

    /**
     * Sugar ORM creates records through this no-argument constructor when it loads rows.
     */
    public Ressource() {
    }

    public Ressource(int ressourceId, String name, String description, String barcode, String barcodeExternal) {
        this.ressourceId = ressourceId;
        this.name = name;
        this.description = description;
        this.barcode = barcode;
        this.barcodeExternal = barcodeExternal;
    }

    public void setRessourceId(int ressourceId) {
        this.ressourceId = ressourceId;
    }

    int getRessourceId() {
        return this.ressourceId;
    }

    public void setName(String shortName) {
        this.name = shortName;
    }

    public String getName() {
        return this.name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The barcode fields are otherwise set by the full constructor or by reflection when Gson or
     * Sugar populate the object.
     */
    @SuppressWarnings("unused")
    private void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    String getBarcode() {
        return this.barcode;
    }

    @SuppressWarnings("unused")
    private void setBarcodeExternal(String barcodeExternal) {
        this.barcodeExternal = barcodeExternal;
    }

    @SuppressWarnings("unused")
    private String getBarcodeExternal() {
        return this.barcodeExternal;
    }

    /**
     * Looks up by Sugar's local primary key, not by the server ressourceId; RessourceBooking
     * stores this local id and resolves it here.
     */
    static Ressource getRessourceById( long id ) {
        List<Ressource> o = Ressource.find(Ressource.class, "id = ?", String.valueOf(id));
        if ( !o.isEmpty() ) {
            return o.get(0);
        } else {
            return null;
        }
    }

    /**
     * Matches the server-assigned id; if several rows share it, the first one returned wins, and
     * the result is null when none match.
     */
    public static Ressource getRessourceByRessourceId( int ressourceId ) {
        List<Ressource> o = Ressource.find(Ressource.class, "ressource_id = ?", String.valueOf(ressourceId));
        if ( !o.isEmpty() ) {
            return o.get(0);
        } else {
            return null;
        }
    }

    public static Ressource getRessourceByBarcode(String barcode) {
        // The first row wins when several share the barcode; the result is null when no row
        // matches.
        List<Ressource> o = Ressource.find(Ressource.class, "barcode = ?", barcode);
        if ( !o.isEmpty() ) {
            return o.get(0);
        } else {
            return null;
        }
    }

    public static Ressource getRessourceByBarcodeExternal(String barcodeExternal) {
        List<Ressource> o = Ressource.find(Ressource.class, "barcode_external = ?", barcodeExternal);
        if ( !o.isEmpty() ) {
            return o.get(0);
        } else {
            return null;
        }
    }

    /**
     * Draws an offset from 0 to count inclusive, counted over all rows, and applies it to rows
     * with a non-empty barcode only. If the offset runs past those rows, the first query is empty
     * and the fallback orders them randomly. For example, with 5 rows, 3 of them barcoded, and an
     * offset of 4, the fallback is used. The result is null only when no row has a barcode.
     */
    public static Ressource getDebugRessource() {
        Random rand = new Random();
        int count = (int) Ressource.count(Ressource.class);
        int offset = rand.nextInt( count + 1 );
        // SQLite "offset, count" form: for example, "4, 1" skips four rows and returns one.
        String limit = offset + ", 1";
        String where = "LENGTH(barcode) > 0";

        List<Ressource> o = Select.from(Ressource.class).where(where).limit(limit).list();
        if ( !o.isEmpty() ) {
            return o.get(0);
        } else {
            // shuffle
            o = Select.from(Ressource.class).where(where).orderBy("RANDOM()").list();
            if ( !o.isEmpty() ) {
                return o.get(0);
            } else {
                return null;
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "id:" + getId() +
            ", shortName: " + getName() +
            ", ressourceId: " + getRessourceId() +
            ", barcode: " + getBarcode() +
            ", barcodeExternal: " + getBarcodeExternal();
    }

}
