/*
 * Reserves space below each RecyclerView item and draws a shared divider view into it.
 * getItemOffsets adds the divider_size dimension as bottom spacing; onDraw inflates the divider
 * layout once, sizes it to the parent's width, then paints it at child bottoms.
 */
package com.telnetec.obiwan.views.drawerLayouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.util.ResourcesUtils;

public class LeaderDrawerDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int dividerHeight;
    private View divider;

    public LeaderDrawerDividerItemDecoration(Context context) {
        this.dividerHeight = (int)context.getResources().getDimension(R.dimen.divider_size);

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = dividerHeight;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The loop stops before the last attached child, so with 4 children dividers are drawn
        // below children 0, 1 and 2 only.
        int topChild = parent.getChildCount() - 1;
        for (int i = 0; i < topChild; i++) {
            View child = parent.getChildAt(i);

            if(divider == null) {
                divider = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_drawer_section_divider, parent, false);
                ResourcesUtils.measureAndLayoutViewUsingParentWidth(divider,parent);
            }

            // Save and restore undo the translate, so each divider is placed relative to the
            // canvas origin.
            c.save();
            c.translate(0, child.getBottom());
            divider.draw(c);
            c.restore();
        }
    }
}
