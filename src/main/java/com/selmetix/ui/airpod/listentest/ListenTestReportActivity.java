/*
 * Shows a hearing-test report and sends the fitted result to the earpieces. The sound and comfort
 * values come from intent extras; they are plotted on a line chart, and each ear gets an average
 * label. On submit, retry or automatically, each ear's values become 28 parameters through
 * AudGraphWdrc. These are packed into a CMD_SET_DEVICE_CHECK instruction and sent with
 * BluetoothService. Replies arrive through EventBus in onInstructionEntityEvent: the left reply
 * starts the right write when both ears are due, and the last reply queues a report upload or
 * confirms a historical refit. A timeout timer turns a missing reply into a retry dialog limited
 * by reMatchTimes.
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
import android.widget.TextView;

import com.raldevo.graph.wdrc.AudGraphWdrc;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.Gson;
import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.ReportUploadTool;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.vo.ReportBean;
import com.selmetix.widget.LoadingDialog;
import com.selmetix.widget.SingleTapLineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs in one of two modes chosen by the presence of the REPORT_LIST extra. In historical mode the
 * button refits the earpieces from the stored values. In live mode it sends the just-measured
 * values held in DataApplication's deviceInfo and uploads a report.
 */
public class ListenTestReportActivity extends BaseActivity {

    //报告页面
    private SingleTapLineChart mLineChart;

    private byte[] leftComfortValues;
    private byte[] rightComfortValues;

    /**
     * Set when the device acknowledges the write for ear 1 or ear 2. When both ears are due,
     * completion waits until both are true.
     */
    private boolean leftEarCheckState;
    private boolean rightEarCheckState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Written when a live-mode reply is handled; no read of it appears in this class.
        didUploadInterrupt = false;
        setContentView(R.layout.activity_listen_test_report);

