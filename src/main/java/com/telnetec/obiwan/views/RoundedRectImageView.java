package com.telnetec.obiwan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view whose image is cut to a rectangle with rounded corners.
 */
public class RoundedRectImageView extends AppCompatImageView {

    /**
     * Corner radius in dp.
     */
    private static final float CORNER_RADIUS_DP = 8f;

    private final Path path = new Path();

    public RoundedRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outline follows the current bounds.
        float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        path.reset();
        path.addRoundRect(new RectF(0.0f, 0.0f, w, h), radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is applied before the image is drawn, so its corners are cut away.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
