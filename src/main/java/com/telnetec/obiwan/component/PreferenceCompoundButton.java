/*
 * Builds a preference row by inflating a title, message, icon and container layout into itself and
 * placing a subclass-supplied CompoundButton in the container. Construction reads the Preferences
 * styleable attributes and pushes them through the public setters, so XML and code set state the
 * same way. A click anywhere on the row toggles the inner button while it is enabled. Enabled,
 * checked and listener state all live on that button rather than on the row. Whenever the icon
 * changes, padding and the icon-dependent margins and centering rules are recomputed.
 */
package com.telnetec.obiwan.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Extended ViewGroup that is composed of common preference views like CheckBox or Switch.
 */
public abstract class PreferenceCompoundButton extends RelativeLayout implements View.OnClickListener {

    /**
     * Supplied by the subclass constructor and never replaced here; subclasses such as the switch
     * variant cast it back to their own type.
     */
    protected CompoundButton compoundButton;

    private TextView textViewTitle;
    private TextView textViewMessage;
    private ImageView icon;
    private FrameLayout compoundButtonContainer;

    protected PreferenceCompoundButton(final Context context, final CompoundButton compoundButton) {
        super(context);
        init(context, null, compoundButton);
    }

    protected PreferenceCompoundButton(final Context context, final AttributeSet attrs, final CompoundButton compoundButton) {
        super(context, attrs);
        init(context, attrs, compoundButton);
    }

