/*
 * Plays video only while holding audio focus. start requests gain focus, and only when the request
 * is granted at once does it start playback and notify the listener; pause always pauses and
 * notifies. Focus changes feed back into these same two methods, so regained focus restarts
 * playback and a transient loss pauses it.
 */
package com.selmetix.widget;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import com.selmetix.data.DataApplication;

public class CustomVideoView extends VideoView implements AudioManager.OnAudioFocusChangeListener {
    private PlayPauseListener mListener;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private AudioAttributes playbackAttributes;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null) mListener.onPause();
    }

    @Override
    public void start() {
        //音频焦点
        audioManager = (AudioManager) DataApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(CustomVideoView.this)
                        .build();
        Object focusLock = new Object();


        int res = audioManager.requestAudioFocus(focusRequest);
        Log.d("TAG", "res: " + res);
        synchronized (focusLock) {
            // Any other result, failed or delayed, leaves the video stopped and the listener
            // uninformed.
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                super.start();
                if (mListener != null) mListener.onPlay();
            }
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("focusChange", "focusChange: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                //重新获得焦点, 开始播放
                start();
                break;
            // Only transient loss pauses; permanent loss and may-duck changes are not handled
            // here.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //调用pause()方法, 暂停播放
                pause();
                break;
        }
    }

    public interface PlayPauseListener {
        public void onPlay();

        public void onPause();
    }
}
