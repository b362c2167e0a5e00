package com.telnetec.obiwan.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.transition.ChangeBounds;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.LinkedHashMap;

/**
 * A custom view showing a background image and an array of {@link MatchButton}s. The view
 * supports autosizing and switches the button array between a collapsed and expanded state.
 */

public class PairingWidget extends RelativeLayout
{

    /* Private Enum
    ------------------------------------------------------------------------------------*/

    /**
     * The expanded and collapsed view states.
     */

    private enum STATE
    {
        /** Expanded State **/
        STATE_EXPANDED,
        /** Collapsed State **/
        STATE_COLLAPSED;
    }


    /* Private Class Properties
    ----------------------------------------------------------------------------------------*/

    /**
     * The current {@link STATE} of the view.
     */

    private STATE state;

    /**
     * The background image ImageView.
     */

    private ImageView backgroundImage;

    /**
     * The first button in the button array.
     */

    private MatchButton button1;

    /**
     * The second button in the button array.
     */

    private MatchButton button2;

    /**
     * The third button in the button array.
     */

    private MatchButton button3;

    /**
     * The fourth button in the button array.
     */

    private MatchButton button4;

    /**
     * The fifth button in the button array.
     */

    private MatchButton button5;

    /**
     * The modded expanded and collapsed margins to be applied to the layout params.
     */

    private int collapsedMarginLeft, collapsedMarginBottom, segmentExpanded, segmentCollapsed;


    /* Constructors
    -----------------------------------------------------------------------------------------*/

    /**
     * Constructor.
     *
     * @param context              The context of the caller.
     */

    public PairingWidget (Context context)
    {
        this(context, null);
    }


    /**
     * Constructor.
     *
     * @param context              The context of the caller.
     * @param attrs                The attribute set.
     */

    public PairingWidget (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }


    /*  Protected Instance Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * @inheritDoc
     */

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Forces a square using the smaller of the two offered sizes, exact on both axes: 400 by
        // 600 becomes 400 by 400.
        int size = (width < height) ? width : height;
        int measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);
    }


    /* Public Instance Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * Set the state to expanded.
     */

    public void setExpanded ()
    {
        if (state == STATE.STATE_EXPANDED)
            return;
        setViewExpanded(true);
    }


    /**
     * Set the state to collapsed.
     */

    public void setCollapsed ()
    {
        if (state == STATE.STATE_COLLAPSED)
            return;
        setViewCollapsed(true);
    }


    /**
     * Returns true if the view is currently collapsed.
     *
     * @return true if the view is currently collapsed.
     */

    public boolean isCollapsed ()
    {
        return state == STATE.STATE_COLLAPSED;
    }


    /**
     * Set the button's states and the associated colors.
     *
     * @param states         A LinkedHashMap containing the MatchButton's available states.
     */

    public void setButtonStates (LinkedHashMap<Object, Integer> states)
    {
        // Every button gets the same map but builds its own lists, so each button keeps its own
        // state.
        button5.setButtonStates(states);
        button4.setButtonStates(states);
        button3.setButtonStates(states);
        button2.setButtonStates(states);
        button1.setButtonStates(states);
    }


    /**
     * Get the button states.
     *
     * @return always null.
     */

    public Object[] getButtonStates ()
    {
        return null;
    }


    /* Private Instance Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * Initialize the view.
     */

    private void init()
    {
        backgroundImage = new ImageView(getContext());
        backgroundImage.setAdjustViewBounds(true);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundImage.setImageResource(R.drawable.power_on_img_onyx);
        // Generated ids let the ABOVE and ALIGN_LEFT rules chain the buttons to one another.
        button5 = new MatchButton(getContext());
        button5.setButtonStroke(2.0f, Color.GRAY);
        button5.setId(View.generateViewId());
        button4 = new MatchButton(getContext());
        button4.setButtonStroke(2.0f, Color.GRAY);
        button4.setId(View.generateViewId());
        button3 = new MatchButton(getContext());
        button3.setButtonStroke(2.0f, Color.GRAY);
        button3.setId(View.generateViewId());
        button2 = new MatchButton(getContext());
        button2.setButtonStroke(2.0f, Color.GRAY);
        button2.setId(View.generateViewId());
        button1 = new MatchButton(getContext());
        button1.setButtonStroke(2.0f, Color.GRAY);
        button1.setId(View.generateViewId());
        // Everything starts invisible so nothing shows at default positions before the first
        // measured layout.
        backgroundImage.setVisibility(INVISIBLE);
        button5.setVisibility(INVISIBLE);
        button4.setVisibility(INVISIBLE);
        button3.setVisibility(INVISIBLE);
        button2.setVisibility(INVISIBLE);
        button1.setVisibility(INVISIBLE);
        // The background is added first so the buttons draw over it.
        addView(backgroundImage);
        addView(button5);
        addView(button4);
        addView(button3);
        addView(button2);
        addView(button1);
        // Deferred with post because getImageLayoutParams reads getHeight(), which is 0 before the
        // first layout.
        post(this::positionBackgroundImage);
    }


    /**
     * Position the background image.
     */

    private void positionBackgroundImage()
    {
        // The listener is attached before the new params are set, so the layout they trigger
        // reports the image's placed bounds.
        backgroundImage.addOnLayoutChangeListener(onImageLayoutListener);
        backgroundImage.setLayoutParams(getImageLayoutParams());
        backgroundImage.setVisibility(VISIBLE);
    }


    /**
     * Position the button array in the background image.
     *
     * @param left             The background image's left edge.
     * @param bottom           The background image's bottom edge.
     */

    private void positionButtonArray(int left, int bottom)
    {
        // Positions must be computed first; the collapsed params read segmentCollapsed and both
        // collapsed margins. The first placement is collapsed and not animated.
        calculatePositions(left, bottom);
        setViewCollapsed(false);
        button5.setVisibility(VISIBLE);
        button4.setVisibility(VISIBLE);
        button3.setVisibility(VISIBLE);
        button2.setVisibility(VISIBLE);
        button1.setVisibility(VISIBLE);
    }


    /**
     * Calculate the button array positions based on the background image's position and size.
     *
     * @param left                The background image's left edge.
     * @param bottom              The background image's bottom edge.
     */

    private void calculatePositions(int left, int bottom)
    {
        final float imageWidthFloat = backgroundImage.getWidth();
        final float imageHeightFloat = backgroundImage.getHeight();
        // Fractions of the image size mark the centre of the button column. The collapsed column
        // holds five buttons and four equal gaps, which is nine segments. Worked example: a 500 px
        // widget with a 250 by 350 image at left 125 and bottom 425 gives segmentCollapsed 10,
        // segmentExpanded 31, collapsedMarginLeft 225 - 5 = 220, and collapsedMarginBottom 149 +
        // 75 - 5 = 219.
        final float collapsedButtonArrayHeight = imageHeightFloat * 0.262f;
        final float buttonArrayCenterX = imageWidthFloat * 0.403f;
        final float buttonArrayCenterY = imageHeightFloat * 0.572f;
        // The expanded column spans the full height: a bottom margin, five buttons two segments
        // tall, and five one-segment top margins make 16 segments.
        segmentExpanded = (int) (getHeight() / 16f);
        segmentCollapsed = (int) (collapsedButtonArrayHeight / 9f);
        collapsedMarginLeft = (int) (left + buttonArrayCenterX);
        // Subtracting half a segment centres the bottom button on the computed point.
        collapsedMarginLeft -= (segmentCollapsed / 2);
        int buttonArrayBottomY = (int) (imageHeightFloat - buttonArrayCenterY);
        // ALIGN_PARENT_BOTTOM measures from the widget's bottom edge, so the gap below the image
        // is added.
        int verticalMarginAsWhole = buttonArrayBottomY + (getHeight() - bottom);
        collapsedMarginBottom = verticalMarginAsWhole;
        collapsedMarginBottom -= (segmentCollapsed / 2);
    }


    /**
     * Set the state of the view to collapsed. This will show the band of collapsed colored buttons.
     *
     * @param animate              True if to animate the view during expansion, false if not.
     */

    private void setViewCollapsed (boolean animate)
    {
        if (animate)
        {
            // The buttons are passed top first, so button1 moves first on collapse; expanding
            // passes button5 first.
            final TransitionSet transition = getExpandedTransitionSet(button1, button2, button3,
                    button4, button5);
            // This must come before the layout params change so ChangeBounds captures the starting
            // bounds.
            TransitionManager.beginDelayedTransition(this, transition);
            // Must run before state is updated below, because the animation direction depends on
            // the old state.
            backgroundImage.startAnimation(getBackgroundImageAnimation());
        }
        // The chain starts at the parent's bottom with button5, and each next button sits above
        // the previous one and aligns left with it. In RelativeLayout the gap between two buttons
        // is the anchor's top margin plus the child's bottom margin.
        button5.setLayoutParams(getCollapsedLayoutParams(null));
        button4.setLayoutParams(getCollapsedLayoutParams(button5));
        button3.setLayoutParams(getCollapsedLayoutParams(button4));
        button2.setLayoutParams(getCollapsedLayoutParams(button3));
        button1.setLayoutParams(getCollapsedLayoutParams(button2));
        state = STATE.STATE_COLLAPSED;
    }


    /**
     * Set the view state to expanded. This will set the button layout parameters to their expanded
     * matrix values.
     *
     * @param animate              True if to animate the view during expansion, false if not.
     */

    private void setViewExpanded (boolean animate)
    {
        if (animate)
        {
            final TransitionSet transition = getExpandedTransitionSet(button5, button4, button3,
                    button2, button1);
            TransitionManager.beginDelayedTransition(this, transition);
            // Called while state is still collapsed, so the background fades out as the buttons
            // expand.
            backgroundImage.startAnimation(getBackgroundImageAnimation());
        }
        button5.setLayoutParams(getExpandedLayoutParams(null));
        button4.setLayoutParams(getExpandedLayoutParams(button5));
        button3.setLayoutParams(getExpandedLayoutParams(button4));
        button2.setLayoutParams(getExpandedLayoutParams(button3));
        button1.setLayoutParams(getExpandedLayoutParams(button2));
        state = STATE.STATE_EXPANDED;
    }


    /* View  and Animation related methods
    ---------------------------------------------------------------------------------------*/

    /**
     * Builds the buttons expansion {@link TransitionSet}.
     *
     * @param bg5             The first button in the expansion sequence.
     * @param bg4             The second button in the expansion sequence.
     * @param bg3             The third button in the expansion sequence.
     * @param bg2             The fourth button in the expansion sequence.
     * @param bg1             The fifth button in the expansion sequence.
     * @return a TransitionSet that expands the buttons one by one.
     */

    private TransitionSet getExpandedTransitionSet (View bg5, View bg4, View bg3,
            View bg2, View bg1)
    {
        // The set that is returned.
        TransitionSet transitionSet = new TransitionSet();

        // Create transitions that will animate the changes to the objects
        // they are added to.
        Transition t1 = new ChangeBounds().setInterpolator(new OvershootInterpolator());
        // A separate transition per button lets each button have its own start delay.
        Transition t2 = new ChangeBounds().setInterpolator(new OvershootInterpolator());
        Transition t3 = new ChangeBounds().setInterpolator(new OvershootInterpolator());
        Transition t4 = new ChangeBounds().setInterpolator(new OvershootInterpolator());
        Transition t5 = new ChangeBounds().setInterpolator(new OvershootInterpolator());
        int delayModifier = 0;

        /* Set staggered start delays, durations and targets of the transitions */
        t1.setStartDelay(delayModifier).setDuration(300).addTarget(bg5);
        // A 50 ms stagger: the fifth transition starts at 200 ms and ends at 500 ms.
        delayModifier += 50;
        t2.setStartDelay(delayModifier).setDuration(300).addTarget(bg4);
        delayModifier += 50;
        t3.setStartDelay(delayModifier).setDuration(300).addTarget(bg3);
        delayModifier += 50;
        t4.setStartDelay(delayModifier).setDuration(300).addTarget(bg2);
        delayModifier += 50;
        t5.setStartDelay(delayModifier).setDuration(300).addTarget(bg1);

        /* Add all of the built transitions to the transition set */
        transitionSet.addTransition(t1).addTransition(t2).addTransition(t3).addTransition(t4)
                .addTransition(t5);
        return transitionSet;
    }


    /**
     * Get the {@link AlphaAnimation} for the button array background image.
     *
     * @return the {@link AlphaAnimation} for animating from collapsed to expanded and vice versa.
     */

    private AlphaAnimation getBackgroundImageAnimation()
    {
        AlphaAnimation animation;
        // Collapsed means the widget is about to expand, so the image fades out.
        if (state == STATE.STATE_COLLAPSED)
            animation = new AlphaAnimation(1.0f, 0.0f);
        else
        {
            animation = new AlphaAnimation(0.0f, 1.0f);
            // The fade-in is delayed 200 ms, so it ends at 500 ms together with the last button
            // transition.
            animation.setStartOffset(200);
        }
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());
        // Keeps the final alpha; without it the image would snap back to fully visible.
        animation.setFillAfter(true);
        return animation;
    }


    /* View LayoutParams
    ---------------------------------------------------------------------------------------*/

    /**
     * Get the layout params for positioning the background image.
     *
     * @return the LayoutParams used to position the background image.
     */

    private LayoutParams getImageLayoutParams ()
    {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        // Margins are 15% of the widget height at top and bottom, so the image is 70% tall: a 500
        // px widget gives 75 px margins and a 350 px image.
        params.setMargins(0, (int) (getHeight() * 0.15f), 0, (int) (getHeight() * 0.15f));
        params.addRule(CENTER_HORIZONTAL);
        return params;
    }


    /**
     * Get the layout parameters to collapse a given MatchButton.
     *
     * @param bottomView       The bottom view to place alignment rules about.
     * @return the LayoutParams used to collapse a given MatchButton.
     */

    private LayoutParams getCollapsedLayoutParams (View bottomView)
    {
        LayoutParams params = new LayoutParams(segmentCollapsed, segmentCollapsed);
        if (bottomView == null)
        {
            params.addRule(ALIGN_PARENT_BOTTOM);
            // The left and bottom margins place the bottom button's corner; the right margin keeps
            // a segment of room beside it.
            params.setMargins(collapsedMarginLeft, 0, segmentCollapsed, collapsedMarginBottom);
        }
        else
        {
            params.addRule(ABOVE, bottomView.getId());
            params.addRule(ALIGN_LEFT, bottomView.getId());
            // The bottom margin is the one-segment gap to the button below.
            params.setMargins(0, 0, segmentCollapsed, segmentCollapsed);
        }
        return params;
    }


    /**
     * Get the layout parameters to expand a given MatchButton.
     *
     * @param bottomView       The bottom view to place alignment rules about.
     * @return the LayoutParams used to expand a given MatchButton.
     */

    private LayoutParams getExpandedLayoutParams(View bottomView)
    {
        LayoutParams params = new LayoutParams(segmentExpanded * 2, segmentExpanded * 2);
        if (bottomView == null)
        {
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.addRule(CENTER_HORIZONTAL);
            // Only the bottom button is centred; the others follow it through ALIGN_LEFT.
            params.setMargins(segmentExpanded, segmentExpanded, segmentExpanded, segmentExpanded);
        }
        else
        {
            params.addRule(ABOVE, bottomView.getId());
            params.addRule(ALIGN_LEFT, bottomView.getId());
            // The top margin makes the one-segment gap above this button's anchor.
            params.setMargins(0, segmentExpanded, segmentExpanded, 0);
        }
        return params;
    }


    /*  Listeners
    ----------------------------------------------------------------------------------------*/

    /**
     * Background image OnLayoutChangeListener.
     */

    private OnLayoutChangeListener onImageLayoutListener = new OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                int beforeLeft, int beforeTop, int beforeRight, int beforeBottom)
        {
            // Removed on first call so later layouts never move the buttons again.
            view.removeOnLayoutChangeListener(this);
            // Posted so the buttons' layout params change after this layout pass, not during it.
            new Handler(Looper.getMainLooper()).post(() -> positionButtonArray(left, bottom));
        }
    };
}
