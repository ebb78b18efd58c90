package com.selmetix.vo;

import lombok.Data;

/**
 * Reply of /client/user/login (and api/admin/getUserInfo): code, msg and the user's token,
 * name and id.
 */
@Data
public class LoginUserInfo {
    private int code;
    private String msg;
    private DataBean data;

    @Data
    public static class DataBean {
        private String access_token;
        private String userName;
        private String userID;
    }
}
