/*
 * Shows the home screen for a hearing device: the product image and name, battery bars for each
 * ear and the charging case, wear icons, and entry points to listening tests, reports, service,
 * reset and a guidance video. All displayed state comes from the shared DataApplication
 * deviceInfo. It is redrawn on create, on resume, on EventBus events (command replies and
 * connection states) and when the phone's Bluetooth adapter turns off. The reset button sends a
 * device command and relies on the reply event to close its loading dialog. After the first window
 * focus, the installed versionName is compared with a server version, which may show an update
 * popup and a launcher badge. EventBus is registered in onResume, and it is released together with
 * the adapter receiver in onDestroy.
 */
package com.selmetix.ui.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.LogUploadTool;
import com.selmetix.tools.ReportUploadTool;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.tools.UITools;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestChoseActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReportListActivity;
import com.selmetix.ui.other.HomeActivity;
import com.selmetix.ui.other.PlayVideoFullScreenActivity;
import com.selmetix.ui.remote.RemoteActivity;
import com.selmetix.ui.settings.OtaActivity;
import com.selmetix.ui.settings.service.ServiceActivity;
import com.selmetix.ui.settings.service.ServiceEnActivity;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.vo.MediaInfo;
import com.selmetix.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HomePageActivity extends AppCompatActivity {

    /**
     * Mirrors the state last drawn by nofiyBleView. The listen-test buttons read this flag, not
     * deviceInfo.isConnected, to decide whether to send the user to the connection hint page.
     */
    private boolean isBleConnected = false;
    private ImageView ivBlueLogo, ivChain;
    private TextView deviceTypeTxt;
    private TextView tvDisconnectBle, tvListenMatch, tvListenMicroTest, tvListenReport;
    private ImageView btConnectAlert;
    private LinearLayout llConnectView;
    private LinearLayout contactService;
    private RelativeLayout guidance;
    private LinearLayout resetAid;
    private View leftBatteryBg, rightBatteryBg;
    private TextView leftBatteryTxt, rightBatteryTxt;
    private LoadingDialog loadingDialog;
    /**
     * Declared width from the cbc_width view's layout params, read once in initView. nodfiyCbcView
     * treats it as the 100% width of every battery bar, so initView must run before the first bar
     * update.
     */
    private int cbcWidth;
    /**
     * Set asynchronously by requestVedioPage. It stays null when the request fails or returns no
     * media, and then tapping the guidance row does nothing.
     */
    private String videoPath;
    /**
     * versionName from the package manager. getVersionCode fills it just before
     * checkIfVersionUpdata splits it.
     */
    private String localAppVersion;

    /**
     * Guards onWindowFocusChanged so the server version lookup runs at most once per activity
     * instance, however often focus returns.
     */
    private boolean didCheckNewAppVersion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        // Views must be bound, and cbcWidth captured, before twsDeviceAdapt and nodfiyCbcView
        // touch them.
        initView();
        twsDeviceAdapt();
        // The adapter-state receiver registered here stays active until onDestroy.
        initBleEarDeviceReceiver();
        nodfiyCbcView();
        // The report upload tool is set up only when languageAreaType is not 2.
        if(DataApplication.getInstance().languageAreaType==2 || DataApplication.getInstance().languageAreaType==2){

        }else{
            initialUploadTool();
        }
        // The satisfaction prompt after a finished test is offered only when Utils.isZH reports
        // true.
        if(Utils.isZH(this)){
            checkIfNeedRemote();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUploadTool.getInstance().addLog("enter homepage");
        // Registration happens here rather than in onCreate. The isRegistered check stops repeated
        // resumes from registering twice, and the matching unregister is in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Battery, connection and wear views are redrawn on every resume because the shared
        // deviceInfo may have changed while another screen was in front.
        nodfiyCbcView();
        if (DataApplication.getInstance().deviceInfo.isConnected) {
            nofiyBleView(1);
            // The OTA prompt is considered only while a device is connected.
            checkIfNeedOta();
        } else {
            nofiyBleView(0);
        }
        modifyWearStateView();
    }

    private void nofiyBTAlertView() {
        DataApplication application = DataApplication.getInstance();
        if (application.deviceInfo.isConnected) {
            if (application.deviceInfo.getBtConnectState() == 1) {
                ivChain.setVisibility(View.GONE);
            } else {
                // 蓝牙连接断开，或者非mfi连接
                ivChain.setVisibility(View.VISIBLE);
                ivChain.setImageResource(R.mipmap.homepage_error_alert);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 如果验配结果不满意,回显提示中文界面推荐远程验配
    private void checkIfNeedRemote() {
        // The flag comes from the intent that launched this activity, and this method is only
        // called from onCreate.
        Intent intent = getIntent();
        boolean testComplete = intent.getBooleanExtra("testComplete",false);

        Log.d("TAG", "testComplete: "+testComplete);
        if(testComplete){
            DataApplication application = DataApplication.getInstance();
            // The dialog appears only when the device reports language "1"; any other value shows
            // nothing.
            if(application.deviceInfo.getLanguage().equals("1")){
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(application.getString(R.string.loc_hint))
                        .setPositiveButton("去远程验配", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // This refers to the captured launch intent, because the local
                                // Intent declared on the next line is not yet in scope. Clearing
                                // the extra means later getIntent reads see false.
                                intent.putExtra("testComplete",false);
                                Intent intent = new Intent(HomePageActivity.this, RemoteActivity.class);
                                startActivity(intent);
                            }

                        }).setMessage("对您的验配结果是否满意?若对效果不满意,可联系验配师进行远程验配。")
                        .setNegativeButton("满意", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Choosing the satisfied button only clears the flag; no screen is
                                // opened.
                                intent.putExtra("testComplete",false);
                            }

                        }).create();
                dialog.show();
            }
        }
    }

    private void initialUploadTool(){
        // Only the singleton accessor is called; any setup the tool needs happens inside
        // getInstance.
        ReportUploadTool.getInstance();
    }

    private void initView() {
        btConnectAlert = findViewById(R.id.bt_connect_alert);
        // The RESOURCE strategy keeps the transformed alert image in Glide's disk cache, so later
        // loads skip decoding the source again.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(this)
                .load(R.drawable.alert)
                .apply(options)
                .into(btConnectAlert);

        ivBlueLogo = findViewById(R.id.iv_air_pop_img);
        ivChain = findViewById(R.id.iv_air_pop_img_chain);
        tvDisconnectBle = findViewById(R.id.tv_disconnected_ble_text);
        deviceTypeTxt = findViewById(R.id.device_type);

        llConnectView = findViewById(R.id.ll_connected_ble_view);
        tvListenMatch = findViewById(R.id.tv_listen_match_btn);
        tvListenMicroTest = findViewById(R.id.tv_listen_micro_test_btn);
        tvListenReport = findViewById(R.id.tv_listen_report_btn);
        contactService = findViewById(R.id.contact_service);
        guidance = findViewById(R.id.hp_guidance);
        // Outside the Chinese locale the guidance row is hidden and no media request is made, so
        // videoPath stays null.
        if(!Utils.isZH(this)){
            guidance.setVisibility(View.GONE);
        }else{
            //设置使用指引视频
            requestVedioPage();
        }
        guidance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomePageActivity.this, PlayVideoFullScreenActivity.class);
                // The tap is ignored until requestVedioPage has stored a non-empty URL.
                if(videoPath==null || videoPath.length()==0){
                    return;
                }
                intent.putExtra("uriString",videoPath);
                HomePageActivity.this.startActivity(intent);
            }
        });
        // Area type 2 hides the row but keeps its space, even if the locale branch above left it
        // visible.
        if(DataApplication.getInstance().languageAreaType==2){
            guidance.setVisibility(View.INVISIBLE);
        }
        resetAid = findViewById(R.id.reset_aid);
        leftBatteryBg = findViewById(R.id.left_cbc_value);
        rightBatteryBg = findViewById(R.id.right_cbc_value);
        leftBatteryTxt = findViewById(R.id.tv_left_ear_battery);
        rightBatteryTxt = findViewById(R.id.tv_right_ear_battery);
        // The cast requires the cbc_width view to sit inside a RelativeLayout. The value is the
        // declared layout width, not a measured one, since no layout pass has run yet in onCreate.
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) findViewById(R.id.cbc_width).getLayoutParams();
        cbcWidth = linearParams.width;
        Log.d("TAG", "cbcWidth: "+cbcWidth);
        // There are three outcomes. If nothing is shown as connected, the connection hint opens.
        // If the screen says connected but deviceInfo has dropped the link, a toast appears.
        // Otherwise the shared test state is reset and the test chooser opens.
        tvListenMatch.setOnClickListener(v -> {
            if (!isBleConnected) {
                // 没连接真实设备
                Intent intent = new Intent(HomePageActivity.this, ConnectBleHintActivity.class);
                intent.putExtra("from_home", true);
                startActivity(intent);
            } else {
                DataApplication application = DataApplication.getInstance();
                if (!application.deviceInfo.isConnected) {
                    // 明明连接了，却是蓝牙断开，提示去连接助听器蓝牙
                    Toast.makeText(HomePageActivity.this, R.string.bluetooth_disconnect, Toast.LENGTH_LONG).show();
                } else {
                    // These shared fields are read by the test screens: the count restarts at 0
                    // for each new run, and check state 0 selects the recheck mode rather than the
                    // split-frequency mode 1.
                    application.deviceInfo.isBoublecheck = true;
                    application.deviceInfo.listenTestCount = 0;
                    // 复核测试0，分频测试1
                    application.deviceInfo.isListenCheckState = 0;
                    Intent intent = new Intent(HomePageActivity.this, ListenTestChoseActivity.class);
                    startActivity(intent);
                }
            }
        });
        // This button checks only isBleConnected; unlike the match button, it makes no second
        // check of deviceInfo.isConnected.
        tvListenMicroTest.setOnClickListener(v -> {
            if (!isBleConnected) {
                // 没连接真实设备
                Intent intent = new Intent(HomePageActivity.this, ConnectBleHintActivity.class);
                intent.putExtra("from_home", true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(HomePageActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        });

        // Reports open regardless of the connection state.
        tvListenReport.setOnClickListener(v -> {
            Intent intent = new Intent(HomePageActivity.this, ListenTestReportListActivity.class);
            startActivity(intent);
        });

        contactService.setOnClickListener(view -> {
            // languageAreaType 0 opens ServiceActivity; every other value, including 2, opens
            // ServiceEnActivity.
            if (DataApplication.getInstance().languageAreaType == 0) {
                Intent intent = new Intent(HomePageActivity.this, ServiceActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(HomePageActivity.this, ServiceEnActivity.class);
                startActivity(intent);
            }
        });

        resetAid.setOnClickListener(view -> {
            DataApplication application = DataApplication.getInstance();
            // Wear rule: a two-ear device needs both ears in place, and a single device needs at
            // least one. For example, a TWS device with only the left ear in shows the hint and
            // sends nothing.
            if (application.deviceInfo.isTws()) {
                if (!application.deviceInfo.leftEarInState || !application.deviceInfo.rightEarInState) {
                    // 佩戴都不在位置,提示佩戴再操作
                    showhint();
                    return;
                }
            } else {
                if (!application.deviceInfo.leftEarInState && !application.deviceInfo.rightEarInState) {
                    // 佩戴都不在位置,提示佩戴再操作
                    showhint();
                    return;
                }
            }
            // Without a live connection the reset is not offered; the user is sent to the
            // connection hint page instead.
            if (application.deviceInfo.isConnected) {
                AlertDialog dialog = new AlertDialog.Builder(HomePageActivity.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.loc_hint))
                        .setNegativeButton(getString(R.string.loc_cannel), null)
                        .setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingDialog = new LoadingDialog(HomePageActivity.this, getString(R.string.loc_loading));
                                        loadingDialog.show();
                                        // Fallback close: the task first fires after 4000 ms, and
                                        // its first run cancels the timer, so the 1000 ms period
                                        // never repeats. If the device answers sooner,
                                        // onInstructionEntityEvent closes the dialog first.
                                        Timer loadingTimer = new Timer();
                                        TimerTask loadingCloseTask = new TimerTask() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadingTimer.cancel();
                                                        loadingDialog.close();
                                                    }
                                                });
                                            }
                                        };
                                        loadingTimer.schedule(loadingCloseTask, 1000 * 4, 1000);
                                    }
                                });
                                // The reset command carries a one-byte payload of 0x00.
                                // InstructionEntity builds the buffer and BluetoothService sends
                                // it.
                                byte[] data = new InstructionEntity(BluetoothConstants.CMD_DEVICE_REST, new byte[]{0x00}).getBuffer();
                                // 发送命令到蓝牙
                                BluetoothService.sendData(data);
                            }
                        })
                        .setMessage(R.string.loc_chongzhi_1).create();
                dialog.show();
            } else {
                // 没有连接真实设备，点击跳转到连接助听器页面
                Intent intent = new Intent(HomePageActivity.this, ConnectBleHintActivity.class);
                intent.putExtra("from_home", true);
                startActivity(intent);
            }
        });

        // 根据当前连接状态刷新界面
        if (DataApplication.getInstance().deviceInfo.isConnected) {
            nofiyBleView(1);
        } else {
            nofiyBleView(0);
        }

        tvDisconnectBle.setOnClickListener(view -> {
            Intent intent = new Intent(HomePageActivity.this, ConnectBleHintActivity.class);
            intent.putExtra("from_home", true);
            startActivity(intent);
        });
        // Taps on the product image do something only while deviceInfo reports the device
        // disconnected.
        ivBlueLogo.setOnClickListener(view -> {
            Intent intent;
            if (!DataApplication.getInstance().deviceInfo.isConnected) { // 断开
                intent = new Intent(HomePageActivity.this, ConnectBleHintActivity.class);
                intent.putExtra("from_home", true);
                startActivity(intent);
            }
        });
        // Whenever the chain icon is visible, tapping it opens the connection hint page to
        // reconnect.
        ivChain.setOnClickListener(view -> {
            // 点击需要重新连接助听器
            Intent intent;
            intent = new Intent(HomePageActivity.this, ConnectBleHintActivity.class);
            intent.putExtra("from_home", true);
            startActivity(intent);
        });
    }

    /**
     * With getIsLeft 1 only the left bar stays, and with 2 only the right. Any other value hides
     * the left bar and makes the right one INVISIBLE, so neither shows but the right keeps its
     * space. The method runs again on CMD_GET_DEVICE_OTA_MSG events so the layout follows the
     * newest deviceInfo.
     */
    private void twsDeviceAdapt() {
        DataApplication application = DataApplication.getInstance();
        LinearLayout leftCBCLayout = findViewById(R.id.left_cbc);
        LinearLayout rightCBCLayout = findViewById(R.id.right_cbc);
        if (application.deviceInfo.isTws()) {
            leftCBCLayout.setVisibility(View.VISIBLE);
            rightCBCLayout.setVisibility(View.VISIBLE);
        } else {
            if (application.deviceInfo.getIsLeft() == 1) { // 左耳
                leftCBCLayout.setVisibility(View.VISIBLE);
                rightCBCLayout.setVisibility(View.GONE);
            } else if (application.deviceInfo.getIsLeft() == 2) { // 右耳
                leftCBCLayout.setVisibility(View.GONE);
                rightCBCLayout.setVisibility(View.VISIBLE);
            } else {
                leftCBCLayout.setVisibility(View.GONE);
                rightCBCLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Redraws both ear bars and the optional case bar from the shared deviceInfo. Percentages
     * scale cbcWidth linearly: with cbcWidth 300 and left 45, the bar is 300 * 45 / 100 = 135 px
     * wide.
     */
    private void nodfiyCbcView() {
        DataApplication application = DataApplication.getInstance();
        // The pattern "#" prints no decimals, and DecimalFormat rounds HALF_EVEN, so 67.6 shows as
        // 68 and 44.5 as 44.
        DecimalFormat df = new DecimalFormat("#");
        float left = application.deviceInfo.leftCbcNumber;
        float right = application.deviceInfo.rightCbcNumber;
        Log.d("TAG", "left:"+left+"right:"+right);
        String leftCbcNumber = df.format(left);
        String rightCbcNumber = df.format(right);
        Log.d("TAG", "leftCbcNumber:"+leftCbcNumber+"rightCbcNumber:"+rightCbcNumber);
        leftBatteryTxt.setText(getString(R.string.GlC_cw_J7q_text)+"  " + leftCbcNumber + "%");
        rightBatteryTxt.setText(getString(R.string.KnI_iv_zLp_text)+"  " + rightCbcNumber + "%");
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) leftBatteryBg.getLayoutParams();
        // The product is computed in float and then truncated: 300 * 33.3 / 100 = 99.9 becomes 99.
        linearParams.width = (int) (cbcWidth * left / 100);
        leftBatteryBg.setLayoutParams(linearParams);
        RelativeLayout.LayoutParams rightLinearParams = (RelativeLayout.LayoutParams) rightBatteryBg.getLayoutParams();
        rightLinearParams.width = (int) (cbcWidth * right / 100);
        rightBatteryBg.setLayoutParams(rightLinearParams);
        ImageView leftChargeImgV = findViewById(R.id.left_cbc_charging);
        ImageView rightChargeImgV = findViewById(R.id.right_cbc_charging);
        DeviceInfo deviceInfo = application.deviceInfo;
        if (deviceInfo.leftCbcCharging) {
            leftChargeImgV.setVisibility(View.VISIBLE);
        } else {
            leftChargeImgV.setVisibility(View.GONE);
        }
        if (deviceInfo.rightCbcCharging) {
            rightChargeImgV.setVisibility(View.VISIBLE);
        } else {
            rightChargeImgV.setVisibility(View.GONE);
        }

        LinearLayout chargeCaseLayout = findViewById(R.id.charging_box);
        TextView chargeCaseText = findViewById(R.id.charging_case_view_text);
        View chargeCaseView = findViewById(R.id.charging_case_view);
        // The case row shows only when shouldCheckChargeCase is set and at least one ear reports
        // charging; every other combination hides it.
        if (deviceInfo.shouldCheckChargeCase) {
            ImageView chargeCaseCharging = findViewById(R.id.case_charging);
            if (deviceInfo.leftCbcCharging || deviceInfo.rightCbcCharging) {
                chargeCaseLayout.setVisibility(View.VISIBLE);
                // The case text truncates with an int cast, unlike the ear labels, so 67.6 shows
                // as 67 here.
                chargeCaseText.setText((int)deviceInfo.chargeCaseCbcNumber + "%");
                RelativeLayout.LayoutParams caselinearParams = (RelativeLayout.LayoutParams) chargeCaseView.getLayoutParams();
                // Uses the same scaling as the ear bars, with cbcWidth as the full width.
                caselinearParams.width = (int) (deviceInfo.chargeCaseCbcNumber * cbcWidth / 100);
                chargeCaseView.setLayoutParams(caselinearParams);
                if (deviceInfo.caseCharging) {
                    chargeCaseCharging.setVisibility(View.VISIBLE);
                } else {
                    chargeCaseCharging.setVisibility(View.GONE);
                }
            } else {
                chargeCaseLayout.setVisibility(View.GONE);
            }
        } else {
            chargeCaseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 注册本机蓝牙状态广播接收者
     */
    private void initBleEarDeviceReceiver() {
        // Only the phone adapter's on and off changes come through this receiver; the hearing
        // device's connection changes arrive through EventBus.
        IntentFilter filter = new IntentFilter();
        // 本机的蓝牙状态广播
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bleDeviceReceiver, filter);
    }

    /**
     * 手机连接助听器的情况通知界面呈现
     *
     * @param stateCode 0 断开，1 连接上
     */
    private void nofiyBleView(int stateCode) {
        // Any stateCode other than 1 is handled as disconnected. Both branches pick the display
        // name from the device type string in the same way, and a null or unmatched type falls
        // back to the name used for the second checked type.
        DataApplication application = DataApplication.getInstance();
        if (stateCode == 1) {
            // 连接上
            tvDisconnectBle.setVisibility(View.GONE);
            llConnectView.setVisibility(View.VISIBLE);
            // Passing false selects the normal product image; the disconnected branch passes true
            // to pick the _closed variant.
            setProductImage(application.deviceInfo.getDeviceType(), application.deviceInfo.getColor(), false);

            if(application.deviceInfo.getDeviceType() != null){
                if(application.deviceInfo.getDeviceType().equals("AID JY-03")){
                    deviceTypeTxt.setText("Sonora Air");
                }else if(application.deviceInfo.getDeviceType().equals("AID JY-02")){
                    deviceTypeTxt.setText("Sonora Real");
                }else if(application.deviceInfo.getDeviceType().equals("AID JY-04")){
                    deviceTypeTxt.setText("Sonora Free");
                }else{
                    deviceTypeTxt.setText("Sonora Real");
                }
            }else{
                deviceTypeTxt.setText("Sonora Real");
            }

            ivChain.setVisibility(View.GONE);
            // This flag, not deviceInfo, gates the listen buttons, so both branches must set it.
            isBleConnected = true;
        } else {
            // 断开
            tvDisconnectBle.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the connected panel's space so the layout does not shift on
            // disconnect.
            llConnectView.setVisibility(View.INVISIBLE);
            setProductImage(application.deviceInfo.getDeviceType(), application.deviceInfo.getColor(), true);


            if(application.deviceInfo.getDeviceType() != null){
                if(application.deviceInfo.getDeviceType().equals("AID JY-03")){
                    deviceTypeTxt.setText("Sonora Air");
                }else if(application.deviceInfo.getDeviceType().equals("AID JY-02")){
                    deviceTypeTxt.setText("Sonora Real");
                }else if(application.deviceInfo.getDeviceType().equals("AID JY-04")){
                    deviceTypeTxt.setText("Sonora Free");
                }else{
                    deviceTypeTxt.setText("Sonora Real");
                }
            }else{
                deviceTypeTxt.setText("Sonora Real");
            }
            // When disconnected, the chain icon becomes a reconnect badge that opens the hint page
            // when tapped.
            ivChain.setImageResource(R.mipmap.ble_reconnect);
            ivChain.setVisibility(View.VISIBLE);
            isBleConnected = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bleDeviceReceiver is set to null after unregistering, so this block runs at most once.
        // The EventBus unregister sits inside the same check.
        if (bleDeviceReceiver != null) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            unregisterReceiver(bleDeviceReceiver);
            bleDeviceReceiver = null;
        }
    }

    /**
     * 本机蓝牙开关状态广播处理
     */
    private BroadcastReceiver bleDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_STATE_CHANGED is registered; the default branch covers anything else.
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE reads as 0, which matches none of the adapter state
                    // constants and falls to the default branch.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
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
                            // Turning the adapter off marks the device disconnected and zeroes
                            // both battery levels. These fields must change before the redraw, so
                            // the bars collapse to zero width and the labels show 0%.
                            DataApplication dataApp = DataApplication.getInstance();
                            dataApp.deviceInfo.isConnected = false;
                            dataApp.deviceInfo.leftCbcNumber = 0;
                            dataApp.deviceInfo.rightCbcNumber = 0;
                            nofiyBleView(0);
                            nodfiyCbcView();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Back sends the whole task to the background instead of finishing this screen, so the home
     * page stays alive; other keys follow the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听手机返回按键，返回为true时不回退
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * EventBus delivers every posted InstructionEntity here on the main thread, and the command
     * code selects which part of the screen to redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_GET_DEVICE_CBC:
                nodfiyCbcView();
                break;
            case BluetoothConstants.CMD_EAR_IN_CHECK:
                // 入耳检测
                Log.d("BluetoothConstants", "CMD_EAR_IN_CHECK:");
                // An ear-in report redraws the view in its connected state before the wear icons
                // are updated.
                nofiyBleView(1);
                modifyWearStateView();
                break;
            case BluetoothConstants.CMD_DEVICE_REST:
                DataApplication application = DataApplication.getInstance();
                // 重置助听器，重新读取版本信息
                application.deviceInfo.leftDeviceCheckVersion = 0;
                application.deviceInfo.rightDeviceCheckVersion = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closes the loading dialog shown by the reset confirmation, ahead of its
                        // 4 s timer, then confirms the reset with a toast.
                        loadingDialog.close();
                        Toast.makeText(HomePageActivity.this, getString(R.string.report_aid_reset), Toast.LENGTH_SHORT).show();
                    }
                });
                break;
             case BluetoothConstants.CMD_GET_DEVICE_OTA_MSG:
                  // OTA info refreshes the left and right bar layout from deviceInfo.
                  twsDeviceAdapt();
                  break;
            default:
                break;
        }
    }

    // 修改左右耳佩戴状态
    private void modifyWearStateView() {

        // Each ear's wear icon is visible exactly when its in-ear flag is true; otherwise GONE
        // removes it from the layout.
        ImageView leftWearState = findViewById(R.id.left_ear_wear);
        ImageView rightWearState = findViewById(R.id.right_ear_wear);
        DataApplication application = DataApplication.getInstance();
        if (application.deviceInfo.leftEarInState) {
            leftWearState.setVisibility(View.VISIBLE);
        } else {
            leftWearState.setVisibility(View.GONE);
        }

        if (application.deviceInfo.rightEarInState) {
            rightWearState.setVisibility(View.VISIBLE);
        } else {
            rightWearState.setVisibility(View.GONE);
        }
    }


    // 检查是否有版本更新
    public void checkIfVersionUpdata(){

        // The endpoint can be overridden through the selmetix.version.url system property;
        // otherwise the built-in default is used.
        String url = System.getProperty("selmetix.version.url", "http://hn216.api.yesapi.cn/?s=App.Table.Get&return_data=0&model_name=APP&id=1&app_key=YOUR_APP_KEY&sign=YOUR_SIGN");
        RequestParams params = new RequestParams(url);
        params.setAsJsonContent(true);
        // 设置请求头
        params.addHeader("Connection","close");
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.d("",result);

                if(!TextUtils.isEmpty(result)){
                    try {

                        JSONObject jsonObject = new JSONObject(result);
                        // The version fields sit two levels down, under data and then data again.
                        // If either level is missing, a JSONException is thrown and the check ends
                        // silently in the empty catch.
                        JSONObject jsonData = jsonObject.getJSONObject("data").getJSONObject("data");
                        // Versions compare part by part as numbers, a missing part counting as
                        // 0, so "2.0" is newer than "1.9.1".
                        String[] localParts = localAppVersion.split("\\.");
                        String[] androidParts = jsonData.get("version_web").toString().split("\\.");
                        int newer = 0;
                        // Example: local 1.2 against server 1.10 compares 1 with 1, then 10 with
                        // 2, giving newer = 1. The loop stops at the first unequal part.
                        for (int i = 0; newer == 0 && i < Math.max(localParts.length, androidParts.length); i++) {
                            newer = Integer.compare(i < androidParts.length ? Integer.parseInt(androidParts[i]) : 0,
                                    i < localParts.length ? Integer.parseInt(localParts[i]) : 0);
                        }
                        // isImportant 0:否  1:是
                        Integer isImportantUpdata = Integer.parseInt(jsonData.get("isImportant_web").toString());
                        // The prompt and the launcher badge appear only when the server marks the
                        // release as important (1) and its version is newer. Any other result
                        // clears the badge.
                        if(isImportantUpdata == 1 && newer > 0){

                            Log.d("Update!!!!","onSuccess: ");

                            // 本地版本信息与Android版本信息做比较
                            showAppUpdateView();
                            // A badge count of 1 marks the pending update on the launcher icon,
                            // where the launcher supports ShortcutBadger.
                            int badgeCount = 1;
                            ShortcutBadger.applyCount(HomePageActivity.this, badgeCount);
                        } else {
                            ShortcutBadger.removeCount(HomePageActivity.this);
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            // Network errors, cancellation and completion are ignored, and the badge keeps
            // whatever state it had.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }

    // 获取本地的版本信息
    public void getVersionCode(Context context){
        // 获取版本号名字
        PackageManager manager = context.getPackageManager();
        // versionName must be stored before checkIfVersionUpdata runs, because the comparison
        // splits localAppVersion. If the package lookup fails, no check is made.
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),0);
            localAppVersion = info.versionName;
            checkIfVersionUpdata();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * EventBus calls every subscriber method for an event type, so this method and
     * onConnectionStateEvent both run for each connection state event. This one only redraws and
     * leaves deviceInfo.isConnected alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        switch (event) {
            case CONNECTED: // 连接上特征服务，提示可以用了
                nofiyBleView(1);
                nodfiyCbcView();
                break;
            case DISCONNECTED:
                nofiyBleView(0);
                nodfiyCbcView();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the wear hint with a single button that just dismisses it. setCancelable(false) stops
     * back or an outside tap from closing it.
     */
    private void showhint() {
        String hint = "";
        hint += getString(R.string.loc_peidai_tishi_text);
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.loc_hint)).
                setNegativeButton(getString(R.string.loc_submit), null).setMessage(
                hint)
                .create();
        if (!dialog.isShowing())
            dialog.show();

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStateEvent(RxBleConnection.RxBleConnectionState event) {
        // Unlike onMessageEvent, this updates the shared deviceInfo.isConnected before redrawing,
        // so later reads by the listen buttons, the reset button and onResume see the new state.
        switch (event) {
            // 连接特征值服务
            case CONNECTED:
                Log.d("Homepage", "onConnectionStateEvent: CONNECTED");
                DataApplication.getInstance().deviceInfo.isConnected = true;
                nofiyBleView(1);
                nodfiyCbcView();
                break;
            case DISCONNECTED:
                Log.d("Homepage", "onConnectionStateEvent: DISCONNECTED");
                DataApplication.getInstance().deviceInfo.isConnected = false;
                 // The method already runs on the main thread, so runOnUiThread executes this
                 // block at once, before the toast appears.
                 runOnUiThread(() -> {
                            nofiyBleView(0);
                            nodfiyCbcView();
                        });
                Toast.makeText(this, R.string.bluetooth_disconnect, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }


    private void checkIfNeedOta() {
        // 读取缓存OTA
        boolean didShowOTAView = SharedPrefsUtil.getValue(this, "USERSAVESHOWOTA", false);
        if (didShowOTAView) {
            return;
        }
        DataApplication application = DataApplication.getInstance();
        Log.d("TAG", "checkIfNeedOta: "+application.deviceInfo.hasNewOTAVersion);
        // hasNewOTAVersion is read from the shared deviceInfo. When it is false, nothing is shown
        // and the stored flag stays untouched.
        if (application.deviceInfo.hasNewOTAVersion) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(HomePageActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.ota_new_version))
                            .setPositiveButton(getString(R.string.ota_to_page), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 设置跳过OTA
                                    SharedPrefsUtil.putValue(HomePageActivity.this, "USERSAVESHOWOTA", true);
                                    Intent intent = new Intent(HomePageActivity.this, OtaActivity.class);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(getString(R.string.ota_no_yet), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPrefsUtil.putValue(HomePageActivity.this, "USERSAVESHOWOTA", true);
                                }
                            }).setMessage(getString(R.string.ota_new_version_msg))
                            .create();
                    dialog.show();
                }
            });

        }
    }

    /**
     * Builds a mipmap name from a base chosen by device type, then the color, then _closed when
     * disconnected. For example, base B with color blue while disconnected gives B_blue_closed.
     */
    private void setProductImage(String deviceType, String color, boolean isClosed) {
        String iamgeName;
        switch (deviceType) {
            case "AID JY-02":
                iamgeName = "jiuyee_real";
                break;
            case "AID JY-03":
                iamgeName = "jiuyee_air";
                break;
            case "AID JY-04":
                iamgeName = "jiuyee_free";
                break;
            default:
                iamgeName = "jiuyee_real";
                break;
        }
        iamgeName = iamgeName + "_" + color;
        if (isClosed) {
            iamgeName = iamgeName + "_closed";
        }
        Log.d("imageName", "name" + iamgeName);
        // getIdentifier returns 0 when no mipmap has that name, and the current image is then
        // kept.
        int imageResID = getResource(iamgeName);
        if (imageResID != 0) {
            ivBlueLogo.setImageResource(imageResID);
        }
    }

    public int getResource(String strName) {
        // Looks the name up as a string among the mipmap resources of this app's package.
        Context ctx = getBaseContext();
        return getResources().getIdentifier(strName,"mipmap", ctx.getPackageName());
    }

    /**
     * Posts the base request JSON plus a deviceType field. On a RET_OK reply, the first media
     * item's url becomes videoPath, set on the UI thread. An empty data list, a non-OK code or a
     * failed request leaves videoPath unchanged.
     */
    private void requestVedioPage() {
        String uri = "/client/media/queryMedia";
        JSONObject js_request = UITools.getResquestBaseJson();
        try {
            js_request.put("deviceType", "JY-02-use");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams params = UITools.getRequestParams(uri);
        params.setBodyContent(js_request.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("",result);
                if (!TextUtils.isEmpty(result)) {
                    Gson gson = new Gson();
                    MediaInfo info = gson.fromJson(result, MediaInfo.class);
                    if (info.getCode() == HandRehabDefine.RET_OK) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (info.getData().size() > 0) {
                                    MediaInfo.MediaObject mediaObject = info.getData().get(0);
                                    HomePageActivity.this.videoPath = mediaObject.url;
                                }
                            }
                        });

                    }

                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void showAppUpdateView(){
        // The popup is 50 px narrower than the screen and wraps its content's height. It is
        // centered over the decor view with a mask view behind it, and outside touches do not
        // dismiss it. The cancel icon closes it and hides the mask again.
        PopupWindow popupWindow = new PopupWindow(this);
        View inflate = LayoutInflater.from(this).inflate(R.layout.view_new_app_version, null);
        popupWindow.setContentView(inflate);
        //屏幕的宽度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        popupWindow.setWidth(screenWidth-50);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);

        popupWindow.setAnimationStyle(0);
        popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.app_new_version_popup_window,null));
        popupWindow.setOutsideTouchable(false);
        // 弹出窗口被关闭时回调
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        ImageView cancelBtn = inflate.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                findViewById(R.id.mask_view).setVisibility(View.GONE);
            }
        });
        // The update button opens the download page but leaves the popup open.
        Button update = inflate.findViewById(R.id.update_btn);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openWebUpdatePage();
            }
        });

        boolean showing = popupWindow.isShowing();
        // Nothing is shown if the activity is already finishing; otherwise the popup and its mask
        // appear together.
        if(!showing && !this.isFinishing()){
            int offsetX = (screenWidth-inflate.getWidth())/2;
            int offsetY = (screenHeight-inflate.getHeight())/2;
            // 设置 PopupWindow 位置
            View parentView = getWindow().getDecorView();
            popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
            View maskView = findViewById(R.id.mask_view);
            maskView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The download page is chosen by locale: one address when Utils.isZH is true, another for
     * everything else.
     */
    private void openWebUpdatePage(){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url;
        if(Utils.isZH(this)){
            content_url = Uri.parse("https://www.vendor-site.example/app/download.html");
        }else{
           content_url = Uri.parse("https://www.vendor-global.example/app_en/download.html");
        }
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("TAG", "onWindowFocusChanged: ");
        super.onWindowFocusChanged(hasFocus);
        // Starting the check here, after the window has focus, means the decor view is attached
        // when showAppUpdateView calls showAtLocation.
        if(hasFocus){
            if(!didCheckNewAppVersion){
                didCheckNewAppVersion = true;
                getVersionCode(this);
            }
        }
    }

    /**
     * Tries the store app first by pinning the intent to the Play Store package. If starting it
     * throws, for example because that app is not installed, the same listing opens as a web page.
     */
    public static void openGooglePlay(Context context){
        String playPackage = "com.android.vending";
        try {
            String currentPackageName = context.getPackageName();
            if (currentPackageName != null) {
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intent = new Intent("android.intent.action.VIEW",
                        uri);
                intent.setPackage(playPackage);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id="
                            + context.getPackageName());
            Intent webIntent = new Intent("android.intent.action.VIEW", webUri);
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        }
    }

    /**
     * Works like openGooglePlay, but the caller supplies the store package and there is no web
     * fallback; a failure is only printed.
     */
    public static void openMarket(Context context, String playPackage) {
        try {
            String currentPackageName = context.getPackageName();
            if (currentPackageName != null) {
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intent = new Intent("android.intent.action.VIEW",
                        uri);
                intent.setPackage(playPackage);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
