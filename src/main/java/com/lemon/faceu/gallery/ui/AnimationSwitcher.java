/*
 * Plays a show or hide animation on one view and passes its start and end events to an optional
 * listener. Both animation listeners set the shared animating flag on start and clear it on end.
 * show and hide read that flag, so a call without force is dropped while either animation runs.
 * Each call first stops and rewinds both animations, so only the requested one then plays, from
 * its start.
 */
package com.lemon.faceu.gallery.ui;

import android.view.View;
import android.view.animation.Animation;

public class AnimationSwitcher {

    public interface AnimationStateListener {
        void onShowStart();
        void onShowEnd();
        void onHideStart();
        void onHideEnd();
    }

    Animation showAnimation;
    Animation hideAnimation;
    View view;
    /**
     * Set true by either animation's start callback and false by its end callback; a non-forced
     * show or hide returns early while it is true.
     */
    boolean animating = false;

    public AnimationSwitcher(View targetView, Animation show, Animation hide) {
        view = targetView;
        showAnimation = show;
        hideAnimation = hide;
        // Fill-after keeps the view in each animation's final state after it ends; without it the
        // view would snap back to its untransformed look.
        showAnimation.setFillAfter(true);
        hideAnimation.setFillAfter(true);

        // The callbacks read the listener field when they fire, so setListener works whether it is
        // called before or after construction.
        Animation.AnimationListener showListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                if (listener != null) {
                    listener.onShowStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                if (listener != null) {
                    listener.onShowEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        showAnimation.setAnimationListener(showListener);

        Animation.AnimationListener hideListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                if (listener != null) {
                    listener.onHideStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                if (listener != null) {
                    listener.onHideEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        hideAnimation.setAnimationListener(hideListener);
    }

    /**
     * May stay null; every callback checks it before use.
     */
    AnimationStateListener listener;
    public void setListener(AnimationStateListener l) {
        listener = l;
    }

    /**
     * With force true the show restarts even during a running animation; with force false it is
     * ignored until the current one ends.
     */
    public void show(boolean force) {
        if (animating && !force) {
            return;
        }
        // Clearing the view and cancelling both animations stops whichever is playing, and reset
        // rewinds both so a reused animation starts again from its first frame.
        view.clearAnimation();
        showAnimation.cancel();
        hideAnimation.cancel();

        showAnimation.reset();
        hideAnimation.reset();
        view.startAnimation(showAnimation);
    }

    /**
     * Mirrors show, but starts the hide animation.
     */
    public void hide(boolean force) {
        if (animating && !force) {
            return;
        }

        view.clearAnimation();
        showAnimation.cancel();
        hideAnimation.cancel();

        showAnimation.reset();
        hideAnimation.reset();
        view.startAnimation(hideAnimation);
    }
};
