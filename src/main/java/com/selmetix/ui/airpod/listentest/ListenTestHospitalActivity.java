/*
 * Runs the hospital hearing-test screen. A tap chart shows seven points per ear, two tabs switch
 * which ear's list it shows, and each tap reports the mean of points 2 to 5 as that ear's dB
 * result. Ear presence comes from the shared DeviceInfo, read in onCreate and again on each
 * ear-in-check instruction, and decides which tabs are visible. The next button copies both curves
 * into DeviceInfo, then gotoNextPage checks which ears are worn and which curves were edited
 * before opening the next test page, the report page or a hint dialog. Lifecycle hooks send device
 * commands through BluetoothService: a comfort command on resume, and an exit command 1.5 s after
 * stop unless the screen resumes or is destroyed first.
 */
package com.selmetix.ui.airpod.listentest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.ActivityEventEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.vo.SoundInfo;
import com.selmetix.widget.SingleTapLineChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 医院测试结果页面
 */

public class ListenTestHospitalActivity extends BaseActivity {


    /**
     * Shows one ear's list at a time; nodfiyView swaps which list it gets, so taps act on the
     * selected ear.
     */
    private SingleTapLineChart mLineChart;
    private View leftLay, rightLay;
    private View leftLine, rightLine;
    private TextView leftText, rightText;
    private TextView soundRightText, soundLeftText;
    /**
     * Seven points per ear at x 0 to 6, all starting at y 0. These lists go to the chart and are
     * later read by saveDataToDevice and gotoNextPage, so those results follow whatever y values
     * the entries hold at that moment.
     */
    private ArrayList<Entry> leftValues, rightValues;


    //1：左耳，2：右耳
    private int earState;
    /**
     * Become true in gotoNextPage once any point of that ear is above 0. Only onCreate sets them
     * back to false, so a curve later returned to all zeros still counts as edited.
     */
    private boolean leftEarEditState;
    private boolean rightEarEditState;
    private Timer interruptTimer;
    /**
     * Keeps showDisconnetView from stacking a second disconnect dialog; it is cleared only when
     * that dialog's button is pressed.
     */
    private boolean isInterruptDialogShow = false;

