/*
 * Drives firmware updates end to end against a stub API server and a stub aid. Before each test,
 * up() starts the server and exposes its URL as a system property. connect() installs the aid,
 * creates BluetoothService, scans and connects over EventBus, then waits for the aid's state.
 * openOta waits for the firmware offer, accepts the home screen's prompt and opens OtaActivity
 * from the intent that was started. It returns once the loading dialog closes. down() then
 * destroys the service, unregisters every EventBus subscriber and stops the server, so the next
 * test starts with none left.
 */
package com.selmetix.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.bluetooth.ScanResuleEvent;
import com.selmetix.data.DataApplication;
import com.selmetix.device.DeviceTestBase;
import com.selmetix.stub.AidDevice;
import com.selmetix.stub.ApiServer;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.settings.OtaActivity;
import com.selmetix.vo.CustomScanResult;
import com.selmetix.vo.DeviceInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Firmware update from the home screen's prompt through OtaActivity to the aid. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * up() sets this and down() stops it, so it is only valid between the two.
     */
    public static ApiServer api;
    /**
     * connect() sets this; down() destroys it and resets it to null.
     */
    public static ServiceController<BluetoothService> service;

    /**
     * Records the scan result posted on EventBus. connect() registers it only for the duration of
     * the scan.
     */
    public static class Scans {
        public CustomScanResult found;

        @Subscribe
        public void on(ScanResuleEvent event) {
            found = event.getScanResult();
        }
    }

    @Before
    public void startServer() throws Exception {
        up();
    }

    @After
    public void stop() throws Exception {
        down();
    }

    /**
     * The property is cleared again in down() after the server stops.
     */
    public static void up() throws Exception {
        api = ApiServer.start();
        System.setProperty("selmetix.api.url", api.baseUrl());
    }

    /** Ends the service and every EventBus subscriber (a static singleton) as a process end would. */
    @SuppressWarnings("unchecked")
    public static void down() throws Exception {
        DeviceTestBase.endQueryRun();
        if (service != null) {
            service.destroy();
            service = null;
        }
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        // EventBus keeps its subscribers in the private typesBySubscriber map. The keys are copied
        // to a list first, because unregister removes entries from that map while it is being
        // iterated.
        for (Object subscriber : new ArrayList<>(((Map<Object, ?>) field.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
        api.stop();
        System.clearProperty("selmetix.api.url");
    }

    /** Installs the aid, creates the service and connects as the app does (SCAN, then CONNECT). */
    public static AidDevice connect(String model, String version) throws Exception {
        AidDevice aid = AidDevice.install(AidDevice.Kind.AID, model, version);
        service = Robolectric.buildService(BluetoothService.class).create();
        Scans scans = new Scans();
        EventBus.getDefault().register(scans);
        // The Scans subscriber is registered before SCAN is posted, so it cannot miss the result
        // event.
        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.SCAN));
        waitUntil("a scan result", 5000, () -> scans.found != null);
        EventBus.getDefault().unregister(scans);
        // The subscriber is dropped and scanning stopped before CONNECT, which carries the result
        // that was found.
        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
        BluetoothEvent connect = new BluetoothEvent(BluetoothType.CONNECT);
        connect.setScanResult(scans.found);
        EventBus.getDefault().post(connect);
        DeviceInfo info = DataApplication.getInstance().deviceInfo;
        // The wait covers the connected flag, a firmware version, a positive leftCbcNumber (which
        // follows setBattery's first value in these tests) and leftEarInState. The battery and
        // update checks below rely on all of these being filled.
        waitUntil("the aid's state", 15000, () -> info.isConnected && info.getDeviceVersion() != null
                && info.leftCbcNumber > 0 && info.leftEarInState);
        return aid;
    }

    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        DeviceTestBase.waitUntil(what, timeoutMs, condition);
    }

    public static Intent next(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent from the queue, so each call uses up one
        // started screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    public static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idles the main looper so the click's handlers run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens OtaActivity from the home screen's prompt and waits for the downloads. */
    static OtaActivity openOta(DeviceInfo info) throws Exception {
        // The home screen's prompt is expected right after setup, since the next line clicks the
        // latest dialog.
        waitUntil("the firmware offer", 10000, () -> info.hasNewOTAVersion && info.targetFirmware != null);
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, next(home, OtaActivity.class)).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is captured right after setup. Its closing marks the end of the
        // downloads whether they succeed or fail, and the failed-download test relies on this too.
        waitUntil("the downloads", 10000, () -> !loading.isShowing());
        return ota;
    }

    /*
     * Through the middle version, then home. The name stays short: Robolectric puts the files
     * dir under a folder named after the test, and xUtils names each download's lock file by a
     * hash of the whole path that loses the path's tail past about 115 characters, so both
     * firmware downloads would share one lock and one of them fail ("download exists").
     */
    @Test
    public void updatesInTwoSteps() throws Exception {
        // From V5.0.5 the server offers 5.0.9 as a middle step before the 5.1.2 target.
        AidDevice aid = connect("AID JY-02", "V5.0.5");
        DeviceInfo info = DataApplication.getInstance().deviceInfo;
        waitUntil("the middle version", 10000, () -> info.middleFirmware != null);
        assertEquals("5.0.9", info.middleFirmware.getSoftwareVersion());
        OtaActivity ota = openOta(info);
        assertEquals("5.1.2", info.targetFirmware.getSoftwareVersion());

        ota.findViewById(R.id.otaStartBtn).performClick();
        // restartCount rises once per installed image. After the first restart the aid reports the
        // middle version.
        waitUntil("the middle step", 10000, () -> aid.restartCount == 1);
        assertEquals("V5.0.9", aid.version);
        // The second step also needs the link back up before the version and progress text are
        // read.
        waitUntil("the last step", 20000, () -> aid.restartCount == 2 && aid.isConnected());
        assertEquals("V5.1.2", aid.version);
        assertEquals("100%", ((TextView) ota.findViewById(R.id.progressText)).getText().toString());
        // peekNextStartedActivity leaves the intent queued, so next() can still take it.
        waitUntil("the way home", 10000, () -> shadowOf(ota).peekNextStartedActivity() != null);
        Robolectric.buildActivity(HomePageActivity.class, next(ota, HomePageActivity.class)).setup();
        assertTrue(ota.isFinishing());
        waitUntil("the new version in the app", 5000, () -> "V5.1.2".equals(info.getDeviceVersion()));
        assertFalse(info.hasNewOTAVersion);
    }

    @Test
    public void lowBatteryStopsAndARefusedPacketShowsTheFailure() throws Exception {
        AidDevice aid = connect("AID JY-02", "V5.1.0");
        DeviceInfo info = DataApplication.getInstance().deviceInfo;
        OtaActivity ota = openOta(info);
        // From V5.1.0 the target is offered directly, with no middle firmware.
        assertEquals(null, info.middleFirmware);

        aid.setBattery(40, 90);
        waitUntil("the battery", 5000, () -> info.leftCbcNumber == 40);
        ota.findViewById(R.id.otaStartBtn).performClick();
        // With the left battery at 40, start shows a dialog instead of updating. The negative
        // button dismisses it.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        aid.setBattery(80, 90);
        waitUntil("the battery", 5000, () -> info.leftCbcNumber == 80);

        // The stub is set to refuse a firmware packet. The update must then fail, with the failure
        // text shown, the version unchanged, no restart and no screen started.
        aid.refuseOtaPacket = 3;
        ota.findViewById(R.id.otaStartBtn).performClick();
        TextView state = ota.findViewById(R.id.otaStateText);
        waitUntil("the failure", 10000, () -> state.getVisibility() == View.VISIBLE);
        assertEquals(ota.getString(R.string.ota_upgrade_failed), state.getText().toString());
        assertEquals("V5.1.0", aid.version);
        assertEquals(0, aid.restartCount);
        assertFalse(shadowOf(ota).peekNextStartedActivity() != null);
    }

    /** The update starts only from the button: not on a reconnect, not without the downloaded file. */
    @Test
    public void reconnectOrFailedDownloadStartsNoUpdate() throws Exception {
        AidDevice aid = connect("AID JY-02", "V5.1.0");
        DeviceInfo info = DataApplication.getInstance().deviceInfo;
        OtaActivity ota = openOta(info);
        aid.dropLink();
        // The wait lasts until more than 10 s have passed since the stub's last drop and both
        // sides report connected again.
        waitUntil("the reconnect", 20000, () -> System.currentTimeMillis() - AidDevice.lastDropMillis > 10000
                && aid.isConnected() && info.isConnected);
        long until = System.currentTimeMillis() + 5000;
        // A further 5 s pass to show that the reconnect alone does not start an update.
        waitUntil("a while", 6000, () -> System.currentTimeMillis() > until);
        assertEquals("V5.1.0", aid.version);
        assertEquals(0, aid.restartCount);

        api.stop(); // the firmware can no longer be downloaded
        OtaActivity failed = Robolectric.buildActivity(OtaActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil("the failed download", 10000, () -> !loading.isShowing());
        // After the failed download, start must show the failure in an alert dialog, and the aid
        // must not restart.
        failed.findViewById(R.id.otaStartBtn).performClick();
        assertEquals(ota.getString(R.string.ota_upgrade_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, aid.restartCount);
    }
}
