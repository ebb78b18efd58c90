package com.selmetix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.widget.ListView;

import com.selmetix.bluetooth.ScanResuleEvent;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BleConnectActivity;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.HomeActivity;
import com.selmetix.vo.CustomScanResult;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

/** Jobs 8 and 10: connecting a hearing aid (job 9, earbuds, is in EarbudsTest). */
public class ConnectTest extends DeviceTestBase {

    @Test
    public void hearingAidConnectsAndLinksClassicThenOpensHome() throws Exception {
        Intent home = pair();

        assertTrue(received(0x52));
        assertEquals(10, info().deviceSerialCode.length());
        assertEquals(device.classicMac, info().macAddress);
        assertEquals(device.assistantMac, info().assistantMacAddress);
        assertTrue(info().isConnected);
        assertTrue(device.isConnected());
        open(HomePageActivity.class, home);
    }

    @Test
    public void bleConnectScreenScansChoosesConnectsAndOpensDeviceControl() throws Exception {
        BleConnectActivity screen = open(BleConnectActivity.class, new Intent());
        screen.findViewById(R.id.bleSreachBtn).performClick();
        tapFirstScanned(screen.findViewById(R.id.ble_device_list));
        screen.findViewById(R.id.bleConnectBtn).performClick();
        Intent home = started(HomeActivity.class, 10000);
        assertTrue(device.isConnected());
        assertEquals(device.mac, info().scanResult.scanResult.getDevice().getAddress());
        open(HomeActivity.class, home);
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
        for (BluetoothDevice found : new BluetoothDevice[]{device.bleDevice, sameName, device.bleDevice}) {
            EventBus.getDefault().post(new ScanResuleEvent(new CustomScanResult(new ScanResult(found, null, -50, 0), "21350103")));
        }
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            EventBus.getDefault().post(new ScanResuleEvent(new CustomScanResult(new ScanResult(unnamed, null, -50, 0), "21350103")));
        }
        assertEquals(3, list.getAdapter().getCount());
    }
}
