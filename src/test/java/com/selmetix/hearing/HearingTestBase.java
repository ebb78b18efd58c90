package com.selmetix.hearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.vo.CustomScanResult;
import com.selmetix.bluetooth.ScanResuleEvent;
import com.selmetix.data.DataApplication;
import com.selmetix.device.DeviceTestBase;
import com.selmetix.stub.AidDevice;
import com.selmetix.server.ServerTestBase;
import com.selmetix.stub.ApiServer;
import com.selmetix.tools.ReportUploadTool;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestNoComfortActivity;
import com.selmetix.ui.airpod.listentest.ListenTestSoudActivity;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.settings.LoginActivity;
import com.selmetix.vo.DeviceInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the server and hearing-aid stand-ins, creates BluetoothService and connects the aid as
 * the app's connect screen does; follows the screens the app opens, driving each one's
 * lifecycle as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HearingTestBase {
    /**
     * The length of every media source, and also how far listen advances the looper clock past the
     * hint.
     */
    static final int HINT_MS = 1000;
    protected ApiServer api;
    protected AidDevice aid;
    /**
     * Filled in creation order; listen takes the last player as the hint.
     */
    protected final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<BluetoothService> service;
    private ActivityController<? extends Activity> current;

    /** Catches the scan result BluetoothService posts, as the connect screen does. */
    public static class ScanCatcher {
        /**
         * Not volatile and overwritten by each event; connect reads it only after the wait.
         */
        CustomScanResult result;

        @Subscribe
        public void onScan(ScanResuleEvent event) {
            result = event.getScanResult();
        }
    }

    @Before
    public void startStandIns() throws Exception {
        api = ApiServer.start();
        System.setProperty("selmetix.api.url", api.baseUrl());
        System.setProperty("selmetix.version.url", api.versionUrl());
        // Turned on before the screens run and back off in stopStandIns.
        ServerTestBase.renewReportUploadTool(true);
        // The host describes the app's media: every source plays for HINT_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(HINT_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        aid = AidDevice.install();
        service = Robolectric.buildService(BluetoothService.class).create();
    }

    @After
    public void stopStandIns() throws Exception {
        // Runs before unregistering and destroying, so the service's timers can still finish.
        DeviceTestBase.endQueryRun();
        // EventBus is process-wide: screens left open and the service leave it with this test.
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
        // Here the service is destroyed after the bus is emptied, the reverse of DeviceTestBase.
        service.destroy();
        ServerTestBase.renewReportUploadTool(false);
        api.stop();
        System.clearProperty("selmetix.api.url");
        System.clearProperty("selmetix.version.url");
    }

    static DeviceInfo deviceInfo() {
        return DataApplication.getInstance().deviceInfo;
    }

    /** Scan, connect, and wait until the service has read the aid's type, TWS state and wear. */
    void connect() throws InterruptedException {
        ScanCatcher catcher = new ScanCatcher();
        EventBus.getDefault().register(catcher);
        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.SCAN));
        waitUntil("the scan result", 5000, () -> catcher.result != null);
        EventBus.getDefault().unregister(catcher);
        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
        BluetoothEvent connect = new BluetoothEvent(BluetoothType.CONNECT);
        connect.setScanResult(catcher.result);
        EventBus.getDefault().post(connect);
        // Waits until the TWS state and both wear states match the aid's own values, and the type
        // contains "JY-02".
        waitUntil("the aid's details", 10000, () -> deviceInfo().isConnected && deviceInfo().isTws() == aid.tws
                && deviceInfo().getDeviceType() != null && deviceInfo().getDeviceType().contains("JY-02")
                && deviceInfo().leftEarInState == aid.wear[0] && deviceInfo().rightEarInState == aid.wear[1]);
        // Lets the replies still coming in after the details arrive before the test goes on.
        settle();
    }

    /** Logs in through the login screen with a seeded account (China: reports go to the server). */
    void signIn(String phone) throws InterruptedException {
        api.addUser(phone, "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        ServerTestBase.type(login, R.id.phone_text, phone);
        ServerTestBase.type(login, R.id.code_text, "secret1");
        login.findViewById(R.id.loginBtn).performClick();
        // The login counts as done once USERSAVEID is stored.
        waitUntil("the login", 10000, () -> !SharedPrefsUtil.getValue(login, "USERSAVEID", "").isEmpty());
        // Clears the screens the login started, so follow sees only later ones.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Lets queued writes reach the aid and its replies come back. */
    static void settle() throws InterruptedException {
        // A fixed 500 ms with no condition; the main looper is idled every 20 ms.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        DeviceTestBase.waitUntil(what, timeoutMs, condition);
    }

    /** Opens a screen as its first screen. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Records the screen that follow moves away from next.
        current = controller;
        return controller.get();
    }

    /** Waits for the screen the app starts next, checks its class, and moves to it. */
    <T extends Activity> T follow(Class<T> type, long timeoutMs) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(type.getSimpleName(), timeoutMs, () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Exactly one screen may be started. A second one fails the test with its class and
        // extras.
        assertEquals("only one screen opened", null, more == null ? null : more.getComponent().getClassName() + more.getExtras());
        ActivityController<? extends Activity> old = current;
        // The system's order: the old screen pauses, the new one is created and resumed, then the
        // old one stops. It is destroyed only if it finished itself.
        if (old != null) {
            old.pause();
        }
        T screen = open(type, next[0]);
        if (old != null) {
            old.stop();
            if (old.get().isFinishing()) {
                old.destroy();
            }
        }
        return screen;
    }

    <T extends Activity> T follow(Class<T> type) throws InterruptedException {
        return follow(type, 5000);
    }

    /** Taps a view the user can see (one hidden by the screen is an error). */
    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        // isShown needs the view and every ancestor to be visible.
        assertTrue(screen.getResources().getResourceEntryName(id) + " is not shown", view.isShown());
        view.performClick();
    }

    /** The 0x3B tones the aid has played since frame index from. */
    List<byte[]> tones(int from) {
        List<byte[]> tones = new ArrayList<>();
        // A copy of the frames from index "from" on, since the aid adds frames meanwhile; "from"
        // must not exceed the current size.
        for (byte[] frame : new ArrayList<>(aid.received.subList(from, aid.received.size()))) {
            if (frame[2] == 0x3B) {
                tones.add(frame);
            }
        }
        return tones;
    }

    /**
     * The person wearing the aid in the pure-tone test: the hint sound ends, then each time the aid
     * plays a tone to this ear at or above the ear's threshold (dB, by the frequency index the
     * frame carries, 125..8000 Hz) they tap "heard". Returns when the screen finishes.
     */
    void listen(ListenTestSoudActivity soud, int ear, int[] thresholds, long timeoutMs) throws InterruptedException {
        int from = aid.received.size();
        // The last player created is the hint sound, which must already be playing.
        ShadowMediaPlayer hint = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, hint.getState());
        settle();
        assertEquals("no tone before the hint ends", 0, tones(from).size());
        // Advancing the looper clock by HINT_MS lets the hint finish; tones may only start after
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HINT_MS));
        // An array, so the lambda can move the start past the frames it has handled.
        int[] seen = {from};
        waitUntil("the end of the pure-tone test", timeoutMs, () -> {
            for (byte[] tone : tones(seen[0])) {
                // Byte 3 is the ear and byte 4 the frequency index into thresholds. "Heard" is
                // tapped only when byte 6 is 0 and byte 5 is at or above the threshold.
                assertEquals(ear, tone[3]);
                if (tone[6] == 0 && tone[5] >= thresholds[tone[4]]) {
                    soud.findViewById(R.id.listenBtn).performClick();
                }
            }
            seen[0] = aid.received.size();
            return soud.isFinishing();
        });
    }

    /** Raises the discomfort level with the seek bar, band by band, and records it. */
    void discomfort(int ear, int... levels) throws InterruptedException {
        ListenTestNoComfortActivity page = follow(ListenTestNoComfortActivity.class);
        SeekBar bar = page.findViewById(R.id.noComfortSeekBar);
        for (int i = 0; i < levels.length; i++) {
            // The bar runs in 5 dB steps: 95 dB is progress 19.
            bar.setProgress(levels[i] / 5);
            // Called directly with fromUser true, as a finger drag would report it.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, levels[i] / 5, true);
            settle();
            // The frame for band i is ear, 2 + i, level, 0. For example, the first level 95 gives
            // {ear, 2, 95, 0}.
            assertArrayEquals(new byte[]{(byte) ear, (byte) (2 + i), (byte) levels[i], 0}, aid.lastComfort);
            click(page, R.id.noComfortRecordBtn);
        }
    }
}
