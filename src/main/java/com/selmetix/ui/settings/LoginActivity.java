/*
 * Login screen with two tabs that switch the account field between phone and email. Which tab
 * means which depends on Utils.isZH, and outside that locale the second tab is hidden, leaving
 * email only. The isPhone flag is shared by the tab handlers, the login button and
 * requestLoginInfo. It picks which field is read, whether email format is checked, and the "type"
 * sent to /client/user/login. A successful reply stores the access token in DataApplication and
 * SharedPrefs, then replaces this screen with ConnectBleHintActivity. The back key is disabled,
 * and backOkBtn is the way back to device-type selection.
 */
package com.selmetix.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.NetWorkUtil;
import com.selmetix.tools.SharedPrefsUtil;
import com.selmetix.tools.UITools;
import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.ConnectBleHintActivity;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.ui.other.DeviceTypeChooseActivity;
import com.selmetix.ui.other.WebActivity;
import com.selmetix.vo.LoginUserInfo;
import com.selmetix.widget.LoadingDialog;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 *  登录界面
 */
public class LoginActivity extends BaseActivity {

    private View chose1Lay;
    private View chose1Line;
    private TextView chose1Text;
    private View chose2Lay;
    private View chose2Line;
    private TextView chose2Text;

    private View phoneLay;
    private View gcodeLay;

    private EditText email_text;
    private EditText phone_text;
    private EditText code_text;

    private TextView gcodeText;

    private ImageView seeBtn;

    /**
     * True when the phone field is the active input; it decides which EditText is read and whether
     * "phone" or "email" is sent as the login type.
     */
    private boolean isPhone;

    /**
     * Toggled by both infoBtn and yueduText, so the two controls share one state and one icon.
     */
    private boolean isChoseUserd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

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
        // Phone is the default and is overridden just below for non-ZH locales.
        isPhone = true;

        // Outside the ZH locale the tabs are relabelled so the first tab is email and the second
        // is phone. The dial-code label is set to "+1", and email becomes the starting input.
        if (!Utils.isZH(this)) {
            chose1Text.setText(R.string.email_text);
            phoneLay.setVisibility(View.GONE);
            email_text.setVisibility(View.VISIBLE);
            chose2Text.setText(R.string.phone_text);
            gcodeText.setText("+1");
            isPhone = false;
        }

