/*
 * Decodes earbud reply payloads into the single DeviceInfo held by DataApplication, with one
 * static handler per reply type, each reading getCommandContent() by fixed byte position. The
 * handlers share that object, so call order matters. typeToDevice and versionToDevice fill the
 * device type and version code that twsToDevice, modeToDevice and getDSPState test. cbcToDevice
 * clears the ear-in flags that earInState compares against. Payload positions are read directly,
 * so each handler expects the reply to be at least as long as the highest index it reads.
 * earInState can also raise a wear prompt on the foreground activity, and listenCheckResult writes
 * its result to shared preferences.
 */
package com.selmetix.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.AddAirPodsActivity;
import com.selmetix.ui.settings.LoginActivity;
import com.selmetix.ui.settings.RegisterActivity;
import com.selmetix.vo.DeviceInfo;

public class DeviceSharedPreferences {


    public static void saveDevice(DeviceInfo info) {

    }

    public static DeviceInfo getDevice() {
        DeviceInfo info = new DeviceInfo();

        return info;
    }


    /**
     * 电池
     *
     * @param instructionEntity
     */
    public static void cbcToDevice(InstructionEntity instructionEntity) {
        // Payload layout: byte 0 is the left level and byte 1 the left charging flag, where only
        // exactly 1 means charging. Bytes 2 and 3 are the same for the right earbud. Byte 4, the
        // case level, and byte 5, the case charging flag, are optional. The shared DeviceInfo is
        // updated in place.
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;

        // 左耳机
        deviceInfo.leftCbcNumber = instructionEntity.getCommandContent()[0];
        deviceInfo.leftCbcCharging = instructionEntity.getCommandContent()[1] == 1;

        // 充入状态
        if (deviceInfo.leftCbcCharging) {
            // A charging earbud sits in the case, so its ear-in flag is cleared here. earInState
            // then sees that bud as already out and raises no wear prompt for it when the next ear
            // report arrives.
            deviceInfo.leftEarInState = false;
        }

        // 右耳机
        deviceInfo.rightCbcNumber = instructionEntity.getCommandContent()[2];
        deviceInfo.rightCbcCharging = instructionEntity.getCommandContent()[3] == 1;
        // 充入状态
        if (deviceInfo.rightCbcCharging) {
            deviceInfo.rightEarInState = false;
        }


        // Levels come from Java signed bytes, so a raw 200 (0xC8) arrives as -56 and is raised to
        // 0, while 101 to 127 are capped at 100. For example, {120, 0, 55, 1} stores left 100 not
        // charging and right 55 charging.
        if (deviceInfo.leftCbcNumber > 100.0f) {
            deviceInfo.leftCbcNumber = 100.0f;
        } else if (deviceInfo.leftCbcNumber < 0) {
            deviceInfo.leftCbcNumber = 0;
        }

        if (deviceInfo.rightCbcNumber > 100.0f) {
            deviceInfo.rightCbcNumber = 100.0f;
        } else if (deviceInfo.rightCbcNumber < 0) {
            deviceInfo.rightCbcNumber = 0;
        }

        // 充电
        if (instructionEntity.getCommandContent().length > 4) {
            deviceInfo.shouldCheckChargeCase = false;
            deviceInfo.chargeCaseCbcNumber = instructionEntity.getCommandContent()[4];
            if (deviceInfo.chargeCaseCbcNumber > 100.0f) {
                deviceInfo.chargeCaseCbcNumber = 100.0f;
            }
            // 充电数据 (a reply with the case's level but no sixth byte leaves it not charging)
            deviceInfo.caseCharging = instructionEntity.getCommandContent().length > 5 && instructionEntity.getCommandContent()[5] == 1;
            if (deviceInfo.chargeCaseCbcNumber == 0 && !deviceInfo.caseCharging) {
                deviceInfo.shouldCheckChargeCase = false;
            }
        } else {
            deviceInfo.shouldCheckChargeCase = false;
        }

    }

