/*
 * Draws a horizontal row of equal segments, one per entry of levelValues, with each value written
 * under its segment. setLevelValues and setCurrent only store their input and call invalidate().
 * onDraw derives every size from the view's current width, height and screen density.
 */
package com.selmetix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of segments, one per level value (e.g. the tested frequencies), each labelled with its
 * value; segments up to and including the current one are filled.
 */
public class SectionProgressBar extends View {
    private static final int DONE_COLOR = Color.rgb(0x1E, 0x88, 0xE5);
    private static final int TODO_COLOR = Color.LTGRAY;

    private int[] levelValues = new int[0];
    /**
     * Index of the current segment. It starts at 0, so the first segment is filled before any
     * setCurrent call, and a negative value fills none.
     */
    private int current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SectionProgressBar(Context context) {
        super(context);
    }

    public SectionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLevelValues(int[] levelValues) {
        this.levelValues = levelValues;
        invalidate();
    }

    public void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = levelValues.length;
        if (n == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float gap = 4 * density;
        // Each segment takes an equal share of the width left after the n - 1 gaps: at density 1,
        // a 300 px view with 7 values gives (300 - 24) / 7, about 39.4 px.
        float w = (getWidth() - gap * (n - 1)) / n;
        float barH = Math.min(6 * density, getHeight() / 3f);
        paint.setTextSize(11 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            float left = i * (w + gap);
            // Segments at or before current are filled; only the label of the current one is drawn
            // in the highlight colour.
            paint.setColor(i <= current ? DONE_COLOR : TODO_COLOR);
            canvas.drawRect(left, 0, left + w, barH, paint);
            paint.setColor(i == current ? DONE_COLOR : Color.GRAY);
            canvas.drawText(String.valueOf(levelValues[i]), left + w / 2, barH + paint.getTextSize() + 2 * density, paint);
        }
    }
}
