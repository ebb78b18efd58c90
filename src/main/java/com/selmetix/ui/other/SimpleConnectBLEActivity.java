/*
 * Finds the user's earbuds over Bluetooth Low Energy, then pairs or connects the matching classic
 * Bluetooth device before opening the home page. Scanning and BLE connecting are driven by posting
 * BluetoothEvent commands on the default EventBus, and results come back as ScanResuleEvent,
 * RxBleConnectionState and InstructionEntity events handled on the main thread. Once BLE connects,
 * the earbuds are asked for their MAC address. That address, or failing it a device-name substring
 * plus the strongest signal, selects either a bonded device to connect through the A2DP profile or
 * a device found by classic discovery to bond with. Fixed-delay java.util.Timer tasks sequence
 * these steps, sharing fields so that a later step can cancel an earlier fallback, while the
 * DataApplication singleton's deviceInfo carries the MAC address between steps.
 */
package com.selmetix.ui.other;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.bluetooth.ScanResuleEvent;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.CustomToast;
import com.selmetix.tools.LogUploadTool;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.DeviceAdapter;
import com.selmetix.ui.ble.SimpleHomePageActivity;
import com.selmetix.vo.CustomScanResult;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.vo.SoundInfo;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * State lives in fields shared by EventBus handlers, timer tasks, the broadcast receiver and the
 * profile listener. Most timer tasks hop to the UI thread with runOnUiThread before touching views
 * or navigating; the stop-scan task and the discovery fallback do their work on the timer thread
 * itself.
 */
public class SimpleConnectBLEActivity extends BaseActivity {

    private DeviceAdapter deviceAdapter;
    /**
     * Scan candidates whose name matched, one entry per MAC address; the 5-second stop-scan task
     * sorts it by RSSI, strongest first, and connects to entry 0.
     */
    private List<DeviceInfo> deviceInfoList;
    private ListView ble_device_list;
    private DeviceInfo deviceInfo;
    private DeviceInfo choseInfo;
    private PromptDialog promptDialog;
    /**
     * sTimer dismisses the prompt dialog 15 s after a pre-Android 12 scan starts, and it is
     * cancelled once the BLE link connects or drops.
     */
    private Timer sTimer,cTimer;
    /**
     * Created on the first matching scan result and never reset, so the 5-second
     * collect-then-connect window runs once per activity instance.
     */
    private Timer stopScanTimer;
    private boolean isConnecting;
    private boolean shouldResponse;
    private boolean isConnectHome;
    private AlertDialog gpsDialog;

    private View connectBtn,connectingLay,connectOkLay,connectErrorLay;
    private ImageView deviceImage;
    /**
     * Set in onResume; connection-state events are ignored until then.
     */
    private boolean isShow;

    /**
     * One slot shared by three delayed steps: the 4-second discovery start in createBTConnect, the
     * 12.5-second discovery fallback in requestBTDiscovery and the 6-second retry after bonding
     * starts. Each scheduler cancels the previous timer first, so at most one of these is pending,
     * and a step that succeeds cancels the pending fallback.
     */
    private Timer connectBluetoothTimer;
    /**
     * Device handed to the A2DP proxy callback; it is set just before getProfileProxy is
     * requested.
     */
    private BluetoothDevice targetDevice;
    /**
     * Strongest name-matched device seen during classic discovery when no MAC address is known;
     * connectBluetoothDevice bonds it when the fallback fires.
     */
    private BluetoothDevice targetBluetoothDevice;
    /**
     * Starts at -1000 so any real reading wins the first comparison: a -60 dBm device gives 60 <
     * 1000 and is taken, and a later -75 dBm one gives 75 < 60, which is false, so the first is
     * kept.
     */
    private int targetBluetoothDeviceRSSI = -1000;
    /**
     * A2DP proxy received in mListener; it is closed right after the connect call.
     */
    private BluetoothA2dp mA2dp;
    private boolean isAppOldConnected;

