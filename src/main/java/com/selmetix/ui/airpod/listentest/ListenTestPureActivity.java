/*
 * Lets the user start a hearing test from whichever earbud is worn. The left and right panels are
 * greyed out for ears not reported as worn. On creation the screen asks the device to re-check
 * ear-in state, and it redraws the panels whenever a CMD_EAR_IN_CHECK reply or a connection change
 * arrives as an event. A tap on a worn ear writes the chosen ear, single- or double-ear mode and a
 * starting test count into the shared deviceInfo, then replaces the whole task with
 * ListenTestSoudActivity. The system back key is ignored, so the way home is the toolbar back
 * dialog, which also tells the device to leave the test, or the dialog shown on disconnect.
 */
package com.selmetix.ui.airpod.listentest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.polidea.rxandroidble2.RxBleConnection;
import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.SeBaseActivity;

import java.util.Timer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListenTestPureActivity extends SeBaseActivity {
    private Timer timer;

    private View leftTestLay;
    private View rightTestLay;

    boolean sendData;
    /**
     * Both ear panels share this flag, so a tap on one blocks the other until that tap either
     * fails the worn check or the activity finishes.
     */
    private boolean shouldResponse; //避免重复触发点击事件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置显示内容
        setContentView(R.layout.activity_listen_test_pure);

        // Starts enabled; after that it is set back to true only when a tapped ear turns out not
        // to be worn.
        shouldResponse = true;
// Toolbar  设置titleBar 的显示
        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a confirm dialog instead of finishing directly, so the device can be told
                // to leave the test first.
                showBackAlertView();
            }
        });
        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_ready_text));

        leftTestLay = findViewById(R.id.leftTestLay);
        leftTestLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the flag before any other work drops a second quick tap that arrives
                // during the same handling.
                if (!shouldResponse) { return; }

                shouldResponse = false;

                DataApplication application = DataApplication.getInstance();


                if(application.deviceInfo.leftEarInState){  //有人戴的才能点击
                    application.deviceInfo.isListenCheckState = HandRehabDefine.SOUD_EAR_STATE_LEFT;
                }
                else {
                    // An unworn ear makes the tap a no-op, and the flag is restored so the user
                    // can tap again once the ear is worn.
                    shouldResponse = true;
                    return;
                }

                Intent intent  = new Intent(ListenTestPureActivity.this, ListenTestSoudActivity.class);

                // With both ears worn, the stored count starts at 0; with only the left ear it
                // starts at 2. The extra passed on is always one above the stored count: 0 gives
                // 1, and 2 gives 3.
                if(application.deviceInfo.rightEarInState){  //进行双耳检测
                    application.deviceInfo.isBoublecheck = true;
                    application.deviceInfo.listenTestCount = 0;
                    intent.putExtra("SOUD_EAR_TEST_COUNT",1);
                }
                else {  //只检测左耳
                    application.deviceInfo.isBoublecheck = false;
                    application.deviceInfo.listenTestCount = 2;
                    intent.putExtra("SOUD_EAR_TEST_COUNT",3);

                }
                // Both the current and the previous ear extras start as the tapped ear.
                intent.putExtra("SOUD_EAR_STATE",HandRehabDefine.SOUD_EAR_STATE_LEFT);
                intent.putExtra("SOUD_OLD_EAR_STATE",HandRehabDefine.SOUD_EAR_STATE_LEFT);
                // NEW_TASK with CLEAR_TASK empties the task so the test screen becomes its only
                // activity, and the finish() call below ends this one as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ListenTestPureActivity.this.startActivity(intent);
                ListenTestPureActivity.this.finish();
            }
        });

        rightTestLay = findViewById(R.id.rightTestLay);
        rightTestLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!shouldResponse) {
                    return;
                }

                shouldResponse = false;

                DataApplication application = DataApplication.getInstance();
                // This handler mirrors the left one with the sides swapped: a worn right ear is
                // required, and a worn left ear switches on double-ear mode.
                if(application.deviceInfo.rightEarInState){  //有人戴的才能点击
                    application.deviceInfo.isListenCheckState = HandRehabDefine.SOUD_EAR_STATE_RIGHT;
                }
                else {
                    shouldResponse = true;
                    return;
                }

                Intent intent  = new Intent(ListenTestPureActivity.this, ListenTestSoudActivity.class);


                if(application.deviceInfo.leftEarInState){  //进行双耳检测
                    application.deviceInfo.isBoublecheck = true;
                    application.deviceInfo.listenTestCount = 0;
                    intent.putExtra("SOUD_EAR_TEST_COUNT",1);
                }
                else {  //只检测右耳
                    application.deviceInfo.isBoublecheck = false;
                    application.deviceInfo.listenTestCount = 2;
                    intent.putExtra("SOUD_EAR_TEST_COUNT",3);

                }
                intent.putExtra("SOUD_EAR_STATE",HandRehabDefine.SOUD_EAR_STATE_RIGHT);
                intent.putExtra("SOUD_OLD_EAR_STATE",HandRehabDefine.SOUD_EAR_STATE_RIGHT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ListenTestPureActivity.this.startActivity(intent);
                ListenTestPureActivity.this.finish();
            }
        });

        // Draw the panels from the cached ear state first, then ask the device to re-check; its
        // reply redraws them through onInstructionEntityEvent.
        nodifyView();//显示左右耳戴佩信息
        sendCheckInEarToDevice();
    }




    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the timer if one exists and drops the reference, so a stopped screen keeps no
        // pending timer tasks.
        if (timer != null) {

            timer.cancel();
            timer = null;

        }

    }


    //send instruction to equipment if it has on ear
    private void sendCheckInEarToDevice() {
        // Builds a CMD_EAR_IN_CHECK instruction with a single 0 payload byte and hands its buffer
        // to BluetoothService.
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_EAR_IN_CHECK, new byte[]{0}).getBuffer();
        BluetoothService.sendData(data);
    }

    //send instruction to equipment if it has on ear
    private void sendCheckInEarToDevice1() {
        byte[] data = new InstructionEntity(BluetoothConstants.CMD_EAR_IN_CHECK, new byte[]{1}).getBuffer();
        BluetoothService.sendData(data);
    }


    /**
     * Maps each ear's worn flag onto its panel: worn shows full colour, not worn shows grey. It
     * reads deviceInfo on every call, so it reflects whatever the last update stored.
     */
    private void nodifyView() {
        DataApplication application = DataApplication.getInstance();
        if (application.deviceInfo.rightEarInState) {
            setHuise(rightTestLay, 1);
        } else {
            setHuise(rightTestLay, 0);
        }

        if (application.deviceInfo.leftEarInState) {
            setHuise(leftTestLay, 1);
        } else {
            setHuise(leftTestLay, 0);
        }
    }

    /**
     * A ColorMatrix with saturation 0 removes all colour, and with 1 leaves colours unchanged.
     * Setting the filter on the paint of a hardware layer applies it to the view and all of its
     * children at once.
     */
    private void setHuise(View view, int saturation) { //0 is gray scale, 1 is normal
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }


    private void showhint() {
        String hint = "";
        hint += getString(R.string.loc_peidai_tishi_text);


        AlertDialog alertDialog = new AlertDialog.Builder(ListenTestPureActivity.this).setCancelable(false).setTitle(getString(R.string.loc_hint)).setNegativeButton(getString(R.string.loc_submit), null).setMessage(hint).create();
        alertDialog.show();
    }




    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        // Only CMD_EAR_IN_CHECK replies matter here; other command codes match no case and are
        // ignored.
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_EAR_IN_CHECK:
                nodifyView();
                break;
        }
    }

    //device connect state
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        // Connect and disconnect both redraw the panels from the current ear state, but only a
        // disconnect also shows the blocking dialog. Transitional states do nothing.
        switch (event) {
            case CONNECTED:
            {
                nodifyView();
            }
            break;
            case DISCONNECTED:
                nodifyView();
                showDisconnetView();
                break;
            case CONNECTING:
                break;
            case DISCONNECTING:
                break;

            default:
                break;
        }
    }



    //屏蔽返回键
    public void onBackPressed() {

    }

    /**
     * The dialog cannot be cancelled and has one button, so after a disconnect the only choice is
     * the home page. Unlike the back dialog, it sends no instruction and starts home without
     * clearing the task.
     */
    public void showDisconnetView() {
        AlertDialog alertDialog = new AlertDialog.Builder(ListenTestPureActivity.this).setCancelable(false).setTitle(getString(R.string.loc_hint)).setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ListenTestPureActivity.this, HomePageActivity.class);
                startActivity(intent);
                ListenTestPureActivity.this.finish();
            }
        }).setMessage(getString(R.string.hint_sound_text_interrupt)).create();
        alertDialog.show();
    }

    /**
     * Confirming sends the exit instruction before navigating, and the home page then replaces the
     * whole task. Cancel only dismisses the dialog and stays on this screen.
     */
    private void showBackAlertView() {
        AlertDialog alertDialog = new AlertDialog.Builder(ListenTestPureActivity.this).setCancelable(false).setTitle(getString(R.string.loc_hint)).setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //通知设备退出测听界面
                byte[] data = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[]{0x00}).getBuffer();
                BluetoothService.sendData(data);

                Intent intent = new Intent(ListenTestPureActivity.this, HomePageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ListenTestPureActivity.this.startActivity(intent);
                ListenTestPureActivity.this.finish();
            }
        }).setNegativeButton(getString(R.string.loc_cannel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setMessage(getString(R.string.hint_out_listen_test)).create();
        alertDialog.show();
    }
}
