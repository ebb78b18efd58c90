/*
 * Event names carried by ActivityEventEntity over EventBus; DataApplication posts
 * AppEnterBackground when its count of started activities drops to zero.
 */
package com.selmetix.data;

public interface ActivityEventConstants {
    String AppEnterBackground = "AppEnterBackground";
    String AppShouldShowLoading = "AppShouldShowLoading";
    String AppShouldHideLoading = "AppShouldHideLoading";
    String AppMsgBTConnected = "AppMsgBTConnected";
    String AppMsgBTDisconnected = "AppMsgBTDisconnected";
    String AppMsgTWSConnected = "AppMsgTWSConnected";
    String AppMsgTWSDisconnected = "AppMsgTWSDisconnected";
}
