/*
 * Drives the Bluetooth service against the AidDevice that install() sets up, and asserts on the
 * shared device info the service fills in. Each test connects first. It then either waits for
 * queries and server calls, or feeds GATT notifications straight into the service's private
 * callback, which it reaches by reflection. States and Replies subscribe to EventBus to record
 * what the service posts, and must be unregistered at the end. Timing depends on waitUntil, pass
 * and idle, so each assert follows the wait for the state it checks.
 */
package com.selmetix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.google.gson.JsonParser;
import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.stub.AidDevice;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.vo.CustomScanResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** BluetoothService's events, the queries after connecting, reply handling, reconnecting. */
public class BluetoothServiceTest extends DeviceTestBase {

    /** An aid with older firmware, so that the server has newer firmware for it. */
    @Override
    protected AidDevice install() {
        // V5.0.9 produces the version code 509 asserted below, and is older than the 5.1.2 the
        // server offers.
        return AidDevice.install(AidDevice.Kind.AID, "AID JY-02", "V5.0.9");
    }

    /** Records what the app is told about the link. */
    public static class States {
        final List<RxBleConnection.RxBleConnectionState> seen = new ArrayList<>();

        @Subscribe
        public void on(RxBleConnection.RxBleConnectionState state) {
            seen.add(state);
        }
    }

    /** Records the command codes of the replies the service posts. */
    public static class Replies {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void on(InstructionEntity reply) {
            codes.add((int) reply.getCommandCode());
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void queriesAfterConnectingFillDeviceInfoWhichBindsTheDeviceAndFindsFirmware() throws Exception {
        // The user must exist at the server, and its id must be saved under USERSAVEID before
        // connecting, so that the service can bind the device to that user.
        api.addUser("13800000001", "secret1");
        SharedPrefsUtil.putValue(DataApplication.getContext(), "USERSAVEID", login("13800000001", "secret1"));

        connect();

        // These are the queries expected after connecting. 0x31 is the device-type command built
        // in FrameAndScanTest, and 0x37 is the battery reply handled further down.
        for (int cmd : new int[]{0x52, 0x31, 0x34, 0x33, 0x37, 0x4B, 0x45, 0x4A, 0x46, 0x4C}) {
            assertTrue("query " + Integer.toHexString(cmd), received(cmd));
        }
        assertEquals("AID JY-02", info().getDeviceType());
        assertEquals("V5.0.9", info().getDeviceVersion());
        // The version code joins the digits of V5.0.9 into 509.
        assertEquals(509, info().getDeviceVersionCode());
        assertEquals(device.serial, info().getDeviceSN());
        assertEquals(80f, info().leftCbcNumber, 0);
        assertEquals(80f, info().rightCbcNumber, 0);
        assertTrue(info().isTws());
        assertTrue(info().leftEarInState && info().rightEarInState);
        assertEquals(ByteUtil.bytesToHex(device.cpuId[0]), info().getLeftCpuId());
        assertEquals(ByteUtil.bytesToHex(device.cpuId[1]), info().getRightCpuId());
        assertEquals(0, info().leftDeviceCheckVersion);

        // Binding and the firmware lookup finish only after round trips to the server, so the test
        // waits for them instead of asserting at once.
        waitUntil("the device bound to the user", 10000,
                () -> info().getLeftDeviceId() != null && info().getRightDeviceId() != null);
        waitUntil("the firmware query", 10000, () -> info().hasNewOTAVersion && info().targetFirmware != null);
        assertEquals("5.1.2", info().targetFirmware.getSoftwareVersion());
    }

    @Test
    public void aRightEarAloneAsksForTheRightEarsFirmware() throws Exception {
        // A single right ear with side 2; firmware 5.2.0 is added under "2", so ending with 5.2.0
        // shows the lookup used that side.
        device.tws = false;
        device.side = 2;
        api.addFirmware("AID JY-02", "2", "5.2.0", 384);
        connect(() -> info().getRightCpuId() != null && info().targetFirmware != null);
        // A further second must not change the chosen firmware.
        pass(1000);
        assertEquals("5.2.0", info().targetFirmware.getSoftwareVersion());
    }

