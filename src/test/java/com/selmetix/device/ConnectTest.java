package com.selmetix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selmetix.ui.R;
import com.selmetix.ui.ble.BleConnectActivity;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.HomeActivity;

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
}
