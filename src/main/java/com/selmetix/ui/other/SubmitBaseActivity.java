package com.selmetix.ui.other;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.selmetix.tools.UITools;
import com.selmetix.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of screens with a row of choice buttons (submitBtn1, submitBtn2 in the layout): a tap
 * stores the chosen index in submitInex and highlights it. The font scale is kept at 1 so the
 * buttons' texts fit.
 */
public class SubmitBaseActivity extends BaseActivity {
    public List<Button> buttonList;
    /**
     * Stays 0 until a button is tapped, meaning nothing has been chosen yet.
     */
    public int submitInex;

    /**
     * Builds buttonList as [submitBtn1, submitBtn2]. Each tap stores its index, 1 or 2, and
     * refreshes the highlight. submitBtn2 gets a listener only when isSubmit2 is true.
     */
    public void setSubmitButton(boolean isSubmit2) {
        Button submitBtn1 = findViewById(R.id.submitBtn1);
        submitBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInex = 1;
                UITools.setButtonCanChose(SubmitBaseActivity.this, buttonList, submitInex);
            }
        });
        Button submitBtn2 = findViewById(R.id.submitBtn2);
        // When isSubmit2 is false, submitBtn2 is still added to buttonList and gets highlighted
        // with the others, but tapping it does nothing.
        if (isSubmit2) {
            submitBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitInex = 2;
                    UITools.setButtonCanChose(SubmitBaseActivity.this, buttonList, submitInex);
                }
            });
        }
        // The listeners read buttonList only when tapped, so building the list after them is fine.
        buttonList = new ArrayList<>();
        buttonList.add(submitBtn1);
        buttonList.add(submitBtn2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1) {
            // Calling getResources performs the reset below.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // For example, a user font scale of 1.3 is forced back to 1. setToDefaults resets the
        // whole configuration, not only fontScale.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
}
