/*
 * Runs the main control screen for a Bluetooth device with left and right ear units, reading and
 * writing the shared DeviceInfo held by the DataApplication singleton. Each user action stages the
 * requested value in a temp field (volume, environment mode or SPI mode), builds an
 * InstructionEntity buffer and hands it to BluetoothService.sendData. Device replies come back as
 * InstructionEntity EventBus events. onInstructionEntityEvent then either commits the staged value
 * into DeviceInfo or resets it from DeviceInfo, and redraws through the nodify/nofiy methods.
 * onResume sends a batch of query commands and shows a loading dialog for 2.5 seconds while
 * replies arrive. A Bluetooth state receiver and an RxBleConnection state subscriber mark the
 * device disconnected and redraw.
 */
package com.selmetix.ui.other;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.polidea.rxandroidble2.RxBleConnection;
import com.sevenheaven.segmentcontrol.SegmentControl;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.data.DeviceSharedPreferences;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestChoseActivity;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.ConnectBleHintActivity;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.ble.SimpleHomePageActivity;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.widget.LoadingDialog;

import io.reactivex.functions.Consumer;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.LogUtil;

/**
 * All clicks go through the single onClick switch, which checks ear-in state before any mode,
 * level or volume command is sent.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Minimum gap in milliseconds between two accepted volume taps. A tap 100 ms or less after the
     * last accepted one is dropped: taps at t=1000 and t=1080 keep only the first, while a tap at
     * t=1101 is accepted.
     */
    private static final int MIN_TIME_INTERVAL = 100;
    /**
     * Upper bound for a staged volume, so add and sub steps keep the value in 0..4. An add tap at
     * 4 resets the value to 4 and returns without sending anything.
     */
    private final int MAX_POD_VOICE = 4;
    private Button autoBtn;
    private Button sayZqBtn;
    private Button controlBtn;
    private Button vbzjBtn;
    private Button huishengBtn;
    private Button upBtn;
    private Button downBtn;
    private Button cleanBtn;
    private Button controlOkBtn;
    private Button listenTestBtn;
    private ImageView backBtn;
    private SeekBar leftVoiceView;
    private SeekBar rightVoiceView;
    private View noConnectView;
    private ImageView leftChargeImgV;
    private ImageView rightChargeImgV;
    private ImageView chargeCaseImgV;
    private View cbcLeftView;
    private View chargeCaseView;
    private TextView chargeCaseText;
    private View cbcRightView;
    private TextView cbcLeftText;
    private TextView cbcRightText;
    private AlertDialog gpsDialog;
    private TextView txt_topbar;
    /**
     * Staged volumes sent by sendVolToDevice. The CMD_SET_DEVICE_VOL reply copies each side into
     * DeviceInfo on success, or resets it from DeviceInfo on failure.
     */
    private int tempLeftDeviceVolume;
    private int tempRightDeviceVolume;
    /**
     * Staged environment mode: 0 auto, 1 sayEnhance, 2 sayControl, -1 none. sendModeToDevice
     * encodes it into the payload, and a successful CMD_SET_DEVICE_MODE reply turns it into
     * exactly one DeviceInfo flag.
     */
    private int tempEnvironmentMode;

    /**
     * Width taken from the cbc_width view's layout params and treated as the width of a full 100%
     * bar. Every level bar is scaled from it.
     */
    private int cbcWidth;
    private LoadingDialog loadingDialog;
    /**
     * Created again on each onResume and cancelled in onDestroy. Its task closes the loading
     * dialog.
     */
    private Timer loadingTimer;
    private SegmentControl spiSegmentControl;
    private RelativeLayout spiLayout;

    /**
     * Last SPI mode requested or confirmed. It stops a tap on the active segment from being
     * resent, and becomes DeviceInfo.spiMode when a media-stream reply reports success.
     */
    private int tempOriginSpiMode;


    private int curControl;

    private List<String> levelList;

    /**
     * Time of the last accepted volume tap. All four volume images share it, so a left tap
     * followed by a right tap within 100 ms drops the right one.
     */
    long timeStamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call order matters here: the receiver is registered and panel visibility is fixed before
        // any view is filled from DeviceInfo.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Registers the Bluetooth state receiver. onDestroy unregisters it and sets the field to
        // null.
        makeFilter();
        // Picks which ear panels are visible from isTws and getIsLeft before the battery and
        // volume views below are drawn.
        twsDeviceAdapt();
        spiViewAdapt();
        noConnectView = findViewById(R.id.noConnectView);
        noConnectView.setOnClickListener(this);
        txt_topbar = findViewById(R.id.txt_topbar);
        cbcLeftView = findViewById(R.id.left_cbc_value);
        cbcRightView = findViewById(R.id.right_cbc_value);
        cbcLeftText = findViewById(R.id.tv_left_ear_battery);
        cbcRightText = findViewById(R.id.tv_right_ear_battery);
        leftChargeImgV = findViewById(R.id.left_cbc_charging);
        rightChargeImgV = findViewById(R.id.right_cbc_charging);
        chargeCaseImgV = findViewById(R.id.case_charging);
        chargeCaseView = findViewById(R.id.charging_case_view);
        chargeCaseText = findViewById(R.id.charging_case_view_text);
        // The cast requires the cbc_width view to sit inside a RelativeLayout; any other parent
        // type throws ClassCastException.
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) findViewById(R.id.cbc_width).getLayoutParams();
        cbcWidth = linearParams.width;

        autoBtn = findViewById(R.id.autoBtn);
        autoBtn.setOnClickListener(this);
        sayZqBtn = findViewById(R.id.sayZqBtn);
        sayZqBtn.setOnClickListener(this);

        controlBtn = findViewById(R.id.controlBtn);
        controlBtn.setOnClickListener(this);
        vbzjBtn = findViewById(R.id.vbzjBtn);
        vbzjBtn.setOnClickListener(this);
        huishengBtn = findViewById(R.id.huishengBtn);
        huishengBtn.setOnClickListener(this);
        upBtn = findViewById(R.id.upBtn);
        upBtn.setOnClickListener(this);
        downBtn = findViewById(R.id.downBtn);
        downBtn.setOnClickListener(this);
        cleanBtn = findViewById(R.id.cleanBtn);
        cleanBtn.setOnClickListener(this);
        controlOkBtn = findViewById(R.id.controlOkBtn);
        controlOkBtn.setOnClickListener(this);

        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        // Seeds the SPI baseline from DeviceInfo, so a tap on the segment that is already selected
        // sends nothing.
        tempOriginSpiMode = DataApplication.getInstance().deviceInfo.spiMode;

        spiSegmentControl = findViewById(R.id.spi_mode_select);
        spiSegmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            // Runs on each segment tap. It checks that the ears are worn, maps the tap to a mode
            // byte, and sends only if the mode differs from the baseline.
            @Override
            public void onSegmentControlClick(int index) {
                DataApplication dataApplication = DataApplication.getInstance();
                // TWS devices need both ears in; the check uses ||, so either ear being out blocks
                // the change. A single unit checks only its own side, with getIsLeft 1 meaning
                // left and 2 meaning right.
                if (dataApplication.deviceInfo.isTws()) {
                    if (!dataApplication.deviceInfo.leftEarInState || !dataApplication.deviceInfo.rightEarInState) {
                        // The hint's button calls nodifySPISegment, which moves the segment
                        // selection back to the stored mode after a blocked tap.
                        showhint();
                        return;
                    }
                } else {
                    if (dataApplication.deviceInfo.getIsLeft() == 1 && !dataApplication.deviceInfo.leftEarInState) {
                        showhint();
                        return;
                    } else if (dataApplication.deviceInfo.getIsLeft() == 2 && !dataApplication.deviceInfo.rightEarInState) {
                        showhint();
                        return;
                    }
                }

                // Maps segment index to mode byte: index 0 gives 0x02 and index 1 gives 0x00. Any
                // other index keeps 0. nodifySPISegment applies the reverse mapping.
                byte spiMode = 0;
                if (index == 0) {
                    spiMode = 0x02;
                } else if (index == 1) {
                    spiMode = 0x00;
                }
                // Compares the int baseline with the byte. Tapping index 1 while the baseline is 0
                // returns here, so no command is sent.
                if (tempOriginSpiMode == spiMode) {
                    return;
                }
                // The payload repeats the same mode byte three times, which also makes it
                // different from the empty-payload query in sendGetSPIState.
                byte[] data = new InstructionEntity(BluetoothConstants.CMD_DEVICE_MEDIA_STREAM, new byte[]{
                        spiMode,
                        spiMode,
                        spiMode
                }).getBuffer();
                // The baseline is updated before the reply arrives. A failed reply sets it back
                // from DeviceInfo.spiMode.
                tempOriginSpiMode = spiMode;
                BluetoothService.sendData(data);
            }
        });


        // An IS_AID preference value of 2 selects the simple variant. Only then is the hearingTest
        // button shown and given the click listener.
        if (SharedPrefsUtil.getValue(this,"IS_AID", 0) == 2){
            Button hearingTest = findViewById(R.id.hearingTest);
            hearingTest.setOnClickListener(this);
            hearingTest.setVisibility(View.VISIBLE);
            // When languageAreaType is 1, the left sound label is replaced with a fixed English
            // string.
            if (DataApplication.getInstance().languageAreaType == 1) {
                TextView soundTv = findViewById(R.id.leftSoundText);
                soundTv.setText("Left  ");
            }
        }

        ImageView leftImage = findViewById(R.id.leftSubImage);
        leftImage.setOnClickListener(this);
        ImageView leftAddImage = findViewById(R.id.leftAddImage);
        leftAddImage.setOnClickListener(this);

        ImageView rightImage = findViewById(R.id.rightSubImage);
        rightImage.setOnClickListener(this);
        ImageView rightAddImage = findViewById(R.id.rightAddImage);
        rightAddImage.setOnClickListener(this);

        leftVoiceView = findViewById(R.id.leftVoiceView);
        // Both seek bars are for display only. Volume changes go through the add and sub images,
        // and the bars follow the committed DeviceInfo values.
        leftVoiceView.setEnabled(false);
        rightVoiceView = findViewById(R.id.rightVoiceView);
        rightVoiceView.setEnabled(false);


        // Seeds the staged volumes from DeviceInfo, so the first add or sub tap steps from the
        // current device level.
        tempLeftDeviceVolume = DataApplication.getInstance().deviceInfo.leftVoice;
        tempRightDeviceVolume = DataApplication.getInstance().deviceInfo.rightVoice;

        leftVoiceView.setProgress(DataApplication.getInstance().deviceInfo.leftVoice);
        rightVoiceView.setProgress(DataApplication.getInstance().deviceInfo.rightVoice);
        View meBtn = findViewById(R.id.meBtn);
        meBtn.setOnClickListener(this);
        // Draws right away from cached DeviceInfo. Fresh values come later from the queries that
        // onResume sends.
        nofiyControlView();
        nodfiyCbcView();
        nodifySPISegment();
        nodifyEnvironmentMode();

        DataApplication application = DataApplication.getInstance();

        // Starts the permission, Bluetooth and scan checks only when a device name is already
        // known.
        if (application.deviceInfo.deviceName != null) {
            sreachDevice(this, false);
        }

        // Marks the listen test as finished for the user saved under USERSAVENAMEKEY, both in
        // preferences and in DeviceInfo.
        String usernameKey = SharedPrefsUtil.getValue(this, "USERSAVENAMEKEY", "");
        SharedPrefsUtil.putValue(this, "DEVICELISTENTESTKEY"+usernameKey,  true);
        application.deviceInfo.isFinishListenTest = true;
        application.isFinishListenActivit = false;
        nodfiyCbcView();

        // Derives the staged mode from the flags in priority order sayControl, then sayEnhance,
        // then isAuto. For example, sayEnhance and isAuto both true gives 1; no flag set gives -1.
        if (application.deviceInfo.sayControl) {
            tempEnvironmentMode = 2;
        } else if (application.deviceInfo.sayEnhance) {
            tempEnvironmentMode = 1;

        } else if (application.deviceInfo.isAuto) {
            tempEnvironmentMode = 0;
        } else {
            tempEnvironmentMode = -1;
        }
        Log.d("BaseActivity", "tempEnvironmentMode: " + tempEnvironmentMode);
    }

    /**
     * Shows the SPI selector only for AID JY-02 at version 504 or higher, AID JY-03 at 357 or
     * higher, or any AID JY-04. For example, a JY-02 at 503 gets GONE.
     */
    private void spiViewAdapt() {
        DeviceInfo deviceInfo = DataApplication.getInstance().deviceInfo;
        spiLayout = findViewById(R.id.spi_layout);
        if (deviceInfo.getDeviceType().equals("AID JY-02") && deviceInfo.getDeviceVersionCode() >= 504) {
            spiLayout.setVisibility(View.VISIBLE);
        } else if (deviceInfo.getDeviceType().equals("AID JY-03") && deviceInfo.getDeviceVersionCode() >= 357) {
            spiLayout.setVisibility(View.VISIBLE);
        } else if (deviceInfo.getDeviceType().equals("AID JY-04")) {
            spiLayout.setVisibility(View.VISIBLE);
        } else {
            spiLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A TWS device shows both sides. Otherwise getIsLeft()==1 shows only the left side and any
     * other value shows only the right. Battery rows become INVISIBLE and keep their space, while
     * volume rows become GONE. This runs again on a CMD_GET_DEVICE_OTA_MSG reply.
     */
    private void twsDeviceAdapt() {
        DataApplication application = DataApplication.getInstance();
        LinearLayout leftCBCLayout = findViewById(R.id.left_cbc);
        LinearLayout rightCBCLayout = findViewById(R.id.right_cbc);
        RelativeLayout leftVoiceLayout = findViewById(R.id.left_voice_layout);
        RelativeLayout rightVoiceLayout = findViewById(R.id.right_voice_layout);
        if (application.deviceInfo.isTws()) {
            leftCBCLayout.setVisibility(View.VISIBLE);
            rightCBCLayout.setVisibility(View.VISIBLE);
            leftVoiceLayout.setVisibility(View.VISIBLE);
            rightVoiceLayout.setVisibility(View.VISIBLE);
        } else {
            if (application.deviceInfo.getIsLeft() == 1) {
                leftCBCLayout.setVisibility(View.VISIBLE);
                rightCBCLayout.setVisibility(View.INVISIBLE);
                leftVoiceLayout.setVisibility(View.VISIBLE);
                rightVoiceLayout.setVisibility(View.GONE);
            } else {
                leftCBCLayout.setVisibility(View.INVISIBLE);
                rightCBCLayout.setVisibility(View.VISIBLE);
                leftVoiceLayout.setVisibility(View.GONE);
                rightVoiceLayout.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Unselected look for a level button: black text and the plain background. deviceBtnChose is
     * its selected counterpart.
     */
    private void deviceBtnNomal(Button btn) {
        btn.setTextColor(getColor(R.color.color_Black));
        btn.setBackgroundResource(R.drawable.home_device_radius);
    }

    private void deviceBtnChose(Button btn) {
        btn.setTextColor(getColor(R.color.colorPrimary));
        btn.setBackgroundResource(R.drawable.home_device_chose_radius);
    }

    /**
     * Keeps the left, right and bottom compound drawables and swaps only the top one for imageId,
     * so the icon and background change together with the selected state.
     */
    private void modeBtnNomal(Button btn, int imageId) {
        btn.setTextColor(getColor(R.color.color_Black));
        Drawable[] drawables = btn.getCompoundDrawables();
        btn.setCompoundDrawablesWithIntrinsicBounds(drawables[0], getDrawable(imageId), drawables[2], drawables[3]);
        btn.setBackgroundResource(R.drawable.home_mode_radius);
    }

    private void modeBtnChose(Button btn, int imageId) {
        btn.setTextColor(getColor(R.color.color_white));
        Drawable[] drawables = btn.getCompoundDrawables();
        btn.setCompoundDrawablesWithIntrinsicBounds(drawables[0], getDrawable(imageId), drawables[2], drawables[3]);
        btn.setBackgroundResource(R.drawable.home_mode_sel_radius);
    }

    /**
     * Redraws both ear percentage labels and bars, the charging icons and the charging case row,
     * all from DeviceInfo.
     */
    private void nodfiyCbcView() {
        DataApplication application = DataApplication.getInstance();
        LinearLayout chargeCaseLayout = findViewById(R.id.charging_box);
        // The "#" pattern prints no decimals and DecimalFormat rounds half-even by default, so
        // 42.5 shows as 42 and 43.5 as 44.
        DecimalFormat df = new DecimalFormat("#");

        float leftCBCNumber = application.deviceInfo.leftCbcNumber;
        float rightCBCNumber = application.deviceInfo.rightCbcNumber;

        String leftCraseNuber = df.format(leftCBCNumber);
        String rightCraseNuber = df.format(rightCBCNumber);

        cbcLeftText.setText(getString(R.string.GlC_cw_J7q_text) + "  " + leftCraseNuber + "%");
        cbcRightText.setText(getString(R.string.KnI_iv_zLp_text) + "  " + rightCraseNuber + "%");

        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) cbcLeftView.getLayoutParams();
        // Bar width grows linearly with the percentage: with cbcWidth 200 and leftCbcNumber 75,
        // width = (int)(200*75/100) = 150. At 0 the bar collapses to width 0.
        linearParams.width = (int) (cbcWidth * leftCBCNumber / 100);
        cbcLeftView.setLayoutParams(linearParams);

        RelativeLayout.LayoutParams rightlinearParams = (RelativeLayout.LayoutParams) cbcRightView.getLayoutParams();
        rightlinearParams.width = (int) (cbcWidth * rightCBCNumber / 100);
        cbcRightView.setLayoutParams(rightlinearParams);

        DeviceInfo deviceInfo = application.deviceInfo;

        // Charging icons switch to INVISIBLE rather than GONE, so the bars next to them do not
        // shift.
        if (deviceInfo.leftCbcCharging) {
            leftChargeImgV.setVisibility(View.VISIBLE);
        } else {
            leftChargeImgV.setVisibility(View.INVISIBLE);
        }
        if (deviceInfo.rightCbcCharging) {
            rightChargeImgV.setVisibility(View.VISIBLE);
        } else {
            rightChargeImgV.setVisibility(View.INVISIBLE);
        }
        // The case row appears only when shouldCheckChargeCase is set and at least one ear reports
        // charging. In every other case it is GONE.
        if (deviceInfo.shouldCheckChargeCase) {
            if (deviceInfo.leftCbcCharging || deviceInfo.rightCbcCharging) {
                chargeCaseLayout.setVisibility(View.VISIBLE);
                // The case percentage is truncated by the int cast, so 59.9 shows as 59, unlike
                // the ear labels, which round.
                chargeCaseText.setText((int) deviceInfo.chargeCaseCbcNumber + "%");
                RelativeLayout.LayoutParams caselinearParams = (RelativeLayout.LayoutParams) chargeCaseView.getLayoutParams();
                // For example, case 60% with cbcWidth 200 gives (int)(60*200/100.0F) = 120.
                caselinearParams.width = (int) (deviceInfo.chargeCaseCbcNumber * cbcWidth / 100.0F);
                chargeCaseView.setLayoutParams(caselinearParams);
                if (deviceInfo.caseCharging) {
                    chargeCaseImgV.setVisibility(View.VISIBLE);
                } else {
                    chargeCaseImgV.setVisibility(View.INVISIBLE);
                }
            } else {
                chargeCaseLayout.setVisibility(View.GONE);
            }
        } else {
            chargeCaseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posts its work to the UI thread, so the hint dialog and the event handlers can call it
     * alike. Mode 0 selects index 1 and mode 2 selects index 0; any other mode leaves the
     * selection as it is.
     */
    private void nodifySPISegment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DataApplication application = DataApplication.getInstance();
                Log.d("BaseActivity", "nodifySPISegment: " + application.deviceInfo.spiMode);

                if (application.deviceInfo.spiMode == 0) {
                    Log.d("BaseActivity", "nodifySPISegment:aaaa ");
                    spiSegmentControl.setSelectedIndex(1);
                } else if (application.deviceInfo.spiMode == 2) {
                    Log.d("BaseActivity", "nodifySPISegment:bbbb ");
                    spiSegmentControl.setSelectedIndex(0);
                }
            }
        });
    }

    /**
     * For each of the four level fields (up, down, clean, control), a value above 0 marks the
     * button as chosen and adds the level to its label; 0 or less restores the plain style and
     * bare label.
     */
    private void nodifyDebugView() {

        DataApplication application = DataApplication.getInstance();
        if (application.deviceInfo.isDeviceUp > 0) {
            deviceBtnChose(upBtn);
            // Non-Chinese order is "<label>-<level word> 2". When Utils.isZH is true the number
            // comes first, as "<label>-2 <level word>".
            String upLabel = getString(R.string.loc_up_text) + "-" + getString(R.string.level) + " " + application.deviceInfo.isDeviceUp;
            if (Utils.isZH(this)) {
                upLabel = getString(R.string.loc_up_text) + "-" + application.deviceInfo.isDeviceUp + " " + getString(R.string.level);
            }
            upBtn.setText(upLabel);
        } else {
            deviceBtnNomal(upBtn);
            String upLabel = getString(R.string.loc_up_text);
            upBtn.setText(upLabel);
        }

        if (application.deviceInfo.isDeviceDown > 0) {
            deviceBtnChose(downBtn);
            String downLabel = getString(R.string.loc_down_text) + "-" + getString(R.string.level) + " " + application.deviceInfo.isDeviceDown;
            if (Utils.isZH(this)) {
                downLabel = getString(R.string.loc_down_text) + "-" + application.deviceInfo.isDeviceDown + " " + getString(R.string.level);
            }
            downBtn.setText(downLabel);

        } else {
            deviceBtnNomal(downBtn);
            String downLabel = getString(R.string.loc_down_text);
            downBtn.setText(downLabel);

        }

        if (application.deviceInfo.isDeviceClean > 0) {
            deviceBtnChose(cleanBtn);
            String cleanLabel = getString(R.string.loc_clean_text) + "-" + getString(R.string.level) + " " + application.deviceInfo.isDeviceClean;
            if (Utils.isZH(this)) {
                cleanLabel = getString(R.string.loc_clean_text) + "-" + application.deviceInfo.isDeviceClean + " " + getString(R.string.level);
            }
            cleanBtn.setText(cleanLabel);
        } else {
            deviceBtnNomal(cleanBtn);
            String cleanLabel = getString(R.string.loc_clean_text);
            cleanBtn.setText(cleanLabel);

        }


        if (application.deviceInfo.isDeviceControl > 0) {
            deviceBtnChose(controlOkBtn);
            String controlLabel = getString(R.string.loc_control_text) + "-" + getString(R.string.level) + " " + application.deviceInfo.isDeviceControl;
            if (Utils.isZH(this)) {
                controlLabel = getString(R.string.loc_control_text) + "-" + application.deviceInfo.isDeviceControl + " " + getString(R.string.level);
            }
            controlOkBtn.setText(controlLabel);
        } else {
            deviceBtnNomal(controlOkBtn);
            String controlLabel = getString(R.string.loc_control_text);
            controlOkBtn.setText(controlLabel);
        }
    }

    /**
     * Styles each of the three mode buttons from its own flag, with no cross-check. Several can
     * look selected if DeviceInfo holds more than one true flag.
     */
    private void nodifyEnvironmentMode() {
        DataApplication application = DataApplication.getInstance();
        if (application.deviceInfo.isAuto) {
            modeBtnChose(autoBtn, R.mipmap.home_control_sel);
        } else {
            modeBtnNomal(autoBtn, R.mipmap.home_control);
        }
        if (application.deviceInfo.sayEnhance) {
            modeBtnChose(sayZqBtn, R.mipmap.home_vsjz_sel);
        } else {
            modeBtnNomal(sayZqBtn, R.mipmap.home_vsjz);
        }
        if (application.deviceInfo.sayControl) {
            modeBtnChose(controlBtn, R.mipmap.home_huisheng_sel);
        } else {
            modeBtnNomal(controlBtn, R.mipmap.home_huisheng);
        }
    }

    private void nofiyControlView() {
        DataApplication application = DataApplication.getInstance();
        // The no-connection overlay is shown whenever isConnected is false, and tapping it opens a
        // connect screen.
        if (application.deviceInfo.isConnected) {
            noConnectView.setVisibility(View.GONE);
        } else {
            noConnectView.setVisibility(View.VISIBLE);
        }

        // Writes into the shared DeviceInfo: auto mode clears sayEnhance and sayControl, so later
        // redraws of the mode buttons show only auto as chosen.
        if (application.deviceInfo.isAuto) {
            application.deviceInfo.sayEnhance = false;
            application.deviceInfo.sayControl = false;
        }

        // vmzs and soudClean control the styles of vbzjBtn and huishengBtn. They are toggled on
        // their own, separately from the environment mode.
        if (application.deviceInfo.vmzs) {
            modeBtnChose(vbzjBtn, R.mipmap.home_vsjz_sel);
        } else {
            modeBtnNomal(vbzjBtn, R.mipmap.home_vsjz);
        }
        if (application.deviceInfo.soudClean) {
            modeBtnChose(huishengBtn, R.mipmap.home_huisheng_sel);
        } else {
            modeBtnNomal(huishengBtn, R.mipmap.home_huisheng);
        }

        nodifyDebugView();

    }

    /**
     * Copies DeviceInfo back into the staged volumes before redrawing, so any staged step that was
     * not committed is discarded.
     */
    private void nodifyVoiceView() {

        DataApplication application = DataApplication.getInstance();
        Log.d("BaseActivity", "deviceInfo.leftVoice: " + application.deviceInfo.leftVoice);
        Log.d("BaseActivity", "deviceInfo.rightVoice: " + application.deviceInfo.rightVoice);

        tempLeftDeviceVolume = DataApplication.getInstance().deviceInfo.leftVoice;
        tempRightDeviceVolume = DataApplication.getInstance().deviceInfo.rightVoice;

        Log.d("BaseActivity", "setProgress: ");
        leftVoiceView.setProgress(DataApplication.getInstance().deviceInfo.leftVoice);
        rightVoiceView.setProgress(DataApplication.getInstance().deviceInfo.rightVoice);
    }

    @Override
    protected void onDestroy() {
        // The receiver field is set to null after unregistering, so a later call skips the
        // unregister.
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        // Closes any open loading dialog so it does not stay tied to the destroyed activity.
        setLoadingViewState(false);
    }

    /**
     * This override does not call super, so the system back action does nothing on this screen.
     * Leaving goes through backBtn.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        Log.d("BaseActivity", "view" + view.getId());
        switch (view.getId()) {
            case R.id.backBtn:
                // The simple variant goes back to SimpleHomePageActivity. Otherwise it goes to
                // HomePageActivity and passes testComplete along only when the launching intent
                // carried it as true.
                if (SharedPrefsUtil.getValue(this, "IS_AID", 0) == 2) {
                    Intent intent = new Intent(this, SimpleHomePageActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    Intent originIntent = getIntent();
                    Intent intent = new Intent(this, HomePageActivity.class);
                    boolean testComplete = originIntent.getBooleanExtra("testComplete", false);
                    Log.d("BaseActivity", "testComplete: " + testComplete);
                    if (testComplete) {
                        intent.putExtra("testComplete", true);
                    }
                    startActivity(intent);
                    finish();
                }

                break;
            case R.id.meBtn:
                // intent is declared in the scope of the whole switch block, so the later cases
                // reuse this variable.
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.noConnectView:
                // Both connect screens get CONNECT_HOME=true; the variant preference chooses which
                // one opens.
                if (SharedPrefsUtil.getValue(this, "IS_AID", 0) == 2) {
                    intent = new Intent(this, SimpleConnectBLEActivity.class);
                    intent.putExtra("CONNECT_HOME", true);
                    startActivity(intent);

                }else {
                    intent = new Intent(this, ConnectBleHintActivity.class);
                    intent.putExtra("CONNECT_HOME", true);
                    startActivity(intent);
                }

                break;
            default:
                // First check: on a TWS device the hint appears only when both ears are out, so
                // with one ear in, taps still go through to the per-side checks below. A single
                // unit checks only its own side.
                boolean showHint = false;
                DataApplication application = DataApplication.getInstance();
                if (application.deviceInfo.isTws()) {
                    if (!application.deviceInfo.leftEarInState && !application.deviceInfo.rightEarInState) {
                        showHint = true;
                    }
                } else {
                    if (application.deviceInfo.getIsLeft() == 1 && !application.deviceInfo.leftEarInState) {
                        showHint = true;
                    } else if (application.deviceInfo.getIsLeft() == 2 && !application.deviceInfo.rightEarInState) {
                        showHint = true;
                    }
                }
                if (showHint) {
                    showhint();
                    return;
                }
                switch (view.getId()) {
                    // Each volume image checks its own ear, then the throttle, then steps the
                    // staged value and clamps it. For example, staged left 0 plus a sub tap gives
                    // -1, which is clamped back to 0 and returns without sending.
                    case R.id.leftSubImage:
                        if (!application.deviceInfo.leftEarInState) {
                            showhint();
                            return;
                        }
                        // The throttle time is stored before the clamp, so a tap that is clamped
                        // away still starts a new 100 ms window.
                        long curTimeStamp = System.currentTimeMillis();
                        if (curTimeStamp - timeStamp <= MIN_TIME_INTERVAL) {
                            return;
                        }
                        timeStamp = curTimeStamp;
                        // Only the staged value changes. DeviceInfo.leftVoice and the seek bar
                        // change when the CMD_SET_DEVICE_VOL reply reports success for the left
                        // side.
                        tempLeftDeviceVolume = --tempLeftDeviceVolume;
                        if (tempLeftDeviceVolume < 0) {
                            tempLeftDeviceVolume = 0;
                            return;
                        }
                        voiceBtnNormalAction();
                        break;
                    case R.id.leftAddImage:
                        if (!application.deviceInfo.leftEarInState) {
                            showhint();
                            return;
                        }
                        curTimeStamp = System.currentTimeMillis();
                        if (curTimeStamp - timeStamp <= MIN_TIME_INTERVAL) {
                            return;
                        }
                        timeStamp = curTimeStamp;
                        // For example, staged left 2 becomes 3, and both staged sides are sent
                        // together. A tap at 4 clamps back to 4 and sends nothing.
                        tempLeftDeviceVolume = ++tempLeftDeviceVolume;
                        if (tempLeftDeviceVolume > MAX_POD_VOICE) {
                            tempLeftDeviceVolume = MAX_POD_VOICE;
                            return;
                        }
                        voiceBtnNormalAction();
                        break;
                    case R.id.rightSubImage:
                        if (!application.deviceInfo.rightEarInState) {
                            showhint();
                            return;
                        }
                        curTimeStamp = System.currentTimeMillis();
                        if (curTimeStamp - timeStamp <= MIN_TIME_INTERVAL) {
                            return;
                        }
                        timeStamp = curTimeStamp;
                        // Same step and clamp as the left side, using tempRightDeviceVolume. A
                        // right-side step still sends the left staged value too.
                        tempRightDeviceVolume = --tempRightDeviceVolume;
                        if (tempRightDeviceVolume < 0) {
                            tempRightDeviceVolume = 0;
                            return;
                        }
                        voiceBtnNormalAction();
                        break;
                    case R.id.rightAddImage:
                        if (!application.deviceInfo.rightEarInState) {
                            showhint();
                            return;
                        }
                        curTimeStamp = System.currentTimeMillis();
                        if (curTimeStamp - timeStamp <= MIN_TIME_INTERVAL) {
                            return;
                        }
                        timeStamp = curTimeStamp;
                        // Right add step. At MAX_POD_VOICE the value is clamped and the method
                        // returns before anything is sent.
                        tempRightDeviceVolume = ++tempRightDeviceVolume;
                        if (tempRightDeviceVolume > MAX_POD_VOICE) {
                            tempRightDeviceVolume = MAX_POD_VOICE;
                            return;
                        }
                        voiceBtnNormalAction();
                        break;
                    default:
                        // Second check for mode and level buttons. Unlike the first check, any TWS
                        // ear being out shows the hint here.
                        boolean infoShow = false;
                        if (application.deviceInfo.isTws()) {
                            if (!application.deviceInfo.leftEarInState || !application.deviceInfo.rightEarInState) {
                                infoShow = true;
                            }
                        } else {
                            if (application.deviceInfo.getIsLeft() == 1 && !application.deviceInfo.leftEarInState) {
                                infoShow = true;
                            } else if (application.deviceInfo.getIsLeft() == 2 && !application.deviceInfo.rightEarInState) {
                                infoShow = true;
                            }
                        }
                        if (infoShow) {
                            showhint();
                            return;
                        }
                        switch (view.getId()) {
                            case R.id.autoBtn:
                                // Tapping the mode that is already active returns without sending
                                // anything.
                                if (application.deviceInfo.isAuto) {
                                    return;
                                }
                                tempEnvironmentMode = 0;
                                boolean hasControl = false;
                                // Only AID JY-02 at version 514 or higher counts as having
                                // device-side auto. For all other devices, choosing auto is
                                // recorded as true under USERSAVEISAUTOKEY.
                                if (application.deviceInfo.getDeviceType().equals("AID JY-02") && application.deviceInfo.getDeviceVersionCode() >= 514) {
                                    hasControl = true;
                                }
                                if (!hasControl) {
                                    SharedPrefsUtil.putValue(this, "USERSAVEISAUTOKEY", true);
                                }


                                sendModeToDevice();
                                break;
                            case R.id.sayZqBtn:
                                if (application.deviceInfo.sayEnhance) {
                                    return;
                                }
                                // On devices without device-side auto, choosing voice enhancement
                                // records false under USERSAVEISAUTOKEY.
                                tempEnvironmentMode = 1;
                                boolean hasControl1 = false;
                                if (application.deviceInfo.getDeviceType().equals("AID JY-02") && application.deviceInfo.getDeviceVersionCode() >= 514) {
                                    hasControl1 = true;
                                }
                                if (!hasControl1) {
                                    SharedPrefsUtil.putValue(this, "USERSAVEISAUTOKEY", false);
                                }
                                sendModeToDevice();
                                break;
                            case R.id.vbzjBtn:
                                // Flips vmzs in DeviceInfo, redraws nothing, and sends the current
                                // staged mode again.
                                application.deviceInfo.vmzs = !application.deviceInfo.vmzs;
                                sendModeToDevice();
                                break;
                            case R.id.controlBtn:
                                if (application.deviceInfo.sayControl) {
                                    return;
                                }
                                // Stages mode 2. Like mode 1, it records false under
                                // USERSAVEISAUTOKEY on devices without device-side auto.
                                tempEnvironmentMode = 2;
                                hasControl1 = false;
                                if (application.deviceInfo.getDeviceType().equals("AID JY-02") && application.deviceInfo.getDeviceVersionCode() >= 514) {
                                    hasControl1 = true;
                                }
                                if (!hasControl1) {
                                    SharedPrefsUtil.putValue(this, "USERSAVEISAUTOKEY", false);
                                }
                                sendModeToDevice();
                                break;

                            case R.id.huishengBtn:
                                // Flips soudClean in DeviceInfo and sends the current staged mode
                                // again. Unlike the environment modes, the reply does not reset
                                // it.
                                application.deviceInfo.soudClean = !application.deviceInfo.soudClean;
                                sendModeToDevice();
                                break;

                            case R.id.upBtn:
                                // showMenu type codes are 4 up, 3 down, 2 clean and 1 control.
                                // showChose maps each code back to its DeviceInfo field.
                                showMenu(4, DataApplication.getInstance().deviceInfo.isDeviceUp);
                                break;
                            case R.id.downBtn:
                                showMenu(3, DataApplication.getInstance().deviceInfo.isDeviceDown);
                                break;
                            case R.id.cleanBtn:
                                showMenu(2, DataApplication.getInstance().deviceInfo.isDeviceClean);
                                break;
                            case R.id.controlOkBtn:
                                showMenu(1, DataApplication.getInstance().deviceInfo.isDeviceControl);
                                break;

                            case R.id.hearingTest:
                                // When disconnected, opens the connect hint with from_home=true.
                                // Otherwise it resets the listen test state below and starts
                                // ListenTestChoseActivity.
                                if (!DataApplication.getInstance().deviceInfo.isConnected) {
                                    Intent i = new Intent(this, ConnectBleHintActivity.class);
                                    i.putExtra("from_home", true);
                                    startActivity(i);
                                } else if (!DataApplication.getInstance().deviceInfo.isConnected) {
                                    Toast.makeText(this, R.string.bluetooth_disconnect, Toast.LENGTH_LONG).show();
                                } else {
                                    // Sets the double-check flag and zeroes the count and state so
                                    // the listen test starts fresh. onResume clears the flag and
                                    // count again.
                                    application.deviceInfo.isBoublecheck = true;
                                    application.deviceInfo.listenTestCount = 0;
                                    application.deviceInfo.isListenCheckState = 0;
                                    intent = new Intent(this, ListenTestChoseActivity.class);
                                    startActivity(intent);
                                }

                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Public entry point for one volume step. It sends both staged volumes in a single command.
     */
    public void voiceBtnNormalAction() {
        sendVolToDevice();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        DataApplication application = DataApplication.getInstance();
        application.deviceInfo.isAuto = checked;
        sendModeToDevice();
    }


    /**
     * Returns true when the package manager finds pkgName. NameNotFoundException is printed and
     * gives false.
     */
    public boolean isPkgInstalled(Context context, String pkgName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        DataApplication application = DataApplication.getInstance();
        // Updates the overlay from the cached connection flag before the queries go out.
        if (application.deviceInfo.isConnected) {
            noConnectView.setVisibility(View.GONE);
        } else {
            noConnectView.setVisibility(View.VISIBLE);
        }

        // Queues seven query calls; sendGetDeviceFittingTimes has an empty body, so six commands
        // are actually sent. Replies come back as InstructionEntity events and redraw the matching
        // views.
        sendCBCToDevice();
        sendGetVol();
        sendCheckInEarToDevice();
        sendGetDebugToDevice();
        sendGetModeToDevice();
        sendGetSPIState();
        sendGetDeviceFittingTimes();
        // Clears the listen test double-check and count each time the screen comes back into view.
        application.deviceInfo.isBoublecheck = false;
        application.deviceInfo.listenTestCount = 0;

        // setLoadingViewState creates a dialog only when none exists, so repeated resumes do not
        // stack dialogs. The dialog closes after 2500 ms whether or not replies have arrived.
        setLoadingViewState(true);
        loadingTimer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the dialog is closed through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingViewState(false);
                    }
                });
            }
        };
        loadingTimer.schedule(mTimerTask, 2500);
    }

    /**
     * Asks for fine location through RxPermissions. The callback ignores the grant result and
     * checks again the location service, coarse location permission and Bluetooth state. If all
     * three pass and a serial code is saved, it posts STOPSCAN and then BACKSCAN on EventBus.
     * Otherwise it reports the first failing check, in the order Bluetooth, permission, location
     * service.
     */
    private void sreachDevice(FragmentActivity activity, boolean isOperate) {
        new RxPermissions(activity).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {

                boolean needLocal = Utils.isLocServiceEnable(activity);
                boolean locationServiceEnable = new RxPermissions(activity).isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
                boolean bleservece = BluetoothAdapter.getDefaultAdapter().isEnabled();
                if (needLocal && locationServiceEnable && bleservece) {

                    DataApplication application = DataApplication.getInstance();
                    // A null or empty deviceSerialCode skips the scan events entirely, even when
                    // every check passed.
                    if (application.deviceInfo.deviceSerialCode != null && application.deviceInfo.deviceSerialCode.length() > 0) {
                        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.BACKSCAN));
                    }

                } else {

                    if (!bleservece) {
                        // On the automatic path (isOperate false) the system enable-Bluetooth
                        // request is launched with request code 1. A user-triggered path only
                        // shows a toast.
                        if (!isOperate) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 1);
                        } else {
                            Toast.makeText(activity, R.string.bluetooth_errorTip_1, Toast.LENGTH_LONG).show();
                        }

                    } else if (!locationServiceEnable) {
                        Toast.makeText(activity, R.string.bluetooth_errorTip_2, Toast.LENGTH_LONG).show();
                    } else if (!needLocal) {
                        // Permission is granted but the location service is off, so it offers to
                        // open location settings.
                        openGPS();
                    } else {
                        Toast.makeText(activity, R.string.bluetooth_errorTip_4, Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

    }

    /**
     * Returns early while a dialog is already showing, so repeated calls never stack dialogs. The
     * dialog cannot be cancelled, and its only button opens location settings with request code
     * 887.
     */
    private void openGPS() {
        if (gpsDialog != null && gpsDialog.isShowing()) {
            return;
        }
        gpsDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.loc_hint)).setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 887);
                dialogInterface.dismiss();
            }
        }).setMessage(getString(R.string.device_open_gps)).create();
        gpsDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 123 is acted on. Both outcomes stamp closeOpenTime and save DeviceInfo
        // through DeviceSharedPreferences: closeDialog is set to 3 when overlay permission is
        // missing and to 0 when it is granted.
        if (requestCode == 123) {
            Boolean isHave = Settings.canDrawOverlays(this);
            if (!isHave) {
                DataApplication application = DataApplication.getInstance();
                DeviceInfo deviceInfo = application.deviceInfo;
                deviceInfo.closeOpenTime = System.currentTimeMillis();
                deviceInfo.closeDialog = 3;
                DeviceSharedPreferences.saveDevice(deviceInfo);
                Toast.makeText(this, "授权失败", Toast.LENGTH_LONG).show();
            } else {
                DataApplication application = DataApplication.getInstance();
                DeviceInfo deviceInfo = application.deviceInfo;
                deviceInfo.closeOpenTime = System.currentTimeMillis();
                deviceInfo.closeDialog = 0;
                DeviceSharedPreferences.saveDevice(deviceInfo);
            }
        } else {
            DataApplication application = DataApplication.getInstance();
            String deviceName = application.deviceInfo.deviceName;
        }
    }

    /**
     * Only ACTION_STATE_CHANGED is handled. The first three states are just logged; STATE_OFF
     * marks the device disconnected and zeroes both ear percentages before redrawing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("BaseActivity", "onReceive---------");
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    /**
                     * STATE_OFF 10
                     * STATE_ON 12
                     * STATE_TURNING_OFF 13
                     * STATE_TURNING_ON 11
                     */
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    // getIntExtra defaults to 0 when the extra is missing, and 0 matches no case,
                    // so nothing happens.
                    switch (blueState) {

                        case BluetoothAdapter.STATE_TURNING_ON:
                            LogUtil.e("onReceive---------STATE_TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogUtil.e("onReceive---------STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogUtil.e("onReceive---------STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            LogUtil.e("onReceive---------STATE_OFF");
                            // Receivers registered without a handler run on the main thread, so
                            // the views are redrawn directly here.
                            DataApplication application = DataApplication.getInstance();
                            application.deviceInfo.isConnected = false;

                            // Zeroing both numbers collapses both bars to width 0 and shows 0% on
                            // the next nodfiyCbcView.
                            application.deviceInfo.leftCbcNumber = 0;
                            application.deviceInfo.rightCbcNumber = 0;
                            nofiyControlView();
                            nodfiyCbcView();
                            break;
                    }
                    break;
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        DataApplication application = DataApplication.getInstance();
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_GET_DEVICE_CBC:
                nodfiyCbcView();
                break;
            case BluetoothConstants.CMD_GET_DEVICE_VOL:
                Log.d("BaseActivity", "CMD_GET_DEVICE_VOL: ");
                nodifyVoiceView();
                break;
            case BluetoothConstants.CMD_SET_DEVICE_VOL:
                Log.d("BaseActivity", "onInstructionEntityEvent: " + ByteUtil.bytesToHex(instructionEntity.getCommandContent()));
                // Content bytes 0 and 1 are the left and right result codes, where 0 means
                // success. For example, staged left 3 and right 2 with reply [0,1] sets leftVoice
                // to 3 and resets right to DeviceInfo.rightVoice. A reply shorter than 2 bytes is
                // ignored.
                if (instructionEntity.getCommandContent().length >= 2) {
                    int isSuccessLeft = instructionEntity.getCommandContent()[0];
                    int isSuccessRight = instructionEntity.getCommandContent()[1];
                    if (isSuccessLeft == 0) {
                        application.deviceInfo.leftVoice = tempLeftDeviceVolume;
                        leftVoiceView.setProgress(DataApplication.getInstance().deviceInfo.leftVoice);
                    } else {
                        tempLeftDeviceVolume = application.deviceInfo.leftVoice;
                    }

                    if (isSuccessRight == 0) {
                        application.deviceInfo.rightVoice = tempRightDeviceVolume;
                        rightVoiceView.setProgress(DataApplication.getInstance().deviceInfo.rightVoice);
                    } else {
                        tempRightDeviceVolume = application.deviceInfo.rightVoice;
                    }

                    // Redraws both bars from DeviceInfo and copies it back into the staged fields,
                    // so both stay in step after a partial failure.
                    nodifyVoiceView();
                }
                break;
            case BluetoothConstants.CMD_GET_DEVICE_MODE:
                nodifyEnvironmentMode();
                break;
            case BluetoothConstants.CMD_SET_DEVICE_MODE:
                // Only a command length of 4 is treated as the set reply. Content byte 0 equal to
                // 0 turns tempEnvironmentMode into exactly one flag; any other value rebuilds the
                // staged mode from the existing flags. For example, staged 1 plus success gives
                // sayEnhance true and the other two false.
                if (instructionEntity.getCommandLength() == 4) {
                    byte responseCode = instructionEntity.getCommandContent()[0];
                    if (responseCode == 0) {
                        application.deviceInfo.sayControl = false;
                        application.deviceInfo.sayEnhance = false;
                        application.deviceInfo.isAuto = false;
                        switch (tempEnvironmentMode) {
                            case 0:
                                application.deviceInfo.isAuto = true;
                                break;
                            case 1:
                                application.deviceInfo.sayEnhance = true;
                                break;
                            case 2:
                                application.deviceInfo.sayControl = true;
                                break;
                            // -1 or any other value leaves all three mode flags false.
                            default:
                        }
                    } else {
                        if (application.deviceInfo.sayControl) {
                            tempEnvironmentMode = 2;
                        } else if (application.deviceInfo.sayEnhance) {
                            tempEnvironmentMode = 1;
                        } else if (application.deviceInfo.isAuto) {
                            tempEnvironmentMode = 0;
                        } else {
                            tempEnvironmentMode = -1;
                        }
                    }
                    nodifyEnvironmentMode();
                } else {
                    int length = instructionEntity.getCommandLength();
                }

                break;
            // Query and set replies both trigger a redraw. For a set, showChose has already
            // written the chosen level into DeviceInfo before sending.
            case BluetoothConstants.CMD_GET_DEVICE_DEBUG:
            case BluetoothConstants.CMD_SET_DEVICE_DEBUG:
                nodifyDebugView();
                break;
            case BluetoothConstants.CMD_GET_DEVICE_OTA_MSG:
                // The device info reply can change isTws or the side, so the panel visibility is
                // worked out again.
                twsDeviceAdapt();
                break;
            case BluetoothConstants.CMD_DEVICE_MEDIA_STREAM:
                DataApplication dataApplication = DataApplication.getInstance();
                // Length 4 is the reply to a set, with the result in content byte 1. Length 6 is
                // the reply to a query, with the current mode in content byte 1. For example, a
                // query reply whose byte 1 is 2 sets spiMode to 2 and selects index 0.
                if (instructionEntity.getCommandLength() == 4) { //response
                    int result = instructionEntity.getCommandContent()[1];
                    if (result == 0) {
                        dataApplication.deviceInfo.spiMode = tempOriginSpiMode;
                    } else {
                        // On failure the segment moves back to the stored mode and the baseline is
                        // reset, so trying the same choice again is sent instead of being skipped.
                        if (dataApplication.deviceInfo.spiMode == 2) {
                            spiSegmentControl.setSelectedIndex(0);
                        } else if (dataApplication.deviceInfo.spiMode == 0) {
                            spiSegmentControl.setSelectedIndex(1);
                        }

                        tempOriginSpiMode = dataApplication.deviceInfo.spiMode;
                        Toast.makeText(this, "SPI模式切换失败", Toast.LENGTH_SHORT).show();
                    }
                } else if(instructionEntity.getCommandLength() == 6) { // check
                    dataApplication.deviceInfo.spiMode = instructionEntity.getCommandContent()[1];
                    tempOriginSpiMode = dataApplication.deviceInfo.spiMode;
                    nodifySPISegment();
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        // DISCONNECTED clears isConnected and redraws the overlay and battery views. CONNECTED
        // only sets the flag and does not redraw.
        switch (event) {
            case DISCONNECTED:
                DataApplication application = DataApplication.getInstance();
                application.deviceInfo.isConnected = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nofiyControlView();
                        nodfiyCbcView();
                    }
                });

                break;
            case CONNECTED:
                application = DataApplication.getInstance();
                application.deviceInfo.isConnected = true;
                break;
        }

    }


    private void sendVolToDevice() {
        // Both staged sides are sent in one command even when only one changed. Values stay in
        // 0..4, so the byte cast keeps them unchanged.
        byte leftVol = (byte) tempLeftDeviceVolume;
        byte rightVol = (byte) tempRightDeviceVolume;


        byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VOL, new byte[]{
                leftVol,
                rightVol
        }).getBuffer();
        BluetoothService.sendData(data);
    }

    private void sendGetVol() {
        // Query commands here carry a single 0x00 payload byte. The reply handler redraws the
        // volume bars.
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_VOL, new byte[]{0x00}).getBuffer();
        BluetoothService.sendData(data);
    }

    private void sendCBCToDevice() {
        // Asks for the percentage levels. The reply is handled by redrawing through nodfiyCbcView.
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_CBC, new byte[]{0x00}).getBuffer();
        BluetoothService.sendData(data);
    }

    private void sendCheckInEarToDevice() {
        // Asks for the ear-in state that the click and segment checks read from DeviceInfo.
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_EAR_IN_CHECK, new byte[]{0x00}).getBuffer();
        BluetoothService.sendData(data);
    }

    /**
     * Encodes tempEnvironmentMode into [isAuto, isVoiceEnhancement, isControl]. Mode 0 on AID
     * JY-02 at 514 or higher gives [1,0,0], and on other devices [0,0,1]; mode 1 gives [0,1,0];
     * mode 2 gives [0,0,1]; -1 gives [0,0,0].
     */
    private void sendModeToDevice() {
        DataApplication application = DataApplication.getInstance();
        byte isAuto = 0;

        if (tempEnvironmentMode == 0) {
            boolean pushAIFuntion = false;

            if (application.deviceInfo.getDeviceType().equals("AID JY-02") && application.deviceInfo.getDeviceVersionCode() >= 514) {
                pushAIFuntion = true;
            }
            if (pushAIFuntion) {
                isAuto = 1;
            } else {
                isAuto = 0;
            }

        } else {
            isAuto = 0;
        }

        byte isVoiceEnhancement = 0;
        byte isControl = 0;

        if (tempEnvironmentMode == 1) {
            isVoiceEnhancement = 1;
        }

        if (tempEnvironmentMode == 2) {
            isControl = 1;
        }

        // Devices without the real AI function emulate auto mode through the third mode byte
        if (tempEnvironmentMode == 0) {
            boolean pushAIFuntion = false;

            if (application.deviceInfo.getDeviceType().equals("AID JY-02") && application.deviceInfo.getDeviceVersionCode() >= 514) {
                pushAIFuntion = true;
            }
            if (!pushAIFuntion) {
                isControl = 1;
            } else {
                isControl = 0;
            }
        }

        byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_MODE, new byte[]{
                isAuto,
                isVoiceEnhancement,
                isControl
        }).getBuffer();
        BluetoothService.sendData(data);
    }

    private void sendGetModeToDevice() {
        // Asks for the current mode flags. The reply redraws the three mode buttons.
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_MODE, new byte[]{0x00}).getBuffer();
        BluetoothService.sendData(data);
    }

    private void sendGetSPIState() {
        // An empty payload makes this the SPI query. The reply is 6 bytes long and carries the
        // current mode.
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_DEVICE_MEDIA_STREAM, new byte[]{}).getBuffer();
        BluetoothService.sendData(data);
    }

    private void sendGetDeviceFittingTimes() {
    }
    /**
     * Sends all four levels from DeviceInfo in the order up, down, clean, control. showChose
     * writes the chosen level into DeviceInfo before calling this.
     */
    private void sendDebugToDevice() {

        DataApplication application = DataApplication.getInstance();

        byte preUp = (byte) application.deviceInfo.isDeviceUp;
        byte preDown = (byte) application.deviceInfo.isDeviceDown;
        byte preClean = (byte) application.deviceInfo.isDeviceClean;
        byte control = (byte) application.deviceInfo.isDeviceControl;

        byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_DEBUG, new byte[]{
                preUp,
                preDown,
                preClean,
                control
        }).getBuffer();
        BluetoothService.sendData(data);
    }

    private void sendGetDebugToDevice() {
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_DEBUG, new byte[]{0x00}).getBuffer();
        BluetoothService.sendData(data);
    }

    /**
     * 注册广播接受者
     */
    private void makeFilter() {
        // Listens only for Bluetooth adapter state changes; mReceiver handles them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    /**
     * When the level is active (>0), a tap turns it off by choosing 0. Otherwise an action sheet
     * offers levels 3, 2 and 1 plus a cancel button, which has no listener and changes nothing.
     */
    private void showMenu(final int type, int level) {
        if (level > 0) {
            showChose(type, 0);
        } else {
            //弹出菜单
            PromptButton promptButton3 = new PromptButton("3 " + getString(R.string.level), new PromptButtonListener() {
                @Override
                public void onClick(PromptButton promptButton) {
                    showChose(type, 3);
                }
            });
            PromptButton promptButton2 = new PromptButton("2 " + getString(R.string.level), new PromptButtonListener() {
                @Override
                public void onClick(PromptButton promptButton) {
                    showChose(type, 2);
                }
            });
            PromptButton promptButton1 = new PromptButton("1 " + getString(R.string.level), new PromptButtonListener() {
                @Override
                public void onClick(PromptButton promptButton) {
                    showChose(type, 1);
                }
            });

            PromptDialog promptDialog = new PromptDialog(this);
            PromptButton cancle = new PromptButton(getString(R.string.loc_cannel), null);
            promptDialog.getAlertDefaultBuilder().textSize(18);

            promptDialog.getAlertDefaultBuilder().textColor(Color.GRAY);
            cancle.setTextColor(Color.parseColor("#0076ff"));

            // The empty title and true argument are passed to showAlertSheet along with cancel and
            // the three level buttons, in the order shown.
            promptDialog.showAlertSheet("", true, cancle, promptButton3, promptButton2, promptButton1);
        }
    }

    /**
     * Writes the level into the DeviceInfo field for the type, then sends all four levels. An
     * unknown type does nothing and sends nothing.
     */
    private void showChose(int type, int level) {
        switch (type) {
            case 1:
                DataApplication application = DataApplication.getInstance();
                application.deviceInfo.isDeviceControl = level;
                sendDebugToDevice();
                break;
            case 2:
                application = DataApplication.getInstance();
                application.deviceInfo.isDeviceClean = level;
                sendDebugToDevice();
                break;
            case 3:
                application = DataApplication.getInstance();
                application.deviceInfo.isDeviceDown = level;
                sendDebugToDevice();
                break;
            case 4:
                application = DataApplication.getInstance();
                application.deviceInfo.isDeviceUp = level;
                sendDebugToDevice();
                break;
        }
    }

    /**
     * Builds a new dialog that cannot be cancelled on every call. Its button runs
     * nodifySPISegment, so after a blocked segment tap the selection shows the stored mode again.
     */
    private void showhint() {

        String showText = "";

        showText = showText + (getString(R.string.loc_peidai_tishi_text));

        AlertDialog hintDialog =  new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(getString(R.string.loc_hint))

                .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        nodifySPISegment();

                    }
                })
                .setMessage(showText).create();
        if(!hintDialog.isShowing()){
            hintDialog.show();
        }
    }

    /**
     * Showing creates a dialog only when none exists. Closing sets the field to null, so the next
     * onResume creates a new one.
     */
    public void setLoadingViewState(boolean state) {
        if (state) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this, getString(R.string.loc_loading));
                loadingDialog.show();
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.close();
                loadingDialog = null;
            }
        }
    }
}
