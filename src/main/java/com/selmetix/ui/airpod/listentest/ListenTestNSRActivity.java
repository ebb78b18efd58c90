/*
 * Shows the result page after one ear passes the comfort listen test, then decides whether the
 * other ear is tested next or the run ends. The decision lives in state shared through
 * DataApplication.deviceInfo. listenTestCount counts result pages in the run, and 2 or more means
 * the run is done. isBoublecheck marks a two-ear run, and leftEarInState and rightEarInState tell
 * which earphones are worn. onCreate counts this page and sets the next button's text and these
 * flags from the worn ears. Bluetooth events on EventBus redo that decision when ear-in state
 * changes, and a device comfort result of 0 advances like the next button. Retest undoes the count
 * and reopens the test for the same ear. Back asks for confirmation and sends a command to the
 * device before going home.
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
import com.selmetix.ui.other.BaseActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListenTestNSRActivity extends BaseActivity {
    private int earState;//1:左耳, 2:右耳
    /**
     * Taken from the intent and handed unchanged to the all-OK page as its SOUD_EAR_STATE, and to
     * a retest.
     */
    private int oldEarState;
    /**
     * Defaults to 1. It is forwarded to the next test page and grows by 1 for a normal run and by
     * 2 for a hospital run when switching ears.
     */
    private int testCount;
    private Button listenTestNextBtn;
    /**
     * Stops repeated retest taps from stacking hint dialogs; it is cleared when the dialog's
     * button is pressed.
     */
    private boolean isOpenDialog;
    private int nextEarState;
    /**
     * A hospital run skips the counter reset below, may use a different next page, and is
     * forwarded to later pages.
     */
    private boolean isHospitalListenTest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_test_nsr);
        isOpenDialog = false;

        earState = getIntent().getIntExtra("SOUD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
        oldEarState = getIntent().getIntExtra("SOUD_OLD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
        testCount = getIntent().getIntExtra("SOUD_EAR_TEST_COUNT", 1);
        Log.d("BaseActivity", "" + testCount);
        isHospitalListenTest = getIntent().getBooleanExtra("EAR_TEST_HOSPITAL", false);
        DataApplication application = DataApplication.getInstance();
        // In a non-hospital run with both ears worn and no two-ear flag yet, the count is reset to
        // 0. The increment below then makes this first page count 1.
        if (!isHospitalListenTest) {
            if (!application.deviceInfo.isBoublecheck) {
                if (application.deviceInfo.leftEarInState && application.deviceInfo.rightEarInState) {
                    application.deviceInfo.listenTestCount = 0;
                    application.deviceInfo.isBoublecheck = true;
                }
            }
        }
        // Every creation counts one page. For example, the first ear of a two-ear run goes from 0
        // to 1, which keeps the other ear pending; a further page takes it to 2, where next leads
        // to the all-OK page.
        application.deviceInfo.listenTestCount++;
        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackAlertView();
            }
        });

        TextView titleView = findViewById(R.id.titleText);
        Button gotoTestBtn = findViewById(R.id.gotoTestBtn);
        // Language area 2 gets a different title, a hidden retest button and a different test page
        // on retest.
        if (DataApplication.getInstance().languageAreaType==2) {
            titleView.setText(R.string.pQn_3s_DeS_text);
        }else {
            titleView.setText(getString(R.string.loc_no_comfort));
        }

        TextView earStateText = findViewById(R.id.earStateText);
        listenTestNextBtn = findViewById(R.id.listenTestNextBtn);
        Button reTestBtn = findViewById(R.id.reTestBtn);
        // This button is always hidden, so from the UI only the next button reaches gotoNextPage.
        gotoTestBtn.setVisibility(View.GONE);
        if (earState == HandRehabDefine.SOUD_EAR_STATE_LEFT) {
            earStateText.setText(getString(R.string.loc_listen_left_ok));
        }else {
            earStateText.setText(getString(R.string.loc_listen_right_ok));
        }

        if (isHospitalListenTest) {
            // In a hospital run the button text is chosen here, but the flags change only when the
            // other ear is not worn.
            if (application.deviceInfo.listenTestCount>=2) {
                listenTestNextBtn.setText(getString(R.string.loc_next));
            }else {
                if (earState==HandRehabDefine.SOUD_EAR_STATE_LEFT) {
                    if (application.deviceInfo.rightEarInState){
                        listenTestNextBtn.setText(getString(R.string.loc_listen_right));
                    }else {
                        listenTestNextBtn.setText(getString(R.string.loc_next));
                        // Forcing the count to 2 and clearing the two-ear flag makes gotoNextPage
                        // go straight to the all-OK page.
                        application.deviceInfo.listenTestCount = 2;
                        application.deviceInfo.isBoublecheck = false;
                    }
                } else {
                    if (application.deviceInfo.leftEarInState){
                        listenTestNextBtn.setText(getString(R.string.loc_listen_left));
                    }else {
                        listenTestNextBtn.setText(getString(R.string.loc_next));
                        application.deviceInfo.listenTestCount = 2;
                        application.deviceInfo.isBoublecheck = false;
                    }
                }
            }

        }else {
            // A non-hospital run also writes the flags. The other ear being worn keeps count 1
            // with the two-ear flag on, and otherwise the count is set to 2 with the flag off.
            if (application.deviceInfo.listenTestCount>=2) {
                listenTestNextBtn.setText(getString(R.string.loc_next));
            }else {
                if (earState==HandRehabDefine.SOUD_EAR_STATE_LEFT) {
                    if (application.deviceInfo.rightEarInState){
                        listenTestNextBtn.setText(getString(R.string.loc_listen_right));
                        application.deviceInfo.isBoublecheck = true;
                        application.deviceInfo.listenTestCount = 1;
                    }else {
                        listenTestNextBtn.setText(getString(R.string.loc_next));
                        application.deviceInfo.isBoublecheck = false;
                        application.deviceInfo.listenTestCount = 2;
                    }
                } else {
                    if (application.deviceInfo.leftEarInState){
                        listenTestNextBtn.setText(getString(R.string.loc_listen_left));
                        application.deviceInfo.isBoublecheck = true;
                        application.deviceInfo.listenTestCount = 1;
                    }else {
                        listenTestNextBtn.setText(getString(R.string.loc_next));
                        application.deviceInfo.isBoublecheck = false;
                        application.deviceInfo.listenTestCount = 2;
                    }
                }
            }
        }

        gotoTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextPage();
            }
        });

        reTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataApplication application = DataApplication.getInstance();
                // Retest is refused while the ear under test is not worn, and a wear hint is shown
                // at most once at a time.
                if ((earState == HandRehabDefine.SOUD_EAR_STATE_LEFT && !application.deviceInfo.leftEarInState) ||
                        (earState == HandRehabDefine.SOUD_EAR_STATE_RIGHT && !application.deviceInfo.rightEarInState)) {
                    if (!isOpenDialog) {
                        isOpenDialog = true;
                        AlertDialog dialog = new AlertDialog.Builder(ListenTestNSRActivity.this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.loc_hint))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.loc_submit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        isOpenDialog = false;
                                    }
                                })
                                .setMessage(ListenTestNSRActivity.this.getString(R.string.loc_peidai_tishi_text))
                                .create();
                        dialog.show();
                    }

                }else {
                    // Undoes this page's increment from onCreate, so repeating the same ear does
                    // not advance the run.
                    application.deviceInfo.listenTestCount--;
                    Intent intent = null;
                    if (DataApplication.getInstance().languageAreaType == 2) {
                        intent = new Intent(ListenTestNSRActivity.this, ListenTestSoudActivity.class);
                    }else {
                        intent = new Intent(ListenTestNSRActivity.this, ListenTestNoComfortActivity.class);
                    }
                    intent.putExtra("SOUD_EAR_STATE", earState);
                    intent.putExtra("SOUD_OLD_EAR_STATE", oldEarState);
                    intent.putExtra("SOUD_EAR_TEST_COUNT", testCount);
                    // The hospital flag is added only when true; otherwise the extra is left out
                    // entirely.
                    if (isHospitalListenTest) {
                        intent.putExtra("EAR_TEST_HOSPITAL", true);
                    }

                    startActivity(intent);
                    finish();
                }
            }
        });
        if (DataApplication.getInstance().languageAreaType==2) {
            // INVISIBLE keeps the button's layout space, so the other controls do not shift.
            reTestBtn.setVisibility(View.INVISIBLE);
        }
        listenTestNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextPage();
            }
        });

    }

    /**
     * Picks the ear just tested from deviceInfo.isListenCheckState, not from this page's earState.
     * It opens the other ear's test only when the two-ear flag is on, the count is below 2 and
     * that ear is worn. Every other case goes to the all-OK page with count 2.
     */
    private void gotoNextPage() {
        DataApplication application = DataApplication.getInstance();
        int listenState = application.deviceInfo.isListenCheckState;
        Intent intent = null;
        if (application.deviceInfo.isBoublecheck) {
            if (application.deviceInfo.listenTestCount<2) {
                // When the left ear was just tested, the next test is the right ear; otherwise it
                // is the left ear.
                if (listenState == HandRehabDefine.SOUD_EAR_STATE_LEFT) {
                    if (application.deviceInfo.rightEarInState){
                        // The hospital run opens the no-comfort page and adds 2 to testCount; the
                        // normal run opens the sound page and adds 1. Starting from 1 this gives 3
                        // and 2. Both updates also change the field.
                        if (isHospitalListenTest) {
                            // Marking the count as 2 before switching ears makes the next pass
                            // through this logic treat the run as finished.
                            application.deviceInfo.listenTestCount=2;
                            intent = new Intent(ListenTestNSRActivity.this, ListenTestNoComfortActivity.class);
                            intent.putExtra("SOUD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_RIGHT);
                            intent.putExtra("SOUD_OLD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_RIGHT);
                            intent.putExtra("SOUD_EAR_TEST_COUNT", testCount+=2);
                            intent.putExtra("EAR_TEST_HOSPITAL", isHospitalListenTest);
                            startActivity(intent);
                            finish();
                        }else {
                            application.deviceInfo.listenTestCount=2;
                            intent = new Intent(ListenTestNSRActivity.this, ListenTestSoudActivity.class);
                            intent.putExtra("SOUD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_RIGHT);
                            intent.putExtra("SOUD_OLD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_RIGHT);
                            intent.putExtra("SOUD_EAR_TEST_COUNT", ++testCount);
                            startActivity(intent);
                            finish();
                        }
                    }else {
                        // The other ear is not worn, so the run ends on the all-OK page.
                        application.deviceInfo.listenTestCount=2;
                        intent = new Intent(ListenTestNSRActivity.this, ListenTestAllOkActivity.class);
                        intent.putExtra("SOUD_EAR_STATE", oldEarState);
                        intent.putExtra("SOUD_EAR_TEST_COUNT", 2);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    if (application.deviceInfo.leftEarInState){
                        // Both branches only build the intent; the shared start and finish follow
                        // below.
                        if (isHospitalListenTest) {
                            intent = new Intent(ListenTestNSRActivity.this, ListenTestNoComfortActivity.class);
                            intent.putExtra("SOUD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
                            intent.putExtra("SOUD_OLD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
                            intent.putExtra("SOUD_EAR_TEST_COUNT", testCount+=2);
                            intent.putExtra("EAR_TEST_HOSPITAL", isHospitalListenTest);
                        }else {
                            application.deviceInfo.listenTestCount=2;
                            intent = new Intent(ListenTestNSRActivity.this, ListenTestSoudActivity.class);
                            intent.putExtra("SOUD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
                            intent.putExtra("SOUD_OLD_EAR_STATE", HandRehabDefine.SOUD_EAR_STATE_LEFT);
                            intent.putExtra("SOUD_EAR_TEST_COUNT", ++testCount);
                        }
                        startActivity(intent);
                        finish();
                    }else {
                        application.deviceInfo.listenTestCount=2;
                        intent = new Intent(ListenTestNSRActivity.this, ListenTestAllOkActivity.class);
                        intent.putExtra("SOUD_EAR_STATE", oldEarState);
                        intent.putExtra("SOUD_EAR_TEST_COUNT", 2);
                        startActivity(intent);
                        finish();
                    }
                }
            }else {
                // The count is already 2 or more, so the other ear has been handled and the run
                // ends.
                intent = new Intent(ListenTestNSRActivity.this, ListenTestAllOkActivity.class);
                intent.putExtra("SOUD_EAR_STATE", oldEarState);
                intent.putExtra("SOUD_EAR_TEST_COUNT", 2);
                startActivity(intent);
                finish();
            }
        }else {
            // Without the two-ear flag, only one ear is tested.
            intent = new Intent(ListenTestNSRActivity.this, ListenTestAllOkActivity.class);
            intent.putExtra("SOUD_EAR_STATE", oldEarState);
            intent.putExtra("SOUD_EAR_TEST_COUNT", 2);
            startActivity(intent);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        Log.e("tag", "NSR");
        switch (instructionEntity.getCommandCode()) {
            case BluetoothConstants.CMD_SET_DEVICE_COMFORT_RESULT:
                byte[] contentData = instructionEntity.getCommandContent();
                // Only the first content byte is read. A value of 0 advances to the next page, and
                // any other value leaves this page as it is.
                byte state = contentData[0];
                // A page that has already moved on leaves the answer to the next page's first tone.
                if (state == 0X00 && !isFinishing()) {
                    gotoNextPage();
                }
                break;
            case BluetoothConstants.CMD_EAR_IN_CHECK:
                DataApplication application = DataApplication.getInstance();
                // Hospital runs with a count below 2 recompute the button and flags from the worn
                // ears, the same as normal runs.
                if (isHospitalListenTest) {
                    if (application.deviceInfo.listenTestCount<2) {
                        // Here the right ear is matched explicitly, so an earState other than left
                        // or right changes nothing. The non-hospital branch treats anything that
                        // is not left as right.
                        if (earState==HandRehabDefine.SOUD_EAR_STATE_LEFT) {
                            if (application.deviceInfo.rightEarInState){
                                listenTestNextBtn.setText(getString(R.string.loc_listen_right));
                                application.deviceInfo.isBoublecheck = true;
                                application.deviceInfo.listenTestCount = 1;
                            }else {
                                listenTestNextBtn.setText(getString(R.string.loc_next));
                                application.deviceInfo.isBoublecheck = false;
                                application.deviceInfo.listenTestCount = 2;
                            }
                        } else if (earState==HandRehabDefine.SOUD_EAR_STATE_RIGHT) {
                            if (application.deviceInfo.leftEarInState){
                                listenTestNextBtn.setText(getString(R.string.loc_listen_left));
                                application.deviceInfo.isBoublecheck = true;
                                application.deviceInfo.listenTestCount = 1;
                            }else {
                                listenTestNextBtn.setText(getString(R.string.loc_next));
                                application.deviceInfo.isBoublecheck = false;
                                application.deviceInfo.listenTestCount = 2;
                            }
                        }
                    }else {
                        // Once the hospital count reaches 2, the other ear is offered only when
                        // isEditDoubleReport is set and the two-ear flag is off, whether or not
                        // that ear is worn. For example, after the left ear with count 2, the
                        // button becomes right, the flag turns on and the count returns to 1.
                        // gotoNextPage still sends the user to all-OK if the right ear is not
                        // worn.
                        if (application.deviceInfo.isEditDoubleReport) {
                            if (!application.deviceInfo.isBoublecheck) {
                                if (earState==HandRehabDefine.SOUD_EAR_STATE_LEFT) {
                                    listenTestNextBtn.setText(getString(R.string.loc_listen_right));
                                    application.deviceInfo.isBoublecheck = true;
                                    application.deviceInfo.listenTestCount = 1;
                                }else if (earState==HandRehabDefine.SOUD_EAR_STATE_RIGHT) {
                                    listenTestNextBtn.setText(getString(R.string.loc_listen_left));
                                    application.deviceInfo.isBoublecheck = true;
                                    application.deviceInfo.listenTestCount = 1;
                                }
                            }
                        }
                    }

                }else {
                    if (application.deviceInfo.listenTestCount<2) {
                        if (earState==HandRehabDefine.SOUD_EAR_STATE_LEFT) {
                            if (application.deviceInfo.rightEarInState){
                                listenTestNextBtn.setText(getString(R.string.loc_listen_right));
                                application.deviceInfo.isBoublecheck = true;
                                application.deviceInfo.listenTestCount = 1;
                            }else {
                                listenTestNextBtn.setText(getString(R.string.loc_next));
                                application.deviceInfo.isBoublecheck = false;
                                application.deviceInfo.listenTestCount = 2;
                            }
                        } else {
                            if (application.deviceInfo.leftEarInState){
                                listenTestNextBtn.setText(getString(R.string.loc_listen_left));
                                application.deviceInfo.isBoublecheck = true;
                                application.deviceInfo.listenTestCount = 1;
                            }else {
                                listenTestNextBtn.setText(getString(R.string.loc_next));
                                application.deviceInfo.isBoublecheck = false;
                                application.deviceInfo.listenTestCount = 2;
                            }
                        }
                    }else {
                        // With the count at 2 or more, a normal run reopens the other ear only if
                        // it is now worn and the two-ear flag is off. It never switches the button
                        // back to next.
                        if (!application.deviceInfo.isBoublecheck) {
                            if (earState==HandRehabDefine.SOUD_EAR_STATE_LEFT) {
                                if (application.deviceInfo.rightEarInState){
                                    listenTestNextBtn.setText(getString(R.string.loc_listen_right));
                                    application.deviceInfo.isBoublecheck = true;
                                    application.deviceInfo.listenTestCount = 1;
                                }
                            }
                            if (earState==HandRehabDefine.SOUD_EAR_STATE_RIGHT) {
                                if (application.deviceInfo.leftEarInState){
                                    listenTestNextBtn.setText(getString(R.string.loc_listen_left));
                                    application.deviceInfo.isBoublecheck = true;
                                    application.deviceInfo.listenTestCount = 1;
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState event) {
        switch (event) {
            // Only a disconnect is handled; other connection states change nothing.
            case DISCONNECTED:  //断开
                showDisconnetView();
                break;
            default:
                break;
        }

    }

    @Override
    public void showDisconnetView() {
        // The dialog cannot be cancelled, so its single button, which opens the home page and
        // finishes this one, is the only way out.
        AlertDialog dialog = new AlertDialog.Builder(ListenTestNSRActivity.this)
                .setTitle(getString(R.string.loc_hint))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ListenTestNSRActivity.this, HomePageActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setMessage(getString(R.string.hint_sound_text_interrupt))
                .create();
        dialog.show();
    }

    private void showBackAlertView() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.loc_hint))
                .setPositiveButton(getString(R.string.btn_back_homepage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends a one-byte command with value 0 through BluetoothService before
                        // navigating away.
                        byte[] data = new byte[1];
                        data[0] = 0x00;
                        InstructionEntity instructionEntity = new InstructionEntity(BluetoothConstants.CMD_SET_DEVICE_VZJC_OUT, data);
                        BluetoothService.sendData(instructionEntity.getBuffer());

                        Intent intent = new Intent(ListenTestNSRActivity.this, HomePageActivity.class);
                        // CLEAR_TASK with NEW_TASK makes home the only activity in a new task,
                        // dropping the test pages from the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.loc_cannel), new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog and leaves the page unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setMessage(getString(R.string.hint_out_listen_test))
                .create();
        dialog.show();
    }
}
