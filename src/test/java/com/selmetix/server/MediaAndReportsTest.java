/*
 * Drives the app's server-facing screens under Robolectric against the API server that
 * ServerTestBase starts for each test. Covered are the welcome dialog's agreement links, the home
 * screen's update popup and guidance video, uploading and listing hearing reports, and the intro
 * video screen. Each test opens activities, polls the main looper with waitUntil, and checks the
 * intents that were started. The report tests share the fixed threshold arrays and reportJson, and
 * AidLink captures the Bluetooth frames posted on EventBus so a test can answer them as the aid
 * would.
 */
package com.selmetix.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.ReportUploadTool;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestCheckActivity;
import com.selmetix.ui.airpod.listentest.ListenTestChoseActivity;
import com.selmetix.ui.airpod.listentest.ListenTestMyReportActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReportActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReportListActivity;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.PlayVideoFullScreenActivity;
import com.selmetix.ui.other.WebActivity;
import com.selmetix.ui.other.WelcomeActivity;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.vo.ReportBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Agreement pages, version check, guidance video, report upload, report list and intro video. */
public class MediaAndReportsTest extends ServerTestBase {
    /**
     * Seven thresholds per ear, one per tone in the report. The upload test expects averages of
     * 37.5 and 47.5. These equal the mean of the four middle entries, (30+35+40+45)/4 and
     * (40+45+50+55)/4.
     */
    static final byte[] LEFT = {20, 25, 30, 35, 40, 45, 50}, RIGHT = {30, 35, 40, 45, 50, 55, 60};
    /**
     * These arrays are seven long because finishedReportIsUploaded copies 7 bytes into each device
     * buffer. reportJson reads only the first four, and the trailing zeros just fill the buffer.
     */
    static final byte[] COMFORT_LEFT = {90, 95, 100, 105, 0, 0, 0}, COMFORT_RIGHT = {92, 97, 102, 107, 0, 0, 0};

    /** Stands where the aid would: records the frames the app writes. */
    public static class AidLink {
        /**
         * The subscriber adds to this list and the test's wait reads it, so both lock the list
         * itself.
         */
        final List<byte[]> writes = new ArrayList<>();

        /**
         * Events only arrive after the instance is registered on the default EventBus. With the
         * default thread mode they are delivered on the thread that posts them.
         */
        @Subscribe
        public void onWrite(BluetoothEvent event) {
            // Only WRITE events are frames sent out to the aid; every other Bluetooth event is
            // ignored.
            if (event.getBluetoothType() == BluetoothType.WRITE) {
                synchronized (writes) {
                    writes.add(event.getBuffer());
                }
            }
        }
    }

    /** A report as the report screen writes it: tones 125..8000 Hz, discomfort 500..4000 Hz. */
    static String reportJson() {
        ReportBean report = new ReportBean();
        report.pureToneResult = new ArrayList<>();
        report.notPureToneResult = new ArrayList<>();
        // Seven tone results, taken from LEFT and RIGHT at the same index.
        for (int i = 0; i < 7; i++) {
            ReportBean.ReportResult tone = new ReportBean.ReportResult();
            tone.left = LEFT[i];
            tone.right = RIGHT[i];
            report.pureToneResult.add(tone);
        }
        // Only four discomfort frequencies exist (500..4000 Hz), so the last three entries of the
        // comfort arrays stay unused.
        for (int i = 0; i < 4; i++) {
            ReportBean.ReportResult comfort = new ReportBean.ReportResult();
            comfort.left = COMFORT_LEFT[i];
            comfort.right = COMFORT_RIGHT[i];
            report.notPureToneResult.add(comfort);
        }
        // checkListAndReopen expects the list row to show these two values through
        // screens_report_row.
        report.pureToneLeft = 37;
        report.pureToneRight = 47;
        // reportAddedWhileOneIsUploadingIsUploadedToo swaps this time of day to make a second,
        // distinct report.
        report.localTime = "2026-08-01 10:00:00";
        return new Gson().toJson(report);
    }

    /** Opens the list, waits for its one row, checks it and taps it to reopen the report. */
    static void checkListAndReopen(Intent listIntent) throws InterruptedException {
        // The list fills in asynchronously, from the server for a signed-in Chinese user and from
        // saved reports otherwise, so the check must wait.
        ListenTestReportListActivity list = open(ListenTestReportListActivity.class, listIntent);
        ListView rows = list.findViewById(R.id.listView);
        waitUntil("the report list", () -> rows.getVisibility() == View.VISIBLE && rows.getCount() == 1);
        // Row 0 is built fresh from the adapter so its text can be read.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(list.getString(R.string.screens_report_row, 37, 47),
                ((TextView) row.findViewById(R.id.reportValueText)).getText().toString());

