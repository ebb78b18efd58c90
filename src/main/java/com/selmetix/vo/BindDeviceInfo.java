package com.selmetix.vo;

import lombok.Data;

/**
 * Reply of /client/device/insertOrUpdate: data is the server's id of the device.
 */
@Data
public class BindDeviceInfo {
    private int code;
    private String msg;
    /**
     * The id is kept as text, exactly as the reply gives it.
     */
    private String data;
}
