/*
 * Builds a new ARGB bitmap the size of the source's shorter side. It centre-crops the source to a
 * square, paints that square through a shader as a filled circle, then strokes a ring in
 * borderColor along the same circle. The source is recycled, along with the intermediate square.
 * key includes both the colour and the divisor, so Picasso caches each combination separately.
 */
package com.telnetec.obiwan.frameworks.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the image to a centred circle and rings it with a border of
 * the given colour. The border is 1/borderDivisor of the circle's diameter (1/25 by default).
 */
public class CircleTransform implements Transformation {

    private static final int DEFAULT_BORDER_DIVISOR = 25;

    private final int borderColor;
    private final int borderDivisor;

    public CircleTransform(Context context, int borderColor) {
        this(context, borderColor, DEFAULT_BORDER_DIVISOR);
    }

    public CircleTransform(Context context, int borderColor, int borderDivisor) {
        this.borderColor = borderColor;
        this.borderDivisor = borderDivisor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Centre offsets: a 200x300 source gives size 200, x 0 and y 50.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can hand back the source itself when the crop covers all of it, so the
        // source is recycled here only when a separate copy was made.
        if (squared != source) {
            source.recycle();
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;
        // With size 200 and divisor 25 the border is 8 px; with size 20 the quotient, 0.8, is
        // raised to 1.
        float borderWidth = Math.max(1f, (float) size / borderDivisor);

        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // The path radius is reduced by half the border because a stroke is centred on its path.
        // With size 200 the path radius is 96, so the 8 px ring spans 92 to 100 and stays inside
        // the bitmap while covering the image's edge.
        canvas.drawCircle(radius, radius, radius - borderWidth / 2f, imagePaint);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint);

        // The square has been drawn into result through the shader and is not needed afterwards.
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        // Two instances with the same colour and divisor share this key, and so share cache
        // entries.
        return "circle(" + borderColor + "," + borderDivisor + ")";
    }
}
