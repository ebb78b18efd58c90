/*
 * Contact screen with three rows. The phone row opens the dialer with a fixed number. The online
 * row registers the stored phone with the Unicorn customer-service SDK, then opens its chat. The
 * remote row calls the inherited toRemotePage. Which of the remote row and service_img is visible
 * depends on the device type in DataApplication, read once in onCreate.
 */
package com.selmetix.ui.settings.service;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;

/**
 * 在线客服
 */
public class ServiceActivity extends BaseServiceActivity {
    /**
     * These shadow the base class's fields of the same names; toRemotePage reads the base class's
     * copies, not these.
     */
    private String hint="";
    private Integer type =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        TextView tvTitle = findViewById(R.id.titleText);
        tvTitle.setText(getString(R.string.btn_contact_phone_text));
        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        RelativeLayout phone_call_layout = findViewById(R.id.phone_call_layout);
        phone_call_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The DIAL action opens the dialer with the number filled in but does not place
                // the call.
                Intent phoneIntent = new Intent("android.intent.action.DIAL");
                phoneIntent.setData(Uri.parse("tel:"+"4000000000"));
                try {
                    startActivity(phoneIntent);
                    Log.i("Finished making a call...", "");
                } catch (ActivityNotFoundException e) {
                    // Thrown when no app handles the dial intent.
                    Toast.makeText(ServiceActivity.this, "Call faild, please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        RelativeLayout online_layout = findViewById(R.id.online_layout);
        online_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title="示例验配师";
                final  ConsultSource source = new ConsultSource("Android", "首页", "custom information string");
                YSFUserInfo userInfo = new YSFUserInfo();
                // The saved login value, empty by default, serves as both the Unicorn userId and
                // the mobile_phone entry.
                String phone = SharedPrefsUtil.getValue(ServiceActivity.this, "USERSAVENAMEKEY", "");
                userInfo.userId = phone;
                // Built by string concatenation; a stored value of 123 gives
                // [{"key":"mobile_phone", "value":"123"}].
                userInfo.data = "[{\"key\":\"mobile_phone\", \"value\":\"" + phone + "\"}]";
                Unicorn.setUserInfo(userInfo, new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        // The service page opens only after the user info is accepted; on failure
                        // or exception the user is told.
                        Unicorn.openServiceActivity(ServiceActivity.this, title, source);
                    }

                    @Override
                    public void onFailed(int code) {
                        Toast.makeText(ServiceActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onException(Throwable exception) {
                        Toast.makeText(ServiceActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Device info is read only here, so later connection changes do not change the row
        // visibility while this screen is open.
        DataApplication application = DataApplication.getInstance();
        RelativeLayout remote_layout = findViewById(R.id.remote_layout);
        remote_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toRemotePage();

            }
        });
        ImageView service_img = findViewById(R.id.service_img);

        // The remote row shows only for the three models whose versions toRemotePage checks; any
        // other type hides it and shows service_img instead.
        if(application.deviceInfo.getDeviceType().equals("AID JY-02") || application.deviceInfo.getDeviceType().equals("AID JY-03") ||
                application.deviceInfo.getDeviceType().equals("AID JY-04")){
            remote_layout.setVisibility(View.VISIBLE);
            service_img.setVisibility(View.GONE);
        }else{
            remote_layout.setVisibility(View.GONE);
            service_img.setVisibility(View.VISIBLE);
        }
    }
}
