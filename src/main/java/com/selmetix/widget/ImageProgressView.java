package com.selmetix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Placeholder view of the speech-check layout; the screen only looks it up.
 */
public class ImageProgressView extends View {

    public ImageProgressView(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor.
     */
    public ImageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
