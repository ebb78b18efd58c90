/*
 * Walks the self test from the choice screen through both ears to the written fitting and the
 * saved report. The left ear is tested first, then the right, each with every tone heard and with
 * four discomfort levels. Without the zh locale, the report screen writes each ear's fitting once
 * by itself. It also stores the report under USERSAVEREPORT, and the check screen then returns
 * home with testComplete set. A second test requires that a 0x3C reply from the aid starts no
 * screen while the wear hint is showing. A third requires that a report screen recreated during
 * its pending write fits the right ear only once.
 */
package com.selmetix.hearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestAllOkActivity;
import com.selmetix.ui.airpod.listentest.ListenTestCheckActivity;
import com.selmetix.ui.airpod.listentest.ListenTestChoseActivity;
import com.selmetix.ui.airpod.listentest.ListenTestNSRActivity;
import com.selmetix.ui.airpod.listentest.ListenTestPureActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReadyActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReportActivity;
import com.selmetix.ui.airpod.listentest.ListenTestSRActivity;
import com.selmetix.ui.airpod.listentest.ListenTestSoudActivity;
import com.selmetix.ui.airpod.listentest.ListenTestVzjcActivity;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.vo.ReportBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Choosing the test and (outside China) the self test of both ears, through to the written fitting. */
public class SelfTestTest extends HearingTestBase {
    /** Hears every tone: each band ends at the aid's lowest level (JY-02), stored 5 dB below it. */
    static final int[] HEARS_ALL = new int[7];
    /**
     * Index 3 (25) is what the report later stores for the left ear. Halved by integer division to
     * 12, it is also the gain expected at parameter 12 of the left fitting.
     */
    static final byte[] LOWEST_MINUS_5 = {15, 15, 20, 25, 30, 25, 15};

    @Test
    public void selfTestOfBothEarsWritesTheFitting() throws Exception {
        aid.noiseDb = 35;
        connect();
        ListenTestChoseActivity chose = open(ListenTestChoseActivity.class, new Intent());
        click(chose, R.id.choseSelfTestBtn);
        // follow returns the screen that was started, so each click chains from one screen to the
        // next.
        click(follow(ListenTestReadyActivity.class), R.id.listenGotoBtn);
        follow(ListenTestVzjcActivity.class);
        click(follow(ListenTestPureActivity.class), R.id.leftTestLay);

        ListenTestSoudActivity soud = follow(ListenTestSoudActivity.class);
        // Ear code 1 is the left ear, as the left sound info checked next shows; code 2 is the
        // right ear.
        listen(soud, 1, HEARS_ALL, 60000);
        assertArrayEquals(LOWEST_MINUS_5, deviceInfo().leftChunSoundInfo.sound);
        click(follow(ListenTestSRActivity.class), R.id.listenTestNextBtn);
        discomfort(1, 90, 95, 100, 105);
        click(follow(ListenTestNSRActivity.class), R.id.listenTestNextBtn);

        soud = follow(ListenTestSoudActivity.class);
        listen(soud, 2, HEARS_ALL, 60000);
        click(follow(ListenTestSRActivity.class), R.id.listenTestNextBtn);
        discomfort(2, 85, 90, 95, 100);
        click(follow(ListenTestNSRActivity.class), R.id.listenTestNextBtn);
        click(follow(ListenTestAllOkActivity.class), R.id.allOkReportBtn);

        // Outside China the report writes the fitting by itself, left ear first, and keeps the report.
        ListenTestReportActivity report = follow(ListenTestReportActivity.class);
        // Each count must equal exactly 1. A repeated write would push a count to 2, and the wait
        // would then time out.
        waitUntil("both ears' fitting", 20000, () -> aid.fittingTimes[0] == 1 && aid.fittingTimes[1] == 1);
        settle();
        assertEquals(LOWEST_MINUS_5[3] / 2, aid.fitting[0][4 * 3]);
        // USERSAVEREPORT holds a JSON list of JSON strings. The list is parsed first, then its
        // single element is parsed as a ReportBean.
        ArrayList<?> saved = new Gson().fromJson(SharedPrefsUtil.getValue(report, "USERSAVEREPORT", ""), ArrayList.class);
        assertEquals(1, saved.size());
        ReportBean bean = new Gson().fromJson((String) saved.get(0), ReportBean.class);
        assertEquals(25f, bean.pureToneResult.get(3).left, 0f);
        // Band 3 of the right comfort results is the fourth level passed to discomfort(2, ...),
        // which is 100.
        assertEquals(100f, bean.notPureToneResult.get(3).right, 0f);

        click(report, R.id.nextBtn);
        click(follow(ListenTestCheckActivity.class), R.id.checkDoneBtn);
        HomePageActivity home = follow(HomePageActivity.class);
        assertTrue(home.getIntent().getBooleanExtra("testComplete", false));
    }

    /** The aid's "next" (0x3C, status 0) while the wear hint is up and the ear still out stays put. */
    @Test
    public void aidsNextWaitsForTheEarWhileTheWearHintIsUp() throws Exception {
        connect();
        aid.setWear(false, true);
        settle();
        ListenTestSRActivity sr = open(ListenTestSRActivity.class, new Intent().putExtra("SOUD_EAR_STATE", 1));
        click(sr, R.id.listenTestNextBtn);
        // The dialog raised on next is the wear hint that the test title refers to.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A paused tone's answer is the 0x3C the aid sends.
        BluetoothService.sendData(new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_SOUND, new byte[]{1, 3, 40, 1}).getBuffer());
        waitUntil("the aid's 0x3C", 5000, () -> aid.lastTone != null);
        settle();
        // A null next intent shows that the aid's 0x3C started no screen while the hint was up.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A report screen recreated (the phone turned) while its write waits writes the fitting once. */
    @Test
    public void recreatedReportWritesTheFittingOnce() throws Exception {
        connect();
        Robolectric.buildActivity(ListenTestReportActivity.class, new Intent()
                .putExtra("SOUD_LEFT", new byte[7]).putExtra("SOUD_RIGHT", new byte[7])
                .putExtra("COMFORT_LEFT", new byte[7]).putExtra("COMFORT_RIGHT", new byte[7])).setup().recreate();
        waitUntil("the fitting", 15000, () -> aid.fittingTimes[1] == 1);
        // The extra 1.5 s gives any second write time to reach the stub before the count is
        // checked again.
        Thread.sleep(1500);
        settle();
        assertEquals(1, aid.fittingTimes[1]);
    }
}
