/*
 * Screen with three buttons. Back closes it, and the other two open either the self-test ready
 * screen or the hospital audiogram entry screen. Neither choice finishes this activity, so backing
 * out of either screen returns here.
 */
package com.selmetix.ui.airpod.listentest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmetix.ui.R;
import com.selmetix.ui.other.BaseActivity;

/**
 * Choice of how the hearing thresholds are found: the self test on the device, or entering an
 * audiogram made in a hospital.
 */
public class ListenTestChoseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_test_chose);

        findViewById(R.id.choseBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen opened this one.
                finish();
            }
        });
        findViewById(R.id.choseSelfTestBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen stays on the back stack beneath the self test, so the user can come
                // back and choose again.
                startActivity(new Intent(ListenTestChoseActivity.this, ListenTestReadyActivity.class));
            }
        });
        findViewById(R.id.choseHospitalBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ListenTestChoseActivity.this, ListenTestHospitalActivity.class));
            }
        });
    }
}
