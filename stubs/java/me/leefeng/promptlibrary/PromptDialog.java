// Stand-in for the PromptDialog library (me.leefeng.promptlibrary): a loading dialog and an alert
// sheet built from plain android.app dialogs.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PromptDialog {
    private final Activity activity;
    private final Builder alertBuilder = new Builder();
    private Dialog dialog;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    /** Text style of the sheet's items; each setter returns the builder. */
    public static class Builder {
        float textSize = 16;
        int textColor = Color.BLACK;

        public Builder textSize(float size) {
            textSize = size;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }
    }

    public Builder getAlertDefaultBuilder() {
        return alertBuilder;
    }

    public void showLoading(String text) {
        dismiss();
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(activity));
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setPadding(30, 0, 0, 0);
        layout.addView(textView);
        dialog = new Dialog(activity);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showAlertSheet(String title, boolean cancelable, final PromptButton... buttons) {
        dismiss();
        CharSequence[] items = new CharSequence[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            SpannableString item = new SpannableString(buttons[i].getText());
            item.setSpan(new AbsoluteSizeSpan((int) alertBuilder.textSize, true), 0, item.length(), 0);
            item.setSpan(new ForegroundColorSpan(buttons[i].getTextColor() != 0
                    ? buttons[i].getTextColor() : alertBuilder.textColor), 0, item.length(), 0);
            items[i] = item;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setItems(items, (d, which) -> {
                    dialog = null;
                    if (buttons[which].getListener() != null) {
                        buttons[which].getListener().onClick(buttons[which]);
                    }
                })
                .setCancelable(cancelable);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Back goes to the dialog first: a showing dialog takes the press and closes (false); with
     * nothing showing the press goes through to the activity (true).
     */
    public boolean onBackPressed() {
        if (dialog != null && dialog.isShowing()) {
            dismiss();
            return false;
        }
        return true;
    }
}
