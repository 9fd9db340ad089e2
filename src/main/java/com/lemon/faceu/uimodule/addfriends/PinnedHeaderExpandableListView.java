/*
 * An expandable list that draws a pinned copy of the current group's header over its top edge and
 * turns taps on that copy into header or settings callbacks. The adapter must also implement
 * PinnedHeaderAdapter. On every layout and scroll, refreshHeader asks it for the state of the
 * first visible position, has it fill the header view, and places that view. onMeasure records the
 * header's size, which the header's layout and the touch tests both use, and dispatchDraw paints
 * the header over the rows while headerVisible is set.
 */
package com.lemon.faceu.uimodule.addfriends;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lemon.faceu.common.util.CommonUtils;

/**
 * 带吸顶功能的扩展列表
 */
@SuppressWarnings("deprecation")
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener,ExpandableListView.OnGroupClickListener{

    public interface SettingClickListener {
        void onSettingClick(int pos);
    }

    public interface HeaderClickListener{
        void onHeaderClick(int pos);
    }

    /**
     * 适配器要实现 PinnedHeaderAdapter 接口
     */
    public interface PinnedHeaderAdapter {

        /**
         * 配置头部
         */
        void configureHeader(View header, int groupPosition, int childPosition, int alpha);

        /**
         * 获取组头的状态
         *
         * @return 0 隐藏, 1 可见, 2 被推上
         */
        int getHeaderState(int groupPosition, int childPosition);
    }

    /**
     * Never added as a child here: it is measured, laid out and drawn by hand.
     */
    View headerView;
    boolean headerVisible;
    PinnedHeaderAdapter   pinnedAdapter;

    int headerWidth;
    int headerHeight;
    /**
     * The last state applied in onLayout. The start value -1 means the first layout whose adapter
     * returns 0, 1 or 2 lays out the header.
     */
    int                 headerState                 = -1;
    /**
     * Where the last ACTION_DOWN landed, kept to see how far the finger moved by ACTION_UP.
     */
    float downX;
    float downY;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
        setOnGroupClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (this.headerVisible) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();

                    // A press outside the header's box at the top-left goes to the list. A press
                    // inside is consumed, so the rows under the header never see it.
                    if ( downX > headerWidth || downY > headerHeight) {
                        break;
                    }

                    return true;

                case MotionEvent.ACTION_MOVE:

                    break;

                case MotionEvent.ACTION_UP:
                    float absX;
                    float absY;
                    float upX = ev.getX();
                    float upY = ev.getY();

                    absX = Math.abs(upX - downX);
                    absY = Math.abs(upY - downY);

                    // The lift is not a tap if it lands outside the header or the finger moved
                    // more than the header's width or height.
                    if (upX > headerWidth || upY > headerHeight || absX > headerWidth || absY > headerHeight) {
                        break;
                    }

                    // 点击落在头部右侧的设置区域
                    if(upX <= headerWidth - CommonUtils.dpToPx(45.0F) && upX >= headerWidth - CommonUtils.dpToPx(45.0F + 50.0F) && upY <= headerHeight) {
                        if (headerView != null) {
                            handleSettingClick();
                        }
                    } else {
                        if (headerView != null) {
                            handleHeaderClick();
                        }
                    }


                    return true;

                default:
                    break;
            }

        }
        return super.dispatchTouchEvent(ev);

    }

    void handleHeaderClick() {
        // The header shows the group of the first visible row, so that group is the one reported.
        int groupPos = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));

        if (headerClickListener != null) {
            headerClickListener.onHeaderClick(groupPos);
        }
        setSelectedGroup(groupPos);
    }

    void handleSettingClick() {
        int groupPos = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));

        if (settingClickListener != null) {
            settingClickListener.onSettingClick(groupPos);
        }
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws if the adapter does not implement PinnedHeaderAdapter.
        this.pinnedAdapter = (PinnedHeaderAdapter) adapter;
    }

    /**
     * 设置要附加在列表顶部的View
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;

        this.headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (headerView != null) {
            setFadingEdgeLength(0);

        }

        requestLayout();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (headerClickListener != null) {
            headerClickListener.onHeaderClick(groupPosition);
        }

        // Returning true consumes the click, so tapping a group row never expands or collapses it;
        // only the listener hears of it.
        return true;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (headerView != null) {
            // The header is not a child, so it is measured by hand here with the list's own specs.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        long pos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPos = getPackedPositionGroup(pos);
        int childPos = getPackedPositionChild(pos);
        int state = pinnedAdapter != null ? pinnedAdapter.getHeaderState(groupPos, childPos) : this.headerState;

        // The header is laid out again only when the adapter's state differs from the one last
        // applied.
        if (headerView != null && pinnedAdapter != null && state != this.headerState) {
            this.headerState = state;
            headerView.layout(0, 0, headerWidth, headerHeight);
        }

        refreshHeader(groupPos,childPos);
    }

    public void refreshHeader(int groupPos,int childPos){
        // With no header, no adapter or no groups nothing runs, and headerVisible keeps its last
        // value.
        if (headerView != null && pinnedAdapter != null && ((ExpandableListAdapter) pinnedAdapter).getGroupCount()!=0) {
            switch (pinnedAdapter.getHeaderState(groupPos, childPos)) {
                case 0: {
                    // Once hidden, the header is neither drawn nor intercepts touches.
                    headerVisible = false;
                    break;
                }

                case 1: {
                    pinnedAdapter.configureHeader(headerView, groupPos, childPos, 255);

                    // Snaps back to the top if an earlier pushed-up state left it offset.
                    if (headerView.getTop() != 0) {
                        headerView.layout(0, 0, headerWidth, headerHeight);
                    }
                    headerVisible = true;
                    break;
                }

                case 2: {
                    // 获取可视的第一个view
                    View firstView = getChildAt(0);

                    int bottom = firstView.getBottom();
                    int headerHeight = headerView.getHeight();
                    int y;
                    int alpha;

                    // The next group is pushing the header up. With a height of 100 and the first
                    // row's bottom at 40, y is -60 and alpha is 255 * 40 / 100 = 102, so the
                    // header slides up and fades. The local height comes from the laid-out view,
                    // while the layout call below uses the measured field.
                    if (bottom < headerHeight) {
                        y = (bottom - headerHeight);
                        alpha = 255 * (headerHeight + y) / headerHeight;
                    } else {
                        y = 0;
                        alpha = 255;
                    }

                    pinnedAdapter.configureHeader(headerView, groupPos, childPos, alpha);

                    if (headerView.getTop() != y) {
                        headerView.layout(0, y, headerWidth, this.headerHeight + y);
                    }

                    headerVisible = true;
                    break;
                }

                default:
                    break;
            }
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows so that it covers them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Lets the header follow the first visible group between layouts.
        long pos = getExpandableListPosition(firstVisibleItem);

        int groupPos = getPackedPositionGroup(pos);
        int childPos = getPackedPositionChild(pos);
        refreshHeader(groupPos,childPos);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    HeaderClickListener headerClickListener;
    SettingClickListener settingClickListener;

    public void setClickGroupItemListener(HeaderClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    public void setClickSettingLsn(SettingClickListener settingClickListener) {
        this.settingClickListener = settingClickListener;
    }

    /**
     * Chains to the three-argument constructor, which registers this view as its own scroll and
     * group-click listener.
     */
    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public PinnedHeaderExpandableListView(Context context) {
        this(context, null);
    }

}
