/*
 * Robolectric tests of the launch flow, started from the package's launcher intent on
 * WelcomeActivity. Under the zh qualifier an agreement dialog appears. Accepting it stores a flag,
 * and the splash timer then opens DeviceTypeChooseActivity, where the aid button records IS_AID as
 * 1 and starts LoginActivity. Cancelling finishes the welcome screen. Without the qualifier no
 * dialog appears, and the timer leads to ConnectBleHintActivity.
 */
package com.selmetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.selmetix.data.DataApplication;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.ble.ConnectBleHintActivity;
import com.selmetix.ui.other.DeviceTypeChooseActivity;
import com.selmetix.ui.other.WelcomeActivity;
import com.selmetix.ui.settings.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Launch and choosing the device type. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static Intent launcher() {
        // The package manager resolves the launcher activity, so the tests start the same entry
        // intent a user would, and fail at once if there is none.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selmetix.ui");
        assertNotNull(intent);
        return intent;
    }

    /** Waits for the splash timer (a real-time Timer) and returns the screen it opened. */
    static Intent nextScreen(long timeoutMs) throws InterruptedException {
        DataApplication app = DataApplication.getInstance();
        long end = System.currentTimeMillis() + timeoutMs;
        // The splash uses a real Timer that the looper clock cannot advance, so this polls in
        // wall-clock time. Each pass idles the main looper so tasks the timer posted can run, then
        // sleeps 100 ms; with 6000 ms that is about 60 passes before null is returned.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLaunchAsksForTheAgreementThenOffersTheDeviceTypes() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.protocol_dialog_layout_done).performClick();
        // The false default means a missing entry fails the assertion, so the flag must really
        // have been written by the click.
        assertTrue(SharedPrefsUtil.getValue(welcome, "IS_USER_DIRECT_NOT_COMPLETE", false));

        Intent next = nextScreen(6000);
        assertEquals(DeviceTypeChooseActivity.class.getName(), next.getComponent().getClassName());

        // The intent taken from the splash builds the next activity, so that activity sees the
        // same component and extras.
        DeviceTypeChooseActivity choose = Robolectric.buildActivity(DeviceTypeChooseActivity.class, next).setup().get();
        choose.findViewById(R.id.chooseAidBtn).performClick();
        assertEquals(1, SharedPrefsUtil.getValue(choose, "IS_AID", 0));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "zh")
    public void cancellingTheAgreementQuits() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.protocol_dialog_layout_cancel).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void englishLaunchGoesStraightToConnecting() throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup();
        // No dialog should exist in the default locale, so the latest-dialog lookup stays null.
        assertEquals(null, ShadowDialog.getLatestDialog());
        Intent next = nextScreen(6000);
        assertEquals(ConnectBleHintActivity.class.getName(), next.getComponent().getClassName());
    }
}
