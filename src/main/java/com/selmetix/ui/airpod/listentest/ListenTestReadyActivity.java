/*
 * Gate screen before a hearing test: its button opens ListenTestVzjcActivity only when the device
 * is connected and at least one earbud is worn; otherwise it shows a toast naming the problem. A
 * response flag is set false on launch and true again in onResume, so repeated taps cannot open
 * the next screen twice.
 */
package com.selmetix.ui.airpod.listentest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmetix.data.DataApplication;
import com.selmetix.tools.UITools;
import com.selmetix.ui.R;
import com.selmetix.ui.other.SubmitBaseActivity;

public class ListenTestReadyActivity extends SubmitBaseActivity {
    private boolean shouldResponse; //避免重复触发点击事件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置显示内容
        setContentView(R.layout.activity_listen_test_ready);
// Toolbar  设置titleBar 的显示
        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_listen_test));

        Button listenGotoBtn = findViewById(R.id.listenGotoBtn);
        listenGotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shouldResponse becomes true only in onResume, so taps are accepted only once the
                // screen is showing.
                if (!shouldResponse) {
                    return;
                }

                DataApplication application= DataApplication.getInstance();

                // The connection is checked before ear state, so a disconnected device shows only
                // the disconnect toast even when no ear is worn.
                if (!application.deviceInfo.isConnected) {
                    Toast.makeText(ListenTestReadyActivity.this, R.string.bluetooth_disconnect, Toast.LENGTH_LONG).show();
                } else if (!application.deviceInfo.leftEarInState && !application.deviceInfo.rightEarInState) {
                    Toast.makeText(ListenTestReadyActivity.this, R.string.loc_peidai_tishi_text, Toast.LENGTH_LONG).show();
                } else {
                    //还未点击过按钮，可以响应点击。
                    shouldResponse = false;
                    Intent intent = new Intent(ListenTestReadyActivity.this,ListenTestVzjcActivity.class);

                    startActivity(intent);
                }
            }
        });

        // The go button becomes entry 0 of the inherited buttonList, and submitInex 0 points at it
        // before the list is handed to UITools.setButtonCanChose.
        setSubmitButton(true);
        buttonList.add(listenGotoBtn);
        submitInex = 0;
        UITools.setButtonCanChose(this,buttonList,submitInex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the button each time the screen comes back to the front, for example on
        // returning from the test screen.
        shouldResponse = true;
    }
}
