/*
 * Runs a pairing screen that scans for Bluetooth LE devices, lists them, and after a tap links the
 * chosen device first over BLE and then over classic Bluetooth before opening the home page. Scan,
 * stop-scan, connect and disconnect requests go out as BluetoothEvent posts on EventBus, and scan
 * results, connection states and device replies come back as EventBus events handled on the main
 * thread. Once BLE reports CONNECTED, createBTConnect asks the device for its classic MAC address.
 * requestBTDiscovery then either reuses a bonded device through an A2DP proxy or runs discovery
 * and bonding through the broadcast receiver, and each path ends in toNextPage and showOkView. The
 * steps are chained and guarded by Timer fields that each new step cancels or replaces, and the
 * MAC address and connected flag are shared through DataApplication's deviceInfo.
 */
package com.selmetix.ui.airpod;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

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
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.DeviceAdapter;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.BaseActivity;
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
 * Timer tasks run on their own background threads, so every task here that touches views or
 * dialogs hands its work to runOnUiThread. EventBus handlers are declared with ThreadMode.MAIN and
 * can touch views directly.
 */
public class AddAirPodsActivity extends BaseActivity {

    private ListView     ble_device_list;
    private DeviceAdapter deviceAdapter;
    private boolean       isAppOldConnected;
    /**
     * One entry per distinct scanned MAC address, in the order found, so a list position from a
     * tap indexes the same entry the adapter shows.
     */
    private List<DeviceInfo> deviceInfoList;
    /**
     * Set to true when a device is tapped, and cleared at the end of onCreate and by the handler's
     * message; the CONNECTED branch reads it.
     */
    private boolean       shouldResponse;
    /**
     * Its task first fires 15 s after the scan starts, cancels and clears this field, and closes
     * the loading dialog if one exists. A tap or a connection event cancels it sooner.
     */
    private Timer         sTimer;//计算扫描时间
    /**
     * True from onResume until the back button is pressed; connection-state events are dropped
     * while it is false.
     */
    private boolean       isShow;
    /**
     * Blocks further list taps while one connection attempt is running; it is cleared on both
     * CONNECTED and DISCONNECTED.
     */
    private boolean       isConnecting;
    /**
     * Holds the 4 s delay between stopping the scan and posting the CONNECT event for the tapped
     * device.
     */
    private Timer         cTimer;
    private AlertDialog   gpsDialog;
    private Disposable    handShareDisposable;
    private ImageView     deviceImage;
    /**
     * Bonded device that connectA2dp targets once the A2DP profile proxy arrives in mListener.
     */
    private BluetoothDevice targetDevice;
    /**
     * Closest named match seen during classic discovery when no MAC address is known;
     * connectBluetoothDevice bonds with it.
     */
    private BluetoothDevice targetBluetoothDevice;
    private BluetoothA2dp mA2dp;
    private boolean isConnectHome;
    /**
     * The device the user picked; before any tap it is a placeholder with zeroed counters and
     * empty SoundInfo objects, so its fields are never null.
     */
    private DeviceInfo choseInfo;
    private DeviceInfo deviceInfo;

