/*
 * Gives the compound preference row a SwitchCompat as its inner button, then reads two extra tint
 * attributes from the same Preferences styleable and applies them to that switch. The tint setters
 * and getters reach the switch through the protected field inherited from the base row.
 */
package com.telnetec.obiwan.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Composite view of a Switch along with TextViews for title and message.
 */
public class PreferenceSwitch extends PreferenceCompoundButton implements View.OnClickListener {

    public PreferenceSwitch(final Context context) {
        // Passes null attrs, so the base row and setAttributes fall back to theme values or
        // defaults.
        this(context, null);
    }

    public PreferenceSwitch(final Context context, final AttributeSet attrs) {
        // The switch is created before the base constructor runs, which adds it to the row's
        // container and applies the shared attributes; setAttributes then adds the switch-only
        // tints.
        super(context, attrs, new SwitchCompat(context));
        setAttributes(attrs);
    }

    // Get attributes from xml and apply them to the inner SwitchCompat
    private void setAttributes(final AttributeSet attrs) {
        final TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Preferences, 0, 0);
        try {
            // getColorStateList returns null when the attribute is absent, and that null is passed
            // straight to the switch.
            final ColorStateList thumbTint = arr.getColorStateList(R.styleable.Preferences_preferenceSwitchThumbTint);
            final ColorStateList trackTint = arr.getColorStateList(R.styleable.Preferences_preferenceSwitchTrackTint);
            setThumbTintList(thumbTint);
            setTrackTintList(trackTint);
        } finally {
            arr.recycle();
        }
    }

    public void setThumbTintList(final ColorStateList tint) {
        // The cast holds because both constructors supply a SwitchCompat; any other button type
        // would raise ClassCastException.
        SwitchCompat.class.cast(compoundButton).setThumbTintList(tint);
    }

    public ColorStateList getThumbTintList() {
        return SwitchCompat.class.cast(compoundButton).getThumbTintList();
    }

    public void setTrackTintList(final ColorStateList tint) {
        SwitchCompat.class.cast(compoundButton).setTrackTintList(tint);
    }

    public ColorStateList getTrackTintList() {
        return SwitchCompat.class.cast(compoundButton).getTrackTintList();
    }
}
