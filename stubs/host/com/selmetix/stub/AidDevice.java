package com.selmetix.stub;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the hearing aid (or the "jiuyee earbuds"): installed into Robolectric's Bluetooth
 * shadows. It switches the adapter on, advertises one scan result with service FDB3 and the
 * four info bytes CustomScanResult decodes, keeps the classic device bonded with an A2DP proxy,
 * and on connectGatt offers service FDB3 (FF16 write, FF18 notify) and the OTA service FF12 (FF15
 * write, FF14 notify). Every frame the app writes (AA LEN CMD data.. 00 55) is answered from the
 * state below, one whole reply frame per FF18 notification, on the main looper. The OTA side
 * follows the protocol documented in OtaManager; a good image makes the aid restart with the
 * version in the image header.
 *
 * The app's GATT callback is wrapped (ShadowBluetoothGatt.setGattCallback): the wrapper sees
 * each write before passing the write result on, and passes on every other callback posted to
 * the main looper, as a real stack would deliver them later. Delays use real time (a Timer that
 * posts), so tests wait and idle the main looper.
 */
public class AidDevice {
    public enum Kind { AID, EARBUDS }

    public static final String DEFAULT_MAC = "B0:FF:72:10:20:30";
    public static final int MAX_VOLUME = 4, MAX_LEVEL = 3, NOISE_LIMIT_DB = 45, EEPROM_SIZE = 256;
    static final UUID SERVICE = uuid("FDB3"), WRITE = uuid("FF16"), NOTIFY = uuid("FF18"),
            OTA_SERVICE = uuid("FF12"), OTA_WRITE = uuid("FF15"), OTA_NOTIFY = uuid("FF14"),
            CCC = uuid("2902");

    // Identity. The classic (A2DP) address is what 0x52 reports; the BLE address is the one scanned.
    public final Kind kind;
    public final String name, mac, classicMac, assistantMac;
    public final BluetoothDevice bleDevice, classicDevice;
    public String model, version, serial;
    public int color = 1, language = 1, hardware = 1;

    // State the replies are computed from; index 0 is the left ear, 1 the right.
    // tws: both ear pieces (else only `side`, 1 left 2 right); modes as 0x39/0x3A carry them;
    // levels = up, down, clean, control (0x43/0x44); lastTone/lastComfort = content of the last
    // accepted 0x3B/0x3D (ear, frequency index, level, pause flag); fitting = 28 parameters per ear.
    public boolean tws = true, twsLinked = true, classicLinked = true, auto, enhance, control, toneOn, caseCharging;
    public int side = 1, spiMode, caseBattery = 60, noiseDb = 30, resetCount, restartCount;
    public final int[] volume = {2, 2}, levels = new int[4], battery = {80, 80}, fittingTimes = new int[2];
    public final boolean[] charging = new boolean[2], wear = {true, true};
    public final byte[][] cpuId = new byte[2][16], eeprom = {new byte[EEPROM_SIZE], new byte[EEPROM_SIZE]};
    public final int[][] fitting = new int[2][];
    public byte[] lastTone, lastComfort;
    /** Every command frame and OTA command received, in order. */
    public final List<byte[]> received = new ArrayList<>();

    // Failure knobs.
    private final Set<Integer> failNext = new HashSet<>(), silentNext = new HashSet<>();
    public int refuseOtaPacket = -1;
    public long restartMillis = 1000;

    // Link.
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar, otaNotifyChar;
    private boolean linkUp, restarting, notifyOn, otaNotifyOn, registered;

    // OTA receive state.
    private int otaLength = -1, otaCrc, otaNextSeq;
    private ByteArrayOutputStream otaImage;

    public static AidDevice install() { return install(Kind.AID, "AID JY-02", "V5.1.4"); }

    public static AidDevice install(Kind kind) { return install(kind, "AID JY-02", "V5.1.4"); }

