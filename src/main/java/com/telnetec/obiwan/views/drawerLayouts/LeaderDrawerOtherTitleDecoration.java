/*
 * Draws an others label above each visible other-user row that starts a group, in space reserved
 * by getItemOffsets. The reserved height sums three dimensions: the label height, the divider size
 * and a double-space height, each truncated to int before adding. The label view is inflated once,
 * sized to the parent width, and reused for every header drawn.
 */
package com.telnetec.obiwan.views.drawerLayouts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.util.ResourcesUtils;
import com.telnetec.obiwan.presenters.main.LeaderListAdapterReadOnly;

public class LeaderDrawerOtherTitleDecoration extends RecyclerView.ItemDecoration {

    private final int groupOthersHeaderHeight;
    private View othersTitle;

    public LeaderDrawerOtherTitleDecoration(Context context) {
        Resources res = context.getResources();
        // Each dimension is cast separately, so fractions are dropped per term: 20.5 + 1.5 + 8.5
        // gives 20 + 1 + 8 = 29.
        groupOthersHeaderHeight = (int) res.getDimension(R.dimen.label_divider_height) +
            (int) res.getDimension(R.dimen.divider_size) +
            (int) res.getDimension(R.dimen.divider_double_space_height);

    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        LeaderListAdapterReadOnly.BindingHolder holder = (LeaderListAdapterReadOnly.BindingHolder) parent.getChildViewHolder(view);
        // Adapter position 0 gets no gap, so a list opening with an other-user group starts
        // without header space.
        if (holder.getBinding().getFirstOfGroup()
            && holder instanceof LeaderListAdapterReadOnly.OtherUserItemHolder
            && parent.getChildAdapterPosition(view) != 0) {
            outRect.top = groupOthersHeaderHeight;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();

        // Every attached child is checked, so several group headers can be visible at once.
        for (int idx = 0; idx < childCount; idx++) {
            View child = parent.getChildAt(idx);
            LeaderListAdapterReadOnly.BindingHolder holder = (LeaderListAdapterReadOnly.BindingHolder) parent.getChildViewHolder(child);
            if (holder.getBinding().getFirstOfGroup() && holder instanceof LeaderListAdapterReadOnly.OtherUserItemHolder) {

                if (othersTitle == null) {
                    othersTitle = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_drawer_leader_others_label, parent, false);
                    ResourcesUtils.measureAndLayoutViewUsingParentWidth(othersTitle,
                        parent);
                }

                c.save();
                // Offset by the same height reserved in getItemOffsets, so the label fills the gap
                // above the child.
                c.translate(0, child.getTop() - groupOthersHeaderHeight);
                othersTitle.draw(c);
                c.restore();
            }
        }
    }
}
