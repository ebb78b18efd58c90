/*
 * Maps an outgoing command to a fixed reply. The bytes are converted to a hex string with ByteUtil
 * and searched for a series of fixed hex fragments. The first fragment found selects a fixed
 * reply, which is converted back to bytes. Input that matches none of the fragments gets null.
 */
package com.selmetix.ui.ble;

import com.selmetix.tools.ByteUtil;

public class TestControl {

    /**
     * Checks run in order and return at the first hit, so an earlier fragment wins when several
     * occur in the same input. The search looks anywhere in the string, not only at its start.
     */
    public static byte[] testData(byte[] sendData) {
        String bufHex = ByteUtil.bytesToHex(sendData);
        if (bufHex.indexOf("AA0431") != -1) {
            return ByteUtil.hexStringToByteArray("AA083101010101010055");
        }
        if (bufHex.indexOf("AA0432") != -1) {
            return ByteUtil.hexStringToByteArray("AA08320A010101010055");
        }
        if (bufHex.indexOf("AA0433") != -1) {
            return ByteUtil.hexStringToByteArray("AA08330A0B0101010055");
        }
        if (bufHex.indexOf("AA0434") != -1) {
            return ByteUtil.hexStringToByteArray("AA08340A0B0C01010055");
        }
        if (bufHex.indexOf("AA0535") != -1) {
            return ByteUtil.hexStringToByteArray("AA0435000055");
        }
        if (bufHex.indexOf("AA0436") != -1) {
            return ByteUtil.hexStringToByteArray("AA053606070055");
        }
        if (bufHex.indexOf("AA0437") != -1) {
            return ByteUtil.hexStringToByteArray("AA0737060164000055");
        }
        if (bufHex.indexOf("AA0439") != -1) {
            return ByteUtil.hexStringToByteArray("AA06390100000055");
        }
        if (bufHex.indexOf("AA063A") != -1) {
            return ByteUtil.hexStringToByteArray("AA043A0055");
        }
        if (bufHex.indexOf("AA073B") != -1) {
            return ByteUtil.hexStringToByteArray("AA043B0055");
        }
        if (bufHex.indexOf("AA073D") != -1) {
            return ByteUtil.hexStringToByteArray("AA043D0055");
        }
        // These two fragments are one byte longer than most others, so inputs that share their
        // first three bytes still get different replies.
        if (bufHex.indexOf("AA644101") != -1) {
            return ByteUtil.hexStringToByteArray("AA0641010000010055");
        }
        if (bufHex.indexOf("AA644102") != -1) {
            return ByteUtil.hexStringToByteArray("AA0641020000010055");
        }
        if (bufHex.indexOf("AA0442") != -1) {
            return ByteUtil.hexStringToByteArray("AA0442000055");
        }
        if (bufHex.indexOf("AA0443") != -1) {
            return ByteUtil.hexStringToByteArray("AA0743010101010055");
        }
        if (bufHex.indexOf("AA0744") != -1) {
            return ByteUtil.hexStringToByteArray("AA0444000055");
        }
        if (bufHex.indexOf("AA0744") != -1) {
            return ByteUtil.hexStringToByteArray("AA0444000055");
        }

        // These two fragments differ only in their last byte, 00 or 01, and each gets its own
        // reply.
        if (bufHex.indexOf("AA044500") != -1) {
            return ByteUtil.hexStringToByteArray("AA054501010055");
        }
        if (bufHex.indexOf("AA044501") != -1) {
            return ByteUtil.hexStringToByteArray("AA054501000055");
        }

        if (bufHex.indexOf("AA0446") != -1) {
            return ByteUtil.hexStringToByteArray("AA0546000100010055");
        }

        // Callers get null, not an empty array, when nothing matched, and must check for it.
        return null;
    }

}
