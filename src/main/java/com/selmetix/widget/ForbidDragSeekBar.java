/*
 * A seek bar that ignores touch input unless setTouch(true) has been called; until then its
 * progress changes only from code.
 */
package com.selmetix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class ForbidDragSeekBar extends AppCompatSeekBar {
    public ForbidDragSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ForbidDragSeekBar(Context context, AttributeSet attrs) {
        // Passing 0 as defStyleAttr means no theme attribute supplies a default style.
        this(context, attrs, 0);
    }

    private boolean touch = false;

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setTouch(boolean t) {
        this.touch = t;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super leaves the event unconsumed, so the thumb does not
        // move and the event is left to the parent views.
        if (touch)
            return super.onTouchEvent(event);
        return false;
    }


}