        // Tapping the row must start the report screen with the REPORT_LIST marker. It must also
        // pass the tone arrays, which round-trip LEFT and RIGHT from reportJson.
        rows.performItemClick(row, 0, 0);
        Intent report = started(ListenTestReportActivity.class);
        assertEquals("REPORT_LIST", report.getStringExtra("REPORT_LIST"));
        assertArrayEquals(LEFT, report.getByteArrayExtra("SOUD_LEFT"));
        assertArrayEquals(RIGHT, report.getByteArrayExtra("SOUD_RIGHT"));
    }

    /**
     * Setting up WelcomeActivity shows the protocol dialog. Each clickable span in its message
     * must start WebActivity, and that page's title and loaded URL must match the extras in the
     * intent.
     */
    @Test
    @Config(qualifiers = "zh")
    public void agreementLinksOpenTheirPages() {
        Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.protocol_dialog_layout_message);
        Spanned text = (Spanned) message.getText();
        Set<String> titles = new HashSet<>();
        // started() consumes each span's intent, so the next iteration checks the next started
        // screen.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(message);
            Intent intent = started(WebActivity.class);
            WebActivity page = open(WebActivity.class, intent);
            String title = ((TextView) page.findViewById(R.id.webTitleText)).getText().toString();
            assertEquals(intent.getStringExtra("WEB_TITLE_KEY"), title);
            assertEquals(intent.getStringExtra("WEB_CONNECT_KEY"),
                    shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
            titles.add(title);
        }
        // A set makes the span order irrelevant, but both agreement titles must still appear.
        Set<String> expected = new HashSet<>();
        expected.add(message.getContext().getString(R.string.loc_xieyi));
        expected.add(message.getContext().getString(R.string.loc_yinsi));
        assertEquals(expected, titles);
    }

    @Test
    public void newerAppVersionShowsTheUpdatePopup() throws Exception {
        // 99.0.0 is above the app's version, so the popup is expected.
        api.setAppVersion("99.0.0", true);
        // Window focus is delivered after setup; both popup tests do this before waiting.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, new Intent())
                .setup().windowFocusChanged(true).get();
        // The popup appears only after the server replies, so the test polls the application's
        // latest popup window.
        waitUntil("the update popup", () -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        assertEquals(View.VISIBLE, home.findViewById(R.id.mask_view).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.update_btn).performClick();
        // The update button opens an https page through an ACTION_VIEW intent.
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https", page.getData().getScheme());
    }

    /**
     * 2.0 has fewer parts than 1.0.0, but its first part, 2, beats 1, so the popup still shows.
     */
    @Test
    public void versionWithFewerPartsIsComparedPartByPart() throws Exception {
        api.setAppVersion("2.0", true); // the app is 1.0.0
        Robolectric.buildActivity(HomePageActivity.class, new Intent()).setup().windowFocusChanged(true);
        waitUntil("the update popup", () -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
    }

    @Test
    @Config(qualifiers = "zh")
    public void guidanceVideoComesFromTheServer() throws Exception {
        HomePageActivity home = open(HomePageActivity.class, new Intent());
        // A one-element array lets the lambda hand the started intent back to the test.
        Intent[] next = new Intent[1];
        // The tap is retried on each poll, since a tap that starts no screen returns null and the
        // loop keeps going.
        waitUntil("the guidance video", () -> {
            home.findViewById(R.id.hp_guidance).performClick();
            next[0] = shadowOf(home).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(PlayVideoFullScreenActivity.class.getName(), next[0].getComponent().getClassName());
        String uri = next[0].getStringExtra("uriString");
        // The video URI must be served by the test server.
        assertTrue(uri, uri.startsWith(api.baseUrl()));

        PlayVideoFullScreenActivity player = open(PlayVideoFullScreenActivity.class, next[0]);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.fullVideoView));
        assertEquals(uri, video.getVideoURIString());
        // The player starts the video as soon as the screen opens.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    @Config(qualifiers = "zh")
    public void finishedReportIsUploaded() throws Exception {
        signIn("13800138000");
        DeviceInfo device = DataApplication.getInstance().deviceInfo;
        // These device fields are what the report screen reads as the state of a finished check on
        // a connected aid.
        device.isConnected = true;
        device.isBoublecheck = false;
        device.isListenCheckState = 1;
        System.arraycopy(LEFT, 0, device.leftChunSoundInfo.sound, 0, 7);
        System.arraycopy(RIGHT, 0, device.rightChunSoundInfo.sound, 0, 7);
        System.arraycopy(COMFORT_LEFT, 0, device.leftComfortSoundInfo.sound, 0, 7);
        System.arraycopy(COMFORT_RIGHT, 0, device.rightComfortSoundInfo.sound, 0, 7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListenTestReportActivity.class)
                .putExtra("SOUD_LEFT", LEFT).putExtra("SOUD_RIGHT", RIGHT)
                .putExtra("COMFORT_LEFT", COMFORT_LEFT).putExtra("COMFORT_RIGHT", COMFORT_RIGHT);
        // The subscriber is registered before the tap so the first write is not missed.
        // Unregistering in finally keeps a failed test from leaving it on the shared bus.
        AidLink aid = new AidLink();
        EventBus.getDefault().register(aid);
        try {
            ListenTestReportActivity report = open(ListenTestReportActivity.class, intent);
            report.findViewById(R.id.nextBtn).performClick();
            // The app writes the left ear's fitting (0x41) after its 10 s wait; the aid confirms it.
            waitUntil("the fitting write", 20000, () -> {
                synchronized (aid.writes) {
                    return !aid.writes.isEmpty();
                }
            });
            assertEquals(0x41, aid.writes.get(0)[2]);
            // Posting CMD_SET_DEVICE_CHECK with payload 1 plays the aid's confirmation. Only after
            // it does the upload happen and the check screen start.
            EventBus.getDefault().post(new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_CHECK, new byte[]{1}));
            waitUntil("the report upload", () -> api.reports("13800138000").size() == 1);
            started(ListenTestCheckActivity.class);
        } finally {
            EventBus.getDefault().unregister(aid);
        }
        // The stored upload is parsed back into a ReportBean. The averages are compared exactly,
        // with a delta of 0.
        ReportBean uploaded = new Gson().fromJson(api.reports("13800138000").get(0), ReportBean.class);
        assertEquals(37.5f, uploaded.pureToneLeft, 0f);
        assertEquals(47.5f, uploaded.pureToneRight, 0f);
        assertEquals(7, uploaded.pureToneResult.size());
        // The last tone and the fourth discomfort value must survive the upload unchanged.
        assertEquals(RIGHT[6], uploaded.pureToneResult.get(6).right, 0f);
        assertEquals(COMFORT_RIGHT[3], uploaded.notPureToneResult.get(3).right, 0f);
    }

    @Test
    @Config(qualifiers = "zh")
    public void reportListComesFromTheServerInChina() throws Exception {
        signIn("13800138000");
        // The report is queued on the ReportUploadTool singleton, which uploads it in the
        // background, so the test polls the server's stored reports.
        ReportUploadTool.getInstance().addReportReuestStr(reportJson());
        waitUntil("the report upload", () -> api.reports("13800138000").size() == 1);

        HomePageActivity home = open(HomePageActivity.class, new Intent());
        home.findViewById(R.id.tv_listen_report_btn).performClick();
        checkListAndReopen(started(ListenTestReportListActivity.class));
    }

    @Test
    @Config(qualifiers = "zh")
    public void reportAddedWhileOneIsUploadingIsUploadedToo() throws Exception {
        signIn("13800138000");
        // The two reports differ only in their time, so the final equality also checks upload
        // order.
        String first = reportJson(), second = reportJson().replace("10:00:00", "11:00:00");
        ReportUploadTool.getInstance().addReportReuestStr(first);
        Thread.sleep(1000); // posted; its reply waits for the main looper
        ReportUploadTool.getInstance().addReportReuestStr(second);
        // The wait uses >= 2 so that an extra upload fails the exact list check below rather than
        // timing out.
        waitUntil("both uploads", 20000, () -> api.reports("13800138000").size() >= 2);
        assertEquals(List.of(first, second), api.reports("13800138000"));
    }

    @Test
    public void reportListShowsSavedReportsOutsideChina() throws Exception {
        // There is no sign-in and no zh qualifier, so the list is read from saved reports and
        // opened with an empty intent.
        ReportUploadTool.getInstance().addReportReuestStr(reportJson());
        checkListAndReopen(new Intent());
    }

    @Test
    @Config(qualifiers = "zh")
    public void introVideoPlaysOrIsSkipped() throws Exception {
        ListenTestMyReportActivity intro = open(ListenTestMyReportActivity.class, new Intent());
        // The intro screen's loading dialog closes once the video request is answered.
        waitForReply();
        ShadowVideoView video = shadowOf((VideoView) intro.findViewById(R.id.videoView));
        assertTrue(String.valueOf(video.getVideoURIString()), video.getVideoURIString().startsWith(api.baseUrl()));

        // The play button starts the video and hides the play overlay.
        intro.findViewById(R.id.playBtnLay).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, intro.findViewById(R.id.playViewLay).getVisibility());

        // Skip leads on to the test choice screen.
        intro.findViewById(R.id.skipBtn).performClick();
        started(ListenTestChoseActivity.class);
    }
}
