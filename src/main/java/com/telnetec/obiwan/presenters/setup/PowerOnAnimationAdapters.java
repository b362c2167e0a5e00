package com.telnetec.obiwan.presenters.setup;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.databinding.BindingAdapter;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Binding adapter for the pulsing ring drawn around the accessory image on the power-on page.
 */
public class PowerOnAnimationAdapters {

    /**
     * The running pulse of each ring, so a later binding can stop it.
     */
    private static final Map<FrameLayout, ObjectAnimator> pulses = new WeakHashMap<>();

    /**
     * Pulses the ring while animate is true; otherwise stops the pulse and restores its size.
     */
    @BindingAdapter({"animateRing"})
    public static void animateAttentionRing(FrameLayout ring, boolean animate) {
        ObjectAnimator pulse = pulses.remove(ring);
        if (pulse != null) {
            pulse.cancel();
        }
        ring.setScaleX(1f);
        ring.setScaleY(1f);
        if (animate) {
            pulse = ObjectAnimator.ofPropertyValuesHolder(ring,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 1.1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 1.1f));
            pulse.setDuration(600);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.start();
            pulses.put(ring, pulse);
        }
    }
}