    /**
     * Cancels any exit command still pending from onStop, so going away briefly and coming back
     * sends no CMD_SET_DEVICE_VZJC_OUT. It then sends CMD_SET_DEVICE_COMFORT with payload 0x03.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (interruptTimer != null) {
            interruptTimer.cancel();
            interruptTimer = null;
        }

        byte[] sendData = new byte[1];
        sendData[0] = 0x03;
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_COMFORT, sendData).getBuffer();
        BluetoothService.sendData(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_test_hospital);

        ImageView backBtn = findViewById(R.id.backBtn);
        // The on-screen back button sends CMD_SET_DEVICE_VZJC_OUT with payload 0 before closing,
        // the same command onStop sends after its delay. The system back key is ignored by
        // onBackPressed, so this button is the way out that notifies the device.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BaseActivity", "onClick:  backBtn.setOnClickListener");
                //向设备发送指令
                byte[] sendData = new byte[1];
                sendData[0] = 0x00;
                byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, sendData).getBuffer();
                BluetoothService.sendData(data);

                finish();
            }
        });


        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_hospital_text));

        mLineChart = findViewById(R.id.test_lineChart);
        // The right ear is selected first, which matches the right list the chart receives below.
        earState = 2;

        leftValues = new ArrayList<>();

        Drawable d = getResources().getDrawable(R.mipmap.icon_sound_left);
        leftValues.add(new Entry(0, 0, d));
        leftValues.add(new Entry(1, 0, d));
        leftValues.add(new Entry(2, 0, d));
        leftValues.add(new Entry(3, 0, d));
        leftValues.add(new Entry(4, 0, d));
        leftValues.add(new Entry(5, 0, d));
        leftValues.add(new Entry(6, 0, d));

        rightValues = new ArrayList<>();
        d = getResources().getDrawable(R.mipmap.icon_sound_right);
        rightValues.add(new Entry(0, 0, d));
        rightValues.add(new Entry(1, 0, d));
        rightValues.add(new Entry(2, 0, d));
        rightValues.add(new Entry(3, 0, d));
        rightValues.add(new Entry(4, 0, d));
        rightValues.add(new Entry(5, 0, d));
        rightValues.add(new Entry(6, 0, d));


        leftEarEditState = false;
        rightEarEditState = false;
        // The first list slot carries left points and the second carries right points, the same
        // way nodfiyView passes them.
        mLineChart.setChartData(null, rightValues, null, null, true);
        mLineChart.setOnSingleTapListener(new SingleTapLineChart.OnSingleTapListener() {
            @Override
            public void onSingleTap(int index, float value) {
                Log.i("ListenTestHospitalActivity", "x = " + index + " y = " + value);
                // Ignores the tapped index and value and averages points 2 to 5 of the list the
                // chart currently shows. For example, y values 30, 40, 50 and 60 give 180 / 4 =
                // 45, shown as 45dB. The list must hold at least six entries.
                List<Entry> values = mLineChart.getValues();

                float vauleSum = (
                        values.get(2).getY() + values.get(3).getY()
                                + values.get(4).getY() + values.get(5).getY()

                ) / 4f;


                // earState picks the label, so the mean is shown for whichever ear's tab is
                // active.
                showResult(vauleSum, earState);

            }
        });


        leftText = findViewById(R.id.leftText);
        rightText = findViewById(R.id.rightText);
        leftLine = findViewById(R.id.leftLine);
        rightLine = findViewById(R.id.rightLine);


        soundRightText = findViewById(R.id.soundRightText);
        soundLeftText = findViewById(R.id.soundLeftText);


        leftLay = findViewById(R.id.leftLay);
        leftLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns early when this tab is already selected, so a repeat tap does not
                // redraw. onInstructionEntityEvent depends on this when it calls callOnClick and
                // then redraws itself.
                if (earState == 1) {
                    return;
                }
                earState = 1;
                nodfiyView(earState);
            }
        });


        rightLay = findViewById(R.id.rightLay);
        rightLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (earState == 2) {
                    return;
                }

                earState = 2;
                nodfiyView(earState);
            }
        });


        Button nextBtn = findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the curves into DeviceInfo before gotoNextPage. The next pages and
                // toReportPage then read current values, even when gotoNextPage only shows a hint.
                saveDataToDevice();

                gotoNextPage(false);

            }
        });
        // Starts both labels at 0dB.
        showResult(0, 1);
        showResult(0, 2);

        DataApplication  dataApplication = DataApplication.getInstance();
        //如果左耳不在，隐藏左耳信息
        if (!dataApplication.deviceInfo.leftEarInState) {
            // If both ears are out, both checks run and the right-ear check wins: both tabs are
            // hidden and earState ends at 1 (left).
            leftLay.setVisibility(View.GONE);
            earState = 2;
            dataApplication.deviceInfo.isListenCheckState = earState;
            nodfiyView(earState);
        }
        //如果有右耳不在，隐藏右耳信息
        if (!dataApplication.deviceInfo.rightEarInState) {
            rightLay.setVisibility(View.GONE);
            earState = 1;
            dataApplication.deviceInfo.isListenCheckState = earState;
            nodfiyView(earState);
        }

        skipUncomfortableTestAdapt();
    }

    /**
     * Always shows the single next button and hides the skip layout; the other two buttons looked
     * up here are not changed.
     */
    private void skipUncomfortableTestAdapt(){
        Button nextStepBtn = findViewById(R.id.nextBtn);
        LinearLayout skipLinearLayout = findViewById(R.id.skip_layout);
        Button testNextBtn = findViewById(R.id.test_next_btn);
        Button testSkipNextBtn = findViewById(R.id.test_skip_next_bnt);

        nextStepBtn.setVisibility(View.VISIBLE);
        skipLinearLayout.setVisibility(View.GONE);


    }
    /**
     * Schedules the exit command for 1.5 s after the screen stops. The task cancels its own timer
     * on its first run, so the 1 s period never repeats and the command is sent once. If onResume
     * or onDestroy comes first, it cancels the timer and nothing is sent.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("BaseActivity", "onStop: ");

        Timer timer = new Timer();
        interruptTimer = timer;
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // The local reference: onResume or onDestroy may have cleared the field by now.
                timer.cancel();
                byte[] buffer = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{0}).getBuffer();
                BluetoothService.sendData(buffer);
            }
        };
        timer.schedule(timerTask, 1500, 1000);


    }

    /**
     * Cancels any pending exit command. The isRegistered check means EventBus is only asked to
     * unregister an object it actually holds.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interruptTimer != null) {
            interruptTimer.cancel();
            interruptTimer = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Receives activity events on the main thread but does nothing for any name, including
     * AppEnterBackground.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActivityEventEntity event) {
        String eventName = event.getEventName();
        switch (eventName) {
            case "AppEnterBackground":
                break;
            default:
                break;
        }
    }

    /**
     * The system back key does nothing here, so leaving goes through the on-screen back button,
     * which also sends the exit command.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * earType 1 writes the left label and any other value writes the right one. The value is cast
     * to int, so 44.9 shows as 44dB.
     */
    private void showResult(float value, int earType) {

        if (earType == 1) {
            soundLeftText.setText(getString(R.string.loc_left_short_text) + ":" + (int) value + "dB");

        } else {
            soundRightText.setText(getString(R.string.loc_right_short_text) + ":" + (int) value + "dB");

        }
    }

