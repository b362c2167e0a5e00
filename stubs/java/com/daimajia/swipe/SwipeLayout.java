// Stand-in for the AndroidSwipeLayout library (com.daimajia.swipe), which no registry here
// serves: a FrameLayout whose last child (the surface) is dragged to the left to uncover the
// bottom view given to addDrag(DragEdge.Right, ...), which lies still at the right end under it.
package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    /**
     * LayDown: the bottom view stays in place while the surface slides off it.
     */
    public enum ShowMode {
        /**
         * The library also has PullOut, in which the bottom view moves in along with the surface;
         * this stub offers only LayDown.
         */
        LayDown
    }

    public enum DragEdge {
        /**
         * Only Right exists here; the library can also drag from Left, Top and Bottom.
         */
        Right
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    public interface OnRevealListener {
        void onReveal(View child, DragEdge edge, float fraction, int distance);
    }

    private final int touchSlop;
    private final Map<DragEdge, View> dragEdges = new HashMap<>();
    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final Map<Integer, List<OnRevealListener>> revealListeners = new HashMap<>();
    private ShowMode showMode = ShowMode.LayDown;
    private boolean swipeEnabled = true;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private float downOffset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        requestLayout();
    }

    public void addDrag(DragEdge dragEdge, View bottomView) {
        dragEdges.put(dragEdge, bottomView);
        requestLayout();
    }

    public void addRevealListener(int childId, OnRevealListener listener) {
        List<OnRevealListener> listeners = revealListeners.get(childId);
        if (listeners == null) {
            listeners = new ArrayList<>();
            revealListeners.put(childId, listeners);
        }
        listeners.add(listener);
    }

    public void removeAllRevealListeners(int childId) {
        revealListeners.remove(childId);
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeAllSwipeListener() {
        swipeListeners.clear();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void close(boolean smooth) {
        close(smooth, true);
    }

    /**
     * @param notify whether the swipe listeners hear of the closing
     */
    public void close(boolean smooth, boolean notify) {
        if (getSurfaceView().getTranslationX() != 0) {
            if (notify && open) {
                for (SwipeListener listener : swipeListeners) {
                    listener.onStartClose(this);
                }
            }
            settle(0, smooth, notify);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = dragEdges.get(DragEdge.Right);
        if (showMode == ShowMode.LayDown && bottomView != null) {
            int end = right - left - getPaddingRight();
            bottomView.layout(end - bottomView.getMeasuredWidth(), bottomView.getTop(), end,
                    bottomView.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Taking the down event is what lets the following moves reach this layout.
        return handleTouch(ev) || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && canSwipe());
    }

    private boolean canSwipe() {
        return swipeEnabled && dragEdges.containsKey(DragEdge.Right);
    }

    /**
     * @return whether this layout is dragging its surface
     */
    private boolean handleTouch(MotionEvent ev) {
        if (!canSwipe()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = getSurfaceView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    for (SwipeListener listener : swipeListeners) {
                        if (open) {
                            listener.onStartClose(this);
                        } else {
                            listener.onStartOpen(this);
                        }
                    }
                }
                if (dragging) {
                    moveSurface(Math.max(-getDragRange(), Math.min(0, downOffset + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    long duration = Math.max(1, ev.getEventTime() - ev.getDownTime());
                    float xvel = (ev.getX() - downX) * 1000 / duration;
                    float yvel = (ev.getY() - downY) * 1000 / duration;
                    for (SwipeListener listener : swipeListeners) {
                        listener.onHandRelease(this, xvel, yvel);
                    }
                    // Past half of the bottom view it opens, otherwise it springs back.
                    boolean opening = -getSurfaceView().getTranslationX() > getDragRange() / 2f;
                    settle(opening ? -getDragRange() : 0, true, true);
                    return true;
                }
                break;
        }
        return dragging;
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private int getDragRange() {
        return dragEdges.get(DragEdge.Right).getWidth();
    }

    private void moveSurface(float offset) {
        getSurfaceView().setTranslationX(offset);
        for (SwipeListener listener : swipeListeners) {
            listener.onUpdate(this, (int) offset, 0);
        }
        int distance = (int) -offset;
        float fraction = getDragRange() == 0 ? 0 : (float) distance / getDragRange();
        for (Map.Entry<Integer, List<OnRevealListener>> entry : revealListeners.entrySet()) {
            View child = findViewById(entry.getKey());
            if (child != null) {
                for (OnRevealListener listener : entry.getValue()) {
                    listener.onReveal(child, DragEdge.Right, fraction, distance);
                }
            }
        }
    }

    private void settle(final float offset, boolean smooth, final boolean notify) {
        if (!smooth) {
            moveSurface(offset);
            finishSettling(offset != 0, notify);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(getSurfaceView().getTranslationX(), offset);
        animator.addUpdateListener(animation -> moveSurface((Float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishSettling(offset != 0, notify);
            }
        });
        animator.start();
    }

    private void finishSettling(boolean opened, boolean notify) {
        if (opened != open) {
            open = opened;
            if (notify) {
                for (SwipeListener listener : swipeListeners) {
                    if (opened) {
                        listener.onOpen(this);
                    } else {
                        listener.onClose(this);
                    }
                }
            }
        }
    }
}
