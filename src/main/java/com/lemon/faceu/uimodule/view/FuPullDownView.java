/*
 * Hosts content stacked between two inflated loading views, the first child on top and the last at
 * the bottom, and lets the user drag past either end to reveal them. At rest the view is scrolled
 * down by the top loading view's height, which keeps that view above the visible area. Moves go
 * from dispatchTouchEvent to a GestureDetector, whose onScroll moves the content at half the
 * finger's speed. On release, springBack starts the Scroller and computeScroll drives it; when it
 * stops, a 400 ms CountdownTimer reports the release through PullDownCallback. A ListInfoProvider
 * is asked on every touch whether each end may be pulled or is loading.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.R2;

public class FuPullDownView extends FrameLayout implements GestureDetector.OnGestureListener {

    public interface PullDownCallback {
        void onTopRelease();

        void onBottomRelease();
    }

    /**
     * Queried on every dispatched event and in springBack without a null check, so it must be set
     * before the first touch.
     */
    public interface ListInfoProvider {
        boolean isTopLoading();

        boolean isBottomLoading();

        boolean canPullTop();

        boolean canPullBottom();
    }

    boolean topPullEnabled = false;
    boolean bottomPullEnabled = false;
    /**
     * Set by springBack when a release should fire; computeScroll clears it once the Scroller
     * finishes and then starts the timer.
     */
    boolean pendingRelease = false;
    /**
     * False from a firing release until the timer tick; meanwhile dispatchTouchEvent swallows
     * every event.
     */
    boolean touchEnabled = true;

    boolean initialScrolled = false;
    boolean loadingViewsAdded = false;
    // 是否可以过度滑动，默认为true
    boolean canOverScroll = true;

    int topViewHeight;
    int bottomViewHeight;
    /**
     * Requested visibilities are kept here because the loading views only exist after the first
     * layout; onLayout reapplies them on every pass.
     */
    int bottomVisibility = View.INVISIBLE;
    int topVisibility = View.INVISIBLE;
    int pullDirection;

    View topView;
    View bottomView;
    Scroller scroller;
    GestureDetector gestureDetector;
    Context mContext;

    PullDownCallback pullDownCallback;
    ListInfoProvider listInfoProvider;

    CountdownTimer delayedHandler;


    /**
     * Runs when the release timer fires. It notifies the callback for the end recorded in
     * pullDirection (0 top, 1 bottom). If that end's loading view is visible, it scrolls back to
     * the resting offset topViewHeight. It then re-enables touch.
     */
    CountdownTimer.TimerListener scrollFinishCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            switch (pullDirection) {
                case 0:
                    if (pullDownCallback != null) {
                        pullDownCallback.onTopRelease();
                    }

                    if (topView.getVisibility() == VISIBLE) {
                        scrollTo(0, topViewHeight);
                    }
                    break;
                case 1:
                    if (pullDownCallback != null) {
                        pullDownCallback.onBottomRelease();
                    }
                    if (bottomView.getVisibility() == VISIBLE) {
                        scrollTo(0, topViewHeight);
                    }
                    break;
            }
            touchEnabled = true;
        }
    };

    public FuPullDownView(Context context) {
        this(context, null);
    }

    public FuPullDownView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }


    public FuPullDownView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        scroller = new Scroller(context, new AccelerateInterpolator());
        gestureDetector = new GestureDetector(context, this);
        mContext = context;
        delayedHandler = new CountdownTimer(Looper.myLooper(), scrollFinishCallback);
    }

    /**
     * Inflates the same layout twice: the copy inserted at index 0 becomes topView and the
     * appended copy becomes bottomView, with the other children in between.
     */
    void addLoadingViews() {
        View topLoadingView = inflate(mContext, R2.LayoutResources.pull_down_loading_view, null);
        View bottomLoadingView = inflate(mContext, R2.LayoutResources.pull_down_loading_view, null);
        addView(topLoadingView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(bottomLoadingView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCanOverScrool(boolean canOverScrool) {
        this.canOverScroll = canOverScrool;
    }

    public void setPullDownCallback(PullDownCallback pullDownCallback) {
        this.pullDownCallback = pullDownCallback;
    }

    public void setListInfoProvider(ListInfoProvider listInfoProvider) {
        this.listInfoProvider = listInfoProvider;
    }

    public void setBottomViewVisible(boolean bMakeVisible) {
        bottomVisibility = bMakeVisible ? VISIBLE : INVISIBLE;
        if (bottomView != null) {
            bottomView.setVisibility(bottomVisibility);
        }
    }

    public void setTopViewVisible(boolean bMakeVisible) {
        topVisibility = bMakeVisible ? VISIBLE : INVISIBLE;
        if (topView != null) {
            topView.setVisibility(topVisibility);
        }
    }

    /**
     * Stacks every non-GONE child top to bottom at its measured size, so the content is revealed
     * by scrolling. Example: heights 60, 800 and 60 give tops 0, 60 and 860.
     */
    @Override
    protected void onLayout(boolean changed, int pl, int pt, int pr, int pb) {
        if (!loadingViewsAdded) {
            addLoadingViews();
            loadingViewsAdded = true;
        }
        int childCount = getChildCount();
        int top = 0;
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            int childHeight = childView.getMeasuredHeight();
            if (childView.getVisibility() != View.GONE) {
                try {
                    childView.layout(0, top, childView.getMeasuredWidth(), top + childHeight);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Logger.e("FuPullDownView","childCount: %d, i:%d, childHeight:%d", childCount, i, childHeight );
                }
                top += childHeight;
            }
        }
        topView = getChildAt(0);
        bottomView = getChildAt(getChildCount() - 1);
        topView.setVisibility(topVisibility);
        bottomView.setVisibility(bottomVisibility);
        topViewHeight = topView.getHeight();
        bottomViewHeight = bottomView.getHeight();

        // Scrolling by the top view's height hides it; a zero height means it has no size yet, so
        // the scroll is retried on a later pass.
        if (!initialScrolled && 0 != topViewHeight) {
            initialScrolled = true;
            scrollTo(0, topViewHeight);
        }
    }

    /**
     * The framework calls this while drawing: each call applies the Scroller's next position, and
     * postInvalidate keeps frames coming. The first call after a firing animation ends starts the
     * timer once, because pendingRelease is then cleared.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (pendingRelease) {
            pendingRelease = false;
            delayedHandler.start(400L);
        }
    }

    /**
     * Always returns true, so this view keeps the gesture when no child takes it. On UP, an offset
     * past either end enables that end's pull before springing back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        switch (pEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                if (getScrollY() - topViewHeight < 0) {
                    topPullEnabled = true;
                }
                if (getScrollY() > bottomViewHeight) {
                    bottomPullEnabled = true;
                }
                springBack();
                break;
        }
        return true;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent pEvent) {
        boolean used = true;
        if (!touchEnabled) {
            return used;
        }
        // 更新top，bottom按钮的状态
        topPullEnabled = listInfoProvider.canPullTop();
        bottomPullEnabled = listInfoProvider.canPullBottom();

        if (topVisibility == VISIBLE) {
            if (listInfoProvider.isTopLoading()) {
                topView.setVisibility(INVISIBLE);
            } else {
                topView.setVisibility(VISIBLE);
            }
        }

        if (bottomVisibility == VISIBLE) {
            if (listInfoProvider.isBottomLoading()) {
                bottomView.setVisibility(INVISIBLE);
            } else {
                bottomView.setVisibility(VISIBLE);
            }
        }
        if (pEvent.getAction() == MotionEvent.ACTION_UP) {
            springBack();
            used = super.dispatchTouchEvent(pEvent);
        } else if (pEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            springBack();
            gestureDetector.onTouchEvent(pEvent);
            used = super.dispatchTouchEvent(pEvent);
        } else {
            // When onScroll moved the content, children get the event as CANCEL, so a list under
            // the finger stops tracking a drag that is pulling a loading view into sight.
            if (gestureDetector.onTouchEvent(pEvent)) {
                pEvent.setAction(MotionEvent.ACTION_CANCEL);
                touchCancelled = true;
                used = super.dispatchTouchEvent(pEvent);
            } else {
                try {
                    used = super.dispatchTouchEvent(pEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return used;
    }

    boolean touchCancelled = false;

    /**
     * Picks the target from the offset: below topViewHeight means the top end is pulled, above
     * bottomViewHeight means the bottom end is. A loading end just animates back to topViewHeight
     * or bottomViewHeight. Otherwise an invisible end animates there too, a visible top end
     * animates to 0 and a visible bottom end animates to twice bottomViewHeight. In these cases
     * pullDirection, pendingRelease and the touch lock are also set, so the callback fires after
     * the animation. Example: topViewHeight 120, scrollY 40 and a visible top view give a scroll
     * of -40.
     */
    void springBack() {
        if (getScrollY() - topViewHeight < 0) {
            if (listInfoProvider.isTopLoading()) {
                scroller.startScroll(0, getScrollY(), 0, -getScrollY() + topViewHeight, 200);
            } else {
                if (topView.getVisibility() == INVISIBLE) {
                    scroller.startScroll(0, getScrollY(), 0, -getScrollY() + topViewHeight, 200);
                }
                if (topView.getVisibility() == VISIBLE) {
                    scroller.startScroll(0, getScrollY(), 0, -getScrollY(), 200);
                }
                pullDirection = 0;
                pendingRelease = true;
                touchEnabled = false;
            }
            postInvalidate();
        }
        if (getScrollY() > bottomViewHeight) {
            if (listInfoProvider.isBottomLoading()) {
                scroller.startScroll(0, getScrollY(), 0, bottomViewHeight - getScrollY(), 200);
            } else {
                if (bottomView.getVisibility() == INVISIBLE) {
                    scroller.startScroll(0, getScrollY(), 0, bottomViewHeight - getScrollY(), 200);
                }
                if (bottomView.getVisibility() == VISIBLE) {
                    scroller.startScroll(0, getScrollY(), 0, bottomViewHeight - getScrollY() + bottomViewHeight, 200);
                }
                pullDirection = 1;
                pendingRelease = true;
                touchEnabled = false;
            }
            postInvalidate();
        }
    }

    /**
     * Stops a running animation so the content stays where the new touch caught it; returning
     * false lets the DOWN reach the children unchanged.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Returns whether the content moved, which dispatchTouchEvent uses to cancel the children.
     * distanceY is the previous position minus the current one, so it is positive when the finger
     * moves up.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean used = true;
        final boolean bDown = distanceY > 0;
        if (bottomPullEnabled && (bDown || getScrollY() - topViewHeight > 0)) {
            // 当前列表已经无内容或者用户往上滑
            if (canOverScroll || (bottomView.getVisibility() == VISIBLE && (!bDown || getScrollY() < topViewHeight * 2))) {
                // Half speed with a one-pixel minimum: distanceY 7 gives 3, and distanceY 1 gives
                // 0, which becomes 1.
                int scrollDist = (int) (distanceY * 0.5);
                if (scrollDist == 0) {
                    scrollDist = distanceY > 0 ? 1 : -1;
                }
                // A move back never crosses the resting offset, and without over-scroll the offset
                // is capped at twice topViewHeight. Example: rest 120, scrollY 125 and distanceY
                // -20 give -10, which is clamped to -5.
                if (getScrollY() + scrollDist < topViewHeight && !bDown) {
                    scrollDist = topViewHeight - getScrollY();
                } else if (!canOverScroll && getScrollY() + scrollDist >= topViewHeight * 2) {
                    scrollDist = topViewHeight * 2 - getScrollY();
                }

                scrollBy(0, scrollDist);
            }
        } else if (topPullEnabled && (!bDown || getScrollY() - topViewHeight < 0)) {
            // Takes a finger moving down, or any move while the top view shows; the offset never
            // goes past rest, and without over-scroll it stops at 0.
            if (canOverScroll || (topView.getVisibility() == VISIBLE && (bDown || getScrollY() > 0))) {
                int scrollDist = (int) (distanceY * 0.5);
                if (scrollDist == 0) {
                    scrollDist = distanceY > 0 ? 1 : -1;
                }
                if (getScrollY() + scrollDist > topViewHeight) {
                    scrollDist = topViewHeight - getScrollY();
                } else if (!canOverScroll && getScrollY() + scrollDist < 0) {
                    scrollDist = -getScrollY();
                }
                scrollBy(0, scrollDist);
            }
        } else {
            used = false;
        }
        return used;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
