package com.telnetec.obiwan.frameworks.util;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Resource and view-measuring helpers.
 */
public class ResourcesUtils {

    /**
     * Reads a dimen resource declared as a plain float (format="float").
     */
    public static float getFloatDimen(int dimenId, Resources resources) {
        TypedValue value = new TypedValue();
        resources.getValue(dimenId, value, true);
        return value.getFloat();
    }

    /**
     * Measures the view at exactly the parent's width and its own wanted height, then lays it out
     * at the origin, so a view that is never attached can still be drawn.
     */
    public static void measureAndLayoutViewUsingParentWidth(View view, ViewGroup parent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
