/*
 * Wires three rows. The first opens a dialer with the support number. The second opens the Unicorn
 * SDK's online chat, but only after the user info has been set. The third is remote fitting, shown
 * or hidden by the connected device's type, and calls toRemotePage from BaseServiceActivity.
 */
package com.selmetix.ui.settings.service;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;

/**
 * Customer service outside China: the same rows as ServiceActivity (phone, online service,
 * remote fitting for JY-02/03/04) with English texts.
 */
public class ServiceEnActivity extends BaseServiceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_en);
        findViewById(R.id.serviceEnBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.serviceEnPhoneRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed. A device with no dialer app throws
                // ActivityNotFoundException, which is caught below with a toast.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "4000000000"));
                try {
                    startActivity(phoneIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ServiceEnActivity.this, R.string.screens_call_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.serviceEnOnlineRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ConsultSource source = new ConsultSource("Android", "Home", "custom information string");
                YSFUserInfo userInfo = new YSFUserInfo();
                // The stored name, or an empty string when none is saved, serves as both the chat
                // user id and the email value sent with it.
                String name = SharedPrefsUtil.getValue(ServiceEnActivity.this, "USERSAVENAMEKEY", "");
                userInfo.userId = name;
                userInfo.data = "[{\"key\":\"email\", \"value\":\"" + name + "\"}]";
                // setUserInfo runs asynchronously, and the chat screen opens only from onSuccess.
                Unicorn.setUserInfo(userInfo, new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        Unicorn.openServiceActivity(ServiceEnActivity.this, getString(R.string.screens_service_online), source);
                    }

                    // Failures are dropped, so a tap that fails shows nothing to the user.
                    @Override
                    public void onFailed(int code) {
                    }

                    @Override
                    public void onException(Throwable exception) {
                    }
                });
            }
        });
        View remoteRow = findViewById(R.id.serviceEnRemoteRow);
        remoteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toRemotePage();
            }
        });
        // Remote fitting is offered only for the models that support it, as in ServiceActivity.
        String type = DataApplication.getInstance().deviceInfo.getDeviceType();
        // Exact string match, so any other type or spelling hides the row, and GONE also frees its
        // space in the layout.
        boolean remote = type.equals("AID JY-02") || type.equals("AID JY-03") || type.equals("AID JY-04");
        remoteRow.setVisibility(remote ? View.VISIBLE : View.GONE);
    }
}
