/*
 * Base holder for RecyclerView rows that run their own enter and exit animations. Subclasses apply
 * their property changes to the animator passed in, and may override the empty start and end
 * hooks.
 */
package com.lemon.faceu.gallery.ui.holder;

import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AnimViewHolder extends RecyclerView.ViewHolder {

    protected AnimViewHolder( View itemView ) {
        super(itemView);
    }

    public void onAnimationStart( ) {

    }

    public void onAnimationEnd( ) {

    }

    public abstract void animateIn( final ViewPropertyAnimatorCompat animation );

    public abstract void animateOut( final ViewPropertyAnimatorCompat animation );
}
