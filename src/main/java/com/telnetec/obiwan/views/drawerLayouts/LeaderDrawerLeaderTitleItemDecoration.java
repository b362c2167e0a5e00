/*
 * Draws a leaders title header above the first list item when that item is a leader row starting
 * its group. getItemOffsets reserves the header height as top space for that item, and onDraw
 * paints the header into that space. The height is the theme's action bar size; the header binding
 * is inflated once and reused, with its edit action shown only when the activity's view model
 * reports the user leads the current group.
 */
package com.telnetec.obiwan.views.drawerLayouts;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.telnetec.obiwan.databinding.ActivityMainBinding;
import com.telnetec.obiwan.databinding.LayoutLeaderListLeadersTitleBinding;
import com.telnetec.obiwan.frameworks.util.ResourcesUtils;
import com.telnetec.obiwan.presenters.main.LeaderListAdapterReadOnly;

public class LeaderDrawerLeaderTitleItemDecoration extends RecyclerView.ItemDecoration {

    private int leaderHeaderHeight;
    private LayoutLeaderListLeadersTitleBinding leadersTitleBinding;

    public LeaderDrawerLeaderTitleItemDecoration(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        // Converts the resolved dimension to whole pixels for the display density, e.g. 56dp at
        // density 2.0 gives 112 px.
        leaderHeaderHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        LeaderListAdapterReadOnly.BindingHolder holder = (LeaderListAdapterReadOnly.BindingHolder) parent.getChildViewHolder(view);
        if (holder instanceof LeaderListAdapterReadOnly.LeaderItemHolder) {
            // Both conditions are needed: adapter position 0 limits the header to the very top of
            // the list, even when other leader rows also start groups.
            if (holder.getBinding().getFirstOfGroup() && parent.getChildAdapterPosition(view) == 0) {
                outRect.top = leaderHeaderHeight;
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the first attached child is checked, because the header belongs above adapter
        // position 0 alone; once that row scrolls off, child 0 is another row and nothing is
        // drawn.
        View child = parent.getChildAt(0);

        if(child != null){
            LeaderListAdapterReadOnly.BindingHolder holder = (LeaderListAdapterReadOnly.BindingHolder) parent.getChildViewHolder(child);
            if(holder instanceof LeaderListAdapterReadOnly.LeaderItemHolder) {
                if (holder.getBinding().getFirstOfGroup() && parent.getChildAdapterPosition(child) == 0) {

                    if (leadersTitleBinding == null) {
                        leadersTitleBinding = LayoutLeaderListLeadersTitleBinding
                            .inflate(LayoutInflater.from(parent.getContext()), parent, false);
                        ResourcesUtils.measureAndLayoutViewUsingParentWidth(leadersTitleBinding.getRoot(),
                            parent);
                    }

                    ActivityMainBinding activityMainBinding = DataBindingUtil.findBinding(parent);
                    // Visibility is set on every draw, so the edit action follows the current view
                    // model value.
                    leadersTitleBinding.editActionText.setVisibility(activityMainBinding.getViewModel().isLeaderOfCurrentGroup() ? View.VISIBLE : View.GONE);

                    c.save();
                    // Shifting up by the header height places it in the top gap from
                    // getItemOffsets, e.g. a child top of 112 with a 112 px header draws at 0.
                    c.translate(0, child.getTop() - leaderHeaderHeight);
                    leadersTitleBinding.getRoot().draw(c);
                    c.restore();
                }
            }
        }
    }
}
