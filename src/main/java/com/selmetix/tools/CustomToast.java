package com.selmetix.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast at the given gravity that stays up for a chosen time: it is shown again every 3 s
 * (a long toast lasts 3.5 s) until the time is over, then cancelled.
 */
public class CustomToast {
    private static final int REPEAT_MS = 3000;

    private final Toast toast;
    /**
     * Posting goes to the main looper, so show can be called from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CustomToast(Context context, int gravity, String text) {
        toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);
    }

    public void show(int ms) {
        // For 7000 ms the toast shows at 0, 3000 and 6000 ms and is cancelled at 7000; 0 or less
        // only cancels.
        for (int t = 0; t < ms; t += REPEAT_MS) {
            handler.postDelayed(toast::show, t);
        }
        handler.postDelayed(toast::cancel, ms);
    }
}
