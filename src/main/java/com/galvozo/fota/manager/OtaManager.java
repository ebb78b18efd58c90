package com.galvozo.fota.manager;

import java.util.zip.CRC32;

/**
 * Firmware update over the OTA service (app writes ff15, device notifies ff14). One write is one
 * command and one notification one reply; every write is at most 20 bytes, so it is never split.
 * Numbers are big-endian (high byte first).
 *
 * App to device:
 *   QUERY  01
 *   START  02 L3 L2 L1 L0 C3 C2 C1 C0    L = image length, C = CRC32 of the whole image
 *   DATA   03 S1 S0 d1..d16               S = packet number from 0; bytes S*16 .. S*16+15 of the
 *                                         image (the last packet may hold fewer)
 *   END    04
 * Device to app:
 *   QUERY reply  81 00 01 02 V1 V0 03 02 T P 04 02 H 00   (14 bytes) V = firmware version,
 *                T = 1 if TWS, P = 1 if the TWS pair is connected, H = channel flag (1 = left)
 *   START reply  82 SS                    SS 00 = accepted, else refused
 *   DATA reply   83 S1 S0 SS              S = the packet received, SS 00 = stored, else refused
 *   END reply    84 SS                    SS 00 = length and CRC32 match, else failed
 *
 * Status to the listener: QUERY reply -> version, TWS and channel callbacks, then 0 (ready);
 * START accepted -> 1; each stored packet -> 2 with the percent of the image sent (when it
 * changes); END ok -> 5. A refusal (SS != 00) gives 6 with SS; a DATA reply for another packet
 * gives 6 with -1. The next command goes out only when the device replied to the previous one
 * and its write completed (runDataSend(), called after each finished ff15 write), in either
 * order. Pause and continue (3, 4) are not used.
 */
public abstract class OtaManager {

    public interface EventListener {
        void onStatusChanged(int status, int value);

        void onReceiveTwsInfo(boolean isTws, boolean isPaired);

        void onReceiveVersion(int version);

        void onReceiveChannel(boolean isLeft);
    }

    private static final int PACKET_DATA = 16;
    /**
     * isUpdating counts STARTING, SENDING and ENDING; QUERYING and IDLE are not an update.
     */
    private static final int IDLE = 0, QUERYING = 1, STARTING = 2, SENDING = 3, ENDING = 4;

    private EventListener listener;
    private byte[] otaData;
    private int state = IDLE;
    private int nextSeq;
    private int lastPercent;
    private boolean writeDone;
    private boolean replied;
    private boolean pumping;

    protected OtaManager(EventListener listener) {
        this.listener = listener;
    }

    /** Hands one command to the transport (ff15). */
    protected abstract void btSendData(byte[] data);

    public void setOtaData(byte[] data) {
        otaData = data;
    }

    public void prepareToUpdate() {
        state = QUERYING;
        send(new byte[]{0x01});
    }

    public void startOTA() {
        CRC32 crc = new CRC32();
        crc.update(otaData);
        byte[] cmd = new byte[9];
        cmd[0] = 0x02;
        putInt(cmd, 1, otaData.length);
        // getValue holds the CRC in its low 32 bits; the cast keeps exactly those for the START
        // frame.
        putInt(cmd, 5, (int) crc.getValue());
        // lastPercent -1 makes the first stored packet always report its percent, even 0.
        nextSeq = 0;
        lastPercent = -1;
        state = STARTING;
        send(cmd);
    }

    public boolean isUpdating() {
        return state >= STARTING;
    }

    /** The last write completed; sends the next packet if the device has replied too. */
    protected void runDataSend() {
        writeDone = true;
        pump();
    }

    /** One ff14 notification from the device. */
    public void handleData(byte[] data) {
        if (listener == null || data == null || data.length < 2) {
            return;
        }
        // For 82 and 84 this is the status byte; 83 reads its own fields.
        int code = data[1] & 0xFF;
        switch (data[0] & 0xFF) {
            case 0x81:
                // Replies that come in another state, or too short, are dropped without any
                // status.
                if (state != QUERYING || data.length < 14) {
                    return;
                }
                // Back to IDLE after the query, so isUpdating stays false until startOTA.
                state = IDLE;
                listener.onReceiveVersion(((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
                listener.onReceiveTwsInfo(data[8] != 0, data[9] != 0);
                listener.onReceiveChannel(data[12] != 0);
                listener.onStatusChanged(0, 0);
                break;
            case 0x82:
                if (state != STARTING) {
                    return;
                }
                if (code != 0) {
                    fail(code);
                    return;
                }
                state = SENDING;
                listener.onStatusChanged(1, 0);
                replied = true;
                pump();
                break;
            case 0x83:
                if (state != SENDING || data.length < 4) {
                    return;
                }
                // S has two bytes; past packet 65535 the number in the reply no longer equals
                // nextSeq - 1, and the update fails with -1.
                int seq = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                // nextSeq was already raised when the packet went out, so the reply must name
                // nextSeq - 1.
                if (data[3] != 0 || seq != nextSeq - 1) {
                    fail(data[3] != 0 ? data[3] & 0xFF : -1);
                    return;
                }
                // Bytes sent so far over the image length, in long so the times 100 cannot
                // overflow. A 40-byte image gives 40, 80, then 100 (48 is cut to 40).
                int percent = (int) (Math.min((long) nextSeq * PACKET_DATA, otaData.length) * 100 / otaData.length);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    listener.onStatusChanged(2, percent);
                }
                replied = true;
                pump();
                break;
            case 0x84:
                if (state != ENDING) {
                    return;
                }
                state = IDLE;
                // Both outcomes end the update; a failed END reports 6 with the device's status
                // byte.
                listener.onStatusChanged(code == 0 ? 5 : 6, code);
                break;
            default:
                break;
        }
    }

    public void release() {
        state = IDLE;
        // handleData returns at once after this, so no callback reaches the released listener.
        listener = null;
        otaData = null;
    }

    /** Sends packets while both the write and the reply of the last one are in; a loop, not recursion. */
    private void pump() {
        // A transport that completes the write inside btSendData calls runDataSend again here; the
        // outer loop then sends the next packet.
        if (pumping) {
            return;
        }
        pumping = true;
        try {
            while (state == SENDING && writeDone && replied) {
                int from = nextSeq * PACKET_DATA;
                // After the last packet END goes out, and the state change ends the loop.
                if (from >= otaData.length) {
                    state = ENDING;
                    send(new byte[]{0x04});
                } else {
                    int len = Math.min(PACKET_DATA, otaData.length - from);
                    byte[] packet = new byte[3 + len];
                    packet[0] = 0x03;
                    packet[1] = (byte) (nextSeq >> 8);
                    packet[2] = (byte) nextSeq;
                    System.arraycopy(otaData, from, packet, 3, len);
                    nextSeq++;
                    send(packet);
                }
            }
        } finally {
            pumping = false;
        }
    }

    private void send(byte[] data) {
        // Both flags drop before the write, so a reply or completion arriving during btSendData is
        // kept.
        writeDone = false;
        replied = false;
        btSendData(data);
    }

    private void fail(int value) {
        state = IDLE;
        listener.onStatusChanged(6, value);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
