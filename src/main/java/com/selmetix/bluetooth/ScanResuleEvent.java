package com.selmetix.bluetooth;

import com.selmetix.vo.CustomScanResult;

/**
 * Posted by BluetoothService for each scan result. Subscribers also test getThrowable() for a scan
 * error; BluetoothService posts results only, so it is always null here.
 */
public class ScanResuleEvent {
    private final CustomScanResult scanResult;

    /**
     * Holds the result as passed; this class makes no copy.
     */
    public ScanResuleEvent(CustomScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public CustomScanResult getScanResult() {
        return scanResult;
    }

    public Throwable getThrowable() {
        return null;
    }
}
