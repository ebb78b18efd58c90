/*
 * Reopens a saved hearing report and checks the hearing-aid fitting written from it. reportJson
 * serializes seven thresholds and four comfort levels per ear as a ReportBean. The first test
 * feeds that JSON through ReportUploadTool and picks the only row in the report list. It then
 * presses next, confirms the closing dialog and expects the right ear's fitting to match
 * AudGraphWdrc's conversion of the same numbers. The second test decodes the left ear's 0x41 frame
 * with parameters() and checks its framing. The third checks that comfort arrays trimmed to four
 * entries fit like the full ones.
 */
package com.selmetix.hearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.raldevo.graph.wdrc.AudGraphWdrc;
import com.selmetix.tools.ReportUploadTool;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestReportActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReportListActivity;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.vo.ReportBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** A saved report reopened and written to the aid again, and the fitting frame. */
public class ReportListTest extends HearingTestBase {
    /**
     * Seven thresholds per ear, one per band. These go in as the SOUD_LEFT and SOUD_RIGHT extras
     * here and in IntroAndSpeechTest.
     */
    static final byte[] LEFT = {20, 25, 30, 35, 40, 45, 50}, RIGHT = {30, 35, 40, 45, 50, 55, 60};
    /**
     * Only the first four comfort entries are non-zero. reportJson copies just those four, and the
     * four-point test relies on the trailing zeros.
     */
    static final byte[] COMFORT_LEFT = {90, 95, 100, 105, 0, 0, 0}, COMFORT_RIGHT = {92, 97, 102, 107, 0, 0, 0};

