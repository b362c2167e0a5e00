/*
 * Draws a round push-to-talk button and animates it between a resting look and a held look. It
 * calls onPress when a touch lands inside the outer circle and onRelease when the release
 * animation starts. onSizeChanged derives every radius, shader and microphone icon from the view
 * size, and onDraw picks one of four looks by comparing the two animated radii. A touch-down
 * starts animateButtonTransition, which shrinks the resting disc and grows the pressed disc until
 * they meet, then hands over to animateRipple. The ripple loops while trackingCenterMovement stays
 * true and then calls reset, which reverses the transition; all three loops share the radius and
 * paint fields.
 */
package com.telnetec.obiwan.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.telnetec.obiwan.R;

public class PttButton extends FrameLayout {

    /**
     * Geometry set in onSizeChanged from the view width; strokeWidth is 12% of the outer radius
     * and spaces the nested circles.
     */
    private float centerX;
    private float centerY;
    private float strokeWidth;

    /**
     * Nested rings one strokeWidth apart. For a 200 px view: outer 100, stroke 12, middle 88,
     * inner 76.
     */
    private float radiusOuterCircle;
    private float radiusMiddleCircle;
    private float radiusInnerCircle;

    /**
     * Animated radius of the resting disc; it equals radiusMiddleCircle only in the resting state,
     * which isDefaultState tests by exact equality.
     */
    private float radiusDefaultStateCircle;
    private float radiusDefaultStateShadowCircle;

    /**
     * Grows from 0 to meet the shrinking resting disc, and isPressed reports when they are equal.
     * Both increments are per frame, chosen so each side covers its distance in 12 frames: 76/12 ≈
     * 6.33 and 12/12 = 1 for a 200 px view.
     */
    private float radiusPressedStateCircle;
    private float pressedStateIncrement;
    private float defaultStateIncrement;

    /**
     * Ripple rings start at the inner radius and one stroke inside it, grow toward the outer
     * circle and fade by rippleAlphaIncrement once past the middle circle.
     */
    private float radiusInnerRippleCircle;
    private float radiusOuterRippleCircle;
    private int rippleAlphaIncrement;

    private Paint defaultCirclePaint;
    private Paint defaultCircleShadowPaint;
    private Paint pressedCirclePaint;
    private Paint rippleCircleInnerPaint;
    private Paint rippleCircleOuterPaint;

    /**
     * The same icon tinted two ways, plus a disabled icon, all created in onSizeChanged; onDraw
     * dereferences them, so drawing relies on a size change having happened first.
     */
    private Drawable micDrawableDefault;
    private Drawable micDrawablePressed;
    private Drawable micDrawableDisabled;

    private int colorDefault;
    private int colorPressed;

    private ColorStateList colorStateList;

    private OnPressListener onPressListener;

    /**
     * Set while the touch that started or joined a press stays down inside the outer circle. The
     * ripple loop keeps running only while it is set, and the release loop only while it is clear.
     */
    private boolean trackingCenterMovement = false;

    /**
     * True from the start of the press animation until the ripple loop hands over to the release
     * animation, so a second touch-down joins the running loops instead of starting new ones.
     */
    private boolean pressAnimationRunning = false;

    public PttButton(Context context) {
        this(context, null);
    }

    public PttButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // A FrameLayout skips onDraw by default; this turns drawing back on so the circles appear.
        setWillNotDraw(false);

        defaultCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        defaultCirclePaint.setStyle(Paint.Style.FILL);

        defaultCircleShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        defaultCircleShadowPaint.setStyle(Paint.Style.FILL);

        pressedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        pressedCirclePaint.setStyle(Paint.Style.FILL);

        rippleCircleOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        rippleCircleOuterPaint.setStyle(Paint.Style.FILL);

        rippleCircleInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        rippleCircleInnerPaint.setStyle(Paint.Style.FILL);

        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.PttButton,
                0, 0);

        try {
            ColorStateList colorStateList = a.getColorStateList(R.styleable.PttButton_buttonTintList);
            // Without a buttonTintList attribute, the button is white at rest and dark grey when
            // pressed.
            if (colorStateList == null) {
                int[][] states = {{android.R.attr.state_pressed}, {}};
                int[] colors = {Color.DKGRAY, Color.WHITE};
                colorStateList = new ColorStateList(states, colors);
            }

            setTintList(colorStateList);
        } finally {
            // The TypedArray goes back to its pool even if reading the colours throws.
            a.recycle();
        }

    }

    /**
     * The pressed colour comes from the state_pressed entry, falling back to dark grey, and the
     * resting colour from the list default. The ripple paints start at alpha 100, the value
     * clearRippleStage restores. The ripple shader and the icon colour filters are built from
     * these colours in onSizeChanged, so a change here reaches them only after the next size
     * change.
     */
    public void setTintList(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
        colorPressed = colorStateList.getColorForState(new int[]{android.R.attr.state_pressed}, Color.DKGRAY);
        colorDefault = colorStateList.getDefaultColor();

        this.defaultCirclePaint.setColor(colorDefault);
        this.pressedCirclePaint.setColor(colorPressed);
        this.rippleCircleOuterPaint.setColor(colorPressed);
        this.rippleCircleOuterPaint.setAlpha(100);
        this.rippleCircleInnerPaint.setColor(colorPressed);
        this.rippleCircleInnerPaint.setAlpha(100);
    }

    public ColorStateList getTintList() {
        return colorStateList;
    }

    public void setOnPressListener(OnPressListener listener) {
        this.onPressListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // Redraws so onDraw can switch from the disabled icon back to the enabled resting
            // look.
            invalidate();
        }
        else {
            // Disabling the button stops tracking the current touch, as if it had been lifted.
            if (trackingCenterMovement) {
                trackingCenterMovement = false;
            }
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Clearing the pressed state also ends touch tracking, which lets a running ripple loop
        // hand over to reset.
        if (!pressed) {
            trackingCenterMovement = false;
        }
    }

    /**
     * Reports the animation state rather than the view's pressed flag: true only once the growing
     * pressed disc exactly meets the shrinking resting disc, which animateButtonTransition forces
     * by clamping.
     */
    @Override
    public boolean isPressed() {
        return this.radiusPressedStateCircle == radiusDefaultStateCircle;
    }

    private boolean isDefaultState() {
        return this.radiusDefaultStateCircle == this.radiusMiddleCircle;
    }

    /**
     * Four looks, tested in order: resting and enabled, resting and disabled, fully pressed, and
     * the transition between them in either direction.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isDefaultState() && isEnabled()) {
            // The shadow disc is a quarter stroke larger and shifted down by an eighth of a
            // stroke, so it shows mostly below the bottom edge.
            canvas.drawCircle(
                    this.centerX,
                    this.centerY + strokeWidth / 8,
                    this.radiusDefaultStateShadowCircle,
                    this.defaultCircleShadowPaint);

            canvas.drawCircle(
                    this.centerX,
                    this.centerY,
                    this.radiusDefaultStateCircle,
                    this.defaultCirclePaint);

            this.micDrawableDefault.setAlpha(255);
            this.micDrawableDefault.draw(canvas);
        } else if (isDefaultState()) {
            canvas.drawCircle(
                    this.centerX,
                    this.centerY,
                    this.radiusDefaultStateCircle,
                    this.defaultCirclePaint);

            this.micDrawableDisabled.setAlpha(255);
            this.micDrawableDisabled.draw(canvas);
        } else if (isPressed()) {
            // Ripple rings are drawn first so the pressed disc and icon sit on top of them.
            canvas.drawCircle(
                    this.centerX,
                    this.centerY,
                    this.radiusOuterRippleCircle,
                    rippleCircleOuterPaint);

            canvas.drawCircle(
                    this.centerX,
                    this.centerY,
                    this.radiusInnerRippleCircle,
                    rippleCircleInnerPaint);

            this.pressedCirclePaint.setAlpha(255);
            canvas.drawCircle(
                    this.centerX,
                    this.centerY,
                    this.radiusPressedStateCircle,
                    this.pressedCirclePaint);

            this.micDrawablePressed.setAlpha(255);
            this.micDrawablePressed.draw(canvas);
        } else {
            canvas.drawCircle(
                    this.centerX,
                    this.centerY,
                    this.radiusDefaultStateCircle,
                    this.defaultCirclePaint);

            // The pressed disc fades in with its size relative to the resting disc, and the
            // resting-coloured icon fades out by the same amount. Example: pressed 38 and resting
            // 82 give alpha 255*38/82 = 118 and an icon alpha of 137.
            int alpha = (int) (255 * Math.abs(this.radiusPressedStateCircle / this.radiusDefaultStateCircle));
            this.pressedCirclePaint.setAlpha(alpha);
            canvas.drawCircle(
                    this.centerX,
                    this.centerY,
                    this.radiusPressedStateCircle,
                    this.pressedCirclePaint);

            this.micDrawablePressed.setAlpha(255);
            this.micDrawablePressed.draw(canvas);

            this.micDrawableDefault.setAlpha(Math.abs(255 - alpha));
            this.micDrawableDefault.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Forces an exact square of the smaller offered size, so a 300x200 offer becomes 200x200
        // and the circles fit.
        int size = (width < height) ? width : height;

        int newMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        RectF rectF = new RectF(0, 0, width, height);

        // The radius comes from the width alone, which onMeasure has made equal to the height.
        float radius = (float) rectF.width() / 2;
        this.centerX = rectF.centerX();
        this.centerY = rectF.centerY();

        this.strokeWidth = 0.12F * radius;

        this.radiusOuterCircle = radius;
        this.radiusMiddleCircle = this.radiusOuterCircle - this.strokeWidth;
        this.radiusInnerCircle = this.radiusMiddleCircle - this.strokeWidth;

        this.radiusOuterRippleCircle = this.radiusInnerCircle;
        this.radiusInnerRippleCircle = this.radiusInnerCircle - this.strokeWidth;

        this.radiusDefaultStateCircle = this.radiusMiddleCircle;
        this.radiusDefaultStateShadowCircle = this.radiusDefaultStateCircle + this.strokeWidth / 4;

        // Every size change puts the radii back to the resting state, even in the middle of an
        // animation.
        this.radiusPressedStateCircle = 0;

        this.pressedStateIncrement = this.radiusInnerCircle / 12;
        this.defaultStateIncrement = (this.radiusMiddleCircle - this.radiusInnerCircle) / 12;

        this.rippleAlphaIncrement = 4;
        if (rippleAlphaIncrement == 0) {
            rippleAlphaIncrement = 1;
        }

        // The ripple gradient is transparent out to 76% of the outer radius and reaches the
        // pressed colour at the rim, so the rings show as a coloured band near the edge; the paint
        // alpha still scales it.
        Shader rippleShader = new RadialGradient(
                this.centerX,
                this.centerY,
                this.radiusOuterCircle,
                new int[]{Color.TRANSPARENT, colorPressed},
                new float[]{0.76f, 1f},
                Shader.TileMode.MIRROR);

        rippleCircleOuterPaint.setShader(rippleShader);
        rippleCircleInnerPaint.setShader(rippleShader);

        // The shadow is solid black for 97% of its radius and then fades out, giving a thin soft
        // edge; alpha 65 keeps it faint.
        Shader defaultCircleShadowShader = new RadialGradient(
                this.centerX,
                this.centerY + strokeWidth / 8,
                this.radiusDefaultStateShadowCircle,
                new int[]{Color.BLACK, Color.TRANSPARENT},
                new float[]{0.97f, 1f},
                Shader.TileMode.MIRROR);

        defaultCircleShadowPaint.setShader(defaultCircleShadowShader);
        defaultCircleShadowPaint.setAlpha(65);

        // Insets by a third on each side, leaving the middle third for the icons: a 200 px view
        // gives bounds 66 to 133.
        rectF.inset(rectF.height() / 3, rectF.width() / 3);

        this.micDrawableDefault = getResources().getDrawable(R.drawable.ic_mic_white);
        // The resting icon takes the pressed colour and the pressed icon the resting colour, so
        // each icon contrasts with the disc behind it.
        this.micDrawableDefault.setColorFilter(colorPressed, PorterDuff.Mode.SRC_ATOP);
        this.micDrawableDefault.setBounds(
                (int) rectF.left,
                (int) rectF.top,
                (int) rectF.right,
                (int) rectF.bottom);

        this.micDrawablePressed = getResources().getDrawable(R.drawable.ic_mic_white);
        this.micDrawablePressed.setColorFilter(colorDefault, PorterDuff.Mode.SRC_ATOP);
        this.micDrawablePressed.setBounds(
                (int) rectF.left,
                (int) rectF.top,
                (int) rectF.right,
                (int) rectF.bottom);

        this.micDrawableDisabled = getResources().getDrawable(R.drawable.ic_mic_disabled);
        this.micDrawableDisabled.setBounds(
                (int) rectF.left,
                (int) rectF.top,
                (int) rectF.right,
                (int) rectF.bottom);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public synchronized boolean onTouchEvent(MotionEvent event) {
        boolean isInCenter = false;
        if (isEnabled()) {
            float x = event.getX();
            float y = event.getY();

            // Hit test: distance from the centre is compared with the outer radius, so the whole
            // drawn circle counts.
            isInCenter = Math.sqrt(
                    (x - centerX) * (x - centerX) +
                            (y - centerY) * (y - centerY)) <= radiusOuterCircle;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the first touch-down of a cycle fires onPress and starts the loops. A
                    // touch-down while they run just resumes tracking, so the ripple continues
                    // without a second onPress.
                    if (isInCenter && !pressAnimationRunning) {
                        pressAnimationRunning = true;
                        if (onPressListener != null) {
                            onPressListener.onPress();
                        }

                        this.trackingCenterMovement = true;

                        animateButtonTransition();
                    } else if (isInCenter) {
                        this.trackingCenterMovement = true;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Sliding out of the circle ends tracking, and sliding back in does not
                    // restart it.
                    if (!isInCenter) {
                        this.trackingCenterMovement = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    this.trackingCenterMovement = false;
                    break;
            }
        }

        // Consumes every event, even when disabled or outside the circle, so this view keeps
        // receiving the rest of the gesture.
        return true;
    }

    /**
     * Called only from the ripple loop once tracking stops. Clearing pressAnimationRunning lets
     * the next touch-down start a fresh cycle, and onRelease fires while the discs still meet,
     * pairing with the earlier onPress.
     */
    private void reset() {
        pressAnimationRunning = false;
        if (onPressListener != null && isPressed()) {
            onPressListener.onRelease();
        }

        clearRippleStage();

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new touch-down during the release stops this loop without reposting, and the
                // new transition grows the pressed disc again from wherever it stopped.
                if (!trackingCenterMovement) {
                    radiusPressedStateCircle -= pressedStateIncrement;
                    radiusDefaultStateCircle += defaultStateIncrement;

                    // Snaps to exactly 0 and radiusMiddleCircle at the end, because isDefaultState
                    // needs exact equality; for a 200 px view this takes 12 frames of 10 ms.
                    if (radiusPressedStateCircle > 0) {
                        invalidate();
                        postDelayed(this, 10);
                    } else {
                        radiusPressedStateCircle = 0;
                        radiusDefaultStateCircle = radiusMiddleCircle;
                        invalidate();
                    }
                }
            }
        });
    }

    /**
     * Runs to completion whether or not the touch is still down; only then does animateRipple
     * check tracking and, if the touch has ended, hand over to reset.
     */
    private void animateButtonTransition() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (radiusPressedStateCircle == radiusDefaultStateCircle) {
                    animateRipple();
                } else {
                    if (radiusPressedStateCircle < radiusDefaultStateCircle) {
                        radiusPressedStateCircle += pressedStateIncrement;
                        radiusDefaultStateCircle -= defaultStateIncrement;
                    }

                    // Floating-point steps rarely land exactly on each other, so an overshoot is
                    // clamped to make the radii equal, which both isPressed and the check above
                    // need.
                    if (radiusPressedStateCircle > radiusDefaultStateCircle) {
                        radiusPressedStateCircle = radiusDefaultStateCircle;
                    }

                    invalidate();
                    postDelayed(this, 10);
                }
            }
        });
    }

    /**
     * Repeats every 20 ms while tracking lasts. For a 200 px view the outer ring grows one pixel
     * per frame from 76 to 100 and, once past 88, loses 4 of its 100 alpha per frame; the inner
     * ring starts 12 pixels further in, so it fades later.
     */
    private void animateRipple() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (trackingCenterMovement) {
                    if (radiusOuterRippleCircle < radiusOuterCircle) {
                        radiusOuterRippleCircle += defaultStateIncrement;
                    }

                    if (radiusOuterRippleCircle > radiusOuterCircle) {
                        radiusOuterRippleCircle = radiusOuterCircle;
                    }

                    if (radiusOuterRippleCircle >= radiusMiddleCircle) {
                        int rippleAlphaValue = rippleCircleOuterPaint.getAlpha() - rippleAlphaIncrement;
                        rippleAlphaValue = rippleAlphaValue < 0 ? 0 : rippleAlphaValue;
                        rippleCircleOuterPaint.setAlpha(rippleAlphaValue);
                    }

                    if (radiusInnerRippleCircle < radiusOuterCircle) {
                        radiusInnerRippleCircle += defaultStateIncrement;
                    }

                    if (radiusInnerRippleCircle > radiusOuterCircle) {
                        radiusInnerRippleCircle = radiusOuterCircle;
                    }

                    if (radiusInnerRippleCircle >= radiusMiddleCircle) {
                        int rippleAlphaValue = rippleCircleInnerPaint.getAlpha() - rippleAlphaIncrement;
                        rippleAlphaValue = rippleAlphaValue < 0 ? 0 : rippleAlphaValue;
                        rippleCircleInnerPaint.setAlpha(rippleAlphaValue);
                    }

                    // Once both rings have fully faded the stage restarts, so the ripple repeats
                    // for as long as the button is held.
                    if (rippleCircleInnerPaint.getAlpha() == 0 && rippleCircleOuterPaint.getAlpha() == 0) {
                        clearRippleStage();
                    }

                    invalidate();
                    postDelayed(this, 20);
                } else {
                    reset();
                }
            }
        });
    }

    /**
     * Restores the ring radii and the alpha of 100 that setTintList also sets.
     */
    private void clearRippleStage() {
        radiusOuterRippleCircle = radiusInnerCircle;
        rippleCircleOuterPaint.setAlpha(100);

        radiusInnerRippleCircle = radiusInnerCircle - strokeWidth;
        rippleCircleInnerPaint.setAlpha(100);
    }

    /**
     * onPress fires on the touch-down that starts a cycle, and onRelease fires when the ripple
     * loop hands over to the release animation.
     */
    public interface OnPressListener {
        void onPress();

        void onRelease();
    }

}
