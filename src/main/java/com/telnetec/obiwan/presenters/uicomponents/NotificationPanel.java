/*
 * Builds its child views in code rather than from XML. A frame holds the arch image with a centred
 * icon, followed by a vertical rectangle with the reason text, description text, button and a
 * hidden indeterminate spinner. The setters pass images, text, backgrounds and the button listener
 * straight to those children. The two animation setters store the animations that showPanel and
 * hidePanel play. Nothing is shown until showPanel is called.
 */
package com.telnetec.obiwan.presenters.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Slide-up panel that tells the user why something needs attention: an arch image with an icon
 * on top of a rectangle holding a reason, a description, an action button and a "searching"
 * spinner. It starts hidden; showPanel and hidePanel run the animations set on it.
 */
public class NotificationPanel extends LinearLayout {

    /**
     * Fills the arch's width; the icon is drawn on top of it because it is added to the frame
     * later.
     */
    private ImageView mArchImageView;
    private ImageView mArchIconView;
    /**
     * Holds the text, button and spinner stacked vertically and centred horizontally; its
     * background comes from setRectangleBackgroundResource.
     */
    private LinearLayout mRectangle;
    private TextView mReasonTextView;
    private TextView mDescriptionTextView;
    private Button mButton;
    /**
     * Indeterminate spinner, hidden until showSearchingForOnyxContainer is called.
     */
    private ProgressBar mSearchingForOnyxContainer;

    /**
     * Both stay null until set; while null, showPanel and hidePanel only change visibility and do
     * not animate.
     */
    private Animation mPanelOpenAnimation;
    private Animation mPanelCloseAnimation;

    /**
     * Only the XML-inflation constructor exists, so the panel has to be declared in a layout.
     */
    public NotificationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        // Called after setVisibility(GONE), so the children are built inside a panel that is
        // already hidden.
        assignViews(context);
    }

    private void assignViews(Context context) {
        FrameLayout arch = new FrameLayout(context);
        mArchImageView = new ImageView(context);
        mArchIconView = new ImageView(context);
        // Width matches the panel and height follows the image.
        arch.addView(mArchImageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // FrameLayout draws later children on top, so the icon overlays the arch image.
        arch.addView(mArchIconView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added before the rectangle, so the arch sits above it in the vertical layout.
        addView(arch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mRectangle = new LinearLayout(context);
        mRectangle.setOrientation(VERTICAL);
        mRectangle.setGravity(Gravity.CENTER_HORIZONTAL);
        mReasonTextView = new TextView(context);
        mDescriptionTextView = new TextView(context);
        mButton = new Button(context);
        mSearchingForOnyxContainer = new ProgressBar(context);
        mSearchingForOnyxContainer.setIndeterminate(true);
        // GONE rather than INVISIBLE, so the hidden spinner takes no space below the button.
        mSearchingForOnyxContainer.setVisibility(GONE);
        mRectangle.addView(mReasonTextView);
        mRectangle.addView(mDescriptionTextView);
        mRectangle.addView(mButton);
        mRectangle.addView(mSearchingForOnyxContainer);
        addView(mRectangle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void showSearchingForOnyxContainer() {
        mSearchingForOnyxContainer.setVisibility(VISIBLE);
    }

    public void hideSearchingForOnyxContainer() {
        mSearchingForOnyxContainer.setVisibility(GONE);
    }

    public void setArchImageResource(int resId) {
        mArchImageView.setImageResource(resId);
    }

    public void setArchIconResource(int resId) {
        mArchIconView.setImageResource(resId);
    }

    public void setRectangleBackgroundResource(int resId) {
        mRectangle.setBackgroundResource(resId);
    }

    public void setButtonBackgroundResource(int resId) {
        mButton.setBackgroundResource(resId);
    }

    public void isButtonVisisble(boolean visible) {
        // GONE removes the button's space, so the rectangle shrinks while the button is hidden.
        mButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setReasonString(CharSequence reason) {
        mReasonTextView.setText(reason);
    }

    public void setDescriptionString(CharSequence description) {
        mDescriptionTextView.setText(description);
    }

    public void setButtonString(CharSequence buttonText) {
        mButton.setText(buttonText);
    }

    public void setButtonClickListener(View.OnClickListener onClickListener) {
        mButton.setOnClickListener(onClickListener);
    }

    public void setPanelOpenAnimation(Animation animation) {
        // Passing null switches the open animation off.
        mPanelOpenAnimation = animation;
    }

    public void setPanelCloseAnimation(Animation animation) {
        mPanelCloseAnimation = animation;
    }

    public void showPanel() {
        // Made visible before the animation starts so its frames are drawn; calling this again
        // restarts the animation.
        setVisibility(VISIBLE);
        if (mPanelOpenAnimation != null) {
            startAnimation(mPanelOpenAnimation);
        }
    }

    /**
     * The close animation still plays after the panel is set GONE, because its parent keeps
     * drawing a child that is animating out.
     */
    public void hidePanel() {
        // Without a close animation the panel simply disappears at once.
        if (mPanelCloseAnimation != null) {
            startAnimation(mPanelCloseAnimation);
        }
        setVisibility(GONE);
    }
}
