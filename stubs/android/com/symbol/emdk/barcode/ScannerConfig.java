/*
 * Stand-in for Zebra's EMDK (com.symbol.emdk), which only Zebra devices carry: just the members
 * that SyncActivity calls.
 */
package com.symbol.emdk.barcode;

public class ScannerConfig {

    public static class ScanParams {
        public boolean decodeHapticFeedback;
    }

    public final ScanParams scanParams = new ScanParams();

    public boolean isParamSupported(String name) {
        return name.equals("config.scanParams.decodeHapticFeedback");
    }
}
