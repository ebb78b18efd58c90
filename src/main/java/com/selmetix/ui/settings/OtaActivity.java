/*
 * Drives a two-step firmware update of a Bluetooth earphone device: it downloads one or two
 * firmware images over HTTP, then feeds them one at a time to an ABOta engine. During download, a
 * CountDownLatch counts the pending downloads, and a background thread waits on it to dismiss the
 * loading prompt. ABOta reports progress through onStatusChanged and asks for bytes through
 * sendData, which go out via BluetoothService. Device replies arrive as EventBus InstructionEntity
 * events, which are fed back into ABOta. When a middle image exists it is flashed first; after the
 * device reconnects, the target image is flashed.
 */
package com.selmetix.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galvozo.fota.abota.ABOta;
import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.FileUtils;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.ConnectBleHintActivity;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.widget.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * ABOta calls back into this activity in two ways: EventListener for status, TWS, version and
 * channel reports, and SendCallback when it has a data packet ready to go out to the device.
 */
public class OtaActivity extends AppCompatActivity implements ABOta.EventListener, ABOta.SendCallback {

    private ABOta abOta;

    private TextView textInfoText;
    private Button otaStartBtn;
    private View otaIngLay;
    private TextView otaStateText;
    private ImageView otaStateImage;
    private TextView progressText;
    private SeekBar otaSeekBarView;
    /**
     * Set only when the last stage (the target image) completes; the CONNECTED and DISCONNECTED
     * branches of onMessageEvent read it to decide where to navigate.
     */
    private boolean otaFinish = false;
    private boolean middleFinish = false; // 中级升级已完成，重连后进行目标升级
    private LoadingDialog loadingDialog;
    private String FILE_SAVE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/WeiXin/";
    private String downloadFile;
    /**
     * Sized to the number of downloads started in requestData; each download's onSuccess or
     * onError counts it down once, as does a rejected file name.
     */
    private CountDownLatch mCountDownLatch;
    /**
     * Both paths stay null until their download succeeds; updateBtnClick refuses to start while
     * targetFile is null, and a non-null middleFile makes the middle image go first.
     */
    private String targetFile;
    private String middleFile;
    private TextView otaAlertText;
    private PromptDialog promptDialog; // 提示框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        EventBus.getDefault().register(this);
        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (abOta != null && abOta.isUpdating()) {
                    Toast.makeText(OtaActivity.this, getString(R.string.ota_upgrading_alert), Toast.LENGTH_SHORT).show();
                    return;
                }
                finishActivity();
            }
        });
        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.ota_titile));
        textInfoText = findViewById(R.id.textInfoText);
        progressText = findViewById(R.id.progressText);
        otaStateText = findViewById(R.id.otaStateText);
        otaStateImage = findViewById(R.id.otaStateImage);
        otaStartBtn = findViewById(R.id.otaStartBtn);
        otaIngLay = findViewById(R.id.otaIngLay);
        otaSeekBarView = findViewById(R.id.otaSeekBarView);
        otaAlertText = findViewById(R.id.ota_alert_info);

        // Returning true consumes every touch, so the seek bar only shows progress and the user
        // cannot drag it.
        otaSeekBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        otaStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBtnClick();

            }
        });


        // Everything stays hidden until nodifyData or showHintInfo decides what to show.
        otaIngLay.setVisibility(View.INVISIBLE);
        otaStateText.setVisibility(View.INVISIBLE);
        otaStartBtn.setVisibility(View.INVISIBLE);
        textInfoText.setVisibility(View.INVISIBLE);

        BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.MUTCHANGE);
        EventBus.getDefault().post(bluetoothEvent);

        if (DataApplication.getInstance().deviceInfo.hasNewOTAVersion) { // 有新固件版本时下载固件，需要联网
            requestData();

        } else {
            showHintInfo(getString(R.string.loc_device_version_new));
        }
    }

    /**
     * Checks run in order (downloaded file, battery, wearing, connection), and the first failure
     * shows a dialog and stops. Only when all pass does flashing begin.
     */
    private void updateBtnClick() {
        if (targetFile == null) { // 固件未下载完成或下载失败
            showhint(getString(R.string.ota_upgrade_failed));
            return;
        }
        DataApplication dataApplication = DataApplication.getInstance();
        if (dataApplication.deviceInfo.isTws()) {
            // In TWS mode both sides must pass: left at 60 and right at 40 fails, because 40 < 50.
            if (dataApplication.deviceInfo.leftCbcNumber < 50 || dataApplication.deviceInfo.rightCbcNumber < 50) {
               showhint(getString(R.string.ota_battery_fifty_percent));
               return;
            }
            if (!dataApplication.deviceInfo.leftEarInState ||!dataApplication.deviceInfo.rightEarInState){
                showhint(getString(R.string.ota_keep_wearing));
                return;
            }
        } else {
            // Outside TWS mode one side is enough: left at 60 and right at 40 passes, because the
            // && needs both sides to be below 50 to fail.
            if (dataApplication.deviceInfo.leftCbcNumber < 50 && dataApplication.deviceInfo.rightCbcNumber < 50) {
                showhint(getString(R.string.ota_battery_fifty_percent));
                return;
            }
            if (!dataApplication.deviceInfo.leftEarInState && !dataApplication.deviceInfo.rightEarInState){
                showhint(getString(R.string.ota_keep_wearing));
                return;
            }
        }
        // When disconnected, the only button in the dialog closes the whole activity, not just the
        // dialog.
        if (!dataApplication.deviceInfo.isConnected) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.loc_hint))//标题
                    .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {// 设置确定按钮
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishActivity();
                        }
                    })
                    .setMessage(getString(R.string.bluetooth_disconnect)).create();
            alertDialog.show();
            return;
        }
        BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.GETMUT);
        EventBus.getDefault().post(bluetoothEvent);

        otaStateImage.setImageResource(R.mipmap.ota_bg);
        textInfoText.setVisibility(View.INVISIBLE);
        otaStartBtn.setVisibility(View.INVISIBLE);
        otaIngLay.setVisibility(View.VISIBLE);
        // The middle image goes first; the target image is started later from onMessageEvent once
        // the device reconnects.
        if (middleFile != null) {
            selectedFile(middleFile);

        } else {
            selectedFile(targetFile);
        }
    }

    /**
     * A modal dialog whose button has no listener, so pressing it only dismisses the dialog.
     */
    private void showhint(String hint) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)  // 设置点击空白区域是否消失
                .setTitle(getString(R.string.loc_hint))//标题
                .setNegativeButton(getString(R.string.loc_submit), null)
                .setMessage(hint).create();
        alertDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void requestData_origin() {
        DataApplication dataApplication = DataApplication.getInstance();
        downloadFile = downLoadFile(dataApplication.deviceInfo.otaFirmware.getUrl(),
                dataApplication.deviceInfo.otaFirmware.getFileName());
        Log.d("TAG",  "downloadFile: " + downloadFile );
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nodifyData();
            }
        });

        promptDialog = new PromptDialog(this);
        promptDialog .showLoading("\u6b63\u5728\u68c0\u6d4b\u7248\u672c");
    }

    private void requestData() {
        DataApplication dataApplication = DataApplication.getInstance();
        // With both a target and a middle firmware, two downloads run in parallel and the latch
        // starts at 2; otherwise only the target is fetched and the latch starts at 1, so
        // targetFirmware must be set in either case.
        if (dataApplication.deviceInfo.targetFirmware != null && dataApplication.deviceInfo.middleFirmware != null) {
            Log.d("TAG",  "CountDownLatch:2 " );
            mCountDownLatch = new CountDownLatch(2); // 传入任务数
            downloadFile = downLoadFile(dataApplication.deviceInfo.targetFirmware.getUrl(),
                    dataApplication.deviceInfo.targetFirmware.getFileName());

            downloadFile = downLoadFile(dataApplication.deviceInfo.middleFirmware.getUrl(),
                    dataApplication.deviceInfo.middleFirmware.getFileName());
        } else {
            Log.d("TAG",  "CountDownLatch:1 " );
            mCountDownLatch = new CountDownLatch(1); // 传入任务数
            downloadFile = downLoadFile(dataApplication.deviceInfo.targetFirmware.getUrl(),
                    dataApplication.deviceInfo.targetFirmware.getFileName());
        }
        // Runs right away, before any download finishes; the start button shown here still reports
        // failure until targetFile is set.
        nodifyData();
        promptDialog = new PromptDialog(this);
        promptDialog .showLoading("\u6b63\u5728\u68c0\u6d4b\u7248\u672c");
        // Waits off the main thread because await blocks; the dialog is then dismissed on the UI
        // thread and the field is cleared, so it is dismissed only once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mCountDownLatch.await(); // 子线程在这里等待所有下载结束
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (promptDialog != null) {
                                promptDialog.dismiss();
                                promptDialog = null;
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /**
     * 获取保存文件的地址
     */
    public String getSavePath() {
        // Uses the app's own external files directory on SDK levels above Q, and the external
        // storage root on older ones.
        String filepath;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            filepath = DataApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() + File.separator;
        } else {
            filepath = Environment.getExternalStorageDirectory().getPath() + File.separator;
        }

        File file = new File(filepath);
        if (!file.exists()) {
            file.mkdir();
        }

        // mkdir creates a single level, so the parent directory is created first, just above.
        String savePath = filepath + "12";
        file = new File(savePath);
        if (!file.exists()) {
            file.mkdir();
        }
        return savePath;
    }

    /**
     * Starts an asynchronous HTTP GET and returns at once with an empty string. The downloaded
     * path reaches the activity only through targetFile or middleFile, set in onSuccess.
     */
    public String downLoadFile(final String downloadUrl, final String fileName) {
        Log.d("downLoadFile",  "downLoadFile: " );
        DataApplication.getInstance();
        String fileNew = "";
        final String fileUrl = downloadUrl;
        try {

            // Files are saved in the app's internal files directory under the name given by the
            // server-side firmware info.
            final File baseDir = getFilesDir();
            final String outputFile = baseDir + "/" + fileName;

            File file = new File(outputFile);
            // A name such as "../x" resolves outside the base directory and is refused. The latch
            // is still counted down so the waiting thread is not left blocked on a download that
            // never starts.
            if (!isInsideDir(baseDir, file)) {
                Log.d("TAG",  "invalid fileName: " + fileName );
                if (mCountDownLatch != null) {
                    mCountDownLatch.countDown();
                }
                return fileNew;
            }
            // Creates an empty file first; an IOException here is only logged, and the download is
            // still attempted.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            RequestParams entity = new RequestParams(fileUrl);
            Log.d("TAG",  "fileUrl: " + fileUrl );
            Log.d("TAG",  "requestParams: " + entity.toString() );
            Log.d("TAG",  "outputFile: " + outputFile );

            entity.setMultipart(true);
            entity.setSaveFilePath(outputFile);

            // The xUtils callbacks below run later; only onSuccess and onError count down the
            // latch, and cancellation does not.
            x.http().get(entity, new Callback.ProgressCallback<File>() {

                @Override
                public void onWaiting() {
                }

                @Override
                public void onStarted() {
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                }

                @Override
                public void onSuccess(File result) {
                    Log.d("TAG",  "onSuccess11: " );
                    // The result is classified by URL: a match with targetFirmware's URL fills
                    // targetFile, and any other URL is taken to be the middle image.
                    if (fileUrl.equals(DataApplication.getInstance().deviceInfo.targetFirmware.getUrl())) {
                        targetFile = outputFile;
                    } else {
                        middleFile = outputFile;
                    }

                    Log.d("TAG", "\u4e0b\u8f7d\u6210\u529fmiddleFile" + middleFile);
                    Log.d("TAG", "\u4e0b\u8f7d\u6210\u529ftargetFile" + targetFile);
                    // Runs after the path fields are set, so once the latch reaches zero both
                    // fields reflect every successful download.
                    mCountDownLatch.countDown(); // 成功任务数减一

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.d("TAG",  "onError11:" + ex.getMessage());
                    // A failed download leaves its path field null; counting down here lets the
                    // waiting thread finish instead of hanging.
                    mCountDownLatch.countDown(); // 异常也需要减一
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Always empty here, since the real path is stored asynchronously by the callback.
        return fileNew;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix
     * check.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            // The trailing separator stops a sibling such as "files2" from passing as being inside
            // "files".
            String base = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check prevents EventBus from throwing on a second register, since onCreate already
        // registered this activity.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finishActivity may already have unregistered, so the check avoids unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 获取文件名称
     */
    public String getFileName(String url) {
        // Takes the text after the last '/': "a/b/fw.bin" gives "fw.bin", and a string with no '/'
        // is used whole.
        int end = url.lastIndexOf("/");
        String newName;
        if (end < 0) {
            newName = url;
        } else {
            newName = url.substring(end + 1, url.length());
        }

        // "a/b/" gives an empty name and "a/fw.bin?x=1" contains '?', so both get "abc" plus the
        // current time in milliseconds.
        if (TextUtils.isEmpty(newName) || newName.contains("?")) {
            Log.e("", "\u83b7\u53d6\u5230\u7684\u6587\u4ef6\u540d\u4e3a\u7a7a\uff0c\u91cd\u65b0\u547d\u540d\u6587\u4ef6\u3002");
            newName = "abc" + System.currentTimeMillis();
        }

        return newName;
    }

    /**
     * Shows the target firmware's version and the start button when an update is flagged;
     * otherwise it shows the up-to-date message.
     */
    private void nodifyData() {
        DataApplication dataApplication = DataApplication.getInstance();
        if (dataApplication.deviceInfo.hasNewOTAVersion) {
            textInfoText.setText(getString(R.string.ota_new_version) + dataApplication.deviceInfo.targetFirmware.getSoftwareVersion());
            textInfoText.setVisibility(View.VISIBLE);
            otaStartBtn.setVisibility(View.VISIBLE);
        } else {
            showHintInfo(getString(R.string.loc_device_version_new));
        }
    }

    /**
     * Hides the progress area, start button and info text, and leaves only the state text visible.
     */
    private void showHintInfo(String hint) {
        otaIngLay.setVisibility(View.INVISIBLE);
        otaStartBtn.setVisibility(View.INVISIBLE);
        textInfoText.setVisibility(View.INVISIBLE);

        otaStateText.setVisibility(View.VISIBLE);
        otaStateText.setText(hint);
    }

    /**
     * super is not called, so the back key never closes this screen; during an update it only
     * shows a toast.
     */
    @Override
    public void onBackPressed() {
        // 返回键不关闭页面，升级中时给出提示
        if (abOta != null && abOta.isUpdating()) {
            Toast.makeText(this, getString(R.string.ota_upgrading_alert), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 以下是ABOta提供的接口对接，使用UI原有组件，理论上不考虑UI线程阻塞的情况，这里暂不做异步处理。
     */

    private void selectedFile(final String filePath) {
        // A second call, used for the target image after the middle one, first releases the
        // earlier engine so that only one ABOta is live at a time.
        if (abOta != null) {
            abOta.release(); // 释放上一个OTA升级，用于中级升级目标升级的过度操作。
            abOta = null;
        }
        abOta = new ABOta();
        abOta.setEventListener(this);
        abOta.setSendCallback(this);
        // A read failure is rethrown as a RuntimeException, so an unreadable file ends the
        // activity instead of starting an empty update.
        byte[] otaData = new byte[0];
        try {
            otaData = FileUtils.readFile(filePath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Log.d("TAG",  "selectedFile: " + ByteUtil.bytesToHex(otaData)  );

        abOta.setOtaData(otaData);

        // Preparation completes asynchronously; ABOta then reports status 0, and otaReady calls
        // startOTA.
        abOta.prepareToUpdate();

    }

    private void otaReady() {
        Log.e("otaReady", "otaReady");
        abOta.startOTA();
        //在这里启动OTA升级
    }

    private void otaStart() {
        // The isInOTA flag set here is cleared only in otaFinish's last stage.
        Log.e("otaStart", "otaStart");
        //标记正在OTA中
        DataApplication.getInstance().isInOTA = true;
    }

    /**
     * The value of status 2 goes straight to both the seek bar and the label, so 37 shows as
     * "37%".
     */
    private void otaUpdating(int percent) {
        otaSeekBarView.setProgress(percent);
        progressText.setText(percent + "%");
        //percent为升级进度百分比
        //在这里显示升级进度

    }

    private void otaPause() {
        Log.e("otaPause", "otaPause");
        //OTA升级暂停，这里不用处理
    }

    private void otaContinue() {
        Log.e("otaContinue", "otaContinue");
        //OTA升级继续，这里不用处理
    }

    /**
     * Called on each status 5. After the middle image, clearing middleFile and setting
     * middleFinish sends the next CONNECTED event into the target-image branch. After the target
     * image, the success path runs.
     */
    private void otaFinish() {
        if (middleFile != null) { // 进入本地升级下一阶段
            middleFile = null;
            middleFinish = true;
        } else { // 进行本地升级结束
            //OTA升级成功，显示升级成功界面，并提示用户重启。
            otaFinish = true;
            showHintInfo(getString(R.string.ota_success));
            DataApplication dataApplication = DataApplication.getInstance();
            Log.d("TAG", "otaFinish: " );
            dataApplication.deviceInfo.hasNewOTAVersion = false; // 设置为没有新版本
            DataApplication.getInstance().isInOTA = false; // 设置不在OTA中
            // The device info takes the target version and version code, so the app shows the new
            // version without asking the device again.
            dataApplication.deviceInfo.setDeviceVersion(dataApplication.deviceInfo.targetDeviceVersion);
            dataApplication.deviceInfo.setDeviceVersionCode(dataApplication.deviceInfo.targetDeviceVersionCode);
            // Stays open until the next CONNECTED or DISCONNECTED event closes it in
            // onMessageEvent.
            loadingDialog = new LoadingDialog(this, getString(R.string.hint_device_restart));
            loadingDialog.show();
        }

    }

    /**
     * true brings back the start button for another try; false hides it and shows the message.
     * Both current callers pass false.
     */
    private void showErrorView(boolean isDisable, String string) {
        otaStateImage.setImageResource(R.mipmap.ble_connect_error_zh);
        otaIngLay.setVisibility(View.INVISIBLE);

        if (isDisable) { // 可以点击
            otaStartBtn.setVisibility(View.VISIBLE);
            otaStateText.setVisibility(View.INVISIBLE);
        } else {
            otaStartBtn.setVisibility(View.INVISIBLE);
            otaStateText.setVisibility(View.VISIBLE);
            otaStateText.setText(string);
        }
    }

    /**
     * Every error code shows the same message, and the start button stays hidden.
     */
    private void otaStatusFail(int error) {
        //OTA升级失败，显示升级失败界面。
        //error为具体的错误代码，这里不区分。
        String errorString = getString(R.string.ota_upgrade_failed);

        boolean isDisable = false;
        showErrorView(isDisable, errorString);
    }

    /**
     * Status codes 0 to 6 go to one handler each; other values are ignored. The order ABOta
     * reports is ready, start, updating, then finish or fail, with pause and continue possible in
     * between.
     */
    @Override
    public void onStatusChanged(int status, int value) {
        Log.e("onStatusChanged", "status:" + status + ",value:" + value);
        switch (status) {
            case 0: // 准备完成
                otaReady();
                break;
            case 1: // 开始
                otaStart();
                break;
            case 2: // 升级中
                otaUpdating(value);
                break;
            case 3: // 暂停
                otaPause();
                break;
            case 4: // 继续
                otaContinue();
                break;
            case 5: // 完成
                otaFinish();
                // Runs on every status 5, including the end of the middle stage.
                SharedPrefsUtil.putValue(this, "USERSAVESHOWOTA", false);
                break;
            case 6: // 失败
                otaStatusFail(value);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveTwsInfo(boolean isTws, boolean isPaired) {
        // Acts only when the stored device info says TWS; an unpaired report then shows an error
        // with the start button hidden.
        if (DataApplication.getInstance().deviceInfo.isTws()) { // 双机模式
            if (!isPaired) {  //if right tws not connected, prompt to connect
                showErrorView(false, getString(R.string.ota_tws_disconnected));
            }
        }

    }

    @Override
    public void onReceiveVersion(int version) {
        //耳机返回的版本号，这里只做日志输出。
        Log.d("TAG", "version\uff1a" + version);
        // Splits the low 16 bits into four 4-bit fields, from high to low: version 0x1234 gives 1,
        // 2, 3 and 4.
        int hour = version >> 12 & 0xF;
        int min = version >> 8 & 0xf;
        int se = version >> 4 & 0xf;
        int mill = version & 0xf;

        String verinfo = String.format(Locale.getDefault(), "\u7248\u672c\u53f7\uff1a%d.%d.%d.%d", hour, min, se, mill);
        Log.d("TAG", "\u83b7\u53d6\u5230\u56fa\u4ef6\u7248\u672c\u53f7\uff1a" + verinfo);
    }

    @Override
    public void onReceiveChannel(boolean isTws) {
        //这里会返回一个true或者false，来判断左右耳。
    }

    /**
     * Called by ABOta for each packet; the next packet is requested only after the device's
     * SEND_OK reply triggers nextRun.
     */
    @Override
    public void sendData(byte[] data) {
        //这里需要进行升级数据下发
        BluetoothService.sendOtaData(data);
    }

    /**
     * Links device replies to the engine: OTA data replies go to handleData, and
     * send-acknowledgements advance it with nextRun. The null checks drop replies that arrive
     * after release.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_GET_DEVICE_OTA_DATA: {
                Log.d("OtaActivity", "CMD_GET_DEVICE_OTA_DATA");
                if (abOta != null) {
                    abOta.handleData(instructionEntity.getCommandContent());
                }
            }
            break;
            case BluetoothConstants.CMD_GET_DEVICE_OTA_SEND_OK: {// 发送成功，继续再发
                Log.d("OtaActivity", "CMD_GET_DEVICE_OTA_SEND_OK");
                if (abOta != null) {
                    abOta.nextRun();
                }
            }
            break;
        }
    }

    // 监听设备连接状态
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStateEvent(RxBleConnection.RxBleConnectionState event) {
        // No state needs action here; reconnect handling lives in onMessageEvent, which subscribes
        // to the same event type.
        switch (event) {
            case CONNECTED:
                break;
            case CONNECTING:

                break;
            case DISCONNECTED:

                break;
            case DISCONNECTING:

                break;
        }
    }

    /**
     * Releases the engine and unregisters from EventBus before finishing, so no callbacks or
     * events reach a finishing activity.
     */
    private void finishActivity() {
        if (abOta != null) {
            Log.d("TAG", "finishActivity: " );
            abOta.release();
            abOta = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        finish();
    }

    /**
     * Connection changes drive the stages after flashing. A reconnect after the final stage goes
     * home, and a reconnect after the middle stage starts the target image. A disconnect after the
     * final stage asks the user to reconnect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        switch (event) {
            case CONNECTING:
                break;
            case CONNECTED: {
                // The restart dialog opened in otaFinish is closed on either connection outcome.
                if (loadingDialog != null) {
                    loadingDialog.close();
                }
                // The flags clear the back stack, so the new home screen starts a fresh task and
                // this activity is finished as well.
                if (otaFinish) { // 如果 是升级结束
                    Intent intent = new Intent(this, HomePageActivity.class);
                    intent.putExtra("CONNECT_HOME", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finishActivity();
                } else if (middleFinish) { // 中级升级结束后进行目标升级
                    // Cleared at once so that a repeated CONNECTED event does not schedule the
                    // target image twice.
                    middleFinish = false;
                    // About 3000 ms after reconnecting, the target image is loaded on the UI
                    // thread; each timer cancels itself after running once.
                    Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run()
                        {
                            timer.cancel();
                            Log.d("TAG", "run: targetFile");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    selectedFile(targetFile); // 用第二个文件
                                }
                            });
                            // About 3000 ms after the target image is started, the alert text is
                            // replaced, about 6000 ms after the reconnect.
                            Timer timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run()
                                {
                                    timer.cancel();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            otaAlertText.setText(R.string.ota_remove_aid);
                                        }
                                    });
                                }
                            };
                            timer.schedule(timerTask, 3000);
                        }
                    };
                    timer.schedule(timerTask, 3000);


                }


            }
            break;
            case DISCONNECTING:

                break;
            // A disconnect during the middle stage, or outside any update, only closes the loading
            // dialog.
            case DISCONNECTED: {
                if (loadingDialog != null) {
                    loadingDialog.close();
                }
                if (otaFinish) { // 如果 是升级结束

                    // After the final stage, confirming the dialog opens the connect screen in a
                    // fresh task and finishes this activity.
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.loc_hint))//标题
                            .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {// 设置确定按钮
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(OtaActivity.this, ConnectBleHintActivity.class);
                                    intent.putExtra("CONNECT_HOME", true);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finishActivity();
                                }
                            })
                            .setMessage(getString(R.string.ota_success_reconnect)).create();
                    alertDialog.show();
                }
            }
            break;
        }
    }
}