    @Test
    public void unexpectedDisconnectReconnectsButTheAppsDisconnectEndsTheLink() throws Exception {
        CustomScanResult scanned = connect();
        States states = new States();
        EventBus.getDefault().register(states);

        // dropLink ends the link from the device's side. The service reconnects without ever
        // posting DISCONNECTED to the app.
        device.dropLink();
        waitUntil("the reconnect", 10000, () -> states.seen.contains(RxBleConnection.RxBleConnectionState.CONNECTED));
        assertTrue(device.isConnected());
        assertTrue(info().isConnected);
        assertFalse(states.seen.contains(RxBleConnection.RxBleConnectionState.DISCONNECTED));

        // A DISCONNECT event from the app ends the link for good: DISCONNECTED is posted, and two
        // seconds later there is still no reconnect.
        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.DISCONNECT));
        waitUntil("the link to end", 5000, () -> states.seen.contains(RxBleConnection.RxBleConnectionState.DISCONNECTED));
        pass(2000);
        assertFalse(device.isConnected());
        assertFalse(info().isConnected);

        // A later connection is again kept up when it drops.
        BluetoothEvent connect = new BluetoothEvent(BluetoothType.CONNECT);
        // Reuses the result from the first connect, so the same device is chosen again.
        connect.setScanResult(scanned);
        EventBus.getDefault().post(connect);
        waitUntil("connected again", 10000, () -> info().isConnected && device.isConnected());
        states.seen.clear();
        pass(500);
        device.dropLink();
        waitUntil("the second reconnect", 10000, () -> states.seen.contains(RxBleConnection.RxBleConnectionState.CONNECTED));
        assertFalse(states.seen.contains(RxBleConnection.RxBleConnectionState.DISCONNECTED));
        EventBus.getDefault().unregister(states);
    }

    /** Replies reach the service as GATT notifications; each is handled as the device sends it. */
    @Test
    public void notificationsBecomeReplies() throws Exception {
        connect();
        // These are private fields of the service, read by reflection, so renaming them breaks
        // this test.
        BluetoothGatt gatt = field(service.get(), "mBluetoothGatt");
        BluetoothGattCallback callback = field(service.get(), "gattCallback");
        BluetoothGattCharacteristic notify = gatt.getService(uuid("FDB3")).getCharacteristic(uuid("FF18"));

        // A whole reply in one notification: battery 0x37.
        notify(callback, gatt, notify, 0xAA, 0x07, 0x37, 55, 0, 44, 1, 0x00, 0x55);
        assertEquals(55f, info().leftCbcNumber, 0);
        assertEquals(44f, info().rightCbcNumber, 0);
        assertTrue(info().rightCbcCharging);

        // The aid's CPU-id reply without a length byte and end (AA 4A ear id..): the service
        // rebuilds the frame before handling it.
        byte[] id = new byte[16];
        for (int i = 0; i < 16; i++) {
            id[i] = (byte) (0xC0 + i);
        }
        // Three header bytes (start, command, ear 2) plus 16 id bytes make 19; ear 2 fills the
        // right CPU id.
        byte[] raw = new byte[19];
        raw[0] = (byte) 0xAA;
        raw[1] = 0x4A;
        raw[2] = 2;
        System.arraycopy(id, 0, raw, 3, 16);
        callback.onCharacteristicChanged(gatt, withValue(notify, raw));
        idle();
        assertEquals(ByteUtil.bytesToHex(id), info().getRightCpuId());
    }

