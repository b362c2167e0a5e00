package com.telnetec.obiwan.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Custom RadioButton restyling the graphic element with the possibility to position itself on the
 * left side of the TextView in RTL contexts.
 * This can be achieved using the corresponding XML attribute for this class but also setting
 * "android:layoutDirection=ltr" attribute in a parent layout. Since this requires API lvl 17, we
 * manually compute the layout direction using UiUtils utility class.
 */
public class PreferenceRadioButton extends AppCompatRadioButton {

    // Needed for ColorStateList fallback in case of use of backgroundTint
    private static final int[] STATE_CHECKED = { android.R.attr.state_checked };
    /**
     * The negated attribute matches states where checked is absent.
     */
    private static final int[] STATE_UNCHECKED = { -android.R.attr.state_checked };

    /**
     * This paint draws the text itself. super.onDraw is never called, so the default text and
     * button drawing never happen.
     */
    private TextPaint textPaint;
    private Rect textBounds;

    // Keep a reference to the graphic element in order to reposition it.
    private Drawable buttonDrawable;

    public PreferenceRadioButton(final Context context) {
        super(context);
        init();
    }

    public PreferenceRadioButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceRadioButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Apply visual style.
    private void init() {
        final int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.preference_horizontal_margin);
        final int verticalMargin = getResources().getDimensionPixelSize(R.dimen.preference_vertical_margin);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.preference_text_size_large));
        setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textBounds = new Rect();
    }

    /**
     * We keep a reference to the graphic element drawable since we're going to reposition it
     * later on.
     */
    @Override
    public void setButtonDrawable(final Drawable d) {
        super.setButtonDrawable(d);
        buttonDrawable = d;
    }

    // Reposition the graphic element since RadioButton always set it to the left. By default, text
    // is centered and cut out so we try to improve that.
    @Override
    protected void onDraw(final Canvas canvas) {
        // Without a tracked drawable this method draws nothing at all.
        if (buttonDrawable != null) {
            final int layoutDirection = UiUtils.getLayoutDirection(getContext());

            // Retrieve view's dimensions
            final int top = getHeight();
            final int right = getWidth();
            final int verticalCenter = top / 2;
            final int leftPadding = getPaddingLeft();
            final int rightPadding = getPaddingRight();

            // Evaluate the center of the buttonDrawable so we can align it with the center of the text.
            final int graphicElementWidth = buttonDrawable.getIntrinsicWidth();
            final int graphicElementHeight = buttonDrawable.getIntrinsicHeight();

            // Compute text bounds in order to retrieve its width and center
            textPaint.setTextSize(getTextSize());
            textPaint.getTextBounds(getText().toString(), 0, getText().length(), textBounds);

            // Compute drawing parameters
            final int textBaseline = (int) (verticalCenter - textBounds.exactCenterY());
            // The drawable is centered vertically. For example, height 100 with a 32px drawable
            // gives top 34 and bottom 66.
            final int graphicElementTop = (top - graphicElementHeight) / 2;
            final int graphicElementBottom = graphicElementTop + graphicElementHeight;
            final int left;
            final int graphicElementLeft;
            final int graphicElementRight;

            // Compute horizontal positioning accordingly to layout orientation
            if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                left = leftPadding;
                graphicElementLeft = right - graphicElementWidth - rightPadding;
                graphicElementRight = right - rightPadding;
            } else {
                // For example, width 400, right padding 16 and text width 120 put the text at 264.
                left = right - rightPadding - textBounds.width();
                graphicElementLeft = leftPadding;
                graphicElementRight = leftPadding + graphicElementWidth;
            }

            // Apply graphic element's position
            buttonDrawable.setBounds(graphicElementLeft, graphicElementTop, graphicElementRight, graphicElementBottom);

            // Apply same bounds to background to match hotspot behavior to full view position.
            if (getBackground() != null) {
                // This confines the touch ripple hotspot to the button drawable's area.
                getBackground().setHotspotBounds(graphicElementLeft, graphicElementTop, graphicElementRight, graphicElementBottom);
            }

            // Apply text's position
            textPaint.setTextSize(getTextSize());
            textPaint.setColor(getCurrentTextColor());
            // An alpha of 90 out of 255 is about 0.35, the same dimming PreferenceCompoundButton
            // uses when disabled.
            buttonDrawable.setAlpha(isEnabled() ? 255 : 90);
            // Text is dimmed with the graphic when the button is disabled, checked or not.
            textPaint.setAlpha(isEnabled() ? 255 : 90);

            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            // Drawing is shifted by the scroll offset, and the translation is undone afterwards so
            // the canvas is returned unchanged.
            if (scrollX == 0 && scrollY == 0) {
                buttonDrawable.draw(canvas);
                canvas.drawText(getText().toString(), left, textBaseline, textPaint);
            } else {
                canvas.translate(scrollX, scrollY);
                buttonDrawable.draw(canvas);
                canvas.drawText(getText().toString(), left, textBaseline, textPaint);
                canvas.translate(-scrollX, -scrollY);
            }

            // Apply backgroundTint value if any. RadioButton's buttonDrawable is by default composed
            // of a StateListDrawable which react to a check event, modifying its color.
            // We replicate such behavior for backgroundTint in order to be able to tint each
            // selection state.
            final ColorStateList tint = getBackgroundTintList();
            if (tint != null) {
                // A state with no matching color in the tint list falls back to 0, which is fully
                // transparent.
                setBackgroundColor(isChecked() ? tint.getColorForState(STATE_CHECKED, 0) : tint.getColorForState(STATE_UNCHECKED, 0));
            }
        }
    }
}
