/*
 * A menu with a back button and two rows. Each row opens its screen on top of this one, and this
 * screen stays in the back stack, so returning from either row lands here again.
 */
package com.selmetix.ui.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmetix.ui.R;
import com.selmetix.ui.settings.DeviceConfigurationActivity;
import com.selmetix.ui.settings.UserInfoActivity;

/**
 * Settings menu opened from HomeActivity: user details and the connected device's details.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.settingsBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this screen and returns to whatever opened it; nothing is stored
                // here.
                finish();
            }
        });
        findViewById(R.id.userInfoRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, UserInfoActivity.class));
            }
        });
        findViewById(R.id.deviceDetailRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, DeviceConfigurationActivity.class));
            }
        });
    }
}
