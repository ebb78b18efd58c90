/*
 * Shows the listen-test introduction video and is the entry point to the test selection and the
 * report list. onCreate wires the views and starts one request for the video address; the address
 * path depends on whether the app language is Chinese. A successful response sets the video URI
 * and sets isLoadVedioOK. That flag gates both the overlay that starts playback and the start
 * button in onClick. The skip button bypasses the flag and the device check and opens the test
 * selection directly.
 */
package com.selmetix.ui.airpod.listentest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.NetWorkUtil;
import com.selmetix.tools.UITools;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.vo.PageInfo;
import com.selmetix.widget.LoadingDialog;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ListenTestMyReportActivity extends BaseActivity implements View.OnClickListener {

    private VideoView videoView;
    private View playViewLay;
    private Button playBtn;
    private Button skipBtn;
    /**
     * Set only after a non-empty response parses with code RET_OK. With no network or a failed
     * request it stays false, and the play overlay and start button do nothing for the life of the
     * page.
     */
    private boolean isLoadVedioOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_test_my_report);

        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing first stops playback before the page closes.
                videoView.pause();
                finish();
            }
        });

        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_listen_test));
        videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));

        ImageView reportListImage = findViewById(R.id.reportListImage);

        playViewLay = findViewById(R.id.playViewLay);
        View playBtnLay = findViewById(R.id.playBtnLay);
        playBtnLay.setOnClickListener(this);
        playBtn = findViewById(R.id.playBtn);
        playBtn.setOnClickListener(this);
        skipBtn = findViewById(R.id.skipBtn);
        skipBtn.setOnClickListener(this);
        reportListImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListenTestMyReportActivity.this, ListenTestReportListActivity.class);
                startActivity(intent);
            }
        });

        // Called once per creation, with no retry if the request fails.
        requestVedioPage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.playBtn :{
                // The video is paused before the connection check, so with a disconnected device
                // the user sees the toast and the video stays paused.
                if (isLoadVedioOK) {
                    videoView.pause();
                    DataApplication application = DataApplication.getInstance();
                    if (!application.deviceInfo.isConnected) {
                        Toast.makeText(this, R.string.bluetooth_disconnect, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, ListenTestChoseActivity.class);
                    startActivity(intent);
                }
            }
            break;
            case R.id.playBtnLay :{
                if (isLoadVedioOK) {
                    // Hiding the overlay and skip button leaves the video area clear while it
                    // plays.
                    playViewLay.setVisibility(View.GONE);
                    skipBtn.setVisibility(View.GONE);
                    videoView.requestFocus();
                    videoView.start();
                }
            }
            break;
            case R.id.skipBtn :{
                // Opens the test selection without checking the loaded video or the device
                // connection.
                Intent intent = new Intent(this, ListenTestChoseActivity.class);
                startActivity(intent);
            }
            break;
        }
    }

    private void requestVedioPage() {
        int result = NetWorkUtil.getAPNType(this);
        // getAPNType returning -1 is treated as no network. The method returns before the loading
        // dialog exists, so nothing needs closing.
        if (result == -1) {
            Toast.makeText(this, getString(R.string.loc_no_net),Toast.LENGTH_SHORT).show();
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loc_loading));
        loadingDialog.show();
        String url = "/jy/api/common/getVideo/";
        // The suffix is appended after the trailing slash, so the path ends in "getVideo//1" for
        // Chinese and "getVideo//2" otherwise.
        if (Utils.isZH(DataApplication.getInstance())) {
            url += "/1";
        }else {
            url += "/2";
        }
        RequestParams params = UITools.getRequestParams(url);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // An empty body or a code other than RET_OK leaves isLoadVedioOK false and shows
                // no message.
                if (!TextUtils.isEmpty(result)) {
                    PageInfo pageInfo = new Gson().fromJson(result, PageInfo.class);
                    if (pageInfo.getCode() == HandRehabDefine.RET_OK) {
                        String pathString = pageInfo.getData().getVideoUrl();
                        videoView.setVideoURI(Uri.parse(pathString));
                        isLoadVedioOK = true;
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
                // onFinished runs after success, error or cancel, so the dialog closes on every
                // path.
                loadingDialog.close();
            }
        });
    }
}
