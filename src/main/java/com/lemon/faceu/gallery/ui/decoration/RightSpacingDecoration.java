/*
 * Adds a right gap of spacing pixels to each RecyclerView item after adapter position 0.
 */
package com.lemon.faceu.gallery.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 除第一项外，为每一项设置右侧间距
 */
public class RightSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public RightSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                            RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // This also skips -1, which RecyclerView returns for a view that has no adapter position.
        if(position <= 0){
            return;
        }
        outRect.right = spacing;
    }

}
