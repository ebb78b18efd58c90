// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api.Unicorn): no chat service is
// reachable, so it records the app key, the user and each page opened, and shows a Toast with the
// title instead of the chat page.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.widget.Toast;

import com.qiyukf.nimlib.sdk.RequestCallback;

public class Unicorn {
    private static String appKey;
    private static YSFUserInfo userInfo;
    private static String openedTitle;
    private static ConsultSource openedSource;

    public static boolean init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        Unicorn.appKey = appKey;
        return appKey != null && !appKey.isEmpty();
    }

    public static void setUserInfo(YSFUserInfo userInfo, RequestCallback<Void> callback) {
        Unicorn.userInfo = userInfo;
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        openedTitle = title;
        openedSource = source;
        Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
    }

    public static String getAppKey() {
        return appKey;
    }

    public static YSFUserInfo getUserInfo() {
        return userInfo;
    }

    public static String getOpenedTitle() {
        return openedTitle;
    }

    public static ConsultSource getOpenedSource() {
        return openedSource;
    }
}
