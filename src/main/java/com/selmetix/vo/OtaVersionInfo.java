package com.selmetix.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * Reply of /fota/queryFw: the firmware offered for the device, or no data.
 */
@Data
public class OtaVersionInfo {
    private int code;
    private String msg;
    /**
     * Null when the server offers no firmware for the device.
     */
    private OTAFirmware data;

    /**
     * Serializable since DeviceInfo (Serializable) keeps it.
     */
    @Data
    public static class OTAFirmware implements Serializable {
        /**
         * Version as text without a leading "V", e.g. "5.1.2".
         */
        private String softwareVersion;
        private String url;
        private String fileName;
    }
}
