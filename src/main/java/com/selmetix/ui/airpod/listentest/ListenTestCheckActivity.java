package com.selmetix.ui.airpod.listentest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selmetix.ui.R;
import com.selmetix.ui.ble.HomePageActivity;
import com.selmetix.ui.other.BaseActivity;

/**
 * Shown once the fitting is written to the hearing aid. The button returns to a fresh home page
 * marked testComplete, where the user is asked whether the result is satisfying.
 */
public class ListenTestCheckActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_test_check);

        findViewById(R.id.checkDoneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain boolean extra; the new home page reads it under the key testComplete.
                Intent intent = new Intent(ListenTestCheckActivity.this, HomePageActivity.class);
                intent.putExtra("testComplete", true);
                // A new home page reads the extra from its own intent; the old pages are cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Back is ignored; the user leaves only through the button, which also clears the test pages.
     */
    @Override
    public void onBackPressed() {
    }
}
