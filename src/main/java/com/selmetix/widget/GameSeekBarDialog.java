/*
 * Lets the user pick a volume number on a seek bar, showing the current value in the title and
 * reporting it to an OnCloseListener together with whether submit or cancel was pressed. The
 * constructor stores the start value and maximum and sizes the window. onCreate inflates the
 * layout, and initView wires the views and copies the stored values and optional button labels
 * into them. The chained setters must be called before the dialog is first shown, because their
 * values are read only in initView.
 */
package com.selmetix.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmetix.ui.R;

public class GameSeekBarDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Context mContext;
    private SeekBar numberSeekBar;
    private TextView titleTxt;//标题
    private TextView submitTxt;//确定按钮
    private TextView cancelTxt;//取消按钮
    private OnCloseListener listener;
    private String positiveName;
    private String negativeName;
    private String title;
    private int number;
    private int maxNumber;

    public GameSeekBarDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public GameSeekBarDialog(Context context, int themeResId, int number) {
        super(context, themeResId);
        this.mContext = context;
        this.number = number;
    }

    /**
     * Only this constructor sets the listener and the maximum. With the other constructors
     * maxNumber stays 0, so the bar's max becomes 0 and any start value is clamped to 0.
     */
    public GameSeekBarDialog(Context context, int themeResId, int number, int maxNumber, OnCloseListener listener) {
        super(context, themeResId);
        this.mContext = context;
        this.number = number;
        this.listener = listener;
        this.maxNumber = maxNumber;

        Window window = getWindow();
        // The window is made full width, and 50-pixel side padding on the decor view keeps the
        // content off the edges.
        window.getDecorView().setPadding(50, 0, 50, 0);//设置DecorView的padding值
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(lp);

    }

    protected GameSeekBarDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    /**
     * Takes a String and returns this dialog for chaining, so it overloads Dialog.setTitle rather
     * than overriding it.
     */
    public GameSeekBarDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public GameSeekBarDialog setPositiveButton(String name) {
        this.positiveName = name;
        return this;
    }

    public GameSeekBarDialog setNegativeButton(String name) {
        this.negativeName = name;
        return this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_game_seekbar_layout);
        setCanceledOnTouchOutside(false);

        initView();
    }

    private void initView() {
        titleTxt = findViewById(R.id.title);
        submitTxt = findViewById(R.id.submit);
        submitTxt.setOnClickListener(this);
        cancelTxt = findViewById(R.id.cancel);
        cancelTxt.setOnClickListener(this);
        numberSeekBar = findViewById(R.id.numberSeekBar);
        // The listener is attached before setProgress, so a nonzero start value already passes
        // through onProgressChanged. titleTxt is looked up above so that the callback can write to
        // it.
        numberSeekBar.setOnSeekBarChangeListener(this);


        titleTxt.setText("耳机当前音量:" + number);
        // The max is set first, so a number above the default seek bar max of 100 is not clamped.
        numberSeekBar.setMax(maxNumber);
        numberSeekBar.setProgress(number);

        if (!TextUtils.isEmpty(positiveName)) {
            submitTxt.setText(positiveName);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            cancelTxt.setText(negativeName);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Submit reports the value with confirm true but leaves the dialog open; the listener
            // receives the dialog and can dismiss it.
            case R.id.submit:

                if (listener != null) {
                    listener.onClick(this, number, true);
                }
                break;
            // Cancel reports the current value with confirm false and then dismisses.
            case R.id.cancel:
                if (listener != null) {
                    listener.onClick(this, number, false);
                }
                this.dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Runs for user drags and code changes alike, keeping number in step with the bar so the value
     * sent on submit or cancel is the one last shown.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        /**
         * 拖动条进度改变的时候调用
         */
        number = progress;
        titleTxt.setText("耳机当前音量:" + number);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        /**
         * 拖动条开始拖动的时候调用
         */
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        /**
         * 拖动条停止拖动的时候调用
         */
    }

    /**
     * 对话框按钮的监听事件
     *
     */
    public interface OnCloseListener {
        void onClick(Dialog dialog, int number, boolean confirm);
    }
}