    /** Short notifications, and a battery reply with the case's level but no case charging byte. */
    @Test
    public void oddlySizedNotificationsAreHandled() throws Exception {
        connect();
        BluetoothGatt gatt = field(service.get(), "mBluetoothGatt");
        BluetoothGattCallback callback = field(service.get(), "gattCallback");
        BluetoothGattCharacteristic notify = gatt.getService(uuid("FDB3")).getCharacteristic(uuid("FF18"));
        Replies replies = new Replies();
        EventBus.getDefault().register(replies);

        // A lone start byte and a header with no body must neither throw nor block the frames that
        // follow.
        notify(callback, gatt, notify, 0xAA);
        notify(callback, gatt, notify, 0xAA, 0x4A, 0x02);
        // Length 0x08 counts the eight bytes after it, one more than the 0x07 frame above; the
        // extra 70 becomes the case level.
        notify(callback, gatt, notify, 0xAA, 0x08, 0x37, 55, 0, 44, 0, 70, 0x00, 0x55);
        assertEquals(70f, info().chargeCaseCbcNumber, 0);
        assertTrue(replies.codes.contains(0x37));
        EventBus.getDefault().unregister(replies);
    }

    /** Writes longer than the MTU's payload (256 - 3 here) go out in pieces, OTA ones off the main thread. */
    @Test
    public void longWritesGoOutInPiecesTheMtuTakes() throws Exception {
        connect();
        BluetoothGatt gatt = field(service.get(), "mBluetoothGatt");
        // Framing adds 5 bytes (in FrameAndScanTest a one-byte content makes a 6-byte frame). So
        // 251 + 5 = 256 goes out as 253 bytes, then 3, and the 3 is the last write asserted below.
        byte[] eeprom = new byte[251]; // 0x51: right ear, 246 bytes from address 0
        eeprom[0] = 2;
        eeprom[2] = (byte) 246;
        BluetoothService.sendData(new InstructionEntity(BluetoothConstants.CMD_WRITE_EEPROM, eeprom).getBuffer());
        waitUntil("the EEPROM write", 5000, () -> received(0x51));
        assertEquals(3, ((ShadowBluetoothGatt) Shadow.extract(gatt)).getLatestWrittenBytes().length);

        byte[] packet = new byte[300];
        packet[0] = 0x03;
        long start = System.currentTimeMillis();
        // The 300 bytes are sent unframed: one 253-byte piece, then 300 - 253 = 47.
        BluetoothService.sendOtaData(packet);
        // Returning within a second shows the call hands the writing to another thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
        waitUntil("the OTA packet's last piece", 5000,
                () -> new ArrayList<>(device.received).stream().anyMatch(piece -> piece.length == 47));
    }

    @Test
    public void destroyingTheServiceEndsTheLinkAndTheScan() throws Exception {
        connect();
        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.SCAN));
        // The service is destroyed while a scan runs; afterwards no link remains and no scan
        // callback is registered.
        service.destroy();
        assertFalse(device.isConnected());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertTrue(scanner.getScanCallbacks().isEmpty());
        service = Robolectric.buildService(BluetoothService.class).create(); // the one the teardown ends
    }

    /**
     * Takes ints so frames can be written as 0xAA without (byte) casts. Each call delivers one
     * notification and then runs idle(), so the asserts right after it see the result.
     */
    private static void notify(BluetoothGattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        callback.onCharacteristicChanged(gatt, withValue(c, value));
        idle();
    }

    private static BluetoothGattCharacteristic withValue(BluetoothGattCharacteristic c, byte[] value) {
        // Every call sets its value on the same characteristic object, overwriting the previous
        // one.
        c.setValue(value);
        return c;
    }

    /**
     * Expands a 16-bit Bluetooth UUID into the Bluetooth base UUID: FDB3 becomes
     * 0000FDB3-0000-1000-8000-00805F9B34FB.
     */
    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805F9B34FB");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones. The unchecked cast fails at the caller's assignment if the type does not match.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Logs in at the server as LoginActivity does and returns the user id it saves. */
    private String login(String user, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(api.baseUrl() + "/client/user/login").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The id is read from the reply's data object as userID and returned as text.
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").get("userID").getAsString();
    }
}
