/*
 * Bridges a WebView page to the app's Bluetooth layer. The page calls getInfo() for user and
 * device JSON, and it calls sendData() with command bytes. Those bytes are forwarded to
 * BluetoothService, or, for an EEPROM read, handed to the RemoteActivity held in mContext. When
 * the EEPROM value lists come back through the setters, they are stored for
 * readLeftEE()/rightLeftEE() and streamed into the page. The streaming calls the page's readData
 * one value at a time on the main thread.
 */
package com.selmetix.ui.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.data.CustomActivityManager;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.ByteUtil;
import com.selmetix.tools.LogUploadTool;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.ui.ble.BluetoothService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class JavaScriptInterface {
    private static final String TAG = "JavaScriptInterface";
    public Context mContext;
    /**
     * These lists stay null until a setter runs; Gson then serialises null as "null" for the page.
     */
    public ArrayList<String> leftDeviceEEValue;
    public ArrayList<String> rightDeviceEEValue;
    /**
     * This cursor is shared by the streaming timer and is reset to 0 at the start of each send and
     * after the last value.
     */
    private int index;

    WebView myWebView;

    /**
     * The given webView is the one whose page receives the readData calls.
     */
    JavaScriptInterface(Context c, WebView webView) {
        mContext = c;
        this.myWebView = webView;
    }

    @JavascriptInterface
    public void sayHello(String str) {
        Log.d(TAG, "sayHello: ");
    }

    @JavascriptInterface
    public String readLeftEE() {
        Gson gson = new Gson();
        return gson.toJson(leftDeviceEEValue);
    }

    @JavascriptInterface
    public String rightLeftEE() {
        Gson gson = new Gson();
        return gson.toJson(rightDeviceEEValue);
    }

    /**
     * deviceSide is "0" for TWS, "1" when getIsLeft() is 1, and "2" otherwise. deviceType is 1 for
     * "AID JY-02" with color "3", 3 for "AID JY-03", and 2 for everything else, including other
     * JY-02 colors.
     */
    @JavascriptInterface
    public String getInfo() {
        JSONObject js_request = new JSONObject();
        DataApplication application = DataApplication.getInstance();
        String deviceSide ;
        if (application.deviceInfo.isTws()) {
            deviceSide = "0";
        } else {
            int isLeft = application.deviceInfo.getIsLeft();
            if (isLeft == 1) {
                deviceSide = "1";
            } else {
                deviceSide = "2";
            }
        }
        try {
            // The user name is read through the top activity, while the token and account use the
            // application context.
            String userName = SharedPrefsUtil.getValue(CustomActivityManager.getInstance().getTopActivity(), "USERSAVENAMEKEY", "");
            js_request.put("userName", userName);
            js_request.put("deviceSide", deviceSide);
            js_request.put("token", SharedPrefsUtil.getValue(DataApplication.getInstance(),
                    "USERSAVETOKEN", ""));
            js_request.put("name", SharedPrefsUtil.getValue(DataApplication.getInstance(),
                    "USERSAVEACCOUNT", ""));
            if (DataApplication.getInstance().deviceInfo.getDeviceType().equals("AID JY-02")
            && DataApplication.getInstance().deviceInfo.getColor().equals("3")) {
                js_request.put("deviceType", 1);
            } else if (DataApplication.getInstance().deviceInfo.getDeviceType().equals("AID JY-03")) {
                js_request.put("deviceType", 3);
            } else {
                js_request.put("deviceType", 2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getInfo: " + js_request.toString());
        return js_request.toString();
    }

    @JavascriptInterface
    public void sendData(byte[] datas) {
        Log.d("REMOTEMSG", ByteUtil.bytesToHex(datas) + "");
        LogUploadTool.getInstance().addLog("REMOTE");
        // Byte 2 holds the command and byte 3 the ear (1 = left, 2 = right). An EEPROM read with
        // any other ear value does nothing, and no other command is forwarded raw here.
        if (datas[2] == BluetoothConstants.CMD_READ_EEPROM) { // 读取左/右耳 EEPROM
            if (datas[3] == 1) {
                ((RemoteActivity)mContext).role = 1;
                ((RemoteActivity)mContext).readEEPROMValue(true, 0);
            } else if (datas[3] == 2) {
                ((RemoteActivity)mContext).role = 2;
                ((RemoteActivity)mContext).readEEPROMValue(true, 0);
            }
        } else {
            BluetoothService.sendData(datas);
        }

    }

    /**
     * Storing a list also starts streaming it to the page at once.
     */
    public void setLeftDeviceEEValue(ArrayList<String> leftDeviceEEValue) {
        this.leftDeviceEEValue = leftDeviceEEValue;
        sendEEPROMValueToServer(leftDeviceEEValue);
    }

    public void setRightDeviceEEValue(ArrayList<String> rightDeviceEEValue) {
        this.rightDeviceEEValue = rightDeviceEEValue;
        sendEEPROMValueToServer(rightDeviceEEValue);
    }

    /**
     * The timer fires at 0 ms and then every 120 ms. For a 3-item list, it posts readData at 0,
     * 120 and 240 ms and then cancels itself.
     */
    private void sendEEPROMValueToServer(ArrayList<String> targetArrayList) {
        index = 0;
        //创建定时器
        Timer sendTimer = new Timer();
        sendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String value = targetArrayList.get(index);
                Log.d(TAG, "run:value " + value);
                // The value is spliced in unquoted, so the page receives it as a raw script
                // expression.
                final String js = "javascript:readData(" + value + ")";
                Log.d("TAG", "run:" + js);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // evaluateJavascript must run on the WebView's UI thread, while this tick runs on
                // the Timer thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        myWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.i("TAG",s);
                            }
                        });
                    }
                });
                index++;
                // The timer stops after the last element is queued.
                if (index >= targetArrayList.size()) {
                    sendTimer.cancel();
                    index = 0;
                }
            }
        }, 0, 120);
    }
}
