package com.lemon.faceu.gallery.ui.recycler.animation;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates thumbnails leaving and moving up in the grid; a thumbnail whose selection changes is
 * redrawn in place, without the cross-fade of a change.
 */
public class ThumbItemAnimator extends DefaultItemAnimator {
    public ThumbItemAnimator() {
        // Without this, notifyItemChanged on a thumbnail would cross-fade its old and new views.
        setSupportsChangeAnimations(false);
    }
}
