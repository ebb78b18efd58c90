/*
 * Drives discovery of and connection to a BLE peripheral by posting BluetoothEvent commands on
 * EventBus and handling ScanResuleEvent and RxBleConnectionState events on the main thread. Search
 * checks permissions and adapter state, restarts scanning after a one-second pause and arms a
 * 30-second timeout. Tapping a row sets choseInfo, and Connect posts CONNECT with that row's scan
 * result under a 7-second timeout. promptDialog is shared state: scan results, timeouts, back
 * presses and connection states all dismiss it, and each timeout acts only while it is still
 * showing. On CONNECTED the chosen device becomes the app-wide device, its address is saved and
 * HomeActivity replaces this screen.
 */
package com.selmetix.ui.ble;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.selmetix.vo.CustomScanResult;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.bluetooth.ScanResuleEvent;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.ui.other.HomeActivity;
import com.selmetix.vo.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleConnectActivity extends BaseActivity {

    private String TAG = "BleConnectActivity";
    /**
     * Shows one row per discovered device, bound through deviceAdapter.
     */
    private ListView ble_device_list;

    private DeviceAdapter deviceAdapter;
    /**
     * Discovered devices in arrival order, at most one per address. The search button replaces it
     * with a new empty list, and the row-click handler indexes into it by position.
     */
    private List<DeviceInfo> deviceInfoList;
    /**
     * The row the user last tapped. It is null until a row is picked and is reset by each search,
     * and Connect refuses to proceed while it is null.
     */
    private DeviceInfo choseInfo;
    private boolean isConnecting;
    /**
     * Loading dialog for the current scan or connect attempt. Null means none is showing, which
     * the timeout tasks and back handling test for.
     */
    private PromptDialog promptDialog;
    /**
     * Subscription of the 100 ms poll started by checkScan, kept so a new poll can dispose the
     * previous one.
     */
    private Disposable startDisposable;
    private Disposable handShareDisposable;
    /**
     * Connect timeout, armed by the Connect button and cancelled when CONNECTED arrives.
     */
    private Timer cTimer;
    /**
     * Scan timeout, armed by each search and cancelled by the next search or by Connect.
     */
    private Timer sTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_connect);

        TextView titleTxt = findViewById(R.id.titleText);

        titleTxt.setText(R.string.ble_title);

        Button bleConnectBtn = findViewById(R.id.bleConnectBtn);
        Button bleSreachBtn = findViewById(R.id.bleSreachBtn);

        bleSreachBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list is bound to the adapter at once, so rows from the previous search
                // vanish before new results arrive.
                deviceInfoList = new ArrayList<DeviceInfo>();
                choseInfo = null;
                deviceAdapter.nodifyData(deviceInfoList);
                // The background is swapped back because the selection that changed it has just
                // been cleared.
                bleConnectBtn.setBackgroundResource(R.drawable.ble_connect_btn_bg);
                //校验是否已具有模糊定位权限
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    RxPermissions rxPermissions = new RxPermissions(BleConnectActivity.this);
                    rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    boolean locServiceEnable = Utils.isLocServiceEnable(BleConnectActivity.this);
                                    RxPermissions rxPermissions = new RxPermissions(BleConnectActivity.this);
                                    boolean permissionGranted = rxPermissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
                                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                    boolean isBluetoothOpen = adapter.isEnabled();
                                    // Only the first failing check, in the order Bluetooth off,
                                    // permission, location service, picks the message. For
                                    // example, with Bluetooth off and permission missing, only
                                    // errorTip_1 is shown.
                                    if (locServiceEnable && permissionGranted && isBluetoothOpen) {
                                        promptDialog = new PromptDialog(BleConnectActivity.this);
                                        promptDialog.showLoading(getResources().getString(R.string.sreaching));
                                        // STOPSCAN is posted first and SCAN a second later, so a
                                        // scan left running from an earlier search is stopped
                                        // before a new one is requested.
                                        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                                        // Timer tasks run on the timer's own thread, so the work
                                        // is moved to the UI thread. The first firing comes after
                                        // 1000 ms and cancels the timer, so the 1000 ms period
                                        // does not keep posting SCAN.
                                        final Timer tempTimer = new Timer();
                                        tempTimer.schedule(new TimerTask() {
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
                                        }, 1000, 1000);
                                        // A timeout left from an earlier search is cancelled here,
                                        // so only the latest one can fire.
                                        if (sTimer != null) {
                                            sTimer.cancel();
                                        }
                                        sTimer = new Timer();
                                        // Fires 30 s after the search starts. Any scan result
                                        // dismisses the dialog, so this task stops the scan and
                                        // shows errorTip_5 only when no device was reported in
                                        // that window. It cancels its own timer on its first run,
                                        // so the 1000 ms period never repeats it.
                                        TimerTask timerTask = new TimerTask() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (sTimer != null) {
                                                            sTimer.cancel();
                                                            sTimer = null;
                                                        }
                                                        if (promptDialog != null) {
                                                            EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                                                            disPromptDialog();
                                                            Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_5, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            }
                                        };
                                        sTimer.schedule(timerTask, 30000, 1000);
                                    } else if (!isBluetoothOpen) {
                                        Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_1, Toast.LENGTH_LONG).show();
                                    } else if (!permissionGranted) {
                                        Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_2, Toast.LENGTH_LONG).show();
                                    } else if (!locServiceEnable) {
                                        Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_3, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_4, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                } else {
                    RxPermissions rxPermissions = new RxPermissions(BleConnectActivity.this);
                    rxPermissions.request(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    // RxPermissions emits true only when every requested
                                    // permission was granted. On this path only Bluetooth being
                                    // enabled is checked before scanning.
                                    if (aBoolean) {
                                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                        boolean isBluetoothOpen = adapter.isEnabled();
                                        if (isBluetoothOpen) {
                                            // Same sequence as the older-platform branch: loading
                                            // dialog, STOPSCAN, SCAN after one second, then a
                                            // 30-second timeout.
                                            promptDialog = new PromptDialog(BleConnectActivity.this);
                                            promptDialog.showLoading(getResources().getString(R.string.sreaching));
                                            EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                                            final Timer tempTimer = new Timer();
                                            tempTimer.schedule(new TimerTask() {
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
                                            }, 1000, 1000);
                                            if (sTimer != null) {
                                                sTimer.cancel();
                                            }
                                            sTimer = new Timer();
                                            TimerTask timerTask = new TimerTask() {
                                                @Override
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (sTimer != null) {
                                                                sTimer.cancel();
                                                                sTimer = null;
                                                            }
                                                            if (promptDialog != null) {
                                                                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                                                                disPromptDialog();
                                                                Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_5, Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            };
                                            sTimer.schedule(timerTask, 30000, 1000);
                                        } else {
                                            Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_1, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // With either permission refused this screen cannot scan,
                                        // so a non-cancelable dialog is shown whose only button
                                        // closes the activity.
                                        new AlertDialog.Builder(BleConnectActivity.this).setCancelable(false).setTitle(getString(R.string.loc_hint))
                                                .setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                }).setMessage(R.string.bluetooth_errorTip_6).create().show();

                                    }
                                }
                            });
                }
            }
        });

        bleConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan timeout is stopped because its task would otherwise dismiss the
                // connecting dialog and post STOPSCAN in the middle of a connection attempt.
                if (sTimer != null) {
                    sTimer.cancel();
                }
                if (choseInfo == null) {
                    Toast.makeText(BleConnectActivity.this, R.string.ble_connect_chose_hint, Toast.LENGTH_LONG).show();
                } else {
                    if (cTimer != null) {
                        cTimer.cancel();
                    }
                    // After 7000 ms, if the connect dialog is still showing (CONNECTED cancels
                    // this timer and dismisses the dialog), the attempt is abandoned with
                    // DISCONNECT and errorTip_5.
                    cTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (cTimer != null) {
                                        cTimer.cancel();
                                        cTimer = null;
                                    }
                                    if (promptDialog != null) {
                                        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.DISCONNECT));
                                        disPromptDialog();
                                        Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_5, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    };
                    cTimer.schedule(timerTask, 7000, 1000);
                    promptDialog = new PromptDialog(BleConnectActivity.this);
                    promptDialog.showLoading(getResources().getString(R.string.connecting));
                    // The scan is stopped before CONNECT is posted with the chosen row's scan
                    // result.
                    EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                    BluetoothEvent event = new BluetoothEvent(BluetoothType.CONNECT);
                    event.setScanResult(choseInfo.scanResult);
                    EventBus.getDefault().post(event);
                }
            }
        });

        // The adapter starts bound to this same list object. The search button and scan handler
        // rebind it later.
        deviceInfoList = new ArrayList<>();
        ble_device_list = findViewById(R.id.ble_device_list);
        deviceAdapter = new DeviceAdapter(this);
        ble_device_list.setAdapter(deviceAdapter);
        deviceAdapter.nodifyData(deviceInfoList);
        ble_device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bleConnectBtn.setBackgroundResource(R.drawable.ble_sreach_btn_bg);
                // Every flag is cleared first, so exactly one row ends up marked ischosed.
                for (int i = 0; i < deviceInfoList.size(); i++) {
                    deviceInfoList.get(i).ischosed = false;
                }
                // Guards against a tap on an empty list. Positions line up because the adapter
                // holds either this list or a same-order copy of the same DeviceInfo objects, so
                // flags set here show after notifyDataSetChanged.
                if (deviceInfoList.size() > 0) {
                    DeviceInfo deviceInfo = deviceInfoList.get(position);
                    deviceInfo.ischosed = true;
                    choseInfo = deviceInfo;
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });


    }

    /**
     * Polls every 100 ms on the main thread and reruns the search checks on each tick. Each tick
     * either shows a new loading dialog and posts SCAN, or toasts the first failing condition.
     * Disposing the old subscription first keeps at most one poll alive, and a poll runs until it
     * is disposed.
     */
    private void checkScan() {
        if (null != startDisposable && !startDisposable.isDisposed()) {
            startDisposable.dispose();
        }
        startDisposable =
                Observable.interval(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                boolean locServiceEnable = Utils.isLocServiceEnable(BleConnectActivity.this);
                                RxPermissions rxPermissions = new RxPermissions(BleConnectActivity.this);
                                boolean permissionGranted = rxPermissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                boolean isBluetoothOpen = adapter.isEnabled();
                                if (locServiceEnable && permissionGranted && isBluetoothOpen) {
                                    promptDialog = new PromptDialog(BleConnectActivity.this);
                                    promptDialog.showLoading(getResources().getString(R.string.sreaching));
                                    EventBus.getDefault().post(new BluetoothEvent(BluetoothType.SCAN));
                                } else if (!isBluetoothOpen) {
                                    Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_1, Toast.LENGTH_LONG).show();
                                } else if (!permissionGranted) {
                                    Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_2, Toast.LENGTH_LONG).show();
                                } else if (!locServiceEnable) {
                                    Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_3, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(BleConnectActivity.this, R.string.bluetooth_errorTip_4, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check lets teardown proceed whether or not this activity was registered with
        // EventBus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * Handles each scan report. The dialog is dismissed on every event, so the first result or
     * error ends the loading state and also disarms the 30-second timeout, which only acts while
     * the dialog exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanResuleEvent event) {
        disPromptDialog();
        if (event.getThrowable() == null) {
            CustomScanResult scanResult = event.getScanResult();
            String deviceName = scanResult.scanResult.getDevice().getName();
            boolean isHad = false;
            for (int j = 0; j < deviceInfoList.size(); j++) {
                // Devices are de-duplicated by address, so an unnamed device gets one row and two
                // devices sharing a name get one each.
                if (scanResult.scanResult.getDevice().getAddress().equals(deviceInfoList.get(j).scanResult.scanResult.getDevice().getAddress())) {
                    isHad = true;
                    break;
                }
            }
            if (!isHad) {
                DeviceInfo deviceInfo = new DeviceInfo();
                // getName() returns null for a device that advertised no name, so deviceName can
                // be null.
                deviceInfo.deviceName = deviceName;
                deviceInfo.scanResult = scanResult;
                deviceInfoList.add(deviceInfo);
                // The adapter receives a fresh copy on each new device. The rows share the same
                // DeviceInfo objects, so selection flags set through deviceInfoList still show.
                List<DeviceInfo> list = new ArrayList<>();
                list.addAll(deviceInfoList);
                deviceAdapter.nodifyData(list);
            }

        } else if (event.getThrowable() instanceof BleScanException) {
            final BleScanException bleScanException = (BleScanException) event.getThrowable();
            switch (bleScanException.getReason()) {
                // Besides the toast, the system is asked to turn Bluetooth on, using request code
                // 1.
                case BleScanException.BLUETOOTH_DISABLED:
                    Toast.makeText(this, R.string.bluetooth_errorTip_1, Toast.LENGTH_LONG).show();
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                    break;
                case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                    Toast.makeText(this, R.string.bluetooth_errorTip_4, Toast.LENGTH_LONG).show();
                    break;
                case BleScanException.LOCATION_PERMISSION_MISSING:
                    Toast.makeText(this, R.string.bluetooth_errorTip_2, Toast.LENGTH_LONG).show();
                    break;
                case BleScanException.LOCATION_SERVICES_DISABLED:
                    Toast.makeText(this, R.string.bluetooth_errorTip_3, Toast.LENGTH_LONG).show();
                    break;
                // Every platform scan-start failure and scan throttling share one generic message.
                case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                    Toast.makeText(this, R.string.bluetooth_errorTip_7, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Maps connection-state changes posted on EventBus onto this screen's flags, dialog and
     * navigation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
        switch (rxBleConnectionState) {
            case CONNECTING:
                isConnecting = true;
                break;
            case CONNECTED: {
                // The connect timeout is cancelled first, so it cannot post DISCONNECT against the
                // link that just came up.
                if (cTimer != null) {
                    cTimer.cancel();
                    cTimer = null;
                }
                isConnecting = false;
                if (handShareDisposable != null && !handShareDisposable.isDisposed()) {
                    handShareDisposable.dispose();
                }
                handShareDisposable = null;
                disPromptDialog();
                // This relies on choseInfo being set, since connecting is only started with a
                // chosen row. The device becomes the app-wide current device, and its MAC address
                // is saved under "deviceSerialCode". It is marked connected, as the service
                // marked the one it replaces, so the queries and commands reach the device.
                choseInfo.isConnected = true;
                DataApplication.getInstance().deviceInfo = choseInfo;
                SharedPreferences sharedPreferences = DataApplication.getContext().getSharedPreferences("Oddloops_data", Context.MODE_PRIVATE);
                sharedPreferences.edit().putString("deviceSerialCode", choseInfo.scanResult.scanResult.getDevice().getAddress()).apply();
                // finish() removes this screen, so going back from HomeActivity does not return to
                // scanning.
                Intent intent = new Intent(BleConnectActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
            break;
            case DISCONNECTED: {
                // choseInfo is kept, so Connect can be retried on the same row after a drop.
                disPromptDialog();
                Toast.makeText(BleConnectActivity.this, R.string.disconnect, Toast.LENGTH_LONG).show();
                isConnecting = false;
                if (handShareDisposable != null && !handShareDisposable.isDisposed()) {
                    handShareDisposable.dispose();
                }
            }
            break;
            case DISCONNECTING:
                // Only the flag is cleared here; the dialog waits for DISCONNECTED.
                isConnecting = false;
                break;
        }
    }

    /**
     * With a dialog showing, the dialog's own onBackPressed decides. True lets the activity go
     * back normally; otherwise scanning is stopped and the dialog closed. With no dialog showing,
     * the press is consumed and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (promptDialog != null) {
            if (promptDialog.onBackPressed()) {
                super.onBackPressed();
            } else {
                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                disPromptDialog();
            }
        }
    }

    /**
     * Dismisses and nulls promptDialog. Nulling it tells the timeout tasks and back handling that
     * nothing is pending. Does nothing when no dialog is showing.
     */
    private void disPromptDialog() {
        if (promptDialog != null) {
            //「关闭」,并销毁
            promptDialog.dismiss();
            promptDialog = null;
        }
    }

    /**
     * Receives InstructionEntity events on the main thread and takes no action on them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
    }
}
