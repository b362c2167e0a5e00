/*
 * Inflates the echo_chamber_panel layout into this RelativeLayout and offers setters that swap the
 * device image, finger image, close and next buttons, step texts and a looping wave animation.
 * Construction reads custom XML attributes, which have built-in drawable defaults, then inflates
 * the layout and looks up the child views. It then pushes each attribute value through the same
 * public setters that callers use later. Each setter checks its view for null first, so a layout
 * that lacks a view only loses that part. Changing the device image stops the wave animation and
 * hides the waves until setImageAnimation runs again.
 */
package com.telnetec.obiwan.presenters.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;

/**
 * UI component to display the Echo Chamber images and descriptions
 */
public class EchoChamberPanel extends RelativeLayout {
    /**
     * Steps of the tutorial flow. The panel itself never reads this; the tutorial manager keeps
     * the current value.
     */
    public static enum CURRENT_STEP {
        STEP_0,
        STEP_1,
        STEP_2,
        STEP_3,
        STEP_4,
        STEP_5,
        STEP_ERROR
    }

    /**
     * Start values read from the XML attributes. After construction the setters change the views
     * directly and never update these fields.
     */
    private CharSequence mStepHeaderString;
    private CharSequence mStepInstructionString;
    private int mAccessoryImageId;
    private int mFingerImageId;
    private int mAnimatedWavesResourceId;
    private int mButtonImageId;

    private ImageView mCloseButton;
    private Button mNextButton;
    private ImageView mDeviceImageView;
    private ImageView mFingerImageView;
    private ImageView mAnimatedWaves;
    private TextView mStepInstructionTextView;
    private TextView mStepHeaderTextView;

    /**
     * The most recently started wave animation, kept so that stopImageAnimation can halt it. It is
     * null until setImageAnimation first runs.
     */
    private AnimationDrawable mAnimationDrawable;

