/*
 * A ListView with a pull-down header whose height follows the finger while the list is scrolled to
 * its top. dispatchTouchEvent sends each gesture to onActionDown, onActionMove and a posted
 * onActionUp. Moves resize the header and pick one of seven integer states by comparing its height
 * with the normal, arrive and refresh heights the header supplies. Release animates the header
 * back to normal or to refresh height. Animation-end listeners and onRefreshComplete advance the
 * state, and setRefreshState reports each change and toggles the header's refreshing flag.
 * attachRefreshHeader must run before any touch, because the touch handlers dereference
 * refreshHeader.
 */
package com.lemon.faceu.refreshablelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.view.RefreshHeaderBase;

public abstract class RefreshableListView extends ListView {
    Context mContext;
    View refreshHeader;
    /**
     * Optional listener; every place that calls it checks for null first.
     */
    RefreshStateListener refreshableHelper;

    /**
     * Starts at 0, so the first setRefreshState(1) in addRefreshHeader counts as a change. States
     * 1 to 3 form one group and 4 to 7 the group entered once state 4 is reached.
     */
    int refreshState;
    /**
     * The three heights are copied from the header in addRefreshHeader. normalHeight is the floor,
     * arriveHeight splits states 2 and 3, and refreshHeight splits 6 and 7 and is the target of
     * the refresh animations.
     */
    int normalHeight;
    int arriveHeight;
    int refreshHeight;

    /**
     * Reset to true on every event and cleared when a move resizes the header, so subclasses can
     * tell the event was used by the header.
     */
    boolean allowTouch = true;

    /**
     * Float.MAX_VALUE means no gesture is in progress. lastDownY is the previous event's raw
     * screen Y and initDownY the Y at touch-down.
     */
    float lastDownY = Float.MAX_VALUE;
    float initDownY = Float.MAX_VALUE;