    /**
     * Disposed on DISCONNECTED if still active, and set to null on CONNECTED.
     */
    private Disposable handShareDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_connect_ble);

        // Must exist before sreachDevice starts scanning, since scan results are appended to it.
        deviceInfoList = new ArrayList<>();

        choseInfo = new DeviceInfo();
        choseInfo.leftCbcNumber = 0F;
        choseInfo.rightCbcNumber = 0F;
        choseInfo.leftChunSoundInfo = new SoundInfo();
        choseInfo.rightChunSoundInfo = new SoundInfo();
        choseInfo.leftComfortSoundInfo = new SoundInfo();
        choseInfo.rightComfortSoundInfo = new SoundInfo();

        // onBackPressed is empty, so this button is the way out: it stops the scan, returns to
        // DeviceTypeChooseActivity with CLEAR_TOP, stores IS_AID as 0 and finishes.
        TextView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                Intent intent = new Intent(SimpleConnectBLEActivity.this, DeviceTypeChooseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                SimpleConnectBLEActivity.this.startActivity(intent);
                SharedPrefsUtil.putValue(SimpleConnectBLEActivity.this, "IS_AID", 0);
                SimpleConnectBLEActivity.this.finish();;
            }
        });

        // RESOURCE caches the transformed result of the search animation on disk rather than its
        // source data.
        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        ImageView searchImage =  findViewById(R.id.bleSreachGifImage);
        Glide.with(this).load(R.drawable.ble_sreach).apply(requestOptions).into(searchImage);
        sreachDevice();

        // Add timeout show
        Timer stopTimer = new Timer();
        TimerTask timerTask  = new TimerTask(){
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.connect_failed_hint).setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        // Fires once, 10 s after onCreate, whatever the scan has found by then. The timer is kept
        // in no field, so nothing cancels it. The task reaches the view through runOnUiThread
        // because Timer tasks run on a background thread.
        stopTimer.schedule(timerTask,10000);
    }

    Timer overTimer;
    /**
     * Shows the error layout one second after the call. The timer is scheduled to repeat every
     * second, but its first run cancels it, so the layouts switch once.
     */
    private void showFailView() {
        final Timer tempTimer = new Timer();
        TimerTask tempTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tempTimer != null) {
                            tempTimer.cancel();
                        }
                        connectErrorLay.setVisibility(View.VISIBLE);
                        connectingLay.setVisibility(View.GONE);
                        connectOkLay.setVisibility(View.GONE);
                    }
                });
            }
        };
        tempTimer.schedule(tempTask, 1000, 1000);
    }

    /**
     * Clears overTimer. Then, 1.5 s later, it stops the 15-second prompt timer and opens
     * SimpleHomePageActivity with CLEAR_TOP and NEW_TASK before finishing this screen. The delay
     * is a one-shot schedule, so that timer needs no cancel.
     */
    private void showOkView() {
        if (overTimer != null) {
            overTimer.cancel();
            overTimer = null;
        }
        final Timer tempTimer = new Timer();
        TimerTask tempTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sTimer != null) {
                            sTimer.cancel();
                            sTimer = null;
                        }
                        Intent intent = new Intent(SimpleConnectBLEActivity.this, SimpleHomePageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                        SimpleConnectBLEActivity.this.startActivity(intent);
                        finish();
                    }
                });
            }
        };
        tempTimer.schedule(tempTask, 1500);
    }

    /**
     * Checks permissions and adapter state, then restarts the BLE scan: STOPSCAN is posted at once
     * and SCAN one second later. Before Android 12 (API 31) it needs location permission and
     * enabled location services. From Android 12 it needs the BLUETOOTH_CONNECT and BLUETOOTH_SCAN
     * runtime permissions instead. Called from onCreate and again from onActivityResult.
     */
    private void sreachDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            new RxPermissions(this)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            // The granted flag passed in is not read; the decision rests on these
                            // three checks. When several fail, only the first in the order
                            // Bluetooth, permission, location service is reported.
                            boolean isLocAvailable = Utils.isLocServiceEnable(SimpleConnectBLEActivity.this);
                            boolean isLocGranted = new RxPermissions(SimpleConnectBLEActivity.this).isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
                            boolean isBTAvailable = BluetoothAdapter.getDefaultAdapter().isEnabled();
                            if (isLocAvailable && isLocGranted && isBTAvailable) {
                                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                                final Timer tempTimer = new Timer();
                                TimerTask tempTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (tempTimer != null) {
                                                    tempTimer.cancel();
                                                }
                                                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.SCAN));
                                            }
                                        });
                                    }
                                };
                                // The first run cancels its own timer, so the 2-second period
                                // never repeats and SCAN is posted once, one second after
                                // STOPSCAN.
                                tempTimer.schedule(tempTask, 1000, 2 * 1000);
                                if (sTimer != null) {
                                    sTimer.cancel();
                                }
                                sTimer = new Timer();
                                TimerTask sTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (sTimer != null) {
                                                    sTimer.cancel();
                                                    sTimer = null;
                                                    if (promptDialog != null) {
                                                        disPromptDialog();
                                                    }

                                                }
                                            }
                                        });
                                    }
                                };
                                // After 15 s, dismisses the prompt dialog if one exists. The first
                                // run cancels and nulls sTimer, so it acts once, and a CONNECTED
                                // or DISCONNECTED event arriving earlier cancels it.
                                sTimer.schedule(sTask, 15 * 1000, 1000);
                            } else if (!isBTAvailable) {
                                new CustomToast(SimpleConnectBLEActivity.this, Gravity.BOTTOM,
                                        SimpleConnectBLEActivity.this.getString(R.string.bluetooth_errorTip_1)).show(10 * 1000);
                            } else if(!isLocGranted) {
                                new CustomToast(SimpleConnectBLEActivity.this, Gravity.BOTTOM,
                                        SimpleConnectBLEActivity.this.getString(R.string.bluetooth_errorTip_2)).show(10 * 1000);
                            } else if (!isLocAvailable) {
                                new CustomToast(SimpleConnectBLEActivity.this, Gravity.BOTTOM,
                                        SimpleConnectBLEActivity.this.getString(R.string.bluetooth_errorTip_3)).show(10 * 1000);
                            } else {
                                new CustomToast(SimpleConnectBLEActivity.this, Gravity.BOTTOM,
                                        SimpleConnectBLEActivity.this.getString(R.string.bluetooth_errorTip_4)).show(10 * 1000);
                            }
                        }
                    });
        } else {
            new RxPermissions(this)
                    .request(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            // RxPermissions emits true only when every requested permission is
                            // granted. On any denial a non-cancelable dialog is shown whose button
                            // only closes it, and no scan starts.
                            if (!aBoolean) {
                                AlertDialog dialog = new AlertDialog.Builder(SimpleConnectBLEActivity.this)
                                        .setCancelable(false)
                                        .setTitle(SimpleConnectBLEActivity.this.getString(R.string.loc_hint))
                                        .setPositiveButton(SimpleConnectBLEActivity.this.getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).setMessage(R.string.bluetooth_errorTip_6).create();
                                if (!isFinishing() && !dialog.isShowing()) {
                                    dialog.show();
                                }
                                return;
                            }
                            // A PromptDialog is created here, but no 15-second sTimer is started
                            // on this path, so it is dismissed only by disPromptDialog calls from
                            // the disconnect handler or toNextPage.
                            boolean isBTAvailable = BluetoothAdapter.getDefaultAdapter().isEnabled();
                            if (isBTAvailable) {
                                promptDialog = new PromptDialog(SimpleConnectBLEActivity.this);
                                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                                final Timer tempTimer = new Timer();
                                TimerTask tempTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (tempTimer != null) {
                                                    tempTimer.cancel();
                                                }
                                                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.SCAN));
                                            }
                                        });
                                    }
                                };
                                // Same one-shot pattern: the first run cancels the timer, so SCAN
                                // is posted once, one second after STOPSCAN.
                                tempTimer.schedule(tempTask, 1000, 1000);
                            } else if (!isBTAvailable) {
                                Toast.makeText(SimpleConnectBLEActivity.this, R.string.bluetooth_errorTip_1, Toast.LENGTH_LONG).show();
                            } else {
                                AlertDialog dialog = new AlertDialog.Builder(SimpleConnectBLEActivity.this)
                                        .setCancelable(false)
                                        .setTitle(SimpleConnectBLEActivity.this.getString(R.string.loc_hint))
                                        .setNegativeButton(SimpleConnectBLEActivity.this.getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        }).setMessage(SimpleConnectBLEActivity.this.getString(R.string.bluetooth_errorTip_4)).create();
                                if (!isFinishing() && !dialog.isShowing()) {
                                    dialog.show();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Nulling the field makes every call after the first do nothing.
     */
    private void disPromptDialog(){
        if(promptDialog != null) {
            promptDialog.dismiss();
            promptDialog = null;
        }
    }

    /**
     * Unregisters from EventBus if still registered and cancels the pending Bluetooth step timer.
     * The receiver field is never null, but it is registered only once requestBTDiscovery has run,
     * so unregistering can throw. That case, recognised by its message text, is ignored, and any
     * other IllegalArgumentException is rethrown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (connectBluetoothTimer != null) {
            connectBluetoothTimer.cancel();
        }
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                if (e.getMessage().contains("Receiver not registered")) {
                    //do nothing
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Marks the screen as shown so connection-state events are handled, and records the page visit
     * in the upload log.
     */
    @Override
    protected void onResume(){
        super.onResume();
        isShow = true;
        LogUploadTool.getInstance().addLog("enter add_air_pods_page");
    }

    /**
     * Collects BLE scan results whose advertised name contains a fixed earbud substring; unnamed
     * devices are dropped. The first match opens a 5-second window, after which the scan stops and
     * the strongest candidate is connected. Scan errors become hints, an enable-Bluetooth request
     * or a dialog leading to Bluetooth settings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanResuleEvent rxBleScanResult) {
        if (rxBleScanResult.getThrowable() == null) {
            final CustomScanResult scanResult = rxBleScanResult.getScanResult();
            String deviceName = scanResult.scanResult.getDevice().getName();
            String deviceMac = scanResult.scanResult.getDevice().getAddress();
            Log.d("TAG", "onMessageEvent:name " + deviceName + "mac:" + deviceMac);
            if(deviceName == null) return;
            if(deviceName.contains("jiuyee earbuds")) {
                // Start Stop Scan Timer
                if (stopScanTimer == null) {
                    stopScanTimer = new Timer();
                    // Runs once, 5 s after the first match, on the timer thread. The bubble sort
                    // orders by RSSI descending, so [-70, -50, -60] becomes [-50, -60, -70] and
                    // entry 0 is the strongest. The list holds at least one entry because the
                    // result that created this timer is added later in the same call.
                    TimerTask timerTask = new TimerTask(){
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                            // Sort
                            for (int i = 0; i < deviceInfoList.size(); i++) {
                                for (int j = 0; j < deviceInfoList.size() - 1 - i; j++) {
                                    DeviceInfo deviceInfo = deviceInfoList.get(j);
                                    DeviceInfo nextDeviceInfo = deviceInfoList.get(j + 1);
                                    if (deviceInfo.scanResult.scanResult.getRssi() < nextDeviceInfo.scanResult.scanResult.getRssi()) {
                                        deviceInfoList.set(j, nextDeviceInfo);
                                        deviceInfoList.set(j + 1, deviceInfo);
                                    }
                                }
                            }
                            for (int i = 0; i < deviceInfoList.size(); i++) {
                                DeviceInfo s = deviceInfoList.get(i);
                                Log.d("BaseActivity", "run: name" + s.scanResult.scanResult.getDevice().getName() + "--rssi:"+s.scanResult.scanResult.getRssi());
                            }
                            // Take the first device and connect to it
                            BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.CONNECT);
                            bluetoothEvent.setScanResult(deviceInfoList.get(0).scanResult);
                            EventBus.getDefault().post(bluetoothEvent);
                        }
                    };
                    stopScanTimer.schedule(timerTask, 5 * 1000);
                }

                Log.d("BaseActivity", "onMessageEvent: Hearing Fitting");
                // Duplicates are matched by MAC address and not added again, so each device keeps
                // the RSSI of its first sighting, and that is the value the sort compares.
                boolean extists = false;
                for (int i = 0; i < deviceInfoList.size(); i++) {
                    DeviceInfo tempDeviceInfo = deviceInfoList.get(i);
                    String mac = tempDeviceInfo.scanResult.scanResult.getDevice().getAddress();
                    if (deviceName != null && mac.equals(deviceMac)) {
                        extists= true;
                        break;
                    }
                }
                if (!extists) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.deviceName = deviceName;
                    deviceInfo.scanResult = scanResult;
                    deviceInfoList.add(deviceInfo);
                }
            }
        } else if (rxBleScanResult.getThrowable() instanceof BleScanException) {
            BleScanException bleScanException = (BleScanException) rxBleScanResult.getThrowable();
            switch (bleScanException.getReason()) {
                // Bluetooth being off asks to enable it, the next three reasons show hints, and the
                // scan start failures and throttling point to Bluetooth settings.
                case BleScanException.BLUETOOTH_DISABLED:
                    new CustomToast(this, Gravity.BOTTOM,
                            getString(R.string.bluetooth_errorTip_1)).show(10 * 1000);
                    // Whatever the user answers, onActivityResult re-runs sreachDevice.
                    final int REQUEST_ENABLE_BT = 1;
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    break;
                case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                    new CustomToast(this, Gravity.BOTTOM,
                            getString(R.string.bluetooth_errorTip_4)).show(10 * 1000);
                    break;
                case BleScanException.LOCATION_PERMISSION_MISSING:
                    new CustomToast(this, Gravity.BOTTOM,
                            getString(R.string.bluetooth_errorTip_2)).show(10 * 1000);
                    break;
                case BleScanException.LOCATION_SERVICES_DISABLED:
                    new CustomToast(this, Gravity.BOTTOM,
                            getString(R.string.bluetooth_errorTip_3)).show(10 * 1000);
                    break;
                case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                    SimpleConnectBLEActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog = new AlertDialog.Builder(SimpleConnectBLEActivity.this)
                                    .setCancelable(false)
                                    .setTitle(SimpleConnectBLEActivity.this.getString(R.string.loc_hint))
                                    .setNegativeButton(SimpleConnectBLEActivity.this.getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            SimpleConnectBLEActivity.this.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                                        }
                                    }).setMessage(SimpleConnectBLEActivity.this.getString(R.string.bluetooth_errorTip_4)).create();
                            if (!isFinishing() && !dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts to BLE link state once onResume has run. CONNECTED stops the scan-side timers and
     * hands over to createBTConnect for the MAC request and classic pairing. DISCONNECTED stops
     * every pending step it holds, marks the shared device info as disconnected and shows a
     * non-cancelable dialog whose button finishes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
        if (!isShow) return;
        switch (rxBleConnectionState) {
            case CONNECTED:
                Log.d("AddAirPodsActivity", "onMessageEvent: CONNECTED");
                // Clearing cTimer and sTimer keeps the 15-second prompt dismissal from firing
                // after the link is up.
                if (cTimer != null) {
                    cTimer.cancel();
                    cTimer = null;
                }
                if (sTimer != null) {
                    sTimer.cancel();
                    sTimer = null;
                }
                isConnecting = false;
                handShareDisposable = null;
                createBTConnect();
                if (!shouldResponse) return;
                break;
            case CONNECTING:
                isConnecting = true;
                break;
            case DISCONNECTED:
                isConnecting = false;
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                if (sTimer != null) {
                    sTimer.cancel();
                    sTimer = null;
                }
                if (cTimer != null) {
                    cTimer.cancel();
                    cTimer = null;
                }
                disPromptDialog();
                isConnecting = false;
                if (handShareDisposable != null && !handShareDisposable.isDisposed()) handShareDisposable.dispose();
                DataApplication application = DataApplication.getInstance();
                // Recorded on the application-wide DataApplication instance rather than on this
                // screen.
                application.deviceInfo.isConnected = false;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.loc_hint))
                        .setPositiveButton(getString(R.string.ble_sreach_btn_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SimpleConnectBLEActivity.this.finish();
                            }
                        })
                        .setMessage(R.string.disconnect).create();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A dialog cannot attach a window for an activity that is finishing, so it is
                // shown only while the screen is alive.
                if (!isFinishing()) {
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // 不响应返回键
    }

    /**
     * Builds a new dialog only when none is showing, so repeated calls do not stack dialogs.
     * Request code 887 comes back through onActivityResult, which restarts the search.
     */
    private void openGPS() {
        if (gpsDialog == null || !gpsDialog.isShowing()) {
            gpsDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.loc_hint))
                    .setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 转到手机设置界面，用户设置GPS
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 887); // 设置完成后返回到原来的界面
                            dialog.dismiss();
                        }
                    })
                    .setMessage(getString(R.string.device_open_gps)).create();
            gpsDialog.show();
        }
    }

    /**
     * Handles every request code and result alike, including the Bluetooth enable request (code 1)
     * and the location settings screen (887): the search is simply restarted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sreachDevice();
    }

    /**
     * 返回的指令实体
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        // Handles replies from the earbuds over BLE; only the reply to the MAC request sent by
        // createBTConnect is acted on. The address is stored on the shared DataApplication device
        // info, and classic Bluetooth pairing starts at once.
        switch (instructionEntity.getCommandCode()) {
            // 请求 MAC 地址的回复
            case BluetoothConstants.CMD_DEVICE_GET_MAC: {
                DataApplication application = DataApplication.getInstance();
                String macAddress;
                // 左 :右 ID ID2
                if (instructionEntity.getCommandContent().length >= 10) {
                    macAddress = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(0, 12);
                    String tempRole = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(12, 14);
                    String otherMac = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(14, 20);
                    otherMac = "B0FF72" + otherMac;
                    // The regex adds a colon after every character pair except the last, so
                    // 0A1B2C3D4E5F becomes 0A:1B:2C:3D:4E:5F.
                    otherMac = otherMac.replaceAll("..(?!$)", "$0:");
                    application.deviceInfo.assistantMacAddress = otherMac;
                    if (tempRole.equals("01")) {
                        application.deviceInfo.assistantRole = 1;
                    } else if (tempRole.equals("02")) {
                        application.deviceInfo.assistantRole = 2;
                    }
                } else {
                    macAddress = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(0, 12);
                }
                Log.d("macAddress", macAddress);
                macAddress = macAddress.replaceAll("..(?!$)", "$0:");
                application.deviceInfo.macAddress = macAddress;
                if (DataApplication.getInstance().deviceInfo.macAddress.length() > 0) {
                    // Pairing starts as soon as the address is stored, without waiting for the
                    // 4-second task from createBTConnect.
                    requestBTDiscovery();
                }
            }

            // The MAC case has no break and falls through into default, which only breaks, so
            // nothing else runs.
            default:
                break;
        }
    }

    Timer connectTimer;
    /**
     * Final step toward the home page. Unregistering from EventBus first keeps any later scan,
     * link or instruction event, such as a disconnect, from reaching this screen. The UI work is
     * posted with runOnUiThread because Timer threads are among the callers.
     */
    private void toNextPage() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        Log.e("onInstructionEntityEvent", "CMD_GET_DEVICE_CBC");
        SimpleConnectBLEActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disPromptDialog();
                showOkView();
            }
        });
    }

    /**
     * Looks among bonded devices first. With a MAC address known, only an exact address match
     * counts; without one, the first bonded device whose name contains a fixed substring is taken.
     * An already connected match goes straight to toNextPage. An unconnected one is stored in
     * targetDevice and the A2DP proxy is requested, and mListener finishes from there. Only when
     * no bonded device matches does classic discovery start.
     */
    private void requestBTDiscovery() {
        // When the MAC reply arrives before the 4-second task from createBTConnect, this cancels
        // that task, so discovery is not started twice.
        if(connectBluetoothTimer != null){
            connectBluetoothTimer.cancel();
            connectBluetoothTimer = null;
        }
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        Log.d("bondDevicesSet", "" + pairedDevices.toString());
        for (BluetoothDevice device : pairedDevices) {
            if (DataApplication.getInstance().deviceInfo.macAddress != null) {
                if (device.getAddress().equals(DataApplication.getInstance().deviceInfo.macAddress)) {
                    Log.d("TAG", "device address" + device.getAddress() + "command address" + DataApplication.getInstance().deviceInfo.macAddress);
                    boolean result = checkIfDeviceConnected(device);
                    if (result) {
                        Log.d("TAG", "isConnected: ");
                        toNextPage();
                        return;
                    }
                    targetDevice = device;
                    BluetoothAdapter.getDefaultAdapter().getProfileProxy(SimpleConnectBLEActivity.this,mListener,BluetoothProfile.A2DP);
                    return;
                }
            } else if(device.getName() != null && device.getName().contains("JIUYEE")) {
                boolean result = checkIfDeviceConnected(device);
                if(result){
                    Log.d("TAG", "isConnected: ");
                    toNextPage();
                    return;
                }
                targetDevice = device;
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(SimpleConnectBLEActivity.this,mListener,BluetoothProfile.A2DP);
            return;
            }
        }
        //Register BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Found devices and bond changes are handled by receiver, which stays registered until
        // onDestroy unregisters it.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(receiver, filter);
        //Check permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Before Android 12 discovery starts directly. From Android 12, BLUETOOTH_SCAN is
            // checked and, when missing, requested, and discovery starts only after it is granted.
            Log.d("TAG", "Build.VERSION.SDK_INT < 31");
            Log.d("TAG", "checkSelfPermission success");
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        } else if (ActivityCompat.checkSelfPermission(SimpleConnectBLEActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            Log.d("TAG", "Manifest.permission.BLUETOOTH_SCAN != PERMISSION_GRANTED");
            new RxPermissions(this)
                    .request(Manifest.permission.BLUETOOTH_SCAN)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            if (aBoolean) {
                                if (ActivityCompat.checkSelfPermission(SimpleConnectBLEActivity.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                                    BluetoothAdapter.getDefaultAdapter().startDiscovery();
                                }
                            }
                        }
                    });
        } else {
            Log.d("TAG", "Manifest.permission.BLUETOOTH_SCAN == PERMISSION_GRANTED");
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        }
        connectBluetoothTimer = new Timer();
        TimerTask connectBluetoothTimerTask = new TimerTask() {
            @Override
            public void run() {
                //TODO:如果无法直接搜索到耳机是否还是走老方法看情况而定
                connectBluetoothDevice();
            }
        };
        // Fallback after 12.5 s (2500 + 10000 ms): unless an exact MAC match in the receiver
        // cancels it first, connectBluetoothDevice runs with whatever name-matched device
        // discovery found.
        connectBluetoothTimer.schedule(connectBluetoothTimerTask, 2500+10000);
    }

    // Check device have created A2DP connect
    private boolean checkIfDeviceConnected(BluetoothDevice device) {
        // Calls the no-argument isConnected method of BluetoothDevice by reflection. Failing to
        // find, access or invoke it yields false, which sends the caller down the A2DP connect
        // path instead of skipping ahead.
        Log.d("TAG", "checkIfDeviceConnected: ");
        try {
            //Check is this device connected
            Method method = device.getClass().getDeclaredMethod("isConnected",(Class[]) null);
            method.setAccessible(true);
            boolean isConnected = (boolean) method.invoke(device,(Object[]) null);
            if(isConnected){
                Log.d("TAG", "device is connected");
                return true;
            }else {
                Log.d("TAG", "device is not connect");
                return false;
            }
        } catch (NoSuchMethodException e) {
            Log.d("TAG", "NoSuchMethodException: ");
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            Log.d("TAG", "IllegalAccessException: ");
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            Log.d("TAG", "InvocationTargetException: ");
            e.printStackTrace();
            return false;
        }
    }

    //Connect device
    private void connectA2dp(BluetoothDevice device) {
        // Invokes the A2DP connect method by reflection on the proxy from mListener. Any exception
        // is only printed, and the caller moves to the next page whether or not the connect call
        // worked.
        try {
            Method method = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
            method.invoke(mA2dp, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //IF target device not found else connect device
    private void connectBluetoothDevice() {
        //Cancel discovery
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        //Get target device
        if(targetBluetoothDevice != null) {
            //Connect device
            if (targetBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                // Runs from the 12.5-second fallback on the timer thread. When discovery picked a
                // name-matched device, pairing starts if it is unbonded, and the receiver's
                // bond-state handling takes over.
                targetBluetoothDevice.createBond();
            }
            if (connectBluetoothTimer != null) {
                connectBluetoothTimer.cancel();
                connectBluetoothTimer = null;
            }
        }else {
            //没有搜索到指定蓝牙则直接进入下一页
            Log.d("TAG", "no target device");
            // With a known MAC address this field is never set, so reaching this point means the
            // exact device was not found during discovery; the screen still moves on without
            // pairing.
            toNextPage();
        }
    }

    /**
     * Starts the classic Bluetooth side after the BLE link connects, and again 6 s after bonding
     * starts. requestBTDiscovery is scheduled 4 s later, and when no MAC address is stored yet,
     * the MAC request with a single zero byte is sent after 1 s. For example, a reply at 1.3 s
     * runs requestBTDiscovery at once and cancels the 4-second task. With no reply by 4 s,
     * discovery runs with a null MAC and falls back to name matching.
     */
    public void createBTConnect() {
        if (connectBluetoothTimer != null) {
            connectBluetoothTimer.cancel();
            connectBluetoothTimer = null;
        }
        connectBluetoothTimer = new Timer();
        // 如果耳机没有返回 MAC   尝试多次
        TimerTask connectBluetoothTimerTask = new TimerTask() {
            @Override
            public void run() {
                requestBTDiscovery();
            }
        };
        connectBluetoothTimer.schedule(connectBluetoothTimerTask,4 * 1000);
        if (DataApplication.getInstance().deviceInfo.macAddress == null) {
            Timer macAddressResend = new Timer();
            TimerTask macAddressResendTask = new TimerTask() {
                @Override
                public void run() {
                    byte[] data = new InstructionEntity(BluetoothConstants.CMD_DEVICE_GET_MAC, new byte[]{0x00}).getBuffer();
                    BluetoothService.sendData(data);
                }
            };
            macAddressResend.schedule(macAddressResendTask,1000);
        }
    }

    /**
     * Registered by requestBTDiscovery and run on the main thread. ACTION_FOUND either ends
     * discovery on an exact MAC match and bonds that device, or, with no MAC known, keeps the
     * strongest name-matched device for the 12.5-second fallback. ACTION_BOND_STATE_CHANGED moves
     * on when bonding completes, and it retries the classic step if bonding is still in progress 6
     * s later.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            Log.d("TAG", "onReceive: " + action);
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice deviceBond = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceHardwareAddress = deviceBond.getAddress();
                    // A missing RSSI extra reads as 0, which beats any real reading in the
                    // comparison below.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    Log.d("TAG", "deviceHardwareAddress: " + deviceHardwareAddress + "rssi: " + rssi+"deviceName: "+deviceBond.getName());
                    if (DataApplication.getInstance().deviceInfo.macAddress != null) {
                        // On an exact match the fallback timer is cancelled, so the screen then
                        // waits on the bond-state broadcast rather than on connectBluetoothDevice.
                        if (deviceHardwareAddress.equals(DataApplication.getInstance().deviceInfo.macAddress)) {
                            if (connectBluetoothTimer != null) {
                                connectBluetoothTimer.cancel();
                                connectBluetoothTimer = null;
                            }
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            if (deviceBond.getBondState() == BluetoothDevice.BOND_NONE) {
                                deviceBond.createBond();
                            }
                        }
                    } else {
                        if(deviceBond.getName() != null){
                            if (deviceBond.getName().contains("JIUYEE") && Math.abs(rssi) < Math.abs(targetBluetoothDeviceRSSI)) {
                                Log.d("TAG", "targetBluetoothDevice:" + deviceBond.getName());
                                targetBluetoothDeviceRSSI = rssi;
                                targetBluetoothDevice = deviceBond;
                            }
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    Log.d("TAG", "onReceive: ACTION_BOND_STATE_CHANGED");
                    // Bond changes are not filtered by device: the bonding or bonded state of the
                    // device in the broadcast drives these steps.
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    Log.d("TAG", "bondState: " + bondState);
                    // BONDING replaces the pending step with a 6-second retry of createBTConnect.
                    // If BONDED arrives within those 6 s, the retry is cancelled below and the
                    // screen moves on.
                    if(bondState == BluetoothDevice.BOND_BONDING) {
                        Log.d("TAG", "BluetoothDevice.BOND_BONDING");
                        if (connectBluetoothTimer != null) {
                            connectBluetoothTimer.cancel();
                            connectBluetoothTimer = null;
                        }
                        if(connectTimer != null){
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                        connectBluetoothTimer = new Timer();
                        TimerTask connectBluetoothTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // 如果耳机没有返回 MAC   尝试多次
                                createBTConnect();
                            }
                        };
                        connectBluetoothTimer.schedule(connectBluetoothTimerTask,6 * 1000);
                    }
                    // BONDED is the success path of the classic step: the fallback is cancelled,
                    // and the home page follows after the 1.5 s delay in showOkView.
                    if(bondState == BluetoothDevice.BOND_BONDED) {
                        Log.d("TAG", "BluetoothDevice.BOND_BONDED");
                        if (connectBluetoothTimer != null) {
                            connectBluetoothTimer.cancel();
                            connectBluetoothTimer = null;
                        }
                        toNextPage();
                        //Todo Clear variable
                        Log.d("TAG", "BONDED");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the A2DP proxy requested in requestBTDiscovery. On connection it issues the connect
     * for targetDevice, closes the proxy straight away and moves to the next page without waiting
     * for the audio link. Losing the service clears mA2dp.
     */
    private BluetoothProfile.ServiceListener mListener = new BluetoothProfile.ServiceListener() {
        //监听服务连接的情况
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                //断开连接时置空 proxy
                mA2dp = null;
            }
        }
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            //建立连接后获取BluetoothA2dp实例
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = (BluetoothA2dp) proxy;
                connectA2dp(targetDevice);
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
                toNextPage();
            }
        }
    };
}
