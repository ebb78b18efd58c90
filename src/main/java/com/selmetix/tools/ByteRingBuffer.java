/*
 * Keeps a fixed-size circular byte queue: writeData appends at writeIndex and readData consumes
 * from readIndex, both wrapping past the array end to index 0. Equal indexes mean empty, so at
 * most size-1 bytes can be held. Writes that do not fit are cut short without notice, and reads
 * return at most what is stored, or null when empty.
 */
package com.selmetix.tools;

import java.util.Arrays;

public class ByteRingBuffer {
    private byte[] buffer;
    private int writeIndex;
    private int readIndex;

    public ByteRingBuffer(int size) {
        this.buffer = new byte[size];
        this.readIndex = 0;
        this.writeIndex = 0;
    }

    public byte[] readData(int size) {
        int readEnableLength = 0;
        // Counts stored bytes; e.g. size 8, readIndex 6, writeIndex 2 gives 2 + (8 - 6) = 4.
        if (this.readIndex < this.writeIndex) {
            readEnableLength = this.writeIndex - this.readIndex;
        } else if (this.readIndex > this.writeIndex) {
            readEnableLength = this.writeIndex + (this.buffer.length - this.readIndex);
        } else {
            return null;
        }

        byte[] targetData = null;
        if (size > readEnableLength) {
            targetData = new byte[readEnableLength];
        } else {
            targetData = new byte[size];
        }

        // A read crossing the end copies the tail, then the head; reading 4 from index 6 in an
        // 8-byte array takes bytes 6-7 and 0-1, leaving readIndex at 2.
        if (this.readIndex + targetData.length > this.buffer.length) {
            System.arraycopy(this.buffer, this.readIndex, targetData, 0, this.buffer.length - this.readIndex);
            System.arraycopy(this.buffer, 0, targetData, this.buffer.length - this.readIndex, targetData.length - (this.buffer.length - this.readIndex));
            this.readIndex = this.readIndex + targetData.length - this.buffer.length;
        } else {
            System.arraycopy(this.buffer, this.readIndex, targetData, 0, targetData.length);
            this.readIndex = this.readIndex + targetData.length;
        }
        return targetData;
    }

    public void writeData(byte[] writeData) {
        int writeEnableLength = 0;
        if (this.readIndex < this.writeIndex) {
            // Free space; size 8, readIndex 2, writeIndex 5 gives 8 - 5 + 2 = 5, so a 6-byte write
            // keeps only its first 4 bytes.
            writeEnableLength = this.buffer.length - this.writeIndex + this.readIndex;
        } else if (this.readIndex > this.writeIndex) {
            writeEnableLength = this.readIndex - this.writeIndex;
        } else {
            writeEnableLength = this.buffer.length;
        }

        // One byte stays free: a full buffer would leave writeIndex on readIndex, which reads as empty.
        if (writeData.length >= writeEnableLength) {
            writeData = Arrays.copyOfRange(writeData, 0, writeEnableLength - 1);
        }

        if (this.writeIndex + writeData.length > this.buffer.length) {
            System.arraycopy(writeData, 0, this.buffer, this.writeIndex, this.buffer.length - this.writeIndex);
            System.arraycopy(writeData, this.buffer.length - this.writeIndex, this.buffer, 0, writeData.length - (this.buffer.length - this.writeIndex));
            this.writeIndex = this.writeIndex + writeData.length - this.buffer.length;
        } else {
            System.arraycopy(writeData, 0, this.buffer, this.writeIndex, writeData.length);
            this.writeIndex = this.writeIndex + writeData.length;
        }

    }
}
