/*
 * Steps an ImageView's background through the drawable IDs listed in an array resource, one frame
 * every frameDurationMs. The constructor loads the IDs and calls play(0), which posts
 * frameRunnable on the view. Each run shows the current frame and posts the next index, so the
 * view's message queue drives the sequence. At the last frame it restarts at 0 or stops, and it
 * reports start, loop and end to an optional listener.
 */
package com.lemon.faceu.view;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.widget.ImageView;

import com.lemon.faceu.common.lifecycle.AppContext;

import java.lang.ref.WeakReference;

public class FrameAnimator {

    /**
     * Held weakly so pending frames do not keep the view alive; once the view is gone, play posts
     * nothing and the chain ends without an end callback.
     */
    private WeakReference<ImageView> viewRef;

    private int frameDurationMs;
    private int[] frameResIds;
    private AnimationListener listener;

    private int frameIndex;
    private int lastFrameIndex;
    private boolean loop;

    Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // Start fires whenever frame 0 is shown, so a looping animation reports it again right
            // after each onAnimationLoop.
            if (frameIndex == 0 && listener != null) {
                listener.onAnimationStart();
            }
            ImageView view = viewRef.get();
            if (view != null) {
                view.setBackgroundResource(frameResIds[frameIndex]);
            }
            if (frameIndex == lastFrameIndex) {
                if (loop) {
                    if (listener != null) {
                        listener.onAnimationLoop();
                    }
                    play(0);
                } else {
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }
            } else {
                play(frameIndex + 1);
            }
        }
    };

    public FrameAnimator(ImageView view, int arrayResId, int frameDurationMs, boolean loop) {
        viewRef = new WeakReference<>(view);
        this.frameResIds = loadFrameResIds(arrayResId);
        this.frameDurationMs = frameDurationMs;
        this.lastFrameIndex = frameResIds.length - 1;
        this.loop = loop;
        // The first frame appears only after one delay, so a listener set right after construction
        // still gets the first start.
        play(0);
    }

    private void play(int frameIndex) {
        this.frameIndex = frameIndex;
        ImageView view = viewRef.get();
        if (view != null) {
            view.postDelayed(frameRunnable, frameDurationMs);
        }
    }

    public void stop() {
        ImageView view = viewRef.get();
        if (view != null) {
            view.removeCallbacks(frameRunnable);
        }
        frameIndex = 0;
    }

    public void start() {
        ImageView view = viewRef.get();
        if (view != null) {
            // Cancelling the pending post first stops two frame chains from running at once.
            view.removeCallbacks(frameRunnable);
        }
        play(0);
    }

    public void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    private int[] loadFrameResIds(int arrayResId) {
        Resources resources = AppContext.getInstance().getContext().getResources();
        TypedArray ta = resources.obtainTypedArray(arrayResId);
        int count = ta.length();
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            // Entries that are not resources become -1. The array needs at least one entry,
            // because the first run reads index 0.
            ids[i] = ta.getResourceId(i, -1);
        }
        ta.recycle();
        return ids;
    }

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationLoop();

        void onAnimationEnd();
    }

}
