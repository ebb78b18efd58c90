/*
 * Runs one ear through the four tones in a fixed order. onCreate reads the ear and the
 * pass-through extras, then shows the first frequency. Each setLevel call redraws the seek bar and
 * label and sends the tone frame. recordLevel stores the current level and advances frequencyIndex
 * until all four tones are done. level and frequencyIndex are the shared state every frame is
 * built from, so both must be set before sendDataToDevice runs. After the last tone, saveData
 * writes into DataApplication's DeviceInfo before the NSR screen starts. The test can be left
 * early only through the back or disconnect dialog, whose confirm buttons go to the home page.
 */
package com.selmetix.ui.airpod.listentest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.vo.SoundInfo;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Discomfort-level test of one ear (earState 1 left, other right) at 500, 1000, 2000 and 4000 Hz.
 * The device plays each tone (0x3D: ear, frequency index, level in dB, 0 = playing, as 0x3B) at
 * the level set with the seek bar in 5 dB steps; the user marks the level that becomes
 * uncomfortable. The four levels go to sound[0..3] of the ear's comfort info, then
 * ListenTestNSRActivity opens with the same extras.
 */
public class ListenTestNoComfortActivity extends BaseActivity {
    /**
     * Fixed test order. frequencyIndex indexes this array and levels together, so both must keep
     * the same length.
     */
    private final int[] frequencies = {500, 1000, 2000, 4000};
    private final int[] levels = new int[frequencies.length];
    private static final int LEVEL_STEP = 5;
    /**
     * MAX_LEVEL / LEVEL_STEP gives the seek bar 24 positions above 0, each worth 5 dB, so position
     * 13 means 65 dB.
     */
    private static final int MAX_LEVEL = 120;

    private int earState;
    /**
     * Like testCount and isHospitalListenTest, this is only handed on unchanged to the NSR screen
     * and is not otherwise read here.
     */
    private int oldEarState;
    private int testCount;
    private boolean isHospitalListenTest;
    private int frequencyIndex;
    private int level;
    /**
     * Set once the disconnect dialog is shown and never cleared, so later DISCONNECTED events add
     * no second dialog.
     */
    private boolean isDialogShow;

