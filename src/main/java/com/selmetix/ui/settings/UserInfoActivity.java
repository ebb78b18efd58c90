/*
 * Shows and edits the signed-in user's profile. onCreate binds the views and the gender group,
 * then fetches the profile with getUserInfo. A successful fetch passes the parsed LoginUserInfo to
 * nodifyUserBean, which fills the form, sets sexChose and checks the matching radio button. The
 * right-hand button reads the three text fields and sexChose, and saveUserInfo posts them; the
 * activity finishes only on a RET_OK reply. Both requests first check connectivity, then show a
 * LoadingDialog that their onFinished callback closes.
 */
package com.selmetix.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.tools.NetWorkUtil;
import com.selmetix.tools.UITools;
import com.selmetix.ui.R;
import com.selmetix.ui.other.BaseActivity;
import com.selmetix.vo.BaseInfo;
import com.selmetix.vo.LoginUserInfo;
import com.selmetix.widget.LoadingDialog;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UserInfoActivity extends BaseActivity {
    private EditText niNameEdit;
    private EditText nameEdit;
    private EditText addressEdit;

    /**
     * Display-only: filled from the profile's getUserName and not included in the save request.
     */
    private TextView phoneText;
    private RadioGroup radioGroup_gender;
    private RadioButton radioButton_male;
    private RadioButton radioButton_female;
    private RadioButton radioButton_secrecy;

    /**
     * Gender code sent as "sex": 1 male, 2 female, 0 secrecy. Starts at 0 until the profile loads or a
     * radio button is checked.
     */
    private int sexChose;
    /**
     * The fields are bound before getUserInfo is started, because its async callback writes into
     * them through nodifyUserBean.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ImageView backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView tvTitle = findViewById(R.id.titleText);
        tvTitle.setText("用户详情");

        niNameEdit = findViewById(R.id.niNameEdit);
        nameEdit = findViewById(R.id.nameEdit);
        addressEdit = findViewById(R.id.addressEdit);
        phoneText = findViewById(R.id.phoneText);
        radioButton_male = findViewById(R.id.radioButton_male);
        radioButton_female = findViewById(R.id.radioButton_female);
        radioButton_secrecy = findViewById(R.id.radioButton_secrecy);


        radioGroup_gender = findViewById(R.id.radioGroup_gender);
        //为RadioGroup对象设置OnCheckedChangeListener
        radioGroup_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Maps the checked button's id to the sex code kept in sexChose; an id other than the
            // three buttons leaves sexChose as it was.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //通过RadioGroup的findViewById方法，获取当前选中的RadioButton的实例
                RadioButton radioButton_checked = group.findViewById(checkedId);
                //获取当前选中的RadioButton的文本
                String str = radioButton_checked.getText().toString();
                // Example: checking radioButton_female sets sexChose to 2, which a later save
                // sends as "2".
                switch(checkedId){
                    case R.id.radioButton_female :
                        sexChose = 2;
                        break;
                    case  R.id.radioButton_male:
                        sexChose = 1;
                        break;
                    case R.id.radioButton_secrecy:
                        sexChose = 0;
                        break;
                    default:
                        break;
                }
            }

        });
        TextView right = findViewById(R.id.rightBtn);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String niName = niNameEdit.getText().toString();
                String name = nameEdit.getText().toString();
                String address = addressEdit.getText().toString();
                // The int code goes out as a string, so sexChose 1 is sent as "1".
                String sex = sexChose+"";
                saveUserInfo(niName,name,address,sex);
            }
        });

        getUserInfo();
    }

    /**
     * Takes the form values as strings and posts them to api/admin/setUserInfo on top of the base
     * request JSON from UITools.
     */
    private void saveUserInfo(String niName,String name,String address,String sex){
        // A type of -1 means no network: only a toast is shown, and no dialog or request is made.
        if(NetWorkUtil.getAPNType(UserInfoActivity.this)==-1){
            Toast.makeText(UserInfoActivity.this,"无网络，请检查网络设置后重试",Toast.LENGTH_SHORT).show();
        }else{
            // Final so the callback can close it in onFinished.
            final LoadingDialog loadingDialog= new LoadingDialog(UserInfoActivity.this,"加载中...");
            loadingDialog.show();
            JSONObject js_request = UITools.getResquestBaseJson();
            // A failing put is only logged; the body is still sent with whatever fields were added
            // before it.
            try {
                js_request.put("sex",sex);
                js_request.put("user_name",name);
                js_request.put("nickname",niName);
                js_request.put("details_address",address);

            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestParams params = UITools.getRequestParams("api/admin/setUserInfo");
            params.setBodyContent(js_request.toString());
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // An empty response body gets the same busy message as a transport error.
                    if(!TextUtils.isEmpty(result)){
                        Gson gson = new Gson();
                        BaseInfo baseInfo = gson.fromJson(result,BaseInfo.class);
                        // Only a RET_OK code closes the screen; any other code shows the server's
                        // message and keeps the form open for another try.
                        if(baseInfo.getCode() == HandRehabDefine.RET_OK){
                            finish();
                            Toast.makeText(UserInfoActivity.this,"保存成功",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(UserInfoActivity.this,baseInfo.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(UserInfoActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Any request error ends here with a generic busy toast; the form keeps its
                    // values.
                    Toast.makeText(UserInfoActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                    // Closing here instead of in onSuccess and onError means one call covers every
                    // way the request can end.
                    loadingDialog.close();
                }
            });
        }
    }

    /**
     * Sends only the base request JSON; the server answers with the profile as LoginUserInfo.
     */
    private void getUserInfo(){
        if(NetWorkUtil.getAPNType(UserInfoActivity.this)==-1){
            Toast.makeText(UserInfoActivity.this,"无网络，请检查网络设置后重试",Toast.LENGTH_SHORT).show();
        }else{
            final LoadingDialog loadingDialog= new LoadingDialog(UserInfoActivity.this,"加载中...");
            loadingDialog.show();
            JSONObject js_request = UITools.getResquestBaseJson();
            RequestParams params = UITools.getRequestParams("api/admin/getUserInfo");
            params.setBodyContent(js_request.toString());
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    if(!TextUtils.isEmpty(result)){
                        Gson gson = new Gson();
                        LoginUserInfo userInfo = gson.fromJson(result,LoginUserInfo.class);
                        // Data is used only on RET_OK; any other code shows the server's message
                        // and leaves the form empty.
                        if(userInfo.getCode() == HandRehabDefine.RET_OK){
                            nodifyUserBean(userInfo);
                        }else{
                            Toast.makeText(UserInfoActivity.this,userInfo.getMsg(),Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(UserInfoActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast.makeText(UserInfoActivity.this,"系统繁忙，稍后再试",Toast.LENGTH_SHORT).show();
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

    /**
     * Fills the form from the loaded profile and sets sexChose and the radio buttons from its sex.
     */
    private void nodifyUserBean(LoginUserInfo userInfo){
        // Two different getters are used: getUser_name fills the editable name, getUserName fills
        // the phone text.
        LoginUserInfo.DataBean data = userInfo.getData();
        niNameEdit.setText(data.getNickname());
        nameEdit.setText(data.getUser_name());
        addressEdit.setText(data.getDetails_address());
        phoneText.setText(data.getUserName());
        // A sex value outside 0 to 2 matches no branch, so the buttons stay unchanged while
        // sexChose keeps that value; a sex of 5 would be saved back as "5".
        sexChose = data.getSex();
        // Each branch sets all three buttons, so exactly one is shown checked for the codes 0, 1
        // and 2.
        if(sexChose == 0){
            radioButton_male.setChecked(false);
            radioButton_female.setChecked(false);
            radioButton_secrecy.setChecked(true);
        }else if(sexChose == 1){
            radioButton_male.setChecked(true);
            radioButton_female.setChecked(false);
            radioButton_secrecy.setChecked(false);
        }else if(sexChose == 2){
            radioButton_male.setChecked(false);
            radioButton_female.setChecked(true);
            radioButton_secrecy.setChecked(false);
        }
    }
}
