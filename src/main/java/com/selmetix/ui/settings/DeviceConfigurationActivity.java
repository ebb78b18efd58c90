/*
 * Shows the connected device's MAC address and flash (CPU) ID in left and right rows, choosing
 * which rows to show from deviceInfo.assistantRole and getIsLeft() in the shared DataApplication.
 * When no MAC is stored and the firmware version code is at least 509, modifyMACAddress sends
 * CMD_DEVICE_GET_MAC over BluetoothService. The reply arrives through EventBus in
 * onInstructionEntityEvent, which parses it into deviceInfo and calls modifyMACAddress again. That
 * second call finds a MAC and only updates the views. Registration must therefore happen before
 * the request is sent.
 */
package com.selmetix.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.ByteUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceConfigurationActivity extends AppCompatActivity {

    /**
     * Each side has a row container and a text view; a container is set to GONE when that side
     * does not apply to the current role.
     */
    private RelativeLayout leftMACView;
    private RelativeLayout rightMACView;

    /**
     * Flash-ID rows use the left_cpu_id/right_cpu_id ids, and each side has a header and a content
     * view that are hidden together.
     */
    private RelativeLayout leftFlashIdView;
    private RelativeLayout leftFlashIdContent;
    private RelativeLayout rightFlashIdView;
    private RelativeLayout rightFlashIdContent;

    private TextView leftMacText;
    private TextView rightMacText;

    private TextView leftFlashIdText;
    private TextView rightFlashIdText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_device_settting);
        // Registered here so the 0x52 reply reaches onInstructionEntityEvent; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        ImageView backBtn = this.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = this.findViewById(R.id.titleText);
        titleView.setText(this.getString(R.string.device_detail_title));

        leftMACView = this.findViewById(R.id.left_mac);
        rightMACView = this.findViewById(R.id.right_mac);

        leftMacText = this.findViewById(R.id.left_mac_text);
        rightMacText = this.findViewById(R.id.right_mac_text);

        leftFlashIdView = this.findViewById(R.id.left_cpu_id);
        leftFlashIdContent = this.findViewById(R.id.left_cpu_id_content);

        rightFlashIdView = this.findViewById(R.id.right_cpu_id);
        rightFlashIdContent = this.findViewById(R.id.right_cpu_id_content);

        leftFlashIdText = this.findViewById(R.id.left_cpu_id_text);
        rightFlashIdText = this.findViewById(R.id.right_cpu_id_text);

        // Runs before the flash-ID setup, so a missing MAC starts the Bluetooth request before the
        // rest of the screen is filled in.
        modifyMACAddress();
        modifyFlashID();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * With assistantRole 0 only one side is shown: getIsLeft() 1 keeps the left ID and 2 keeps the
     * right ID, and any other value hides nothing and sets no text. Any non-zero role fills both
     * sides.
     */
    private void modifyFlashID() {
        DataApplication dataApplication = DataApplication.getInstance();

        if (dataApplication.deviceInfo.assistantRole == 0) {
            if (dataApplication.deviceInfo.getIsLeft() == 1) {
                rightFlashIdView.setVisibility(View.GONE);
                rightFlashIdContent.setVisibility(View.GONE);
                leftFlashIdText.setText(dataApplication.deviceInfo.getLeftCpuId());
            } else if (dataApplication.deviceInfo.getIsLeft() == 2) {
                leftFlashIdView.setVisibility(View.GONE);
                leftFlashIdContent.setVisibility(View.GONE);
                rightFlashIdText.setText(dataApplication.deviceInfo.getRightCpuId());
            }
        } else {
            leftFlashIdText.setText(dataApplication.deviceInfo.getLeftCpuId());
            rightFlashIdText.setText(dataApplication.deviceInfo.getRightCpuId());
        }
    }

    /**
     * Reads deviceInfo on every call, so it also refreshes the rows after the MAC reply. A null
     * macAddress is the only case that triggers a request.
     */
    private void modifyMACAddress() {

        DataApplication dataApplication = DataApplication.getInstance();

        if (dataApplication.deviceInfo.macAddress != null) {
            if (dataApplication.deviceInfo.assistantRole == 0) {
                if (dataApplication.deviceInfo.getIsLeft() == 1) {
                    leftMACView.setVisibility(View.VISIBLE);
                    rightMACView.setVisibility(View.GONE);
                    leftMacText.setText(dataApplication.deviceInfo.macAddress);
                } else if (dataApplication.deviceInfo.getIsLeft() == 2) {
                    leftMACView.setVisibility(View.GONE);
                    rightMACView.setVisibility(View.VISIBLE);
                    rightMacText.setText(dataApplication.deviceInfo.macAddress);
                }
            } else {
                // Any non-zero role shows both rows, but text is written only for roles 1 and 2.
                // Role 1 puts the assistant MAC on the left and the device MAC on the right, and
                // role 2 swaps them.
                leftMACView.setVisibility(View.VISIBLE);
                rightMACView.setVisibility(View.VISIBLE);
                if (dataApplication.deviceInfo.assistantRole == 1) {
                    leftMacText.setText(dataApplication.deviceInfo.assistantMacAddress);
                    rightMacText.setText(dataApplication.deviceInfo.macAddress);
                } else if (dataApplication.deviceInfo.assistantRole == 2) {
                    leftMacText.setText(dataApplication.deviceInfo.macAddress);
                    rightMacText.setText(dataApplication.deviceInfo.assistantMacAddress);
                }
            }
        } else {
            // Version codes below 509 get no request, and both MAC rows are hidden instead.
            if (dataApplication.deviceInfo.getDeviceVersionCode() >= 509) {
                //去获取mac地址
                byte[] macData = new byte[]{0x00};
                // The payload is a single zero byte; the reply is delivered asynchronously to
                // onInstructionEntityEvent.
                BluetoothService.sendData(new InstructionEntity(BluetoothConstants.CMD_DEVICE_GET_MAC, macData).getBuffer());
            } else {
                leftMACView.setVisibility(View.GONE);
                rightMACView.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_DEVICE_GET_MAC: {
                DataApplication dataApplication = DataApplication.getInstance();

                String macAddress;

                // A reply of 10 or more bytes becomes at least 20 hex characters. Characters 0–11
                // (bytes 0–5) are the device MAC, 12–13 (byte 6) are the role, and 14–19 (bytes
                // 7–9) are the tail of the assistant MAC; anything past byte 9 is ignored.
                if (instructionEntity.getCommandContent().length >= 10) {
                    macAddress = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(0, 12);

                    String role = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(12, 14);
                    String assistantMac = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(14, 20);
                    // The 3-byte tail gets a fixed 3-byte prefix, so tail "A1B2C3" becomes
                    // "B0FF72A1B2C3" and, after the regex, "B0:FF:72:A1:B2:C3".
                    assistantMac = "B0FF72" + assistantMac;
                    assistantMac = assistantMac.replaceAll("..(?!$)", "$0:");

                    dataApplication.deviceInfo.assistantMacAddress = assistantMac;

                    // A role byte other than 01 or 02 leaves assistantRole at its previous value.
                    if (role.equals("01")) {
                        dataApplication.deviceInfo.assistantRole = 1;
                    } else if (role.equals("02")) {
                        dataApplication.deviceInfo.assistantRole = 2;
                    }
                } else {
                    macAddress = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(0, 12);
                }

                // The pattern matches each two-character pair not at the end of the string, so 12
                // hex characters gain five colons, e.g. "112233445566" becomes
                // "11:22:33:44:55:66".
                macAddress = macAddress.replaceAll("..(?!$)", "$0:");


                dataApplication.deviceInfo.macAddress = macAddress;
                // macAddress is now non-null, so this call updates the views and does not send the
                // request again.
                modifyMACAddress();
                break;
            }
            default:
                break;
        }
    }
}
