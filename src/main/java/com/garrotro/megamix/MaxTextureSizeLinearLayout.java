package com.garrotro.megamix;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the canvas's maximum bitmap width/height on the first draw.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        /* Make sure we'll get an onDraw() call below */
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        /* Make sure we'll get an onDraw() call below */
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // isHardwareAccelerated and the maximum bitmap size getters exist only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only read the limits from a hardware accelerated canvas.
            if (canvas.isHardwareAccelerated()) {
                // These are static fields, so they are shared app-wide. They stay unset if the
                // first draw is not hardware accelerated.
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // Don't need another onDraw() event.
        setWillNotDraw(true);
    }
}
