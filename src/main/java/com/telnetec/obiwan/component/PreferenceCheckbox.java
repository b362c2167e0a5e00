package com.telnetec.obiwan.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link PreferenceCompoundButton} that uses a checkbox as its compound button.
 */
public class PreferenceCheckbox extends PreferenceCompoundButton
        implements View.OnClickListener
{

    /* Constructors
    ----------------------------------------------------------------------------------------*/

    /**
     * Constructor.
     *
     * @param context          The context of the caller.
     */

    public PreferenceCheckbox(Context context)
    {
        this(context, null);
    }


    /**
     * Constructor inflated from an XML layout.
     *
     * @param context          The {@link android.content.Context} of the caller.
     * @param attrs            The {@link android.util.AttributeSet} defined by the XML layout.
     */

    public PreferenceCheckbox (Context context, AttributeSet attrs)
    {
        // The checkbox is created here and handed to the superclass before the attributes are
        // read.
        super(context, attrs, new AppCompatCheckBox(context));
        setAttributes(attrs);
    }


    /* Private Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * Set the attributes of the {@link PreferenceCheckbox} set in XML.
     *
     * @param attrs            The {@link AttributeSet} of the view.
     */

    private void setAttributes (AttributeSet attrs)
    {
        TypedArray typedArray = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.Preferences, 0, 0);
        try
        {
            // An absent attribute yields null, which is passed on unchanged.
            ColorStateList tint = typedArray.getColorStateList(
                    R.styleable.Preferences_preferenceButtonTint);
            setTintList(tint);
        }
        finally
        {
            // Recycled in finally so the TypedArray is released even when a read throws.
            typedArray.recycle();
        }
    }


    /* Public Instance Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * Set the tint for the compound button.
     *
     * @param tint         A {@link ColorStateList} specifying the color tint.
     */

    public void setTintList(ColorStateList tint)
    {
        // The compat helper applies the tint through one call on every API level the support
        // library covers.
        CompoundButtonCompat.setButtonTintList(compoundButton, tint);
    }


    /**
     * Get the tint for the compound button.
     *
     * @return a {@link ColorStateList} specifying the compound button tint.
     */

    public ColorStateList getTintList()
    {
        return CompoundButtonCompat.getButtonTintList(compoundButton);
    }
}
