/*
 * A concrete refreshable list that supplies a RefreshHeaderContact as its pull-down header. The
 * shorter constructors pass a null attribute set and style 0 to the three-argument one.
 */
package com.lemon.faceu.refreshablelistview;

import android.content.Context;
import android.util.AttributeSet;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.view.RefreshHeaderBase;
import com.lemon.faceu.view.RefreshHeaderContact;

public class RefreshableListViewContact extends RefreshableListView {
    public RefreshableListViewContact(Context context) {
        this(context, null);
    }

    public RefreshableListViewContact(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshableListViewContact(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public RefreshHeaderBase getRefreshHeaderLayout() {
        // The header is built with the application context from AppContext, not the list's own
        // context.
        return new RefreshHeaderContact(AppContext.getInstance().getContext());
    }
}
