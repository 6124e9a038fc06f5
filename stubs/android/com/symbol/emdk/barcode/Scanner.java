/*
 * Stand-in for Zebra's EMDK (com.symbol.emdk), which only Zebra devices carry: just the members
 * that SyncActivity calls.
 * A run plays a press of the hardware trigger with {@link #pressTrigger(String)}: the enabled scanner
 * that waits for it goes SCANNING, hands the string to its data listeners, then goes IDLE.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public enum TriggerType { HARD }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    /** The scanner that was enabled last and is not released. */
    private static Scanner current;

    public TriggerType triggerType;
    private final List<DataListener> dataListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean waiting;

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void enable() throws ScannerException {
        enabled = true;
        current = this;
        status(StatusData.ScannerStates.IDLE);
    }

    /** Arms the trigger for one scan. */
    public void read() throws ScannerException {
        if (!enabled) {
            throw new ScannerException("The scanner is not enabled");
        }
        waiting = true;
        status(StatusData.ScannerStates.WAITING);
    }

    public void release() {
        enabled = false;
        waiting = false;
        if (current == this) {
            current = null;
        }
    }

    public ScannerConfig getConfig() throws ScannerException {
        return config;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        this.config = config;
    }

    /** Returns false when no scanner waits for the trigger. */
    public static boolean pressTrigger(String data) {
        Scanner scanner = current;
        if (scanner == null || !scanner.waiting) {
            return false;
        }
        scanner.waiting = false;
        scanner.status(StatusData.ScannerStates.SCANNING);
        ScanDataCollection collection = new ScanDataCollection(ScannerResults.SUCCESS, data);
        for (DataListener listener : new ArrayList<>(scanner.dataListeners)) {
            listener.onData(collection);
        }
        scanner.status(StatusData.ScannerStates.IDLE);
        return true;
    }

    private void status(StatusData.ScannerStates state) {
        for (StatusListener listener : new ArrayList<>(statusListeners)) {
            listener.onStatus(new StatusData(state, "Scanner"));
        }
    }
}
