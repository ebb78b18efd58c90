package com.selmetix.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.selmetix.data.DataApplication;
import com.selmetix.data.DataSendTools;
import com.selmetix.stub.AidDevice;
import com.selmetix.stub.ApiServer;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.vo.DeviceInfo;

import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.bluetooth.ScanResuleEvent;
import com.selmetix.vo.CustomScanResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Host part of the device jobs, as the start does it: the API server stand-in, the hearing-aid
 * stand-in, and BluetoothService created as the system would; plus waiting in real time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    /**
     * Set in startHost before each test and stopped in stopHost.
     */
    protected ApiServer api;
    protected AidDevice device;
    protected ServiceController<BluetoothService> service;

    /** The device kind this class's tests install; earbuds tests override it. */
    protected AidDevice install() {
        return AidDevice.install();
    }

    @Before
    public void startHost() throws Exception {
        // DataSendTools is a process-wide singleton made on first use; each test is a fresh app,
        // so it gets a fresh one as a new process would.
        Field sendTools = DataSendTools.class.getDeclaredField("dataSendTools");
        sendTools.setAccessible(true);
        // The field is static, so the first argument is ignored; null drops the instance and the
        // next use makes a new one.
        sendTools.set(null, null);
        api = ApiServer.start();
        // Set before the device and the service are made, so anything read during their creation
        // already sees this test's server; cleared in stopHost.
        System.setProperty("selmetix.api.url", api.baseUrl());
        System.setProperty("selmetix.version.url", api.versionUrl());
        // Overridable: subclasses install another kind of device before the service is created.
        device = install();
        // Only created, never started or bound; stopHost destroys it.
        service = Robolectric.buildService(BluetoothService.class).create();
    }

    @After
    public void stopHost() throws Exception {
        // Runs while the service still exists, so its timers can finish their run before
        // destroy().
        endQueryRun();
        service.destroy();
        // EventBus outlives the test: screens the test left open leave it here.
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        // The keys are copied first: unregister removes entries from the map being read, which
        // would otherwise throw ConcurrentModificationException.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
        api.stop();
        System.clearProperty("selmetix.api.url");
        System.clearProperty("selmetix.version.url");
    }

    /**
     * The queries after connecting run on a timer of their own from a process-wide singleton: let
     * a run finish, so that it does not reach the next test's aid, and drop the singleton as a
     * process end would. The same for the reconnect check after a dropped link.
     */
    public static void endQueryRun() throws Exception {
        Field sendTools = DataSendTools.class.getDeclaredField("dataSendTools");
        Field index = DataSendTools.class.getDeclaredField("index");
        sendTools.setAccessible(true);
        index.setAccessible(true);
        // Read once before the wait. Null means no run ever made the singleton, and the wait
        // passes at once.
        Object tools = sendTools.get(null);
        waitUntil("the queries after connecting to finish", 8000, () -> {
            try {
                return tools == null || index.getInt(tools) == 0;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // Dropped only after index is back to 0, so a later test starts with no run under way.
        sendTools.set(null, null);
        // After a dropped link BluetoothService checks the reconnect 10 s later on its own timer:
        // let that check run here rather than in the next test's app.
        waitUntil("the reconnect check", 12000, () -> System.currentTimeMillis() - AidDevice.lastDropMillis > 11000);
    }

    static DeviceInfo info() {
        return DataApplication.getInstance().deviceInfo;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; the app's timers run in real time. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // The timeout is checked only after a failed check, so the condition gets one more try
        // after the deadline. fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The app's timers run in real time on their own threads; sleeping lets them move on
            // between idles.
            Thread.sleep(20);
        }
    }

    /** Waits the given time, idling the main looper. */
    static void pass(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever the final sleep let become due.
        idle();
    }

    /** Waits for the app to start this screen (other started screens are skipped). */
    static Intent started(Class<? extends Activity> screen, long timeoutMs) throws InterruptedException {
        DataApplication app = DataApplication.getInstance();
        // An array, so the lambda can hand the intent out.
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName() + " to be started", timeoutMs, () -> {
            // Drains the started queue. Screens queued before the wanted one are used up and lost
            // to later calls.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Intents without a component, such as implicit ones, are skipped.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the scan to list a device, then taps the first row. */
    static void tapFirstScanned(ListView list) throws InterruptedException {
        waitUntil("the scan to list the device", 10000, () -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** True once the device received a frame with this command. */
    boolean received(int cmd) {
        return received(cmd, 1);
    }

    /** True once the device received this many frames with this command. */
    boolean received(int cmd, int times) {
        int n = 0;
        // Copied because the device adds frames while this loop counts.
        for (byte[] frame : new ArrayList<>(device.received)) {
            // Counts frames whose first byte is 0xAA and whose third byte is the command. The
            // length check guards the read of index 2.
            if (frame.length > 2 && (frame[0] & 0xFF) == 0xAA && (frame[2] & 0xFF) == cmd) {
                n++;
            }
        }
        return n >= times;
    }

    /** Takes the first scan result, as the pairing screens do. */
    public static class ScanCatcher {
        /**
         * Volatile, because the result is written where EventBus delivers the event and read by
         * the test thread polling in waitUntil.
         */
        volatile CustomScanResult result;

        @Subscribe
        public void onScan(ScanResuleEvent event) {
            // Keeps only the first result; later scans do not replace it.
            if (result == null) {
                result = event.getScanResult();
            }
        }
    }

    /**
     * Connects through BluetoothService's events as the pairing screens post them (SCAN, STOPSCAN,
     * CONNECT) and waits until the service's queries after connecting have been answered.
     */
    CustomScanResult connect() throws InterruptedException {
        // By default it waits for both CPU ids and for at least one 0x4C frame at the device.
        return connect(() -> info().getLeftCpuId() != null && info().getRightCpuId() != null && received(0x4C));
    }

    /** The same connect, waiting until the given replies are in. */
    CustomScanResult connect(BooleanSupplier answered) throws InterruptedException {
        ScanCatcher catcher = new ScanCatcher();
        EventBus.getDefault().register(catcher);
        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.SCAN));
        waitUntil("a scan result", 5000, () -> catcher.result != null);
        // Unregistered before STOPSCAN, so the catcher does not stay on the bus after the scan.
        EventBus.getDefault().unregister(catcher);
        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
        BluetoothEvent connect = new BluetoothEvent(BluetoothType.CONNECT);
        connect.setScanResult(catcher.result);
        EventBus.getDefault().post(connect);
        waitUntil("the queries after connecting", 15000, () -> info().isConnected && answered.getAsBoolean());
        // Lets replies still in flight arrive before the test goes on.
        pass(300);
        return catcher.result;
    }

    /** Pairing a hearing aid: ConnectBleHintActivity, AddAirPodsActivity; returns HomePageActivity's intent. */
    static Intent pair() throws InterruptedException {
        chooseTheAid();
        return started(com.selmetix.ui.ble.HomePageActivity.class, 20000);
    }

    /** Pairing up to the tap: ConnectBleHintActivity, AddAirPodsActivity, the scanned aid tapped. */
    static Activity chooseTheAid() throws InterruptedException {
        Activity hint = open(com.selmetix.ui.ble.ConnectBleHintActivity.class, new Intent());
        hint.findViewById(com.selmetix.ui.R.id.connectBtn).performClick();
        Activity add = open(com.selmetix.ui.airpod.AddAirPodsActivity.class,
                started(com.selmetix.ui.airpod.AddAirPodsActivity.class, 2000));
        tapFirstScanned(add.findViewById(com.selmetix.ui.R.id.ble_device_list));
        return add;
    }
}
