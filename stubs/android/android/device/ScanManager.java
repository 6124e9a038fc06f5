/*
 * Stand-in for Urovo's android.device.ScanManager, which only Urovo devices carry: just the members
 * that SyncActivity calls. The scanner is a switch that opens and closes; a scan reaches the app as
 * the broadcast named by parameter 200000 (android.intent.ACTION_DECODE_DATA), with the bytes in
 * the extra "barcode" and their count in "length".
 */
package android.device;

public class ScanManager {

    /** Parameter ids: the broadcast's action and the extra that holds the text. */
    private static final int ACTION = 200000;
    private static final int STRING_TAG = 200002;

    private boolean open;

    public boolean getScannerState() {
        return open;
    }

    /** 0 sends each scan as a broadcast, the only way this stand-in delivers one. */
    public boolean switchOutputMode(int mode) {
        return mode == 0;
    }

    public boolean openScanner() {
        open = true;
        return true;
    }

    public boolean stopDecode() {
        return open;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == ACTION) {
                values[i] = "android.intent.ACTION_DECODE_DATA";
            } else if (ids[i] == STRING_TAG) {
                values[i] = "barcode_string";
            }
        }
        return values;
    }
}
