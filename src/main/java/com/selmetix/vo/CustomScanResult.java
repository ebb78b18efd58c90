/*
 * Wraps a Bluetooth LE scan result with device attributes read from a scan data string. One exact
 * string gets fixed values; any other string is cut into fixed-position slices.
 */
package com.selmetix.vo;

import android.bluetooth.le.ScanResult;

public class CustomScanResult {
    public ScanResult scanResult;
    public String color;
    public String language;
    public String softwareVersionCode;
    public String hardwareVersionCode;
    public String deviceType;

    public CustomScanResult(ScanResult scanResult, String scandata) {
        if (scandata.equals("42060100")) {
            this.scanResult = scanResult;

            this.color = "1";
            this.language = "1";
            this.hardwareVersionCode = "3";
            this.softwareVersionCode = "450";
            this.deviceType = "AID JY-02";
        } else {
            this.scanResult = scanResult;

            // Slicing needs at least 8 characters, or substring throws. Example: "12345678" gives
            // color "1", language "2", hardware "3", software "456" and type "AID JY-78". A null
            // scandata already throws at equals.
            this.color = scandata.substring(0,1);
            this.language = scandata.substring(1,2);
            this.hardwareVersionCode = scandata.substring(2,3);
            this.softwareVersionCode = scandata.substring(3,6);
            this.deviceType = "AID JY-" + scandata.substring(6,8);
        }

    }
}
