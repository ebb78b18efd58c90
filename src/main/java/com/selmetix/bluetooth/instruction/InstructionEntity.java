/*
 * Builds and parses the framed byte commands exchanged with the device. The (cmd, content)
 * constructor stores the content and code, then build() lays them out in buffer as start marker,
 * length, code, content, one spare byte and end marker. The byte-array constructor goes the other
 * way and splits a received frame into start, length, code and content. getBuffer() returns either
 * the bytes to send or the frame that was parsed.
 */
package com.selmetix.bluetooth.instruction;

import com.selmetix.bluetooth.BluetoothConstants;

public class InstructionEntity extends BaseInstruction {
    private byte startCommand;
    private byte commandLength;
    private byte commandCode;
    private byte[] commandContent;
    private byte checkCommand;
    private byte endCommand;
    private byte[] buffer;

    public InstructionEntity(){}

    /**
     * Content must be non-null, because build() reads its length straight away.
     */
    public InstructionEntity(byte cmd, byte[] instructionContent){
        this();
        setCommandContent(instructionContent);
        setCommandCode(cmd);
        build();
    }

    /**
     * Needs at least 5 bytes, since with fewer cLength ends up negative and the array allocation
     * throws. checkCommand and endCommand are not read from the frame and stay 0.
     */
    public InstructionEntity(byte[] instruction){
        buffer = instruction;
        startCommand = instruction[0];
        commandLength = instruction[1];
        commandCode = instruction[2];
        int cLength = commandLength;
        // Java bytes are signed, so adding 256 reads the length unsigned: 0xC8 (-56) becomes 200.
        if(cLength < 0){
            cLength = cLength + 128 + 128;
        }
        cLength = cLength - 3;// 去掉指令+flag的长度
        // The header length is dropped whenever it disagrees with the real size, so the content is
        // always what lies between the code byte and the last two bytes. A 9-byte frame yields 4
        // content bytes whatever its length byte says.
        if((cLength + 5) != instruction.length){// 如果长度和标记的长度与实际不符则取实际的长度（有些不稳定）
            cLength = instruction.length - 5;
        }
        commandContent = new byte[cLength];
        System.arraycopy(instruction, 3, commandContent, 0, cLength);
    }

    /**
     * The frame is the content length plus 5: code 0x52 with content {0} gives AA 04 52 00 00 55.
     * The length byte holds content plus 3 cast to a byte, so it wraps for content above 252
     * bytes. Index dataLength + 3 is not written here and stays 0.
     */
    public InstructionEntity build(){
        int dataLength = commandContent.length;
        byte[] instruction = new byte[dataLength + 5];
        buffer = instruction;
        instruction[0] = BluetoothConstants.COMMAND_START;
        instruction[dataLength + 4] = BluetoothConstants.COMMAND_END;
        instruction[1] = (byte) (dataLength + 3);
        instruction[2] = commandCode;
        System.arraycopy(commandContent, 0, instruction, 3, dataLength);
        return this;
    }

    public byte getStartCommand() {
        return startCommand;
    }

    public void setStartCommand(byte startCommand) {
        this.startCommand = startCommand;
    }

    public byte getCommandLength() {
        return commandLength;
    }

    public void setCommandLength(byte commandLength) {
        this.commandLength = commandLength;
    }

    public byte[] getCommandContent() {
        return commandContent;
    }

    public void setCommandContent(byte[] commandContent) {
        this.commandContent = commandContent;
    }

    public byte getCheckCommand() {
        return checkCommand;
    }

    public void setCheckCommand(byte checkCommand) {
        this.checkCommand = checkCommand;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte getCommandCode() {
        return commandCode;
    }

    public void setCommandCode(byte commandCode) {
        this.commandCode = commandCode;
    }

    public byte getEndCommand() {
        return endCommand;
    }

    public void setEndCommand(byte endCommand) {
        this.endCommand = endCommand;
    }

}