    public RefreshableListView(Context context) {
        super(context);
        initView(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    void initView(Context context) {
        mContext = context;
    }

    public void setRefreshableHelper(RefreshStateListener helper) {
        refreshableHelper = helper;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.d("RefreshableListView", "[onSizeChanged]w: " + w + ", h: "
                + h + ", oldw: " + oldw + ", oldh: " + oldh);

        Logger.d("RefreshableListView", "[onSizeChanged]child counts: " + getChildCount());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each handler runs before the list's own dispatch, so the header is already resized when
        // the list sees the event.
        allowTouch = true;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel are posted, so onActionUp runs after the list has finished
                // processing the release.
                post(new Runnable() {
                    @Override
                    public void run() {
                        onActionUp();
                    }
                });
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    // 由dispatchTouchEvent调用
    void onActionDown(MotionEvent ev) {
        // Raw screen coordinates are used for both markers.
        initDownY = ev.getRawY();
        lastDownY = initDownY;
        Logger.d("RefreshableListView", "onActionDown, mInitDownY: %f" +
                        ", getheight: %d, gettop: %d",
                initDownY, refreshHeader.getHeight(), refreshHeader.getTop());
    }

    // 由dispatchTouchEvent调用
    void onActionMove(MotionEvent ev) {
        float curY = ev.getRawY();
        // This is the Y change since the previous event. For example, a finger moving down 12 px
        // over a header 80 px tall gives newHeight 92.
        float diffY = curY - lastDownY;
        int currHeight = refreshHeader.getHeight();
        int newHeight = currHeight + (int)diffY;

        // A zero delta counts as moving up, so exactly one of the two blocks below can run per
        // event.
        boolean movingDown = curY - lastDownY > 0;
        boolean zeroOffset = isAtTop();
        boolean movingUp = !movingDown;

        if (zeroOffset && movingDown) {
            // The state is picked from the height before this move is applied, so it trails the
            // new size by one event. In this group, a height equal to normal gives 1, up to and
            // including arriveHeight gives 2, and above it gives 3. For example, with normal 80
            // and arrive 150, a height of 150 gives 2 and 151 gives 3.
            if (refreshState == 1 || refreshState == 2 || refreshState == 3) {
                // A header shorter than normal only logs and keeps its state.
                if (currHeight < normalHeight) {
                    Logger.e("RefreshableListView", "invaild height, curHeight:%d < mNormalHeight:%d",
                            currHeight, normalHeight);
                } else if (currHeight == normalHeight) {
                    setRefreshState(1);
                } else if (currHeight <= arriveHeight) {
                    setRefreshState(2);
                } else if (currHeight > arriveHeight) {
                    setRefreshState(3);
                }
            } else if (refreshState == 5 || refreshState == 6 || refreshState == 7
                    || refreshState == 4) {
                // Once state 4 has been reached, a height equal to normal gives 5, below
                // refreshHeight gives 6, and at or above it gives 7. Pulling therefore never
                // returns to states 1 to 3 from here.
                if (currHeight < normalHeight) {
                    Logger.e("RefreshableListView", "invaild height, curHeight:%d < mNormalHeight:%d",
                            currHeight, normalHeight);
                } else if (currHeight == normalHeight) {
                    setRefreshState(5);
                } else if (currHeight < refreshHeight) {
                    setRefreshState(6);
                } else if (currHeight >= refreshHeight) {
                    setRefreshState(7);
                }
            }

            // Clamping keeps an upward drag from shrinking the header below its resting size. For
            // example, height 80 with a drag of -30 gives 50, which is raised to 80.
            newHeight = Math.max(normalHeight, newHeight);
            setViewHeight(refreshHeader, newHeight);
            allowTouch = false;
        }

        // This uses the same state selection as the downward block; only the sign of the size
        // change differs.
        if (zeroOffset && movingUp) {
            if (refreshState == 1 || refreshState == 2 || refreshState == 3) {
                if (currHeight < normalHeight) {
                    Logger.e("RefreshableListView", "invaild height, curHeight:%d < mNormalHeight:%d",
                            currHeight, normalHeight);
                } else if (currHeight == normalHeight) {
                    setRefreshState(1);
                } else if (currHeight <= arriveHeight) {
                    setRefreshState(2);
                } else if (currHeight > arriveHeight) {
                    setRefreshState(3);
                }
            } else if (refreshState == 5 || refreshState == 6 || refreshState == 7
                    || refreshState == 4) {
                if (currHeight < normalHeight) {
                    Logger.e("RefreshableListView", "invaild heigth, curHeight:%d < mNormalHeight:%d",
                            currHeight, normalHeight);
                } else if (currHeight == normalHeight) {
                    setRefreshState(5);
                } else if (currHeight < refreshHeight) {
                    setRefreshState(6);
                } else if (currHeight >= refreshHeight) {
                    setRefreshState(7);
                }
            }

            newHeight = Math.max(normalHeight, newHeight);
            setViewHeight(refreshHeader, newHeight);
            allowTouch = false;
        }

        // Updated on every move, even away from the top, so a drag that reaches the top counts
        // only the movement made from that point on.
        lastDownY = curY;
    }

    // 由dispatchTouchEvent调用
    void onActionUp() {
        // Both markers return to the no-gesture value.
        initDownY = Float.MAX_VALUE;
        lastDownY = initDownY;

        Logger.d("RefreshableListView", "onActionUp, mLastDownY: %f"
                        + ", mRefreshState: %d, getHeight: %d, getTop: %d",
                lastDownY, refreshState, refreshHeader.getHeight(),
                refreshHeader.getTop());

        // States 1 and 2 shrink to normal and end in 1 via resetAnimListener. State 3 animates to
        // refreshHeight and becomes 4 at the end. States 5 and 6 return to normal, and 6 becomes 5
        // at the end. States 4 and 7 settle at refreshHeight with no state change.
        if (1 == refreshState) {
            // animate to normal state
            animateHeight(refreshHeader, refreshHeader.getHeight(), normalHeight, resetAnimListener);
        } else if (2 == refreshState) {
            // animate to normal state
            animateHeight(refreshHeader, refreshHeader.getHeight(), normalHeight, resetAnimListener);
        } else if (3 == refreshState) {
            // animate to refreshing state
            animateHeight(refreshHeader, refreshHeader.getHeight(), refreshHeight, refreshAnimListener);
        } else if (4 == refreshState) {
            // refreshing
            animateHeightNoListener(refreshHeader, refreshHeader.getHeight(), refreshHeight);
        } else if (5 == refreshState) {
            // animate to normal state
            animateHeight(refreshHeader, refreshHeader.getHeight(), normalHeight, completeAnimListener);
        } else if (6 == refreshState) {
            // animate to normal state
            animateHeight(refreshHeader, refreshHeader.getHeight(), normalHeight, completeAnimListener);
        } else if (7 == refreshState) {
            // State 7 is kept after release; only a later move or onRefreshComplete changes it.
            animateHeightNoListener(refreshHeader, refreshHeader.getHeight(), refreshHeight);
        }
    }

    // true when the first child sits at the top of the list
    boolean isAtTop() {
        // Once the header is attached it is child 0 at position 0, so this checks that the
        // header's top edge sits at the list's top.
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0;
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            if (refreshableHelper != null) {
                // This is the header's bottom edge in list coordinates. For example, a top of -30
                // when scrolled and a height of 80 report 50.
                int currBottom = refreshHeader.getMeasuredHeight() + refreshHeader.getTop();
                refreshableHelper.onHeaderOffset(currBottom);
            }
        }
    };

   AnimatorListenerAdapter resetAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Every reset animation ends in state 1, which also clears the header's refreshing
            // flag.
            setRefreshState(1);
            Logger.i("RefreshableListView",
                    "onRefreshStateChanged, onAnimationEnd");
        }
    };

