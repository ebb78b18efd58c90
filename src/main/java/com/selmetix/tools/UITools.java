package com.selmetix.tools;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.selmetix.data.DataApplication;
import com.selmetix.data.HandRehabDefine;
import com.selmetix.ui.R;

import org.json.JSONObject;
import org.xutils.http.RequestParams;

import java.util.List;

public class UITools {

    /**
     * Java system property that replaces HandRehabDefine.SERVER_URL as the API base, e.g.
     * -Dselmetix.api.url=http://127.0.0.1:8080 for the server stand-in.
     */
    public static final String API_URL_PROPERTY = "selmetix.api.url";

    /**
     * Request to API base + path, with a JSON body. The logged-in user travels in one way only:
     * the access_token saved at login (SharedPrefs "USERSAVETOKEN") is sent as the raw value of
     * the "Authorization" header; before login there is no such header. The JSON bodies carry no
     * token.
     */
    public static RequestParams getRequestParams(String path) {
        // Read on each call, so a property set at runtime takes effect from the next request.
        String base = System.getProperty(API_URL_PROPERTY, HandRehabDefine.SERVER_URL);
        // With a base ending "/api/" and the path "user", the two slash rules give ".../api/user".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        RequestParams params = new RequestParams(base + (path.startsWith("/") ? path : "/" + path));
        // The body goes out as JSON, not as form fields.
        params.setAsJsonContent(true);
        String token = SharedPrefsUtil.getValue(DataApplication.getContext(), HandRehabDefine.USERSAVETOKEN, "");
        if (token.length() > 0) {
            params.addHeader("Authorization", token);
        }
        return params;
    }

    /**
     * The JSON body every request starts from; callers add their own fields. It is empty: the
     * user is known from the Authorization header (see getRequestParams).
     */
    public static JSONObject getResquestBaseJson() {
        return new JSONObject();
    }

    /**
     * Marks the chosen button: index counts from 1 (buttons.get(index - 1)); 0 chooses none. The
     * chosen one is selected and drawn in the primary colour, the others normal.
     */
    public static void setButtonCanChose(Activity activity, List<Button> buttons, int index) {
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            // index 0, a negative one or one past the list leaves every button unchosen.
            boolean chosen = i + 1 == index;
            button.setSelected(chosen);
            button.setTextColor(activity.getColor(chosen ? R.color.colorPrimary : R.color.color_Black));
        }
    }

    /**
     * Toggles between hidden and shown password; the eye image is selected while it is shown.
     */
    public static void setPasswordEye(EditText editText, ImageView eye) {
        // Currently hidden means this tap shows it, and the other way round.
        boolean show = editText.getTransformationMethod() instanceof PasswordTransformationMethod;
        editText.setTransformationMethod(show ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        eye.setSelected(show);
        // Changing the transformation moves the cursor, so it is put back after the last
        // character.
        editText.setSelection(editText.getText().length());
    }
}
