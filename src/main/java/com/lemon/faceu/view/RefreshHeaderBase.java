/*
 * Abstract RelativeLayout base for a refresh header. Each subclass supplies three pixel heights
 * through the abstract getters, and this class stores a refreshing flag that subclasses extend by
 * overriding setRefreshing and calling through to it.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class RefreshHeaderBase extends RelativeLayout {

    final String TAG = "LayoutRefreshHeaderBase";

    /** 当被设置为"刷新"时此属性将被置为true，刷新完成后再设置为false **/
    private boolean refreshing = false;

    public abstract int getNormalHeight();

    public abstract int getArriveHeight();

    public abstract int getRefreshHeight();

    public RefreshHeaderBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean getRefreshing() {
        return refreshing;
    }
}
