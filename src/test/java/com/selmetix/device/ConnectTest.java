/*
 * Runs the hearing-aid connection flows against the device from DeviceTestBase: pairing, leaving
 * in the middle of a connect, unnamed devices during pairing, and BleConnectActivity's scan list.
 * Each test drives screens or posts EventBus events, waits with waitUntil, started or pass, and
 * then asserts on the device and the shared device info.
 */
package com.selmetix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import com.selmetix.bluetooth.ScanResuleEvent;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BleConnectActivity;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.HomeActivity;
import com.selmetix.vo.CustomScanResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** Connecting a hearing aid, through pairing and through BleConnectActivity (earbuds are in EarbudsTest). */
public class ConnectTest extends DeviceTestBase {

    @Test
    public void hearingAidConnectsAndLinksClassicThenOpensHome() throws Exception {
        Intent home = pair();

        // 0x52 is the request this flow sends to the aid; the addresses asserted next come from
        // its replies.
        assertTrue(received(0x52));
        assertEquals(10, info().deviceSerialCode.length());
        assertEquals(device.classicMac, info().macAddress);
        assertEquals(device.assistantMac, info().assistantMacAddress);
        assertTrue(info().isConnected);
        assertTrue(device.isConnected());
        open(HomePageActivity.class, home);
    }

    @Test
    public void leavingRightAfterTappingTheAidConnectsNothing() throws Exception {
        chooseTheAid().findViewById(R.id.backBtn).performClick();
        // After five seconds, no link to the aid may exist.
        pass(5000);
        assertFalse(device.isConnected());
    }

    /** Screens that throw while handling an event (EventBus logs and drops it). */
    public static class Thrown {
        final List<Throwable> caught = new ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent event) {
            caught.add(event.throwable);
        }
    }

    @Test
    public void unnamedDevicesNearbyAndBondedDoNotStopPairingWithoutTheAddress() throws Exception {
        // Nearby, a device (service FDB3) that advertises no name; bonded, one with no name, first.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] record = {2, 0x01, 0x06, 5, (byte) 0xFF, 0x11, 0x15, 0x14, 0x02, 3, 0x03, (byte) 0xB3, (byte) 0xFD};
        ((ShadowBluetoothLeScanner) Shadow.extract(adapter.getBluetoothLeScanner())).addScanResult(new ScanResult(
                adapter.getRemoteDevice("C0:00:00:00:00:01"), ScanRecord.parseFromBytes(record), -40, SystemClock.elapsedRealtimeNanos()));
        // LinkedHashSet keeps the unnamed bonded device ahead of the aid's classic device, so it
        // is reached first.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(adapter.getRemoteDevice("C0:00:00:00:00:02"), device.classicDevice)));
        Thrown thrown = new Thrown();
        EventBus.getDefault().register(thrown);

        // Silencing 0x52 twice leaves both address requests unanswered. Pairing must still reach
        // HomePageActivity within 12 s, with no classic address and no subscriber exception.
        device.silenceNext(0x52); // the aid answers neither address request
        chooseTheAid();
        waitUntil("the first address request", 8000, () -> received(0x52));
        device.silenceNext(0x52);
        started(HomePageActivity.class, 12000);
        assertEquals(null, info().macAddress);
        assertEquals(List.of(), thrown.caught);
    }

    @Test
    public void bleConnectScreenScansChoosesConnectsAndOpensDeviceControl() throws Exception {
        BleConnectActivity screen = open(BleConnectActivity.class, new Intent());
        screen.findViewById(R.id.bleSreachBtn).performClick();
        // Picks the first list entry; connecting then opens HomeActivity within ten seconds.
        tapFirstScanned(screen.findViewById(R.id.ble_device_list));
        screen.findViewById(R.id.bleConnectBtn).performClick();
        Intent home = started(HomeActivity.class, 10000);
        assertTrue(device.isConnected());
        // The chosen scan result is stored in the shared info and must carry the aid's own BLE
        // address.
        assertEquals(device.mac, info().scanResult.scanResult.getDevice().getAddress());
        open(HomeActivity.class, home);
        // The test waits for the device-type query 0x31 only after HomeActivity is open.
        waitUntil("the device type query", 10000, () -> received(0x31));
        assertTrue(info().isConnected);
    }

    @Test
    public void bleConnectScreenListsEachScannedDeviceOnce() {
        BleConnectActivity screen = open(BleConnectActivity.class, new Intent());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice sameName = adapter.getRemoteDevice("B0:FF:72:10:20:99");
        shadowOf(sameName).setName(device.name);
        BluetoothDevice unnamed = adapter.getRemoteDevice("B0:FF:72:10:20:98");
        ListView list = screen.findViewById(R.id.ble_device_list);
        // The aid is posted twice, plus another address carrying the aid's name. The list keeps
        // one entry per address, giving 2.
        for (BluetoothDevice found : new BluetoothDevice[]{device.bleDevice, sameName, device.bleDevice}) {
            EventBus.getDefault().post(new ScanResuleEvent(new CustomScanResult(new ScanResult(found, null, -50, 0), "21350103")));
        }
        assertEquals(2, list.getAdapter().getCount());
        // An unnamed device posted three times adds a single entry, giving 3.
        for (int i = 0; i < 3; i++) {
            EventBus.getDefault().post(new ScanResuleEvent(new CustomScanResult(new ScanResult(unnamed, null, -50, 0), "21350103")));
        }
        assertEquals(3, list.getAdapter().getCount());
    }
}
