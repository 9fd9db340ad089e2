/*
 * Gives grid items spacing: every item gets a fixed left and right margin, and items after the
 * first row also get a top margin. For example, with spanCount 3, positions 0 to 2 get no top
 * margin and position 3 onward gets topMargin.
 */
package com.lemon.faceu.strangervoip;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    static final int horizontalMargin = CommonUtils.dpToPx(15.0F);
    static final int topMargin = CommonUtils.dpToPx(18.0F);

    int spanCount = 3;

    public SpaceItemDecoration(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Clears the offsets left from the previous item, so that first-row items keep a top of 0.
        outRect.setEmpty();

        // only rows after the first one get a top margin
        if (position >= spanCount) {
            outRect.top = topMargin;
        }

        outRect.left = horizontalMargin;
        outRect.right = horizontalMargin;
    }
}
