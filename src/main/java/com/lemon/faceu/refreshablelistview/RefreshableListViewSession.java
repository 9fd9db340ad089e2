/*
 * Adds a horizontal swipe on session rows on top of the pull-to-refresh list. Each touch first
 * goes through the base refresh handling, then to onSlideDown, onSlideMove and onSlideUp. A down
 * picks a row by its view tags, moves scroll that row by up to 55 dp, and reaching that limit
 * calls SlideFinishListener with the row's talker id at most once per gesture. Release starts a
 * Scroller back to zero, which computeScroll drives until it stops and the row's backgrounds are
 * cleared. While a row slides, the list intercepts and consumes touches, and isAtTop reports false
 * so the header stays still.
 */
package com.lemon.faceu.refreshablelistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.view.RefreshHeaderBase;
import com.lemon.faceu.view.RefreshHeaderContact;
import com.lemon.faceuoversea.R;

public class RefreshableListViewSession extends RefreshableListView {
    /**
     * Set once a move passes the slide tests and cleared in onSlideUp.
     */
    private boolean isSliding = false;
    /**
     * Keeps the finish listener to at most one call per gesture.
     */
    private boolean isSlideTriggered = false;

    private android.widget.Scroller scroller;

    private int touchSlop;

    private int screenWidth;
    private int downX;
    private int downY;
    private int pointPosition; // 当前点击的列表位置

    /**
     * Read from the row's tag on down and handed to the finish listener.
     */
    private String talkerId;
    private View slidingView;
    private SlideFinishListener finishListener;

    public void setFinishListener(SlideFinishListener listener) {
        finishListener = listener;
    }

    public RefreshableListViewSession(Context context) {
        super(context);
        initSlide(context);
    }

    public RefreshableListViewSession(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSlide(context);
    }

    public RefreshableListViewSession(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSlide(context);
    }

    void initSlide(Context context) {
        mContext = context;
        screenWidth = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        scroller = new Scroller(context);

        // The system distance a finger must travel before a move counts; it is the threshold used
        // in onSlideMove.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public RefreshHeaderBase getRefreshHeaderLayout() {
        return new RefreshHeaderContact(AppContext.getInstance().getContext());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The base class runs first so the header is handled before the slide logic, and its
        // result is returned unchanged.
        boolean ret = super.dispatchTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onSlideDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                onSlideMove(ev);
                break;
            case MotionEvent.ACTION_UP:
                onSlideUp(ev);
                break;
        }

