/*
 * Holds the state of one connected left/right Bluetooth device and starts two server flows from
 * that state. Setters for the CPU IDs, serial number, version string, hardware code and device
 * type retry binding the device to the saved user through /client/device/insertOrUpdate. Setters
 * for the version string, device type, hardware code, TWS mode and side retry the firmware query
 * at /fota/queryFw. Both flows go ahead only once every value they need is present.
 * startCheckParams keeps asking the device over BluetoothService for missing values until those
 * setters have fired. HTTP callbacks and the timer thread both write fields on this object.
 */
package com.selmetix.vo;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.ActivityEventEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.tools.UITools;
import com.selmetix.ui.ble.BluetoothService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DeviceInfo implements Serializable {
    public String macAddress;
    public String deviceName;
    public String deviceImageUrl;
    /**
     * setDeviceType also stores a reported "AID JY04" as this value.
     */
    private String deviceType = "AID JY-02";

    public SoundInfo leftChunSoundInfo;
    public SoundInfo rightChunSoundInfo;
    public SoundInfo leftComfortSoundInfo;
    public SoundInfo rightComfortSoundInfo;
    public int leftVoice;
    public int rightVoice;

    private String deviceSN;
    private String leftDeviceId;
    private String rightDeviceId;
    private String deviceVersion;
    private int deviceVersionCode;
    private String color;
    private String language;
    public float leftCbcNumber;
    public float rightCbcNumber;
    public float chargeCaseCbcNumber;
    public int closeDialog;
    public long closeOpenTime;
    public boolean leftCbcCharging;
    public boolean rightCbcCharging;
    public boolean caseCharging;
    public boolean leftEarInState;
    public boolean rightEarInState;
    public boolean vmzs;
    public boolean soudClean;
    public boolean shouldCheckChargeCase;
    public CustomScanResult scanResult;

    public String deviceSerialCode;
    public boolean sayControl;
    public boolean sayEnhance;
    /**
     * 是否双向数据中
     */
    public boolean isBoublecheck;
    public boolean isConnected;
    public boolean isEditDoubleReport;
    //1开始拍2开始清洁
    public int isDeviceControl;
    //1左 2右
    public int isDeviceDown;
    //1左 2右
    public int isDeviceUp;
    /**
     * 0未操作 1未开始 2干胶搓手开始 3干胶搓手结束 4滴水已开始 5滴水已结束
     */
    public int isDeviceClean;
    public int leftDeviceCheckVersion;
    public int rightDeviceCheckVersion;
    public int listenTestCount;
    public boolean isFinishListenTest;
    public boolean ischosed;
    public ArrayList<String> eeprom;
    public boolean isAuto;
    private String leftCpuId;
    private String rightCpuId;
    public int isListenCheckState;
    public int assistantRole;
    public String assistantMacAddress;

    /**
     * Side of a single-sided connection: 0 until reported, 1 left, 2 right. With TWS off, 0 blocks
     * the OTA query and makes polling request CMD_GET_DEVICE_OTA_MSG.
     */
    private int isLeft = 0;

    /**
     * otaFirmware is written only by checkIfShouldQueryOTA_origin; middleFirmware and
     * targetFirmware are written by checkIfShouldQueryOTA for two-step updates.
     */
    public OtaVersionInfo.OTAFirmware otaFirmware;
    public OtaVersionInfo.OTAFirmware middleFirmware;
    public OtaVersionInfo.OTAFirmware targetFirmware;
    private int hardwareVersionCode;
    private boolean isTws = false;
    public boolean hasNewOTAVersion = false;
    public String originVersion;
    /**
     * Raw server version string, written only by checkIfShouldQueryOTA_origin.
     */
    public String targetDeviceVersion;
    /**
     * Numeric form of the server version, for example "V5.1.2" parsed as 512; the latest reply
     * overwrites it.
     */
    public int targetDeviceVersionCode;
    public int spiMode = 0;

    /**
     * Each flag is cleared after a successful bind of its side. Only the left flag is checked
     * before another bind request is sent.
     */
    private boolean shouldBindLeftDecive = true;
    private boolean shouldBindRightDecive = true;

    public String getLeftDeviceId() {
        return leftDeviceId;
    }

    public void setLeftDeviceId(String leftDeviceId) {
        this.leftDeviceId = leftDeviceId;
    }

    public String getRightDeviceId() {
        return rightDeviceId;
    }

    public void setRightDeviceId(String rightDeviceId) {
        this.rightDeviceId = rightDeviceId;
    }

    public String getLeftCpuId() {
        return leftCpuId;
    }

    /**
     * A new CPU ID may complete the set of values that binding needs, so the bind check is retried
     * here.
     */
    public void setLeftCpuId(String leftCpuId) {
        this.leftCpuId = leftCpuId;
        checkBindBothSideDeviceWithUser();
    }

    public String getRightCpuId() {
        return rightCpuId;
    }

    public void setRightCpuId(String rightCpuId) {
        this.rightCpuId = rightCpuId;
        checkBindBothSideDeviceWithUser();
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
        checkBindBothSideDeviceWithUser();
    }

    /**
     * Both connection states stay -1 until a state is first reported.
     */
    private int btConnectState = -1;
    private int twsConnectState = -1;

    public int getBtConnectState() {
        return btConnectState;
    }

    public void setBtConnectState(int btConnectState) {
        this.btConnectState = btConnectState;
        // State 0 is posted on EventBus as AppMsgBTDisconnected; other states are only stored.
        if (btConnectState == 0)
            EventBus.getDefault().post(new ActivityEventEntity("AppMsgBTDisconnected"));
    }

    public int getTwsConnectState() {
        return twsConnectState;
    }

    public void setTwsConnectState(int twsConnectState) {
        this.twsConnectState = twsConnectState;
    }

    private Timer checkParamTimer;

    /**
     * Polls in the background. Each tick sends a Bluetooth request for each value still missing
     * and retries binding. The timer stops itself once a tick finds nothing missing, or once the
     * device is no longer connected.
     */
    public void startCheckParams() {
        //每10秒查询一次缺少的参数，全部获取后停止
        if (checkParamTimer != null) {
            checkParamTimer.cancel();
            checkParamTimer = null;
        }
        // The task ends its own timer, never one a later start put in the field.
        Timer timer = new Timer();
        checkParamTimer = timer;
        TimerTask checkParamTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d("TAG", "startCheckParamTimerAction");
                // Reads the connection flag from the app-wide deviceInfo rather than from this
                // object.
                if (!DataApplication.getInstance().deviceInfo.isConnected) {
                    timer.cancel();
                    if (checkParamTimer == timer) checkParamTimer = null;
                    return;
                }

                boolean haveNotGetParam = false;
                if (DeviceInfo.this.deviceVersion == null) {
                    haveNotGetParam = true;
                    InstructionEntity instructionEntityRequestInfo = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_VERSION, new byte[]{(byte) 0x00});
                    byte[] dataRequestInfo = instructionEntityRequestInfo.getBuffer();
                    BluetoothService.sendData(dataRequestInfo);
                }

                // At most one branch of this chain runs per tick. CPU IDs are requested only after
                // TWS mode or a side is known; until then the OTA-message request is sent.
                if (!DeviceInfo.this.isTws && DeviceInfo.this.isLeft == 0) {
                    haveNotGetParam = true;
                    InstructionEntity instructionEntityRequestTwsInfo = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_OTA_MSG, new byte[]{(byte) 0x00});
                    byte[] dataRequestTwsInfo = instructionEntityRequestTwsInfo.getBuffer();
                    BluetoothService.sendData(dataRequestTwsInfo);
                } else if (DeviceInfo.this.isTws && (DeviceInfo.this.leftCpuId == null || DeviceInfo.this.rightCpuId == null)) {
                    haveNotGetParam = true;
                    InstructionEntity instructionEntityCpuId = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_CPU_ID, new byte[]{0x00});
                    byte[] cpuIdData = instructionEntityCpuId.getBuffer();
                    BluetoothService.sendData(cpuIdData);
                }else if(DeviceInfo.this.isLeft == 1 && DeviceInfo.this.leftCpuId == null){
                    haveNotGetParam = true;
                    InstructionEntity instructionEntityCpuId = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_CPU_ID, new byte[]{0x00});
                    byte[] cpuIdData = instructionEntityCpuId.getBuffer();
                    BluetoothService.sendData(cpuIdData);
                }else if(DeviceInfo.this.isLeft == 2 && DeviceInfo.this.rightCpuId == null){
                    haveNotGetParam = true;
                    InstructionEntity instructionEntityCpuId = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_CPU_ID, new byte[]{0x00});
                    byte[] cpuIdData = instructionEntityCpuId.getBuffer();
                    BluetoothService.sendData(cpuIdData);
                }
                if (DeviceInfo.this.deviceSN == null) {
                    haveNotGetParam = true;
                    InstructionEntity instructionEntitySn = new InstructionEntity(BluetoothConstants.CMD_GET_DEVICE_SN, new byte[]{0x00});
                    byte[] snData = instructionEntitySn.getBuffer();
                    BluetoothService.sendData(snData);
                }
                // A known CPU ID without a server device ID means binding has not succeeded, so it
                // is retried every tick. These direct calls skip the IS_AID and language-area
                // checks that checkBindBothSideDeviceWithUser applies.
                if (DeviceInfo.this.leftCpuId != null && DeviceInfo.this.leftDeviceId == null) {
                    haveNotGetParam = true;
                    checkBindDeviceWithUser(true);
                }

                if (DeviceInfo.this.rightCpuId != null && DeviceInfo.this.rightDeviceId == null) {
                    haveNotGetParam = true;
                    checkBindDeviceWithUser(false);
                }


                // Only a tick that sent no request and retried no binding cancels the timer.
                if (!haveNotGetParam) {
                    timer.cancel();
                    if (checkParamTimer == timer) checkParamTimer = null;
                    Log.d("TAG", "stopCheckParamTimerAction");
                }
            }
        };
        // The first tick comes after 5 s and the next ones every 10 s, on the Timer's own thread.
        timer.schedule(checkParamTimerTask, 5000, 10000);
    }

    /**
     * "AID JY04" is stored as "AID JY-02" and triggers neither the bind check nor the OTA check. A
     * null argument throws NullPointerException.
     */
    public void setDeviceType(String deviceType) {
        Log.d("TAG", "setDeviceType: " + deviceType);
        if (deviceType.equals("AID JY04")) {
            this.deviceType = "AID JY-02";
        } else {
            this.deviceType = deviceType;
            checkBindBothSideDeviceWithUser();
            checkIfShouldQueryOTA(null);
        }
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    /**
     * The polling task waits for this value, and the OTA request reads it to choose the language
     * field.
     */
    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
        checkIfShouldQueryOTA(null);
        checkBindBothSideDeviceWithUser();
    }


    public int getDeviceVersionCode() {
        return deviceVersionCode;
    }

    /**
     * This setter triggers no check, even though both checks need a nonzero code. Set it before
     * setDeviceVersion or setHardwareVersionCode so their checks can proceed.
     */
    public void setDeviceVersionCode(int deviceVersionCode) {
        this.deviceVersionCode = deviceVersionCode;
    }

    public int getHardwareVersionCode() {
        return hardwareVersionCode;
    }

    public void setHardwareVersionCode(int hardwareVersionCode) {
        this.hardwareVersionCode = hardwareVersionCode;
        checkBindBothSideDeviceWithUser();
        checkIfShouldQueryOTA(null);
    }

    public String getColor() {
        return color;
    }

    /**
     * "0" is stored as "1". A null argument throws NullPointerException.
     */
    public void setColor(String color) {
        if (color.equals("0")) {
            this.color = "1";
        } else {
            this.color = color;
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isTws() {
        return isTws;
    }

    /**
     * Knowing the mode, like knowing the side in setIsLeft, can satisfy the OTA guard, so the
     * query is retried.
     */
    public void setTws(boolean tws) {
        isTws = tws;
        Log.d("TAG", "setTws: " + tws);
        checkIfShouldQueryOTA(null);
    }

    public int getIsLeft() {
        return isLeft;
    }

    public void setIsLeft(int isLeft) {
        this.isLeft = isLeft;
        checkIfShouldQueryOTA(null);
    }

    /**
     * Posts one insertOrUpdate request for one side. The user ID comes from the USERSAVEID
     * preference and is empty if none is saved. A RET_OK reply stores the returned ID for that
     * side and clears its shouldBind flag. Errors, cancellations, and empty or non-OK replies
     * change nothing, so a later check sends again.
     */
    private void bindDeviceWithUser(final String cpuId, final boolean isLeft) {
        String userId = SharedPrefsUtil.getValue(DataApplication.getInstance(), "USERSAVEID", "");

        JSONObject js_request = UITools.getResquestBaseJson();
        // A failing put is only logged, and the request is still posted with the keys added before
        // it.
        try {
            js_request.put("deviceID", cpuId);
            js_request.put("userID", userId);
            js_request.put("deviceType", deviceType);
            js_request.put("serialNumber", deviceSN);
            js_request.put("softwareVersion", deviceVersionCode);
            js_request.put("hardwareVersion", hardwareVersionCode);
            js_request.put("side", isLeft ? "1" : "2");
            js_request.put("color", color);
            js_request.put("salesTerritory", "a");
            js_request.put("productNO", "c");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestParams params = UITools.getRequestParams("/client/device/insertOrUpdate");
        params.setBodyContent(js_request.toString());

        Log.d("TAG", "" + js_request.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("TAG", "/client/device/insertOrUpdate" + result);
                if (TextUtils.isEmpty(result)) return;
                // Gson maps the body onto BindDeviceInfo; getData is taken as the server's device
                // ID.
                BindDeviceInfo response = new Gson().fromJson(result, BindDeviceInfo.class);
//                state code  200 success
                if (response.getCode() == HandRehabDefine.RET_OK) {
                    if (isLeft) {
                        shouldBindLeftDecive = false;
                        leftDeviceId = response.getData();
                    } else {
                        shouldBindRightDecive = false;
                        rightDeviceId = response.getData();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 查询设备是否绑定
     */
    private void checkBindBothSideDeviceWithUser() {
        // Binding is skipped when the IS_AID preference is 2 or languageAreaType is 1 or 2.
        int result = SharedPrefsUtil.getValue(DataApplication.getContext(), "IS_AID", 0);
        if (result == 2)
            return;
        if (DataApplication.getInstance().languageAreaType == 1 || DataApplication.getInstance().languageAreaType == 2)
            return;
        checkBindDeviceWithUser(true);
        checkBindDeviceWithUser(false);
    }

    private void checkBindDeviceWithUser(boolean isLeft) {
        Log.d("checkBindDeviceWithUser", "deviceVersionCode:" + deviceVersionCode + "hardwareVersionCode:" + hardwareVersionCode + "deviceSN:" + deviceSN + "deviceType:" + deviceType);
        // Nothing is sent until both version codes are nonzero and the serial number and type are
        // set. Whichever setter supplies the last of these triggers the request.
        if (deviceVersionCode == 0 || hardwareVersionCode == 0 || deviceSN == null || deviceType == null)
            return;
        // Left binds only while shouldBindLeftDecive is true. The right branch needs only
        // rightCpuId, so each call with that ID known posts again.
        if (isLeft && leftCpuId != null && shouldBindLeftDecive) {
            Log.d("TAG", "now ready to bind left side");
            bindDeviceWithUser(leftCpuId, true);
        }
        if (!isLeft && rightCpuId != null) {
            Log.d("TAG", "now ready to bind right side");
            bindDeviceWithUser(rightCpuId, false);
        }
    }

    /**
     * Same query as checkIfShouldQueryOTA, but it adds a pinned softwareVersion for low version
     * codes itself and stores a newer reply in otaFirmware and targetDeviceVersion.
     */
    private void checkIfShouldQueryOTA_origin() {
        // Queries only once both codes and the type are set and either TWS is on or a side is
        // known.
        if (deviceVersionCode == 0 || hardwareVersionCode == 0 || deviceType == null || (!isTws && isLeft == 0))
            return;

        Log.d("TAG", "now ready to check OTA");
        Log.d("TAG", "checkIfShouldQueryOTA: isTws" + isTws + "isLeft" + isLeft);
        // "0" is sent for TWS, "1" for left, and "2" for any other nonzero isLeft.
        String side = "0";
        if (isTws) {
            side = "0";
        } else if (isLeft == 1) {
            side = "1";
        } else {
            side = "2";
        }
        JSONObject js_request = UITools.getResquestBaseJson();
        try {
            // Version V5.0.0 on JY-02 forces language "1". Otherwise a stored language of "1" is
            // sent as "0" and any other value as "1". A null deviceVersion or language throws
            // here; the catch logs it and the request goes out without the later keys.
            if (DataApplication.getInstance().deviceInfo.deviceVersion.equals("V5.0.0") && (DataApplication.getInstance().deviceInfo.deviceType.equals("AID JY-02"))){
                js_request.put("language", "1");
            }else{
                js_request.put("language",language.equals("1") ? "0" : "1"  );
            }
            js_request.put("deviceType", deviceType);
            js_request.put("status", "0");
            js_request.put("side", side);

            // Below 509 on JY-02, or below 361 on JY-03, a fixed softwareVersion of 5.0.9 or 3.6.1
            // is added.
            if (DataApplication.getInstance().deviceInfo.deviceVersionCode < 509 && (DataApplication.getInstance().deviceInfo.deviceType.equals("AID JY-02"))){
                js_request.put("softwareVersion","5.0.9");
            }
            if (DataApplication.getInstance().deviceInfo.deviceVersionCode < 361 && (DataApplication.getInstance().deviceInfo.deviceType.equals("AID JY-03"))){
                js_request.put("softwareVersion","3.6.1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams params = UITools.getRequestParams("/fota/queryFw");
        params.setBodyContent(js_request.toString());

        Log.d("TAG", "" + js_request.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("TAG", "/fota/queryFw" + result);
                if (TextUtils.isEmpty(result)) return;
                OtaVersionInfo response = new Gson().fromJson(result, OtaVersionInfo.class);
                if (response.getCode() != HandRehabDefine.RET_OK || response.getData() == null)
                    return;
                OtaVersionInfo.OTAFirmware data = response.getData();
                String versionCode = data.getSoftwareVersion();
                targetDeviceVersion  = versionCode;
                // Strips every "V" and dot, so "V5.1.2" becomes 512, the same scale as
                // deviceVersionCode.
                versionCode = versionCode.replaceAll("V", "");
                versionCode = versionCode.replaceAll("\\.", "");
                targetDeviceVersionCode = Integer.parseInt(versionCode);
                if (targetDeviceVersionCode > deviceVersionCode) {
                    Log.d("TAG", ">>>>versionCode" + Integer.parseInt(versionCode) + "deviceVersionCode" + deviceVersionCode);
                    hasNewOTAVersion = true;
                    otaFirmware = data;
                } else {
                    Log.d("TAG", "<<<<versionCode" + Integer.parseInt(versionCode) + "deviceVersionCode" + deviceVersionCode);
                    hasNewOTAVersion = false;
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }


    /**
     * Builds the same request as checkIfShouldQueryOTA_origin, but adds softwareVersion only when
     * one is passed in. The parameter shadows the targetDeviceVersion field, so this method never
     * writes that field.
     */
    private void checkIfShouldQueryOTA(final String targetDeviceVersion) {
        if (deviceVersionCode == 0 || hardwareVersionCode == 0 || deviceType == null || (!isTws && isLeft == 0))
            return;

        String side = "0";
        if (isTws) {
            side = "0";
        } else if (isLeft == 1) {
            side = "1";
        } else {
            side = "2";
        }
        JSONObject js_request = UITools.getResquestBaseJson();
        try {
            if (DataApplication.getInstance().deviceInfo.deviceVersion.equals("V5.0.0") && (DataApplication.getInstance().deviceInfo.deviceType.equals("AID JY-02"))){
                js_request.put("language", "1");
            }else{
                js_request.put("language",language.equals("1") ? "0" : "1"  );
            }
            js_request.put("deviceType", deviceType);
            js_request.put("status", "0");
            js_request.put("side", side);

            // Setters pass null; the follow-up call in onSuccess passes a fixed intermediate
            // version.
            if (targetDeviceVersion !=null){
                js_request.put("softwareVersion",targetDeviceVersion);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams params = UITools.getRequestParams("/fota/queryFw");
        params.setBodyContent(js_request.toString());

        Log.d("TAG", "" + js_request.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("TAG", "/fota/queryFw" + result);
                if (TextUtils.isEmpty(result)) return;
                OtaVersionInfo response = new Gson().fromJson(result, OtaVersionInfo.class);
                if (response.getCode() != HandRehabDefine.RET_OK || response.getData() == null)
                    return;
                OtaVersionInfo.OTAFirmware data = response.getData();

                // The same stripping applies here: "V5.1.2" parses to 512.
                String versionCode = data.getSoftwareVersion();        versionCode = versionCode.replaceAll("V", "");
                versionCode = versionCode.replaceAll("\\.", "");
                targetDeviceVersionCode = Integer.parseInt(versionCode);
                if (targetDeviceVersionCode > deviceVersionCode) {

                    Log.d("TAG", ">>>>versionCode" + Integer.parseInt(versionCode) + "deviceVersionCode" + deviceVersionCode);
                    hasNewOTAVersion = true;
                    // For JY-02, an update past 509 from below 509 goes through the 509 build. A
                    // second query pinned to "5.0.9" is sent, and this reply is kept in
                    // targetFirmware. Example: device 505 and reply V5.1.2 give 512 > 509 and 505
                    // < 509. If the second reply parses to 509 it lands in middleFirmware and
                    // overwrites targetDeviceVersionCode with 509.
                    if (deviceType.equals("AID JY-02")) {
                        if (targetDeviceVersionCode > 509) {
                            if (deviceVersionCode < 509) {
                                checkIfShouldQueryOTA("5.0.9");
                            }
                            targetFirmware = data;

                        } else if (targetDeviceVersionCode == 509) {
                            middleFirmware = data;
                        } else {
                            targetFirmware = data;
                        }
                    } else if (deviceType.equals("AID JY-03")) {
                        if (targetDeviceVersionCode > 361) {
                            if (deviceVersionCode < 361) {
                                checkIfShouldQueryOTA("3.6.1");
                            }
                            targetFirmware = data;

                        } else if (targetDeviceVersionCode == 361) {
                            middleFirmware = data;
                        } else {
                            targetFirmware = data;
                        }
                    } else {
                        // Other types only ever fill targetFirmware.
                        targetFirmware = data;
                    }
                    if (targetFirmware != null) {
                        Log.d("TAG", "onSuccess: " + targetFirmware.getSoftwareVersion());
                    }
                    if (middleFirmware != null) {
                        Log.d("TAG", "onSuccess: " + middleFirmware.getSoftwareVersion());
                    }


                } else {
                    // An equal or older reply clears hasNewOTAVersion but leaves the stored
                    // firmware fields unchanged.
                    Log.d("TAG", "<<<<versionCode" + Integer.parseInt(versionCode) + "deviceVersionCode" + deviceVersionCode);
                    hasNewOTAVersion = false;
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });
    }
}
