/*
 * Sends the check data saved for each ear to the device and opens ListenTestCheckActivity once the
 * device replies with a zero status. The check button starts the send, and the reply arrives later
 * as an EventBus instruction event on the main thread, so navigation depends on that event.
 */
package com.selmetix.ui.airpod.listentest;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.widget.ImageProgressView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Report screen. The check button calls sendDataToDevice, which writes the fitting that
 * ListenTestReportActivity saved for each ear (command 65); the flow advances when command 65
 * arrives back from the device.
 */
public class ListenTestSpeechActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_test_speech);

        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending anything to the device.
                ListenTestSpeechActivity.this.finish();
            }
        });

        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_report));

        Button checkBtn = findViewById(R.id.checkBtn);
        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDataToDevice();
            }
        });

        ImageProgressView progressImageView = findViewById(R.id.progressImageView);
    }

    /**
     * Reads the saved user key and builds one key for each ear. For example, a user key U gives
     * U_check_1 and U_check_2. An empty or missing entry is skipped, so zero, one or two packets
     * are sent.
     */
    private void sendDataToDevice() {
        String phone = SharedPrefsUtil.getValue(this, "USERSAVENAMEKEY", "");
        for (int ear = 1; ear <= 2; ear++) {
            String hex = SharedPrefsUtil.getValue(this, phone + "_check_" + ear, "");
            if (!hex.isEmpty()) {
                // The stored hex text is converted to raw bytes and wrapped as a
                // CMD_SET_DEVICE_CHECK instruction frame.
                byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_CHECK, ByteUtil.hexStringToByteArray(hex)).getBuffer();
                BluetoothService.sendData(data);
            }
        }
    }

    /**
     * Finishing here keeps the report screen out of the back stack.
     */
    private void gotoNextPage() {
        Intent intent = new Intent(ListenTestSpeechActivity.this, ListenTestCheckActivity.class);
        startActivity(intent);
        ListenTestSpeechActivity.this.finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        Log.e("tag", "");
        // Only command 65 with status 0 (content: ear, status) leads on to the check screen.
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_SET_DEVICE_CHECK:
                byte[] buffer = instructionEntity.getCommandContent();
                // The status comes from the second content byte. When two packets were sent, the
                // first reply with status 0 is enough to move on.
                byte state = buffer[1];
                if (state == 0) {
                    gotoNextPage();
                }
                break;
            default:
                break;
        }

    }
}
