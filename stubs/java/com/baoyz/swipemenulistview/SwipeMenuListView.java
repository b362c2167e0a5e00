// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
// here serves: a ListView in which swiping a row to the left opens that row's menu (built by the
// SwipeMenuCreator) over the row's right end; a tap on a menu button goes to the
// OnMenuItemClickListener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The library slides each row to the side to uncover a menu laid out next to it; this stub leaves
 * the row still and shows the menu in a PopupWindow over the row's right end.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * @return false to close the menu, true to keep it open
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSwipeListener onSwipeListener;
    private Interpolator openInterpolator;
    private Interpolator closeInterpolator;
    private float downX;
    private float downY;
    private int touchPosition = INVALID_POSITION;
    private boolean swiping;
    private PopupWindow menuWindow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void setOpenInterpolator(Interpolator openInterpolator) {
        this.openInterpolator = openInterpolator;
    }

    public void setCloseInterpolator(Interpolator closeInterpolator) {
        this.closeInterpolator = closeInterpolator;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = downX - ev.getX();
                if (!swiping && menuCreator != null && touchPosition != INVALID_POSITION
                        && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    // From here on the gesture is the swipe: the list neither scrolls nor clicks.
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    if (onSwipeListener != null) {
                        onSwipeListener.onSwipeStart(touchPosition);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    if (onSwipeListener != null) {
                        onSwipeListener.onSwipeEnd(touchPosition);
                    }
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Any swipe that passed the slop opens the menu on release, however short
                        // it was, and nothing follows the finger during the move; the library
                        // moves the row with the finger and springs back when the row was not
                        // pulled far enough.
                        openMenu(touchPosition);
                    }
                    return true;
                }
                break;
        }
        return swiping || super.dispatchTouchEvent(ev);
    }

    private void openMenu(final int position) {
        closeMenu();
        View row = getChildAt(position - getFirstVisiblePosition());
        final SwipeMenu menu = new SwipeMenu();
        menuCreator.create(menu);
        LinearLayout layout = new LinearLayout(getContext());
        int width = 0;
        for (int i = 0; i < menu.menuItems.size(); i++) {
            SwipeMenuItem item = menu.menuItems.get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.background);
            button.setText(item.title);
            button.setTextColor(item.titleColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            final int index = i;
            button.setOnClickListener(v -> {
                if (onMenuItemClickListener == null
                        || !onMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                    closeMenu();
                }
            });
            layout.addView(button, new LinearLayout.LayoutParams(item.width, row.getHeight()));
            width += item.width;
        }
        menuWindow = new PopupWindow(layout, width, row.getHeight());
        // A tap anywhere else closes the menu.
        menuWindow.setOutsideTouchable(true);
        menuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuWindow.showAsDropDown(row, row.getWidth() - width, -row.getHeight());
        layout.setTranslationX(width);
        layout.animate().translationX(0).setInterpolator(openInterpolator);
    }

    private void closeMenu() {
        if (menuWindow != null) {
            final PopupWindow window = menuWindow;
            menuWindow = null;
            View content = window.getContentView();
            content.animate().translationX(content.getWidth()).setInterpolator(closeInterpolator)
                    .withEndAction(window::dismiss);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (menuWindow != null) {
            menuWindow.dismiss();
            menuWindow = null;
        }
        super.onDetachedFromWindow();
    }
}
