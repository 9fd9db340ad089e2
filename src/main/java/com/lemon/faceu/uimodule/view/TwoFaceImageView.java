/*
 * Image view that swaps between two bitmaps when its selected state changes: the selected bitmap
 * when selected, the normal one otherwise.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TwoFaceImageView extends ImageView {
    boolean editing = false;
    Bitmap normalBitmap;
    Bitmap selectedBitmap;
    Context mContext;

    public TwoFaceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setIsEditing(boolean isEditing) {
        editing = isEditing;
    }

    public void setBitmaps(Bitmap normalBmp, Bitmap selectedBmp) {
        normalBitmap = normalBmp;
        selectedBitmap = selectedBmp;
    }

    /**
     * The shown image comes from the fields set by setBitmaps(); if that has not been called yet,
     * null is passed to setImageBitmap().
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            this.setImageBitmap(selectedBitmap);
        } else {
            this.setImageBitmap(normalBitmap);
        }
        super.setSelected(selected);
    }


}
