/*
 * Shows a non-cancelable consent dialog whose message, taken from a string resource, turns the
 * user agreement and privacy policy titles into clickable colored links that open WebActivity.
 * onCreate finds each title by its enclosing marks, 《 》 when Utils.isZH is true and double quotes
 * otherwise. setUserPolicy then lays a click span and a color span over each range. The done and
 * cancel buttons dismiss the dialog and then report through the optional Callback.
 */
package com.selmetix.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selmetix.tools.Utils;
import com.selmetix.ui.R;
import com.selmetix.ui.other.WebActivity;

public class ProtocolDialog extends Dialog {


    private final Context context;

    private TextView protocol_dialog_layout_message;
    private Callback callback;

    public ProtocolDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        setContentView(R.layout.protocol_dialog_layout);
        // Back presses and outside touches are blocked, leaving done and cancel as the only exits.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        protocol_dialog_layout_message = findViewById(R.id.protocol_dialog_layout_message);
        findViewById(R.id.protocol_dialog_layout_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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


        String content = context.getString(R.string.xieyi_hint);
        Log.d("TAG", "content: "+content);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(content);

        // The first bracket pair marks the user agreement and the last pair the privacy policy,
        // and the closing index gets +1 because span ends are exclusive. If there is only one
        // pair, both spans cover it. The resource must contain these marks, since a missing one
        // yields -1 and setSpan rejects that range.
        int privateBeginIndex = content.indexOf("《");
        int privateEndIndex = content.indexOf("》") + 1;
        int policyBeginIndex = content.lastIndexOf("《");
        int policyEndIndex = content.lastIndexOf("》") + 1;

        // A quote opens and closes with the same mark. So the first title runs from the first
        // quote to the next one, and the last title ends at the final quote and starts at the
        // quote found by searching back from just before it. Example: for See "Terms" and
        // "Privacy". the ranges are [4,11) and [16,25).
        if (!Utils.isZH(context)) {
            privateBeginIndex = content.indexOf("\"");
            privateEndIndex = content.indexOf("\"", privateBeginIndex + 1) + 1;
            policyEndIndex = content.lastIndexOf("\"") + 1;
            policyBeginIndex = content.lastIndexOf("\"", policyEndIndex - 2);
        }
        Log.d("TAG", "onCreate: policyBeginIndex"+policyBeginIndex+"policyEndIndex"+policyEndIndex);
        setUserPolicy(spannableString, policyBeginIndex, policyEndIndex, "policy");
        setUserPolicy(spannableString, privateBeginIndex, privateEndIndex, "user");
        // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the titles
        // would only look like links.
        protocol_dialog_layout_message.setMovementMethod(LinkMovementMethod.getInstance());
        protocol_dialog_layout_message.setHighlightColor(context.getResources().getColor(R.color.transparent)); //设置点击后的颜色为透明，否则会一直出现高亮
        protocol_dialog_layout_message.setText(spannableString);
    }

    /**
     * Lays two spans over [start, end): a ClickableSpan that turns the underline off, and an
     * UnderlineSpan whose override skips super, so it only sets the primary color.
     * EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the spans. "user" opens the
     * agreement, "policy" opens the privacy policy, and any other type makes the click do nothing.
     */
    public void setUserPolicy(SpannableStringBuilder spannableString, int start, int end, String type) {
        //点击事件,这里自定义一个ClickableSpan，然后重写updateDrawState方法改变字体样式
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);  //是否加下划线
            }

            @Override
            public void onClick(View widget) {
                switch (type) {
                    case "user": {
                        // Each link passes a title and a page address to WebActivity under
                        // WEB_TITLE_KEY and WEB_CONNECT_KEY, choosing the _zh or _en page by
                        // Utils.isZH.
                        Intent intent = new Intent(context, WebActivity.class);
                        intent.putExtra("WEB_TITLE_KEY", context.getString(R.string.loc_xieyi));
                        String url;
                        if (Utils.isZH(context)) {
                            url = "http://203.0.113.10/agreement/agreement_zh.html";
                        } else {
                            url = "http://203.0.113.10/agreement/agreement_en.html";
                        }
                        intent.putExtra("WEB_CONNECT_KEY", url);
                        context.startActivity(intent);
                        break;
                    }
                    case "policy": {
                        Intent intent = new Intent(context, WebActivity.class);
                        intent.putExtra("WEB_TITLE_KEY", context.getString(R.string.loc_yinsi));
                        String url;
                        if (Utils.isZH(context)) {
                            url = "http://203.0.113.10/agreement/privacy_policy_zh.html";
                        } else {
                            url = "http://203.0.113.10/agreement/privacy_policy_en.html";
                        }
                        intent.putExtra("WEB_CONNECT_KEY", url);
                        context.startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }

            }
        };
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        UnderlineSpan colorSpan = new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                //设置文字的颜色
                ds.setColor(context.getColor(R.color.colorPrimary));
                //去掉下划线
            }
        };
        spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }


    public interface Callback {
        public void cancel();

        public void done();
    }
}
