/*
 * Stand-in for Zebra's EMDK (com.symbol.emdk), which only Zebra devices carry: just the members
 * that SyncActivity calls.
 */
package com.symbol.emdk.barcode;

public class BarcodeManager {

    public enum DeviceIdentifier { DEFAULT }

    private Scanner scanner;

    public Scanner getDevice(DeviceIdentifier deviceIdentifier) {
        scanner = new Scanner();
        return scanner;
    }

    public void release() {
        if (scanner != null) {
            scanner.release();
        }
    }
}
