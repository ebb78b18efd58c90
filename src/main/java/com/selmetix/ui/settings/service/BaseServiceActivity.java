/*
 * Base activity whose toRemotePage decides whether the remote page may be opened, from the device
 * state held in DataApplication. A disconnected device gets a simple alert. Otherwise the firmware
 * version is checked per model, then whether the aids are worn, and the first failing check stores
 * a prompt in hint and a code in type. A non-zero type shows a dialog whose positive button acts
 * on that code; zero opens RemoteActivity.
 */
package com.selmetix.ui.settings.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selmetix.data.DataApplication;
import com.selmetix.ui.R;
import com.selmetix.ui.airpod.listentest.ListenTestChoseActivity;
import com.selmetix.ui.remote.RemoteActivity;
import com.selmetix.ui.settings.OtaActivity;

/**
 * 在线客服
 */
public class BaseServiceActivity extends AppCompatActivity {
    /**
     * hint is the message of the blocking dialog; type is 0 when all checks pass, 1 when an
     * upgrade is needed, 3 when the aids are not worn.
     */
    private String hint="";
    private Integer type =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void toRemotePage(){
        DataApplication application = DataApplication.getInstance();
        //如果未连接-->弹提示
        if(application.deviceInfo.isConnected==false){
            AlertDialog  alertDialog = new AlertDialog.Builder(BaseServiceActivity.this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.loc_hint))
                    .setNegativeButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    } ).setMessage("请先连接助听器")
                    .create();
            alertDialog.show();
        }else{
            type=0;
            // Per-model minimum versions: JY-02 needs 507, JY-03 needs 358, JY-04 needs 222; a
            // JY-03 at 357 gets type 1, at 358 it moves on to the wear check. Other device types
            // skip the version check.
            if((application.deviceInfo.getDeviceType().equals("AID JY-02") && (application.deviceInfo.getDeviceVersionCode()<507)) ||
                    (application.deviceInfo.getDeviceType().equals("AID JY-03") && (application.deviceInfo.getDeviceVersionCode()<358)) ||
                    (application.deviceInfo.getDeviceType().equals("AID JY-04") && (application.deviceInfo.getDeviceVersionCode()<222)))  {
                hint="请先将助听器升级到最新版本";
                type=1;
            }else{
                //双耳
                if(application.deviceInfo.isTws()){
                    if(!(application.deviceInfo.leftEarInState && application.deviceInfo.rightEarInState)){
                        hint="请先将佩戴上两侧助听器";
                        type=3;
                    }
                }else{
                    if(!(application.deviceInfo.leftEarInState || application.deviceInfo.rightEarInState)){
                        hint="请先将佩戴上助听器";
                        type=3;
                    }
                }
            }
            // type was reset above, so only this call's checks decide the prompt.
            if(type!=0){
                AlertDialog  alertDialog = new AlertDialog.Builder(BaseServiceActivity.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.loc_hint))
                        .setPositiveButton(type ==1 ? "去升级":"好的",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // type is read when the button is pressed: 1 opens OtaActivity and
                                // finishes this screen, 3 resets type to 0 and stays here.
                                if(type==1){
                                    Intent  intent  = new Intent(BaseServiceActivity.this, OtaActivity.class);
                                    startActivity(intent);
                                    finish();

                                }else if(type ==2){
                                    Intent  intent  = new Intent(BaseServiceActivity.this, ListenTestChoseActivity.class);
                                    startActivity(intent);
                                    finish();
                                }else if(type ==3){
                                    type =0;
                                }
                            }
                        } ).setNegativeButton(getString(R.string.loc_cannel),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                        }
                    } ).setMessage(hint)
                        .create();
                alertDialog.show();
            }else{
                // All checks passed; this activity stays on the back stack under RemoteActivity.
                Intent  intent  = new Intent(BaseServiceActivity.this, RemoteActivity.class);
                startActivity(intent);
            }
        }
    }
}
