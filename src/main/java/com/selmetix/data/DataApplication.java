/*
 * Application object that keeps process-wide state (database handle, device and report info,
 * screen-flow flags) and exposes itself through a static instance. onCreate sets that instance
 * first, opens the database and configures xUtils networking with a host-filtering verifier. It
 * then forces the default resource configuration, registers lifecycle callbacks that count visible
 * activities and act on the finish and exit flags, and reloads device info with its runtime fields
 * reset. Last it initializes Bugly and binds BluetoothService. Other code reaches this state
 * through getInstance() or getContext(), which return null until onCreate has run.
 */
package com.selmetix.data;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.YSFOptions;
import com.tencent.bugly.crashreport.CrashReport;
import com.selmetix.bluetooth.BluetoothEvent;
import com.selmetix.bluetooth.BluetoothType;
import com.selmetix.db.DBOperate;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.tools.Utils;
import com.selmetix.ui.airpod.listentest.ListenTestHospitalActivity;
import com.selmetix.ui.airpod.listentest.ListenTestReadyActivity;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.ConnectBleHintActivity;
import com.selmetix.ui.other.HomeActivity;
import com.selmetix.vo.DeviceInfo;
import com.selmetix.vo.ReportInfo;
import com.selmetix.vo.SoundInfo;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.greenrobot.eventbus.EventBus;
import org.xutils.x;

public class DataApplication extends Application {
    public DBOperate dbOperate;
    public ReportInfo reportInfo;
    public DeviceInfo deviceInfo;
    /**
     * Set true by every activity start and set false only when the started-activity count falls
     * back to 0.
     */
    public boolean isForeground;
    public boolean isOpenDialog;
    private Intent serviceIntent;
    private String TAG = "DataApplication";
    public boolean isInOTA = false;
    private static DataApplication instance;
    /**
     * Started minus stopped activities; reaching 0 marks the move to the background.
     */
    private int activityCount = 0;
    /** 设备注册页面被实例化的次数 */
    public int deviceRegisterCount = 0;
    public int languageAreaType;
    /** 标记检测只完成一部分(可能是左耳只检测完，还是右耳没检测完) */
    public boolean isFinishListenActivit;
    /** 用于退出APP */
    public boolean isExitApp;
    /**
     * Set to an empty string on every process start, so it is not null after onCreate.
     */
    public String curToken;

    public static DataApplication getInstance() {
        return instance;
    }