    private View connectingLay;
    private View connectErrorLay;
    private View connectOkLay;
    private View connectBtn;
    private PromptDialog promptDialog;
    /**
     * Starts far below any real reading so the first match always wins. For example, -60 dBm gives
     * 60 < 1000 and is taken, and a later -75 dBm gives 75 < 60, which is false, so -60 stays.
     */
    private int targetBluetoothDeviceRSSI = -1000;
    /**
     * Reused for several one-shot steps: 4 s before requestBTDiscovery, 12.5 s before
     * connectBluetoothDevice, and 6 s after bonding starts before createBTConnect. Each step
     * cancels the task already pending here so only one step waits at a time.
     */
    private Timer connectBluetoothTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_air_pods);
        languageAdapt();

        // Defaults to false when the starting intent has no CONNECT_HOME extra.
        isConnectHome = getIntent().getBooleanExtra("CONNECT_HOME", false);

        deviceInfoList = new ArrayList<>();
        choseInfo = new DeviceInfo();
        choseInfo.leftCbcNumber = 0;
        choseInfo.rightCbcNumber = 0;

        choseInfo.leftChunSoundInfo = new SoundInfo();
        choseInfo.rightChunSoundInfo = new SoundInfo();

        choseInfo.leftComfortSoundInfo = new SoundInfo();
        choseInfo.rightComfortSoundInfo = new SoundInfo();

        connectingLay = findViewById(R.id.connectingLay);
        connectErrorLay = findViewById(R.id.connectErrorLay);
        connectOkLay = findViewById(R.id.connectOkLay);

        // The page opens on the connecting layout; showFailView and showOkView later swap in the
        // error or success layout.
        connectingLay.setVisibility(View.VISIBLE);
        connectErrorLay.setVisibility(View.GONE);
        connectOkLay.setVisibility(View.GONE);


        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShow = false;
                // The pending connect and its timeout are cancelled, the connection dropped and the
                // scan stopped before leaving, so no pairing work is left running after the page
                // closes.
                if (cTimer != null) {
                    cTimer.cancel();
                    cTimer = null;
                }
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.DISCONNECT));
                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
                AddAirPodsActivity.this.finish();
            }
        });

        final TextView titleView = findViewById(R.id.titleText);

        titleView.setText(getString(R.string.loc_ready_text));

        Button reConnectBtn = findViewById(R.id.reConnectBtn);
        reConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes straight to the success path: the success layout shows and the home page
                // opens 1.5 s later.
                showOkView();
            }
        });

        // Starts the permission checks and the scan loop; found devices are added to
        // deviceInfoList by onMessageEvent(ScanResuleEvent).
        sreachDevice();

        deviceAdapter = new DeviceAdapter(this);
        ble_device_list = findViewById(R.id.ble_device_list);
        ble_device_list.setAdapter(deviceAdapter);
        // The adapter starts on the empty list and is handed fresh copies as results arrive.
        deviceAdapter.nodifyData(deviceInfoList);

        ble_device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A second tap during a running attempt is ignored, so only one CONNECT is pending
                // at a time.
                if (isConnecting) {
                    return;
                }
                // Stops the scan-window timer so its expiry cannot close the loading dialog shown
                // below.
                if (sTimer != null) {
                    sTimer.cancel();
                    sTimer = null;
                }

                // Only the tapped row is left marked as chosen.
                for (int j = 0; j < deviceInfoList.size(); j++) {
                    deviceInfoList.get(j).ischosed = false;
                }
                if (deviceInfoList.size() > 0) {
                    DeviceInfo deviceInfo = deviceInfoList.get(i);
                    deviceInfo.ischosed = true;
                    // choseInfo refers to the same object as the list entry, so the resets below
                    // also change the entry the list shows.
                    choseInfo = deviceInfo;
                    choseInfo.leftCbcNumber = 0;
                    choseInfo.rightCbcNumber = 0;

                    choseInfo.leftChunSoundInfo = new SoundInfo();
                    choseInfo.rightChunSoundInfo = new SoundInfo();

                    choseInfo.leftComfortSoundInfo = new SoundInfo();
                    choseInfo.rightComfortSoundInfo = new SoundInfo();
                    deviceAdapter.notifyDataSetChanged();
                }

                promptDialog = new PromptDialog(AddAirPodsActivity.this);
                promptDialog.showLoading(getResources().getString(R.string.connecting));
                shouldResponse = true;
                isConnecting = true;

                CustomScanResult scanResult = choseInfo.scanResult;

                String name = scanResult.scanResult.getDevice().getName();
                choseInfo.deviceName = name;
                
                // The scan stops first and the CONNECT event is posted 4 s later from the cTimer
                // thread; a CONNECTED or DISCONNECTED event cancels it if one arrives sooner.
                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                final BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.CONNECT);
                bluetoothEvent.setScanResult(choseInfo.scanResult);
                cTimer = new Timer();
                TimerTask delayConnect = new TimerTask() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(bluetoothEvent);
                    }
                };
                cTimer.schedule(delayConnect, 4000);

                // 40 s overall timeout. Unless bonding starts, a disconnect happens, the page is
                // left or success is reached first, this drops any link, shows the failure dialog
                // and finishes on confirm. The task runs once, because its first run cancels and
                // clears connectTimer.
                connectTimer = new Timer();
                TimerTask tempTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connectTimer != null) {
                                    connectTimer.cancel();
                                    connectTimer = null;
                                }

                                if (cTimer != null) {
                                    cTimer.cancel();
                                    cTimer = null;
                                }

                                if (sTimer != null) {
                                    sTimer.cancel();
                                    sTimer = null;
                                }

                                // A DISCONNECT is posted only when the shared device info says a
                                // link is up.
                                if (DataApplication.getInstance().deviceInfo.isConnected) {
                                    EventBus.getDefault().post(new BluetoothEvent(BluetoothType.DISCONNECT));
                                }
                                disPromptDialog();
                                AlertDialog dialog = new AlertDialog.Builder(AddAirPodsActivity.this).setCancelable(false).setTitle(getString(R.string.disconnect)).setPositiveButton(getString(R.string.submit_text), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                                        AddAirPodsActivity.this.finish();
                                    }
                                }).setMessage(R.string.ble_sreach_btn_text_1).create();
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // The failure dialog is not shown once the activity is finishing,
                                // which avoids attaching a window to a closing activity.
                                if (!isFinishing()) {
                                    dialog.show();
                                }
                            }
                        });
                    }
                };
                connectTimer.schedule(tempTask, 40000);


            }
        });

        shouldResponse = false;

    }

    /**
     * The Bluetooth hint is hidden when Utils.isZH reports true and shown otherwise.
     */
    private void languageAdapt() {
        TextView btHint = findViewById(R.id.bluetooth_hint);
        if (Utils.isZH(this)) {
            btHint.setVisibility(View.GONE);
        } else {
            btHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the error layout after 1 s. The timer is periodic, but its first run cancels it,
     * so the switch happens once.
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
     * Cancels overTimer and shows the success layout, then 1.5 s later opens HomePageActivity and
     * finishes this page.
     */
    private void showOkView() {
        if (overTimer != null) {
            overTimer.cancel();
            overTimer = null;
        }
        connectOkLay.setVisibility(View.VISIBLE);
        connectingLay.setVisibility(View.GONE);
        connectErrorLay.setVisibility(View.GONE);
        final Timer tempTimer = new Timer();
        TimerTask tempTask = new TimerTask() {
            @Override
            public void run() {
                if (tempTimer != null) {
                    tempTimer.cancel();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sTimer != null) {
                            sTimer.cancel();
                            sTimer = null;
                        }
                        Intent intent = new Intent(AddAirPodsActivity.this, HomePageActivity.class);
                        // NEW_TASK with CLEAR_TASK makes the home page the only activity in a
                        // fresh task, so back cannot return to this pairing page.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        AddAirPodsActivity.this.finish();
                    }
                });
            }
        };
        tempTimer.schedule(tempTask, 1500);
    }


    private void connectOldDevice() {
    }

    /**
     * Below Android 12 the scan needs fine location, a running location service, coarse location
     * permission and an enabled adapter. From Android 12 it needs BLUETOOTH_CONNECT and
     * BLUETOOTH_SCAN and an enabled adapter.
     */
    private void sreachDevice() {

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            new RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {

                    boolean location = Utils.isLocServiceEnable(AddAirPodsActivity.this);
                    boolean permission = new RxPermissions(AddAirPodsActivity.this).isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
                    boolean bluetooth = BluetoothAdapter.getDefaultAdapter().isEnabled();

                    if (location && permission && bluetooth) {
                        // A scan still running is stopped before the new SCAN is posted 1 s later.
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
                        // Although scheduled with a 2 s period, the task cancels its own timer on
                        // its first run, so SCAN is posted once.
                        tempTimer.schedule(tempTask, 1000, 2000);

                        // Any earlier scan-window timer is replaced, so only one 15 s window is
                        // running.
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
                        sTimer.schedule(sTask, 15000, 1000);
                    } else if (!bluetooth) {
                        new CustomToast(AddAirPodsActivity.this, Gravity.BOTTOM, getString(R.string.bluetooth_errorTip_1)).show(10000);
                    } else if (!permission) {
                        new CustomToast(AddAirPodsActivity.this, Gravity.BOTTOM, getString(R.string.bluetooth_errorTip_2)).show(10000);
                    } else if (!location) {
                        new CustomToast(AddAirPodsActivity.this, Gravity.BOTTOM, getString(R.string.bluetooth_errorTip_3)).show(10000);
                    } else {
                        new CustomToast(AddAirPodsActivity.this, Gravity.BOTTOM, getString(R.string.bluetooth_errorTip_4)).show(10000);
                    }
                }
            });
        } else {
            new RxPermissions(this).request(Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_SCAN).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    // RxPermissions emits true only when every requested permission is granted.
                    if (aBoolean) {
                        boolean bluetooth = BluetoothAdapter.getDefaultAdapter().isEnabled();
                        if (bluetooth) {
                            // The PromptDialog is created here but not shown; disPromptDialog
                            // later dismisses and clears it.
                            promptDialog = new PromptDialog(AddAirPodsActivity.this);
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
                            // SCAN is posted once after 1 s, because the task cancels its own
                            // timer.
                            tempTimer.schedule(tempTask, 1000, 1000);
                        } else if (!bluetooth) {
                            Toast.makeText(AddAirPodsActivity.this, R.string.bluetooth_errorTip_1, Toast.LENGTH_LONG).show();
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(AddAirPodsActivity.this).setCancelable(false).setTitle(getString(R.string.loc_hint)).setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    
                                }
                            }).setMessage(getString(R.string.bluetooth_errorTip_4)).create();
                            if (!AddAirPodsActivity.this.isFinishing() && !dialog.isShowing()) {
                                dialog.show();
                            }
                        }
                    } else {
                        // On a denied permission, a dialog with errorTip_6 is shown whose button
                        // only closes it; scanning does not start.
                        AlertDialog dialog = new AlertDialog.Builder(AddAirPodsActivity.this).setCancelable(false).setTitle(getString(R.string.loc_hint)).setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setMessage(R.string.bluetooth_errorTip_6).create();
                        if (!AddAirPodsActivity.this.isFinishing() && !dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                }
            });
        }
    }



    /**
     * Clears the field after dismissing, so later calls do nothing until a new dialog is created.
     */
    private void disPromptDialog() {
        if (promptDialog != null) {
            promptDialog.dismiss();
            promptDialog = null;
        }
    }

    /**
     * Tears down the EventBus registration and any pending classic-Bluetooth or timeout timers, so
     * none of them fires into a destroyed page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (connectBluetoothTimer != null) {
            connectBluetoothTimer.cancel();
        }
        if (connectTimer != null) {
            connectTimer.cancel();
        }

        // receiver is a final field and so never null, but it is registered only inside
        // requestBTDiscovery, so unregistering can fail when that step never ran; that case is
        // ignored and any other IllegalArgumentException is rethrown.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                if (e.getMessage().contains("Receiver not registered")) {
                    // Ignore this exception. This is exactly what is desired
                } else {
                    // unexpected, re-throw
                    throw e;
                }
            }
        }
    }
    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables handling of connection-state events and records the page entry with
        // LogUploadTool.
        isShow = true;
        LogUploadTool.getInstance().addLog("enter add_air_pods_page");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanResuleEvent event) {
        // A null throwable means the event carries a scan result; otherwise it carries the scan
        // error.
        if (event.getThrowable() == null) {
            String name = event.getScanResult().scanResult.getDevice().getName();
            String macAddress = event.getScanResult().scanResult.getDevice().getAddress();
                Log.d("BaseActivity", "onMessageEvent:name " + name + "mac:" + macAddress);

            // name is null for devices that do not advertise one; those are not listed.
            if (name == null || name.equals("jiuyee earbuds")){
                return;
            }

            // Deduplicates by MAC address, so repeated advertisements from one device add a single
            // row.
            boolean alreadyListed = false;
            
            for (int i = 0; i < deviceInfoList.size(); i++) {
                String tempMacAddress = deviceInfoList.get(i).scanResult.scanResult.getDevice().getAddress();
                if (name != null && tempMacAddress.equals(macAddress)) {
                    alreadyListed = true;
                    break;
                }
            }
            if (!alreadyListed) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.deviceName = name;
                    deviceInfo.scanResult = event.getScanResult();
                    deviceInfoList.add(deviceInfo);
                    // The adapter gets a fresh copy of the list rather than deviceInfoList itself.
                    List<DeviceInfo> tempList = new ArrayList<>();
                    tempList.addAll(deviceInfoList);
                deviceAdapter.nodifyData(tempList);
            }
        } else if (event.getThrowable() instanceof BleScanException) {//如果有错误就扫描失败
            final BleScanException bleScanException = (BleScanException) event.getThrowable();
            // Bluetooth being off also asks the system to turn it on, and the scan start failures
            // and throttling offer the Bluetooth settings.
            switch (bleScanException.getReason()) {
                case BleScanException.BLUETOOTH_DISABLED:
                    new CustomToast(this, Gravity.BOTTOM, getString(R.string.bluetooth_errorTip_1)).show(10000);
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 1; onActivityResult restarts sreachDevice whatever the user
                    // chose.
                    startActivityForResult(enableBtIntent, 1);
                    break;
                case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                    new CustomToast(this, Gravity.BOTTOM, getString(R.string.bluetooth_errorTip_4)).show(10000);
                    break;
                case BleScanException.LOCATION_PERMISSION_MISSING:
                    new CustomToast(this, Gravity.BOTTOM, getString(R.string.bluetooth_errorTip_2)).show(10000);
                    break;
                case BleScanException.LOCATION_SERVICES_DISABLED:
                    new CustomToast(this, Gravity.BOTTOM, getString(R.string.bluetooth_errorTip_3)).show(10000);
                    break;
                case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                    Log.d("BaseActivity", "BleScanException " + bleScanException.getReason());
                    // For these failures a dialog offers the Bluetooth settings screen; it is
                    // skipped while the activity is finishing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog = new AlertDialog.Builder(AddAirPodsActivity.this).setCancelable(false)
                                    .setTitle(getString(R.string.loc_hint))
                                    .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                            startActivity(intent);
                                        }
                                    }).setMessage(getString(R.string.bluetooth_errorTip_4))
                                    .create();
                            if (!AddAirPodsActivity.this.isFinishing() && !dialog.isShowing()) {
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
     * Reacts to BLE link state only while the page is shown. CONNECTED starts the
     * classic-Bluetooth step; DISCONNECTED cancels every pairing timer, disposes
     * handShareDisposable, marks the shared device as disconnected and shows a dialog whose button
     * finishes the page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {

        if (!isShow) {
            return;
        }
        switch (event) {
            case CONNECTING:
                isConnecting = true;
                break;
            case CONNECTED:
                Log.d("AddAirPodsActivity", "onMessageEvent: CONNECTED");
                
                // The delayed CONNECT and the scan window are no longer needed once the link is
                // up.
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

                // Starts the classic step: a MAC request if none is known, and requestBTDiscovery
                // after 4 s.
                createBTConnect();
                if (!shouldResponse) {
                    return;
                }

                break;
            case DISCONNECTED:
                isConnecting = false;

                // Cancelling the 40 s timeout here keeps its failure dialog from appearing on top
                // of the disconnect dialog.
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
                if (handShareDisposable != null && !handShareDisposable.isDisposed()) {
                    handShareDisposable.dispose();
                }

                DataApplication.getInstance().deviceInfo.isConnected = false;

                AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
                        .setTitle(getString(R.string.loc_hint))
                        .setPositiveButton(getString(R.string.ble_sreach_btn_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setMessage(R.string.disconnect)
                        .create();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!isFinishing()) {
                    dialog.show();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void showDisconnetView() {

    }
    
    
    /**
     * The empty body makes the system back key do nothing here; the back button in the layout is
     * the one that cancels work before leaving.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Returns at once when the GPS dialog is already up, so repeated calls show a single dialog;
     * the settings screen is started with request code 887.
     */
    private void openGPS() {
        if (null != gpsDialog && gpsDialog.isShowing()) return;
        gpsDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.loc_hint)).setPositiveButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 转到手机设置界面，用户设置GPS
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 887); // 设置完成后返回到原来的界面
                dialog.dismiss();
            }
        }).setMessage(getString(R.string.device_open_gps)).create();
        gpsDialog.show();
    }

    /**
     * Any returning activity result, from either request code, restarts the permission check and
     * scan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sreachDevice();
    }

    /**
     * On any message, clears shouldResponse and shows the errorTip_8 dialog; its button cancels
     * the 40 s timeout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            shouldResponse = false;
            AlertDialog dialog = new AlertDialog.Builder(AddAirPodsActivity.this).setTitle(getString(R.string.loc_hint)).setCancelable(false).setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                        connectTimer = null;
                    }
                }
            }).setMessage(getString(R.string.bluetooth_errorTip_8)).create();
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (!isFinishing()) {
                dialog.show();
            }
        }
    };

    /**
     * Device replies arrive here as decoded InstructionEntity objects, picked by command code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        switch (instructionEntity.getCommandCode()) {
            // The battery reply is only logged here; the MAC reply is the answer to the request
            // sent from createBTConnect.
            case BluetoothConstants.CMD_GET_DEVICE_CBC:
                Log.d("BaseActivity", "get CMD_GET_DEVICE_CBC ");
                break;
            case BluetoothConstants.CMD_DEVICE_GET_MAC:
                DataApplication dataApplication = DataApplication.getInstance();
                Log.d("BaseActivity", "getCommandContent: " + instructionEntity.getCommandContent().length);
                String macAddress;
                // With at least 10 content bytes the hex string holds the device MAC (chars 0–11,
                // 6 bytes), a role byte (chars 12–13) and the low three bytes of the paired unit's
                // MAC (chars 14–19). A shorter reply is read for the first 6 bytes only, so
                // content must hold at least 6 bytes.
                if (instructionEntity.getCommandContent().length >= 10) {
                    macAddress = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(0, 12);
                    String role = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(12, 14);
                    String assistantMacAddres = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(14, 20);
                    // The three reported bytes are joined with a fixed three-byte prefix, giving a
                    // full 12-hex-digit address.
                    assistantMacAddres = "B0FF72" + assistantMacAddres;
                    // The regex puts a colon after every pair of characters except the last, e.g.
                    // "112233445566" becomes "11:22:33:44:55:66".
                    assistantMacAddres = assistantMacAddres.replaceAll("..(?!$)", "$0:");
                    dataApplication.deviceInfo.assistantMacAddress = assistantMacAddres;
                    // Role "01" sets 1 and "02" sets 2; any other value leaves assistantRole
                    // unchanged.
                    if (role.equals("01")) {
                        dataApplication.deviceInfo.assistantRole = 1;
                    } else if (role.equals("02")) {
                        dataApplication.deviceInfo.assistantRole = 2;
                    }
                } else {
                    macAddress = ByteUtil.bytesToHex(instructionEntity.getCommandContent()).substring(0, 12);
                }
                Log.d("macAddress", macAddress);
                macAddress = macAddress.replaceAll("..(?!$)", "$0:");
                dataApplication.deviceInfo.macAddress = macAddress;
                // Runs the bonded-device search at once; because requestBTDiscovery cancels
                // connectBluetoothTimer first, the 4 s call queued by createBTConnect is dropped
                // when the reply arrives earlier.
                if (DataApplication.getInstance().deviceInfo.macAddress.length() > 0) {
                    requestBTDiscovery();
                }
                break;
            default:
                break;
        }
    }


    Timer overTimer;

    /**
     * Called from the A2DP listener, the receiver and timer threads, so the view work goes through
     * runOnUiThread. Unregistering first stops scan and connection events from reaching the page,
     * and cancelling the 40 s timeout stops its failure dialog.
     */
    private void toNextPage() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        Log.e("onInstructionEntityEvent", "CMD_GET_DEVICE_CBC");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disPromptDialog();
                showOkView();
            }
        });
    }
    
    /**
     * Opens this app's details screen in system settings; if the activity cannot start, the
     * exception is only printed.
     */
    private void goIntentSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        try {
            this.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any pending step first. With a known MAC it looks for the bonded device with exactly
     * that address; with none, it takes the first bonded device whose name contains the fixed
     * marker. A match already connected goes straight to toNextPage; otherwise it becomes
     * targetDevice and the A2DP proxy is requested, with mListener continuing. Only when no bonded
     * device matches does it register the receiver, start classic discovery and schedule
     * connectBluetoothDevice for 12.5 s later.
     */
    private void requestBTDiscovery() {

        if (connectBluetoothTimer != null) {
            connectBluetoothTimer.cancel();
            connectBluetoothTimer = null;
        }

        Set<BluetoothDevice> bondDevicesSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        Log.d("bondDevicesSet", "" + bondDevicesSet.toString());
        for (BluetoothDevice device : bondDevicesSet) {

            if (DataApplication.getInstance().deviceInfo.macAddress != null) {//如果有mac地址
                if (device.getAddress().equals(DataApplication.getInstance().deviceInfo.macAddress)) {//如果系统里面的address跟回来的address一样
                    Log.d("TAG", "device address" + device.getAddress() + "command address" + DataApplication.getInstance().deviceInfo.macAddress);
                    //查看设备有没有连接
                    boolean isConnected = checkIfDeviceConnected(device);
                    if (isConnected) {
                        Log.d("TAG", "isConnected: ");//系统已经连接上了设备
                        toNextPage();
                        return;
                    }

                    targetDevice = device;
                    BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, mListener, BluetoothProfile.A2DP);// 进行蓝牙a2dp连接
                    return;
                }
            } else {
                // getName() can return null for a bonded device; such a device is skipped. Only the
                // first bonded device that matches is used.
                if (device.getName() != null && device.getName().contains("JIUYEE")) {
                    boolean isConnected = checkIfDeviceConnected(device);
                    if (isConnected) {
                        //系统已经连接上了设备
                        Log.d("TAG", "isConnected: ");
                        toNextPage();
                        return;
                    }

                    targetDevice = device;
                    BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, mListener, BluetoothProfile.A2DP);// 进行蓝牙a2dp连接
                    return;
                }
            }
        }

        // ACTION_FOUND feeds the device choice, and ACTION_BOND_STATE_CHANGED drives the rest of
        // the flow once bonding starts.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);// 并将注册IntentFilter广播接收者
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(receiver, filter);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Log.d("TAG", "Build.VERSION.SDK_INT < 31");
            Log.d("TAG", "checkSelfPermission success");
            BluetoothAdapter.getDefaultAdapter().startDiscovery();// 为Android的蓝牙设备搜索API，及其的耗资源，在使用后需注意是否关闭
        } else {
            // From Android 12 discovery needs BLUETOOTH_SCAN; if it is missing, discovery starts
            // only after the user grants it.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
                Log.d("TAG", "Manifest.permission.BLUETOOTH_SCAN != PERMISSION_GRANTED");
                new RxPermissions(this).request(Manifest.permission.BLUETOOTH_SCAN)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                            if (aBoolean){
                                if (ActivityCompat.checkSelfPermission(AddAirPodsActivity.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                                     BluetoothAdapter.getDefaultAdapter().startDiscovery();
                                }
                            }
                            }
                        });
            } else {
                Log.d("TAG", "Manifest.permission.BLUETOOTH_SCAN == PERMISSION_GRANTED");
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
        }
        
        // The 12.5 s step is scheduled whether or not discovery actually started; a matching
        // ACTION_FOUND or a bonding broadcast cancels it sooner.
        connectBluetoothTimer = new Timer();
        TimerTask connectBluetoothTimerTask = new TimerTask() {
            @Override
            public void run() {
                connectBluetoothDevice();
            }
        };
        connectBluetoothTimer.schedule(connectBluetoothTimerTask, 12500);
    }
    

    /***
     * Description:checking if device is connected
     */

    private boolean checkIfDeviceConnected(BluetoothDevice targetDevice) {
        // Any reflection failure is logged and reported as not connected, so the caller goes on to
        // request the A2DP connection.
        Log.d("TAG", "checkIfDeviceConnected: ");
        try {
            Method method = targetDevice.getClass()
                    .getDeclaredMethod("isConnected", (Class[]) null);
            method.setAccessible(true);
            // The hidden BluetoothDevice.isConnected reports whether this device has a link.
            boolean isConnected = (boolean) method.invoke(targetDevice, (Object[]) null);
            if (isConnected) {
                Log.d("TAG", "device is connected");
                return true;
            } else {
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
    
    /**
     * Calls connect on the A2DP proxy by reflection; any failure, including a missing proxy, is
     * only printed, and the flow continues regardless.
     */
    private void connectA2dp(BluetoothDevice device) {// 蓝牙a2dp连接
        try {
            Method connect = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
            connect.invoke(mA2dp, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the timer thread once the 12.5 s discovery window ends. It stops discovery and bonds
     * the chosen device if it is unbonded, and bonding progress then arrives through the receiver;
     * with no chosen device it goes straight to the next page.
     */
    private void connectBluetoothDevice() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        if (targetBluetoothDevice != null) {//如果有目标设备
            if (targetBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {//如果没有绑定过
                targetBluetoothDevice.createBond();//绑定
            }

            if (connectBluetoothTimer != null) {
                connectBluetoothTimer.cancel();
                connectBluetoothTimer = null;
            }
        } else {
            Log.d("BaseActivity", "no target device");
            toNextPage();
        }
    }
    

    /**
     * onServiceConnected stores the proxy, asks it to connect targetDevice, closes the proxy at
     * once and moves on to the next page without waiting for the A2DP result.
     */
    private BluetoothProfile.ServiceListener mListener = new BluetoothProfile.ServiceListener() {//监控设备连接及连接断开。十分重要
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = null;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = (BluetoothA2dp) proxy;
                connectA2dp(targetDevice);
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, mA2dp);

                toNextPage();

            }
        }
    };
    
    
    /**
     * Registered only by requestBTDiscovery and unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("TAG", "onReceive: " + action);

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceHardwareAddress = device.getAddress(); // MAC address
                    // A missing RSSI extra reads as 0, and 0 has a smaller magnitude than any real
                    // reading, so such a device would replace the current choice.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    Log.d("TAG", "deviceHardwareAddress: " + deviceHardwareAddress + "rssi: " + rssi + "deviceName: " + device.getName());

                    // With a known MAC, only an exact address match counts: it ends the 12.5 s
                    // wait and discovery, and starts bonding when unbonded.
                    if (DataApplication.getInstance().deviceInfo.macAddress != null) {//如果拿到了mac地址,进行间接绑定连接
                        if (deviceHardwareAddress.equals(DataApplication.getInstance().deviceInfo.macAddress)) {
                            if (connectBluetoothTimer != null) {
                                connectBluetoothTimer.cancel();
                                connectBluetoothTimer = null;
                            }
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                                device.createBond();
                            }
                        }
                    } else {
                        // Without a known MAC, unnamed devices are skipped, and among names
                        // containing the fixed marker the one with the smallest signal magnitude
                        // is kept.
                        if (device.getName() == null) {
                            return;
                        }

                        if (device.getName().contains("JIUYEE")) {
                            if (Math.abs(rssi) < Math.abs(targetBluetoothDeviceRSSI)) {
                                Log.d("BaseActivity", "targetBluetoothDevice:" + device.getName());
                                targetBluetoothDeviceRSSI = rssi;
                                targetBluetoothDevice = device;
                            }
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    Log.d("TAG", "onReceive: ACTION_BOND_STATE_CHANGED");
                    BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Integer.MIN_VALUE is the fallback when the extra is missing and matches
                    // neither state tested below.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    Log.d("TAG", "bondState: " + bondState);
                    // Once bonding starts, the 12.5 s step and the 40 s overall timeout are
                    // cancelled, and createBTConnect runs again after 6 s, which itself queues
                    // requestBTDiscovery 4 s later.
                    if (bondState == BluetoothDevice.BOND_BONDING) {
                        Log.d("TAG", "BluetoothDevice.BOND_BONDING");
                        if (connectBluetoothTimer != null) {
                            connectBluetoothTimer.cancel();
                            connectBluetoothTimer = null;
                        }

                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }

                        connectBluetoothTimer = new Timer();
                        TimerTask connectBluetoothTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                createBTConnect();
                            }
                        };
                        connectBluetoothTimer.schedule(connectBluetoothTimerTask, 6000);
                    }
                    // A finished bond ends the flow through toNextPage; the pending 6 s step is
                    // cancelled first so it cannot restart the search.
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        Log.d("TAG", "BluetoothDevice.BOND_BONDED");
                        if (connectBluetoothTimer != null) {
                            connectBluetoothTimer.cancel();
                            connectBluetoothTimer = null;
                        }
                        toNextPage();
                        Log.d("TAG", "BONDED");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The 40 s overall timeout set on each tap; bonding start, disconnect, the back button, the
     * handler's dialog, toNextPage and onDestroy cancel it.
     */
    Timer connectTimer;
    /**
     * Reached from the CONNECTED event and 6 s after bonding starts. It always queues
     * requestBTDiscovery for 4 s later, replacing any pending step.
     */
    public void createBTConnect() {
        if (connectBluetoothTimer != null) {
            connectBluetoothTimer.cancel();
            connectBluetoothTimer = null;
        }
        connectBluetoothTimer = new Timer();
        TimerTask connectBluetoothTimerTask = new TimerTask() {
            @Override
            public void run() {
                    requestBTDiscovery();
            }
        };
        connectBluetoothTimer.schedule(connectBluetoothTimerTask, 4000);

        if (DataApplication.getInstance().deviceInfo.macAddress == null) {
            // ask the device for its address again
            Timer macAddressResend = new Timer();
            TimerTask macAddressResendTask = new TimerTask() {
                @Override
                public void run() {
                    // The MAC request takes a single zero payload byte.
                    byte[] data = new InstructionEntity(BluetoothConstants.CMD_DEVICE_GET_MAC, new byte[]{0x00}).getBuffer();
                    BluetoothService.sendData(data);
                }
            };
            // The MAC request goes out once after 1 s; its reply is handled in
            // onInstructionEntityEvent.
            macAddressResend.schedule(macAddressResendTask, 1000);
        }
    }
    
}
