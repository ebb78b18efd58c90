package com.selmetix.vo;

import lombok.Data;

/**
 * Reply of /client/user/register and /client/user/changePassword.
 */
@Data
public class RegOkInfo {
    /**
     * These replies carry only a status; there is no data to keep.
     */
    private int code;
    private String msg;
}