    public static DataApplication getContext() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that later calls in this method, such as
        // Utils.getAreaType(getContext()), see a non-null instance.
        instance = this;
        dbOperate = new DBOperate(instance);
        dbOperate.open();
        curToken = "";
        x.Ext.init(this);
        x.Ext.setDebug(true); // 输出debug日志
        // A host passes only if its name contains one of the five listed substrings and the
        // platform default verifier also accepts it. Every other host returns false and its HTTPS
        // request fails. Matching is by substring, so the text may appear anywhere in the name.
        x.Ext.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                Log.d(TAG, "verify: hostname" + hostname);
                if (hostname.contains("acmehear")) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
                if (hostname.contains("bugly")) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
                if (hostname.contains("wanproxy")) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
                if (hostname.contains("qiyukf")) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
                if (hostname.contains("acmestore")) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
                return false;
            }
        });
        // 设置默认语言，因为有部分的手机会出现多语言的问题，让他们的界面永远显示的是默认语言
        // 获取系统的分辨率对象
        Resources resources = super.getResources();
        // 获取手机当前的默认配置
        Configuration configuration = new Configuration();
        // 让手机的配置等于默认配置
        configuration.setToDefaults();
        // 更新资源配置
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // Registered during onCreate, before any activity starts, so activityCount begins at 0.
        managerActivity();
        // RxJava异常处理
        setRxJavaErrorHandler();
        reportInfo = new ReportInfo();
        // Persisted device data is loaded first, then its per-session values (CBC counts, volumes
        // and the four SoundInfo objects) are reset, so each launch starts from zero.
        deviceInfo = DeviceSharedPreferences.getDevice();
        deviceInfo.leftCbcNumber = 0;
        deviceInfo.rightCbcNumber = 0;
        deviceInfo.leftVoice = 0;
        deviceInfo.rightVoice = 0;
        deviceInfo.leftChunSoundInfo = new SoundInfo();
        deviceInfo.rightChunSoundInfo = new SoundInfo();
        deviceInfo.leftComfortSoundInfo = new SoundInfo();
        deviceInfo.rightComfortSoundInfo = new SoundInfo();
        // 标记用户是否做过检测
        String curSaveName = SharedPrefsUtil.getValue(this, "USERSAVENAMEKEY","");
        // The key ends with the saved user name, so each user has a separate test flag; false is
        // read when nothing is stored.
        deviceInfo.isFinishListenTest = SharedPrefsUtil.getValue(this, "DEVICELISTENTESTKEY"+curSaveName, false);

        // Bugly异常信息记录
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        // 启动前台服务
        serviceIntent = new Intent(this, BluetoothService.class);
        if (isForeground) {
            startForegroundService(serviceIntent);
        }
        // BIND_AUTO_CREATE creates BluetoothService if it is not running and keeps it alive while
        // it is bound. Both callbacks are empty, so the binder is never used.
        bindService(serviceIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
        // 检测当前设备的地区
        languageAreaType = Utils.getAreaType(getContext());

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e("onTerminate", "onTerminate");
        // The disconnect request goes out as a BluetoothEvent on EventBus only while deviceInfo
        // reports a connection.
        if (deviceInfo.isConnected) {
            BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.DISCONNECT);
            EventBus.getDefault().post(bluetoothEvent);
        }
    }

    private void setRxJavaErrorHandler() {
        // Any error that reaches RxJava's global handler is printed and swallowed rather than
        // rethrown.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    private void managerActivity() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                isForeground = true;
                Log.d(TAG, "onActivityStarted: ");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Records every resumed activity as the top one, before the checks below may
                // finish it.
                CustomActivityManager.getInstance().setTopActivity(activity);
                Log.d(TAG, "onActivityResumed: " + activity.getComponentName());
                //finish除HomeActivity之外的Activity
                if(isFinishListenActivit && !(activity instanceof HomeActivity)) {
                    if(activity instanceof ListenTestReadyActivity || activity instanceof
                            ConnectBleHintActivity || activity instanceof ListenTestHospitalActivity){
                        Intent intent = new Intent(activity, HomeActivity.class);
                        activity.startActivity(intent);
                    }
                    activity.overridePendingTransition(0,0);
                    Log.d(TAG, "finish: " + activity.getComponentName());
                    // app从后台返回前台不伦是在做检测时还是没有做检测，都不允许进入主页面
                    activity.finish();
                    return;
                }
                // 用于退出APP
                if (isExitApp) {
                    // Each activity is likewise finished on resume while isExitApp stays true, so
                    // the screen revealed underneath is finished in turn.
                    activity.finish();
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                // Posted once per transition, when the last started activity stops. Moving between
                // two screens starts the new one before stopping the old, so the count stays above
                // 0 and nothing is posted.
                if(activityCount == 0){
                    isForeground = false;
                    Log.w(TAG, "app切换到后台");
                    EventBus.getDefault().post(new ActivityEventEntity(ActivityEventConstants.AppEnterBackground));
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called for its side effect, which resets the configuration to defaults when the font
        // scale is not 1; the return value is discarded.
        if(newConfig.fontScale!=1){
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Every lookup forces the defaults when the system font scale differs from 1. A setting of
        // 1.3, for example, is replaced by the default configuration with a scale of 1, so text
        // ignores the system font size.
        if(resources.getConfiguration().fontScale != 1){
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        }
        return resources;
    }

    private YSFOptions options() {
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        return options;
    }

}
