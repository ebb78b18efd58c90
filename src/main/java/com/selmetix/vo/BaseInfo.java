package com.selmetix.vo;

import lombok.Data;

/**
 * Plain server reply: code (200 is success) and message.
 */
@Data
public class BaseInfo {
    private int code;
    private String msg;
}
