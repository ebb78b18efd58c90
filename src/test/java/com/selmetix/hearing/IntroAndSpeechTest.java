package com.selmetix.hearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestCheckActivity;
import com.selmetix.ui.airpod.listentest.ListenTestChoseActivity;
import com.selmetix.ui.airpod.listentest.ListenTestMyReportActivity;
import com.selmetix.ui.airpod.listentest.ListenTestSpeechActivity;
import com.selmetix.ui.ble.BluetoothService;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** Job 21 (the intro video, then on to the test) and job 22 (the speech check). */
public class IntroAndSpeechTest extends HearingTestBase {

    @Test
    public void introVideoPlaysThenTheTestStarts() throws Exception {
        connect();
        ListenTestMyReportActivity intro = open(ListenTestMyReportActivity.class, new Intent());
        ShadowVideoView video = shadowOf((VideoView) intro.findViewById(R.id.videoView));
        waitUntil("the video address", 5000, () -> video.getVideoURIString() != null);
        assertTrue(video.getVideoURIString(), video.getVideoURIString().endsWith("intro_en.mp4"));
        click(intro, R.id.playBtnLay);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, intro.findViewById(R.id.skipBtn).getVisibility());
        click(intro, R.id.playBtn);
        follow(ListenTestChoseActivity.class);
    }

    @Test
    public void speechCheckMovesOnWhenTheAidTakesTheFitting() throws Exception {
        connect();
        ListenTestSpeechActivity speech = open(ListenTestSpeechActivity.class, new Intent());
        click(speech, R.id.checkBtn);
        byte[] fitting = new byte[1 + 28 * 4];
        fitting[0] = 2;
        for (int i = 1; i < fitting.length; i += 4) {
            fitting[i] = (byte) (20 + i / 4);
        }
        BluetoothService.sendData(new InstructionEntity((byte) 0x41, fitting).getBuffer());
        follow(ListenTestCheckActivity.class);
        assertEquals(1, aid.fittingTimes[1]);
    }
}