        //返回按钮
        ImageView backBtn = findViewById(R.id.backBtn);
        // Only whether REPORT_LIST is null matters; its string value is never read. The same check
        // is repeated in onBackPressed and showDisconnetView.
        String isReportList = getIntent().getStringExtra("REPORT_LIST");
        isHistoricalReport = isReportList != null;
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A live test asks for confirmation before leaving, because confirming also sends
                // an exit instruction to the device. A historical report simply closes.
                if (isReportList == null) {
                    showBackAlertView();
                } else {
                    finish();
                }
            }
        });

        //home标题
        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_report));

        //左右耳左右小字
        soundRightText = findViewById(R.id.soundRightText);
        soundLeftText = findViewById(R.id.soundLeftText);
        comfortRightText = findViewById(R.id.comfortRightText);
        comfortLeftText = findViewById(R.id.comfortLeftText);

        // Both acknowledgement flags start false, so a reply from an earlier screen cannot count
        // toward completion here.
        leftEarCheckState = false;
        rightEarCheckState = false;

        // The extras are used without null checks. The comfort arrays must hold at least four
        // bytes and the sound arrays at least six (averaging reads indexes 2 to 5), or an
        // exception is thrown here or in generatingChart.
        byte[] tempLeftValues = getIntent().getByteArrayExtra("SOUD_LEFT");
        byte[] tempRightValues = getIntent().getByteArrayExtra("SOUD_RIGHT");

        byte[] tempLeftComfortValues = getIntent().getByteArrayExtra("COMFORT_LEFT");
        byte[] tempRightComfortValues = getIntent().getByteArrayExtra("COMFORT_RIGHT");

        //不适阈
        Drawable comfortLeftDrawable = this.getResources().getDrawable(R.mipmap.icon_comfort_left);
        // The comfort series uses the same x positions 0 to 6 as the seven sound points, but only
        // x 2 to 5 get values. Those four slots line up with 500, 1000, 2000 and 4000 Hz in the
        // seven-frequency table of eLChunData. With COMFORT_LEFT = {60, 70, 80, 90}, the chart
        // gets NaN, NaN, 60, 70, 80, 90, NaN, so the ends show as gaps.
        ArrayList<Entry> leftComfortValues = new ArrayList<>();
        leftComfortValues.add(new Entry(0, Float.NaN));
        leftComfortValues.add(new Entry(1, Float.NaN));
        leftComfortValues.add(new Entry(2, tempLeftComfortValues[0], comfortLeftDrawable));
        leftComfortValues.add(new Entry(3, tempLeftComfortValues[1], comfortLeftDrawable));
        leftComfortValues.add(new Entry(4, tempLeftComfortValues[2], comfortLeftDrawable));
        leftComfortValues.add(new Entry(5, tempLeftComfortValues[3], comfortLeftDrawable));
        leftComfortValues.add(new Entry(6, Float.NaN));

        Drawable comfortRightDrawable = this.getResources().getDrawable(R.mipmap.icon_comfort_right);
        ArrayList<Entry> rightComfortValues = new ArrayList<>();
        rightComfortValues.add(new Entry(0, Float.NaN));
        rightComfortValues.add(new Entry(1, Float.NaN));
        rightComfortValues.add(new Entry(2, tempRightComfortValues[0], comfortRightDrawable));
        rightComfortValues.add(new Entry(3, tempRightComfortValues[1], comfortRightDrawable));
        rightComfortValues.add(new Entry(4, tempRightComfortValues[2], comfortRightDrawable));
        rightComfortValues.add(new Entry(5, tempRightComfortValues[3], comfortRightDrawable));
        rightComfortValues.add(new Entry(6, Float.NaN));

        // 声音抵达阈
        mLineChart = findViewById(R.id.test_lineChart);

        // One entry per byte, with x equal to the array index. Java bytes are signed, so a stored
        // value reads as -128 to 127 on the chart.
        leftSoundValues = new ArrayList<>();
        Drawable leftDrawable = this.getResources().getDrawable(R.mipmap.icon_sound_left);
        for (int i = 0; i < tempLeftValues.length; i++) {
            leftSoundValues.add(new Entry(i, tempLeftValues[i], leftDrawable));
        }

        rightSoundValues = new ArrayList<>();
        Drawable drawable = this.getResources().getDrawable(R.mipmap.icon_sound_right);
        for (int i = 0; i < tempRightValues.length; i++) {
            rightSoundValues.add(new Entry(i, tempRightValues[i], drawable));
        }

        // When languageAreaType is 2, the comfort series are left off the chart. languageAdapt
        // also hides the comfort result views, and generatingChart skips the comfort labels.
        if (DataApplication.getInstance().languageAreaType != 2) {
            //赋值
            mLineChart.setChartData(leftSoundValues, rightSoundValues, leftComfortValues, rightComfortValues, false);
        } else {
            mLineChart.setChartData(leftSoundValues, rightSoundValues, null, null, false);
        }

        generatingChart();

        Button nextBtn = findViewById(R.id.nextBtn);
        // In historical mode the button only triggers refittingAction; its visibility is left as
        // the layout sets it.
        if (isHistoricalReport) {
            Log.d("BaseActivity", "isHistoricalReport: ");
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refittingAction();
                }
            });
        } else {
            Log.d("BaseActivity", "nonononoHistoricalReport: ");
            nextBtn.setVisibility(View.VISIBLE);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Utils.isZH decides whether the button sends the parameters first. Otherwise
                    // it moves straight to ListenTestCheckActivity without any device write.
                    if (Utils.isZH(ListenTestReportActivity.this)) {
                        nextBtnAction();
                    } else {
                        Intent intent = new Intent(ListenTestReportActivity.this, ListenTestCheckActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            // For any languageAreaType other than 0, the send starts on screen creation without
            // waiting for a tap; the button text becomes submit in languageAdapt.
            if (DataApplication.getInstance().languageAreaType != 0) {
                nextBtnAction();
            }
        }
        // Counts retries taken from the timeout dialogs; it is reset for each new screen.
        reMatchTimes = 0;
        languageAdapt();
    }

    /**
     * @discription pl型语言适配
     **/
    private void languageAdapt() {
        if (DataApplication.getInstance().languageAreaType != 0) {
            Button nextBtn = findViewById(R.id.nextBtn);
            nextBtn.setText(getString(R.string.loc_submit));
        }
        if (DataApplication.getInstance().languageAreaType == 2) {
            findViewById(R.id.uncomfortable_result_const).setVisibility(View.INVISIBLE);
            findViewById(R.id.uncomfortable_result).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the extras again on every call rather than using the chart lists. It is called from
     * onCreate and again after a successful live reply when Utils.isZH is false.
     */
    private void generatingChart() {
        Log.d("BaseActivity", "generatingChart: ");
        byte[] tempLeftValues = getIntent().getByteArrayExtra("SOUD_LEFT");
        byte[] tempRightValues = getIntent().getByteArrayExtra("SOUD_RIGHT");

        byte[] tempLeftComfortValues = getIntent().getByteArrayExtra("COMFORT_LEFT");
        byte[] tempRightComfortValues = getIntent().getByteArrayExtra("COMFORT_RIGHT");

        showSoundView(1, tempLeftValues);
        showSoundView(2, tempRightValues);
        if (DataApplication.getInstance().languageAreaType != 2) {
            showComfortView(1, tempLeftComfortValues);
            showComfortView(2, tempRightComfortValues);
        }
    }

    /**
     * 重新配置，单耳单配 双耳双配的数据重新上传
     */
    public void refittingAction() {
        DataApplication app = DataApplication.getInstance();
        shouldSendLeft = false;
        shouldSendRight = false;
        if (app.deviceInfo.isTws()) {
            shouldSendLeft = true;
            shouldSendRight = true;
        } else if (app.deviceInfo.getIsLeft() == 1) {
            shouldSendLeft = true;
        } else if (app.deviceInfo.getIsLeft() == 2) {
            shouldSendRight = true;
        }

        boolean hasLeftData = false;
        boolean hasRightData = false;

        byte[] tempLeftValues = getIntent().getByteArrayExtra("SOUD_LEFT");
        byte[] tempRightValues = getIntent().getByteArrayExtra("SOUD_RIGHT");

        // An ear counts as having data if any byte is strictly positive. All-zero or negative
        // values such as {0, 0, 0, 0, 0, 0, 0} leave hasLeftData false.
        for (int i = 0; i < tempLeftValues.length; i++) {
            byte tmpValue = tempLeftValues[i];
            Log.d("BaseActivity", "tempLeftValues: " + tmpValue);
            if (tmpValue > 0) {
                hasLeftData = true;
                break;
            }
        }

        for (int i = 0; i < tempRightValues.length; i++) {
            byte tmpValue = tempRightValues[i];
            Log.d("BaseActivity", "tempRightValues: " + tmpValue);
            if (tmpValue > 0) {
                hasRightData = true;
                break;
            }
        }

        // A TWS pair needs both earpieces in the ear. A single unit needs at least one of the two
        // in-ear flags to be set.
        Boolean showWearingHint = false;
        if (app.deviceInfo.isTws()) {
            if (!app.deviceInfo.leftEarInState || !app.deviceInfo.rightEarInState) {
                showWearingHint = true;
            }
        } else {
            if (!app.deviceInfo.leftEarInState && !app.deviceInfo.rightEarInState) {
                showWearingHint = true;
            }
        }
        //没有检测到任意一只耳机放入耳道
        if (showWearingHint) {
            showWearingHint();
            return;
        }

        // Checked only after the wearing test passes. A TWS pair needs positive data for both
        // ears; a single unit needs data for its own side, as reported by getIsLeft.
        Boolean showTwsHint = false;
        if (app.deviceInfo.isTws()) {
            if (!hasLeftData || !hasRightData) {
                showTwsHint = true;
            }
        } else {
            if (app.deviceInfo.getIsLeft() == 1 && !hasLeftData) {
                showTwsHint = true;
            } else if (app.deviceInfo.getIsLeft() == 2 && !hasRightData) {
                showTwsHint = true;
            }
        }
        //与完成配置检测的docking不符
        if (showTwsHint) {
            showTwsHint();
            return;
        }

        // Shown before the write; it is closed by the timeout task or by
        // historicalRefittingSuccess.
        loadingDialog = new LoadingDialog(this, getString(R.string.loc_loading));
        loadingDialog.show();

        // With both ears due, the left ear's reply starts the right ear's write.
        if (shouldSendLeft) {
            Log.d("BaseActivity", "shouldSendLeft: ");
            sendDataToDevice(1);
        } else if (shouldSendRight) {
            Log.d("BaseActivity", "shouldSendRight: ");
            sendDataToDevice(2);
        }

        // A one-shot 15 second timeout. It is cancelled in historicalRefittingSuccess or
        // onDestroy; otherwise it shows a retry alert. The message is chosen when the alert is
        // built: while reMatchTimes is 0 or 1 it is the first-failure text, and confirming
        // increments the count and calls refittingAction again. At 2 the second text shows and
        // confirming only closes the dialog, so at most two automatic retries happen.
        overTimeCheckTimer = new Timer();
        TimerTask overTimeCheckTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (overTimeCheckTimer != null) {
                    overTimeCheckTimer.cancel();
                }
                // TimerTask runs on the timer's own thread, so the dialog work is moved to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.close();
                        AlertDialog dialog = new AlertDialog.Builder(ListenTestReportActivity.this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.loc_error_hint))
                                .setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (reMatchTimes < 2) {
                                            reMatchTimes++;
                                            refittingAction();
                                        }
                                    }
                                })
                                .setMessage(reMatchTimes < 2 ? R.string.listen_match_fail_alert_first : R.string.histotic_listen_match_fail_alert_twice)
                                .create();
                        dialog.show();
                    }
                });
            }
        };
        overTimeCheckTimer.schedule(overTimeCheckTimerTask, 15 * 1000);

    }

    /**
     * Sets the target flags but does not clear them first, so flags set by an earlier call stay
     * set. isBoublecheck selects both ears. Otherwise isListenCheckState is compared with the left
     * and right ear constants.
     */
    public void nextBtnAction() {
        Log.d("ListenTestReportActivity", "click_0x41_btn ");
        loadingDialog = new LoadingDialog(this, getString(R.string.loc_loading));
        loadingDialog.show();

        DataApplication app = DataApplication.getInstance();
        //如果是整包出货，需要给双耳发送请求，如果不是整包出货，则根据此时的isListenCheckState值发送给单耳
        if (app.deviceInfo.isBoublecheck) {
            shouldSendLeft = true;
            shouldSendRight = true;
        } else {
            if (app.deviceInfo.isListenCheckState == HandRehabDefine.SOUD_EAR_STATE_LEFT) {
                shouldSendLeft = true;
            }
            if (app.deviceInfo.isListenCheckState == HandRehabDefine.SOUD_EAR_STATE_RIGHT) {
                shouldSendRight = true;
            }
        }
        // Kept in sendWaitingTimer so onDestroy can cancel a write that has not started yet. The
        // first write goes out only after 10 seconds.
        Timer waitingTimer = new Timer();
        sendWaitingTimer = waitingTimer;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task is scheduled with a one-second period but cancels its own timer on the
                // first run, so the write happens once.
                if (waitingTimer != null) {
                    waitingTimer.cancel();
                }
                //先给左耳发0x41
                if (shouldSendLeft && shouldSendRight) {
                    Log.d("ListenTestReportActivity", "send_0x41_to_left_device ");
                    sendDataToDevice(1);
                } else if (shouldSendLeft) {
                    sendDataToDevice(1);
                } else {
                    sendDataToDevice(2);
                }
                // A timeout 8 seconds after the write; like the waiting timer, it cancels itself
                // on its first run so the alert appears once. Confirming retries nextBtnAction
                // while reMatchTimes is below 2. After that it returns to HomePageActivity with
                // the task cleared, so this screen cannot be reached with Back.
                overTimeCheckTimer = new Timer();
                TimerTask overTimeCheckTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (overTimeCheckTimer != null) {
                            overTimeCheckTimer.cancel();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.close();
                                AlertDialog dialog = new AlertDialog.Builder(ListenTestReportActivity.this)
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.loc_error_hint))
                                        .setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (reMatchTimes < 2) {
                                                    reMatchTimes++;
                                                    nextBtnAction();
                                                } else {
                                                    Intent intent = new Intent(ListenTestReportActivity.this, HomePageActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }
                                        }).setMessage(reMatchTimes < 2 ? R.string.listen_match_fail_alert_first : R.string.listen_match_fail_alert_twice)
                                        .create();
                                // The dialog was just built, so it is not showing yet. Showing is
                                // skipped when the activity is already finishing, since a dialog
                                // cannot attach to a closing window.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (!isFinishing()) {
                                    dialog.show();
                                }
                            }
                        });
                    }
                };
                overTimeCheckTimer.schedule(overTimeCheckTimerTask, 8 * 1000, 1000);
            }
        };
        waitingTimer.schedule(timerTask, 10 * 1000, 1000);
    }


    //左右耳左右小字
    private TextView soundRightText;
    private TextView soundLeftText;
    private TextView comfortRightText;
    private TextView comfortLeftText;

    private LoadingDialog loadingDialog;
    private ArrayList<Entry> leftSoundValues;
    private ArrayList<Entry> rightSoundValues;

    /**
     * overTimeCheckTimer guards the device reply and is replaced on each attempt. sendWaitingTimer
     * delays the first write in live mode.
     */
    private Timer overTimeCheckTimer;
    private Timer sendWaitingTimer;

    /**
     * Read by the reply handler to decide whether the right ear follows the left, and whether one
     * or both acknowledgements complete a historical refit.
     */
    boolean shouldSendLeft = false;
    boolean shouldSendRight = false;

    /**
     * Unregistering from EventBus keeps device replies and connection events from reaching this
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        // Cancelling the timers stops a pending write and timeout alert from reaching a destroyed
        // screen.
        if (sendWaitingTimer != null) {
            sendWaitingTimer.cancel();
        }
        if (overTimeCheckTimer != null) {
            overTimeCheckTimer.cancel();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    // 1->left  2->right
    public void showSoundView(int earState, byte[] data) {
        float vauleSum = agvSoundData(data);
        if (earState == 1) {
            soundLeftText.setText(getString(R.string.loc_left_short_text) + ":" + (int) vauleSum + "dB");
        } else {
            soundRightText.setText(getString(R.string.loc_right_short_text) + ":" + (int) vauleSum + "dB");
        }
    }

    /**
     * Averages the four middle points of the seven-point array; the lowest two and the highest
     * point are ignored. The sum is done in int and then divided as float, so 30, 40, 50, 60 gives
     * 45.0.
     */
    private float agvSoundData(byte[] data) {
        // [500, 1000, 2000, 4000]
        return (data[2] + data[3] + data[4] + data[5]) / 4f;
    }

    public void showComfortView(int earState, byte[] data) {
        float vauleSum = agvComfortData(data);
        int valueInt = (int) vauleSum;
        if (earState == 1) {
            comfortLeftText.setText(getString(R.string.loc_left_short_text) + ":" + valueInt + "dB");
        } else {
            comfortRightText.setText(getString(R.string.loc_right_short_text) + ":" + valueInt + "dB");
        }
    }

    /**
     * Adds every byte but always divides by 4, so the result is the mean only when the array holds
     * exactly four values. {60, 70, 80, 90} gives 75.0. Six bytes of 60 would give 90.0.
     */
    private float agvComfortData(byte[] data) {
        // [500, 1000, 2000, 4000]
        float vauleSum = 0;
        for (byte tmp : data) {
            vauleSum += tmp;
        }
        vauleSum /= 4;
        return vauleSum;
    }

    /**
     * Builds one result per comfort frequency with only the left value filled;
     * requestPostReportToServer adds the right values afterwards. The data array needs at least
     * four bytes.
     */
    private ArrayList<ReportBean.ReportResult> eLComfortData(byte[] data) {
        int[] frequencyComfortNSArray = {500, 1000, 2000, 4000};
        ArrayList<ReportBean.ReportResult> list = new ArrayList<>();
        for (int i = 0; i < frequencyComfortNSArray.length; i++) {
            ReportBean.ReportResult result = new ReportBean.ReportResult();
            result.frequency = frequencyComfortNSArray[i];
            result.left = data[i];
            list.add(result);
        }
        return list;
    }

    /**
     * The same pattern for the seven sound frequencies; data needs at least seven bytes. The index
     * order here is the frequency order that the averaging and chart code rely on.
     */
    private ArrayList<ReportBean.ReportResult> eLChunData(byte[] data) {
        int[] frequencyChunArray = {125, 250, 500, 1000, 2000, 4000, 8000};
        ArrayList<ReportBean.ReportResult> list = new ArrayList<>();
        for (int i = 0; i < frequencyChunArray.length; i++) {
            ReportBean.ReportResult result = new ReportBean.ReportResult();
            result.frequency = frequencyChunArray[i];
            result.left = data[i];
            list.add(result);
        }
        return list;
    }

    // data 里面装的声音是db值
    private void sendDataToDevice(int ear) {

        //判断是新配还是重配 -> 选择数据
        DeviceInfo deviceInfo = DataApplication.getInstance().deviceInfo;
        byte[] chunyin;
        byte[] comfort;
        //进行数据处理
        if (ear == 1) {
            if (isHistoricalReport) {
                chunyin = getIntent().getByteArrayExtra("SOUD_LEFT");
                comfort = getIntent().getByteArrayExtra("COMFORT_LEFT");
            } else {
                chunyin = deviceInfo.leftChunSoundInfo.sound;
                comfort = deviceInfo.leftComfortSoundInfo.sound;
            }
        } else {
            if (isHistoricalReport) {
                chunyin = getIntent().getByteArrayExtra("SOUD_RIGHT");
                comfort = getIntent().getByteArrayExtra("COMFORT_RIGHT");
            } else {
                chunyin = deviceInfo.rightChunSoundInfo.sound;
                comfort = deviceInfo.rightComfortSoundInfo.sound;
            }
        }
        // Seven tone points are copied. The comfort array may hold only its 4 points (500 to 4000
        // Hz), so the UCL slots past its end stay 0.
        int dataLen = HandRehabDefine.MAX_FREQUENCY_COUNT;
        // chunyin must hold at least MAX_FREQUENCY_COUNT bytes or the copy throws, while the
        // comfort copy is bounded by its own length.
        int[] aud_graph = new int[dataLen];
        for (int i = 0; i < dataLen; i++) {
            aud_graph[i] = chunyin[i];
        }
        int[] aud_UCL = new int[dataLen];
        for (int i = 0; i < dataLen && i < comfort.length; i++) {
            aud_UCL[i] = comfort[i];
        }

        // Output buffer filled in place by AudGraph2WP. Its length fixes the packet size below.
        int[] wdrc_para = new int[28];

        AudGraphWdrc audGraphWdrc = new AudGraphWdrc();

        Log.d("BaseActivity", "aud_graph: " + String.format("0x%02x 0x%02x 0x%02x 0x%02x 0x%02x 0x%02x 0x%02x", aud_graph[0], aud_graph[1],
                aud_graph[2], aud_graph[3], aud_graph[4], aud_graph[5], aud_graph[6]));
        Log.d("BaseActivity", "aud_UCL: " + String.format("0x%02x 0x%02x 0x%02x 0x%02x 0x%02x 0x%02x 0x%02x", aud_UCL[0], aud_UCL[1],
                aud_UCL[2], aud_UCL[3], aud_UCL[4], aud_UCL[5], aud_UCL[6]));
        DataApplication application = DataApplication.getInstance();
        // The device type string picks the model overload. "AID JY-02" and any unrecognized type
        // both use the overload without a model argument.
        if (application.deviceInfo.getDeviceType().equals("AID JY-02")) {
            audGraphWdrc.AudGraph2WP(aud_graph, aud_UCL, 0, wdrc_para);
        } else if (application.deviceInfo.getDeviceType().equals("AID JY-03")) {
            audGraphWdrc.AudGraph2WP(AudGraphWdrc.Model.JY003, aud_graph, aud_UCL, 0, wdrc_para);
        } else if (application.deviceInfo.getDeviceType().equals("AID JY-04")) {
            audGraphWdrc.AudGraph2WP(AudGraphWdrc.Model.JY004, aud_graph, aud_UCL, 0, wdrc_para);
        } else {
            audGraphWdrc.AudGraph2WP(aud_graph, aud_UCL, 0, wdrc_para);
        }

        for (int i = 0; i < 28; i++) {
            Log.d("BaseActivity", "wdrc_para: " + String.format("0x%08x", wdrc_para[i]));
        }

        // Packet layout: byte 0 is the ear number, followed by each of the 28 ints in
        // little-endian order, so 1 + 28 × 4 = 113 bytes. For example, 0x12345678 is written as 78
        // 56 34 12.
        byte[] sendData = new byte[1 + wdrc_para.length * 4];

        sendData[0] = (byte) ear;
        for (int i = 0, j = 1; i < wdrc_para.length; i++, j += 4) {
            final int data = wdrc_para[i];
            sendData[j] = (byte) ((data) & 0xFF);
            sendData[j + 1] = (byte) ((data >> 8) & 0xFF);
            sendData[j + 2] = (byte) ((data >> 16) & 0xFF);
            sendData[j + 3] = (byte) ((data >> 24) & 0xFF);
        }

        String hex = ByteUtil.bytesToHex(sendData);
        //保存wdrc数据到本地
        String phone = SharedPrefsUtil.getValue(this, "USERSAVENAMEKEY", "");
        SharedPrefsUtil.putValue(this, phone + "_check_" + ear, hex);

        // Sent as CMD_SET_DEVICE_CHECK; the device's reply to this command code is handled in
        // onInstructionEntityEvent.
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_CHECK, sendData).getBuffer();
        BluetoothService.sendData(data);
    }

    /**
     * Always builds the report from deviceInfo's live arrays, never from intent extras, and hands
     * the JSON to ReportUploadTool's queue instead of posting it here. Each per-frequency result
     * object carries both ears: the left value comes from the builder methods, and the right value
     * is set in the loops below.
     */
    private void requestPostReportToServer() {
        DataApplication application = DataApplication.getInstance();
        ReportBean reportData = new ReportBean();
        reportData.notPureToneLeft = agvComfortData(application.deviceInfo.leftComfortSoundInfo.sound);
        reportData.notPureToneRight = agvComfortData(application.deviceInfo.rightComfortSoundInfo.sound);
        reportData.pureToneLeft = agvSoundData(application.deviceInfo.leftChunSoundInfo.sound);
        reportData.pureToneRight = agvSoundData(application.deviceInfo.rightChunSoundInfo.sound);
        reportData.languageRate = 0; //待定
        reportData.pureToneResult = new ArrayList<>();
        reportData.notPureToneResult = new ArrayList<>();

        reportData.notPureToneResult = eLComfortData(application.deviceInfo.leftComfortSoundInfo.sound);

        // A local timestamp in "yyyy-MM-dd HH:mm:ss" form, using the device's default locale, is
        // added only when languageAreaType is 2.
        if (DataApplication.getInstance().languageAreaType == 2) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String str = formatter.format(curDate);
            Log.d("BaseActivity", "requestPostReportToServer:str" + str);
            reportData.localTime = str;
        }

        // The loop bound must not exceed the four entries eLComfortData creates, or get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < HandRehabDefine.MAX_NOCOMFORT_FREQUENCY_COUNT; i++) {
            ReportBean.ReportResult result = reportData.notPureToneResult.get(i);
            result.right = application.deviceInfo.rightComfortSoundInfo.sound[i];
        }

        reportData.pureToneResult = eLChunData(application.deviceInfo.leftChunSoundInfo.sound);

        // Likewise, MAX_FREQUENCY_COUNT must stay within the seven entries from eLChunData.
        for (int i = 0; i < HandRehabDefine.MAX_FREQUENCY_COUNT; i++) {
            ReportBean.ReportResult result = reportData.pureToneResult.get(i);
            result.right = application.deviceInfo.rightChunSoundInfo.sound[i];
        }

        String requestStr = new Gson().toJson(reportData);
        ReportUploadTool.getInstance().addReportReuestStr(requestStr);

    }


    private boolean didUploadInterrupt;

    /**
     * Delivered on the main thread. Byte 3 of the instruction buffer is read as the ear number,
     * matching the ear value the write put first in its payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {

        Log.d("ListenTestReport", "commandCode" + instructionEntity.getCommandCode());
        switch (instructionEntity.getCommandCode()) {
            //设备对0x41写入的应答
            case BluetoothConstants.CMD_SET_DEVICE_CHECK: {
                byte earState = instructionEntity.getBuffer()[3];
                // After the left acknowledgement, the right write starts if the right ear is also
                // due. The return defers every completion check until the right reply arrives.
                if (earState == 1) {
                    leftEarCheckState = true;
                    if (shouldSendRight) {
                        Log.d("shouldSendRight", "shouldSendRight");
                        sendDataToDevice(2);
                        return;
                    }
                }
                if (earState == 2) {
                    rightEarCheckState = true;
                    Log.d("BaseActivity", "receive_right_0x41_response" + ByteUtil.bytesToHex(instructionEntity.getCommandContent()));
                }
                DataApplication app = DataApplication.getInstance();
                // A historical refit with both ears due waits for both acknowledgements. With a
                // single ear due, the first reply that gets past the left/right chaining completes
                // it.
                if (isHistoricalReport) {
                    if (shouldSendLeft && shouldSendRight) {
                        if (leftEarCheckState && rightEarCheckState) {
                            historicalRefittingSuccess();
                        }
                    } else {
                        historicalRefittingSuccess();
                    }
                } else if (app.deviceInfo.isBoublecheck) {
                    didUploadInterrupt = true;
                    if (leftEarCheckState && rightEarCheckState) {
                        requestPostReportToServer();
                        if (overTimeCheckTimer != null) {
                            overTimeCheckTimer.cancel();
                        }
                        // The handler already runs on the main thread, so runOnUiThread executes
                        // this block at once. Utils.isZH chooses between moving on to
                        // ListenTestCheckActivity and refreshing the labels on this screen.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.close();
                                if (!Utils.isZH(ListenTestReportActivity.this)) {
                                    generatingChart();
                                }
                                if (Utils.isZH(ListenTestReportActivity.this)) {
                                    Intent intent = new Intent(ListenTestReportActivity.this, ListenTestCheckActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                    }
                } else {
                    didUploadInterrupt = true;
                    requestPostReportToServer();
                    if (overTimeCheckTimer != null) {
                        overTimeCheckTimer.cancel();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.close();
                            if (!Utils.isZH(ListenTestReportActivity.this)) {
                                generatingChart();
                            }
                            if (Utils.isZH(ListenTestReportActivity.this)) {
                                Intent intent = new Intent(ListenTestReportActivity.this, ListenTestCheckActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                }

            }
            break;
        }
    }

    /**
     * Cancels the timeout first so its retry alert cannot appear after success. Confirming opens
     * HomePageActivity without clearing the task, unlike the exit paths of a live test.
     */
    private void historicalRefittingSuccess() {
        if (overTimeCheckTimer != null) {
            overTimeCheckTimer.cancel();
        }
        loadingDialog.close();
        AlertDialog dialog = new AlertDialog.Builder(ListenTestReportActivity.this)
                .setTitle(getString(R.string.loc_hint))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.submit_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(ListenTestReportActivity.this, HomePageActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setMessage(getString(R.string.loc_check))
                .create();
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Fixed in onCreate from the REPORT_LIST extra and read by the send and reply paths to choose
     * the data source and the completion rule.
     */
    private boolean isHistoricalReport = false;

    /**
     * System Back works only for historical reports. During a live test it is ignored, and leaving
     * goes through the back button's confirmation.
     */
    @Override
    public void onBackPressed() {
        String isReportList = getIntent().getStringExtra("REPORT_LIST");
        if (isReportList != null) {
            super.onBackPressed();
        }
    }

    /**
     * Only a completed disconnect acts; the other connection states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        switch (event) {
            case CONNECTING:  //正在连接
                break;
            case CONNECTED:   //已连接
                break;
            case DISCONNECTING: //断开中
                break;
            case DISCONNECTED: //已断开
                showDisconnetView();
                break;
        }
    }

    /**
     * In live mode, a lost connection leaves only a non-cancellable dialog that returns home. A
     * historical report stays open.
     */
    @Override
    public void showDisconnetView() {
        String isReportList = getIntent().getStringExtra("REPORT_LIST");
        if (isReportList == null) {
            AlertDialog dialog = new AlertDialog.Builder(ListenTestReportActivity.this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.loc_hint))
                    .setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(ListenTestReportActivity.this, HomePageActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setMessage(getString(R.string.hint_sound_text_interrupt))
                    .create();
            dialog.show();
        }
    }

    /**
     * The button has no listener, so it only dismisses the dialog and the refit is not started.
     */
    private void showWearingHint() {
        String hint = getString(R.string.loc_peidai_tishi_text);
        AlertDialog dialog = new AlertDialog.Builder(ListenTestReportActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.loc_hint))
                .setNegativeButton(getString(R.string.loc_submit), null)
                .setMessage(hint)
                .create();
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Shown when the stored values do not cover the ears the connected device needs; as with the
     * wearing hint, dismissing it sends nothing.
     */
    private void showTwsHint() {
        String hint = getString(R.string.report_devive_no_match);
        AlertDialog dialog = new AlertDialog.Builder(ListenTestReportActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.loc_hint))
                .setNegativeButton(getString(R.string.loc_submit), null)
                .setMessage(hint)
                .create();
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Confirming sends CMD_SET_DEVICE_VZJC_OUT with a single 0x00 byte before returning home with
     * the task cleared. Cancel does nothing and keeps the test open.
     */
    private void showBackAlertView() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.loc_hint))
                .setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{0x00}).getBuffer();
                        BluetoothService.sendData(data);
                        Intent intent = new Intent(ListenTestReportActivity.this, HomePageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.loc_cannel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setMessage(getString(R.string.hint_out_listen_test))
                .create();
        dialog.show();
    }

    /**
     * Shared by both timeout dialogs, so retries from refittingAction and nextBtnAction count
     * toward the same limit of 2.
     */
    public int reMatchTimes;

}
