/*
 * Checks byte-level helpers with fixed inputs: building and parsing instruction frames, the ring
 * buffer's capacity, and decoding an advertisement string into CustomScanResult fields.
 */
package com.selmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.tools.ByteRingBuffer;
import com.selmetix.vo.CustomScanResult;

import org.junit.Test;

public class FrameAndScanTest {

    @Test
    public void buildsAndParsesFrames() {
        InstructionEntity out = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_TYPE, new byte[]{0});
        // The second byte counts every byte after it: 0x31, 0, 0, 0x55 makes 4.
        assertArrayEquals(new byte[]{(byte) 0xAA, 4, 0x31, 0, 0, 0x55}, out.getBuffer());

        InstructionEntity in = new InstructionEntity(new byte[]{(byte) 0xAA, 5, 0x36, 7, 9, 0, 0x55});
        assertEquals(0x36, in.getCommandCode());
        assertArrayEquals(new byte[]{7, 9}, in.getCommandContent());
    }

    @Test
    public void frameWhoseLengthDisagreesKeepsTheReceivedSize() {
        // The length 0x10 claims more bytes than the frame holds, yet the content is still the
        // three bytes actually present.
        InstructionEntity in = new InstructionEntity(new byte[]{(byte) 0xAA, 0x10, 0x36, 1, 2, 3, 0, 0x55});
        assertArrayEquals(new byte[]{1, 2, 3}, in.getCommandContent());
    }

    @Test
    public void ringBufferKeepsWhatFillsItsFreeSpace() {
        ByteRingBuffer ring = new ByteRingBuffer(4);
        ring.writeData(new byte[]{1, 2, 3, 4});
        // A ring built with size 4 takes only three bytes, so the fourth written byte is dropped
        // and a read of four returns three.
        assertArrayEquals(new byte[]{1, 2, 3}, ring.readData(4));
    }

    @Test
    public void decodesAdvertisement() {
        // A null ScanResult is accepted here; only the advertisement string is decoded.
        CustomScanResult plain = new CustomScanResult(null, "21350103");
        assertEquals("2", plain.color);
        assertEquals("1", plain.language);
        assertEquals("3", plain.hardwareVersionCode);
        assertEquals("501", plain.softwareVersionCode);
        assertEquals("AID JY-03", plain.deviceType);

        CustomScanResult special = new CustomScanResult(null, "42060100");
        assertEquals("450", special.softwareVersionCode);
        assertEquals("AID JY-02", special.deviceType);
    }
}
