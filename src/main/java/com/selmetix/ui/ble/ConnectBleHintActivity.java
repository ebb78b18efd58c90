/*
 * Shows the pre-connection hint screen: a connect button that leads to AddAirPodsActivity, an
 * optional back button, and a wear-intro image that opens a full-screen video once its address has
 * been fetched. onCreate wires the views from the launching intent's extras. It then asks the
 * system to turn Bluetooth on if it is off, going through the runtime Bluetooth permissions on
 * Android 12 and later. Each onResume posts a media query whose reply fills videoPath. That field
 * is the one piece of state shared between the network callback and the image's click handler, so
 * until a reply arrives, taps on the image open nothing.
 */
package com.selmetix.ui.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.LogUploadTool;
import com.selmetix.tools.UITools;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.AddAirPodsActivity;
import com.selmetix.ui.other.PlayVideoFullScreenActivity;
import com.selmetix.vo.MediaInfo;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ConnectBleHintActivity extends AppCompatActivity {
    /**
     * Read from the "from_home" extra; the on-screen back arrow is shown only when this is true.
     */
    private boolean fromHome = false;
    /**
     * Read from the "CONNECT_HOME" extra and passed on to AddAirPodsActivity only when true.
     */
    private boolean isConnectHome;
    /**
     * First media URL from the latest successful query; null until then, and kept as is when a
     * reply has no items.
     */
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_ble_hint);

        fromHome = getIntent().getBooleanExtra("from_home", false);
        isConnectHome = getIntent().getBooleanExtra("CONNECT_HOME", false);

        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (fromHome) {
            backBtn.setVisibility(View.VISIBLE);
        } else {
            backBtn.setVisibility(View.GONE);
        }

        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_ready_text));

        Button connectBtn = findViewById(R.id.connectBtn);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConnectBleHintActivity.this, AddAirPodsActivity.class);
                // When the flag is off, the extra is left out rather than sent as false.
                if (isConnectHome) {
                    intent.putExtra("CONNECT_HOME", true);
                }
                startActivity(intent);
            }
        });

        ImageView playerButton = findViewById(R.id.player_view);

        // Picks the Chinese or English wear-intro picture by the app's language check.
        if (Utils.isZH(this)) {
            playerButton.setImageResource(R.mipmap.wear_intro_zh);
        } else {
            playerButton.setImageResource(R.mipmap.wear_intro_en);
        }

        playerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConnectBleHintActivity.this, PlayVideoFullScreenActivity.class);
                // Taps before the media query has succeeded, or after a reply with an empty URL,
                // open nothing.
                if (videoPath != null && videoPath.length() != 0) {
                    intent.putExtra("uriString", videoPath);
                    startActivity(intent);
                }
            }
        });
        // With languageAreaType 2 the intro image, and with it the video, is hidden entirely.
        if (DataApplication.getInstance().languageAreaType == 2) {
            playerButton.setVisibility(View.GONE);
        }

        /**
         * 判断蓝牙是否打开（未打开则调系统开启蓝牙）
         */
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // This permission result is only logged; the check that decides what to do happens again
        // in requestBTState.
        int ret = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        Log.d("TAG", "onCreate: " + ret);
        // Only a disabled adapter triggers the enable request; an enabled one is just logged.
        if(!bluetoothAdapter.isEnabled()){
            requestBTState();
        }
        else {
            Log.d("TAG", "isEnabled");
        }
        // Dumps the local test log each time this screen is created.
        checkLog();
        // Brand, model and device name are only logged; nothing else reads them.
        String brand = Build.BRAND;//手机厂商
        Log.d("TAG", "Brand: " + brand);
        String model = Build.MODEL;
        Log.d("TAG", "Brand: " + model);
        String device = Build.DEVICE;
        Log.d("TAG", "Brand: " + device);
    }

    /**
     * Asks the system to enable Bluetooth with request code 1. Below API 31 the enable intent
     * needs no runtime permission, so it fires at once. From 31 on, BLUETOOTH_CONNECT must be
     * granted first, so it is requested together with BLUETOOTH_SCAN when missing.
     */
    private void requestBTState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Log.d("TAG", "VERSION<31");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }else {
            Log.d("TAG", "VERSION>=31");
            int ret = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            Log.d("TAG", "BLUETOOTH_CONNECT: " + ret);
            if (ret != PackageManager.PERMISSION_GRANTED) {
                // RxPermissions emits true only when every requested permission is granted; on a
                // denial Bluetooth stays off and nothing more happens.
                new RxPermissions(this)
                        .request(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                Log.d("TAG", "accept:" + aBoolean);
                                if (aBoolean) {
                                    // 添加权限成功的处理
                                    int ret = ActivityCompat.checkSelfPermission(ConnectBleHintActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
                                    if (ret == PackageManager.PERMISSION_GRANTED) {
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, 1);
                                    }
                                }
                            }});
            }else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
    }
    /**
     * 读取对应路径下的日志文件并打印
     */
    private void checkLog() {
        // Reads the whole TestLog.txt from the app's files directory into one array sized by the
        // file length, then prints it to standard output. Opening in "rw" mode creates an empty
        // file when none exists, so that run prints an empty string and logs length 0. Any
        // IOException is ignored.
        String path = DataApplication.getContext().getFilesDir().getPath();
        File file = new File(path, "TestLog.txt");
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.seek(0);
            byte[] b = new byte[(int) file.length()];
            raf.read(b);
            raf.close();
            System.out.println(new String(b));
            Log.d("LogUpload", "log length:" + file.length());
        } catch (IOException e) {
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Refetches the video address on every return to the foreground, so videoPath follows the
        // latest server reply.
        requestVedioPage(false);

        // Records each entry to this page in the upload log.
        LogUploadTool.getInstance().addLog("enter connect_ble_hint_page");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * 获取佩戴介绍视频地址
     */
    private void requestVedioPage(final boolean autoplay) {
        // Posts the base request JSON plus deviceType to the media query endpoint; the callback
        // keeps only the first item's url.
        String uri = "/client/media/queryMedia";

        JSONObject js_request = UITools.getResquestBaseJson();
        // A failed put is only printed, and the request is still sent without deviceType.
        try {
            js_request.put("deviceType", "JY-02-wear");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestParams params = UITools.getRequestParams(uri);
        params.setBodyContent(js_request.toString());
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Log.e("", result);
                // Empty bodies and replies whose code is not RET_OK are dropped silently, leaving
                // videoPath unchanged.
                if (!TextUtils.isEmpty(result)) {
                    final MediaInfo info = new Gson().fromJson(result, MediaInfo.class);
                    if (info.getCode() == HandRehabDefine.RET_OK) {
                        // The field is written on the UI thread, the same thread on which the
                        // image click handler reads it.
                        ConnectBleHintActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With an empty data list the previous path stays; with several
                                // items only the first is used.
                                if (info.getData().size() > 0) {
                                    MediaInfo.MediaObject mediaObject = info.getData().get(0);
                                    videoPath = mediaObject.url;
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request only shows the no-network toast; videoPath keeps any earlier
                // value.
                Toast.makeText(ConnectBleHintActivity.this, getString(R.string.loc_no_net), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

}
