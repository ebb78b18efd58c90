package com.selmetix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmetix.tools.ByteUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestChoseActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReportListActivity;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.HomeActivity;
import com.selmetix.ui.other.SettingsActivity;
import com.selmetix.ui.settings.DeviceConfigurationActivity;
import com.selmetix.ui.settings.UserInfoActivity;
import com.selmetix.ui.settings.service.ServiceEnActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home page, device control and the device details. */
public class HomeScreensTest extends DeviceTestBase {

    @Test
    public void homePageShowsTheAidResetsItAndOpensItsScreens() throws Exception {
        // connect() waits for both CPU ids and a 0x4C frame, so the home page opened next finds
        // the aid's data already in deviceInfo.
        connect();
        HomePageActivity home = open(HomePageActivity.class, new Intent());

        assertTrue(text(home, R.id.tv_left_ear_battery).endsWith(" 80%"));
        assertTrue(text(home, R.id.tv_right_ear_battery).endsWith(" 80%"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.left_ear_wear).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.right_ear_wear).getVisibility());
        ImageView picture = home.findViewById(R.id.iv_air_pop_img);
        // Drawables are compared by the resource they were created from, since the view holds a
        // new drawable object.
        assertEquals(R.mipmap.jiuyee_real_1, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("Sonora Real", text(home, R.id.device_type));

        // Removing the right ear must hide its wear view; the ear is put back before the battery
        // change so the next wait depends only on the battery.
        device.setWear(true, false);
        waitUntil("the wear change", 3000, () -> home.findViewById(R.id.right_ear_wear).getVisibility() == View.GONE);
        device.setWear(true, true);
        device.setBattery(60, 40);
        waitUntil("the battery change", 3000, () -> text(home, R.id.tv_right_ear_battery).endsWith(" 40%"));

        // Set away from 0 first so the reset is seen to bring the level back to 0.
        device.levels[0] = 2;
        // The reset only goes out after the confirmation dialog's positive button, clicked on the
        // line below.
        home.findViewById(R.id.reset_aid).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the reset", 5000, () -> device.resetCount == 1);
        waitUntil("the reset toast", 3000, () -> home.getString(R.string.report_aid_reset).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, device.levels[0]);

        // Each assertOpens takes the next started intent, so a screen started earlier and not
        // consumed would make the first of these fail.
        assertOpens(home, R.id.tv_listen_micro_test_btn, HomeActivity.class);
        assertOpens(home, R.id.tv_listen_match_btn, ListenTestChoseActivity.class);
        assertOpens(home, R.id.tv_listen_report_btn, ListenTestReportListActivity.class);
        assertOpens(home, R.id.contact_service, ServiceEnActivity.class);
    }

    @Test
    public void deviceControlSetsVolumeModesLevelsAndSpiAndReadsThemBack() throws Exception {
        connect();
        // The controller is kept so the screen can later be paused and resumed, which is what
        // makes it read the aid again.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity control = controller.get();
        SeekBar left = control.findViewById(R.id.leftVoiceView), right = control.findViewById(R.id.rightVoiceView);
        // The seek bar reaching 2 together with a 0x4D frame shows the values read on resume
        // reached the view.
        waitUntil("the reads on resume", 5000, () -> received(0x4D) && left.getProgress() == 2);

        control.findViewById(R.id.leftAddImage).performClick();
        // One tap moves the volume from 2 to 3 on the aid, in deviceInfo and on the seek bar
        // alike.
        waitUntil("the volume", 5000, () -> device.volume[0] == 3 && info().leftVoice == 3 && left.getProgress() == 3);

        control.findViewById(R.id.sayZqBtn).performClick();
        waitUntil("the mode", 5000, () -> device.enhance && !device.auto && info().sayEnhance);

        control.findViewById(R.id.upBtn).performClick();
        // Item 1 of the dialog's list sets levels[0] to 3 on the aid.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "3 level"
        waitUntil("the level", 5000, () -> device.levels[0] == 3);

        View spi = control.findViewById(R.id.spi_mode_select);
        // A non-zero width shows layout has run, so the touch at (1,1) lands inside the first
        // segment.
        assertTrue(spi.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_UP is sent; the wait below shows the first segment maps to SPI mode 2.
        spi.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0)); // first segment
        waitUntil("the SPI segment", 5000, () -> device.spiMode == 2 && info().spiMode == 2);

        // Changed on the aid itself: read back when the screen comes back.
        device.volume[1] = 1;
        device.auto = true;
        device.enhance = false;
        device.levels[1] = 2;
        controller.pause().resume();
        // Worked through: levels[1] = 2 reads back as isDeviceDown 2, and levels[0] = 3 from the
        // dialog step as isDeviceUp 3.
        waitUntil("the values read back", 5000, () -> info().rightVoice == 1 && right.getProgress() == 1
                && info().isAuto && !info().sayEnhance && info().isDeviceDown == 2 && info().isDeviceUp == 3);
        // SPI mode was not touched on the aid, so the read back keeps 2.
        assertEquals(2, info().spiMode);
    }

    @Test
    public void settingsShowTheAidsMacAndCpuIds() throws Exception {
        // pair() goes through the hint and add screens, taps the scanned aid and returns the
        // intent that started the home page.
        open(HomePageActivity.class, pair());
        waitUntil("the CPU ids (0x4A) the service asks for", 10000,
                () -> info().getLeftCpuId() != null && info().getRightCpuId() != null);
        HomeActivity control = open(HomeActivity.class, new Intent());
        control.findViewById(R.id.meBtn).performClick();
        // Settings is opened from the intent the control screen started, as the system would.
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(control).getNextStartedActivity());
        settings.findViewById(R.id.userInfoRow).performClick();
        assertEquals(UserInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.deviceDetailRow).performClick();
        ActivityController<DeviceConfigurationActivity> opened =
                Robolectric.buildActivity(DeviceConfigurationActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        DeviceConfigurationActivity details = opened.get();

        assertEquals(device.classicMac, text(details, R.id.left_mac_text)); // role 2: this is the left ear
        assertEquals(device.assistantMac, text(details, R.id.right_mac_text));
        assertEquals(ByteUtil.bytesToHex(device.cpuId[0]), text(details, R.id.left_cpu_id_text));
        assertEquals(ByteUtil.bytesToHex(device.cpuId[1]), text(details, R.id.right_cpu_id_text));

        details.findViewById(R.id.backBtn).performClick();
        opened.pause().stop().destroy();
        // Once backed out and destroyed the details screen must have left EventBus; stopHost's
        // sweep would otherwise hide a screen that stays registered.
        assertFalse(EventBus.getDefault().isRegistered(details));
    }

    /**
     * Casts the found view to TextView, so an id naming another kind of view fails the test with a
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the start from the screen's own shadow, so only a screen started through that activity
     * counts.
     */
    private static void assertOpens(Activity from, int button, Class<? extends Activity> screen) {
        from.findViewById(button).performClick();
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