    private void init(final Context context, final AttributeSet attrs, final CompoundButton compoundButton) {
        // Inflate layout
        inflate(getContext(), R.layout.preference_compound_button, this);

        // Assigned before any setter below runs, since setChecked, setEnabled and setLayoutParams
        // all dereference it.
        this.compoundButton = compoundButton;

        // Get all views
        textViewTitle = (TextView) findViewById(R.id.preference_compound_button_title);
        textViewMessage = (TextView) findViewById(R.id.preference_compound_button_message);
        icon = (ImageView) findViewById(R.id.preference_compound_button_icon);
        compoundButtonContainer = (FrameLayout) findViewById(R.id.preference_compound_button_container);

        // Add compound button to its container
        compoundButtonContainer.addView(compoundButton);

        // Apply font
        textViewTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        // Set click listener
        setOnClickListener(this);

        // Get all the attributes values
        final TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Preferences, 0, 0);
        // With null attrs only theme-level values or the defaults below apply: unchecked, enabled,
        // no title or message, black title, gray message and no icon.
        try {
            final boolean checked = arr.getBoolean(R.styleable.Preferences_preferenceChecked, false);
            final boolean enabled = arr.getBoolean(R.styleable.Preferences_preferenceEnabled, true);
            final String titleText = arr.getString(R.styleable.Preferences_preferenceTitleText);
            final String messageText = arr.getString(R.styleable.Preferences_preferenceMessageText);
            final int titleTextColor = arr.getColor(R.styleable.Preferences_preferenceTitleTextColor, Color.BLACK);
            final int messageTextColor = arr.getColor(R.styleable.Preferences_preferenceMessageTextColor, Color.GRAY);
            // A value of 0 means no icon, so setIcon(0) leaves the ImageView without a drawable
            // and setLayoutParams skips the icon margins.
            final int iconResId = arr.getResourceId(R.styleable.Preferences_preferenceIcon, 0);

            // Apply all the values
            setChecked(checked);
            // This calls the override below, so a preference disabled in XML starts with its
            // button and icon at 0.35 alpha.
            setEnabled(enabled);
            setTitleText(titleText);
            setMessageText(messageText);
            setTitleTextColor(titleTextColor);
            setMessageTextColor(messageTextColor);
            setIcon(iconResId);

            // Set layout params accordingly
            setLayoutParams();
        } finally {
            // Recycled in finally so the TypedArray is released even if a getter throws.
            arr.recycle();
        }
    }

    @Override
    public void onClick(final View v) {
        // Delegate click to the compound button
        if (compoundButton.isEnabled()) {
            // setChecked notifies any listener registered through setOnCheckedChangeListener, so
            // row taps are reported the same way as taps on the button itself.
            compoundButton.setChecked(!compoundButton.isChecked());
        }
    }

    // Disabled state is different for preferences. It changes the opacity of the compound button and icon.
    @SuppressWarnings("ImplicitNumericConversion")
    @Override
    public void setEnabled(final boolean enabled) {
        // Only the inner button and icon change; the row's own enabled flag is left as is, so row
        // clicks still reach onClick, which then ignores them. Example: false gives both alpha
        // 0.35, true restores 1.
        compoundButton.setEnabled(enabled);
        compoundButton.setAlpha(enabled ? 1f : 0.35f);
        icon.setAlpha(enabled ? 1f : 0.35f);
    }

    @Override
    public boolean isEnabled() {
        // Reports the inner button's state, matching what setEnabled changes.
        return compoundButton.isEnabled();
    }

    @Override
    public void setClickable(final boolean clickable) {
        super.setClickable(clickable);
        compoundButton.setClickable(clickable);
    }

    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        // Registered on the inner button, which owns the checked state; the row keeps no copy of
        // it.
        compoundButton.setOnCheckedChangeListener(listener);
    }

    public void setChecked(final boolean checked) {
        compoundButton.setChecked(checked);
    }

    public void setTitleText(final String string) {
        textViewTitle.setText(string);
    }

    public String getTitleText() {
        // TextView stores null text as empty, so this returns an empty string rather than null
        // when no title was set.
        return textViewTitle.getText().toString();
    }

    public void setMessageText(final String string) {
        textViewMessage.setText(string);
    }

    public String getMessageText() {
        return textViewMessage.getText().toString();
    }

    public void setTitleTextColor(final int color) {
        textViewTitle.setTextColor(color);
    }

    public int getTitleTextColor() {
        return textViewTitle.getCurrentTextColor();
    }

    public void setMessageTextColor(final int color) {
        textViewMessage.setTextColor(color);
    }

    public int getMessageTextColor() {
        return textViewMessage.getCurrentTextColor();
    }

    public void setIcon(final int resourceId) {
        icon.setImageResource(resourceId);
        // Icon presence decides the margins, so the layout rules are recomputed each time the icon
        // is set.
        setLayoutParams();
    }

    public void setIcon(final Drawable drawable) {
        icon.setImageDrawable(drawable);
        setLayoutParams();
    }

    private void setLayoutParams() {
        final int margin = getResources().getDimensionPixelSize(R.dimen.preference_horizontal_margin);
        final int verticalMargin = getResources().getDimensionPixelSize(R.dimen.preference_vertical_margin);

        setPadding(margin, verticalMargin, margin, verticalMargin);

        // Without a drawable, no child margins or centering rules are touched and the inflated
        // layout's parameters stay in effect.
        if (icon.getDrawable() != null) {
            // Set different layout parameters depending on the presence of an icon
            final RelativeLayout.LayoutParams titleTextParams = (RelativeLayout.LayoutParams) textViewTitle.getLayoutParams();
            final RelativeLayout.LayoutParams switchParams = (RelativeLayout.LayoutParams) compoundButtonContainer.getLayoutParams();
            final RelativeLayout.LayoutParams messageTextParams = (RelativeLayout.LayoutParams) textViewMessage.getLayoutParams();

            // Set margin when there's an icon
            titleTextParams.setMarginStart(margin);
            messageTextParams.setMarginStart(margin);
            messageTextParams.setMarginEnd(margin);

            // The message is read at this moment; a later setMessageText does not revisit this
            // check until setIcon runs again, and rules added here are not removed by a later
            // call.
            if (textViewMessage.getText().length() == 0) {
                // Vertically center the title text and compound button if there's no message
                titleTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                switchParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            // Commit all changes
            textViewTitle.setLayoutParams(titleTextParams);
            textViewMessage.setLayoutParams(messageTextParams);
            compoundButtonContainer.setLayoutParams(switchParams);
        }
    }
}