    private SeekBar levelSeekBar;
    private TextView hzText;
    private TextView levelText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_test_no_comfort);

        // Defaults to left when the extra is missing. Labels and saved data treat any other value
        // as right, while the raw value goes into each frame.
        earState = getIntent().getIntExtra("SOUD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
        oldEarState = getIntent().getIntExtra("SOUD_OLD_EAR_STATE", earState);
        testCount = getIntent().getIntExtra("SOUD_EAR_TEST_COUNT", 1);
        isHospitalListenTest = getIntent().getBooleanExtra("EAR_TEST_HOSPITAL", false);

        findViewById(R.id.noComfortBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackAlertView();
            }
        });
        TextView earText = findViewById(R.id.noComfortEarText);
        earText.setText(earState == HandRehabDefine.SOUD_EAR_STATE_LEFT ? R.string.screens_left_ear : R.string.screens_right_ear);
        hzText = findViewById(R.id.noComfortHzText);
        levelText = findViewById(R.id.noComfortLevelText);

        levelSeekBar = findViewById(R.id.noComfortSeekBar);
        levelSeekBar.setMax(MAX_LEVEL / LEVEL_STEP);
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setLevel calls setProgress, which fires this listener again with fromUser false.
                // This check stops that call from sending a second frame or looping.
                if (fromUser) {
                    setLevel(progress * LEVEL_STEP);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.noComfortRecordBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordLevel();
            }
        });

        // Showing index 0 sets the starting level, which also sends the first tone to the device.
        frequencyIndex = 0;
        showFrequency();
    }

    /**
     * Starts a frequency 30 dB above the ear's threshold there (within 60..120 dB), since
     * discomfort lies well above what is just heard.
     */
    private void showFrequency() {
        DeviceInfo deviceInfo = DataApplication.getInstance().deviceInfo;
        SoundInfo chun = earState == HandRehabDefine.SOUD_EAR_STATE_LEFT ? deviceInfo.leftChunSoundInfo : deviceInfo.rightChunSoundInfo;
        // The threshold array runs 125..8000 Hz, so 500 Hz is index 2.
        int threshold = chun == null ? 0 : chun.sound[frequencyIndex + 2];
        // Adds 30, then rounds down to a 5 dB step. A threshold of 37 gives 67, then 65. With no
        // threshold info the base is 0, so the result is 30, raised to 60 by the clamp below.
        int start = (threshold + 30) / LEVEL_STEP * LEVEL_STEP;
        hzText.setText(frequencies[frequencyIndex] + "Hz");
        // Clamp example: a threshold of 100 gives 130, which is lowered to 120, the seek bar's
        // last position.
        setLevel(Math.max(60, Math.min(MAX_LEVEL, start)));
    }

    /**
     * The only place the level changes, so the seek bar, label and device always agree. Each
     * progress change the seek bar reports sends one frame.
     */
    private void setLevel(int value) {
        level = value;
        levelSeekBar.setProgress(level / LEVEL_STEP);
        levelText.setText(level + "dB");
        sendDataToDevice();
    }

    private void sendDataToDevice() {
        // The ear value is sent raw. Levels up to 120 fit the signed byte cast unchanged.
        byte[] sendData = new byte[4];
        sendData[0] = (byte) earState;
        sendData[1] = Utils.feToindex(frequencies[frequencyIndex]);
        sendData[2] = (byte) level;
        sendData[3] = 0;
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_COMFORT, sendData).getBuffer();
        BluetoothService.sendData(data);
    }

    private void recordLevel() {
        // Stores the level shown at the moment Record is tapped, whether or not the user moved the
        // seek bar.
        levels[frequencyIndex] = level;
        // Taps at indices 0 to 2 advance and start the next tone. Only the tap at index 3 saves
        // and leaves.
        if (frequencyIndex + 1 < frequencies.length) {
            frequencyIndex++;
            showFrequency();
            return;
        }
        // No closing frame is sent: a reply arriving after the switch would count as the device's
        // "next" on the NSR page.
        saveData();
        // The four extras are passed on so the next screen keeps the same ear and test run. finish
        // drops this screen from the back stack.
        Intent intent = new Intent(this, ListenTestNSRActivity.class);
        intent.putExtra("SOUD_EAR_STATE", earState);
        intent.putExtra("SOUD_OLD_EAR_STATE", oldEarState);
        intent.putExtra("SOUD_EAR_TEST_COUNT", testCount);
        intent.putExtra("EAR_TEST_HOSPITAL", isHospitalListenTest);
        startActivity(intent);
        finish();
    }

    private void saveData() {
        // A fresh SoundInfo replaces the ear's previous comfort object instead of editing it, so
        // repeating the test overwrites the older result.
        SoundInfo comfort = new SoundInfo();
        for (int i = 0; i < levels.length; i++) {
            comfort.sound[i] = (byte) levels[i];
        }
        DeviceInfo deviceInfo = DataApplication.getInstance().deviceInfo;
        if (earState == HandRehabDefine.SOUD_EAR_STATE_LEFT) {
            deviceInfo.leftComfortSoundInfo = comfort;
        } else {
            deviceInfo.rightComfortSoundInfo = comfort;
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        if (event == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            showDisconnetView();
        }
    }

    @Override
    public void showDisconnetView() {
        if (isDialogShow) {
            return;
        }
        isDialogShow = true;
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.screens_test_interrupted)
                .setPositiveButton(R.string.screens_back_home, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goHome();
                    }
                }).create().show();
    }

    private void showBackAlertView() {
        // Cancel just closes the dialog, and the current tone and level stay as they were.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.screens_leave_test)
                .setPositiveButton(R.string.screens_back_home, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Command 72 tells the device the test is abandoned, as the other test
                        // pages do.
                        BluetoothService.sendData(new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{0}).getBuffer());
                        goHome();
                    }
                })
                .setNegativeButton(R.string.screens_cancel, null)
                .create().show();
    }

    private void goHome() {
        Intent intent = new Intent(this, HomePageActivity.class);
        // Clearing the task removes this and earlier test screens, so back from the home page
        // cannot reopen a half-done test.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
