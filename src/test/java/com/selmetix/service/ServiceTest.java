/*
 * Tests the customer-service screens and the remote fitting page's JavaScript interface against a
 * simulated aid, using OtaTest's helpers. Setup reuses OtaTest.up and down, and stores the login
 * values that the screens and the page read back. fromHome reaches either service screen from the
 * home page, and dialsAndOpensOnlineService checks their shared phone and chat rows. The remote
 * row leads to the firmware update on the Chinese screen, and to a wear check then RemoteActivity
 * on the English one. The last test sends frames through the page interface and reassembles both
 * EEPROM dumps from the reply frames.
 */
package com.selmetix.service;

import static com.selmetix.ota.OtaTest.clickDialog;
import static com.selmetix.ota.OtaTest.connect;
import static com.selmetix.ota.OtaTest.next;
import static com.selmetix.ota.OtaTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.qiyukf.unicorn.api.Unicorn;
import com.selmetix.ota.OtaTest;
import com.selmetix.stub.AidDevice;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.remote.JavaScriptInterface;
import com.selmetix.ui.remote.RemoteActivity;
import com.selmetix.ui.settings.OtaActivity;
import com.selmetix.ui.settings.service.ServiceActivity;
import com.selmetix.ui.settings.service.ServiceEnActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Customer service (both screens) and the remote fitting page's interface. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Before
    public void up() throws Exception {
        // OtaTest's setup runs first; the saved user values are added after it.
        OtaTest.up();
        // What login keeps for the user.
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "USERSAVENAMEKEY", "13800000001");
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "USERSAVEACCOUNT", "13800000001");
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "USERSAVETOKEN", "token-1");
    }

    @After
    public void down() throws Exception {
        OtaTest.down();
    }

    /**
     * Pass otaPrompt as true when a firmware offer is pending. The home screen then shows a
     * dialog, which is declined before contact_service is tapped.
     */
    static <T extends Activity> T fromHome(Class<T> type, boolean otaPrompt) {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        if (otaPrompt) {
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
        }
        home.findViewById(R.id.contact_service).performClick();
        // The intent that next returns for the home screen is used to build the requested service
        // screen.
        return Robolectric.buildActivity(type, next(home, type)).setup().get();
    }

    /**
     * The two service screens use different row ids, so the ids are passed in.
     */
    static void dialsAndOpensOnlineService(Activity service, int phoneRow, int onlineRow) {
        service.findViewById(phoneRow).performClick();
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        service.findViewById(onlineRow).performClick();
        // Online chat hands the saved account to the chat library as user id and inside its user
        // data.
        assertEquals("13800000001", Unicorn.getUserInfo().userId);
        assertTrue(Unicorn.getUserInfo().data.contains("13800000001"));
        assertEquals("Android", Unicorn.getOpenedSource().uri);
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseServiceDialsChatsAndSendsAnOldAidToTheUpdate() throws Exception {
        // With this firmware the app flags a newer version, which the test waits for before
        // opening the screen.
        AidDevice aid = connect("AID JY-02", "V5.0.5");
        waitUntil("the firmware offer", 10000, () -> com.selmetix.data.DataApplication.getInstance().deviceInfo.hasNewOTAVersion);
        ServiceActivity service = fromHome(ServiceActivity.class, true);
        dialsAndOpensOnlineService(service, R.id.phone_call_layout, R.id.online_layout);

        // With an offer pending, the remote row asks to update. Accepting opens OtaActivity and
        // finishes the service screen.
        service.findViewById(R.id.remote_layout).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        next(service, OtaActivity.class);
        assertTrue(service.isFinishing());
    }

    @Test
    public void englishServiceChecksWearThenOpensRemoteFitting() throws Exception {
        // No firmware offer is awaited here, so fromHome is told no prompt will appear.
        AidDevice aid = connect("AID JY-02", "V5.1.4");
        ServiceEnActivity service = fromHome(ServiceEnActivity.class, false);
        dialsAndOpensOnlineService(service, R.id.serviceEnPhoneRow, R.id.serviceEnOnlineRow);

        // The aid is taken off until leftEarInState reads false, so the remote row has to warn
        // first.
        aid.setWear(false, true);
        waitUntil("the wear state", 5000, () -> !com.selmetix.data.DataApplication.getInstance().deviceInfo.leftEarInState);
        service.findViewById(R.id.serviceEnRemoteRow).performClick();
        clickDialog(DialogInterface.BUTTON_NEGATIVE); // a cancelled prompt does not stay once the aid is worn
        aid.setWear(true, true);
        waitUntil("the wear state", 5000, () -> com.selmetix.data.DataApplication.getInstance().deviceInfo.leftEarInState);
        // Once the aid is worn, the row opens RemoteActivity without a prompt.
        service.findViewById(R.id.serviceEnRemoteRow).performClick();
        next(service, RemoteActivity.class);

        aid.setWear(false, true);
        waitUntil("the wear state", 5000, () -> !com.selmetix.data.DataApplication.getInstance().deviceInfo.leftEarInState);
        service.findViewById(R.id.serviceEnRemoteRow).performClick();
        // Confirming the prompt while the aid is off starts no screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, shadowOf(service).getNextStartedActivity());
        aid.setWear(true, true);
        waitUntil("the wear state", 5000, () -> com.selmetix.data.DataApplication.getInstance().deviceInfo.leftEarInState);
        service.findViewById(R.id.serviceEnRemoteRow).performClick();
        next(service, RemoteActivity.class);
    }

    @Test
    public void remotePageReadsInfoWritesToTheAidAndReadsBothEeproms() throws Exception {
        AidDevice aid = connect("AID JY-02", "V5.1.4");
        // Each EEPROM gets a different pattern, i*7 wrapped to a byte and 255-i, so mixing up the
        // ears fails.
        for (int i = 0; i < AidDevice.EEPROM_SIZE; i++) {
            aid.eeprom[0][i] = (byte) (i * 7);
            aid.eeprom[1][i] = (byte) (255 - i);
        }
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        WebView web = remote.findViewById(R.id.remoteWebView);
        // The page interface is registered on the WebView under the name "android".
        JavaScriptInterface page = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("android");

        JSONObject info = new JSONObject(page.getInfo());
        assertEquals("13800000001", info.getString("userName"));
        assertEquals("0", info.getString("deviceSide"));
        assertEquals("token-1", info.getString("token"));
        assertEquals(2, info.getInt("deviceType"));

        // This frame must set the aid's volumes to 3 and 1. The reply reaches the page through
        // readData with bytes shown unsigned, so 0xAA becomes 170 and 0x55 becomes 85.
        page.sendData(new byte[]{(byte) 0xAA, 5, 0x35, 3, 1, 0, 0x55});
        waitUntil("the volume", 5000, () -> aid.volume[0] == 3 && aid.volume[1] == 1);
        waitUntil("the reply on the page", 5000, () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .equals("javascript:readData([170,5,53,0,0,0,85])"));

        // Ear 1 is read back through readLeftEE and ear 2 through rightLeftEE.
        for (int ear = 1; ear <= 2; ear++) {
            page.sendData(new byte[]{(byte) 0xAA, 8, 0x50, (byte) ear, 0, 0, 0, 0, 0, 0x55});
            boolean left = ear == 1;
            // The getter returns the string "null" until the dump is complete.
            waitUntil("the EEPROM", 15000, () -> !"null".equals(left ? page.readLeftEE() : page.rightLeftEE()));
            // The dump is a JSON array of strings, and each string is itself a JSON int array for
            // one frame.
            String[] frames = new Gson().fromJson(left ? page.readLeftEE() : page.rightLeftEE(), String[].class);
            byte[] read = new byte[0];
            for (String frame : frames) {
                int[] values = new Gson().fromJson(frame, int[].class);
                assertEquals(0x50, values[2]);
                assertEquals(ear, values[3]);
                int start = read.length;
                // Each frame carries values.length-10 data bytes, starting at index 8 and ending
                // before the last two. A 26-value frame, for example, adds 16 bytes.
                read = Arrays.copyOf(read, start + values.length - 10);
                for (int i = 8; i < values.length - 2; i++) read[start + i - 8] = (byte) values[i];
            }
            assertArrayEquals(aid.eeprom[ear - 1], read);
            // The last frame must also have been pushed to the page through readData.
            String last = "javascript:readData(" + frames[frames.length - 1] + ")";
            waitUntil("the values on the page", 5000, () -> last.equals(shadowOf(web).getLastEvaluatedJavascript()));
        }
    }
}