        // The first tab means phone in ZH and email elsewhere, which is why the branch tests isZH
        // again. code_text is assigned later in onCreate, but it is only used on click, after
        // onCreate has finished.
        chose1Lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chose1Text.setTextColor(getColor(R.color.colorPrimary));
                chose1Line.setBackgroundColor(getColor(R.color.colorPrimary));
                chose2Text.setTextColor(getColor(R.color.color_Black));
                chose2Line.setBackgroundColor(getColor(R.color.bg_white));
                // The password is cleared on every tab switch, so a password typed under one
                // account type is never submitted with the other.
                code_text.setText("");
                if (Utils.isZH(LoginActivity.this)) {
                    phoneLay.setVisibility(View.VISIBLE);
                    email_text.setVisibility(View.GONE);
                    isPhone = true;
                } else {
                    phoneLay.setVisibility(View.GONE);
                    email_text.setVisibility(View.VISIBLE);
                    isPhone = false;
                }
            }
        });

        // Mirror of the first tab: here the non-ZH locale selects phone and ZH selects email.
        chose2Lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chose2Text.setTextColor(getColor(R.color.colorPrimary));
                chose2Line.setBackgroundColor(getColor(R.color.colorPrimary));
                chose1Text.setTextColor(getColor(R.color.color_Black));
                chose1Line.setBackgroundColor(getColor(R.color.bg_white));
                code_text.setText("");
                if (!Utils.isZH(LoginActivity.this)) {
                    phoneLay.setVisibility(View.VISIBLE);
                    email_text.setVisibility(View.GONE);
                    isPhone = true;
                } else {
                    phoneLay.setVisibility(View.GONE);
                    email_text.setVisibility(View.VISIBLE);
                    isPhone = false;
                }
            }
        });


        gcodeLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        phone_text = findViewById(R.id.phone_text);
        code_text = findViewById(R.id.code_text);

        Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone;
                if (isPhone) {
                    phone = phone_text.getText().toString();
                } else {
                    phone = email_text.getText().toString();
                }
                // Checks run in order and stop at the first failure: empty account, then email
                // format (email mode only), then password length.
                if (phone.length() == 0) {
                    Toast.makeText(LoginActivity.this, getString(R.string.loc_name_error1), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isPhone) {
                    boolean isEmail = Utils.isEmail(phone);
                    if (!isEmail) {
                        Toast.makeText(LoginActivity.this, getString(R.string.loc_name_error1), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                String pwd = code_text.getText().toString();
                // Passwords shorter than six characters are rejected locally, e.g. "abc12" (5
                // characters) shows loc_password_error1 and nothing is sent.
                if (pwd.length() < 6) {
                    Toast.makeText(LoginActivity.this, getString(R.string.loc_password_error1), Toast.LENGTH_SHORT).show();
                    return;
                }
                requestLoginInfo(phone, pwd,isPhone);
            }
        });

        seeBtn = findViewById(R.id.seeBtn);
        seeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UITools.setPasswordEye(code_text, seeBtn);
            }
        });

        TextView regBtn = findViewById(R.id.regBtn);
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // Registration and password reset share RegisterActivity, and the TYPE_REG_KEY
                // extra selects the mode.
                intent.putExtra("TYPE_REG_KEY", HandRehabDefine.TYPE_REG);
                startActivity(intent);
            }
        });

        TextView forgetBtn = findViewById(R.id.forgetBtn);
        forgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                intent.putExtra("TYPE_REG_KEY", HandRehabDefine.TYPE_FORGET);
                startActivity(intent);
            }
        });

        TextView xieyiBtn = findViewById(R.id.xieyiBtn);
        xieyiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("WEB_TITLE_KEY", getString(R.string.loc_xieyi));
                intent.putExtra("WEB_CONNECT_KEY","https://m.baidu.com");
                startActivity(intent);
            }
        });


        TextView yinsiBtn = findViewById(R.id.yinsiBtn);
        yinsiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("WEB_TITLE_KEY", getString(R.string.loc_yinsi));
                intent.putExtra("WEB_CONNECT_KEY","https://m.baidu.com");
                startActivity(intent);
            }
        });

        ImageView infoBtn = findViewById(R.id.infoBtn);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the icon follows the flag; yueduText below flips the same flag, so tapping
                // either control keeps them in step.
                isChoseUserd = !isChoseUserd;
                if (isChoseUserd) {
                    infoBtn.setImageResource(R.mipmap.info_chose);
                } else {
                    infoBtn.setImageResource(R.mipmap.login_info);
                }
            }
        });

        TextView yueduText = findViewById(R.id.yueduText);
        yueduText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isChoseUserd = !isChoseUserd;
                if (isChoseUserd) {
                    infoBtn.setImageResource(R.mipmap.info_chose);
                } else {
                    infoBtn.setImageResource(R.mipmap.login_info);
                }
            }
        });


        // Outside ZH the second tab (phone) is made INVISIBLE rather than GONE, so the layout
        // keeps its space but only email login can be chosen.
        if (!Utils.isZH(this)) {
            chose2Lay.setVisibility(View.INVISIBLE);
        }

        LinearLayout backBtn = findViewById(R.id.backOkBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(LoginActivity.this, DeviceTypeChooseActivity.class);
                // NEW_TASK with CLEAR_TASK removes this screen and everything beneath it, making
                // DeviceTypeChooseActivity the new root.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // IS_AID is reset to 0 in shared preferences before this screen finishes.
                SharedPrefsUtil.putValue(LoginActivity.this, "IS_AID", 0);
                finish();
            }
        });

    }

    /**
     * Left empty so the system back key does nothing here; the screen is left through backOkBtn or
     * a successful login.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Sends the credentials as a JSON body built on UITools' base request. The LoadingDialog stays
     * up until xUtils calls onFinished, and the reply code then decides between navigation and a
     * toast.
     */
    private void requestLoginInfo(final String phone, final String password, final boolean isPhone) {
        // An APN type of -1 is handled as no connection: a toast is shown and neither the dialog
        // nor the request is started.
        if (NetWorkUtil.getAPNType(this) == -1) {
            Toast.makeText(this, getString(R.string.loc_no_net), Toast.LENGTH_SHORT).show();
            return;
        }
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loc_loading));
        loadingDialog.show();

        JSONObject js_request = UITools.getResquestBaseJson();
        // A failure while adding fields is only printed, and the request is still sent with
        // whatever fields were added.
        try {
            js_request.put("username", phone);
            js_request.put("password", password);
            js_request.put("type", isPhone ? "phone" : "email");
        } catch (Exception error) {
            error.printStackTrace();
        }

        RequestParams params = UITools.getRequestParams("/client/user/login");
        params.setBodyContent(js_request.toString());
        //开始网络请求 
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    Gson gson = new Gson();
                    LoginUserInfo loginUserInfo = gson.fromJson(result, LoginUserInfo.class);
                    // The reply is dispatched on its code. RET_OK logs in, 500 maps to
                    // login_error_1, and 510 and 511 share login_error_2. Any other code shows the
                    // server's own msg text.
                    switch (loginUserInfo.getCode()) {
                        case HandRehabDefine.RET_OK: {
                            // 登录成功
                            DataApplication dataApplication = DataApplication.getInstance();
                            // The token is kept in memory on DataApplication for the running app
                            // and also written to SharedPrefs under USERSAVETOKEN.
                            dataApplication.curToken = loginUserInfo.getData().getAccess_token();
                            //保存用户信息
                            SharedPrefsUtil.putValue(LoginActivity.this, "USERSAVEACCOUNT", phone);
                            SharedPrefsUtil.putValue(LoginActivity.this, "USERSAVENAMEKEY", loginUserInfo.getData().getUserName());
                            SharedPrefsUtil.putValue(LoginActivity.this, "USERSAVETOKEN", loginUserInfo.getData().getAccess_token());
                            SharedPrefsUtil.putValue(LoginActivity.this, "USERSAVEID", loginUserInfo.getData().getUserID());
                            Log.d("BaseActivity", "USERSAVEACCOUNT: " + SharedPrefsUtil.getValue(DataApplication.getInstance(), "USERSAVEACCOUNT", ""));

                            Intent intent = new Intent(LoginActivity.this, ConnectBleHintActivity.class);
                            intent.putExtra("from_home", false);
                            LoginActivity.this.startActivity(intent);
                            // Finishing here means returning from the Bluetooth hint does not land
                            // back on the login form.
                            LoginActivity.this.finish();
                            break;
                        }
                        case 500: {
                            Toast.makeText(LoginActivity.this, getString(R.string.login_error_1), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case 510:
                        case 511: {
                            Toast.makeText(LoginActivity.this, getString(R.string.login_error_2), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        default:
                            Toast.makeText(LoginActivity.this, loginUserInfo.getMsg(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    // An empty response body is treated like a network error and shows the same
                    // fixed busy message as onError.
                    Toast.makeText(LoginActivity.this, "系统繁忙，稍后再试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(LoginActivity.this, "系统繁忙，稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                loadingDialog.close();
            }
        });
    }
}
