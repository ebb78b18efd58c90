/*
 * Runs one headset check over Bluetooth and reports pass or fail before moving on to
 * ListenTestPureActivity. onCreate sends CMD_SET_DEVICE_VZJC through BluetoothService and arms a
 * 15-second timeout. The reply comes back through EventBus as an InstructionEntity on the main
 * thread, and its first content byte picks either the OK layout, followed by the next page one
 * second later, or the error layout. Several events abort the check by sending
 * CMD_SET_DEVICE_VZJC_OUT: stopping the activity, the app going to background, an ear leaving its
 * in-ear state, or either back action. shouldResponse decides whether a reply still counts,
 * shouldResponseClick gates the retest button, and failTimes reveals a skip button from the second
 * counted failure on.
 */
package com.selmetix.ui.airpod.listentest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.ActivityEventEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.UITools;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.HomePageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListenTestVzjcActivity extends AppCompatActivity {
    /**
     * Counts failures across attempts and is never reset by a retest. The timeout, the delayed
     * stop abort, a non-zero result and an ear removal all increment it, so from the second
     * failure on each of these paths shows the skip button again.
     */
    private int failTimes = 0;
    private TextView energyText;
    /**
     * tempTimer holds the 15-second reply timeout and interruptTimer holds the delayed abort
     * scheduled by onStop. Whoever cancels one also sets it to null, so later null checks skip it.
     */
    private Timer tempTimer, interruptTimer;
    /**
     * shouldResponse stays true while a sent check may still be answered; clearing it makes a late
     * reply ignored. shouldResponseClick lets the retest button act once per attempt. isSuccess
     * stops ear-in events from aborting after a pass.
     */
    private boolean shouldResponse, shouldResponseClick, isSuccess;
    /**
     * Only one of the in-progress, error and OK layouts is shown at a time; every switch sets all
     * three.
     */
    private View vzjcingLay, vzjcErrorLay, vzjcOkLay;
    private ImageView waveGifImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept on because an attempt can wait up to 15 seconds for the reply.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_listen_test_vzjc);
        ImageView backBtn = findViewById(R.id.backBtn);
        isSuccess = false;
        shouldResponse = true;
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the device to stop the check and cancels both timers before finishing, so
                // neither timer task runs against a finished activity.
                InstructionEntity instructionEntitySet = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{(byte) 0x00});
                byte[] data = instructionEntitySet.getBuffer();
                BluetoothService.sendData(data);
                if (tempTimer != null) {
                    tempTimer.cancel();
                    tempTimer = null;
                }
                if (interruptTimer != null) {
                    interruptTimer.cancel();
                    interruptTimer = null;
                }
                finish();
            }
        });
        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_ready_text));
        energyText = findViewById(R.id.energyText);
        // The energy readout stays hidden, although onInstructionEntityEvent still writes to it.
        energyText.setVisibility(View.GONE);
        TextView skipText = findViewById(R.id.skipText);
        skipText.setVisibility(View.GONE);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextPage();
            }
        });
        vzjcingLay = findViewById(R.id.vzjcingLay);
        vzjcErrorLay = findViewById(R.id.vzjcErrorLay);
        vzjcOkLay = findViewById(R.id.vzjcOkLay);
        vzjcingLay.setVisibility(View.VISIBLE);
        vzjcErrorLay.setVisibility(View.GONE);
        vzjcOkLay.setVisibility(View.GONE);
        waveGifImage = findViewById(R.id.waveGifImage);
        Button reTestBtn = findViewById(R.id.reTestBtn);
        reTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores repeat taps while an attempt is in flight; a reply, a timeout, a failure
                // or onResume sets the flag again.
                if (!shouldResponseClick) {
                    return;
                }
                shouldResponseClick = false;
                // A retest replaces any abort that onStop may have scheduled.
                if (interruptTimer != null) {
                    interruptTimer.cancel();
                    interruptTimer = null;
                }
                DataApplication application = DataApplication.getInstance();
                // A retest needs at least one ear in. Otherwise the tap is re-enabled and only a
                // toast appears, with nothing sent and no timeout armed.
                if (!application.deviceInfo.leftEarInState && !application.deviceInfo.rightEarInState) {
                    shouldResponseClick = true;
                    Toast.makeText(ListenTestVzjcActivity.this, R.string.loc_peidai_tishi_text, Toast.LENGTH_LONG).show();
                } else {
                    vzjcingLay.setVisibility(View.VISIBLE);
                    vzjcErrorLay.setVisibility(View.GONE);
                    vzjcOkLay.setVisibility(View.GONE);
                    // Re-arms reply handling that a timeout or abort cleared, then sends the check
                    // and starts a fresh 15-second timeout.
                    shouldResponse = true;
                    sendDataView();
                    createOverTimer();
                }
            }
        });
        // Loads R.drawable.wave through Glide, caching the decoded resource on disk.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(this).load(R.drawable.wave).apply(options).into(waveGifImage);
        // setSubmitButton creates buttonList, so it must run before reTestBtn is appended. The
        // list ends as submitBtn1, submitBtn2, reTestBtn, and index 0 is passed as the initial
        // choice.
        setSubmitButton(true);
        buttonList.add(reTestBtn);
        submitInex = 0;
        UITools.setButtonCanChose(ListenTestVzjcActivity.this, buttonList, submitInex);
        // The activity must be registered for the reply, ear-in and connection events to reach it.
        EventBus.getDefault().register(this);
        // The first attempt starts right away. The timeout is armed even when sendDataView only
        // showed a dialog, so that attempt then fails after 15 seconds.
        sendDataView();
        createOverTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Both timers are cancelled so that no pending task touches the destroyed activity.
        // Unregistering is guarded by isRegistered.
        if (tempTimer != null) {
            tempTimer.cancel();
            tempTimer = null;
        }
        if (interruptTimer != null) {
            interruptTimer.cancel();
            interruptTimer = null;
        }
        Log.d("ListenTestVzjcActivity", "onDestroy: ");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        // Leaving the screen does not abort at once. The abort runs 1.5 seconds later on the timer
        // thread, unless a retest or onDestroy cancels interruptTimer first. The task is scheduled
        // with a 1-second period, but it cancels its own timer on its first run, so it runs only
        // once.
        interruptTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancels the 15-second timeout as well, so the same attempt cannot also be
                // counted as a timeout failure.
                if (interruptTimer != null) {
                    interruptTimer.cancel();
                    interruptTimer = null;
                }
                if (tempTimer != null) {
                    tempTimer.cancel();
                    tempTimer = null;
                }
                Log.d("ListenTestVzjcActivity", "onStop:CMD_SET_DEVICE_VZJC_OUT ");
                InstructionEntity instructionEntitySet = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{(byte) 0x00});
                byte[] data = instructionEntitySet.getBuffer();
                // Cleared before the stop command goes out, so a reply to the aborted check is
                // dropped.
                shouldResponse = false;
                BluetoothService.sendData(data);
                // View changes and the failure count run on the UI thread because this task runs
                // on the Timer thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shouldResponseClick = true;
                        showFailView();
                        failTimes++;
                        // Example: a timeout sets failTimes to 1. If the next attempt is
                        // interrupted here, it becomes 2 and the skip button appears, leading to
                        // ListenTestPureActivity.
                        if (failTimes >= 2) {
                            Button skipButton = findViewById(R.id.skip_environment_check);
                            skipButton.setVisibility(View.VISIBLE);
                            skipButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    shouldResponseClick = true;
                                    goNextPage();
                                }
                            });
                        }
                    }
                });
            }
        };
        interruptTimer.schedule(task, 1500, 1000);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("ListenTestVzjcActivity", "onRestart: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ListenTestVzjcActivity", "onResume: ");
        // Re-enables the retest button each time the screen returns.
        shouldResponseClick = true;
    }

    /**
     * Sends the check only when the device is connected and at least one ear is in. Otherwise it
     * shows a non-cancelable dialog whose only button just dismisses it. Connection is checked
     * first, so a disconnected device gets the disconnect message even with ears in.
     */
    private void sendDataView() {
        DataApplication application = DataApplication.getInstance();
        if (!application.deviceInfo.isConnected) {
            Log.d(TAG, "!application.deviceInfo.isConnected ");
            AlertDialog dialog = new AlertDialog.Builder(ListenTestVzjcActivity.this).
                    setCancelable(false).setTitle(application.getString(R.string.loc_hint))
                    .setNegativeButton(application.getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setMessage(application.getString(R.string.bluetooth_disconnect)).create();
            dialog.show();
        } else if (!application.deviceInfo.leftEarInState && !application.deviceInfo.rightEarInState) {
            Log.d(TAG, "leftRightEarNotInState");
            AlertDialog dialog = new AlertDialog.Builder(ListenTestVzjcActivity.this).
                    setCancelable(false).setTitle(application.getString(R.string.loc_hint))
                    .setNegativeButton(application.getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setMessage(application.getString(R.string.loc_peidai_tishi_text)).create();
            dialog.show();
        } else {
            InstructionEntity instructionEntitySet = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC, new byte[]{(byte) 0x00});
            byte[] data = instructionEntitySet.getBuffer();
            BluetoothService.sendData(data);
            Log.d("ListenTestVzjcActivity", "didSend0x42 ");
        }
    }

    /**
     * Arms a one-shot 15-second timeout and replaces any earlier one, so at most one is pending.
     * If no reply cancels it first, it fails the attempt on the UI thread, clears shouldResponse
     * so a late reply is ignored, and counts the failure.
     */
    private void createOverTimer() {
        if (tempTimer != null) {
            tempTimer.cancel();
            tempTimer = null;
        }
        tempTimer = new Timer();
        TimerTask tempTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (interruptTimer != null) {
                            interruptTimer.cancel();
                            interruptTimer = null;
                        }
                        if (tempTimer != null) {
                            tempTimer.cancel();
                            tempTimer = null;
                        }
                        showFailView();
                        shouldResponseClick = true;
                        shouldResponse = false;
                        failTimes++;
                        if (failTimes >= 2) {
                            Button skipButton = findViewById(R.id.skip_environment_check);
                            skipButton.setVisibility(View.VISIBLE);
                            skipButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    shouldResponseClick = true;
                                    goNextPage();
                                }
                            });
                        }
                    }
                });
            }
        };
        tempTimer.schedule(tempTask, 15000);
    }


    private void showFailView() {
        vzjcErrorLay.setVisibility(View.VISIBLE);
        vzjcingLay.setVisibility(View.GONE);
        vzjcOkLay.setVisibility(View.GONE);
    }

    /**
     * Shows the pass layout and moves on after one second. The task cancels its own timer on its
     * first run, so goNextPage runs once despite the 1-second period.
     */
    private void showOkView() {
        vzjcOkLay.setVisibility(View.VISIBLE);
        vzjcingLay.setVisibility(View.GONE);
        vzjcErrorLay.setVisibility(View.GONE);
        Timer nextPageTimer = new Timer();
        TimerTask tempTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (nextPageTimer != null) {
                            nextPageTimer.cancel();
                        }
                        goNextPage();
                    }
                });
            }
        };
        nextPageTimer.schedule(tempTask, 1000, 1000);
    }

    /**
     * Used by a pass, by the skip button and by skipText; finishing keeps this screen out of the
     * back stack.
     */
    private void goNextPage() {
        Intent intent = new Intent(ListenTestVzjcActivity.this, ListenTestPureActivity.class);
        startActivity(intent);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActivityEventEntity activityEventEntity) {
        switch (activityEventEntity.getEventName()) {
            case "AppEnterBackground":
                Log.d("HJJC", "AppEnterBackground:CMD_SET_DEVICE_VZJC_OUT");
                InstructionEntity instructionEntitySet = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{(byte) 0x00});
                byte[] data = instructionEntitySet.getBuffer();
                // As on stop, a 0x42 reply still in flight must not pass the interrupted attempt.
                shouldResponse = false;
                BluetoothService.sendData(data);
                showFailView();
                break;
            default:
                break;
        }
    }

    /**
     * Handles device replies on the main thread. A CMD_SET_DEVICE_VZJC reply ends the pending
     * attempt, and a CMD_EAR_IN_CHECK event may abort it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_SET_DEVICE_VZJC:
                // The retest is re-enabled and the timeout cancelled before the shouldResponse
                // check, so even an ignored late reply stops a pending timeout.
                shouldResponseClick = true;
                if (tempTimer != null) {
                    tempTimer.cancel();
                    tempTimer = null;
                }
                if (!shouldResponse) {
                    return;
                }
                // The first content byte is the result: 0x00 passes and any other value fails. The
                // content is expected to hold at least this byte.
                byte result = instructionEntity.getCommandContent()[0];
                // With at least five bytes, bytes 1 to 4 are turned into an int by
                // ByteUtil.bytesToInt2 and shown as 10·log10 of that value. For example, 1000
                // gives 30.0, while 0 gives negative infinity.
                if (instructionEntity.getCommandContent().length > 4) {
                    byte[] byteEnerg = new byte[4];
                    for (int i = 0; i < byteEnerg.length; i++) {
                        byteEnerg[i] = instructionEntity.getCommandContent()[i + 1];
                    }
                    int intEnerg = ByteUtil.bytesToInt2(byteEnerg, 0);
                    double value = 10.0 * Math.log10(intEnerg);
                    ByteUtil.bytesToHex(instructionEntity.getBuffer());
                    energyText.setText("" + value);
                }
                if (result == 0x00) {
                    isSuccess = true;
                    showOkView();
                } else {
                    showFailView();
                    failTimes++;
                    if (failTimes >= 2) {
                        Button skipButton = findViewById(R.id.skip_environment_check);
                        skipButton.setVisibility(View.VISIBLE);
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shouldResponseClick = true;
                                goNextPage();
                            }
                        });
                    }
                }
                break;
            // Ignored after a pass. Starting a check needs only one ear in, but here removing
            // either ear aborts. Each such event while not passed sends the stop command and
            // counts another failure, even when no attempt is pending.
            case BluetoothConstants.CMD_EAR_IN_CHECK:
                if (isSuccess) {
                    // 表示已经测试成功，不需要任何处理
                } else {
                    DataApplication dataApplication = DataApplication.getInstance();
                    if (!dataApplication.deviceInfo.leftEarInState || !dataApplication.deviceInfo.rightEarInState) {
                        shouldResponse = false;
                        shouldResponseClick = true;
                        if (tempTimer != null) {
                            tempTimer.cancel();
                            tempTimer = null;
                        }
                        Log.d("HJJC", "CMD_EAR_IN_CHECK");
                        InstructionEntity instructionEntitySet = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{(byte) 0x00});
                        byte[] data = instructionEntitySet.getBuffer();
                        BluetoothService.sendData(data);
                        showFailView();
                        failTimes++;
                        if (failTimes >= 2) {
                            Button skipButton = findViewById(R.id.skip_environment_check);
                            skipButton.setVisibility(View.VISIBLE);
                            skipButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    shouldResponseClick = true;
                                    goNextPage();
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both are handed to UITools.setButtonCanChose together. submitInex is 0 from onCreate and
     * becomes 1 or 2 when a submit button is tapped.
     */
    public List<Button> buttonList;
    public int submitInex;

    /**
     * Builds a new buttonList of submitBtn1 and submitBtn2 and replaces any earlier list. With
     * isSubmit2 false, submitBtn2 is still listed but gets no click listener.
     */
    public void setSubmitButton(boolean isSubmit2) {
        Button submitBtn1 = findViewById(R.id.submitBtn1);
        submitBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInex = 1;
                UITools.setButtonCanChose(ListenTestVzjcActivity.this, buttonList, submitInex);
            }
        });
        Button submitBtn2 = findViewById(R.id.submitBtn2);
        if (isSubmit2) {
            submitBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitInex = 2;
                    UITools.setButtonCanChose(ListenTestVzjcActivity.this, buttonList, submitInex);
                }
            });
        }
        buttonList = new ArrayList<>();
        buttonList.add(submitBtn1);
        buttonList.add(submitBtn2);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calls the getResources override before the framework applies the new configuration, so a
        // changed font scale is reset.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Pins text to the default font scale. When the scale is not 1, the configuration is replaced
     * by Configuration defaults, whose font scale is 1, so text sizes ignore the system font
     * setting.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * Only DISCONNECTED is handled; every other state is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStateEvent(RxBleConnection.RxBleConnectionState event) {
        switch (event) {
            case DISCONNECTED: {
                showDisconnetView();
            }
            break;
            default:
                break;
        }

    }

    /**
     * The dialog is non-cancelable, and its only button returns to HomePageActivity and finishes
     * this screen. The timers are left for onDestroy to cancel.
     */
    public void showDisconnetView() {
        AlertDialog dialog = new AlertDialog.Builder(ListenTestVzjcActivity.this).
                setCancelable(false).setTitle(getString(R.string.loc_hint))
                .setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ListenTestVzjcActivity.this, HomePageActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).setMessage(getString(R.string.hint_sound_text_interrupt)).create();
        dialog.show();
    }

    /**
     * super runs first and finishes the activity, and the stop command is still sent afterwards.
     * Unlike backBtn, this path leaves the timers for onDestroy to cancel.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        InstructionEntity instructionEntitySet = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{(byte) 0x00});
        byte[] data = instructionEntitySet.getBuffer();
        BluetoothService.sendData(data);
    }

    /**
     * Used by some of the log calls; others pass the class name as a literal tag.
     */
    public static final String TAG = "SubmitBaseActivity";
}
