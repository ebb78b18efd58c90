package com.selmetix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.data.DataApplication;
import com.selmetix.stub.AidDevice;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.SimpleHomePageActivity;
import com.selmetix.ui.other.SimpleConnectBLEActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The "jiuyee earbuds": connecting them and their home screen. */
public class EarbudsTest extends DeviceTestBase {

    @Override
    protected AidDevice install() {
        return AidDevice.install(AidDevice.Kind.EARBUDS);
    }

    @Test
    public void earbudsConnectToTheStrongestAndOpenTheirHome() throws Exception {
        // The intent is empty and no BluetoothEvent is posted here, so reaching the home screen
        // shows the connect screen scanned and connected by itself.
        open(SimpleConnectBLEActivity.class, new Intent());
        Intent home = started(SimpleHomePageActivity.class, 20000);
        assertTrue(device.isConnected());
        assertTrue(info().isConnected);
        // The name is read from the scan result the service kept in deviceInfo, tying the
        // connection to the earbuds' advertised device.
        assertEquals("jiuyee earbuds", info().scanResult.scanResult.getDevice().getName());
        open(SimpleHomePageActivity.class, home);
    }

    @Test
    public void earbudsHomeSetsTheVolumeAndRollsBackARefusedChange() throws Exception {
        open(SimpleConnectBLEActivity.class, new Intent());
        SimpleHomePageActivity home = open(SimpleHomePageActivity.class, started(SimpleHomePageActivity.class, 20000));
        waitUntil("the in-ear state the service asks for", 10000, () -> info().leftEarInState);
        TextView left = home.findViewById(R.id.left_volume_value);

        home.findViewById(R.id.left_volume_plus).performClick();
        // The stored level and the label differ by one here: leftVoice 1 is shown as "2".
        waitUntil("the new volume", 5000, () -> info().leftVoice == 1 && "2".equals(left.getText().toString()));
        assertEquals(1, device.volume[0]);

        // Going by the checks below, the next 0x35 frame is not applied by the aid: its volume
        // stays 1, and the app must fall back to 1 as well.
        device.failNext(0x35);
        home.findViewById(R.id.left_volume_plus).performClick();
        waitUntil("the refused change", 5000, () -> received(0x35, 2));
        // Gives any late update from the refused reply time to reach deviceInfo and the label
        // before asserting they did not move.
        pass(500);
        assertEquals(1, device.volume[0]);
        assertEquals(1, info().leftVoice);
        assertEquals("2", left.getText().toString());

        home.findViewById(R.id.left_volume_plus).performClick();
        // The tap lands on 2, not 3, so the refused step left no trace in the app's value.
        waitUntil("the next change from the rolled-back value", 5000, () -> device.volume[0] == 2 && info().leftVoice == 2);
    }

    @Test
    public void earbudsHomeLeftForSettingsNoLongerReactsToTheLink() throws Exception {
        open(SimpleConnectBLEActivity.class, new Intent());
        ActivityController<SimpleHomePageActivity> home = Robolectric.buildActivity(SimpleHomePageActivity.class,
                started(SimpleHomePageActivity.class, 20000)).setup();
        home.get().findViewById(R.id.sim_setting).performClick();
        // Drives the home screen through the lifecycle the system would after leaving it for
        // settings, so any listener it tore down in destroy is gone before the link drops.
        home.pause().stop().destroy();

        // Stands in for the service's link state event; the loop then drains every started intent
        // and fails if any of them is the connect screen.
        EventBus.getDefault().post(RxBleConnection.RxBleConnectionState.DISCONNECTED);
        for (Intent next; (next = shadowOf(DataApplication.getInstance()).getNextStartedActivity()) != null; ) {
            assertNotEquals(SimpleConnectBLEActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