    /**
     * One ReportResult per band holds both ears' thresholds. Comfort results are added only for
     * indices 0 to 3, matching the non-zero part of the comfort arrays.
     */
    static String reportJson() {
        ReportBean report = new ReportBean();
        report.pureToneResult = new ArrayList<>();
        report.notPureToneResult = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            ReportBean.ReportResult tone = new ReportBean.ReportResult();
            tone.left = LEFT[i];
            tone.right = RIGHT[i];
            report.pureToneResult.add(tone);
            if (i < 4) {
                ReportBean.ReportResult comfort = new ReportBean.ReportResult();
                comfort.left = COMFORT_LEFT[i];
                comfort.right = COMFORT_RIGHT[i];
                report.notPureToneResult.add(comfort);
            }
        }
        return new Gson().toJson(report);
    }

    /** The parameters a 0x41 frame carries: ear, then 28 ints low byte first. */
    static int[] parameters(byte[] frame) {
        int[] params = new int[28];
        for (int i = 0; i < 28; i++) {
            int j = 4 + i * 4;
            // Parameter i starts at byte 4 + 4i, after the 0xAA, LEN, 0x41 and ear bytes. The low
            // three bytes are masked so they cannot sign-extend. The top byte is shifted unmasked,
            // so its sign becomes the int's. For example, bytes A6 00 00 00 give 166, where an
            // unmasked A6 would give -90.
            params[i] = (frame[j] & 0xFF) | (frame[j + 1] & 0xFF) << 8 | (frame[j + 2] & 0xFF) << 16 | frame[j + 3] << 24;
        }
        return params;
    }

    @Test
    public void savedReportIsReopenedAndWrittenAgain() throws Exception {
        connect();
        // The report JSON is added before the list opens. The wait below expects it to be the
        // list's only row.
        ReportUploadTool.getInstance().addReportReuestStr(reportJson());
        ListenTestReportListActivity list = open(ListenTestReportListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.listView);
        waitUntil("the report list", 5000, () -> rows.getVisibility() == View.VISIBLE && rows.getCount() == 1);
        // performItemClick needs a row view. The adapter's view for position 0 is built here so
        // the list's click listener runs as it would on a tap.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

        ListenTestReportActivity report = follow(ListenTestReportActivity.class);
        click(report, R.id.nextBtn);
        waitUntil("the fitting of both ears", 5000, () -> aid.fittingTimes[0] >= 1 && aid.fittingTimes[1] >= 1);
        settle();
        // Once both ears are written a dialog must be showing. Its positive button is what leads
        // back to the home screen.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(HomePageActivity.class);

        int[] expected = new int[28];
        // The expected values come from running the same AudGraphWdrc conversion on the right-ear
        // constants. The test therefore checks that the reopened report passes its numbers through
        // unchanged, not the conversion itself.
        new AudGraphWdrc().AudGraph2WP(ints(RIGHT), ints(COMFORT_RIGHT), 0, expected);
        assertArrayEquals(expected, aid.fitting[1]);
    }

    @Test
    public void fittingFrameCarriesTheWdrcParametersPerEar() throws Exception {
        connect();
        int from = aid.received.size();
        ListenTestReportActivity report = open(ListenTestReportActivity.class, new Intent()
                .putExtra("REPORT_LIST", "REPORT_LIST").putExtra("SOUD_LEFT", LEFT).putExtra("SOUD_RIGHT", RIGHT)
                .putExtra("COMFORT_LEFT", COMFORT_LEFT).putExtra("COMFORT_RIGHT", COMFORT_RIGHT));
        click(report, R.id.nextBtn);
        waitUntil("the fitting of both ears", 5000, () -> aid.fittingTimes[0] >= 1 && aid.fittingTimes[1] >= 1);

        byte[] left = null;
        // Only frames received after this test opened the report are searched. If several left-ear
        // (ear byte 1) 0x41 frames arrive, the last one is kept.
        for (byte[] frame : aid.received.subList(from, aid.received.size())) {
            if (frame[2] == 0x41 && frame[3] == 1) {
                left = frame;
            }
        }
        // AA LEN 41, ear, 28 x 4 bytes, 00 55; LEN = content + 3.
        assertEquals(5 + 1 + 28 * 4, left.length);
        assertEquals((byte) 0xAA, left[0]);
        // LEN counts the ear byte, the 112 parameter bytes and 3 more, giving 116. That still fits
        // in a signed byte, so the cast keeps the value.
        assertEquals((byte) (1 + 28 * 4 + 3), left[1]);
        assertEquals(0x55, left[left.length - 1]);
        int[] params = parameters(left);
        // 1000 Hz, T 35, UCL 95 (JY-02): gain T/2, kneepoint, ratio x100 = 100 / (UCL - T), MPO UCL - 5.
        assertArrayEquals(new int[]{17, 32, 166, 90}, java.util.Arrays.copyOfRange(params, 12, 16));
        // Ties the bytes on the wire to what the stub recorded as the left ear's fitting.
        assertArrayEquals(params, aid.fitting[0]);
    }

    @Test
    public void fourPointComfortArraysAreFitted() throws Exception {
        connect();
        ListenTestReportActivity report = open(ListenTestReportActivity.class, new Intent()
                .putExtra("REPORT_LIST", "REPORT_LIST").putExtra("SOUD_LEFT", LEFT).putExtra("SOUD_RIGHT", RIGHT)
                .putExtra("COMFORT_LEFT", Arrays.copyOf(COMFORT_LEFT, 4)).putExtra("COMFORT_RIGHT", Arrays.copyOf(COMFORT_RIGHT, 4)));
        click(report, R.id.nextBtn);
        waitUntil("the fitting of both ears", 5000, () -> aid.fittingTimes[0] >= 1 && aid.fittingTimes[1] >= 1);
        int[] expected = new int[28];
        // The expected values use the seven-entry COMFORT_LEFT. The assertion holds only when the
        // four-entry extras are fitted as though padded with the zeros of the full array.
        new AudGraphWdrc().AudGraph2WP(ints(LEFT), ints(COMFORT_LEFT), 0, expected);
        assertArrayEquals(expected, aid.fitting[0]);
    }

    /**
     * Widens each byte with its sign. Every value in the threshold and comfort constants is below
     * 128, so none turns negative.
     */
    static int[] ints(byte[] b) {
        int[] v = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            v[i] = b[i];
        }
        return v;
    }
}