    AnimatorListenerAdapter refreshAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Moves to 4 only if the state is still 3, so a state changed by a drag during the
            // animation is not overwritten.
            if (refreshState == 3) {
                 setRefreshState(4);
            }
        }
    };

    AnimatorListenerAdapter completeAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Only 6 collapses to 5; an animation started in state 5 ends with no change.
            if (refreshState == 6) {
                setRefreshState(5);
            }
        }
    };

    public void attachRefreshHeader() {
        // A second call finds the header already set and does nothing.
        if (refreshHeader == null) {
            addRefreshHeader();
            setOnScrollListener(scrollListener);
        }
    }

    void addRefreshHeader() {
        refreshHeader = getRefreshHeaderLayout();
        addHeaderView(refreshHeader);

        // The casts rely on getRefreshHeaderLayout's declared RefreshHeaderBase return type.
        normalHeight = ((RefreshHeaderBase)refreshHeader).getNormalHeight();
        arriveHeight = ((RefreshHeaderBase)refreshHeader).getArriveHeight();
        refreshHeight = ((RefreshHeaderBase)refreshHeader).getRefreshHeight();

        // The header starts at normal height in state 1, which notifies the listener because
        // refreshState starts at 0.
        setViewHeight(refreshHeader, normalHeight);
        setRefreshState(1);

        Logger.d("RefreshableListView",
                "addHeaderView, mNormalHeight:%d"
                        + ", mArrivedHeight:%d, mRefreshHeight:%d",
                normalHeight, arriveHeight, refreshHeight);
    }

    /**
     * Called once, from addRefreshHeader, to create the header view.
     */
    public abstract RefreshHeaderBase getRefreshHeaderLayout();

    void setViewHeight(View v, int height) {
        ViewGroup.LayoutParams params = v.getLayoutParams();

        // A view without layout params gets full-width AbsListView params before its height is
        // set.
        if (params == null) {
            params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT, 0);
        }

        params.height = height;
        v.setLayoutParams(params);
    }

    void animateHeightNoListener(final View view, int animStart, int animEnd) {
        animateHeight(view, animStart, animEnd, null);
    }

    void animateHeight(final View view, int animStart, int animEnd, Animator.AnimatorListener listener) {
        // If the view already has animEnd height and there is no listener, nothing runs.
        if (animEnd != view.getHeight() || listener != null) {
            // A 300 ms linear animation writes each frame's value as the view's layout height.
            ValueAnimator va = ValueAnimator.ofInt(animStart, animEnd);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    if (value != null) {
                        setViewHeight(view, value);
                    }
                }
            });

            // With a listener, the animation runs even when the view is already at animEnd, so the
            // end callback still updates the state.
            if (listener != null) {
                va.addListener(listener);
            }
            va.setInterpolator(new LinearInterpolator());
            va.setDuration(300);
            va.start();
        }
    }

    void setRefreshState(int newState) {
        // Repeated states are ignored, so the listener hears each change once.
        if (newState == refreshState) {
            return;
        }

        refreshState = newState;

        if (refreshableHelper != null) {
            refreshableHelper.onRefreshStateChanged(refreshHeader, refreshState);
        }

        // Only entering 4 turns the header's refreshing flag on, and only entering 1 turns it off;
        // other states leave it as it is.
        if (refreshState == 4) {
            ((RefreshHeaderBase)refreshHeader).setRefreshing(true);
        } else if (refreshState == 1) {
            ((RefreshHeaderBase)refreshHeader).setRefreshing(false);
        }
    }

    public void onRefreshComplete() {
        // In state 5 the header already sits at normal height, so only the state is reset. From
        // any other state the header animates from its measured height to normal and ends in state
        // 1.
        if (refreshState == 5) {
            setRefreshState(1);
        } else {
            animateHeight(refreshHeader, refreshHeader.getMeasuredHeight(),
                    normalHeight, resetAnimListener);
        }

        Logger.i("RefreshableListView",
                "onRefreshStateChanged, onCompleteRefresh");
    }
}
