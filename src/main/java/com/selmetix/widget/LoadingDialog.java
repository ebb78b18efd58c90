/*
 * Builds a modal dialog in code: a vertical, centred layout with a spinner above the message,
 * padded 24 dp on every side. Because setCancelable(false) stops back-press and outside taps from
 * closing it, the owner must call close().
 */
package com.selmetix.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal "loading" dialog: a spinner and a message. close() may be called any number of times.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        layout.addView(text);
        setContentView(layout);
    }

    /**
     * Dismisses only while the dialog is showing, so repeated calls, or a call before show(), do
     * nothing.
     */
    public void close() {
        if (isShowing()) {
            dismiss();
        }
    }
}
