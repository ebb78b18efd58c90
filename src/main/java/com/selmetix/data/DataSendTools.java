/*
 * Sends a fixed series of query commands to the device. The lazily created singleton builds ten
 * frames once in initData, each a query code with a single zero content byte, and calls
 * deviceInfo.startCheckParams(), so DataApplication must already be created. initDataToDevice then
 * starts a Timer that passes one frame every 300 ms to BluetoothService.sendData, moving the
 * shared index from 0 to the end of the list and then resetting it.
 */
package com.selmetix.data;

import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.ui.ble.BluetoothService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DataSendTools {
    private static DataSendTools dataSendTools;

    public static DataSendTools shareInfo() {
        if (dataSendTools == null) {
            dataSendTools = new DataSendTools();
            dataSendTools.initData();
        }
        return dataSendTools;
    }

    //数据存储
    private List<byte[]> sendDataList;
    /**
     * Next frame to send. It is advanced on the timer thread and read by initDataToDevice to tell
     * whether a run has begun.
     */
    private int index;
    /** The timer of the last run started, so a second start before its first send replaces it. */
    private Timer runTimer;

    private void initData() {
        index = 0;
        sendDataList = new ArrayList<>();

        // List order is send order: the MAC address query goes first and DSP state last.
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_DEVICE_GET_MAC, new byte[]{0}).getBuffer());
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_TYPE, new byte[]{0}).getBuffer());
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_VERSION, new byte[]{0}).getBuffer());
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_SN, new byte[]{0}).getBuffer());
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_CBC, new byte[]{0}).getBuffer());
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_OTA_MSG, new byte[]{0}).getBuffer());
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_EAR_IN_CHECK, new byte[]{0}).getBuffer());
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_CPU_ID, new byte[]{0}).getBuffer());
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_DEVICE_CHECK_RESULT, new byte[]{0}).getBuffer());
        sendDataList.add(new InstructionEntity(BluetoothConstants.CMD_GET_DSP_STATE, new byte[]{0}).getBuffer());
        DataApplication.getInstance().deviceInfo.startCheckParams();
    }

    /**
     * 初始化设备信息
     */
    public void initDataToDevice() {
        // Only starts while index is 0, that is, before a run's first send; a run still waiting
        // for it is replaced.
        if (index == 0 || index >= sendDataList.size()) {
            if (runTimer != null) {
                runTimer.cancel();
            }
            final Timer tempTimer = new Timer();
            runTimer = tempTimer;
            TimerTask tempTask = new TimerTask() {
                @Override
                public void run() {
                    BluetoothService.sendData(sendDataList.get(index));
                    index++;
                    if (tempTimer != null && index >= sendDataList.size()) {
                        tempTimer.cancel();
                        index = 0;
                    }
                }
            };
            // The first frame goes out after 2 s and then one every 300 ms, so the tenth is sent
            // at 2000 + 9 × 300 = 4700 ms. The task then cancels its own timer and sets index back
            // to 0.
            tempTimer.schedule(tempTask, 2 * 1000, 300); // 2秒后开启
        }
    }
}