    /**
     * Colours the chosen tab's text and underline, resets the other tab, and gives the chart only
     * that ear's list. earType 1 means left; any other value means right.
     */
    private void nodfiyView(int earType) {

        if (earType == 1) {
            leftText.setTextColor(getColor(R.color.colorPrimary));
            leftLine.setBackgroundColor(getColor(R.color.colorPrimary));

            rightText.setTextColor(getColor(R.color.color_Black));
            rightLine.setBackgroundColor(getColor(R.color.bg_white));
            mLineChart.setChartData(leftValues, null, null, null, true);
            mLineChart.invalidate();


        } else {
            rightText.setTextColor(getColor(R.color.colorPrimary));
            rightLine.setBackgroundColor(getColor(R.color.colorPrimary));

            leftText.setTextColor(getColor(R.color.color_Black));
            leftLine.setBackgroundColor(getColor(R.color.bg_white));

            mLineChart.setChartData(null, rightValues, null, null, true);
            mLineChart.invalidate();
        }
    }

    /**
     * Stores both curves as new SoundInfo objects in the shared DeviceInfo, replacing any earlier
     * ones; nothing is sent to the device here. Each y is capped at 120 and narrowed to a byte, so
     * 125.7 becomes 120 and 45.9 becomes 45. Each sound array must hold at least as many bytes as
     * there are points.
     */
    private void saveDataToDevice() {
        DeviceInfo deviceInfo = DataApplication.getInstance().deviceInfo;
        //保存左耳结果
        deviceInfo.leftChunSoundInfo = new SoundInfo();
        byte[] sound = deviceInfo.leftChunSoundInfo.sound;
        for (int i = 0; i < leftValues.size(); i++) {
            Entry entry = leftValues.get(i);
            float value = entry.getY();

            if (value > 120) {
                value = 120;
            }

            sound[i] = (byte) value;
        }


        //保存右耳结果
        deviceInfo.rightChunSoundInfo = new SoundInfo();
        sound = deviceInfo.rightChunSoundInfo.sound;
        for (int i = 0; i < rightValues.size(); i++) {
            Entry entry = rightValues.get(i);
            float value = entry.getY();

            if (value > 120) {
                value = 120;
            }
            sound[i] = (byte) value;
        }
    }


