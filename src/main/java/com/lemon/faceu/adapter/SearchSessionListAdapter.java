/*
 * Narrows the session list to entries matching a search text while keeping positions into the full
 * item list. setItems and setSearchText both rerun updateResults, which collects matching indexes
 * on the calling thread and then, through the inherited handler, swaps them in, redraws and tells
 * the listener to show or hide its cover. getCount and getItem read only the swapped-in positions.
 */
package com.lemon.faceu.adapter;

import android.app.Activity;
import android.widget.ListView;

import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.fragment.SessionSearchFragment;
import com.lemon.faceu.session.SessionItem;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.List;

public class SearchSessionListAdapter extends SessionListBaseAdapter {
    String TAG = "SearchSessionListAdapter";

    String searchText = "";
    /**
     * Holds indexes into items, not adapter positions; getItem maps through it.
     */
    List<Integer> resultPositions = new ArrayList<>();

    SessionSearchFragment.CoverVisibilityListener resultListener = null;
    public void setResultListener(SessionSearchFragment.CoverVisibilityListener listener)
    {
        resultListener = listener;
    }

    public SearchSessionListAdapter(Activity act, List<SessionItem> list, ListView lv) {
        super(act, list, lv);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.searchsessionlist_item_empty;
    }

    @Override
    public void setItems(List<SessionItem> items) {
        // A null list is ignored, and the previous items and results stay.
        if(items != null) {
            List<SessionItem> itemlist = new ArrayList<>();
            itemlist.addAll(items);
            this.items = itemlist;
            updateResults();
        }
    }

    public void setSearchText(String text) {

        searchText = text;
        updateResults();
    }

    void updateResults() {
        List<SessionItem> items_easy = new ArrayList<>();
        // Scans a copy, so the collected indexes refer to the list as it was when the scan began.
        items_easy.addAll(items);

        final List<Integer> reslist = new ArrayList<>();

        // With an empty search text no index is collected and the results become empty.
        if(StringUtils.isEmpty(searchText) == false) {
            for (int i = 0; i < items_easy.size(); ++i) {
                SessionItem item = items_easy.get(i);

                // Only session type 0 entries, whose target is a ContactsInfo, can match; type 1
                // and any other type never enter the results.
                if (item.sessionInfo.getSessionType() == 0) {
                    ContactsInfo contact = (ContactsInfo) item.target;
                    if ((item.target != null) &&
                            (contact.matchesKeyword(searchText))) {
                        reslist.add(i);
                    }
                } else if (item.sessionInfo.getSessionType() == 1) {

                }
            }
        }

        // The positions change together with the refresh posted through handler.
        Logger.d(TAG, "updateResultPos, mTalkerlist:%d, mSearchText:%s, mResultPos:%d", items.size(), searchText, reslist.size());

        handler.post(new Runnable() {
            @Override
            public void run() {
                resultPositions.clear();
                resultPositions.addAll(reslist);
                notifyDataSetChanged();
                // searchText is read when the task runs, so a later setSearchText call may already
                // have changed it.
                if(StringUtils.isEmpty(searchText)) {
                    if(resultListener != null) {
                        resultListener.onCoverHide();
                    }
                } else {
                    if(resultListener != null) {
                        resultListener.onCoverShow();
                    }
                }
            }
        });

    }

    @Override
    public int getCount() {
        // With matches there is one row per match, so three matches give 3; with none, one row
        // remains and getItem returns null for it.
        if((resultPositions != null) && (resultPositions.size() > 0)) {
            return resultPositions.size();
        } else {
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {
        if((resultPositions != null) && (resultPositions.size() > 0)) {
            // Adapter position 0 with resultPositions [4, 9] returns items.get(4).
            int pos = resultPositions.get(position);
            return items.get(pos);
        } else {
            return null;
        }
    }
}
