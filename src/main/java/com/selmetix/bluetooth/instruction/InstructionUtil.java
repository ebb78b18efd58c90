/*
 * Checksum helpers for command frames.
 */
package com.selmetix.bluetooth.instruction;

public class InstructionUtil {
    /**
     * Negates the signed sum of the first end bytes and keeps the low byte, so bytes 01 02 sum to
     * 3 and give FD.
     */
    public static byte getCommandSum(byte[] instruction, int end){
        int total = 0;
        for(int i = 0; i < end; i++){
            total = total + instruction[i];
        }
        return (byte) ((0 - total) & 0xFF);
    }

    /**
     * CRC-16 with reflected polynomial 0xA001 and a start value of 0xFFFF. The result is
     * byte-swapped, so a register of 0x1234 returns 0x3412.
     */
    public static int getCRC(byte[] bytes) {
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i, j;
        for (i = 0; i < bytes.length; i++) {
            CRC ^= ((int) bytes[i] & 0x000000ff);
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) != 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }
        int i1 = CRC & 0x000000ff;
        int i2 = (CRC & 0x0000ff00) >> 8;
        return ((i1 << 8) | i2);
    }
}
