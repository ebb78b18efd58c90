/*
 * Wraps an ABOtaManager and relays its callbacks: outgoing command bytes go to the SendCallback,
 * and status, version, TWS and channel events go to the EventListener. Every other public call is
 * passed straight to the manager. Both setters should be called before any command is sent,
 * because the relays use the fields without a null check.
 */
package com.galvozo.fota.abota;

import com.galvozo.fota.manager.OtaManager;

/**
 * Front of one firmware update (protocol in OtaManager): the screen gives the image, gets the
 * status callbacks and sends each command to the device through its SendCallback.
 */
public class ABOta {

    public interface EventListener extends OtaManager.EventListener {
    }

    public interface SendCallback {
        void sendData(byte[] data);
    }

    private EventListener eventListener;
    private SendCallback sendCallback;
    private final ABOtaManager manager;

    public ABOta() {
        manager = new ABOtaManager(new ABOtaManager.EventListener() {
            @Override
            public void sendOtaData(byte[] data) {
                // sendCallback is read when each command goes out, not at construction, so it may
                // be set after the constructor but must be set before the first send.
                sendCallback.sendData(data);
            }

            @Override
            public void onStatusChanged(int status, int value) {
                // eventListener is likewise read on each event, so it must be set before the
                // device can reply.
                eventListener.onStatusChanged(status, value);
            }

            @Override
            public void onReceiveTwsInfo(boolean isTws, boolean isPaired) {
                eventListener.onReceiveTwsInfo(isTws, isPaired);
            }

            @Override
            public void onReceiveVersion(int version) {
                eventListener.onReceiveVersion(version);
            }

            @Override
            public void onReceiveChannel(boolean isLeft) {
                eventListener.onReceiveChannel(isLeft);
            }
        });
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setSendCallback(SendCallback sendCallback) {
        this.sendCallback = sendCallback;
    }

    public void setOtaData(byte[] data) {
        manager.setOtaData(data);
    }

    public void prepareToUpdate() {
        manager.prepareToUpdate();
    }

    public void startOTA() {
        manager.startOTA();
    }

    public boolean isUpdating() {
        return manager.isUpdating();
    }

    /**
     * Feed each notification received from the device here; the manager parses it and answers
     * through the relays.
     */
    public void handleData(byte[] data) {
        manager.handleData(data);
    }

    /** After each completed ff15 write. */
    public void nextRun() {
        manager.nextRun();
    }

    public void release() {
        manager.release();
    }
}
