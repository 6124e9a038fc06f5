/*
 * Stand-in for Zebra's EMDK (com.symbol.emdk), which only Zebra devices carry: just the members
 * that SyncActivity calls.
 */
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE { SUCCESS, FAILURE }

    public final STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
