/*
 * Draws an audiogram grid and up to four line series straight onto the canvas, and in edit mode
 * lets a single tap change one point. setChartData replaces all four series and the edit flag.
 * onDraw draws the grid and labels, then each non-null series, using the series' slot to pick its
 * colour and dash. onTouchEvent separates taps from drags, and onSingleTap maps a tap back through
 * the same xPos and yPos geometry used for drawing.
 */
package com.selmetix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Audiogram chart: x is the band index 0..6 (125 Hz .. 8 kHz), y the level 0..120 dB drawn
 * downwards (0 dB at the top). Up to four series: left and right thresholds (solid) and left and
 * right discomfort levels (dashed); NaN points are skipped. While editable, a single tap sets the
 * point of the first given series nearest to the tap to the tapped level (rounded to 5 dB),
 * changing the caller's Entry object in place, and reports it to the listener.
 */
public class SingleTapLineChart extends View {

    /**
     * Receives an index into the list getValues returns, not a band number, and the new level in
     * dB, already rounded to a 5 dB step.
     */
    public interface OnSingleTapListener {
        void onSingleTap(int index, float value);
    }

    private static final String[] BANDS = {"125", "250", "500", "1k", "2k", "4k", "8k"};
    private static final float MAX_DB = 120f;
    private static final float STEP_DB = 5f;
    /**
     * Indexed by series slot: slots 0 and 2 share one colour and slots 1 and 3 the other. Slots 2
     * and 3 are drawn dashed, so the argument order of setChartData matters.
     */
    private static final int[] COLORS = {Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0xE5, 0x39, 0x35),
            Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0xE5, 0x39, 0x35)};

    /**
     * Empty until setChartData runs, then always four slots, any of which may be null; the slots
     * hold the caller's own lists.
     */
    private final List<ArrayList<Entry>> series = new ArrayList<>();
    private boolean editable;
    private OnSingleTapListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Where the current touch went down, kept until ACTION_UP to measure how far the finger moved.
     */
    private float downX, downY;

    public SingleTapLineChart(Context context) {
        this(context, null);
    }

    public SingleTapLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setChartData(ArrayList<Entry> leftSound, ArrayList<Entry> rightSound,
                             ArrayList<Entry> leftComfort, ArrayList<Entry> rightComfort, boolean editable) {
        series.clear();
        series.add(leftSound);
        series.add(rightSound);
        series.add(leftComfort);
        series.add(rightComfort);
        this.editable = editable;
        invalidate();
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.listener = listener;
    }

    /**
     * The series a tap edits: the first non-null one given to setChartData (empty if none).
     */
    public List<Entry> getValues() {
        for (ArrayList<Entry> s : series) {
            if (s != null) {
                return s;
            }
        }
        return Collections.emptyList();
    }

    private float plotLeft() {
        return 36 * density;
    }

    private float plotTop() {
        return 24 * density;
    }

    private float plotWidth() {
        return getWidth() - plotLeft() - 16 * density;
    }

    private float plotHeight() {
        return getHeight() - plotTop() - 12 * density;
    }

    /**
     * Spreads the seven bands evenly. With plotLeft 36 and plotWidth 324 (density 1), band 3 lands
     * at 36 + 3 * 324 / 6 = 198.
     */
    private float xPos(float band) {
        return plotLeft() + band * plotWidth() / (BANDS.length - 1);
    }

    /**
     * Levels grow downwards from plotTop, so 0 dB is the top edge of the plot area and 120 dB is
     * its bottom.
     */
    private float yPos(float db) {
        return plotTop() + db / MAX_DB * plotHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Resets the shared paint, because drawSeries leaves it set to a series colour and a 2 dp
        // stroke.
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(density);
        paint.setTextSize(10 * density);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int db = 0; db <= MAX_DB; db += 20) {
            canvas.drawLine(plotLeft(), yPos(db), xPos(BANDS.length - 1), yPos(db), paint);
            canvas.drawText(String.valueOf(db), plotLeft() - 4 * density, yPos(db) + 4 * density, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < BANDS.length; i++) {
            canvas.drawLine(xPos(i), yPos(0), xPos(i), yPos(MAX_DB), paint);
            canvas.drawText(BANDS[i], xPos(i), plotTop() - 8 * density, paint);
        }
        for (int s = 0; s < series.size(); s++) {
            if (series.get(s) != null) {
                drawSeries(canvas, series.get(s), COLORS[s], s >= 2);
            }
        }
    }

    private void drawSeries(Canvas canvas, List<Entry> entries, int color, boolean dashed) {
        paint.setColor(color);
        paint.setStrokeWidth(2 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(dashed ? new DashPathEffect(new float[]{6 * density, 4 * density}, 0) : null);
        Path path = new Path();
        // A NaN level ends the current stroke, so the next valid point starts a new subpath with
        // moveTo and the line shows a gap.
        boolean started = false;
        for (Entry e : entries) {
            if (Float.isNaN(e.getY())) {
                started = false;
                continue;
            }
            if (started) {
                path.lineTo(xPos(e.getX()), yPos(e.getY()));
            } else {
                path.moveTo(xPos(e.getX()), yPos(e.getY()));
                started = true;
            }
        }
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        // Each point gets a marker: the entry's icon in a 2r square around it, or else a filled
        // dot of radius r / 2.
        int r = (int) (8 * density);
        for (Entry e : entries) {
            if (Float.isNaN(e.getY())) {
                continue;
            }
            int cx = (int) xPos(e.getX());
            int cy = (int) yPos(e.getY());
            Drawable icon = e.getIcon();
            if (icon != null) {
                icon.setBounds(cx - r, cy - r, cx + r, cy + r);
                icon.draw(canvas);
            } else {
                canvas.drawCircle(cx, cy, r / 2f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editable) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Returning true claims the gesture, so the matching ACTION_UP is delivered here.
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // A touch counts as a tap only when the finger moved no more than the touch slop
                // on both axes; drags are consumed but change nothing.
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    performClick();
                    onSingleTap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onSingleTap(float x, float y) {
        List<Entry> values = getValues();
        // If the plot has no height, the division below would not give a usable level, so the tap
        // is ignored.
        if (values.isEmpty() || plotHeight() <= 0) {
            return;
        }
        int index = 0;
        // Only horizontal distance picks the point, and the strict < keeps the earlier entry when
        // two are equally close.
        for (int i = 1; i < values.size(); i++) {
            if (Math.abs(xPos(values.get(i).getX()) - x) < Math.abs(xPos(values.get(index).getX()) - x)) {
                index = i;
            }
        }
        // This is the inverse of yPos, clamped to 0..120 and rounded to 5 dB. With plotHeight 240,
        // a tap 103 px below plotTop gives 51.5, which becomes round(10.3) * 5 = 50.
        float db = (y - plotTop()) / plotHeight() * MAX_DB;
        db = Math.round(Math.max(0f, Math.min(MAX_DB, db)) / STEP_DB) * STEP_DB;
        // Changes the caller's Entry in place, so the list passed to setChartData already holds
        // the new level.
        values.get(index).setY(db);
        invalidate();
        if (listener != null) {
            listener.onSingleTap(index, db);
        }
    }
}
