/*
 * Shows a non-cancelable agreement prompt with a transparent window background and two buttons.
 * Each button dismisses the dialog first and then reports the choice through a
 * ProtocolDialog.Callback. setCallback can be called before or after the dialog is shown, because
 * the click handlers read the field only when a button is pressed.
 */
package com.selmetix.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selmetix.ui.R;

public class AgreementDialog extends Dialog {


    private final Context context;

    private TextView protocol_dialog_layout_message;
    private ProtocolDialog.Callback callback;

    public AgreementDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // A fully transparent background means the default dialog frame is not drawn behind the
        // inflated layout.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        setContentView(R.layout.agreement_dialog_layout);
        // Back presses and outside touches are both blocked, so the two buttons are the only way
        // to close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        protocol_dialog_layout_message = findViewById(R.id.protocol_dialog_layout_message);
        findViewById(R.id.protocol_dialog_layout_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null callback the button just closes the dialog.
                dismiss();
                if (callback != null) callback.done();
            }
        });

        findViewById(R.id.protocol_dialog_layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) callback.cancel();
            }
        });
    }

    public void setCallback(ProtocolDialog.Callback callback) {
        this.callback = callback;
    }


    public interface Callback {
        public void cancel();

        public void done();
    }
}
