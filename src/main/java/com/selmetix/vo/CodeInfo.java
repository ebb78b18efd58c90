package com.selmetix.vo;

import lombok.Data;

/**
 * Reply of /client/user/getVerifyCode: data.uuid names the code sent, for the later request.
 */
@Data
public class CodeInfo {
    private int code;
    private String msg;
    private DataBean data;

    @Data
    public static class DataBean {
        private String uuid;
    }
}
