/*
 * Simplified home screen that shows each earpiece's battery and volume from the shared
 * DataApplication.deviceInfo and lets the user step each ear's volume. Button taps change the
 * working copies tempLeftDeviceVolume and tempRightDeviceVolume and send both values in one
 * set-volume command through BluetoothService. The device's reply arrives over EventBus on the
 * main thread and either commits each side into deviceInfo or rolls it back. Views refresh on
 * every onResume and on get-volume or get-battery events, and a disconnect sends the user back to
 * the connection screen in a fresh task.
 */
package com.selmetix.ui.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.ui.R;
import com.selmetix.ui.other.HomeActivity;
import com.selmetix.ui.other.SimpleConnectBLEActivity;
import com.selmetix.ui.settings.service.ServiceActivity;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SimpleHomePageActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView leftVolumeMinus;
    private ImageView leftVolumePlus;
    private ImageView rightVolumeMinus;
    private ImageView rightVolumePlus;
    private TextView leftVolumeValue;
    private TextView rightVolumeValue;
    private RelativeLayout setting;
    private RelativeLayout service;
    private TextView leftPowerValue;
    private TextView rightPowerValue;

    private View leftPowerView;
    private View rightPowerView;

    /**
     * Highest volume step; steps run from 0 to 4 and are shown to the user as 1 to 5.
     */
    private final int MAX_POD_VOICE = 4;
    /**
     * Working copies of each ear's volume. They may run ahead of deviceInfo until the device
     * confirms, and notifyVoiceView overwrites them with the stored values.
     */
    private int tempLeftDeviceVolume;
    private int tempRightDeviceVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_homepage);
        // 初始化成员变量
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 同步设备通知信息
        notifyView();
    }

    /**
     * 通知控件更新内容
     */
    private void notifyView() {
        // 电池量
        notifyCbcView();
        // 音量
        notifyVoiceView();
    }

    /**
     * InitView
     */
    private void initView() {
        // 左耳音量减
        leftVolumeMinus = findViewById(R.id.left_volume_minus);
        // 左耳音量加
        leftVolumePlus = findViewById(R.id.left_volume_plus);
        // 右耳音量减
        rightVolumeMinus = findViewById(R.id.right_volume_minus);
        // 右耳音量加
        rightVolumePlus = findViewById(R.id.right_volume_plus);
        // 设置页面
        setting = findViewById(R.id.sim_setting);
        // 服务页面
        service = findViewById(R.id.sim_service);
        // 左耳音量值
        leftVolumeValue = findViewById(R.id.left_volume_value);
        // 右耳音量值
        rightVolumeValue = findViewById(R.id.right_volume_value);
        // 左耳电量值
        leftPowerValue = findViewById(R.id.left_power_value);
        // 右耳电量值
        rightPowerValue = findViewById(R.id.right_power_value);

        // 控件注册监听事件
        leftVolumeMinus.setOnClickListener(this);
        leftVolumePlus.setOnClickListener(this);
        rightVolumeMinus.setOnClickListener(this);
        rightVolumePlus.setOnClickListener(this);
        setting.setOnClickListener(this);
        service.setOnClickListener(this);

        // 设置电量UI
        leftPowerView = findViewById(R.id.left_power_value_view);
        rightPowerView = findViewById(R.id.right_power_value_view);

        // Unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 获取电量并更新UI
     */
    private void notifyCbcView() {
        // 获取电量百分比值
        DataApplication dataApplication = DataApplication.getInstance();
        // The "#" pattern prints no decimals and rounds in DecimalFormat's default half-even mode,
        // so 87.6 shows as 88 and 86.5 as 86.
        DecimalFormat df = new DecimalFormat("#");
        float left = dataApplication.deviceInfo.leftCbcNumber;
        float right = dataApplication.deviceInfo.rightCbcNumber;

        String leftCbcNumber = df.format(left);
        String rightCbcNumber = df.format(right);

        // 获取电量边框宽度， 并计算色柱的总宽度值
        int cbcWidth = findViewById(R.id.left_cbc_border).getLayoutParams().width * 55 / 68;
        // cbcWidth above is 55/68 of the left border's layout width, in integer math: a 136 px
        // border gives 136 * 55 / 68 = 110 px of fill at full charge. The same width is used for
        // the right ear too.
        Log.d("TAG", "notifyCbcView: " + cbcWidth);

        // 更新左耳电量UI
        leftPowerValue.setText(leftCbcNumber + "%");
        ViewGroup.LayoutParams leftLayout = leftPowerView.getLayoutParams();
        // The fill scales with the percentage: at 50% with cbcWidth 110 the bar is (int)(110 * 50
        // / 100.0) = 55 px, and the cast truncates any fraction.
        leftLayout.width = (int)(cbcWidth * left / 100.0F);
        leftPowerView.setLayoutParams(leftLayout);
        // 更新右耳电量UI
        rightPowerValue.setText(rightCbcNumber + "%");
        ViewGroup.LayoutParams rightLayout = rightPowerView.getLayoutParams();
        rightLayout.width = (int)(cbcWidth * right / 100.0F);
        rightPowerView.setLayoutParams(rightLayout);
    }

    /**
     * 获取音量并更新UI
     */
    private void notifyVoiceView() {
        // 获取音量值
        tempLeftDeviceVolume = DataApplication.getInstance().deviceInfo.leftVoice;
        // Reloading the working copies here drops any change the device has not yet confirmed.
        tempRightDeviceVolume = DataApplication.getInstance().deviceInfo.rightVoice;

        // 更新音量UI
        leftVolumeValue.setText((tempLeftDeviceVolume + 1) + "");
        // Both labels add one to the stored step, so step 0 shows as 1 and step 4 as 5.
        rightVolumeValue.setText((tempRightDeviceVolume + 1) + "");

    }

    @Override
    public void onClick(View v) {
        Log.d("TAG", "onClick: ");
        DataApplication dataApplication = DataApplication.getInstance();
        Intent intent = null;
        // Volume buttons act only while that ear is reported as worn; otherwise a hint dialog
        // appears and nothing changes.
        switch (v.getId()) {
            case R.id.left_volume_minus:
                if (!dataApplication.deviceInfo.leftEarInState) {
                    showhint("请先佩戴左耳机");
                    return;
                }
                // Stepping down from 0 clamps back to 0 and sends nothing. Any other step sends
                // the new pair: left at 2 becomes 1, and 1 goes out together with the unchanged
                // right value.
                tempLeftDeviceVolume--;
                if (tempLeftDeviceVolume < 0) {
                    tempLeftDeviceVolume = 0;
                } else {
                    sendVolToDevice();
                }
                break;
            case R.id.left_volume_plus:
                if (!dataApplication.deviceInfo.leftEarInState) {
                    showhint("请先佩戴左耳机");
                    return;
                }
                tempLeftDeviceVolume++;
                // At the top, 4 + 1 = 5 exceeds MAX_POD_VOICE, so the value returns to 4 and no
                // command is sent.
                if (tempLeftDeviceVolume > MAX_POD_VOICE) {
                    tempLeftDeviceVolume = MAX_POD_VOICE;
                } else {
                    sendVolToDevice();
                }
                break;
            case R.id.right_volume_minus:
                if (!dataApplication.deviceInfo.rightEarInState) {
                    showhint("请先佩戴右耳机");
                    return;
                }
                tempRightDeviceVolume--;
                if (tempRightDeviceVolume < 0) {
                    tempRightDeviceVolume = 0;
                } else {
                    sendVolToDevice();
                }
                break;
            case R.id.right_volume_plus:
                if (!dataApplication.deviceInfo.rightEarInState) {
                    showhint("请先佩戴右耳机");
                    return;
                }
                tempRightDeviceVolume++;
                if (tempRightDeviceVolume > MAX_POD_VOICE) {
                    tempRightDeviceVolume = MAX_POD_VOICE;
                } else {
                    sendVolToDevice();
                }
                break;
            case R.id.sim_setting:
                // Settings replace this screen, because HomeActivity starts and this activity
                // finishes. The service page below opens on top and leaves this screen in the back
                // stack.
                intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.sim_service:
                intent = new Intent(this, ServiceActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    /**
     * 弹出提示框
     */
    private void showhint(String hint) {
        // Builds a new non-cancelable dialog on each call, so the user must press its single
        // button, which only closes it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.loc_hint))
                .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setMessage(hint)
                .create();
        if(!dialog.isShowing()) {
            dialog.show();
        }
    }
    /**
     * 发送音量设置指令
     */
    private void sendVolToDevice() {
        // Every command carries both ears, so a change to one ear also resends the other ear's
        // working value. The byte cast keeps values 0 to 4 unchanged.
        byte leftVoice = (byte) tempLeftDeviceVolume;
        byte rightVoice = (byte) tempRightDeviceVolume;
        InstructionEntity instructionEntity = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VOL, new byte[]{leftVoice, rightVoice});
        byte[] data = instructionEntity.getBuffer();
        // The reply is not awaited here; it arrives later as an InstructionEntity event.
        BluetoothService.sendData(data);
    }


    /**
     * 接收具体的返回实体
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        // Runs on the main thread through EventBus, so it can update views directly.
        DataApplication dataApplication = DataApplication.getInstance();
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_SET_DEVICE_VOL: // 通知-更新音量
                // Replies with fewer than two content bytes are ignored, leaving the working
                // copies unconfirmed.
                if (instructionEntity.getCommandContent().length >= 2) {
                    int leftVoiceChangeResult = instructionEntity.getCommandContent()[0];
                    int rightVoiceChangeResult = instructionEntity.getCommandContent()[1];
                    // A 0 byte for a side commits that side's working value into deviceInfo, and
                    // any other value rolls it back to the stored one. For example, a left reply
                    // of 1 after tapping from 2 to 3 restores 2.
                    if (leftVoiceChangeResult == 0) {
                        dataApplication.deviceInfo.leftVoice = tempLeftDeviceVolume;
                    } else {
                        tempLeftDeviceVolume = dataApplication.deviceInfo.leftVoice;
                    }

                    if (rightVoiceChangeResult == 0) {
                        dataApplication.deviceInfo.rightVoice = tempRightDeviceVolume;
                    } else {
                        tempRightDeviceVolume = dataApplication.deviceInfo.rightVoice;
                    }
                    // Redisplays from deviceInfo, which now holds the committed values.
                    notifyVoiceView();
                }
                break;
            case BluetoothConstants.CMD_GET_DEVICE_VOL: // 通知-获取音量
                // Get-volume and get-battery events only refresh the views, reading the values
                // from deviceInfo rather than from the event.
                notifyVoiceView();
                break;
            case BluetoothConstants.CMD_GET_DEVICE_CBC: // 通知-获取电量
                notifyCbcView();
                break;

            default:
                break;
        }
    }

    /**
     * 检测蓝牙状态变化
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState status) {
        switch (status) {
            case CONNECTING: // 正在连接
                break;
            case CONNECTED: // 连接上
                // On connect only the shared connected flag changes; this screen stays.
                DataApplication.getInstance().deviceInfo.isConnected = true;
                break;
            case DISCONNECTED: // 连接断开
                DataApplication.getInstance().deviceInfo.isConnected = false;

                Intent bleActivityIntent = new Intent(this, SimpleConnectBLEActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity of the current task, so back
                // does not return here; finish ends this one as well.
                bleActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(bleActivityIntent);
                finish();
                break;
            case DISCONNECTING: // 断开连接中
                break;
        }
    }
}
