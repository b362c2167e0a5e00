/*
 * Draws a map marker in three layers: a transparent square of the given diameter, then a presence
 * bitmap chosen from the presence string, then the initials in white text at positions read from
 * resources. The alpha and color filter set on the drawable are only stored, and only the text
 * paint applies them, since both bitmaps are drawn with a null paint.
 */
package com.telnetec.obiwan.views.main;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;

import com.telnetec.obiwan.R;

/**
 * A circle map marker for a map
 *
 */
public class MapMarkerCircle extends ShapeDrawable {

    private final String presense;
    private final String initials;
    private final Resources resources;
    private final int diameter;
    private int alpha = 255;
    private ColorFilter colorFilter;

    public MapMarkerCircle(int diameter, String presense, String initials,
                           Resources resources) {
        super();
        this.diameter = diameter;
        this.presense = presense;
        this.initials = initials;
        this.resources = resources;
    }

    /**
     * Everything is rebuilt on each call: the paint, the transparent bitmap and the decoded
     * presence bitmap, all from the resources held since construction.
     */
    @Override
    public void draw(Canvas canvas) {

        Paint text = new Paint();
        text.setColor(Color.WHITE);
        text.setAlpha(alpha);
        text.setColorFilter(colorFilter);
        text.setTextSize(resources.getInteger(R.integer.map_marker_text_size));

        // we don't want the colorFilter to be applied to the bitmap
        // so draw a transparent background first without a paint
        Bitmap transBg = Bitmap.createBitmap(diameter, diameter,
            Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(transBg, 0f, 0f, null);

        // create a bitmap from the presence bitmap
        int presenceBmpResId;
        // The constant is on the left, so a null presence falls through to the offline bitmap; any
        // string other than "online" or "muted" does the same.
        if ("online".equals(presense)) {
            presenceBmpResId = R.drawable.map_marker_online;
        } else if ("muted".equals(presense)) {
            presenceBmpResId = R.drawable.map_marker_muted;
        } else {
            presenceBmpResId = R.drawable.map_marker_offline;
        }
        Bitmap presenceBmp = BitmapFactory.decodeResource(resources,
            presenceBmpResId);

        // draw the presence map marker
        canvas.drawBitmap(presenceBmp, 0f, 0f, null);

        // get the initials locations from resources
        int initialsX = (int) resources.getInteger(R.integer.map_marker_initials_x) * 1;
        int initialsY = (int) resources.getInteger(R.integer.map_marker_initials_y) * 1;

        // draw initials
        canvas.drawText(initials, initialsX, initialsY, text);

    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    /**
     * Reports OPAQUE whatever alpha has been set.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

}