    /**
     * Opens the report page in a cleared task with the two chart arrays written by
     * saveDataToDevice and the two comfort arrays. All four SoundInfo objects must already exist
     * in DeviceInfo.
     */
    private void toReportPage() {


        DeviceInfo deviceInfo = DataApplication.getInstance().deviceInfo;
        //进入报告页面

        Intent intent = new Intent(ListenTestHospitalActivity.this, ListenTestReportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("SOUD_LEFT", deviceInfo.leftChunSoundInfo.sound);
        intent.putExtra("SOUD_RIGHT", deviceInfo.rightChunSoundInfo.sound);
        intent.putExtra("COMFORT_LEFT", deviceInfo.leftComfortSoundInfo.sound);
        intent.putExtra("COMFORT_RIGHT", deviceInfo.rightComfortSoundInfo.sound);
        ListenTestHospitalActivity.this.startActivity(intent);
        ListenTestHospitalActivity.this.finish();
    }

    /**
     * Decides where the next button leads. It first checks that the ears the device needs are
     * worn, then marks which curves have a point above 0, then branches on the worn ears. A worn
     * and edited set opens ListenTestNoComfortActivity, or the report page when test is true;
     * otherwise a dialog explains what is missing.
     */
    private void gotoNextPage(boolean test) {


        DataApplication  dataApplication = DataApplication.getInstance();

        // TWS devices need both ears in. For other devices, getIsLeft 1 needs the left ear, 2
        // needs the right, and any other value needs neither. A TWS device returns here whenever
        // one ear is out, so the single-ear branches below are reached only for other devices.
        final boolean neededEarMissing = (dataApplication.deviceInfo.isTws()) ?
                (!dataApplication.deviceInfo.leftEarInState ||
                        !dataApplication.deviceInfo.rightEarInState) :

                (dataApplication.deviceInfo.getIsLeft() == 1 ?
                        !dataApplication.deviceInfo.leftEarInState :
                        (dataApplication.deviceInfo.getIsLeft() == 2 && !dataApplication.deviceInfo.rightEarInState));

        if (neededEarMissing) {
            showhint();
            return;
        }

        boolean leftEarInState;
        boolean rightEarInState;
        String alertString;

        leftEarInState = (dataApplication.deviceInfo.leftEarInState);
        rightEarInState = (dataApplication.deviceInfo.rightEarInState);
        alertString = getString(R.string.hint_enter_hospital_report);


        // The edit flags only ever turn on here. A single point above 0, such as y 5 at x 3, marks
        // the ear as edited.
        for (int i = 0; i < leftValues.size(); i++) {
            Entry entry = leftValues.get(i);
            float value = entry.getY();
            if (value > 0) {
                leftEarEditState = true;
            }
        }


        for (int i = 0; i < rightValues.size(); i++) {
            Entry entry = rightValues.get(i);
            float value = entry.getY();
            if (value > 0) {
                rightEarEditState = true;
            }
        }


        // Both ears worn and both edited counts as a double test. The state is stored as the
        // right-ear code, listenTestCount is reset to 0, and the next page gets a test count of 2.
        if (leftEarInState && rightEarInState) {
            if (leftEarEditState && rightEarEditState) {
                //双耳
                dataApplication.deviceInfo.isListenCheckState = HandRehabDefine.SOUD_EAR_STATE_RIGHT;
                dataApplication.deviceInfo.isBoublecheck = true;
                dataApplication.deviceInfo.isEditDoubleReport = true;
                dataApplication.deviceInfo.listenTestCount = 0;

                if (!test) {
                    Intent intent = new Intent(ListenTestHospitalActivity.this, ListenTestNoComfortActivity.class);
                    intent.putExtra("SOUD_EAR_STATE", dataApplication.deviceInfo.isListenCheckState);
                    intent.putExtra("EAR_TEST_HOSPITAL", true);
                    intent.putExtra("SOUD_EAR_TEST_COUNT", 2);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ListenTestHospitalActivity.this.startActivity(intent);
                    ListenTestHospitalActivity.this.finish();
                }else{
                    toReportPage();
                }
                return;

            } else if (!leftEarEditState && !rightEarEditState) {
                alertString = getString(R.string.hint_enter_hospital_report);
            } else {

                // Exactly one ear is edited. The dialog's button switches the tab to the ear that
                // still has no point above 0.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new AlertDialog.Builder(ListenTestHospitalActivity.this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.loc_hint))
                                .setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!leftEarEditState) {
                                            earState = 1;
                                            nodfiyView(earState);
                                        } else {
                                            earState = 2;
                                            nodfiyView(earState);
                                        }
                                    }
                                })
                                .setMessage(getString(R.string.hint_enter_enter_double_aid))
                                .create();
                        dialog.show();
                    }
                });
                return;
            }
        } else if (leftEarInState) {

            // Only the left ear is worn and it is edited, so this is a single-ear test:
            // listenTestCount is 1 and the next page gets a test count of 4.
            if (leftEarEditState) {
                dataApplication.deviceInfo.isListenCheckState = HandRehabDefine.SOUD_EAR_STATE_LEFT;
                dataApplication.deviceInfo.isBoublecheck = false;
                dataApplication.deviceInfo.isEditDoubleReport = false;
                dataApplication.deviceInfo.listenTestCount = 1;

                if (!test) {
                    Intent intent = new Intent(ListenTestHospitalActivity.this, ListenTestNoComfortActivity.class);
                    intent.putExtra("SOUD_EAR_STATE", dataApplication.deviceInfo.isListenCheckState);
                    intent.putExtra("EAR_TEST_HOSPITAL", true);
                    intent.putExtra("SOUD_EAR_TEST_COUNT", 4);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ListenTestHospitalActivity.this.startActivity(intent);
                    ListenTestHospitalActivity.this.finish();
                }else{
                    toReportPage();
                }
                return;
            } else {
                alertString = getString(R.string.hint_enter_hospital_report);
            }
        } else if (rightEarInState) {
            // Mirrors the left-only branch, using the right-ear state code.
            if (rightEarEditState) {
                dataApplication.deviceInfo.isListenCheckState = HandRehabDefine.SOUD_EAR_STATE_RIGHT;
                dataApplication.deviceInfo.isBoublecheck = false;
                dataApplication.deviceInfo.isEditDoubleReport = false;
                dataApplication.deviceInfo.listenTestCount = 1;

                if (!test) {
                    Intent intent = new Intent(ListenTestHospitalActivity.this, ListenTestNoComfortActivity.class);
                    intent.putExtra("SOUD_EAR_STATE", dataApplication.deviceInfo.isListenCheckState);
                    intent.putExtra("EAR_TEST_HOSPITAL", true);
                    intent.putExtra("SOUD_EAR_TEST_COUNT", 4);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ListenTestHospitalActivity.this.startActivity(intent);
                    ListenTestHospitalActivity.this.finish();
                }else{
                    toReportPage();
                }
                return;
            } else {
                alertString = getString(R.string.hint_enter_hospital_report);
            }
        } else {

            // No ear is worn. Only the wearing hint is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(ListenTestHospitalActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.loc_hint))
                            .setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setMessage(getString(R.string.loc_peidai_tishi_text))
                            .create();
                    dialog.show();
                }
            });
            return;
        }


        //显示对话框
        final String fAlert = alertString;
        // Reached when the worn ears have no edited curve, including both worn with neither
        // edited. Each of these cases uses the same hint_enter_hospital_report text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(ListenTestHospitalActivity.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.loc_hint))
                        .setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setMessage(fAlert)
                        .create();
                dialog.show();
            }
        });


    }


    /**
     * Handles device replies on the main thread. A sound-result reply whose first content byte is
     * 0 runs gotoNextPage as the next button does, but without calling saveDataToDevice first; any
     * other byte is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity entity) {


        Log.e("tag", "Hospital");

        switch (entity.getCommandCode()) {

            case BluetoothConstants.CMD_SET_DEVICE_SOUND_RESULT:
                byte ack = entity.getCommandContent()[0];
                if (ack == 0) {
                    gotoNextPage(false);

                }

                break;

            case BluetoothConstants.CMD_EAR_IN_CHECK: {
                //检测耳机是否在耳蜗内
                final DataApplication dataApplication = DataApplication.getInstance();

                // Ear presence is read from DeviceInfo, not from this instruction's content.
                final boolean leftEarIn = dataApplication.deviceInfo.leftEarInState;
                final boolean rightEarIn = dataApplication.deviceInfo.rightEarInState;
                // When both ears are out, neither tab is hidden here, unlike in onCreate; only the
                // chart is redrawn.
                if (!leftEarIn) {
                    if (rightEarIn) {
                        leftLay.setVisibility(View.GONE);
                        // callOnClick runs the tab listener, which moves earState to the worn ear.
                        // If that tab is already active the listener returns early, so the
                        // nodfiyView call that follows does the redraw.
                        rightLay.callOnClick();
                    }
                    nodfiyView(earState);
                } else {
                    leftLay.setVisibility(View.VISIBLE);
                    nodfiyView(earState);

                }

                if (!rightEarIn) {
                    if (leftEarIn) {
                        rightLay.setVisibility(View.GONE);
                        leftLay.callOnClick();
                    }
                    nodfiyView(earState);

                } else {
                    rightLay.setVisibility(View.VISIBLE);
                    nodfiyView(earState);
                }

                // isBoublecheck is true only while both ears are in.
                if (leftEarIn && rightEarIn) {
                    dataApplication.deviceInfo.isBoublecheck = true;
                } else {
                    dataApplication.deviceInfo.isBoublecheck = false;
                }
            }
            break;
            default:

                break;
        }
    }


    /**
     * Only DISCONNECTED is acted on; every other connection state falls through.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        switch (event) {
            case DISCONNECTED:
                showDisconnetView();
                break;
        }
    }



    /**
     * Shows one non-cancelable dialog per disconnect until its button is pressed. The button
     * returns to HomePageActivity in a cleared task.
     */
    @Override
    public void showDisconnetView() {
        if (isInterruptDialogShow) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(ListenTestHospitalActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.loc_hint))
                .setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isInterruptDialogShow = false;

                        Intent intent = new Intent(ListenTestHospitalActivity.this, HomePageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ListenTestHospitalActivity.this.startActivity(intent);
                        ListenTestHospitalActivity.this.finish();
                    }
                })
                .setMessage(getString(R.string.hint_sound_text_interrupt))
                .create();
        dialog.show();
        isInterruptDialogShow = true;
    }

    /**
     * Does nothing; this screen unregisters from EventBus in onDestroy instead.
     */
    @Override
    public void eventBusUnregister() {

    }


    /**
     * Shows the wearing hint in a non-cancelable dialog whose only button closes it. The isShowing
     * check is made on the dialog just built, so it passes on every call.
     */
    private void showhint() {

        String alertString = "";
        alertString += getString(R.string.loc_peidai_tishi_text);
        AlertDialog dialog = new AlertDialog.Builder(ListenTestHospitalActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.loc_hint))
                .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setMessage(alertString)
                .create();
        if (!dialog.isShowing()) {

            dialog.show();
        }

    }


}
