/*
 * Carries one Bluetooth action or result through EventBus: a BluetoothType saying what happened,
 * plus an optional raw byte buffer or scan result. The constructor sets only the type, so buffer
 * and scanResult stay null until their setters are called.
 */
package com.selmetix.bluetooth;

import com.selmetix.vo.CustomScanResult;

public class BluetoothEvent {
    private BluetoothType bluetoothType;
    private byte[] buffer;
    private CustomScanResult scanResult;

    public BluetoothEvent(BluetoothType type){
        this.bluetoothType = type;
    }

    public BluetoothType getBluetoothType() {
        return bluetoothType;
    }

    public void setBluetoothType(BluetoothType bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public CustomScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(CustomScanResult scanResult) {
        this.scanResult = scanResult;
    }
}
