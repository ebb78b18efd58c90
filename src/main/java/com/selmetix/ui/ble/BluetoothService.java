/*
 * Runs the app's Bluetooth LE link as an Android service that is driven entirely by EventBus
 * events. Scan requests start a filtered, low-latency scan whose results are reposted as scan
 * result events. A connect request opens a GATT connection, and write requests queue command bytes
 * that a timer sends 150 ms apart. After service discovery, the command and OTA write and notify
 * characteristics are located and their notifications enabled, and an MTU request sets the write
 * chunk size. Command notifications are gathered as hex text, parsed into instruction entities,
 * stored and reposted, while OTA notifications are reposted directly. Connection changes go out as
 * the RxBleConnectionState enum, which this class also handles to reset the shared device info.
 */
package com.selmetix.ui.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.Process;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.bluetooth.ScanResuleEvent;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.data.DataSendTools;
import com.selmetix.data.DeviceSharedPreferences;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.LogUploadTool;
import com.selmetix.vo.CustomScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothService extends Service {


    private static final String TAG = "BluetoothService";
    /**
     * Set in onServicesDiscovered from the matching service UUIDs and null until then. Both write
     * paths do nothing while their characteristic is still null, so writes made before discovery
     * finishes are dropped.
     */
    private BluetoothGattCharacteristic writeBluetoothGattCharacteristic,
            notifyBluetoothGattCharacteristic, otaNotifyBluetoothGattCharacteristic, otaWriteBluetoothGattCharacteristic;
    /**
     * The connection opened by connectToDevice. The write paths and the reconnect call use it, and
     * onDestroy closes it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Hex text of command notifications, gathered across packets until a marker pair appears. It
     * is emptied after each parse and on every disconnect path, so a new link starts with an empty
     * frame.
     */
    private StringBuffer commandBuffer = new StringBuffer();
    /**
     * FIFO of pending command writes. The timer task writes index 0 and then removes it, so
     * commands go out in the order they were posted. The queue is cleared on every disconnect.
     */
    private ArrayList<byte[]> commands = new ArrayList<>();
    /**
     * The device last passed to connectToDevice. The reconnect check reads its device's state, and
     * service discovery copies its advertised fields into the device info.
     */
    private CustomScanResult targetScanResult;
    private int sendTimes = 0;
    /**
     * Maximum bytes per characteristic write. onMtuChanged updates it on a binder thread, and the
     * write methods read it on timer and worker threads.
     */
    private int curMtu = 20;

    /**
     * Non-null while the command queue is draining. The task cancels the timer and nulls this
     * field once the queue is empty, so the next WRITE event creates a fresh timer.
     */
    private Timer commandSendTimer;
    /**
     * A notification descriptor whose write was refused while the other one's was pending; it is
     * written when that one completes.
     */
    private BluetoothGattDescriptor pendingDescriptor;
    private static final int MAXRECONNECTTIMES = 15 * 1000;

    /**
     * Chooses what happens when the link drops. AccidentDisconnect tries one reconnect, while the
     * other two values clear state, close the GATT and post DISCONNECTED.
     */
    public enum DISCONNECTTYPE {
        AccidentDisconnect, ActiveDisconnect,AccidentDisconnectNoTry
    }

    /**
     * Reset to AccidentDisconnect by every connectToDevice call, and set to ActiveDisconnect by a
     * DISCONNECT event before the link is torn down.
     */
    private DISCONNECTTYPE currentDisconnectType = DISCONNECTTYPE.AccidentDisconnect;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both onMessageEvent subscribers receive events only after this registration, and
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered, so other components reach this service through the static send
        // helpers and EventBus events rather than by binding.
        return null;
    }

    /**
     * Posts a WRITE event only while the shared device info says the device is connected.
     * Otherwise the bytes are dropped without notice. The subscriber receives the event on the
     * main thread.
     */
    public static void sendData(byte[] cmdData) {
        if (DataApplication.getInstance().deviceInfo.isConnected) {
            BluetoothEvent writeEvent = new BluetoothEvent(BluetoothType.WRITE);
            writeEvent.setBuffer(cmdData);
            EventBus.getDefault().post(writeEvent);
        }
    }

    /**
     * Same check as sendData, but it posts an OTAWRITE event, which routes the bytes to the OTA
     * characteristic on a separate thread.
     */
    public static void sendOtaData(byte[] cmdData) {
        if (DataApplication.getInstance().deviceInfo.isConnected) {
            BluetoothEvent otaWriteEvent = new BluetoothEvent(BluetoothType.OTAWRITE);
            otaWriteEvent.setBuffer(cmdData);
            EventBus.getDefault().post(otaWriteEvent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The link, a running scan and the command queue's timer end with the service.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        BluetoothLeScanner bluetoothLeScanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(mLeScanCallback);
        }
        if (commandSendTimer != null) {
            commandSendTimer.cancel();
        }
    }

    //处理本地事件总线
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BluetoothEvent event) {
        // Runs on the main thread and dispatches each local Bluetooth request by its type.
        Log.d(TAG, "onMessageEvent: " + event.getBluetoothType());
        switch (event.getBluetoothType()) {
            case SCAN:
                scanDevice();
                break;
            // BACKSCAN differs from SCAN only in the log line; both start the same filtered scan.
            case BACKSCAN:
                Log.d(TAG, "onMessageEvent: BACKSCAN");
                scanDevice();
                break;
            case CONNECT:
                Log.d(TAG, "connectToDevice");
                connectToDevice(event.getScanResult());
                break;
            case DISCONNECT:
                // Set before disconnecting so that the STATE_DISCONNECTED callback closes the link
                // and reports it, rather than reconnecting.
                currentDisconnectType = DISCONNECTTYPE.ActiveDisconnect;
                mBluetoothGatt.disconnect();
                break;
            case STOPSCAN:
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                // Android identifies the scan by its callback object, so the same mLeScanCallback
                // instance that started the scan must be passed here.
                bluetoothLeScanner.stopScan(mLeScanCallback);
                break;
            case WRITE:
                // Queue commands and send them one by one every 150 ms
                if (commandSendTimer == null) {
                    // Timer.schedule with a period runs at a fixed delay: the first write goes out
                    // at once, then each later run starts 150 ms after the previous one. For
                    // example, commands posted together as A then B are written at about 0 ms and
                    // 150 ms. A chunked command sleeps inside writeToDevice on this timer thread,
                    // so it delays the next run.
                    commandSendTimer = new Timer();
                    commands.add(event.getBuffer());
                    TimerTask commandSendTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (commands.size() > 0) {
                                writeToDevice(commands.get(0));
                                // The head is removed only after its write returns, so a command
                                // stays queued until it has been handed to the GATT.
                                commands.remove(0);
                            } else {
                                // An empty queue ends the timer thread. Nulling the field lets the
                                // next WRITE event start a new timer.
                                commandSendTimer.cancel();
                                commandSendTimer = null;
                            }
                        }
                    };
                    commandSendTimer.schedule(commandSendTask, 0, 150);
                } else {
                    // A timer is already draining the queue, so appending is enough; the task
                    // picks this entry up on a later run.
                    commands.add(event.getBuffer());
                }
                break;
            case OTAWRITE:
                // Chunked OTA data sleeps between chunks, so it is written off the main thread.
                new Thread(() -> otaWriteToDevice(event.getBuffer())).start();
                break;
            default:
                break;
        }
    }

    /**
     * Receives filtered scan results and reposts each one as a ScanResuleEvent that wraps a
     * CustomScanResult.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            super.onScanResult(callbackType, result);
            // Hex characters 10 to 17 are bytes 5 to 8 of the raw advertising record. Those four
            // bytes, as eight hex characters, are passed to CustomScanResult. The record must be
            // at least 9 bytes long for this substring.
            String ad = ByteUtil.bytesToHex(result.getScanRecord().getBytes()).substring(10, 18);
            Log.d(TAG, "-------ad: " + ad);
            CustomScanResult customScanResult = new CustomScanResult(result, ad);
            // Results are posted only while some component subscribes to ScanResuleEvent;
            // otherwise they are discarded.
            if (EventBus.getDefault().hasSubscriberForEvent(ScanResuleEvent.class)) {
                EventBus.getDefault().post(new ScanResuleEvent(customScanResult));
            }
        }

        /**
         * 批量扫描结果
         * @param results 完整的扫描结果
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

    };


    /**
     * Android calls these methods on a binder thread, not the main thread, and the class fields
     * are read and written here as well.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.d("TAG", "onPhyUpdate: txPhy" + txPhy + "rxPhy" + rxPhy + "status" + status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.d("TAG", "onPhyRead: txPhy" + txPhy + "rxPhy" + rxPhy + "status" + status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d("TAG", "onConnectionStateChange: status" + status + "new State" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("TAG", "STATE_CONNECTED");
                // Service discovery starts here, and its completion drives characteristic setup.
                // The PHY read and the 2M PHY preference only produce log lines in onPhyRead and
                // onPhyUpdate.
                gatt.discoverServices();
                gatt.readPhy();
                gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("TAG", "STATE_DISCONNECT");
                // A requested disconnect, or one marked not to retry, is final: the queue and
                // parse buffer are cleared, the GATT is closed, and DISCONNECTED is posted if
                // anyone listens.
                if (currentDisconnectType == DISCONNECTTYPE.AccidentDisconnectNoTry
                        || currentDisconnectType == DISCONNECTTYPE.ActiveDisconnect
                ) {
                    commands.clear();
                    commandBuffer.setLength(0);
                    gatt.disconnect();
                    gatt.close();
                    if (EventBus.getDefault().hasSubscriberForEvent(RxBleConnection.RxBleConnectionState.class)) {
                        EventBus.getDefault().post(RxBleConnection.RxBleConnectionState.DISCONNECTED);
                    }

                } else if (currentDisconnectType == DISCONNECTTYPE.AccidentDisconnect) {
                    Log.i("TAG", "RECONNECT");
                    // If the left or right charging flag is set when the link drops, no reconnect
                    // is tried; the drop is handled like a requested disconnect.
                    if (DataApplication.getInstance().deviceInfo.leftCbcCharging
                            || DataApplication.getInstance().deviceInfo.rightCbcCharging
                    ) {
                        commands.clear();
                        commandBuffer.setLength(0);
                        gatt.disconnect();
                        gatt.close();
                        if (EventBus.getDefault().hasSubscriberForEvent(RxBleConnection.RxBleConnectionState.class)) {
                            EventBus.getDefault().post(RxBleConnection.RxBleConnectionState.DISCONNECTED);
                        }
                    }else {
                        commands.clear();
                        commandBuffer.setLength(0);
                        // Reconnects on the same GATT object. The queue and buffer are cleared
                        // first, so nothing queued for the old link is sent after the reconnect.
                        mBluetoothGatt.connect();

                        // Give up if the reconnect has not succeeded after 10 seconds
                        Timer timer = new Timer();
                        // Runs once, 10 s later, on its own timer thread. It asks BluetoothManager
                        // for the target device's GATT state. If the device is still disconnected,
                        // the GATT is closed and DISCONNECTED is posted. The timer is cancelled in
                        // either case so that its thread ends.
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                                int connectionState = bluetoothManager.getConnectionState(targetScanResult.scanResult.getDevice(), BluetoothProfile.GATT);
                                if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                                    Log.d(TAG, "run:  gatt.disconnect()");
                                    gatt.disconnect();
                                    gatt.close();
                                    if (EventBus.getDefault().hasSubscriberForEvent(RxBleConnection.RxBleConnectionState.class)) {
                                        EventBus.getDefault().post(RxBleConnection.RxBleConnectionState.DISCONNECTED);
                                    }
                                }
                                timer.cancel();
                            }
                        };
                        timer.schedule(timerTask, 10000L);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d("TAG", "onServicesDiscovered: status" + status);
            Log.d("TAG", "onServicesDiscovered: " + gatt.getServices().toString());

            // A failed discovery leaves the characteristics unset and posts no CONNECTED event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    Log.d("TAG", "service" + service.getUuid());
                    // These two service UUIDs match the scan filters. Within them, ff16 is the
                    // command write characteristic and ff18 is the command notify characteristic.
                    if (service.getUuid().equals(UUID.fromString("0000FDB3-0000-1000-8000-00805F9B34FB")) || service.getUuid().equals(UUID.fromString("0000FDC2-0000-1000-8000-00805F9B34FB"))) {
                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : service.getCharacteristics()) {
                            Log.d("TAG", "bluetoothGattCharacteristic" + bluetoothGattCharacteristic.getUuid());
                            // The two property flags are distinct bits, so adding them is the same
                            // as ORing them. The test passes if the characteristic supports either
                            // kind of write.
                            if ((bluetoothGattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("0000FF16-0000-1000-8000-00805F9B34FB"))) {
                                    writeBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                }
                            }
                            if ((bluetoothGattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
                                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("0000FF18-0000-1000-8000-00805F9B34FB"))) {
                                    notifyBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                    // setCharacteristicNotification only turns on local delivery.
                                    // The remote device starts sending notifications once
                                    // ENABLE_NOTIFICATION_VALUE is written to its 0x2902 client
                                    // characteristic configuration descriptor.
                                    boolean isOn = gatt.setCharacteristicNotification(notifyBluetoothGattCharacteristic, true);
                                    if (isOn) {
                                        BluetoothGattDescriptor descriptor = notifyBluetoothGattCharacteristic.getDescriptor(
                                                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                        boolean valueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        if (valueSet) {
                                            // Android runs one GATT operation at a time, so this
                                            // write is refused while another is pending. The
                                            // refused descriptor is kept and written from
                                            // onDescriptorWrite. There is a single slot, so a
                                            // second refusal replaces the first.
                                            if (!gatt.writeDescriptor(descriptor)) {
                                                pendingDescriptor = descriptor;
                                            }
                                            Log.d("TAG", "writeDescriptor" + descriptor.getUuid() + "  state:" + valueSet);
                                        }
                                    }
                                }
                            }
                        }

                    }
                    // OTA service: ff15 receives OTA writes and ff14 carries OTA notifications.
                    // The notification setup and pending-descriptor handling are the same as for
                    // the command service.
                    if (service.getUuid().equals(UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb"))) {
                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : service.getCharacteristics()) {
                            if ((bluetoothGattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("0000ff15-0000-1000-8000-00805f9b34fb"))) {
                                    otaWriteBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                }
                            }
                            if ((bluetoothGattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
                                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb"))) {
                                    otaNotifyBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                    boolean isOn = gatt.setCharacteristicNotification(otaNotifyBluetoothGattCharacteristic, true);
                                    if (isOn) {
                                        BluetoothGattDescriptor descriptor = otaNotifyBluetoothGattCharacteristic.getDescriptor(
                                                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                        boolean valueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        if (valueSet && !gatt.writeDescriptor(descriptor)) {
                                            pendingDescriptor = descriptor;
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

                DataApplication dataApplication = DataApplication.getInstance();
                // Device info is seeded from the advertised fields only while no version code is
                // known (zero or below). The two version strings must be decimal digits, or
                // Integer.parseInt throws.
                if (dataApplication.deviceInfo.getDeviceVersionCode() <= 0) {
                    dataApplication.deviceInfo.setDeviceType(targetScanResult.deviceType);
                    dataApplication.deviceInfo.setDeviceVersionCode(Integer.parseInt(targetScanResult.softwareVersionCode));
                    dataApplication.deviceInfo.setHardwareVersionCode(Integer.parseInt(targetScanResult.hardwareVersionCode));
                    dataApplication.deviceInfo.setColor(targetScanResult.color);
                    dataApplication.deviceInfo.setLanguage(targetScanResult.language);
                }
                // CONNECTED is posted once the descriptor writes have been requested, not when
                // they complete. Early commands can therefore overlap the notification setup.
                if (EventBus.getDefault().hasSubscriberForEvent(RxBleConnection.RxBleConnectionState.class)) {
                    EventBus.getDefault().post(RxBleConnection.RxBleConnectionState.CONNECTED);
                }
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            super.onCharacteristicRead(gatt, characteristic, value, status);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Only OTA writes are tracked. Each successful ff15 write posts
            // CMD_GET_DEVICE_OTA_SEND_OK with a one-byte zero payload, and a failed write posts
            // nothing.
            if (characteristic.getUuid().equals(UUID.fromString("0000ff15-0000-1000-8000-00805f9b34fb"))) {
                Log.d(TAG, "onCharacteristicWrite: status" + status + "--" + ByteUtil.bytesToHex(characteristic.getValue()));
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    InstructionEntity instructionEntity = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_OTA_SEND_OK, new byte[1]);
                    EventBus.getDefault().post(instructionEntity);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // This is the older callback form, where the payload is read from the characteristic
            // itself.
            byte[] target = characteristic.getValue();
            //接收数据
            if (characteristic.getUuid().equals(UUID.fromString("0000FF18-0000-1000-8000-00805F9B34FB"))) {
                Log.d(TAG, "read:" + ByteUtil.bytesToHex(target));
                LogUploadTool.getInstance().addLog("-r-" + ByteUtil.bytesToHex(target));
                // Notifications are appended as hex text. The whole buffer is taken as one frame
                // as soon as the text contains AA or A0, so a reply split over several packets is
                // parsed only after the packet that brings the marker.
                commandBuffer.append(ByteUtil.bytesToHex(target));
                if (commandBuffer.indexOf("AA") != -1 || commandBuffer.indexOf("A0") != -1) {
                    Log.d(TAG, "commandBuffer: " + commandBuffer);
                    // The full buffer is copied and then emptied, so the next notification begins
                    // a new frame.
                    String resultCommand = commandBuffer.substring(0, commandBuffer.length());
                    commandBuffer.delete(0, commandBuffer.length());
                    // This checks byte 1 of the latest notification only, not of the joined
                    // buffer. For 0x4A replies, "13" is inserted after the first byte, hex
                    // characters 2 to 38 (18 bytes) are kept and "0055" is appended. That gives 1
                    // + 1 + 18 + 2 = 22 bytes, so a buffer under 38 hex characters (19 bytes) or a
                    // one-byte notification is passed on as it came.
                    if (target.length > 1 && target[1] == BluetoothConstants.CMD_GET_DEVICE_CPU_ID && resultCommand.length() >= 38) {
                        Log.d(TAG, "accept: " + resultCommand);
                        resultCommand = resultCommand.substring(0, 2) + "13" + resultCommand.substring(2, 38) + "0055";
                    }
                    // The hex text is turned back into bytes and handled the same way whether or
                    // not it was rewritten above.
                    handlerInstruction(ByteUtil.hexStringToByteArray(resultCommand));
                }
            } else if (characteristic.getUuid().equals(UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb"))) {
                //OTA 单独处理
                Log.d(TAG, "otaread:" + ByteUtil.bytesToHex(target));
                // For a 14-byte OTA notification from one specific device type at version code
                // 500, byte 8 is overwritten when bytes 6 and 7 are 0x03 0x02. Byte 12 is
                // overwritten when bytes 10 and 11 are 0x04 0x02. Each is set to 1 or 0 from the
                // device info's isTws flag.
                if(target.length==14){
                    if (DataApplication.getInstance().deviceInfo.getDeviceType().equals("AID JY-02") && DataApplication.getInstance().deviceInfo.getDeviceVersionCode() == 500) {
                        if (target[6] == 0x03 && target[7] == 0x02) {
                            target[8] = (byte) (DataApplication.getInstance().deviceInfo.isTws()?0x01:0);
                        }
                        if (target[10] == 0x04 && target[11] == 0x02) {
                            target[12] = (byte)(DataApplication.getInstance().deviceInfo.isTws()?0x01:0);
                        }
                    }
                }
                // Every OTA notification, rewritten or not, is posted unparsed as
                // CMD_GET_DEVICE_OTA_DATA.
                InstructionEntity instructionEntity = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_OTA_DATA, target);
                EventBus.getDefault().post(instructionEntity);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            super.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            super.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Each successful descriptor write requests an MTU of 256. With both services present,
            // the request is therefore made twice.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.requestMtu(256);
                byte[] values = descriptor.getValue();
                Log.d("TAG", "onDescriptorWrite: " + Arrays.toString(values));
            }
            // The held descriptor is written whether or not the previous write succeeded. The slot
            // is emptied first, so the callback for that write does not find it again.
            if (pendingDescriptor != null) {
                BluetoothGattDescriptor next = pendingDescriptor;
                pendingDescriptor = null;
                gatt.writeDescriptor(next);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Example: if 256 is granted, the chunk size becomes 253 bytes.
            super.onMtuChanged(gatt, mtu, status);

            // curMtu starts at 20 (the default MTU of 23 less the 3-byte ATT header) and afterwards
            // holds the payload the reported MTU leaves. It is the chunk size for both write paths.
            curMtu = mtu - 3;
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            super.onServiceChanged(gatt);
        }
    };


    //处理RxBle事件总线
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        // Runs on the main thread for the states this class posts itself. CONNECTED sets
        // isConnected, and unless isInOTA is set it calls DataSendTools' initDataToDevice.
        switch (event) {
            case CONNECTED:
                Log.d(TAG, "onMessageEvent");
                DataApplication.getInstance().deviceInfo.isConnected = true;
                if (!DataApplication.getInstance().isInOTA) {
                    DataSendTools.shareInfo().initDataToDevice();

                }
                break;
            case DISCONNECTED:
                // Connection, ear-in, count and charging fields are all reset, so nothing from the
                // lost link carries over to the next connection or to the reconnect charging
                // check.
                DataApplication application = DataApplication.getInstance();
                application.deviceInfo.isConnected = false;
                application.deviceInfo.leftEarInState = false;
                application.deviceInfo.rightEarInState = false;
                application.deviceInfo.leftCbcNumber = 0;
                application.deviceInfo.rightCbcNumber = 0;
                application.deviceInfo.chargeCaseCbcNumber = 0;
                application.deviceInfo.leftCbcCharging = false;
                application.deviceInfo.rightCbcCharging = false;
                application.deviceInfo.caseCharging = false;
                break;
            default:
                break;
        }
    }

    /**
     * Android passes a result that matches any filter, so devices advertising either service UUID
     * are reported. Starting again while a scan with the same callback is running is reported
     * through onScanFailed.
     */
    private void scanDevice() {
        Log.d("TAG", "scanLeDevice: ");
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000FDB3-0000-1000-8000-00805F9B34FB"))
                .build();
        ScanFilter scanFilter_2 = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000FDC2-0000-1000-8000-00805F9B34FB"))
                .build();
        filters.add(scanFilter);
        filters.add(scanFilter_2);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        bluetoothLeScanner.startScan(filters, settings, mLeScanCallback);

    }

    private void connectToDevice(CustomScanResult scanResult) {
        // A new link is again one that reconnects when it drops.
        currentDisconnectType = DISCONNECTTYPE.AccidentDisconnect;
        targetScanResult = scanResult;
        DataApplication.getInstance().deviceInfo.scanResult = scanResult;
        // autoConnect is false, so Android makes one direct connection attempt over the LE
        // transport. The result arrives in gattCallback.
        mBluetoothGatt = targetScanResult.scanResult.getDevice().connectGatt(DataApplication.getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Called from the command timer thread. A buffer longer than curMtu is split with
     * ByteUtil.splitBytes, and each chunk is written with a pause between chunks.
     */
    private void writeToDevice(byte[] buffer) {
        Log.d(TAG, "write:" + ByteUtil.bytesToHex(buffer));
        LogUploadTool.getInstance().addLog("-w-" + ByteUtil.bytesToHex(buffer));
        if (writeBluetoothGattCharacteristic != null) {
            // Example: with curMtu at 253, a 253-byte command goes out in one write and a 254-byte
            // command is split. At the starting size of 20, a 21-byte command is already split.
            if (buffer.length > curMtu) {
                byte[][] splitBuffers = ByteUtil.splitBytes(buffer, curMtu);
                int splitBytesCount = splitBuffers.length;
                int count = 0;
                for (byte[] value : splitBuffers) {
                    Log.d(TAG, "write_before:" + ByteUtil.bytesToHex(value) + "PID:" + Process.myPid() + "TID:" + Process.myTid());
                    count++;
                    writeBluetoothGattCharacteristic.setValue(value);
                    mBluetoothGatt.writeCharacteristic(writeBluetoothGattCharacteristic);
                    try {
                        // The pause is 200 ms after each chunk but the last, and 2000 ms after the
                        // last. Three chunks take 200 + 200 + 2000 = 2400 ms of sleep, which holds
                        // up the timer's next run.
                        Thread.sleep(count < splitBytesCount ? 200 : 2000);
                    } catch (Exception e) {
                    }
                }
            } else {
                // A buffer that fits is written at once, with no pause; pacing then comes only
                // from the 150 ms timer period.
                writeBluetoothGattCharacteristic.setValue(buffer);
                mBluetoothGatt.writeCharacteristic(writeBluetoothGattCharacteristic);
            }
        }
    }

    private void otaWriteToDevice(byte[] buffer) {
        Log.d(TAG, "otaWriteToDevice: ");
        // count tracks how many chunks have been written, so the last chunk can be told apart and
        // given the longer pause.
        int count = 0;
        // OTA data is written only after the ff15 characteristic has been found. It is chunked and
        // paced like command writes, on the thread OTAWRITE starts for it.
        if (otaWriteBluetoothGattCharacteristic != null) {
            if (buffer.length > curMtu) {
                byte[][] splitBuffers = ByteUtil.splitBytes(buffer, curMtu);
                for (byte[] value : splitBuffers) {
                    otaWriteBluetoothGattCharacteristic.setValue(value);
                    Log.d(TAG, "otawrite1:" + ByteUtil.bytesToHex(value));
                    mBluetoothGatt.writeCharacteristic(otaWriteBluetoothGattCharacteristic);
                    count++;
                    try {
                        // Same pacing as command writes: 200 ms between chunks and 2000 ms after
                        // the last. Because each OTAWRITE event gets its own thread, two OTA
                        // buffers posted close together can interleave.
                        Thread.sleep(count < splitBuffers.length ? 200 : 2000);
                    } catch (Exception e) {
                    }
                }
            } else {
                Log.d(TAG, "otawrite2:" + ByteUtil.bytesToHex(buffer));
                // The write result is not checked here; completion shows up in
                // onCharacteristicWrite, which posts the OTA send-ok entity.
                otaWriteBluetoothGattCharacteristic.setValue(buffer);
                mBluetoothGatt.writeCharacteristic(otaWriteBluetoothGattCharacteristic);
            }
        }
    }

    /**
     * Parses the frame into an InstructionEntity and passes it to the DeviceSharedPreferences
     * handler for its command code. The entity is then posted on EventBus whatever its code,
     * including codes with no case.
     */
    private void handlerInstruction(byte[] buffer) {
        try {
            InstructionEntity instructionEntity = new InstructionEntity(buffer);
            switch (instructionEntity.getCommandCode()) {
                case BluetoothConstants.CMD_GET_DEVICE_TYPE:
                    DeviceSharedPreferences.typeToDevice(instructionEntity);
                    break;
                case BluetoothConstants.CMD_GET_DEVICE_SN:
                    DeviceSharedPreferences.snToDevice(instructionEntity);
                    break;
                case BluetoothConstants.CMD_GET_DEVICE_VERSION:
                    DeviceSharedPreferences.versionToDevice(instructionEntity);
                    break;
                case BluetoothConstants.CMD_GET_DEVICE_VOL:
                    DeviceSharedPreferences.voiceToDevice(instructionEntity);
                    break;
                case BluetoothConstants.CMD_GET_DEVICE_CBC:
                    DeviceSharedPreferences.cbcToDevice(instructionEntity);
                    break;
                case BluetoothConstants.CMD_GET_DEVICE_MODE:
                    DeviceSharedPreferences.modeToDevice(instructionEntity);
                    break;
                case BluetoothConstants.CMD_SET_DEVICE_CHECK:
                    DeviceSharedPreferences.listenCheckResult(instructionEntity);
                    break;
                case BluetoothConstants.CMD_GET_DEVICE_DEBUG:
                    DeviceSharedPreferences.debugToDevice(instructionEntity);
                    break;
                case BluetoothConstants.CMD_EAR_IN_CHECK:
                    DeviceSharedPreferences.earInState(instructionEntity);
                    break;
                case BluetoothConstants.CMD_DEVICE_CHECK_RESULT:
                    //检测结果状态信息的返回
                    DeviceSharedPreferences.checkResult(instructionEntity);
                    break;
                case BluetoothConstants.CMD_GET_DEVICE_CPU_ID:
                    DeviceSharedPreferences.getCPUID(instructionEntity);
                    break;
                case BluetoothConstants.CMD_DEVICE_GET_MAC:
                    DeviceSharedPreferences.macToDevice(instructionEntity);
                    break;
                case BluetoothConstants.CMD_GET_DEVICE_OTA_MSG:
                    DeviceSharedPreferences.twsToDevice(instructionEntity);
                    break;
                case BluetoothConstants.CMD_GET_DSP_STATE:
                    // DSP状态反馈
                    DeviceSharedPreferences.getDSPState(instructionEntity);
                    break;
                case BluetoothConstants.CMD_DEVICE_MEDIA_STREAM:
                    // A media-stream entity updates the stored state only when its command length
                    // is 6, but it is posted either way.
                    if (instructionEntity.getCommandLength() == 6) {
                        DeviceSharedPreferences.spiModeState(instructionEntity);
                    }
                    break;
                default:
                    break;
            }
            // Posted after the matching store call, for every entity that parsed and was handled
            // without an exception.
            EventBus.getDefault().post(instructionEntity);
        } catch (Exception e) {
            // Exceptions from parsing or from a store handler are only logged, and that frame's
            // entity is never posted.
            Log.d(TAG, "handlerInstruction: error" + e.toString());
            e.printStackTrace();
        }
    }
}
