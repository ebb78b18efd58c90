// Stand-in for the Qiyu customer-service SDK (com.qiyukf.nimlib.sdk): status-bar notification
// settings; the app only creates the default one.
package com.qiyukf.nimlib.sdk;

public class StatusBarNotificationConfig {
}
