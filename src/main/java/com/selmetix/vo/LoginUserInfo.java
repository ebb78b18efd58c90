package com.selmetix.vo;

import lombok.Data;

/**
 * Reply of /client/user/login (and api/admin/getUserInfo): code, msg and the user's token,
 * name and id; getUserInfo adds the profile (sex, user_name, nickname, details_address).
 */
@Data
public class LoginUserInfo {
    private int code;
    private String msg;
    private DataBean data;

    @Data
    public static class DataBean {
        private String access_token;
        /**
         * userName is the name in the login reply. user_name is the profile name, filled only by
         * getUserInfo.
         */
        private String userName;
        private String userID;
        /**
         * sex stays 0 when a reply carries no profile, because that is the int default.
         */
        private int sex;
        private String user_name;
        private String nickname;
        private String details_address;
    }
}
