/*
 * Plain holder for a local account's type, name and password.
 */
package com.selmetix.vo;

public class LocalUserInfo {
    public String type;
    public String userName;
    public String userPassword;
}
