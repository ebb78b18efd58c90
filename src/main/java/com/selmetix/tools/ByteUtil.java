package com.selmetix.tools;

/**
 * Byte and hex helpers for the device frames. Multi-byte numbers read here are big-endian (high
 * byte first): byte2short({0x01, 0x02}) is 0x0102, bytesToInt2({0, 0, 0x03, 0xE8}, 0) is 1000.
 */
public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex with no separators, e.g. {0xAA, 0x04} gives "AA04"; null gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops the sign bits: 0xAA is -86 as a byte, >> 4 gives -6,
            // & 0x0F gives 0xA.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * "AA0431" gives {0xAA, 0x04, 0x31}; either case is accepted. An odd last digit is ignored.
     */
    public static byte[] hexStringToByteArray(String s) {
        // A null string throws NullPointerException, unlike bytesToHex, which accepts null.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4)
                    | Character.digit(s.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * Splits bytes into chunks of size bytes; the last chunk holds the rest.
     */
    public static byte[][] splitBytes(byte[] bytes, int size) {
        // Rounds up: 20 bytes with size 16 give chunks of 16 and 4; an empty array gives none.
        // size must be positive.
        int count = (bytes.length + size - 1) / size;
        byte[][] chunks = new byte[count][];
        for (int i = 0; i < count; i++) {
            int from = i * size;
            int len = Math.min(size, bytes.length - from);
            chunks[i] = new byte[len];
            System.arraycopy(bytes, from, chunks[i], 0, len);
        }
        return chunks;
    }

    /**
     * Two bytes, high byte first.
     */
    public static short byte2short(byte[] b) {
        // The result is signed: {0xFF, 0xFE} gives -2.
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    /**
     * Four bytes from offset, high byte first.
     */
    public static int bytesToInt2(byte[] src, int offset) {
        // src needs four bytes from offset; a set top bit makes the int negative.
        return ((src[offset] & 0xFF) << 24)
                | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8)
                | (src[offset + 3] & 0xFF);
    }
}
