/*
 * Holds a result index, result text and a zero-filled seven-byte sound array.
 */
package com.selmetix.vo;

public class SoundInfo {
    public int resultIndex;
    public String result;

    public byte[] sound = new byte[7];
}