    /**
     * 音量
     *
     * @param instructionEntity
     */
    public static void soundToDevice(InstructionEntity instructionEntity) {
        byte playMode = instructionEntity.getCommandContent()[1];

        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        saveDevice(deviceInfo);
    }

    /**
     * 设备类型
     *
     * @param instructionEntity
     */
    public static void typeToDevice(InstructionEntity instructionEntity) {
        // The payload is ASCII text. It is turned into hex and read back two hex digits at a time,
        // and each pair becomes one char with the same code, 0 to 255. For example, hex text
        // "4A59" gives "JY". The loop needs an even-length hex string, or substring throws.
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        /**传过来16进制的ASCII码*/
        byte[] bytes = instructionEntity.getCommandContent();
        String stringType = ByteUtil.bytesToHex(bytes);
        //循环里的条件是个十六进制字符串长度的一半,循环里面每次截取两个字符
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < stringType.length(); i += 2) {
            // 可以先调用substring截取字符串中的两个字符代表的十六进制数字,
            //然后，将这个十六进制数字转成十进制数字,主要就靠这一步
            int highBit = Integer.parseInt(stringType.substring(i, i + 2), 16);
            //把转换的十进制数字转换成，对应ASCII码表里的字符
            char ch = (char) highBit;
            //总体思路很简单，最终就是把转换的ASCII码表里的字符，连接起来就可以了
            stringBuilder.append(ch);
        }
        // trim() strips leading and trailing characters at or below U+0020, zero bytes included,
        // so padding around the name is dropped before later handlers compare it with "AID JY-02".
        String type = stringBuilder.toString().trim();
        Log.e("----type", type);
        //设备类型
        deviceInfo.setDeviceType(type);
    }


    /**
     * 序列号
     */
    public static void snToDevice(InstructionEntity instructionEntity) {
        // Decodes the payload to text exactly as typeToDevice does and stores the trimmed result
        // as the serial number.
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        //序列号
        /**传过来16进制的ASCII码*/
        byte[] bytes = instructionEntity.getCommandContent();
        String stringType = ByteUtil.bytesToHex(bytes);
//循环里的条件是个十六进制字符串长度的一半,循环里面每次截取两个字符
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < stringType.length(); i += 2) {
            // 可以先调用substring截取字符串中的两个字符代表的十六进制数字,
            //然后，将这个十六进制数字转成十进制数字,主要就靠这一步
            int highBit = Integer.parseInt(stringType.substring(i, i + 2), 16);
            //把转换的十进制数字转换成，对应ASCII码表里的字符
            char ch = (char) highBit;
            //总体思路很简单，最终就是把转换的ASCII码表里的字符，连接起来就可以了
            stringBuilder.append(ch);
        }

        String sn = stringBuilder.toString().trim();
        Log.e("", sn);
        deviceInfo.setDeviceSN(sn);
    }

    /**
     * 设备版本
     */
    public static void versionToDevice(InstructionEntity instructionEntity) {
        // Decodes the payload to text as typeToDevice does. The raw text becomes the device
        // version, and a digits-only form becomes the version code.
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        /**传过来16进制的ASCII码*/
        byte[] bytes = instructionEntity.getCommandContent();
        String stringType = ByteUtil.bytesToHex(bytes);
//循环里的条件是个十六进制字符串长度的一半,循环里面每次截取两个字符
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < stringType.length(); i += 2) {
            // 可以先调用substring截取字符串中的两个字符代表的十六进制数字,
            //然后，将这个十六进制数字转成十进制数字,主要就靠这一步
            int highBit = Integer.parseInt(stringType.substring(i, i + 2), 16);
            //把转换的十进制数字转换成，对应ASCII码表里的字符
            char ch = (char) highBit;
            //总体思路很简单，最终就是把转换的ASCII码表里的字符，连接起来就可以了
            stringBuilder.append(ch);
        }

        String version = stringBuilder.toString().trim();
        try {
            // Removing every "V" and "." turns text such as "V5.1.4" into 514. Any other character
            // makes parseInt throw, which the catch absorbs, leaving the earlier version code in
            // place. The version text is still stored after the block.
            String replaceVersion = version.replaceAll("V", "").replaceAll("\\.", "");
            int versionCode = Integer.parseInt(replaceVersion);
            deviceInfo.setDeviceVersionCode(versionCode);
            // Relies on typeToDevice having set the device type first. Version code 500 on this
            // model also sets the language value to "2".
            if (versionCode == 500 && deviceInfo.getDeviceType().equals("AID JY-02")) {
                deviceInfo.setLanguage("2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //设备版本
        deviceInfo.setDeviceVersion(version);
    }

    /**
     * 获取CPU id
     */
    public static void getCPUID(InstructionEntity instructionEntity) {
        DataApplication dataApplication = DataApplication.getInstance();
        // Byte 0 marks the side: 1 means left, any other value right. Dropping the first two hex
        // digits removes that side byte, so {1, 0x12, 0x34} stores "1234" as the left CPU ID.
        int left = instructionEntity.getCommandContent()[0];
        byte[] bytes = instructionEntity.getCommandContent();
        String flashID = ByteUtil.bytesToHex(bytes);
        // 去掉首字节（左右耳标识）
        flashID = flashID.substring(2, flashID.length());

        if (left == 1) {
            // 左耳
            dataApplication.deviceInfo.setLeftCpuId(flashID);
            Log.d("TAG", "setLeftCpuId: " + flashID);
        } else {
            dataApplication.deviceInfo.setRightCpuId(flashID);
            Log.d("TAG", "setRightCpuId: " + flashID);
        }

    }

    /**
     * TWS
     */
    public static void twsToDevice(InstructionEntity instructionEntity) {
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        // Byte 0 is the TWS flag and byte 1 a connection flag. With version code 500, as set by
        // versionToDevice, byte 1 equal to 1 counts as TWS even when byte 0 is not 1.
        int leftRight = instructionEntity.getCommandContent()[0];
        int tswConnect = instructionEntity.getCommandContent()[1];
        if (deviceInfo.getDeviceVersionCode() == 500 && tswConnect == 1) {
            deviceInfo.setTws(true);
        } else {
            deviceInfo.setTws(leftRight == 1 ? true : false);
        }
        // Byte 2, when present, is stored only for a non-TWS device. {0, 0, 1} stores isLeft 1,
        // while {1, 0, 1} leaves isLeft unchanged.
        if (!deviceInfo.isTws() && instructionEntity.getCommandContent().length > 2) {
            int isLeft = instructionEntity.getCommandContent()[2];
            deviceInfo.setIsLeft(isLeft);
        }


    }

    /**
     * Mac_addr
     */
    public static void macToDevice(InstructionEntity instructionEntity) {
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        /**耳机序列号*/
        byte[] bytes = instructionEntity.getCommandContent();

        // Takes the five bytes just before the last one: bytes 0 to 4 of a 6-byte payload, or
        // bytes 2 to 6 of an 8-byte one. Payloads shorter than 6 bytes leave the serial code
        // unchanged.
        if (bytes.length >= 6) {
            byte[] tempcode = new byte[5];
            int m = 0;

            for (int i = bytes.length - 6; i < bytes.length - 1; i++, m++) {
                tempcode[m] = bytes[i];
            }
            deviceInfo.deviceSerialCode = "" + ByteUtil.bytesToHex(tempcode);
            saveDevice(deviceInfo);

        }
    }

    /**
     * 左右耳音量
     */
    public static void voiceToDevice(InstructionEntity instructionEntity) {
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        // Bytes 0 and 1 become the left and right volume as sign-extended ints, so a raw byte
        // above 127 is stored as a negative value.
        int left = instructionEntity.getCommandContent()[0];
        int right = instructionEntity.getCommandContent()[1];


        Boolean change = false;
        if (deviceInfo.leftVoice != left) {
            deviceInfo.leftVoice = left;
        }
        if (deviceInfo.rightVoice != right) {
            deviceInfo.rightVoice = right;
        }


    }

    /**
     * 保存模式
     */
    public static void modeToDevice(InstructionEntity instructionEntity) {
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        // Bytes 0 to 2 are the auto, speech-enhance and speech-control flags, each true when
        // non-zero.
        boolean isAuto = instructionEntity.getCommandContent()[0] != 0;
        boolean sayEnhance = instructionEntity.getCommandContent()[1] != 0;
        boolean sayControl = instructionEntity.getCommandContent()[2] != 0;

        // On AID JY-02 with version code 514 or later, the device's auto flag is taken as sent,
        // and auto forces both speech flags off. For example, {1, 1, 1} stores auto on with both
        // speech flags off.
        boolean realAIMode = deviceInfo.getDeviceType().equals("AID JY-02") && deviceInfo.getDeviceVersionCode() >= 514;
        if (realAIMode) {

            deviceInfo.isAuto = isAuto;
            if (deviceInfo.isAuto) {
                deviceInfo.sayEnhance = false;
                deviceInfo.sayControl = false;
            } else {
                deviceInfo.sayEnhance = sayEnhance;
                deviceInfo.sayControl = sayControl;
            }
        } else {
            // On other devices, the user's own auto choice is read from preferences through the
            // top activity, defaulting to false. If it is set and the device reports speech
            // control, {0, 1, 1} is stored as auto on, enhance on and control off. Otherwise the
            // three flags are copied unchanged.
            boolean isUserHandSetAIMode = (SharedPrefsUtil.getValue(CustomActivityManager.getInstance().getTopActivity(), HandRehabDefine.USERSAVEISAUTOKEY, false));
            if (isUserHandSetAIMode && sayControl) {
                deviceInfo.isAuto = true;
                deviceInfo.sayEnhance = sayEnhance;
                deviceInfo.sayControl = false;
            } else {
                deviceInfo.isAuto = isAuto;
                deviceInfo.sayEnhance = sayEnhance;
                deviceInfo.sayControl = sayControl;
            }
        }

    }


    public static void debugToDevice(InstructionEntity instructionEntity) {
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        deviceInfo.isDeviceUp = instructionEntity.getCommandContent()[0];
        deviceInfo.isDeviceDown = instructionEntity.getCommandContent()[1];
        deviceInfo.isDeviceClean = instructionEntity.getCommandContent()[2];
        deviceInfo.isDeviceControl = instructionEntity.getCommandContent()[3];
    }

    public static void checkResult(InstructionEntity instructionEntity) {
        byte[] leftVer = new byte[2];
        byte[] rightVer = new byte[2];
        leftVer[0] = instructionEntity.getCommandContent()[0];
        leftVer[1] = instructionEntity.getCommandContent()[1];
        rightVer[0] = instructionEntity.getCommandContent()[2];
        rightVer[1] = instructionEntity.getCommandContent()[3];
        // Bytes 0-1 and 2-3 are each joined by ByteUtil.byte2short into one number per side and
        // widened to int. listenCheckResult sets the same two fields one side at a time.
        int leftFittingTimes = ByteUtil.byte2short(leftVer);
        int rightFittingTimes = ByteUtil.byte2short(rightVer);
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        deviceInfo.leftDeviceCheckVersion = leftFittingTimes;
        deviceInfo.rightDeviceCheckVersion = rightFittingTimes;
    }


    public static void spiModeState(InstructionEntity instructionEntity) {

    }


    public static void earInState(InstructionEntity entity) {
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;

        // Bytes 0 and 1 are the left and right ear-in flags, and any non-zero value means worn.
        boolean left = entity.getCommandContent()[0] == 0 ? false : true;
        boolean right = entity.getCommandContent()[1] == 0 ? false : true;


        /**
         * 弹框
         */
        Log.d("isOpenDialog", "isOpenDialog: " + dataApplication.isOpenDialog);
        try {


            // The prompt fires only when a bud changes from worn to not worn, compared against the
            // flags stored by the previous call or cleared by cbcToDevice. A bud that stays out,
            // or is put in, raises nothing.
            if ((deviceInfo.leftEarInState && !left) ||
                    (deviceInfo.rightEarInState && !right)) {
                Activity activity = CustomActivityManager.getInstance().getTopActivity();
                Boolean should = true;
                // No prompt is raised on the login, register or add-earbuds screens, nor while
                // DataApplication.isInOTA is set.
                if (activity instanceof LoginActivity || activity instanceof RegisterActivity ||
                        activity instanceof AddAirPodsActivity) {
                    should = false;
                }
                if (should && !dataApplication.isInOTA) {

                    // Dialog work is posted to the activity's UI thread because Android views must
                    // be created and shown there. The dialog attaches to the activity captured
                    // above.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // isOpenDialog stops prompts from stacking up. It is set to true here
                            // and is cleared by the dialog's button, or at once when no dialog
                            // is shown.
                            if (!dataApplication.isOpenDialog) {
                                dataApplication.isOpenDialog = true;
                                AlertDialog alertDialog = new AlertDialog.Builder(activity).setCancelable(false)
                                        .setTitle(dataApplication.getString(R.string.loc_hint)).setCancelable(false)
                                        .setNegativeButton(dataApplication.getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dataApplication.isOpenDialog = false;
                                            }
                                        })
                                        .setMessage(dataApplication.getString(R.string.loc_peidai_tishi_text)).create();
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }


                                // A finishing activity cannot host the dialog, so the guard flag
                                // is reset here to let a later report prompt again.
                                if (!activity.isFinishing()) {
                                    alertDialog.show();

                                } else {
                                    dataApplication.isOpenDialog = false;
                                }
                            }

                        }
                    });

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored after the prompt check so the next call compares against this report. This still
        // runs if the prompt code threw, because the exception is caught above.
        deviceInfo.leftEarInState = left;
        deviceInfo.rightEarInState = right;

    }

    public static void listenCheckResult(InstructionEntity instructionEntity) {
        // Byte 1 is a status, and any non-zero value discards the reply without touching device
        // state or preferences.
        int state = instructionEntity.getCommandContent()[1];
        if (state != 0) {
            return;
        }
        DataApplication dataApplication = DataApplication.getInstance();
        int left = instructionEntity.getCommandContent()[0];
        byte[] ver = new byte[2];
        ver[0] = instructionEntity.getCommandContent()[2];
        ver[1] = instructionEntity.getCommandContent()[3];
        // The count is cached per user and side under the saved user name plus "l" or "r". User
        // name "abc" writes "abcl" or "abcr", and byte 0 of 1 selects left, anything else right.
        String saveName = SharedPrefsUtil.getValue(dataApplication, HandRehabDefine.USERSAVENAMEKEY, "");
        int fittingTimes = ByteUtil.byte2short(ver);
        if (left == 1) {
            dataApplication.deviceInfo.leftDeviceCheckVersion = fittingTimes;
            // 检测更新缓存
            SharedPrefsUtil.putValue(dataApplication, saveName + "l", fittingTimes);
        } else {
            dataApplication.deviceInfo.rightDeviceCheckVersion = fittingTimes;
            SharedPrefsUtil.putValue(dataApplication, saveName + "r", fittingTimes);
        }
    }

    public static void getDSPState(InstructionEntity instructionEntity) {
        int state = instructionEntity.getCommandContent()[0];
        DataApplication dataApplication = DataApplication.getInstance();
        DeviceInfo deviceInfo = dataApplication.deviceInfo;
        // Only AID JY-02 with version code above 517 reads the status byte. Bit 3 is the TWS
        // connection state and bit 4 the Bluetooth one, so 0x18 gives 1 and 1, and 0x08 gives 1
        // and 0. Other devices leave both states unchanged.
        if (deviceInfo.getDeviceVersionCode() > 517 && deviceInfo.getDeviceType().equals("AID JY-02")) {
            int twsConnectState = (state >> 3) & 0x01;// 0或1
            int btConnectState = (state >> 4) & 0x01;// 0或1
            Log.d("TAG", "getDSPState:" + twsConnectState);
            Log.d("TAG", "getDSPState:" + btConnectState);
            deviceInfo.setTwsConnectState(twsConnectState);
            deviceInfo.setBtConnectState(btConnectState);

        }


    }

}
