/*
 * Shows the full session list with its base adapter's behaviour and differs from it only by
 * returning the sessionlist_item_empty layout from getItemLayoutId.
 */
package com.lemon.faceu.adapter;

import android.app.Activity;
import android.widget.ListView;

import com.lemon.faceu.session.SessionItem;
import com.lemon.faceuoversea.R;

import java.util.List;

public class SessionListAdapter extends SessionListBaseAdapter {
    String TAG = "SessionListAdapter";

    public SessionListAdapter(Activity act, List<SessionItem> list, ListView lv) {
        super(act, list, lv);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.sessionlist_item_empty;
    }
}
