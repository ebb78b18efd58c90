// Stand-in for the SegmentControl library (com.sevenheaven.segmentcontrol): a row of equal
// segments, one selected; a touch on a segment selects it and tells the listener. The segment
// texts come from android:entries (a string array) when the layout gives one, else two plain boxes.
package com.sevenheaven.segmentcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class SegmentControl extends View {
    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence[] texts = new CharSequence[2];
    private int selectedIndex;
    private OnSegmentControlClickListener listener;

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        int entries = attrs == null ? 0
                : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0);
        if (entries != 0) {
            texts = context.getResources().getTextArray(entries);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        invalidate();
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / (float) texts.length;
        for (int i = 0; i < texts.length; i++) {
            paint.setStyle(i == selectedIndex ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.BLUE);
            canvas.drawRect(i * w, 0, (i + 1) * w - 1, getHeight() - 1, paint);
            if (texts[i] != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(i == selectedIndex ? Color.WHITE : Color.BLUE);
                canvas.drawText(texts[i].toString(), (i + 0.5f) * w,
                        getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            int index = (int) (event.getX() * texts.length / getWidth());
            index = Math.max(0, Math.min(texts.length - 1, index));
            setSelectedIndex(index);
            if (listener != null) {
                listener.onSegmentControlClick(index);
            }
        }
        return true;
    }
}