        return ret;
    }
    // 由dispatchTouchEvent调用
    void onSlideDown(MotionEvent ev) {
        // A down while the previous row is still scrolling back is ignored, leaving slidingView on
        // that row so computeScroll can finish it.
        if (!scroller.isFinished()) {
            return;
        }

        downX = (int) ev.getX();
        downY = (int) ev.getY();

        pointPosition = pointToPosition(downX, downY);

        // Touches outside any row or on header rows disable sliding for this gesture.
        if (pointPosition == AdapterView.INVALID_POSITION || pointPosition < getHeaderViewsCount()) {
            slidingView = null;
            return;
        }

        // The child index is the adapter position minus the first visible position. For example,
        // position 7 with first visible 5 is child 2.
        slidingView = getChildAt(pointPosition - getFirstVisiblePosition());

        Integer viewType = (Integer)slidingView.getTag(R.id.sessionlist_tag_viewtype);
        // Only rows tagged with view type 0 and allow-slide 1 can slide.
        if (viewType != 0) {
            slidingView = null;
            return;
        }

        Integer allowSlide = (Integer)slidingView.getTag(R.id.sessionlist_tag_allow_slide);
        if (1 != allowSlide) {
            slidingView = null;
            return;
        }

        talkerId = (String) slidingView.getTag(R.id.sessionlist_tag_talkerid);
        // The row's background is chosen by whether this session's unread count is above zero.
        if (AppContext.getInstance().getAccount().getSessionStorage().getUnreadCount(talkerId) > 0) {
            slidingView.setBackgroundResource(R.drawable.chat_ic_slide_text_unread);
        } else {
            slidingView.setBackgroundResource(R.drawable.chat_ic_slide_text_readed);
        }

        slidingView.setPadding(0, 0, 0, 0);
        // The content child, taken from a tag, gets an opaque white background.
        View contentView = (View)slidingView.getTag(R.id.sessionlist_tag_slide_child);
        if (contentView != null) {
            contentView.setBackgroundColor(Color.WHITE);
        }
    }
    // 由dispatchTouchEvent调用
    void onSlideMove(MotionEvent ev) {
        if (slidingView == null) {
            return;
        }

        int x = (int)ev.getX();
        int y = (int)ev.getY();

        int dx = x - downX;
        int dy = Math.abs(y - downY);
        if (!isSliding) {
            // Before a slide starts, the finger must move right by more than touchSlop with
            // vertical drift below touchSlop. For example, with a slop of 16, dx 20 and dy 5 start
            // a slide, but dx 20 and dy 16 do not.
            if (dx <= touchSlop || dy >= touchSlop || x < downX) {
                return;
            }
        }

        isSliding = true;
        // Stops parent views from taking over the gesture mid-slide.
        getParent().requestDisallowInterceptTouchEvent(true);

        int deltaX = downX - x;
        // downX moves forward on each event, so deltaX is per-event and negative for a rightward
        // move.
        downX = x;

        // Keeps scrollX between -55 dp and 0. For example, if 55 dp is 110 px, scrollX -100 with
        // deltaX -20 becomes a delta of -10, landing exactly on -110.
        int scrollDelta = slidingView.getScrollX() + deltaX > 0 ? -slidingView.getScrollX() : deltaX;
        scrollDelta = slidingView.getScrollX() + scrollDelta < -CommonUtils.dpToPx(55.0F) ? -CommonUtils.dpToPx(55.0F) - slidingView.getScrollX() : scrollDelta;
        slidingView.scrollBy(scrollDelta, 0);

        // Fires only when the row is at the limit and this single event moved more than touchSlop,
        // so a slow drag to the limit does not trigger it.
        if (!isSlideTriggered && Math.abs(deltaX) > touchSlop &&
                Math.abs(slidingView.getScrollX()) >= CommonUtils.dpToPx(55.0F)) {
            isSlideTriggered = true;
            if (finishListener != null) {
                finishListener.onSlideFinished(talkerId);
            }
        }

    }
    // 由dispatchTouchEvent调用
    void onSlideUp(MotionEvent ev) {
        if (slidingView == null) {
            return;
        }

        // The row scrolls back and both flags clear, but slidingView is kept for computeScroll to
        // animate.
        resetSlide();
        isSliding = false;
        isSlideTriggered = false;
    }

    private void resetSlide() {
        if (slidingView == null) {
            return;
        }

        int startScroll = slidingView.getScrollX();
        int scrollDist = -startScroll;
        // The duration in ms equals the distance in px, so a row at -110 returns in 110 ms.
        int duration = Math.abs(scrollDist);
        scroller.startScroll(startScroll, 0, scrollDist, 0, duration);
        // Invalidation leads to computeScroll on the next draw, which drives the scroller.
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame moves the row to the scroller's position and requests another frame. When the
        // scroller finishes, the row snaps to 0 and both backgrounds are removed.
        if (scroller.computeScrollOffset() && slidingView != null) {
            slidingView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            if (scroller.isFinished()) {
                slidingView.scrollTo(0, 0);
                slidingView.setBackgroundResource(0);

                View cv = (View)slidingView.getTag(R.id.sessionlist_tag_slide_child);
                if (cv != null) {
                    cv.setBackgroundResource(0);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = super.onInterceptTouchEvent(ev);
        // While sliding, the list always intercepts, so child views stop receiving the moves.
        return isSliding ? true : ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events are consumed without list scrolling while a row slides or when the base class
        // resized the header on this event.
        return isSliding || !allowTouch || super.onTouchEvent(ev);
    }

    @Override
    void setRefreshState(int newState) {
        super.setRefreshState(newState);
    }
    @Override
    boolean isAtTop() {
        // Reporting not-at-top during a slide keeps a horizontal swipe from resizing the header.
        return super.isAtTop() && !isSliding;
    }

    public boolean isNormalState() {
        // State 1 is the resting state set by addRefreshHeader and by the reset animation.
        return refreshState == 1;
    }

    /**
     * Receives the talker id of a row whose swipe reached the 55 dp limit.
     */
    public interface SlideFinishListener {
        void onSlideFinished(String slideObject);
    }
}
