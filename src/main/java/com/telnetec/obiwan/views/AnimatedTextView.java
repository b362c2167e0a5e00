/*
 * Holds a reference to a single TextView, fixed at construction.
 */
package com.telnetec.obiwan.views;

import android.widget.TextView;

public class AnimatedTextView {
    private final TextView textview;

    public AnimatedTextView(TextView tv) {
        this.textview = tv;
    }
}
