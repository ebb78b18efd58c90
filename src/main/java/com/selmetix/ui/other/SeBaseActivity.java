package com.selmetix.ui.other;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the sound test screens (Pure, Soud, SR): the screen stays on while a test screen is
 * shown, since the user only listens and taps now and then.
 */
public class SeBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag belongs to this window, so it ends when the test screen goes away.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
