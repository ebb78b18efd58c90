package com.selmetix.ui.airpod.listentest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.ui.R;
import com.selmetix.ui.other.BaseActivity;

/**
 * Shown when every worn ear is tested. The button opens the report with the thresholds and
 * discomfort levels collected in deviceInfo.
 */
public class ListenTestAllOkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_test_all_ok);

        // Without the extra the left ear is assumed.
        int earState = getIntent().getIntExtra("SOUD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
        TextView allOkText = findViewById(R.id.allOkText);
        // isBoublecheck stays set only when both ears went through the test.
        if (DataApplication.getInstance().deviceInfo.isBoublecheck) {
            allOkText.setText(R.string.screens_all_ok_both);
        } else if (earState == HandRehabDefine.SOUD_EAR_STATE_LEFT) {
            allOkText.setText(R.string.screens_all_ok_left);
        } else {
            allOkText.setText(R.string.screens_all_ok_right);
        }

        findViewById(R.id.allOkReportBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toReportPage();
            }
        });
    }

    private void toReportPage() {
        DeviceInfo deviceInfo = DataApplication.getInstance().deviceInfo;
        Intent intent = new Intent(this, ListenTestReportActivity.class);
        // The test pages stay out of the back stack of the report.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All four SoundInfo objects must exist when the button is tapped; the report reads their
        // sound arrays under these keys.
        intent.putExtra("SOUD_LEFT", deviceInfo.leftChunSoundInfo.sound);
        intent.putExtra("SOUD_RIGHT", deviceInfo.rightChunSoundInfo.sound);
        intent.putExtra("COMFORT_LEFT", deviceInfo.leftComfortSoundInfo.sound);
        intent.putExtra("COMFORT_RIGHT", deviceInfo.rightComfortSoundInfo.sound);
        startActivity(intent);
        finish();
    }

    /**
     * Back does nothing, so the report button is the only way on from here.
     */
    @Override
    public void onBackPressed() {
    }
}