    /**
     * Puts the device into the shadows: adapter on, permissions granted, scan result added (before
     * the app scans, since the shadow scanner reports results at startScan), classic device bonded.
     * model is the 0x31 type ("AID JY-02"), version the 0x34 one ("V5.1.4"); both go into the
     * advertisement too.
     */
    public static AidDevice install(Kind kind, String model, String version) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        shadowAdapter.setState(BluetoothAdapter.STATE_ON);
        AidDevice device = new AidDevice(kind, model, version, adapter);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(device.scanResult());
        shadowAdapter.setBondedDevices(new HashSet<>(Collections.singletonList(device.classicDevice)));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device.classicDevice, BluetoothProfile.STATE_CONNECTED);
        shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, a2dp);
        return device;
    }

    private AidDevice(Kind kind, String model, String version, BluetoothAdapter adapter) {
        this.kind = kind;
        this.model = model;
        this.version = version;
        this.name = kind == Kind.EARBUDS ? "jiuyee earbuds" : model;
        this.mac = DEFAULT_MAC;
        this.classicMac = macPlus(1);
        this.assistantMac = macPlus(2);
        this.serial = "JY" + digits(model) + mac.replace(":", "").substring(6);
        for (int ear = 0; ear < 2; ear++) {
            for (int i = 0; i < 16; i++) cpuId[ear][i] = (byte) (macBytes(mac)[i % 6] * 31 + i * 7 + ear + 1);
        }
        bleDevice = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowBle = shadowOf(bleDevice);
        shadowBle.setName(name);
        shadowBle.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowBle.setGattConnectionInterceptor(this::onNewGatt);
        classicDevice = adapter.getRemoteDevice(classicMac);
        shadowOf(classicDevice).setName("JIUYEE " + (kind == Kind.EARBUDS ? "earbuds" : model));
        shadowOf(classicDevice).setBondState(BluetoothDevice.BOND_BONDED);
    }

    // ---- state a test reads or varies ----

    public boolean isConnected() {
        return linkUp && gatt != null && !((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed();
    }

    /** The next frame with this command gets a failure status (state unchanged). */
    public void failNext(int cmd) { failNext.add(cmd); }

    /** The next frame with this command gets no reply at all. */
    public void silenceNext(int cmd) { silentNext.add(cmd); }

    public void setBattery(int left, int right) {
        battery[0] = left;
        battery[1] = right;
        if (linkUp) answerBattery();
    }

    /** Taking an ear piece out (or in) is reported at once, as the aid does. */
    public void setWear(boolean left, boolean right) {
        wear[0] = left;
        wear[1] = right;
        if (linkUp) reply(0x45, bit(left), bit(right));
    }

    public void setFirmwareVersion(String version) { this.version = version; }

    /** When the link last dropped (the app checks its reconnect 10 s later, on a timer of its own). */
    public static volatile long lastDropMillis;

    /** An unexpected link loss: STATE_DISCONNECTED reaches the app's callback. */
    public void dropLink() {
        if (gatt != null && linkUp) {
            lastDropMillis = System.currentTimeMillis();
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(mac);
        }
    }

    // ---- advertisement ----

    private ScanResult scanResult() {
        String sw = digits(version);
        String md = digits(model);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        // Bytes 5..8 are what the app reads: color|language, hardware|sw1, sw2|sw3, model (BCD).
        ad.write(new byte[]{5, (byte) 0xFF, (byte) (color << 4 | language), (byte) (hardware << 4 | d(sw, 0)),
                (byte) (d(sw, 1) << 4 | d(sw, 2)), (byte) (d(md, md.length() - 2) << 4 | d(md, md.length() - 1))}, 0, 6);
        ad.write(new byte[]{3, 0x03, (byte) 0xB3, (byte) 0xFD}, 0, 4);
        ad.write(nameBytes.length + 1);
        ad.write(0x09);
        ad.write(nameBytes, 0, nameBytes.length);
        return new ScanResult(bleDevice, ScanRecord.parseFromBytes(ad.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
    }

    // ---- GATT link ----

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        app = shadowGatt.getGattCallback();
        notifyOn = otaNotifyOn = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(WRITE, false));
        notifyChar = characteristic(NOTIFY, true);
        service.addCharacteristic(notifyChar);
        BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(characteristic(OTA_WRITE, false));
        otaNotifyChar = characteristic(OTA_NOTIFY, true);
        ota.addCharacteristic(otaNotifyChar);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.addDiscoverableService(ota);
        shadowGatt.allowCharacteristicNotification(notifyChar);
        shadowGatt.allowCharacteristicNotification(otaNotifyChar);
        shadowGatt.setGattCallback(new Wrapper());
        if (!registered) {
            // BluetoothService asks BluetoothManager whether a reconnect came back; the shadow
            // keeps this entry for the test's lifetime.
            registered = true;
            ((ShadowBluetoothManager) Shadow.extract(RuntimeEnvironment.getApplication()
                    .getSystemService(android.bluetooth.BluetoothManager.class)))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, bleDevice);
        }
        main.post(() -> shadowGatt.notifyConnection(mac));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, boolean notify) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        : BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                notify ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) {
            c.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** Sits between the shadow and the app's callback. */
    private class Wrapper extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean up = newState == BluetoothProfile.STATE_CONNECTED;
            Runnable forward = () -> {
                linkUp = up;
                if (!up) {
                    rx.reset();
                    notifyOn = otaNotifyOn = false;
                }
                app.onConnectionStateChange(g, status, newState);
            };
            if (up && restarting) {
                restarting = false;
                later(restartMillis, forward);
            } else {
                main.post(forward);
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { main.post(() -> app.onServicesDiscovered(g, status)); }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            UUID owner = d.getCharacteristic().getUuid();
            main.post(() -> {
                if (owner.equals(NOTIFY)) notifyOn = on;
                if (owner.equals(OTA_NOTIFY)) otaNotifyOn = on;
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { main.post(() -> app.onMtuChanged(g, mtu, status)); }

        @Override public void onPhyRead(BluetoothGatt g, int tx, int r, int status) { main.post(() -> app.onPhyRead(g, tx, r, status)); }

        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int r, int status) { main.post(() -> app.onPhyUpdate(g, tx, r, status)); }

        /** Arrives on the writer's thread; the value is copied before the app reuses it. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            // Unlike Android, which calls a GATT callback on a binder thread unless connectGatt is
            // given a Handler, every callback here reaches the app on the main looper, so a test
            // must idle that looper to see it.
            main.post(() -> {
                boolean taken = linkUp && !restarting;
                if (taken && c.getUuid().equals(WRITE)) onCommandBytes(value);
                if (taken && c.getUuid().equals(OTA_WRITE)) onOtaWrite(value);
                app.onCharacteristicWrite(g, c, taken ? status : BluetoothGatt.GATT_FAILURE);
            });
        }
    }

    private void notifyApp(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGatt g = gatt;
        main.post(() -> {
            if (!linkUp || g != gatt || !(c == notifyChar ? notifyOn : otaNotifyOn)) return;
            c.setValue(value);
            app.onCharacteristicChanged(g, c, value);
        });
    }

    /** Real-time delay, then the main looper (a looper-clock delay would wait for the test's clock). */
    private void later(long millis, Runnable r) {
        new Timer(true).schedule(new TimerTask() {
            @Override public void run() { main.post(r); }
        }, millis);
    }

    // ---- command channel (FF16 / FF18) ----

    /** Writes may come in MTU-sized pieces; frames are cut out by their length byte. */
    private void onCommandBytes(byte[] chunk) {
        rx.write(chunk, 0, chunk.length);
        byte[] b = rx.toByteArray();
        int start = 0;
        while (b.length - start >= 2) {
            if (b[start] != (byte) 0xAA) {
                start++;
                continue;
            }
            int total = (b[start + 1] & 0xFF) + 2;
            if (b.length - start < total) break;
            byte[] frame = Arrays.copyOfRange(b, start, start + total);
            start += total;
            if (frame[total - 1] == 0x55 && total >= 5) onFrame(frame);
        }
        rx.reset();
        rx.write(b, start, b.length - start);
    }

    private void onFrame(byte[] frame) {
        received.add(frame);
        int cmd = frame[2] & 0xFF;
        byte[] c = Arrays.copyOfRange(frame, 3, frame.length - 2);
        if (silentNext.remove(cmd)) return;
        boolean fail = failNext.remove(cmd), ok;
        switch (cmd) {
            case 0x31: reply(cmd, ascii(model)); break;
            case 0x32: reply(cmd, ascii(name)); break;
            case 0x33: reply(cmd, ascii(serial)); break;
            case 0x34: reply(cmd, ascii(version)); break;
            case 0x35: // per ear: 0 taken, 1 refused (out of 0..MAX_VOLUME)
                int[] result = new int[2];
                for (int ear = 0; ear < 2; ear++) {
                    ok = !fail && c.length >= 2 && c[ear] >= 0 && c[ear] <= MAX_VOLUME;
                    if (ok) volume[ear] = c[ear];
                    result[ear] = ok ? 0 : 1;
                }
                reply(cmd, result);
                break;
            case 0x36: reply(cmd, volume[0], volume[1]); break;
            case 0x37: answerBattery(); break;
            case 0x39: reply(cmd, bit(auto), bit(enhance), bit(control)); break;
            case 0x3A:
                ok = !fail && c.length >= 3 && flags(c, 3);
                if (ok) {
                    auto = c[0] == 1;
                    enhance = c[1] == 1;
                    control = c[2] == 1;
                }
                reply(cmd, ok ? 0 : 1);
                break;
            case 0x3B: // the tone's answer is 0x3C, status 0 or 1
                ok = !fail && tone(c);
                if (ok) {
                    lastTone = c;
                    toneOn = c[3] == 0;
                }
                reply(0x3C, ok ? 0 : 1);
                break;
            case 0x3D: // the comfort level's answer is 0x3E; a lone ear byte only selects the ear
                ok = !fail && c.length >= 1 && c[0] >= 1 && c[0] <= 3 && (c.length < 4 || tone(c));
                if (ok) {
                    lastComfort = c;
                    toneOn = c.length >= 4 && c[3] == 0;
                }
                reply(0x3E, ok ? 0 : 1);
                break;
            case 0x41: answerFitting(c, fail); break;
            case 0x42: // result (0 quiet enough), energy n (4 bytes, dB = 10 log10 n)
                int db = Math.max(0, Math.min(90, noiseDb));
                int energy = (int) Math.round(Math.pow(10, db / 10.0));
                reply(cmd, fail || db > NOISE_LIMIT_DB ? 1 : 0, energy >>> 24, energy >>> 16, energy >>> 8, energy);
                break;
            case 0x43: reply(cmd, levels); break;
            case 0x44:
                ok = !fail && c.length >= 4;
                for (int i = 0; ok && i < 4; i++) ok = c[i] >= 0 && c[i] <= MAX_LEVEL;
                for (int i = 0; ok && i < 4; i++) levels[i] = c[i];
                reply(cmd, ok ? 0 : 1);
                break;
            case 0x45: reply(cmd, bit(wear[0]), bit(wear[1])); break;
            case 0x46: reply(cmd, fittingTimes[0] >> 8, fittingTimes[0], fittingTimes[1] >> 8, fittingTimes[1]); break;
            case 0x47:
                if (!fail) reset();
                reply(cmd, bit(fail));
                break;
            case 0x48:
                toneOn = false;
                reply(cmd, bit(fail));
                break;
            case 0x4A: // one reply per ear piece present: ear (1 left, 2 right), 16 id bytes
                for (int ear = 0; ear < 2; ear++) {
                    if (tws || side == ear + 1) {
                        byte[] content = new byte[17];
                        content[0] = (byte) (ear + 1);
                        System.arraycopy(cpuId[ear], 0, content, 1, 16);
                        reply(cmd, content);
                    }
                }
                break;
            case 0x4B: reply(cmd, bit(tws), bit(twsLinked), tws ? 0 : side); break;
            case 0x4C: reply(cmd, (twsLinked ? 0x08 : 0) | (classicLinked ? 0x10 : 0)); break;
            case 0x4D:
                if (c.length == 0) {
                    reply(cmd, spiMode, spiMode, spiMode);
                    break;
                }
                ok = !fail && (c[0] == 0 || c[0] == 2);
                if (ok) spiMode = c[0];
                // The app reads this reply by its length byte 4 and its result at content[1].
                notifyApp(notifyChar, frame(cmd, 4, bytes(c[0], ok ? 0 : 1)));
                break;
            case 0x50: // ear (1/2), size, address (2 bytes each) -> the same 5 bytes, then the data
                if (c.length < 5) break;
                byte[] ee = eeprom[c[0] == 2 ? 1 : 0];
                int n = Math.max(0, Math.min(u16(c, 1), ee.length - u16(c, 3)));
                byte[] read = Arrays.copyOf(c, 5 + n);
                if (n > 0) System.arraycopy(ee, u16(c, 3), read, 5, n);
                reply(cmd, read);
                break;
            case 0x51: // ear, size, address, data -> ear, status
                ok = !fail && c.length >= 5 && c.length - 5 >= u16(c, 1) && u16(c, 3) + u16(c, 1) <= EEPROM_SIZE;
                if (ok) System.arraycopy(c, 5, eeprom[c[0] == 2 ? 1 : 0], u16(c, 3), u16(c, 1));
                reply(cmd, c.length > 0 ? c[0] : 0, ok ? 0 : 1);
                break;
            case 0x52: // classic MAC; TWS adds role (2: this is the left ear) and the other's low 3 bytes
                byte[] mac52 = Arrays.copyOf(macBytes(classicMac), tws ? 10 : 6);
                if (tws) {
                    mac52[6] = 2;
                    System.arraycopy(macBytes(assistantMac), 3, mac52, 7, 3);
                }
                reply(cmd, mac52);
                break;
            default:
                break;
        }
    }

    /** Left %, charging, right %, charging; earbuds add the case's % and charging. */
    private void answerBattery() {
        byte[] b = bytes(battery[0], bit(charging[0]), battery[1], bit(charging[1]), caseBattery, bit(caseCharging));
        reply(0x37, Arrays.copyOf(b, kind == Kind.EARBUDS ? 6 : 4));
    }

    /** 0x41: ear (1/2) and 28 parameters, 4 bytes each low byte first. Reply: ear, status, times (hi, lo). */
    private void answerFitting(byte[] c, boolean fail) {
        int ear = c.length > 0 ? c[0] : 0;
        boolean ok = !fail && c.length == 1 + 28 * 4 && (ear == 1 || ear == 2);
        if (ok) {
            int[] params = new int[28];
            for (int i = 0; i < 28; i++) {
                int j = 1 + i * 4;
                params[i] = (c[j] & 0xFF) | (c[j + 1] & 0xFF) << 8 | (c[j + 2] & 0xFF) << 16 | (c[j + 3] & 0xFF) << 24;
            }
            fitting[ear - 1] = params;
            // The parameters are kept in the ear's EEPROM from address 0, as written.
            System.arraycopy(c, 1, eeprom[ear - 1], 0, 28 * 4);
            fittingTimes[ear - 1]++;
        }
        int times = ear == 1 || ear == 2 ? fittingTimes[ear - 1] : 0;
        reply(0x41, ear, ok ? 0 : 1, times >> 8, times);
    }

    /** 0x47: factory settings again; the fitting is gone. */
    private void reset() {
        resetCount++;
        Arrays.fill(volume, 2);
        Arrays.fill(levels, 0);
        Arrays.fill(fittingTimes, 0);
        auto = enhance = control = toneOn = false;
        spiMode = 0;
        fitting[0] = fitting[1] = null;
        lastTone = lastComfort = null;
    }

    private static boolean tone(byte[] c) {
        return c.length >= 4 && c[0] >= 1 && c[0] <= 3 && c[1] >= 0 && c[1] <= 6 && c[2] >= 0 && c[2] <= 120
                && (c[3] == 0 || c[3] == 1);
    }

    private static boolean flags(byte[] c, int n) {
        for (int i = 0; i < n; i++) if (c[i] != 0 && c[i] != 1) return false;
        return true;
    }

    private void reply(int cmd, int... values) { reply(cmd, bytes(values)); }

    private void reply(int cmd, byte[] content) { notifyApp(notifyChar, frame(cmd, content.length + 3, content)); }

    /** AA LEN CMD content.. 00 55, LEN normally content length + 3 as InstructionEntity builds it. */
    private static byte[] frame(int cmd, int len, byte[] content) {
        byte[] f = Arrays.copyOf(bytes(0xAA, len, cmd), content.length + 5);
        System.arraycopy(content, 0, f, 3, content.length);
        f[f.length - 1] = 0x55;
        return f;
    }

    // ---- OTA channel (FF15 / FF14), protocol as documented in OtaManager ----

    /** One OTA command from the app (QUERY 01, START 02, DATA 03, END 04). */
    private void onOtaWrite(byte[] w) {
        if (w.length == 0) return;
        received.add(w);
        switch (w[0]) {
            case 0x01: // QUERY: version as one digit a nibble ("V5.1.4" -> 0x0514), TWS, paired, channel
                int v = 0;
                for (char ch : digits(version).toCharArray()) v = v << 4 | (ch - '0');
                otaNotify(0x81, 0x00, 0x01, 0x02, v >> 8, v, 0x03, 0x02, bit(tws), bit(twsLinked),
                        0x04, 0x02, bit(tws || side == 1), 0x00);
                break;
            case 0x02: // START: length and CRC32 of the whole image
                otaLength = w.length >= 9 ? u32(w, 1) : -1;
                otaCrc = w.length >= 9 ? u32(w, 5) : 0;
                otaNextSeq = 0;
                otaImage = new ByteArrayOutputStream();
                otaNotify(0x82, otaLength < 0 ? 1 : 0);
                break;
            case 0x03: // DATA: refused (1) when asked to, out of order or without START (2)
                int seq = w.length >= 3 ? u16(w, 1) : -1;
                int status = otaLength < 0 || seq != otaNextSeq ? 2 : seq == refuseOtaPacket ? 1 : 0;
                if (status == 1) refuseOtaPacket = -1;
                if (status == 0) {
                    otaImage.write(w, 3, w.length - 3);
                    otaNextSeq++;
                } else {
                    otaLength = -1;
                }
                otaNotify(0x83, seq >> 8, seq, status);
                break;
            case 0x04: // END: 0 whole (length and CRC32 match), 1 not, 2 not an image for this model
                byte[] image = otaImage == null ? new byte[0] : otaImage.toByteArray();
                CRC32 crc = new CRC32();
                crc.update(image);
                String newVersion = imageVersion(image);
                int end = otaLength != image.length || (int) crc.getValue() != otaCrc ? 1 : newVersion == null ? 2 : 0;
                otaLength = -1;
                otaNotify(0x84, end);
                if (end == 0) restart(newVersion);
                break;
            default:
                break;
        }
    }

    /** Header "SLMXFW;<deviceType>;<version>;<size>\n"; the type must be this aid's model. */
    private String imageVersion(byte[] image) {
        String text = new String(image, 0, Math.min(image.length, 80), StandardCharsets.US_ASCII);
        String[] parts = text.split("\n", 2)[0].split(";");
        if (parts.length < 4 || !parts[0].equals("SLMXFW") || !parts[1].equals(model) || digits(parts[2]).isEmpty()) {
            return null;
        }
        return parts[2].startsWith("V") ? parts[2] : "V" + parts[2];
    }

    /** The aid takes the new firmware: it drops the link shortly after its reply and comes back later. */
    private void restart(String newVersion) {
        later(300, () -> {
            version = newVersion;
            restartCount++;
            restarting = true;
            dropLink();
        });
    }

    private void otaNotify(int... values) { notifyApp(otaNotifyChar, bytes(values)); }

    // ---- small helpers ----

    private static UUID uuid(String short16) { return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805F9B34FB"); }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static int bit(boolean b) { return b ? 1 : 0; }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static String digits(String s) { return s.replaceAll("[^0-9]", ""); }

    private static int d(String digits, int i) { return i >= 0 && i < digits.length() ? digits.charAt(i) - '0' : 0; }

    private static int u16(byte[] b, int off) { return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF); }

    private static int u32(byte[] b, int off) { return u16(b, off) << 16 | u16(b, off + 2); }

    private static byte[] macBytes(String address) {
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(address.split(":")[i], 16);
        return b;
    }

    private String macPlus(int n) {
        return mac.substring(0, 15) + String.format("%02X", (macBytes(mac)[5] + n) & 0xFF);
    }
}
