/*
 * Draws a volume meter as a row of equal-width bars that grow taller from left to right. The first
 * bars are filled with the primary color and the rest with gray. drawVoiceView sets the bar count
 * and the current level and schedules a redraw, and onDraw recomputes all geometry from the
 * current view size on each pass.
 */
package com.selmetix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.selmetix.ui.R;

public class AirPodVoiceView extends View {
    public AirPodVoiceView(Context context) {
        super(context);
    }

    public AirPodVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AirPodVoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    Paint paint = new Paint();
    private Rect voiceRect;


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        postInvalidate();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setPercent(double percent) {


        invalidate();
    }

    private int voiceCounts = 10;//音量刻度
    private int curVoice = 1;

    /**
     * counts is the number of bars and voice is how many of them are lit; postInvalidate only
     * queues the redraw, so this may be called off the UI thread.
     */
    public void drawVoiceView(int counts, int voice) {
        this.voiceCounts = counts;
        this.curVoice = voice;
        postInvalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //竖线均匀分布

        //总宽度
        float allWidth = getWidth();
        //总高度
        float allHeight = getHeight();
        //间隔距离
        int interval = 5;
        //单个长条的宽度
        float sigleWidth = (allWidth - interval * (voiceCounts - 1)) / voiceCounts;
        //单个长条的高度最大值
        float sigleHeight = allHeight / voiceCounts;


        // Example: a 100x50 view with 10 bars gives bars 5.5 wide at x = 10.5*i, and bar i is
        // 5*(i+1) tall and bottom-aligned, so the last bar ends at x = 100 at full height. With
        // curVoice 3, bars 0 to 2 take the primary color. With zero bars the loop draws nothing.
        for (int i = 0; i < voiceCounts; i++) {
            float width = sigleWidth;
            float height = sigleHeight * (i + 1);
            float x = (sigleWidth + interval) * i;//水平方向平铺
            float y = allHeight - height;//垂直方向
            if (curVoice > i) {
                paint.setColor(getContext().getColor(R.color.colorPrimary));
            } else {
                paint.setColor(getContext().getColor(R.color.color_cbc_gray));
            }
            canvas.drawRect(x, y, (x + width), (y + height), paint);
        }


    }
}
