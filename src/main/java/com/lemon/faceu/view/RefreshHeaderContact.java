/*
 * Refresh header that inflates a layout holding a progress bar, an arrow image and a status label,
 * and switches between them with the refreshing flag. While refreshing it shows the spinner and a
 * "Refreshing..." label; otherwise it shows the arrow and a pull-down prompt. It reports 56dp as
 * its normal height and 111dp for both other heights. On every layout pass it pins the
 * rl_refreshing layout to the bottom centre of the header once the header is at least normal
 * height.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;

public class RefreshHeaderContact extends RefreshHeaderBase {

    final String TAG = "LayoutRefreshHeaderContact";

    static int[] headerColors = new int[]{
            R.color.app_blue,
            R.color.app_color,
            R.color.app_red_yellow,
            R.color.app_pink,
            R.color.app_yellow
    };

    static int instanceCount = 0;

    RelativeLayout refreshLayout;
    ProgressBar progressBar;
    ImageView arrowView;
    TextView statusText;

    public RefreshHeaderContact(Context context) {
        this(context, null);
    }

    public RefreshHeaderContact(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshHeaderContact(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The views must be looked up before the setRefreshing(false) call below, because the
        // override writes to them; calling it earlier would hit null fields.
        LayoutInflater.from(context).inflate(R.layout.layout_refresh_header_contact, this);
        refreshLayout = (RelativeLayout) findViewById(R.id.rl_refreshing);
        progressBar = (ProgressBar) findViewById(R.id.pb_refreshing);
        arrowView = (ImageView) findViewById(R.id.iv_refreshing);
        statusText = (TextView) findViewById(R.id.tv_refreshing);
        setRefreshing(false);
        Logger.d(TAG, "LayoutRefreshHeaderContact");
    }

    @Override
    public int getNormalHeight() {
        return CommonUtils.dpToPx(56.0f);
    }

    @Override
    public int getArriveHeight() {
        return CommonUtils.dpToPx(111.0f);
    }

    @Override
    public int getRefreshHeight() {
        return CommonUtils.dpToPx(111.0f);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            progressBar.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("刷新中...");
        } else {
            progressBar.setVisibility(View.GONE);
            arrowView.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("下拉刷新");
        }
        // The flag is stored through the base class only after the views match it.
        super.setRefreshing(refreshing);
    }

    @Override
    public boolean getRefreshing() {
        return super.getRefreshing();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        getArriveHeight();
        int normal = getNormalHeight();
        getRefreshHeight();
        int headerHeight = getMeasuredHeight();
        // Below normal height the block keeps the position RelativeLayout gave it; from normal
        // height on, its bottom edge follows the header's bottom edge.
        if (headerHeight >= normal) {
            int ivWidth = refreshLayout.getWidth();
            int ivHeight = refreshLayout.getHeight();
            // Horizontal centring is taken over 0..r, which equals the header width when its left
            // edge l is 0. With r = 1080 and ivWidth = 200, left is 440 and right is 640. With
            // headerHeight 300 and ivHeight 120, top is 180 and bottom is 300.
            int ivLeft = (r - ivWidth) / 2;
            int ivRight = r - (r - ivWidth) / 2;
            int ivTop = headerHeight - ivHeight;
            int ivBottom = headerHeight;
            refreshLayout.layout(ivLeft, ivTop, ivRight, ivBottom);
        }
    }
}
