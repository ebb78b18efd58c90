/*
 * Queues report strings, persists the queue as a JSON array under the USERSAVEREPORT preference
 * and posts them one at a time to /client/reports/insert. The constructor reloads any queue saved
 * earlier and, unless the languageAreaType or IS_AID checks turn uploads off, starts a Timer whose
 * task fires at once and then every 15 seconds. Each tick posts only the head of the queue, which
 * is removed and the queue saved again only after a successful response, so failed reports stay
 * first and are retried on later ticks. addReportReuestStr appends and saves, then replaces the
 * timer with a fresh one.
 */
package com.selmetix.tools;

import android.util.Log;

import com.google.gson.Gson;
import com.selmetix.data.DataApplication;
import com.selmetix.vo.ReportObject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ReportUploadTool {

    /**
     * Read from the IS_AID preference, defaulting to 0; a value of 2 turns uploading off.
     */
    private int is_aid = 0;
    /**
     * Built eagerly when the class loads, so the constructor's preference reads and timer start
     * happen then and need DataApplication's context to be ready.
     */
    private static ReportUploadTool instance = new ReportUploadTool();

    /**
     * Pending report strings, oldest first; the saved JSON copy is rewritten after each add and
     * each successful post.
     */
    private ArrayList<String> unUploadReportArray;
    private Timer uploadTimer;
    private TimerTask uploadTimerTask;
    /** True while the first report's post is under way, so it is not posted (and removed) twice. */
    private volatile boolean uploading;

    public static ReportUploadTool getInstance() {

        return instance;
    }

    private ReportUploadTool() {
        is_aid = SharedPrefsUtil.getValue(DataApplication.getContext(), "IS_AID", 0);

        // 首先根据现有的本地存储，初始化出未上传的数据
        Log.d("TAG", "ReportUploadToolInit");
        String arryStr = SharedPrefsUtil.getValue(DataApplication.getContext(), "USERSAVEREPORT", "");
        if (arryStr.length() == 0) {
            Log.d("TAG", "No unupload report");
            unUploadReportArray = new ArrayList<String>();
        } else {
            // With the raw ArrayList type, Gson turns a JSON array of strings into String
            // elements, which the task later reads with get(0).
            unUploadReportArray = new Gson().fromJson(arryStr, ArrayList.class);
        }

        // When languageAreaType is 1 or 2, or is_aid is 2, no timer is started; the loaded queue
        // stays stored but is not posted.
        if (DataApplication.getInstance().languageAreaType == 2 || DataApplication.getInstance().languageAreaType == 1 || is_aid == 2) {
            return ;
        }

        uploadTimerTask = new TimerTask() {
            @Override
            public void run() {
                // uploading stays true from here until onFinished, so ticks that fire while a post
                // is pending skip instead of sending the head entry again.
                if (!uploading && unUploadReportArray.size() > 0) {
                    uploading = true;
                    String reportDataStr = unUploadReportArray.get(0);
                    //去上传
                    RequestParams params = UITools.getRequestParams("/client/reports/insert");

                    DataApplication data = DataApplication.getInstance();
                    ReportObject object = new ReportObject();
                    if (data.deviceInfo.getLeftDeviceId() != null) {
                        object.deviceID = data.deviceInfo.getLeftDeviceId();
                    }

                    if (data.deviceInfo.getRightDeviceId() != null) {
                        object.device1ID = data.deviceInfo.getRightDeviceId();
                    }

                    // clientID and createBy both take the USERSAVEID preference, or an empty
                    // string if it is unset.
                    object.clientID = SharedPrefsUtil.getValue(DataApplication.getContext(), "USERSAVEID", "");
                    object.createBy = object.clientID;
                    object.reportData = reportDataStr;
                    params.setAsJsonContent(true);
                    params.setBodyContent(new Gson().toJson(object));
                    Log.d("TAG", "param" + new Gson().toJson(object));
                    Log.d("TAG", "uri" + params.getUri());
                    x.http().post(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            Log.e("onSuccess", "/client/reports/insert" + s);
                            // Index 0 is still the entry just posted, because the uploading flag
                            // kept any other post from starting; the shortened queue is saved at
                            // once.
                            unUploadReportArray.remove(0);
                            SharedPrefsUtil.putValue(DataApplication.getContext(), "USERSAVEREPORT", new Gson().toJson(unUploadReportArray));
                        }

                        @Override
                        public void onError(Throwable throwable, boolean b) {
                            Log.e("onError", "" + throwable.toString());
                        }

                        @Override
                        public void onCancelled(CancelledException e) {
                            Log.e("onCancelled", e.getLocalizedMessage());
                        }

                        @Override
                        public void onFinished() {
                            // Runs after success, error or cancel alike, so the next tick can post
                            // again; after an error the same head entry is retried.
                            uploading = false;
                        }
                    });
                }
            }
        };


        //初始化定时器
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }

        uploadTimer = new Timer();
        // Delay 0 posts at once, then every 15000 ms; a report that keeps failing is tried at 0 s,
        // 15 s, 30 s and so on.
        uploadTimer.schedule(uploadTimerTask, 0, 15000);

    }

    /**
     * Appends the report and saves the whole queue before the upload checks, so reports are kept
     * even when uploading is turned off.
     */
    public void addReportReuestStr(String requestStr) {
        unUploadReportArray.add(requestStr);
        SharedPrefsUtil.putValue(DataApplication.getContext(), "USERSAVEREPORT", new Gson().toJson(unUploadReportArray));

        if (DataApplication.getInstance().languageAreaType == 2 || DataApplication.getInstance().languageAreaType == 1 || is_aid == 2) {
            return ;
        }

        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }

        uploadTimer = new Timer();

        uploadTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!uploading && unUploadReportArray.size() > 0) {
                    uploading = true;
                    String reportDataStr = unUploadReportArray.get(0);
                    //去上传
                    RequestParams params = UITools.getRequestParams("/client/reports/insert");

                    DataApplication data = DataApplication.getInstance();
                    ReportObject object = new ReportObject();
                    if (data.deviceInfo.getLeftDeviceId() != null) {
                        object.deviceID = data.deviceInfo.getLeftDeviceId();
                    } else {
                        // Unlike the constructor's task, this one sends "0" for a missing left or
                        // right device id.
                        object.deviceID = "0";
                    }

                    if (data.deviceInfo.getRightDeviceId() != null) {
                        object.device1ID = data.deviceInfo.getRightDeviceId();
                    } else {
                        object.device1ID = "0";
                    }
                    object.clientID = SharedPrefsUtil.getValue(DataApplication.getContext(), "USERSAVEID", "");
                    object.createBy = object.clientID;
                    object.reportData = reportDataStr;
                    params.setAsJsonContent(true);
                    params.setBodyContent(new Gson().toJson(object));
                    Log.d("TAG", "param" + new Gson().toJson(object));
                    Log.d("TAG", "uri" + params.getUri());
                    x.http().post(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String s) {
                            Log.e("onSuccess", "/client/reports/insert" + s);
                            unUploadReportArray.remove(0);
                            SharedPrefsUtil.putValue(DataApplication.getContext(), "USERSAVEREPORT", new Gson().toJson(unUploadReportArray));
                        }

                        @Override
                        public void onError(Throwable throwable, boolean b) {
                            Log.e("onError", "" + throwable.toString());
                        }

                        @Override
                        public void onCancelled(CancelledException e) {
                            Log.e("onCancelled", e.getLocalizedMessage());
                        }

                        @Override
                        public void onFinished() {
                            uploading = false;
                        }
                    });
                }
            }
        };

        // The new timer fires at once, so each added report triggers an immediate attempt unless a
        // post is still pending.
        uploadTimer.schedule(uploadTimerTask, 0, 15000);
    }

}
