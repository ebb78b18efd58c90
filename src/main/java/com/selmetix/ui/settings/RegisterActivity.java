/*
 * Runs one form that either registers an account or changes a password, chosen by an int extra
 * read when the activity is created. onCreate wires every widget: two tabs switch the account
 * field between phone and email, and the code button checks the account, starts a 60-second
 * countdown and calls requestCode. When requestCode succeeds, it stores the server's uuid in a
 * field. The submit button checks the agreement, account, code and password, then passes that
 * stored uuid to requestRegInfo, which posts the form and finishes the activity on success. The
 * gender and age sheets only fill fields that the registration body reads later.
 */
package com.selmetix.ui.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.NetWorkUtil;
import com.selmetix.tools.UITools;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.ui.other.WebActivity;
import com.selmetix.vo.CodeInfo;
import com.selmetix.vo.RegOkInfo;
import com.selmetix.widget.LoadingDialog;
import com.calsabex.recycleviewcollection.countrypick.PickActivity;

import java.util.Timer;
import java.util.TimerTask;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RegisterActivity extends BaseActivity {
    /**
     * Form mode taken from the "TYPE_REG_KEY" extra. It is compared with HandRehabDefine.TYPE_REG
     * and TYPE_FORGET to pick button labels, hidden views, the agreement check and the endpoint.
     */
    private int type;
    private View chose1Lay;
    private View chose2Lay;
    private TextView chose1Text;
    private TextView chose2Text;
    private View phoneLay;
    private View chose1Line;
    private View chose2Line;
    private View gcodeLay;
    /**
     * Selects the active account field: true reads phoneEdit and false reads email_text. It also
     * decides whether "phone" or "email" is sent as userType in both requests.
     */
    private boolean isPhone;
    private TextView gcodeText;
    /**
     * Seconds left in the code countdown. A new code request is only sent while this is 0 or
     * below, so taps during the countdown do nothing.
     */
    private int codeTimeIndex;
    private TextView codeBtn;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private ImageView seeBtn;
    /**
     * Agreement tick state, starting false. Both infoBtn and yueduText flip it, and registration
     * submit requires it to be true.
     */
    private boolean isChoseUserd;
    private String uuid;//服务端发给的uuid
    private EditText nameEdit;
    private TextView genderEdit;
    private int gender;      //0：保密，1：男，2：女
    /**
     * Age bucket from 1 to 5 chosen in the age sheet. It stays 0 if nothing is picked, and
     * registration sends it as it is.
     */
    private int age;
    private TextView ageEdit;
    private EditText email_text;
    private TextView titleText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View backOkBtn = findViewById(R.id.backOkBtn);
        backOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing extra gives 0, which the form then compares against the HandRehabDefine type
        // constants.
        type = getIntent().getIntExtra("TYPE_REG_KEY",0);
        View otherView = findViewById(R.id.otherView);

        if(type == HandRehabDefine.TYPE_FORGET){
            otherView.setVisibility(View.GONE);
        }
        chose1Lay = findViewById(R.id.chose1Lay);
        chose2Lay = findViewById(R.id.chose2Lay);
        chose1Line = findViewById(R.id.chose1Line);
        chose2Line = findViewById(R.id.chose2Line);
        chose1Text = findViewById(R.id.chose1Text);
        chose2Text = findViewById(R.id.chose2Text);
        phoneLay = findViewById(R.id.phoneLay);
        gcodeLay = findViewById(R.id.gcodeLay);
        email_text = findViewById(R.id.email_text);
        gcodeText = findViewById(R.id.gcodeText);
        nameEdit = findViewById(R.id.nameEdit);
        genderEdit = findViewById(R.id.genderEdit);
        ageEdit  = findViewById(R.id.ageEdit);
        // Phone is the default account kind. The branch below switches to email when Utils.isZH
        // returns false.
        isPhone = true;

        // When Utils.isZH is false, tab one is relabelled as email, the phone tab is hidden, the
        // country label starts at "+1", and the password hint is shown.
        if (!Utils.isZH(this)) {
            chose1Text.setText(R.string.email_text);
            chose2Text.setText(R.string.phone_text);
            gcodeText.setText("+1");
            phoneLay.setVisibility(View.GONE);
            email_text.setVisibility(View.VISIBLE);
            isPhone = false;
            chose2Lay.setVisibility(View.GONE);
            TextView passwordHint=findViewById(R.id.password_hint);
            passwordHint.setVisibility(View.VISIBLE);
        } else {
            TextView passwordHint=findViewById(R.id.password_hint);
            passwordHint.setVisibility(View.GONE);
        }

        // Tab one highlights itself, greys tab two and clears code and password so input is not
        // carried across account kinds. codeEdit and passwordEdit are assigned further down, which
        // works because this handler only runs after onCreate has returned.
        chose1Lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chose1Text.setTextColor(getColor(R.color.colorPrimary));
                chose1Line.setBackgroundColor(getColor(R.color.colorPrimary));
                chose2Text.setTextColor(getColor(R.color.color_Black));
                chose2Line.setBackgroundColor(getColor(R.color.bg_white));
                codeEdit.setText("");
                passwordEdit.setText("");
                // Tab one means phone when Utils.isZH is true and email otherwise.
                if (Utils.isZH(RegisterActivity.this)){
                    phoneLay.setVisibility(View.VISIBLE);
                    email_text.setVisibility(View.GONE);
                    isPhone=true;
                } else {
                    phoneLay.setVisibility(View.GONE);
                    email_text.setVisibility(View.VISIBLE);
                    isPhone=false;
                }
            }
        });
        // Mirrors tab one with the opposite mapping, so for any locale the two tabs always stand
        // for different account kinds.
        chose2Lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chose2Text.setTextColor(getColor(R.color.colorPrimary));
                chose2Line.setBackgroundColor(getColor(R.color.colorPrimary));
                chose1Text.setTextColor(getColor(R.color.color_Black));
                chose1Line.setBackgroundColor(getColor(R.color.bg_white));
                codeEdit.setText("");
                passwordEdit.setText("");
                if (!Utils.isZH(RegisterActivity.this)){
                    phoneLay.setVisibility(View.VISIBLE);
                    email_text.setVisibility(View.GONE);
                    isPhone=true;
                } else {
                    phoneLay.setVisibility(View.GONE);
                    email_text.setVisibility(View.VISIBLE);
                    isPhone=false;
                }
            }
        });
        // Request code 1 is the one onActivityResult matches to read the picked country.
        gcodeLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(RegisterActivity.this, PickActivity.class), 1);
            }
        });
        codeBtn = findViewById(R.id.codeBtn);
        phoneEdit = findViewById(R.id.phoneEdit);
        codeEdit = findViewById(R.id.codeEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        seeBtn = findViewById(R.id.seeBtn);
        seeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UITools.setPasswordEye is given both the field and the icon, so one call updates
                // the password visibility and the eye image together.
                UITools.setPasswordEye(passwordEdit,seeBtn);
            }
        });

        Button wxRegBtn = findViewById(R.id.wxRegBtn);
        wxRegBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        TextView xieyiBtn = findViewById(R.id.xieyiBtn);
        xieyiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(RegisterActivity.this,WebActivity.class);
                in.putExtra("WEB_TITLE_KEY",getString(R.string.loc_xieyi));
                in.putExtra("WEB_CONNECT_KEY","https://m.baidu.com");
                startActivity(in);
            }
        });

        TextView yinsiBtn = findViewById(R.id.yinsiBtn);
        yinsiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(RegisterActivity.this,WebActivity.class);
                in.putExtra("WEB_TITLE_KEY",getString(R.string.loc_yinsi));
                in.putExtra("WEB_CONNECT_KEY","https://m.baidu.com");
                startActivity(in);
            }
        });
        // infoBtn and yueduText run the same toggle, so tapping either the icon or its text flips
        // isChoseUserd and swaps the icon between info_chose and login_info.
        ImageView infoBtn = findViewById(R.id.infoBtn);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChoseUserd = !isChoseUserd;
                if(isChoseUserd){
                    infoBtn.setImageResource(R.mipmap.info_chose);
                } else {
                    infoBtn.setImageResource(R.mipmap.login_info);
                }
            }
        });
        TextView yueduText = findViewById(R.id.yueduText);
        yueduText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isChoseUserd = !isChoseUserd;
                if(isChoseUserd){
                    infoBtn.setImageResource(R.mipmap.info_chose);
                } else {
                    infoBtn.setImageResource(R.mipmap.login_info);
                }
            }
        });
        // Sends a verification code to whichever account field is active and drives the resend
        // countdown on the button label.
        TextView codeBtn = findViewById(R.id.codeBtn);
        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName;
                if(isPhone){
                    userName=phoneEdit.getText().toString();
                } else {
                    userName=email_text.getText().toString();
                }
                // Rejects an empty account, a phone that fails Utils.isMobile, or an email that
                // fails Utils.isEmail. It only shows a toast and returns, so no countdown starts.
                if(userName.length()==0 || (isPhone && !Utils.isMobile(userName))||(!isPhone && !Utils.isEmail(userName))){
                    Toast.makeText(RegisterActivity.this,getString(R.string.loc_name_error1),Toast.LENGTH_SHORT).show();
                    return;
                }
                // Starting at 60 with delay 0 and period 1000 ms, the first tick runs at once and
                // shows "59". The label counts down to "1", and the tick about 59 seconds later
                // reaches 0, cancels the timer and restores the loc_code label.
                if(codeTimeIndex<=0) {
                    codeTimeIndex = 60;
                    Timer codeTimer = new Timer();
                    TimerTask codeTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Timer ticks run on a background thread, so the decrement and the
                            // label update are posted to the UI thread. This keeps codeTimeIndex
                            // changes on the same thread that reads it in this click handler.
                            RegisterActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    codeTimeIndex--;
                                    if (codeTimeIndex <= 0) {
                                        codeTimer.cancel();
                                        codeBtn.setText(getString(R.string.loc_code));
                                    } else {
                                        codeBtn.setText(""+codeTimeIndex);
                                    }
                                }
                            });
                        }
                    };
                    codeTimer.schedule(codeTimerTask,0,1000);
                    // The countdown is started before the request. It therefore runs even when
                    // requestCode returns early for no network or the server reports a failure.
                    requestCode(userName,!isPhone);
                }
            }
        });
        View xieyiLay = findViewById(R.id.xieyiLay);
        Button regBtn = findViewById(R.id.regBtn);

        // Registration gets the register label. Other modes get the submit label and hide the
        // agreement row and the wxRegBtn button.
        if(type==HandRehabDefine.TYPE_REG){
            regBtn.setText(getString(R.string.zny_KM_rGz_text));
        } else {
            regBtn.setText(getString(R.string.loc_submit_nodfiy));
            xieyiLay.setVisibility(View.INVISIBLE);
            wxRegBtn.setVisibility(View.GONE);
        }
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration needs the agreement ticked; the password-change form hides it.
                if(type==HandRehabDefine.TYPE_REG && !isChoseUserd){
                    Toast.makeText(RegisterActivity.this,getString(R.string.xieyi_hint),Toast.LENGTH_SHORT).show();
                    return;
                }
                String phone;
                if(isPhone){
                    phone=phoneEdit.getText().toString();
                } else {
                    phone=email_text.getText().toString();
                }
                // A phone account is only checked for emptiness here, while an email account is
                // also checked by Utils.isEmail below. The mobile format check is done by the code
                // button.
                if(phone.length()==0){
                    Toast.makeText(RegisterActivity.this,getString(R.string.loc_name_error1),Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isPhone) {
                    boolean isMail = Utils.isEmail(phone);
                    if (!isMail) {
                        Toast.makeText(RegisterActivity.this, getString(R.string.loc_name_error1), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                String code = codeEdit.getText().toString();
                // The code must be exactly 6 characters, so "12345" and "1234567" are both
                // rejected. The password needs at least 6 characters.
                if(code.length()!=6){
                    Toast.makeText(RegisterActivity.this,getString(R.string.loc_code_error1),Toast.LENGTH_SHORT).show();
                    return;
                }
                String password = passwordEdit.getText().toString();
                if(password.length()<6){
                    Toast.makeText(RegisterActivity.this,getString(R.string.loc_password_error1),Toast.LENGTH_SHORT).show();
                    return;
                }
                gcodeText.getText().toString();
                // uuid is whatever the last successful requestCode stored. It is still null if no
                // code response with RET_OK has arrived in this activity.
                requestRegInfo(phone,code,password,!isPhone,uuid);
            }
        });

        // Opens a sheet whose choices set gender to 0, 1 or 2 and copy the matching label into
        // genderEdit.
        genderEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptButton secrecyBtn = new PromptButton(getString(R.string.loc_secrecy), new PromptButtonListener() {

                    @Override
                    public void onClick(PromptButton button) {
                        gender = 0;
                        genderEdit.setText(getString(R.string.loc_secrecy));
                    }
                });

                PromptButton manBtn = new PromptButton(getString(R.string.loc_man), new PromptButtonListener() {

                    @Override
                    public void onClick(PromptButton button) {
                        gender = 1;
                        genderEdit.setText(getString(R.string.loc_man));
                    }
                });

                PromptButton womanBtn = new PromptButton(getString(R.string.loc_woman), new PromptButtonListener() {

                    @Override
                    public void onClick(PromptButton button) {
                        gender = 2;
                        genderEdit.setText(getString(R.string.loc_woman));
                    }
                });

                PromptDialog promptDialog= new PromptDialog(RegisterActivity.this);
                // The cancel button has a null listener, so dismissing the sheet leaves gender and
                // its label unchanged.
                PromptButton CANNEL = new PromptButton(getString(R.string.loc_cannel), null);
                promptDialog.getAlertDefaultBuilder().textSize(18).textColor(0xff888888);
                CANNEL.setTextColor(Color.parseColor("#0076ff"));


                // Buttons are listed as cancel, secrecy, woman, man. Order here sets the sheet's
                // layout, not the gender codes, which each listener assigns itself.
                promptDialog.showAlertSheet("",true,CANNEL, secrecyBtn,womanBtn,manBtn);
            }
        });
        // Removing the key listener stops the field from taking typed input, so age can only come
        // from the sheet below.
        ageEdit.setKeyListener(null);
        ageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The five buttons map the labels loc_age_5 to loc_age_1 onto age values 5 down to
                // 1. For example, picking loc_age_3 stores 3 and shows that label.
                PromptButton Age50Btn = new PromptButton(getString(R.string.loc_age_5), new PromptButtonListener() {

                    @Override
                    public void onClick(PromptButton button) {
                        age = 5;
                        ageEdit.setText(getString(R.string.loc_age_5));
                    }
                });

                PromptButton Age40Btn = new PromptButton(getString(R.string.loc_age_4), new PromptButtonListener() {

                    @Override
                    public void onClick(PromptButton button) {
                        age = 4;
                        ageEdit.setText(getString(R.string.loc_age_4));
                    }
                });

                PromptButton Age30Btn = new PromptButton(getString(R.string.loc_age_3), new PromptButtonListener() {

                    @Override
                    public void onClick(PromptButton button) {
                        age = 3;
                        ageEdit.setText(getString(R.string.loc_age_3));
                    }
                });
                PromptButton Age20Btn = new PromptButton(getString(R.string.loc_age_2), new PromptButtonListener() {

                    @Override
                    public void onClick(PromptButton button) {
                        age = 2;
                        ageEdit.setText(getString(R.string.loc_age_2));
                    }
                });

                PromptButton Age10Btn = new PromptButton(getString(R.string.loc_age_1), new PromptButtonListener() {

                    @Override
                    public void onClick(PromptButton button) {
                        age = 1;
                        ageEdit.setText(getString(R.string.loc_age_1));
                    }
                });



                PromptDialog promptDialog= new PromptDialog(RegisterActivity.this);
                PromptButton CANNEL = new PromptButton(getString(R.string.loc_cannel), null);
                promptDialog.getAlertDefaultBuilder().textSize(18).textColor(0xff888888);
                CANNEL.setTextColor(Color.parseColor("#0076ff"));


                // The age buttons are passed in descending order after cancel, so the sheet lists
                // bucket 5 first and bucket 1 last.
                promptDialog.showAlertSheet("",true,CANNEL,Age50Btn,Age40Btn,Age30Btn,Age20Btn,Age10Btn);
            }
        });
    }

    /**
     * Posts the account and its kind to the verification-code endpoint. On success it stores the
     * returned uuid for the later submit.
     */
    private void requestCode(String userName,boolean isEmail) {
        // A return of -1 from NetWorkUtil.getAPNType is treated as no network: a toast is shown
        // and no dialog is opened or request sent.
        if (NetWorkUtil.getAPNType(this) == -1) {
            Toast.makeText(this, getString(R.string.loc_no_net), Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog(this,getString(R.string.loc_loading));
        loadingDialog.show();

        String uri = "/client/user/getVerifyCode";
        // The body starts from UITools' base JSON and adds userData and userType. A JSON error is
        // only printed, and the request is still sent with whatever was added.
        JSONObject js_request= UITools.getResquestBaseJson();
        try {
            js_request.put("userData",userName);
            js_request.put("userType",isEmail? "email" : "phone");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams params = UITools.getRequestParams(uri);
        params.setBodyContent(js_request.toString());
        Log.e("",params.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("",result);
                // An empty response shows the generic busy toast. Otherwise Gson maps it to
                // CodeInfo, and only a code equal to HandRehabDefine.RET_OK saves the uuid; any
                // other code shows the server's msg.
                if(!TextUtils.isEmpty(result)){
                    CodeInfo codeInfo = new Gson().fromJson(result,CodeInfo.class);
                    if(codeInfo.getCode()==HandRehabDefine.RET_OK){
                        Toast.makeText(RegisterActivity.this,getString(R.string.loc_code_send),Toast.LENGTH_SHORT).show();
                        uuid = codeInfo.getData().getUuid();
                        Log.d("BaseActivity", "uuid" + uuid);
                    } else {
                        Toast.makeText(RegisterActivity.this,codeInfo.getMsg(),Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RegisterActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Transport or parse-callback errors only show the busy toast. The dialog is still
                // closed in onFinished.
                Toast.makeText(RegisterActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // onFinished closes the dialog after success, error or cancel, since the callback
                // API calls it last on each path.
                loadingDialog.close();
            }
        });
    }


    /**
     * Submits the account, code, password and uuid, and for registration the name, gender and age.
     * The endpoint depends on type: register for 1, changePassword otherwise.
     */
    private void requestRegInfo(String name,String code,String password,boolean isEmail,String uuid) {
        if (NetWorkUtil.getAPNType(this) == -1) {
            Toast.makeText(this, getString(R.string.loc_no_net), Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog loadingDialog = new LoadingDialog(this,getString(R.string.loc_loading));
        loadingDialog.show();
        JSONObject js_request= UITools.getResquestBaseJson();
        try {
            // The name parameter carries the account string, either phone or email, not the
            // profile name, which is read from nameEdit below.
            js_request.put("username",name);
            js_request.put("userType",isEmail? "email" : "phone");
            js_request.put("code", code);
            js_request.put("password",password);
            js_request.put("uuid",uuid);
            if(type==HandRehabDefine.TYPE_REG){
                // The profile entered with the registration, in the keys setUserInfo uses.
                js_request.put("user_name",nameEdit.getText().toString());
                // Gender is sent as a string such as "2", while age is put as an int, for example
                // 3.
                js_request.put("sex",gender+"");
                js_request.put("age",age);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String uri = null;
        if(type==HandRehabDefine.TYPE_REG){
        uri = "/client/user/register";} else {
        uri = "/client/user/changePassword";
        }
        // The chosen path is turned into full request parameters by UITools.getRequestParams, and
        // the JSON text becomes the raw body.
        RequestParams params = UITools.getRequestParams(uri);
        params.setBodyContent(js_request.toString());
        Log.d("BaseActivity", "requestRegInfo: "+ uri);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("",result);
                // An empty body shows the busy toast. A body whose code is not RET_OK shows the
                // server's msg and keeps the form open so the user can correct it.
                if(!TextUtils.isEmpty(result)){
                    RegOkInfo regOkInfo = new Gson().fromJson(result,RegOkInfo.class);
                    if(regOkInfo.getCode()==HandRehabDefine.RET_OK){
                        // Only the toast text depends on type. Both modes finish the activity
                        // after a RET_OK response, returning to the caller.
                        if(type==HandRehabDefine.TYPE_REG){
                        Toast.makeText(RegisterActivity.this,getString(R.string.loc_reg_ok),Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(RegisterActivity.this,getString(R.string.loc_nodify_ok),Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    } else {
                        // Prefixing "" turns a null msg into the text "null" rather than passing
                        // null to the toast.
                        Toast.makeText(RegisterActivity.this,""+regOkInfo.getMsg(),Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(RegisterActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(RegisterActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // The loading dialog is closed on every completion path, including errors.
                loadingDialog.close();
            }
        });
    }

    /**
     * Handles only request code 1 with RESULT_OK and non-null data. It reads the int "country"
     * extra, defaulting to 1, and shows it with a plus sign, so 44 becomes "+44". The value only
     * changes gcodeText and is not added to either request body.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {

            if (data != null) {
                int country = data.getIntExtra("country", 1);
                gcodeText.setText("+" + country);
            }
        }
    }
}
