/*
 * Shows the splash screen and then routes the user to the right start screen. Launches that are
 * not the task root close at once. For a Chinese locale the protocol dialog is shown until the
 * user accepts it, and acceptance is saved in preferences. next() then binds the logo view and
 * calls showPage(), which starts Unicorn (Chinese locale only), loads the launch image with Glide
 * and schedules a one-shot 3500 ms Timer. That timer picks the next activity from
 * languageAreaType, the saved login and IS_AID, then finishes this screen. onDestroy cancels a
 * pending timer, and back presses are ignored.
 */
package com.selmetix.ui.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.YSFOptions;
import com.selmetix.data.DataApplication;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.ConnectBleHintActivity;
import com.selmetix.ui.settings.LoginActivity;
import com.selmetix.widget.ProtocolDialog;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {

    private final String WELCOME_PAGE_KEY = "WELCOME_PAGE_KEY";
    private ImageView deviceGifImage;
    private boolean isLogoFinish;
    private int MESSAGE_SUCCESS = 10001;
    private Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher relaunch into an already running task is not the root, so it closes here and
        // no second splash stacks on top of the app.
        if (!isTaskRoot()) { //判断该Activity是不是任务空间的源Activity
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        if (Utils.isZH(this)) {
            // The flag starts as false, so the dialog shows on first launch and every later launch
            // until done() stores true.
            boolean isOk = SharedPrefsUtil.getValue(this, "IS_USER_DIRECT_NOT_COMPLETE", false);
            if (!isOk) {
                ProtocolDialog protocolDialog = new ProtocolDialog(this);
                protocolDialog.show();
                // The callback is set after show(), so it relies on the dialog calling it only on
                // a later user action; cancel() leaves the app without saving anything.
                protocolDialog.setCallback(new ProtocolDialog.Callback() {
                    @Override
                    public void cancel() {
                        finish();
                    }

                    @Override
                    public void done() {
                        SharedPrefsUtil.putValue(WelcomeActivity.this, "IS_USER_DIRECT_NOT_COMPLETE", true);
                        next();
                    }
                });
            } else {
                next();
            }
        } else {
            next();
        }

    }

    /**
     * This must run after setContentView, and deviceGifImage must be assigned before showPage()
     * loads an image into it.
     */
    private void next() {
        deviceGifImage = findViewById(R.id.logoView);
        showPage();
    }

    /**
     * This gives Unicorn a default StatusBarNotificationConfig and sets no other option.
     */
    private YSFOptions options() {
        YSFOptions options = new YSFOptions();
        StatusBarNotificationConfig statusBarNotificationConfig = new StatusBarNotificationConfig();

        options.statusBarNotificationConfig = statusBarNotificationConfig;
        return options;
    }

    /**
     * When a message arrives, this runs showPage() again, which reloads the image and schedules a
     * new timer.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showPage();
        }
    };
    private void showPage() {
        if (Utils.isZH(this)) {
            Unicorn.init(this, "YOUR_UNICORN_APP_KEY", options(), new UnicornImageLoader() {
                @Override
                public Bitmap loadImageSync(String uri, int width, int height) {
                    return null;
                }

                @Override
                public void loadImage(String uri, int width, int height, ImageLoaderListener listener) {

                }
            });
        }
        // RESOURCE keeps the decoded launch image in the disk cache so later launches skip
        // decoding it.
        RequestOptions gifOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        // A languageAreaType of 0 gets the Chinese launch image, and any other value gets the
        // English one.
        if (DataApplication.getInstance().languageAreaType == 0) {
            Glide.with(this).load(R.mipmap.launch_screen_cn).apply(gifOptions).into(deviceGifImage);
        } else {
            Glide.with(this).load(R.mipmap.launch_screen_en).apply(gifOptions).into(deviceGifImage);
        }

        //创建定时器
        timer = new Timer();
        //匿名内部类
        TimerTask timerTask = new TimerTask() {
            // This runs once on the Timer's background thread 3500 ms after scheduling, and it
            // cancels its own timer first so the thread ends.
            @Override
            public void run() {
                //取消定时器
                timer.cancel();
                // With area 0 and no saved login, IS_AID chooses the target: 0 opens device type
                // choice, 1 opens login and 2 opens the simple BLE connect screen. Any other value
                // starts nothing and does not finish this screen.
                if (DataApplication.getInstance().languageAreaType == 0) { //中文环境
                    if (checkIfNeedLogin()) { //尚未登录
                        int isAid = SharedPrefsUtil.getValue(WelcomeActivity.this, "IS_AID", 0);
                        if (isAid == 0) {
                            Intent intent = new Intent(WelcomeActivity.this, DeviceTypeChooseActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (isAid == 1) {
                            Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (isAid == 2) {
                            Intent intent = new Intent(WelcomeActivity.this, SimpleConnectBLEActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(WelcomeActivity.this, ConnectBleHintActivity.class);
                        intent.putExtra("from_home", false);
                        startActivity(intent);
                        finish();
                    }

                } else if (DataApplication.getInstance().languageAreaType == 1 ||
                        DataApplication.getInstance().languageAreaType == 2) {
                    Intent intent = new Intent(WelcomeActivity.this, ConnectBleHintActivity.class);
                    intent.putExtra("from_home", false);
                    startActivity(intent);
                    finish();
                } else {
                    String userName = SharedPrefsUtil.getValue(WelcomeActivity.this, "USERSAVENAMEKEY", "");
                    String userId   = SharedPrefsUtil.getValue(WelcomeActivity.this, "USERSAVEID", "");

                    Intent intent;
                    if (userName.length() > 0 && userId.length() > 0  ) {
                        intent = new Intent(WelcomeActivity.this, ConnectBleHintActivity.class);
                        intent.putExtra("from_home", false);
                    } else {
                        intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }


            }
        };
        //使用定时器
        timer.schedule(timerTask, 3500);
    }

    /**
     * 本地没有保存用户名或用户ID时返回 true
     */
    private boolean checkIfNeedLogin() {
        String userName = SharedPrefsUtil.getValue(this, "USERSAVENAMEKEY", "");
        String userId =
                SharedPrefsUtil.getValue(this, "USERSAVEID", "");

        return !(userName.length() > 0 && userId.length() > 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only if showPage() ran, which is not the case after a non-root finish
        // or a cancelled dialog.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * The empty body swallows Back, so the user cannot leave before the timer routes onward.
     */
    @Override
    public void onBackPressed() {

    }
}
