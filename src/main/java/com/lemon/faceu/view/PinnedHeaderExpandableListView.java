/*
 * Keeps a caller-supplied header view pinned over the top of an expandable list. The header shows
 * the group of the first visible row and is pushed up and faded as the next group scrolls in. The
 * adapter must also implement HeaderAdapter: getHeaderState reports one of three states (hidden,
 * fully shown or pushed up), and configureHeader fills the header for a group and alpha. onMeasure
 * sizes the header, onLayout and onScroll pass the first visible position to updateHeader, and
 * dispatchDraw paints the header over the rows. Taps inside the header's bounds are taken in
 * dispatchTouchEvent and routed to a settings callback or a group callback.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lemon.faceu.common.util.CommonUtils;

public class PinnedHeaderExpandableListView extends ExpandableListView implements
        AbsListView.OnScrollListener,
        ExpandableListView.OnGroupClickListener {
    private final static int DEFAULT_ALPHA = 255;

    /**
     * Set only by updateHeader. It controls both whether dispatchDraw paints the header and
     * whether dispatchTouchEvent intercepts taps.
     */
    boolean headerVisible;

    View headerView;
    int headerWidth;
    int headerHeight;

    /**
     * The last state the adapter reported. Its starting value of -1 matches none of the three
     * states, so the first layout always places the header.
     */
    int headerState = -1;

    HeaderAdapter headerAdapter;

    OnSettingClickListener clickSettingListener;
    OnHeaderGroupClickListener clickGroupItemListener;

    /**
     * Touch-down position, compared with the up position so that drags are not treated as taps.
     */
    float downX;
    float downY;

    public interface HeaderAdapter {
        public int getHeaderState(int groupPosition, int childPosition);

        public void configureHeader(View header, int groupPosition, int childPosition,
                                    int alpha);
    }

    public interface OnSettingClickListener {
        public void onSettingClick(int groupPosition);
    }

    public interface OnHeaderGroupClickListener {
        public void onHeaderGroupClick(int groupPosition);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
        setOnGroupClickListener(this);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinnedHeaderExpandableListView(Context context) {
        this(context, null);
    }

    /**
     * Disables the fading edge and requests a layout so that onMeasure measures the new header.
     */
    public void setHeaderView(View view) {
        headerView = view;
        headerView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));

        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * Finds the group of the first visible row, which is the group the header shows. It notifies
     * the group listener, then scrolls that group to the top with setSelectedGroup.
     */
    void handleGroupHeaderClick() {
        long packedPosition = this.getExpandableListPosition(this.getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);

        if (this.clickGroupItemListener != null) {
            this.clickGroupItemListener.onHeaderGroupClick(groupPosition);
        }
        this.setSelectedGroup(groupPosition);
    }

    void handleSettingClick() {
        long packedPosition = this.getExpandableListPosition(this.getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        if (this.clickSettingListener != null) {
            this.clickSettingListener.onSettingClick(groupPosition);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the header is visible, a down inside its bounds is consumed so the rows beneath
        // never receive it. Downs elsewhere, and all move events, fall through to the list.
        if (headerVisible) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = ev.getX();
                    downY = ev.getY();
                    if (downX > headerWidth || downY > headerHeight) {
                        break;
                    }
                    return true;
                }
                // An up counts as a header tap only if it lands inside the header and moved no
                // more than the header's size from the down. Taps from 95dp to 45dp before the
                // header's right edge go to the settings callback; with a 360px header at density
                // 2 that band is x = 170..270.
                case MotionEvent.ACTION_UP: {
                    float upX = ev.getX();
                    float upY = ev.getY();
                    float moveX = Math.abs(upX - downX);
                    float moveY = Math.abs(upY - downY);
                    if (upX > headerWidth || upY > headerHeight || moveX > headerWidth || moveY > headerHeight) {
                        break;
                    }
                    if (upX <= headerWidth - CommonUtils.dpToPx(45) && upX >= headerWidth - CommonUtils.dpToPx(95) && upY <= headerHeight) {
                        // 点击了配置按钮
                        if (headerView != null) {
                            handleSettingClick();
                        }
                        return true;
                    } else {
                        if (headerView != null) {
                            handleGroupHeaderClick();
                        }
                        return true;
                    }
                }

            }

        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);

        // The cast requires the adapter to implement HeaderAdapter; any other adapter type throws
        // ClassCastException here.
        headerAdapter = (HeaderAdapter) adapter;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (this.clickGroupItemListener != null) {
            this.clickGroupItemListener.onHeaderGroupClick(groupPosition);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The header is measured with the list's own specs, and its measured width and height then
        // drive its layout, drawing and hit tests.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The header is laid out at full size again only when the adapter's state changes;
        // updateHeader then positions it for the current scroll.
        long packedPosition = this.getExpandableListPosition(this.getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        int state = headerAdapter != null ? headerAdapter.getHeaderState(groupPosition, childPosition) : headerState;

        if (headerView != null && headerAdapter != null && state != headerState) {
            headerState = state;
            headerView.layout(0, 0, headerWidth, headerHeight);
        }
        updateHeader(groupPosition, childPosition);
    }

    public void updateHeader(int groupPosition, int childPosition) {
        // Does nothing until a header and an adapter exist and the adapter has at least one group.
        // The cast holds because setAdapter accepts only an ExpandableListAdapter. A state outside
        // 0..2 leaves headerVisible unchanged.
        if (headerView != null && headerAdapter != null && ((ExpandableListAdapter) headerAdapter).getGroupCount() != 0) {
            // 根据groupAdapter判断ListView是否现实完全
            switch (headerAdapter.getHeaderState(groupPosition, childPosition)) {
                case 0:
                    // header hidden
                    headerVisible = false;
                    break;
                case 1:
                    // header fully shown at the top
                    headerAdapter.configureHeader(headerView, groupPosition, childPosition, DEFAULT_ALPHA);
                    if (headerView.getTop() != 0) {
                        headerView.layout(0, 0, headerWidth, headerHeight);
                    }
                    headerVisible = true;
                    break;
                case 2:
                    // header pushed up by the next group
                    int groupShownTop = getChildAt(0).getBottom();
                    int heightPinnedHeader = headerView.getHeight();
                    int top = heightPinnedHeader;
                    int alpha = DEFAULT_ALPHA;
                    if (groupShownTop < heightPinnedHeader) {
                        top = groupShownTop - heightPinnedHeader;
                        alpha = (top + heightPinnedHeader) * DEFAULT_ALPHA / (heightPinnedHeader);
                    } else {
                        alpha = 255;
                        top = 0;
                    }

                    headerAdapter.configureHeader(headerView, groupPosition,
                            childPosition, alpha);

                    // The header is laid out again only when its top has changed, so unchanged
                    // scroll frames skip the layout.
                    if (headerView.getTop() != top) {
                        headerView
                                .layout(0, top, headerWidth, headerHeight + top);
                    }
                    headerVisible = true;
                    break;

            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The header is drawn after the rows so it lies on top of them, using the list's drawing
        // time.
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Each scroll repeats the header update for the new first visible item, keeping the header
        // in step between layouts.
        long packedPosition = this.getExpandableListPosition(firstVisibleItem);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);

        updateHeader(groupPosition, childPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setClickGroupItemListener(OnHeaderGroupClickListener listener) {
        this.clickGroupItemListener = listener;
    }

    public void setClickSettingLsn(OnSettingClickListener listener) {
        this.clickSettingListener = listener;
    }
}
