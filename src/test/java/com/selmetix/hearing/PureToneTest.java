package com.selmetix.hearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestSRActivity;
import com.selmetix.ui.airpod.listentest.ListenTestSoudActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/**
 * The pure-tone rule: "heard" lowers the tone 10 dB (not below the aid's lowest level); a level
 * heard twice in a row is the band's result, stored 5 dB below it; 1000 Hz is tested again last.
 */
public class PureToneTest extends HearingTestBase {

    @Test
    public void thresholdIsTheLevelHeardTwiceLessFiveDb() throws Exception {
        connect();
        int from = aid.received.size();
        ListenTestSoudActivity soud = open(ListenTestSoudActivity.class, new Intent()
                .putExtra("SOUD_EAR_STATE", 2).putExtra("SOUD_OLD_EAR_STATE", 2).putExtra("SOUD_EAR_TEST_COUNT", 3));
        // This ear hears 4000 Hz from 45 dB and everything else at any level the aid plays.
        listen(soud, 2, new int[]{0, 0, 0, 0, 0, 45, 0}, 90000);
        follow(ListenTestSRActivity.class);

        // Band 5 (4000 Hz) is heard twice at 45 dB, so it is stored as 40. The other bands end at
        // the aid's lowest level, less 5.
        assertArrayEquals(new byte[]{15, 15, 20, 25, 30, 40, 15}, deviceInfo().rightChunSoundInfo.sound);
        List<byte[]> tones = tones(from);
        // 1000 Hz starts at 40 dB; "heard" there brings the next tone to 30 dB.
        assertArrayEquals(new byte[]{2, 3, 40, 0}, content(tones.get(0)));
        assertArrayEquals(new byte[]{2, 3, 30, 0}, content(tones.get(1)));
        // 4000 Hz: heard at 45 dB, then 35 and 40 dB are not, and 45 dB heard again ends the band.
        StringBuilder levels = new StringBuilder();
        for (byte[] tone : tones) {
            // Frame byte 4 is the band, and band 5 is 4000 Hz here. Byte 5 is the level played.
            if (tone[4] == 5) {
                levels.append(tone[5]).append(' ');
            }
        }
        assertEquals("35 40 45 35 40 45 ", levels.toString());
    }

    /** Away for over 2 s while the first tone waits after the hint: back and resumed, the test goes on. */
    @Test
    public void testGoesOnAfterLeavingBeforeTheFirstTone() throws Exception {
        connect();
        int from = aid.received.size();
        ActivityController<ListenTestSoudActivity> soud = Robolectric.buildActivity(ListenTestSoudActivity.class,
                new Intent().putExtra("SOUD_EAR_STATE", 2).putExtra("SOUD_EAR_TEST_COUNT", 3)).setup();
        // Advances the main looper past the hint, so the first tone is waiting when the screen is
        // left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HINT_MS));
        soud.pause().stop();
        // Wall-clock time, keeping the absence over the 2 s this test is about.
        Thread.sleep(2300);
        settle();
        soud.restart().resume();
        settle();
        click(soud.get(), R.id.pause_view);
        waitUntil("the first tone", 5000, () -> tones(from).size() > 0);
        assertTrue(soud.get().findViewById(R.id.listenBtn).isShown());
        click(soud.get(), R.id.soudBtn); // paused: its tones stop with this test
    }

    /**
     * Bytes 3 to 6 of a tone frame: ear, band, level and a last byte. Bytes 0 to 2 are the AA, LEN
     * and command head.
     */
    static byte[] content(byte[] frame) {
        return new byte[]{frame[3], frame[4], frame[5], frame[6]};
    }
}
