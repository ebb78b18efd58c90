/*
 * Runs a pure-tone hearing test for one ear. After a spoken prompt from the app's assets, it steps
 * through seven test frequencies and sends each frequency and level to the earphone over
 * Bluetooth. For each frequency it looks for the quietest level the user confirms hearing twice in
 * a row. While the user stays silent, timer tasks raise the level one 5 dB step every 3 s. Each
 * press of the listen button either lowers the level by 10 dB or records it, and restarts that
 * clock; all of this works on shared fields updated on the UI thread. isPlaying and isStart gate
 * every timer, so pausing, an ear-out report, a Bluetooth disconnect or leaving the screen all go
 * through soundTestProcessPause. After a 1000 Hz recheck or a full second pass, the thresholds are
 * stored in ascending frequency order on the shared device info and the next test page opens.
 */
package com.selmetix.ui.airpod.listentest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.SeBaseActivity;
import com.selmetix.vo.SoundInfo;
import com.selmetix.widget.ForbidDragSeekBar;
import com.selmetix.widget.SectionProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Gets the end of the prompt through onCompletion; playHint registers this activity as the
 * player's completion listener.
 */
public class ListenTestSoudActivity extends SeBaseActivity implements MediaPlayer.OnCompletionListener {

    private int earState;   //耳机，左耳：1，右耳：其他值
    private int testCount; //测试次数
    private SectionProgressBar ftProgressBar;
    /**
     * Number of test frequencies. It sizes ListenOkValues and the saved result, and
     * frequencyTestCount runs from 0 to max_ftcount - 1.
     */
    private final int max_ftcount = 7;
    /**
     * Test order. Index 0 is 1000 Hz, the frequency rechecked at the start of the second pass. The
     * order then rises to 8000 Hz and falls from 500 to 125 Hz. The same index addresses
     * ListenOkValues, and doubled it addresses the device dB tables.
     */
    private final int[] ftLevelValues = {1000, 2000, 4000, 8000, 500, 250, 125};
    /**
     * Thresholds in test order, each 5 dB below the confirmed level; saveData reorders them by
     * frequency.
     */
    private int[] ListenOkValues=new int[max_ftcount];
    /**
     * Filled in onCreate with 0, 5, ..., 120 dB. ringTestCount indexes this array and voiceViewIDs
     * in step.
     */
    private int[] ringLevelValues=new int[25];
    /**
     * Counts timer ticks that tried to go past max_ringcount at the current frequency; the third
     * such tick gives up on that frequency.
     */
    private int maxVolumnRingTimes;
    /**
     * Index into ftLevelValues of the frequency under test; it also selects the dB bounds pair.
     */
    private int frequencyTestCount;
    /**
     * Index of the current level in ringLevelValues. The timer ticks, the listen button and
     * toNextFrequency keep it between min_ringcount and max_ringcount.
     */
    private int ringTestCount;
    /**
     * One image per entry of ringLevelValues, matched by index, so both arrays must keep 25
     * entries.
     */
    private final int[] voiceViewIDs = {
            R.mipmap.sound_nv_0, R.mipmap.sound_nv_5, R.mipmap.sound_nv_10,
            R.mipmap.sound_nv_15, R.mipmap.sound_nv_20, R.mipmap.sound_nv_25, R.mipmap.sound_nv_30, R.mipmap.sound_nv_35,
            R.mipmap.sound_nv_40, R.mipmap.sound_nv_45, R.mipmap.sound_nv_50, R.mipmap.sound_nv_55, R.mipmap.sound_nv_60,
            R.mipmap.sound_nv_65, R.mipmap.sound_nv_70, R.mipmap.sound_nv_75, R.mipmap.sound_nv_80, R.mipmap.sound_nv_85,
            R.mipmap.sound_nv_90, R.mipmap.sound_nv_95, R.mipmap.sound_nv_100, R.mipmap.sound_nv_105, R.mipmap.sound_nv_110,
            R.mipmap.sound_nv_115, R.mipmap.sound_nv_120
    };
    /**
     * Level in dB the user last confirmed hearing, or one step above the maximum when nothing was
     * heard. It is reset to 0 on moving to a new frequency.
     */
    private int curListenOkValue;
    private int listenOkCount; //连续认为可以听到的次数
    private RelativeLayout pauseView;
    private ImageView voiceView;
    private Timer noListenTimer;
    private TimerTask baseTimerTask;
    private Button listenBtn;
    private Timer sendDataTimer;
    private Timer onHintTimer;
    private View finishView;
    private boolean isPlaying;  //true：播放中或待机中，false：暂停
    private MediaPlayer player;
    private TextView eartTestHintText;
    private ForbidDragSeekBar ringProgressBar,fbSeekBar;
    /**
     * Set once the first pass over all seven frequencies has ended; the second pass restarts at
     * 1000 Hz.
     */
    private boolean isFirstFinish;
    private boolean isStart; //提示音播放完成后开始测试
    private boolean isStop; //activity 已经结束
    private boolean isInterruptDialogShow;
    private TextView showHzText;
    private ImageView soudBtn;
    /**
     * Set when the second pass's 1000 Hz comparison has run, so that comparison happens only once.
     */
    private boolean numberDB1000Same;
    private Timer interruptTimer;
    /**
     * Pairs of (min, max) indices into ringLevelValues per test order index: entry 2i is the
     * lowest level and entry 2i+1 the highest for ftLevelValues[i]. For JY-02 at 1000 Hz these are
     * 6 and 22, that is, 30 dB to 110 dB.
     */
    private final int[] JY_02_DbCountArray={6,22,7,23,6,22,4,19,5,21,4,19,4,17};
    private final int[] JY_03_DbCountArray={6,22,6,21,6,21,6,18,6,21,6,19,6,16};
    private final int[] JY_04_DbCountArray={6,22,6,21,6,21,6,18,6,21,6,19,6,16};
    /**
     * Bounds on ringTestCount for the current frequency. If the device type contains none of the
     * three model strings, both stay 0.
     */
    private int min_ringcount,max_ringcount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_test_soud);
        // Bounds for the first frequency (1000 Hz, index 0) of the connected model.
        if( DataApplication.getInstance().deviceInfo.getDeviceType().contains("JY-02")){
            min_ringcount=JY_02_DbCountArray[0];
            max_ringcount=JY_02_DbCountArray[1];
        }else if(DataApplication.getInstance().deviceInfo.getDeviceType().contains("JY-03")){
            min_ringcount=JY_03_DbCountArray[0];
            max_ringcount=JY_03_DbCountArray[1];
        }else if( DataApplication.getInstance().deviceInfo.getDeviceType().contains("JY-04")){
            min_ringcount=JY_04_DbCountArray[0];
            max_ringcount=JY_04_DbCountArray[1];
        }
        maxVolumnRingTimes=0;

        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing first stops every test timer, so no level changes while the dialog is
                // open; choosing Cancel leaves the test paused.
                if (isPlaying) {
                    isPlaying = !isPlaying;
                    soundTestProcessPause();
                }
                showBackAlertView();
            }
        });
        TextView titleView = findViewById(R.id.titleText);
        eartTestHintText = findViewById(R.id.eartTestHintText);
        Intent intent = getIntent();
        // Missing extras default to the left ear and the first test.
        earState = intent.getIntExtra("SOUD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
        testCount = intent.getIntExtra("SOUD_EAR_TEST_COUNT", 1);
        titleView.setText(getString(R.string.loc_chunyin));
        finishView = findViewById(R.id.finishView);
        frequencyTestCount =0;
        // The test starts at index 8, which is 40 dB.
        ringTestCount = 8;
        isPlaying = true;
        for (int i = 0; i < 25; i++) {
            ringLevelValues[i] = i * 5;
        }
        ftProgressBar = findViewById(R.id.ftProgressBar);
        ftProgressBar.setLevelValues(ftLevelValues);
        ringProgressBar = findViewById(R.id.ringProgressBar);
        voiceView = findViewById(R.id.voiceView);
        fbSeekBar = findViewById(R.id.fbSeekBar);
        fbSeekBar.setProgress(testCount);

        // On the third test, the first two step markers are drawn as reached.
        if (testCount == 3) {
            View tempView = findViewById(R.id.proHint1);
            tempView.setBackgroundResource(R.drawable.soud_start_radius);
            tempView = findViewById(R.id.proHint2);
            tempView.setBackgroundResource(R.drawable.soud_start_radius);
        }
        showHzText = findViewById(R.id.showHzText);
        noListenTimer = new Timer();

        // Raises the level on each tick while playing. Only showListenView schedules it, on the
        // noListenTimer created above. Pause, resume and listen presses later replace
        // noListenTimer with timers running their own copy of this step.
        baseTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d("SeBaseActivity", "baseTimerTask isPlaying" + isPlaying);
                if (isPlaying) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noListenViewTimer();
                        }
                    });
                }
            }
        };

        soudBtn = findViewById(R.id.soudBtn);
        soudBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resuming needs the earphones worn: both ears for a TWS device, at least one ear
                // otherwise. Pausing needs no check.
                if (!isPlaying){
                    DataApplication application = DataApplication.getInstance();
                    if( application.deviceInfo.isTws()){
                        if (!application.deviceInfo.leftEarInState || !application.deviceInfo.rightEarInState) {
                            Toast.makeText(ListenTestSoudActivity.this, R.string.loc_peidai_tishi_text, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }else{
                        if (!application.deviceInfo.leftEarInState && !application.deviceInfo.rightEarInState) {
                            Toast.makeText(ListenTestSoudActivity.this, R.string.loc_peidai_tishi_text, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                isPlaying = !isPlaying;
                soundTestProcessPause();
            }
        });

        Button noListenBtn = findViewById(R.id.noListenBtn);
        noListenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        listenBtn = findViewById(R.id.listenBtn);
        listenBtn.setVisibility(View.INVISIBLE);
        listenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenBtnClickAction();
            }
        });
        isStop = false;

        // Sets the music stream to 70 percent of its maximum with integer division; for example,
        // 15 steps gives 10. Flag 1 shows the system volume UI.
        AudioManager mAudioManager = (AudioManager) DataApplication.getContext().getSystemService(AUDIO_SERVICE);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 7 / 10, 1);
        playHint();
        isInterruptDialogShow = false;

        pauseView = findViewById(R.id.pause_view);
        // Tapping the pause overlay always resumes, after the same wearing check as the play
        // button.
        pauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SeBaseActivity", "onClick: pauseView");
                if (!isPlaying) {
                    DataApplication application = DataApplication.getInstance();
                    if( application.deviceInfo.isTws()){
                        if (!application.deviceInfo.leftEarInState || !application.deviceInfo.rightEarInState) {
                            Toast.makeText(ListenTestSoudActivity.this, R.string.loc_peidai_tishi_text, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }else{
                        if (!application.deviceInfo.leftEarInState && !application.deviceInfo.rightEarInState) {
                            Toast.makeText(ListenTestSoudActivity.this, R.string.loc_peidai_tishi_text, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                isPlaying = true;
                soundTestProcessPause();
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(ListenTestSoudActivity.class.getSimpleName(), "onStop()...");
        // Defers the pause by 2 s. onResume cancels interruptTimer, so a short trip away from the
        // screen leaves the test running. Otherwise the task sets isStop, so playHint no longer
        // starts a player, pauses the test and stops every test timer.
        interruptTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                isStop = true;
                if (isPlaying) {
                    isPlaying = !isPlaying;
                    // The task runs on the Timer thread, so the view changes are posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            soundTestProcessPause();
                        }
                    });
                }
                if (interruptTimer != null) {
                    interruptTimer.cancel();
                    interruptTimer = null;
                }
                if (sendDataTimer != null) {
                    sendDataTimer.cancel();
                    sendDataTimer = null;
                }
                if (noListenTimer != null) {
                    noListenTimer.cancel();
                    noListenTimer = null;
                }
                if (onHintTimer != null) {
                    onHintTimer.cancel();
                    onHintTimer = null;
                    // The start that was waiting after the prompt is kept as started and paused,
                    // as onCompletion does, so resuming starts the timers.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isStart = true;
                            listenBtn.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };
        // Although it is scheduled with a 1 s period, the first run cancels interruptTimer, so it
        // runs once.
        interruptTimer.schedule(task, 2000,1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(ListenTestSoudActivity.class.getSimpleName(), "onDestroy()...");
        if (interruptTimer != null) {
            interruptTimer.cancel();
            interruptTimer = null;
        }
        // Frees the prompt player; gotoNextPage only stops it.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * One automatic step raises the level by 5 dB. Once the level sits at max_ringcount, the next
     * three ticks count in maxVolumnRingTimes, and the third records the frequency as unheard and
     * moves on. Example with max 22: a tick takes 21 to 22; the next gives 23, clamped to 22,
     * count 1; then count 2; then count 3, which sets curListenOkValue to ringLevelValues[23] =
     * 115 dB.
     */
    private void noListenViewTimer() {
        ringTestCount++;
        if (ringTestCount > max_ringcount) {
            maxVolumnRingTimes++;
            ringTestCount = max_ringcount;
        }
        if (maxVolumnRingTimes > 2) {
            maxVolumnRingTimes = 0;
            // max_ringcount is at most 23 in the tables, so index max_ringcount + 1 is at most 24
            // and stays inside ringLevelValues.
            curListenOkValue = ringLevelValues[ringTestCount + 1];
            toNextFrequency();
            // Reset after the move, so the next frequency needs two fresh confirmations.
            listenOkCount = 0;
        } else {
            sendDataToDevice();
        }
        showVoiceView();
    }

    /**
     * Plays the language-specific prompt from assets once. isStop keeps it from starting after the
     * screen has been left. Any exception while opening or playing is swallowed.
     */
    private void playHint() {
        if (isStop) {
            return;
        }
        player = new MediaPlayer();
        try {
            String fileName="listen_start_hint_"+DataApplication.getInstance().languageAreaType+".mp3";
            AssetFileDescriptor afd = getAssets().openFd(fileName);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setLooping(false);
            player.prepare();
            player.start();
            // onCompletion drives the next step once the prompt ends.
            player.setOnCompletionListener(this);
            afd.close();

        } catch (Exception e) {
        }
    }

    /**
     * Draws the current frequency and level from frequencyTestCount and ringTestCount, plus the
     * play or pause icon from isPlaying.
     */
    private void showVoiceView() {
        ftProgressBar.setCurrent(frequencyTestCount);
        voiceView.setImageResource(voiceViewIDs[ringTestCount]);
        // Progress is ringTestCount / 2 rounded up: 7 gives 3 + 1 = 4, and 8 gives 4.
        ringProgressBar.setProgress(ringTestCount / 2 + (ringTestCount % 2));
        showHzText.setText(getString(R.string.loc_fe) + ftLevelValues[frequencyTestCount] + "Hz/" + getString(R.string.loc_fenbei)+ringLevelValues[ringTestCount]+"dB");
        if (isPlaying) {
            soudBtn.setImageResource(R.mipmap.soud_pause);
        } else {
            soudBtn.setImageResource(R.mipmap.soud_play);
        }
    }

    /**
     * Builds the four-byte CMD_SET_DEVICE_SOUND payload: the ear, the frequency code from
     * Utils.feToindex, the level in dB (0 to 120 fits in a signed byte), and 0 while playing or 1
     * when paused. For example, index 8 sends the level byte 40.
     */
    private void sendDataToDevice() {
        byte[] sendData = new byte[4];
        sendData[0] = (byte) earState;
        sendData[1] = Utils.feToindex(ftLevelValues[frequencyTestCount]);
        sendData[2] = (byte) ringLevelValues[ringTestCount];
        if (isPlaying) {
            sendData[3]=0;
        }else{
            sendData[3]=1;
        }
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_SOUND, sendData).getBuffer();
        BluetoothService.sendData(data);
    }

    private void saveData() {
        //按 125、250、500、1000、2000、4000、8000Hz 的顺序保存
        byte[] tempValue = new byte[max_ftcount];
        // Test order indices 0 to 3 (1000 to 8000 Hz) go to slots 3 to 6.
        for (int i = 0; i < 4; i++) {
            tempValue[i + 3] =  (byte)ListenOkValues[i];
        }
        // Indices 6, 5 and 4 (125, 250 and 500 Hz) fill slots 0 to 2, giving ascending frequency
        // order.
        tempValue[0] = (byte) ListenOkValues[6];
        tempValue[1] = (byte) ListenOkValues[5];
        tempValue[2] = (byte) ListenOkValues[4];
        DataApplication app = DataApplication.getInstance();
        // A new SoundInfo replaces the ear's previous result on the shared device info.
        if (earState == HandRehabDefine.SOUD_EAR_STATE_LEFT) {
            app.deviceInfo.leftChunSoundInfo = new SoundInfo();
            for (int i = 0; i < max_ftcount; i++) {
                app.deviceInfo.leftChunSoundInfo.sound[i] = tempValue[i];
            }

        } else {
            app.deviceInfo.rightChunSoundInfo = new SoundInfo();
            for (int i = 0; i < max_ftcount; i++) {
                app.deviceInfo.rightChunSoundInfo.sound[i] =  tempValue[i];
            }
        }
    }

    /**
     * Stops the level timers so no more steps run, shows the finish text for the tested ear, then
     * leaves through gotoNextPage.
     */
    private void showFinishView() {
        if (sendDataTimer != null) {
            sendDataTimer.cancel();
            sendDataTimer = null;
        }
        if (noListenTimer != null) {
            noListenTimer.cancel();
            noListenTimer = null;
        }
        listenBtn.setVisibility(View.INVISIBLE);
        finishView.setVisibility(View.VISIBLE);
        TextView finishOkText = findViewById(R.id.finishText);
        if(earState==HandRehabDefine.SOUD_EAR_STATE_LEFT){
            finishOkText.setText(getString(R.string.GlC_cw_J7q_text)+getString(R.string.loc_finish_ok_text));
        }else{
            finishOkText.setText(getString(R.string.KnI_iv_zLp_text)+getString(R.string.loc_finish_ok_text));
        }
        // Navigation goes through a 1 ms Timer and runOnUiThread, so it runs after the current UI
        // callback has returned.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gotoNextPage();
                    }
                });
            }
        };
        timer.schedule(timerTask, 1);
    }

    private void gotoNextPage() {
        // Clearing isPlaying first means timer tasks that fire later see the test as stopped.
        isPlaying = false;
        if (sendDataTimer != null) {
            sendDataTimer.cancel();
            sendDataTimer = null;
        }
        if (noListenTimer != null) {
            noListenTimer.cancel();
            noListenTimer = null;
        }
        if(player!=null){
            player.stop();
        }
        // languageAreaType 2 opens ListenTestNSRActivity with EAR_TEST_HOSPITAL false; any other
        // value opens ListenTestSRActivity. Both get the ear and the test count, and this activity
        // finishes.
        if (DataApplication.getInstance().languageAreaType==2) {
            Intent intent = new Intent(this, ListenTestNSRActivity.class);
            intent.putExtra("SOUD_EAR_STATE", earState);
            intent.putExtra("SOUD_EAR_TEST_COUNT", testCount);
            intent.putExtra("EAR_TEST_HOSPITAL", false);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(this, ListenTestSRActivity.class);
            intent.putExtra("SOUD_EAR_STATE", earState);
            intent.putExtra("SOUD_EAR_TEST_COUNT", testCount);
            startActivity(intent);
            finish();
        }
    }


    /**
     * EventBus delivers ear-in reports on the main thread. A running test pauses if either ear is
     * out, for TWS and non-TWS devices alike, and resuming then goes through the buttons' wearing
     * check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_EAR_IN_CHECK:
                DataApplication application = DataApplication.getInstance();
                if (!application.deviceInfo.leftEarInState || !application.deviceInfo.rightEarInState) {
                    if (isPlaying) {
                        isPlaying = !isPlaying;
                        soundTestProcessPause();
                    }
                }
                break;
        }
    }

    /**
     * If the test was paused while the prompt played, it is marked started without timers, so the
     * next resume in soundTestProcessPause starts them. Otherwise, after 2.5 s on onHintTimer, the
     * listen button appears and showListenView starts the level steps. Pausing, or onStop's task,
     * before then cancels onHintTimer.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("SeBaseActivity", "onCompletion: ");
        if (!isPlaying) {
            isStart = true;
            listenBtn.setVisibility(View.VISIBLE);
            return;
        }
        onHintTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onHintTimer != null) {
                            onHintTimer.cancel();
                            onHintTimer = null;
                        }
                        listenBtn.setVisibility(View.VISIBLE);
                        showListenView();
                    }
                });
            }

        };
        onHintTimer.schedule(timerTask, 2500);
    }

    @Override
    protected void onResume() {
        // Cancels the deferred pause from onStop when the user returns within 2 s.
        super.onResume();
        if (interruptTimer != null) {
            interruptTimer.cancel();
            interruptTimer = null;
        }
    }

    //提示音播放完或者在测试界面时，调用showListenView()方法
    private void showListenView() {
        Log.d("SeBaseActivity", "showListenView: ");
        // Runs only once. isStart also switches the listen button from starting the test to
        // scoring answers.
        if (isStart) {
            return;
        }
        isStart = true;
        showVoiceView();
        if(player!=null){
            player.stop();
        }

        // Only while playing: the base task ticks every 3 s after a 3 s delay, and the starting
        // level is sent now. If paused, soundTestProcessPause starts the timers on resume.
        if (isPlaying) {
            // noListenTimer is null once onStop's task or a pause has cancelled it.
            if(noListenTimer!=null) {
                noListenTimer.schedule(baseTimerTask, 3000, 3000);
            }
            listenBtn.setText(getString(R.string.gDX_N5_Kpq_text));
            sendDataToDevice();
        }
    }

    @Override
    public void onBackPressed() {
        //直接屏蔽back键
        return;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {   //蓝牙断开
        // On disconnect the test pauses, stopping every timer, and a dialog that offers only the
        // way home is shown.
        switch (event) {
            case DISCONNECTED:
                isPlaying = false;
                soundTestProcessPause();
                showDisconnetView();
                break;
        }
    }

    @Override
    public void showDisconnetView() {
        // Keeps repeated disconnect events from stacking dialogs.
        if (isInterruptDialogShow) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.loc_hint)).setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isInterruptDialogShow = false;
                Intent intent = new Intent(ListenTestSoudActivity.this, HomePageActivity.class);
                // Clearing the task removes this test from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }).setMessage(getString(R.string.hint_sound_text_interrupt)).create();
        dialog.show();
        isInterruptDialogShow = true;
    }

    //播放或暂停界面控制
    private void soundTestProcessPause() {
        // Applies isPlaying, which callers set beforehand. Resuming re-sends the current level
        // after 1.8 s and restarts stepping, with the first tick 4.8 s later and then every 3 s.
        // Pausing cancels all three timers, so a later resume starts the clock from scratch.
        Log.d("SeBaseActivity", "soundTestProcessPause: isPlaying" + isPlaying);
        if (!isStart) {   //测试尚未开始时只切换暂停界面
            if (isPlaying) {
                pauseView.setVisibility(View.GONE);
            } else {
                pauseView.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (isPlaying) {  //播放
            pauseView.setVisibility(View.GONE);
            // A pending prompt delay is dropped; the timers below take over.
            if (onHintTimer != null) {
                onHintTimer.cancel();
                onHintTimer = null;
            }
            listenBtn.setBackground(getResources().getDrawable(R.drawable.sound_test_bottom_btn_selector));
            listenBtn.setText(getString(R.string.gDX_N5_Kpq_text));
            soudBtn.setImageResource(R.mipmap.soud_pause);
            // Any earlier one-shot send is replaced, so only one is pending.
            if (sendDataTimer != null) {
                sendDataTimer.cancel();
                sendDataTimer = null;
            }
            sendDataTimer = new Timer();

            TimerTask sendDataTask = new TimerTask() {
                @Override
                public void run() {
                    // The one-shot timer cancels and clears itself before sending.
                    if(sendDataTimer!=null) {
                        sendDataTimer.cancel();
                        sendDataTimer = null;
                    }
                    sendDataToDevice();
                }
            };
            sendDataTimer.schedule(sendDataTask, 1800);

            // The timer is replaced, never added to, so resuming twice does not double the step
            // rate.
            if (noListenTimer != null) {
                noListenTimer.cancel();
                noListenTimer = null;
            }
            noListenTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (isPlaying) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same step as noListenViewTimer.
                                ringTestCount++;
                                if (ringTestCount > max_ringcount) {
                                    maxVolumnRingTimes++;
                                    ringTestCount = max_ringcount;
                                }
                                if (maxVolumnRingTimes > 2) {
                                    maxVolumnRingTimes = 0;
                                    curListenOkValue = ringLevelValues[ringTestCount + 1];
                                    toNextFrequency();
                                    listenOkCount = 0;
                                } else {
                                    sendDataToDevice();
                                }
                        showVoiceView();
                            }
                        });
                    }
                }
            };
            // The first tick comes 3 s after the delayed send.
            noListenTimer.schedule(task, 3000+1800, 3000);
        } else {  //暂停
            pauseView.setVisibility(View.VISIBLE);

            listenBtn.setBackground(getResources().getDrawable(R.drawable.long_btn_gray_radius));
            listenBtn.setText(getString(R.string.btn_pause));
            if (sendDataTimer != null) {
                sendDataTimer.cancel();
                sendDataTimer = null;
            }
            if (onHintTimer != null) {
                onHintTimer.cancel();
                onHintTimer = null;
            }
            if (noListenTimer != null) {
                noListenTimer.cancel();
                noListenTimer=null;
            }
            soudBtn.setImageResource(R.mipmap.soud_play);

        }
    }

    /**
     * The user reports hearing the tone. The 1.8 s send and the 4.8 s / 3 s stepping clock restart
     * first; then the level is either recorded or lowered. A level counts only when it is heard
     * twice in a row at the same dB. Example: heard at 40 dB, the level drops to 30; unanswered
     * ticks raise it to 35 and then 40; heard again at 40 gives listenOkCount 2 and moves on,
     * storing 35.
     */
    private void listenBtnClickAction() {
        Log.d("SeBaseActivity", "listenBtnClickAction: ");
        // Presses while paused change nothing, not even the timers.
        if (!isPlaying)
            return;
        if (sendDataTimer != null) {
            sendDataTimer.cancel();

            sendDataTimer = null;
        }

        // This send, 1.8 s after the press, delivers the level set below.
        sendDataTimer = new Timer();
        TimerTask sendDataTask = new TimerTask() {
            @Override
            public void run() {
                if(sendDataTimer!=null) {
                    sendDataTimer.cancel();
                }
                Log.d("SeBaseActivity", "listenBtnClickAction_sendDataTimerTask");
                sendDataToDevice();
            }
        };
        sendDataTimer.schedule(sendDataTask, 1800);
        if (noListenTimer != null) {
            noListenTimer.cancel();
            noListenTimer = null;
        }
        noListenTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d("SeBaseActivity", "listenBtnClickAction_task isPlaying" + isPlaying );
                if (isPlaying) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ringTestCount++;
                            if (ringTestCount > max_ringcount) {
                                maxVolumnRingTimes++;
                                ringTestCount = max_ringcount;
                            }
                            if (maxVolumnRingTimes > 2) {
                                maxVolumnRingTimes = 0;
                                curListenOkValue = ringLevelValues[ringTestCount + 1];
                                toNextFrequency();
                                listenOkCount = 0;
                            } else {
                                sendDataToDevice();
                            }

                            showVoiceView();
                        }
                    });
                }
            }
        };
        noListenTimer.schedule(task, 3000+1800, 3000);
        // Before the test has started, a press starts it instead of being scored.
        if (!isStart) {
            showListenView();
        } else {
            int tempValue = ringLevelValues[ringTestCount];
            if (tempValue == curListenOkValue) {
                listenOkCount++;
            } else {
                curListenOkValue = tempValue;
                listenOkCount = 1;
            }
            if (listenOkCount >= 2) {
                // Resets the max-level counter for the next frequency.
                maxVolumnRingTimes = 0;
                toNextFrequency();
            }else{
                // Not yet confirmed: step down two levels (10 dB), but not below min_ringcount.
                ringTestCount-=2;
                if(ringTestCount<min_ringcount)
                    ringTestCount=min_ringcount;
            }
            showVoiceView();
        }
    }

    private boolean shouldResponeseTestOut = true;

    /**
     * Records curListenOkValue for the current frequency and advances. At the start of the second
     * pass, the 1000 Hz result is compared once with the first pass, and the test ends there if
     * they are within 10 dB. Otherwise the second pass runs all seven frequencies, overwriting the
     * first results, and ends after 125 Hz. Last, it loads the new frequency's bounds and clamps
     * ringTestCount into them, so the next frequency starts near the last level.
     */
    private void toNextFrequency() {
        if (isFirstFinish && !numberDB1000Same) {   //第二轮1000Hz与第一次结果相差不超过10db时结束测试
            numberDB1000Same = true;
            // The stored value is 5 dB below the level heard, so 5 dB is added back to compare.
            int oldNumber1000 = ListenOkValues[frequencyTestCount] + 5;
            // Example: the first pass stored 35 (heard at 40); hearing at 45 now gives |40 - 45| =
            // 5, so the test ends.
            if (Math.abs(oldNumber1000 - curListenOkValue) <= 10) {
                saveData();
                showFinishView();
                return;
            }
        }
        // Stored 5 dB below the confirmed level; 40 dB is kept as 35.
        ListenOkValues[frequencyTestCount] = curListenOkValue-5;
        Log.d("SeBaseActivity", "curListenOkValue: " + curListenOkValue);
        Log.d("SeBaseActivity", "ListenOkValues: " + ListenOkValues.toString());
        frequencyTestCount++;
        if (frequencyTestCount >= max_ftcount) {
            if (isFirstFinish) {
                // Callers run showVoiceView right after this, and it indexes ftLevelValues with
                // frequencyTestCount, so the index is put back to 6.
                frequencyTestCount = max_ftcount - 1;
                saveData();
                showFinishView();
                return;
            }
            // First pass done: return to 1000 Hz for the recheck.
            isFirstFinish = true;
            frequencyTestCount = 0;
            curListenOkValue = 0;
        } else {
            curListenOkValue = 0;
        }
        // Bounds for the new frequency from the model's table. JY-02 at 8000 Hz (index 3) gives 4
        // and 19, that is, 20 dB to 95 dB.
        if( DataApplication.getInstance().deviceInfo.getDeviceType().contains("JY-02")){
            min_ringcount=JY_02_DbCountArray[ frequencyTestCount*2];
            max_ringcount=JY_02_DbCountArray[ frequencyTestCount*2+1];
        }else if(DataApplication.getInstance().deviceInfo.getDeviceType().contains("JY-03")){
            min_ringcount=JY_03_DbCountArray[ frequencyTestCount*2];
            max_ringcount=JY_03_DbCountArray[frequencyTestCount*2+1];
        }else if( DataApplication.getInstance().deviceInfo.getDeviceType().contains("JY-04")){
            min_ringcount=JY_04_DbCountArray[ frequencyTestCount*2];
            max_ringcount=JY_04_DbCountArray[ frequencyTestCount*2+1];
        }
        // The level carries over, clamped; index 22 becomes 19 when JY-02 moves from 4000 to 8000
        // Hz.
        if(ringTestCount>=max_ringcount){
            ringTestCount=max_ringcount;
        }
        if(ringTestCount <= min_ringcount){
            ringTestCount=min_ringcount;
        }

        Log.d("ringcount","max_ringcount: "+ max_ringcount);
        Log.d("ringcount","min_ringcount: "+ min_ringcount);
        Log.d("ringcount","ringTestCount: "+ ringTestCount);
    }

    /**
     * 显示是否返回主页面弹出框
     */
    private void showBackAlertView() {
        // The dialog cannot be cancelled, so the user must choose. The positive button tells the
        // device to end the test before going home.
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.loc_hint)).setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{0x00}).getBuffer();  //结束测试
                BluetoothService.sendData(data);
                Intent intent = new Intent(ListenTestSoudActivity.this, HomePageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

        }).setNegativeButton(getString(R.string.loc_cannel), new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; the test stays paused until resumed.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setMessage(getString(R.string.hint_out_listen_test)).create();
        dialog.show();
    }
}
