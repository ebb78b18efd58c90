/*
 * Shows the result screen after one ear's sound test and sends the user on to retest that ear,
 * skip to the other ear's screen, or continue to the next stage. The ear under test, the previous
 * ear and a running test count arrive as intent extras and are passed to whichever activity comes
 * next; the forward paths raise the count by one first. Each retest or forward action first checks
 * the shared DataApplication device info to see whether the tested ear's earbud is in. If it is
 * not, a single wearing-hint dialog is shown instead of navigating. Device instructions and BLE
 * connection changes reach the screen through EventBus handlers on the main thread.
 */
package com.selmetix.ui.airpod.listentest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListenTestSRActivity extends SeBaseActivity {
    /**
     * Ear tested before this one, read from the extras and passed on only on the retest path.
     */
    private int oldEarState;
    private int earState;
    /**
     * Running test count; it is 1 when the extra is missing and is raised by one just before each
     * forward navigation.
     */
    private int testCount;
    /**
     * Set in onCreate only when listenTestCount is 1, as the ear opposite earState; otherwise it
     * keeps its default of 0.
     */
    private int nextEarState;

    /**
     * Stops wearing-hint dialogs from stacking: it is set when one is shown and cleared only by
     * that dialog's button, and all three buttons and device events share it.
     */
    private boolean isOpenDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOpenDialog = false;
        setContentView(R.layout.activity_listen_test_sr);

        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackAlertView();
            }
        });

        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(getString(R.string.loc_chunyin));

        TextView earStateText = findViewById(R.id.earStateText);
        Button listenTestNextBtn = findViewById(R.id.listenTestNextBtn);
        Button reTestBtn = findViewById(R.id.reTestBtn);
        Button gotoTestBtn = findViewById(R.id.gotoTestBtn);

        // Missing extras default to the left ear and a count of 1.
        earState = getIntent().getIntExtra("SOUD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
        oldEarState = getIntent().getIntExtra("SOUD_OLD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
        testCount = getIntent().getIntExtra("SOUD_EAR_TEST_COUNT", 1);

        // Any ear state other than left gets the right-ear label.
        if (earState == HandRehabDefine.SOUD_EAR_STATE_LEFT) {
            earStateText.setText(getString(R.string.loc_listen_left_ok));
        }else {
            earStateText.setText(getString(R.string.loc_listen_right_ok));
        }

        DataApplication application = DataApplication.getInstance();

        // With a listen test count of 1 the buttons offer the opposite ear, so earState left gives
        // nextEarState right and right-ear labels. Any other count hides the skip button and shows
        // a plain next label.
        if (application.deviceInfo.listenTestCount == 1) {
            if (earState == HandRehabDefine.SOUD_EAR_STATE_LEFT) {
                nextEarState = HandRehabDefine.SOUD_EAR_STATE_RIGHT;
                listenTestNextBtn.setText(getString(R.string.loc_listen_right));
                gotoTestBtn.setText(getString(R.string.loc_listen_right_skip));
            }else {
                nextEarState = HandRehabDefine.SOUD_EAR_STATE_LEFT;
                listenTestNextBtn.setText(getString(R.string.loc_listen_left));
                gotoTestBtn.setText(getString(R.string.loc_listen_left_skip));
            }

        }else {
            gotoTestBtn.setVisibility(View.GONE);
            listenTestNextBtn.setText(getString(R.string.loc_next));
        }

        gotoTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(ListenTestSRActivity.class.getSimpleName(), "gotoTestBtn.setOnClickListener...");
                // The tested ear counts as out when its in-ear flag in the shared device info is
                // false; an ear state that is neither left nor right never counts as out.
                boolean testedEarOut = (earState == HandRehabDefine.SOUD_EAR_STATE_LEFT && !application.deviceInfo.leftEarInState)
                        || (earState == HandRehabDefine.SOUD_EAR_STATE_RIGHT && !application.deviceInfo.rightEarInState);
                if (testedEarOut && !isOpenDialog) {
                    isOpenDialog = true;
                    // The dialog cannot be cancelled, so the only way to dismiss it is its button,
                    // which clears isOpenDialog.
                    AlertDialog dialog = new AlertDialog.Builder(ListenTestSRActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.loc_hint))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    isOpenDialog = false;
                                }
                            })
                            .setMessage(getString(R.string.loc_peidai_tishi_text))
                            .create();
                    dialog.show();
                    return;
                }

                // Skip path: opens ListenTestNSRActivity with the same ear and the count plus one,
                // and finishing removes this screen from the back stack.
                Intent intent = new Intent(ListenTestSRActivity.this, ListenTestNSRActivity.class);
                intent.putExtra("SOUD_EAR_STATE", earState);
                testCount += 1;
                intent.putExtra("SOUD_EAR_TEST_COUNT", testCount);
                startActivity(intent);
                ListenTestSRActivity.this.finish();

            }
        });

        reTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean testedEarOut = (earState == HandRehabDefine.SOUD_EAR_STATE_LEFT && !application.deviceInfo.leftEarInState) || (earState == HandRehabDefine.SOUD_EAR_STATE_RIGHT && !application.deviceInfo.rightEarInState);
                if (testedEarOut) {
                    if (!isOpenDialog) {
                        isOpenDialog = true;
                        AlertDialog dialog = new AlertDialog.Builder(ListenTestSRActivity.this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.loc_hint))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        isOpenDialog = false;
                                    }
                                })
                                .setMessage(getString(R.string.loc_peidai_tishi_text))
                                .create();
                        dialog.show();
                    }
                    // Returns whether or not a new dialog was shown, so a retest never starts
                    // while the tested ear is out.
                    return;
                }
                Log.d(ListenTestSRActivity.class.getSimpleName(), "reTestBtn.setOnClickListener...");
                // Retest reopens the sound screen with all three extras unchanged, so on this path
                // the count is not raised.
                Intent intent = new Intent(ListenTestSRActivity.this, ListenTestSoudActivity.class);
                intent.putExtra("SOUD_EAR_STATE", earState);
                intent.putExtra("SOUD_OLD_EAR_STATE", oldEarState);
                intent.putExtra("SOUD_EAR_TEST_COUNT", testCount);
                startActivity(intent);
                ListenTestSRActivity.this.finish();
            }
        });

        listenTestNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(ListenTestSRActivity.class.getSimpleName(), "listenTestNextBtn.setOnClickListener...");
                // Shares its navigation and in-ear check with a successful sound-result event from
                // the device.
                gotoNextPage();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(ListenTestSRActivity.class.getSimpleName(), "onStart()...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(ListenTestSRActivity.class.getSimpleName(), "onResume()...");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(ListenTestSRActivity.class.getSimpleName(), "onPause()...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(ListenTestSRActivity.class.getSimpleName(), "onStop()...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(ListenTestSRActivity.class.getSimpleName(), "onDestroy()...");
    }

    /**
     * Advances to ListenTestNoComfortActivity with the count plus one, unless the tested ear is
     * out. It is reached from the next button and from the device's sound-result reply, so both
     * obey the same in-ear check and the same dialog guard.
     */
    private void gotoNextPage() {
        DataApplication application = DataApplication.getInstance();
        boolean testedEarOut = (earState == HandRehabDefine.SOUD_EAR_STATE_LEFT && !application.deviceInfo.leftEarInState) || (earState == HandRehabDefine.SOUD_EAR_STATE_RIGHT && !application.deviceInfo.rightEarInState);
        if (testedEarOut) {
            // The ear is still out: with the dialog already shown there is nothing more to do.
            if (isOpenDialog) {
                return;
            }
            isOpenDialog = true;
            AlertDialog dialog = new AlertDialog.Builder(ListenTestSRActivity.this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.loc_hint))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            isOpenDialog = false;
                        }
                    })
                    .setMessage(getString(R.string.loc_peidai_tishi_text))
                    .create();
            dialog.show();
            return;
        }
        // For example, an incoming count of 1 is sent on as 2. Finishing makes sure this screen is
        // not left behind under the next one.
        Intent intent = new Intent(ListenTestSRActivity.this, ListenTestNoComfortActivity.class);
        intent.putExtra("SOUD_EAR_STATE", earState);
        testCount += 1;
        intent.putExtra("SOUD_EAR_TEST_COUNT", testCount);
        startActivity(intent);
        ListenTestSRActivity.this.finish();
    }

    /**
     * Only CMD_SET_DEVICE_SOUND_RESULT is handled, and only a first content byte of 0 triggers
     * gotoNextPage. Any other status leaves the screen as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        Log.d(ListenTestSRActivity.class.getSimpleName(), "onInstructionEntityEvent:" + (int) instructionEntity.getCommandCode());
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_SET_DEVICE_SOUND_RESULT:
                byte[] buffer = instructionEntity.getCommandContent();
                byte state = buffer[0];
                if (state == 0) {
                    gotoNextPage();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Left empty so the system back key does nothing; the screen can be left only through the back
     * button's confirmation dialog or the navigation buttons.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Only a DISCONNECTED state acts; all other connection states are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState newState) {
        switch (newState) {
            case DISCONNECTED:
                showDisconnetView();
                break;
            default:
                break;
        }
    }

    /**
     * Its one button returns to HomePageActivity and finishes this screen. No flag guards it, so
     * each disconnect event shows a new dialog.
     */
    @Override
    public void showDisconnetView() {
        AlertDialog dialog = new AlertDialog.Builder(ListenTestSRActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.loc_hint))
                .setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ListenTestSRActivity.this, HomePageActivity.class);
                        startActivity(intent);
                        ListenTestSRActivity.this.finish();
                    }
                })
                .setMessage(getString(R.string.hint_sound_text_interrupt))
                .create();
        dialog.show();
    }

    /**
     * Confirming sends CMD_SET_DEVICE_VZJC_OUT with a single zero byte before leaving. Cancelling
     * only dismisses the dialog.
     */
    private void showBackAlertView() {
        AlertDialog dialog = new AlertDialog.Builder(ListenTestSRActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.loc_hint))
                .setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InstructionEntity instructionEntity = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, new byte[] {(byte) 0});
                        byte[] buffer = instructionEntity.getBuffer();
                        BluetoothService.sendData(buffer);
                        Intent intent = new Intent(ListenTestSRActivity.this, HomePageActivity.class);
                        // NEW_TASK together with CLEAR_TASK replaces the whole task, so none of
                        // the listen-test screens stay on the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        ListenTestSRActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(R.string.loc_cannel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                })
                .setMessage(getString(R.string.hint_out_listen_test))
                .create();
        dialog.show();
    }
}
