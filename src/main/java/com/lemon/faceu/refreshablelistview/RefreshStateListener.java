/*
 * Callback for pull-down header state changes and the header's visible bottom offset.
 */
package com.lemon.faceu.refreshablelistview;

import android.view.View;

public interface RefreshStateListener {
    void onRefreshStateChanged(View headerLayout, int state);
    void onHeaderOffset(int offset);
}
