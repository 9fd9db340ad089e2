/*
 * Spaces grid items in a RecyclerView. Every item gets a right gap of spacing pixels. Every item
 * after the first spanCount adapter positions, that is, after the first row, also gets a top gap.
 */
package com.lemon.faceu.gallery.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 *
 * 相册界面布局分割线样式
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount;

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                            RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position gets no offset at all.
        if (position == -1)
            return;
        outRect.right = spacing;
        // With spanCount 3, positions 0 to 2 get only the right gap, and position 3 onward also
        // get a top gap.
        if (position >= spanCount) {
            outRect.top = spacing; // item top
        }
    }

}
