package com.telnetec.obiwan.presenters.main;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches touches on the RecyclerView without consuming them, and forwards some of them to a
 * GestureDetector that reports clicks to the listener.
 */
public class LeaderListEditLeadersTouchListener extends RecyclerView.SimpleOnItemTouchListener {

    private final LinearLayoutManager layoutManager;
    private final float buttonLeftMargin;
    private GestureDetector mGestureDetector;
    private OnItemClickEventListener mOnItemClickListener;


    /**
     * Click and long click events, relayed to the owner of this touch listener
     */
    public interface OnItemClickEventListener {
        public void onItemClick();
        public void onItemLongClick();

    }


    public LeaderListEditLeadersTouchListener (Context context, LinearLayoutManager layoutManager, float recyclerViewWidth, OnItemClickEventListener listener){
        mGestureDetector = new GestureDetector(context, new GestureDelegator());

        this.layoutManager = layoutManager;
        // Only the right third counts as the button area. For example, a width of 900 gives a
        // margin of 600, so only touches with x > 600 qualify.
        this.buttonLeftMargin = recyclerViewWidth * 2f/3f;

        mOnItemClickListener = listener;
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        final float xPosition = motionEvent.getX();
        final float yPosition = motionEvent.getY();

        // Only gestures in the right third, outside any child, while the list is scrolled to the top
        if ( xPosition > buttonLeftMargin
                && recyclerView.findChildViewUnder( xPosition, yPosition ) == null
                && layoutManager.findFirstCompletelyVisibleItemPosition() == 0 ) {
            // The detector sees only events that pass this filter, so a gesture that starts or
            // moves outside the area reaches it only in part, and its end arrives as a cancel.
            mGestureDetector.onTouchEvent(motionEvent);
        } else if ( motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL ) {
            final MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            mGestureDetector.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }

        // Always false, so the RecyclerView keeps receiving every touch and can still scroll.
        return false;
    }


    private class GestureDelegator extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemLongClick();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick();
            }
            // A double tap also reports a click but does not mark the event as consumed.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick();
                // True only when a listener was there to take the click.
                return true;
            }
            return false;
        }
    }

}
