/*
 * One test, run in the Chinese locale so the report goes to the server: it signs in, connects the
 * aid, picks the hospital audiogram and enters both ears by tapping the chart, records discomfort
 * levels for each ear, then follows the report to the fitting screen and checks both ears were
 * fitted and the report uploaded with the entered values. It ends on the home page started with
 * testComplete, with a dialog showing.
 */
package com.selmetix.hearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestAllOkActivity;
import com.selmetix.ui.airpod.listentest.ListenTestCheckActivity;
import com.selmetix.ui.airpod.listentest.ListenTestChoseActivity;
import com.selmetix.ui.airpod.listentest.ListenTestHospitalActivity;
import com.selmetix.ui.airpod.listentest.ListenTestNSRActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReportActivity;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.vo.ReportBean;
import com.selmetix.widget.SingleTapLineChart;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Choosing the test and (in China) a hospital audiogram entered on the chart, then the report and its upload. */
public class HospitalTest extends HearingTestBase {
    /**
     * Hearing levels in dB for the chart's seven bands, the left ear's entered second.
     */
    static final byte[] LEFT = {20, 25, 30, 35, 40, 45, 50}, RIGHT = {30, 35, 40, 45, 50, 55, 60};

    /** A finger tap on the chart at a band (0..6) and level (dB). */
    static void tap(SingleTapLineChart chart, int band, int db) {
        // The plot area starts 36 dp from the left and 24 dp from the top, ends 16 dp from the
        // right and 12 dp from the bottom; seven bands span six gaps and 0..120 dB runs downward.
        // Example at density 1 and width 1000: band 3 gives x = 36 + 3 × 948 / 6 = 510.
        float d = chart.getResources().getDisplayMetrics().density;
        float left = 36 * d, top = 24 * d;
        float x = left + band * (chart.getWidth() - left - 16 * d) / 6;
        float y = top + db / 120f * (chart.getHeight() - top - 12 * d);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a single tap rather than a drag.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    @Config(qualifiers = "zh")
    public void hospitalAudiogramIsFittedAndUploaded() throws Exception {
        signIn("13800138000");
        connect();
        ListenTestChoseActivity chose = open(ListenTestChoseActivity.class, new Intent());
        click(chose, R.id.choseHospitalBtn);
        ListenTestHospitalActivity hospital = follow(ListenTestHospitalActivity.class);
        SingleTapLineChart chart = hospital.findViewById(R.id.test_lineChart);
        // A non-zero width shows layout has run, so the computed points fall inside the chart.
        assertTrue(chart.getWidth() > 0);
        // The chart starts on the right ear; the leftLay click below switches it to the left.
        for (int band = 0; band < 7; band++) {
            tap(chart, band, RIGHT[band]);
        }
        click(hospital, R.id.leftLay);
        for (int band = 0; band < 7; band++) {
            tap(chart, band, LEFT[band]);
        }
        assertTrue(((TextView) hospital.findViewById(R.id.soundLeftText)).getText().toString().endsWith(":37dB"));
        click(hospital, R.id.nextBtn);
        // The stored bytes equal the arrays exactly, so every tap landed on its intended level.
        assertArrayEquals(LEFT, deviceInfo().leftChunSoundInfo.sound);
        assertArrayEquals(RIGHT, deviceInfo().rightChunSoundInfo.sound);

        // Ear 2 is recorded first, then ear 1; the upload check below finds ear 1's first level,
        // 90, under left and ear 2's last, 110, under right.
        discomfort(2, 95, 100, 105, 110);
        click(follow(ListenTestNSRActivity.class), R.id.listenTestNextBtn);
        discomfort(1, 90, 95, 100, 105);
        click(follow(ListenTestNSRActivity.class), R.id.listenTestNextBtn);
        click(follow(ListenTestAllOkActivity.class), R.id.allOkReportBtn);

        ListenTestReportActivity report = follow(ListenTestReportActivity.class);
        click(report, R.id.nextBtn);
        // Follows with a longer timeout because this screen comes only after the aid has been
        // fitted, checked by one fitting on each ear.
        ListenTestCheckActivity check = follow(ListenTestCheckActivity.class, 25000);
        assertEquals(1, aid.fittingTimes[0]);
        assertEquals(1, aid.fittingTimes[1]);
        waitUntil("the report upload", 10000, () -> api.reports("13800138000").size() == 1);
        ReportBean uploaded = new Gson().fromJson(api.reports("13800138000").get(0), ReportBean.class);
        // RIGHT[6] is 60, so the last band of the right ear arrives unchanged in the uploaded
        // report.
        assertEquals(RIGHT[6], uploaded.pureToneResult.get(6).right, 0f);
        assertEquals(90f, uploaded.notPureToneResult.get(0).left, 0f);
        assertEquals(110f, uploaded.notPureToneResult.get(3).right, 0f);

        click(check, R.id.checkDoneBtn);
        HomePageActivity home = follow(HomePageActivity.class);
        // The home page must be reached with testComplete set and a dialog already showing.
        assertTrue(home.getIntent().getBooleanExtra("testComplete", false));
        Dialog remotePrompt = ShadowDialog.getLatestDialog();
        assertTrue(remotePrompt.isShowing());
    }
}