    public EchoChamberPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(context, attrs);
    }

    /**
     * Order matters here. setImageBackgroundResourceId runs before setImageAnimation because it
     * stops any animation and hides the waves, so swapping the two would leave the waves hidden
     * from the start.
     */
    private void setAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.EchoChamberPanel, 0, 0);
        setDrawableIdsFromAttributes(typedArray);
        assignViews(context);
        setImageBackgroundResourceId(mAccessoryImageId);
        setCloseButtonBackgroundResourceId(mButtonImageId);
        setImageAnimation(mAnimatedWavesResourceId);
        setFingerImageView(mFingerImageId);
        setStepHeaderString(mStepHeaderString);
        setStepInstructionString(mStepInstructionString);
    }

    private void setDrawableIdsFromAttributes(TypedArray typedArray){
        // Each image id falls back to a built-in drawable when its attribute is absent. The two
        // texts have no fallback, so a missing attribute reaches the text views as null.
        try {
            mAnimatedWavesResourceId = typedArray.getResourceId(
                    R.styleable.EchoChamberPanel_echochamber_waves_animation_id,
                    R.drawable.ec_anim_soundwave_black);

            mAccessoryImageId = typedArray.getResourceId(
                    R.styleable.EchoChamberPanel_accessory_image_id,
                    R.drawable.ec_lightsout_black);

            mButtonImageId = typedArray.getResourceId(
                    R.styleable.EchoChamberPanel_button_image_id,
                    R.drawable.pairing_btn_red_rust);

            mFingerImageId = typedArray.getResourceId(
                    R.styleable.EchoChamberPanel_finger_image_id,
                    R.drawable.ec_finger_red);

            mStepHeaderString = typedArray.getText(
                    R.styleable.EchoChamberPanel_step_name_string);

            mStepInstructionString = typedArray.getText(
                    R.styleable.EchoChamberPanel_step_instruction_string);
        } finally {
            // Recycled in finally so the typed array goes back even if a lookup throws. It must
            // not be read after this.
            typedArray.recycle();
        }
    }

    private void assignViews(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as the root attaches the inflated children directly to the panel, which is
        // why findViewById on this view finds them below.
        inflater.inflate(R.layout.echo_chamber_panel, this);

        mAnimatedWaves = (ImageView) findViewById(R.id.sound_animation_view);
        mDeviceImageView = (ImageView) findViewById(R.id.device_animation_view);
        mFingerImageView = (ImageView) findViewById(R.id.ec_finger_view);
        mCloseButton = (ImageView) findViewById(R.id.close_button_view);
        mNextButton = (Button) findViewById(R.id.next_button_view);
        mStepHeaderTextView = (TextView) findViewById(R.id.step_name_text_view);
        mStepInstructionTextView = (TextView) findViewById(R.id.step_instruction_text_view);
    }

    public void setStepHeaderString(CharSequence stepString) {
        if (mStepHeaderTextView != null) {
            mStepHeaderTextView.setText(stepString);
        }
    }

    public void setStepInstructionString(CharSequence descriptionString) {
        if (mStepInstructionTextView != null) {
            mStepInstructionTextView.setText(descriptionString);
        }
    }

    public void setDescriptionStringVisiblity(int visiblity) {
        if (mStepInstructionTextView != null) {
            mStepInstructionTextView.setVisibility(visiblity);
        }
    }

    /**
     * Every device image change also stops the running wave animation and hides the waves, before
     * the new image is set.
     */
    public void setImageBackgroundResourceId(int imageResourceId) {
        if (mDeviceImageView != null) {
            stopImageAnimation();
            mDeviceImageView.setImageResource(imageResourceId);
        }
    }

    public void setCloseButtonBackgroundResourceId(int buttonResourceId) {
        if (mCloseButton != null) {
            mCloseButton.setImageResource(buttonResourceId);
        }
    }

    public void setNextButtonBackgroundResourceId(int buttonResourceId) {
        if (mNextButton != null) {
            mNextButton.setBackgroundResource(buttonResourceId);
        }
    }

    public void setNextButtonText(String buttonText) {
        if (mNextButton != null) {
            mNextButton.setText(buttonText);
        }
    }

    public void setNextButtonVisibility(int visibility) {
        if (mNextButton != null) {
            mNextButton.setVisibility(visibility);
        }
    }

    /**
     * Makes the finger visible again, in case hideFingerImageView hid it for an earlier step.
     */
    public void setFingerImageView(int fingerImageResourceId) {
        if (mFingerImageView != null) {
            mFingerImageView.setVisibility(VISIBLE);
            mFingerImageView.setImageResource(fingerImageResourceId);
        }
    }

    public void hideFingerImageView() {
        if (mFingerImageView != null) {
            // INVISIBLE rather than GONE keeps the space the finger took in the layout.
            mFingerImageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Set up a button click listener for the close button
     *
     * @param onClickListener
     */
    public void setCloseButtonClickListener(View.OnClickListener onClickListener) {
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Set up a button click listener for the next button
     *
     * @param onClickListener
     */
    public void setNextButtonClickListener(View.OnClickListener onClickListener) {
        if (mNextButton != null) {
            mNextButton.setOnClickListener(onClickListener);
        }
    }


    public void setImageAnimation(int animationResourceId) {
        if (mAnimatedWaves != null) {
            mAnimatedWaves.setVisibility(VISIBLE);
            mAnimatedWaves.setBackgroundResource(animationResourceId);
            // The resource must be an animation drawable or this cast throws. The drawable is kept
            // so that a later device image change can stop it.
            mAnimationDrawable = (AnimationDrawable) mAnimatedWaves.getBackground();
            mAnimationDrawable.start();
        }
    }

    private void stopImageAnimation() {
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
            // The waves are hidden only if an animation was started earlier. mAnimationDrawable is
            // not cleared, so later calls stop it and hide the waves again.
            mAnimatedWaves.setVisibility(GONE);
        }
    }
}
