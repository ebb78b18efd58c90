package com.selmetix.ui.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.settings.LoginActivity;

/**
 * First choice of a new user: a hearing aid (IS_AID 1, goes on to log in) or simple earbuds
 * (IS_AID 2, goes straight to connecting). WelcomeActivity routes by the stored value later on.
 */
public class DeviceTypeChooseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type_choose);

        findViewById(R.id.chooseAidBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(1, LoginActivity.class);
            }
        });
        findViewById(R.id.chooseEarbudsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(2, SimpleConnectBLEActivity.class);
            }
        });
    }

    /**
     * The choice is stored before the next screen starts, so that screen and WelcomeActivity can
     * read it.
     */
    private void choose(int isAid, Class<?> next) {
        SharedPrefsUtil.putValue(this, "IS_AID", isAid);
        startActivity(new Intent(this, next));
        // Finishing removes the chooser, so back from the next screen does not return here.
        finish();
    }
}
