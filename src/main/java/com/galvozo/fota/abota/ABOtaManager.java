/*
 * Adapts OtaManager so outgoing OTA bytes go to a caller-supplied listener, and exposes its
 * runDataSend step as nextRun.
 */
package com.galvozo.fota.abota;

import com.galvozo.fota.manager.OtaManager;

public class ABOtaManager extends OtaManager {
    /**
     * Kept here as the subtype so btSendData can call sendOtaData.
     */
    private final EventListener eventListener;

    public ABOtaManager(EventListener eventListener) {
        super(eventListener);
        this.eventListener = eventListener;
    }

    @Override
    protected void btSendData(byte[] data) {
        eventListener.sendOtaData(data);
    }

    public void nextRun() {
        runDataSend();
    }

    public interface EventListener extends OtaManager.EventListener {
        void sendOtaData(byte[] data);
    }
}
