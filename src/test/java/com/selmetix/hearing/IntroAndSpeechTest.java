/*
 * Checks two hearing-test screens in Robolectric. The first test loads the intro video and starts
 * it from the play layout. Its play button then leads to the test-choice screen. The second test
 * runs under the zh locale. A report screen, given the left and right thresholds and comfort
 * arrays, writes a fitting for each ear. The test keeps those parameter arrays and clears them on
 * the aid stub. It then requires the speech screen's check path to write the same arrays again.
 */
package com.selmetix.hearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestCheckActivity;
import com.selmetix.ui.airpod.listentest.ListenTestChoseActivity;
import com.selmetix.ui.airpod.listentest.ListenTestMyReportActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReportActivity;
import com.selmetix.ui.airpod.listentest.ListenTestSpeechActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

/** The intro video, then on to the test, and the speech check. */
public class IntroAndSpeechTest extends HearingTestBase {

    @Test
    public void introVideoPlaysThenTheTestStarts() throws Exception {
        connect();
        ListenTestMyReportActivity intro = open(ListenTestMyReportActivity.class, new Intent());
        ShadowVideoView video = shadowOf((VideoView) intro.findViewById(R.id.videoView));
        // The URI may not be set when the screen opens, so it is polled for up to 5 s; calling
        // endsWith before then could hit null.
        waitUntil("the video address", 5000, () -> video.getVideoURIString() != null);
        assertTrue(video.getVideoURIString(), video.getVideoURIString().endsWith("intro_en.mp4"));
        click(intro, R.id.playBtnLay);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, intro.findViewById(R.id.skipBtn).getVisibility());
        click(intro, R.id.playBtn);
        follow(ListenTestChoseActivity.class);
    }

    @Test
    @Config(qualifiers = "zh")
    public void speechCheckWritesTheSavedFittingAndMovesOn() throws Exception {
        signIn("13800138000");
        connect();
        ActivityController<ListenTestReportActivity> report = Robolectric.buildActivity(ListenTestReportActivity.class,
                new Intent().putExtra("REPORT_LIST", "REPORT_LIST")
                        .putExtra("SOUD_LEFT", ReportListTest.LEFT).putExtra("SOUD_RIGHT", ReportListTest.RIGHT)
                        .putExtra("COMFORT_LEFT", ReportListTest.COMFORT_LEFT)
                        .putExtra("COMFORT_RIGHT", ReportListTest.COMFORT_RIGHT)).setup();
        click(report.get(), R.id.nextBtn);
        waitUntil("the fitting of both ears", 5000, () -> aid.fittingTimes[0] >= 1 && aid.fittingTimes[1] >= 1);
        settle();
        report.destroy();
        // Keeps references to the rows the report screen wrote. The next line replaces the aid's
        // slots rather than these arrays, so they remain the expected values.
        int[][] saved = {aid.fitting[0], aid.fitting[1]};
        // Nulling both slots makes the later non-null wait prove that the check screen wrote fresh
        // parameters. Without it, the values left from the report screen would satisfy the wait.
        aid.fitting[0] = aid.fitting[1] = null;

        ListenTestSpeechActivity speech = open(ListenTestSpeechActivity.class, new Intent());
        click(speech, R.id.checkBtn);
        follow(ListenTestCheckActivity.class);
        waitUntil("the saved fitting of both ears", 5000, () -> aid.fitting[0] != null && aid.fitting[1] != null);
        assertArrayEquals(saved[0], aid.fitting[0]);
        assertArrayEquals(saved[1], aid.fitting[1]);
    }
}
