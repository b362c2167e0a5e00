package com.telnetec.obiwan.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Match button that is used in the pairing widget. This button supports animation
 * between many different states.
 */

public class MatchButton extends AppCompatButton
{

    /* Public Interfaces
    ----------------------------------------------------------------------------------------*/

    /**
     * Interface for {@link MatchButton} to communicate state changes with its listener.
     */

    public interface OnButtonStateChangedListener
    {
        /**
         * Called when the button has changed state.
         *
         * @param finalState        The current state.
         */

        void onStateChanged(Object finalState);

    }


    /* Private Class Properties
    ----------------------------------------------------------------------------------------*/

    /**
     * The background drawable for the button.
     */

    private GradientDrawable background;

    /**
     * The duration of the button's animations between states.
     */

    private int duration;

    /**
     * The current state index.
     */

    private int index;

    /**
     * An {@link ArrayList} of the button's states.
     */

    private ArrayList<Object> states;

    /**
     * An {@link ArrayList} of the button's state colors.
     */

    private ArrayList<Integer> colors;

    /**
     * The {@link OnButtonStateChangedListener} listener.
     */

    private OnButtonStateChangedListener listener;


    /* Constructors
    -----------------------------------------------------------------------------------------*/

    /**
     * Constructor.
     *
     * @param context          The context of the caller.
     */

    public MatchButton (Context context)
    {
        super(context);
        init();
    }


    /* Public Instance Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * Set the button's stroke width and color.
     *
     * @param width            The width in pixels.
     * @param color            The stroke color.
     */

    public void setButtonStroke (float width, int color)
    {
        // The width is truncated to whole pixels, so 2.7 becomes 2.
        background.setStroke((int) width, color);
    }


    /**
     * Set the animation duration in milliseconds.
     *
     * @param duration         The duration of animations.
     */

    public void setAnimationDuration (int duration)
    {
        this.duration = duration;
    }


    /**
     * Get the animation duration in milliseconds.
     *
     * @return the animation duration in milliseconds.
     */

    public int getAnimationDuration ()
    {
        return duration;
    }


    /**
     * Set the button's states and the associated colors.
     *
     * @param states       A LinkedHashMap containing the MatchButton's available states.
     */

    public void setButtonStates (LinkedHashMap<Object, Integer> states)
    {
        // States and colors are parallel lists in the map's insertion order, so the same index
        // picks a state and its color. An empty map makes get(0) throw.
        this.states = new ArrayList<>(states.keySet());
        colors = new ArrayList<>(states.values());
        if (index >= colors.size())
            index = 0;
        toggleState(this.states.get(0));
    }


    /**
     * Set the button to a given initialState.
     *
     * @param state          The current state to set.
     */

    public void setButtonState (Object state)
    {
        // Calls made before setButtonStates, or with an unknown state, are ignored, so indexOf
        // below never returns -1.
        if (states == null || states.contains(state) == false)
            return;
        toggleState(state);
    }


    /**
     * Get the current state of the button.
     *
     * @return the current state of the button.
     */

    public Object getButtonState ()
    {
        return states.get(index);
    }


    /**
     * Set the {@link OnButtonStateChangedListener} listener.
     *
     * @param listener       The listener for state changes.
     */

    public void setOnButtonStateChangedListener (OnButtonStateChangedListener listener)
    {
        this.listener = listener;
    }


    /* Private Methods
    -----------------------------------------------------------------------------------------*/

    /**
     * Initialize the MatchButton with default parameters.
     */

    private void init ()
    {
        background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.WHITE);
        setBackground(background);
        // The duration is read each time an animator is built, so a change applies from the next
        // toggle.
        setAnimationDuration(200);
        setOnClickListener(buttonClickListener);
    }


    /**
     * Toggle the button to the next state in its state array list.
     */

    private void toggleState()
    {
        // Wraps past the last state to the first: with three states, index 2 goes to 0.
        int nextState = index + 1;
        if (nextState == states.size())
            nextState = 0;
        Object state = states.get(nextState);
        toggleState(state);
    }


    /**
     * Toggle the button to a given state.
     */

    private void toggleState(Object state)
    {
        // The start color is read before index changes; reading it after would animate from the
        // new color to itself.
        int startColor = colors.get(index);
        index = states.indexOf(state);
        int endColor = colors.get(index);
        getColorAnimator(startColor, endColor).start();
    }


    /**
     * Initialize the {@link ValueAnimator} to animate between the start and end colors.
     *
     * @param startColor     The starting color.
     * @param endColor       The ending color.
     */

    private ValueAnimator getColorAnimator(int startColor, int endColor)
    {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor,
                endColor);
        colorAnimation.setDuration(duration);
        colorAnimation.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // Clicks were disabled when the toggle began; restoring them only here means taps
                // during an animation are dropped.
                setOnClickListener(buttonClickListener);
                if (listener != null)
                    listener.onStateChanged(states.get(index));
            }
        });
        colorAnimation.addUpdateListener(animator ->
        {
            // Each frame writes the interpolated ARGB value into the one shared background
            // drawable.
            background.setColor(ColorStateList.valueOf((int) animator.getAnimatedValue()));
        });
        return colorAnimation;
    }


    /* Listeners
    ----------------------------------------------------------------------------------------*/

    /**
     * The click listener for the button.
     */

    private OnClickListener buttonClickListener = view ->
    {
        // Cleared before toggling so repeated taps cannot start overlapping animations.
        setOnClickListener(null);
        toggleState();
    };
}
