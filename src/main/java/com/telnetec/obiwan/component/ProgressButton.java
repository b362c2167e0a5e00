/*
 * A CardView-based button that switches between a normal state showing a label and optional icon
 * and a compact progress state. It does this by narrowing its width to its height and animating
 * corner radius, background alpha, elevation and a text fade. init reads the styled attributes,
 * inflates the inner layout, applies them through the public setters and installs a
 * LayoutTransition so width changes animate. onSizeChanged records the full-size dimensions once,
 * and setActive drives animateButton. The animators and setters all mutate the same
 * GradientDrawable background.
 */
package com.telnetec.obiwan.component;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressButton extends CardView {

    /**
     * Current state; only setActive changes it, and the animation builders read it to choose their
     * direction.
     */
    private boolean active;
    /**
     * Base animation time in milliseconds, default 300; every animator derives its timing as a
     * fraction of it.
     */
    private int duration;
    /**
     * Full-size width and height, captured once in onSizeChanged and reused to restore the width
     * and to compute the circular corner radius.
     */
    private int measuredWidth;
    private int measuredHeight;

    // rounded rectangle drawable for inner button content
    private GradientDrawable background;

    // attributes corresponding to styleable attrs
    private String text;
    private float textSize;
    private int textColor;
    private boolean textAllCaps;
    private int iconResId;
    private int backgroundColor;
    private TextView textView;
    private ImageView imageView;
    private float radius;
    private float strokeWidth;
    private int strokeColor;
    private ProgressBar progressBar;
    private LinearLayout textContainer;
    private float elevation;
    private ObjectAnimator radiusAnimator;
    private ValueAnimator alphaAnimator;
    private ValueAnimator elevationAnimator;


    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    private void init(AttributeSet attrs) {

        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.ProgressButton, 0, 0);
        try {
            text = a.getString(R.styleable.ProgressButton_progressButtonText);
            // The default of 16 is in pixels, and it is applied later with COMPLEX_UNIT_PX, so the
            // size read here is never rescaled as sp.
            textSize = a.getDimensionPixelSize(R.styleable.ProgressButton_progressButtonTextSize, 16);
            textColor = a.getColor(R.styleable.ProgressButton_progressButtonTextColor, Color.BLACK);
            textAllCaps = a.getBoolean(R.styleable.ProgressButton_progressButtonTextAllCaps, false);
            backgroundColor = a.getColor(R.styleable.ProgressButton_progressButtonBackgroundColor, Color.WHITE);
            radius = a.getDimensionPixelSize(R.styleable.ProgressButton_progressButtonCornerRadius, 3);
            strokeWidth = a.getDimensionPixelSize(R.styleable.ProgressButton_progressButtonStrokeWidth, 0);
            strokeColor = a.getColor(R.styleable.ProgressButton_progressButtonStrokeColor, Color.WHITE);
            elevation = a.getDimensionPixelSize(R.styleable.ProgressButton_progressButtonElevation, 0);
            iconResId = a.getResourceId(R.styleable.ProgressButton_progressButtonSrc, 0);
            duration = a.getInteger(R.styleable.ProgressButton_progressButtonDuration, 300);
        } finally {
            a.recycle();
        }

        // set layout params for expanding layout to full width
        // of its container's content box
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Negative margins of half the screen width on each side let the centered text container
        // lay out wider than the card. On a 1080 px screen that is -540 on both sides, so the
        // label stays centered and unclipped by its own layout while the card narrows.
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int extraMargin = screenWidth/2;
        lp.setMargins(-extraMargin, 0, -extraMargin, 0);

        // inner "content" stuff
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup buttonLayout = (ViewGroup) inflater.inflate(
                R.layout.progress_button, this, true);
        textContainer = (LinearLayout) buttonLayout.findViewById(R.id.text_container);
        textContainer.setLayoutParams(lp);
        imageView = (ImageView) buttonLayout.findViewById(R.id.progress_button_icon);
        textView = (TextView) buttonLayout.findViewById(R.id.progress_button_text);
        progressBar = (ProgressBar) buttonLayout.findViewById(R.id.progress_bar);

        // init rounded background for button
        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);

        // apply attributes that were set in xml
        setButtonText(text);
        setButtonTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        setButtonTextColor(textColor);
        setButtonTextAllCaps(textAllCaps);
        setButtonIcon(iconResId);
        setButtonColor(backgroundColor);
        setButtonRadius(radius);
        setButtonStroke(strokeWidth, strokeColor);
        setButtonElevation(elevation);

        // CHANGING animates the width change that animateButton causes by replacing the layout
        // params, using the same duration as the other animators.
        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setInterpolator(LayoutTransition.CHANGING, new AccelerateInterpolator());
        transition.setDuration(duration);

        setForeground(UiUtils.getSelectedItemDrawable(getContext()));
        setBackground(background);
        setLayoutTransition(transition);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Overwrites only while either stored dimension is still zero, so the first real size is
        // kept and the later shrink to a square does not replace the width to restore.
        if(measuredWidth == 0 || measuredHeight == 0) {
            measuredWidth = w;
            measuredHeight = h;
        }
    }

    /*
    * @param active  true for progress state with only progress indicator
    *                false for normal button state with text/icon
    */
    public void setActive(boolean active) {

        // Ignores repeated calls with the same value so an animation is not restarted needlessly.
        if(this.active != active) {
            this.active = active;
            animateButton();
        }
    }

    public boolean isActive() {
        return active;
    }

    /*
    *@param text   string to set label text of the button
    *              text is only shown when isActive == false
     */
    public void setButtonText(String text) {
        this.text = text;
        textView.setText(text);
    }

    public String getButtonText() {
        return text;
    }

    /*
    * @param textSize size of the button text
    *                 value is in sp's
     */
    public void setButtonTextSize(float textSize) {
        // The unit is scaled pixels, whereas getButtonTextSize returns pixels, so the two values
        // are not interchangeable.
        textView.setTextSize(textSize);
    }

    public void setButtonTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    public float getButtonTextSize() {
        return  textView.getTextSize();
    }

    public void setButtonTextColor(int textColor) {
        textView.setTextColor(textColor);
    }

    public int getButtonTextColor() {
        return textView.getCurrentTextColor();
    }

    public void setButtonTextAllCaps(boolean allcaps) {
        textView.setAllCaps(allcaps);
    }

    public void setButtonIcon(int iconResId) {
        imageView.setImageResource(iconResId);
        // A resource id of 0, the attribute default, hides the icon entirely instead of leaving an
        // empty gap.
        if (iconResId > 0) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /*
    *@param color  button background color
     */
    public void setButtonColor(int color) {
        this.backgroundColor = color;
        background.setColor(color);
        // The progress bar spinner is tinted with the same color as the button background.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }

    public int getButtonColor() {
        return this.backgroundColor;
    }

    /*
    * @param radius corner radius in pixels
     */
    public void setButtonRadius(float radius) {
        this.radius = radius;
        background.setCornerRadius(radius);
    }

    public float getButtonRadius() {
        return this.radius;
    }

    /*
    *@param width   stroke width in pixels
    *@param color   stroke color
     */
    public void setButtonStroke(float width, int color) {
        // The width is truncated to whole pixels, so 2.7 becomes 2.
        background.setStroke((int) width, color);
    }

    public void setButtonElevation(float elevation) {
        this.elevation = elevation;
        setCardElevation(elevation);
    }

    public float getButtonElevation() {
        return this.elevation;
    }

    private void animateButton() {
        // Reassigning the layout params requests a layout, and the LayoutTransition then animates
        // the card width.
        setLayoutParams(getCardLayoutParams());
        textContainer.startAnimation(getTextContainerAnimation());
        // Any running animators are cancelled first so that a quick toggle does not leave two
        // animators writing the same property.
        if (radiusAnimator != null) radiusAnimator.cancel();
        if (alphaAnimator != null) alphaAnimator.cancel();
        if (elevationAnimator != null) elevationAnimator.cancel();
        radiusAnimator = getRadiusAnimation();
        alphaAnimator = getCardAlphaAnimator();
        elevationAnimator = getCardElevationAnimator();
        radiusAnimator.start();
        alphaAnimator.start();
        elevationAnimator.start();
    }

    /*
    *   This animation interpolates the card background between full opaque and full transparent
    */
    private ValueAnimator getCardAlphaAnimator() {
        ValueAnimator valueAnimator;
        // With the default 300 ms, activating waits 195 ms and then fades for 195 ms, after the
        // radius change has finished at 150 ms. Deactivating starts at once so the background is
        // visible before the shape widens.
        if (active) {
            valueAnimator = ValueAnimator.ofInt(10, 0);
            valueAnimator.setStartDelay((long) (duration*0.65f));
        } else {
            valueAnimator = ValueAnimator.ofInt(0, 10);
        }

        valueAnimator.addUpdateListener(valueAnimator1 -> {
            int animatedValue = (Integer) valueAnimator1.getAnimatedValue();
            // The animated value steps from 0 to 10, giving an alpha factor from 0.0 to 1.0
            // applied to the stored backgroundColor.
            int alpha = UiUtils.adjustAlpha(backgroundColor, animatedValue * 0.1f);
            background.setColor(alpha);
        });
        valueAnimator.setDuration((long) (duration*0.65f));
        valueAnimator.setInterpolator(new AccelerateInterpolator());

        return valueAnimator;
    }

    /*
    *   This animation interpolates the card elevation at a normal rate
    */
    private ValueAnimator getCardElevationAnimator() {

        ValueAnimator valueAnimator;
        if (active) {
            // The elevation is truncated to an int and animated in whole steps, so an elevation of
            // 4.5 animates between 0 and 4.
            valueAnimator = ValueAnimator.ofInt((int) elevation, 0);
            valueAnimator.setStartDelay((long) (duration*0.65f));
        } else {
            valueAnimator = ValueAnimator.ofInt(0, (int) elevation);
        }

        valueAnimator.addUpdateListener(valueAnimator1 -> {
            int animatedValue = (Integer) valueAnimator1.getAnimatedValue();
            setCardElevation(animatedValue);
        });
        valueAnimator.setDuration((long) (duration*0.65f));
        valueAnimator.setInterpolator(new AccelerateInterpolator());

        return valueAnimator;
    }

    /*
    *   This animation interpolates the card shape between square and rounded rect
    */
    private ObjectAnimator getRadiusAnimation() {

        ObjectAnimator radiusAnimation;

        // An integer half of the height, for example 101 gives 50, is used because a square card
        // with that corner radius appears circular.
        if (active) {
            // square to circle
            radiusAnimation = ObjectAnimator.ofFloat(background, "cornerRadius",
                    radius, measuredHeight / 2);
        } else {
            //circle to square
            radiusAnimation = ObjectAnimator.ofFloat(background, "cornerRadius",
                    measuredHeight / 2, radius);
            // On deactivation the rounding is undone only after half the duration, so the card
            // widens while still round and squares off at the end.
            radiusAnimation.setStartDelay((long) (duration*0.5f));
        }
        radiusAnimation.setDuration((long) (duration*0.5f));

        return radiusAnimation;
    }

    /*
    *   This animation fades the text label out or back in
     */
    private AlphaAnimation getTextContainerAnimation() {

        AlphaAnimation alphaAnimation;
        if (active) {
            alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        } else {
            alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            // The label fades back in from 25% of the duration to the end, which is 75 to 300 ms
            // by default, so it finishes with the width change.
            alphaAnimation.setStartOffset((long) (duration*0.25f));
        }
        alphaAnimation.setDuration((long) (duration*0.75f));
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        // Fill-after keeps the container at its final alpha, so the label stays hidden for the
        // whole active state.
        alphaAnimation.setFillAfter(true);

        return alphaAnimation;
    }

    /*
    *  This changes the card width to match its height
     */
    private ViewGroup.LayoutParams getCardLayoutParams() {

        ViewGroup.LayoutParams lp = getLayoutParams();
        // Before the first onSizeChanged there is no size to restore, so the params are returned
        // unchanged and only the other animations run.
        if (measuredWidth == 0 || measuredHeight == 0) {
            return lp;
        }
        if (active) {
            lp.width = measuredHeight;
        } else {
            lp.width = measuredWidth;
        }
        return lp;
    }
}
