/*
 * Shows the session list filtered by typed text in a search layout, and passes row taps on to the
 * parent fragment. onAttach takes the three tap listeners from the parent fragment. onCreateView
 * then builds a SearchSessionListAdapter over the inherited sessionItems, connects text changes to
 * the adapter's search text and the adapter's result callbacks to a cover view, opens the keyboard
 * and calls registerListeners. Cancelling hides the keyboard and removes whatever fragment the
 * parent's child manager holds in fl_fragment_search_session.
 */
package com.lemon.faceu.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lemon.faceu.adapter.SearchSessionListAdapter;
import com.lemon.faceu.adapter.OnItemDoubleTapListener;
import com.lemon.faceu.adapter.OnItemLongPressListener;
import com.lemon.faceu.adapter.OnItemSingleTapListener;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.session.SessionItem;
import com.lemon.faceu.view.LayoutSearch;
import com.lemon.faceuoversea.R;

import java.util.List;

public class SessionSearchFragment extends SessionBaseFragment {

    final String TAG = "SessionSearchFragment";

    LayoutSearch searchLayout;
    EditText searchInput;

    ListView sessionListView;
    SearchSessionListAdapter searchAdapter;
    View coverView;

    //itemClickListener被add到adapter里面，命名直接取名为itemOnceClickListener更好理解吧
    OnItemSingleTapListener itemClickListener;
    OnItemDoubleTapListener itemDoubleTapListener;
    OnItemLongPressListener itemLongPressListener;

    public static interface CoverVisibilityListener {
        public void onCoverShow();

        public void onCoverHide();
    }

    /**
     * Given to the adapter as its result listener in onCreateView. Both callbacks ignore calls
     * made before coverView has been looked up.
     */
    public CoverVisibilityListener coverListener = new CoverVisibilityListener() {
        @Override
        public void onCoverShow() {
            if (coverView != null) {
                coverView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onCoverHide() {
            if (coverView != null) {
                coverView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onSessionListChanged(List<SessionItem> sessionList) {
        // The adapter exists only after onCreateView, so list changes that arrive earlier are
        // ignored here.
        if (searchAdapter != null) {
            searchAdapter.setItems(sessionList);
        }
    }

    @Override
    public void onSingleSessionUpdated(String talker) {
        if (searchAdapter != null) {
            searchAdapter.refreshItem(talker);
        }
    }

    @Override
    public void onRefreshList() {
        // Posted to the main looper so that callers on any thread can trigger it while
        // notifyDataSetChanged still runs on the UI thread.
        Handler t_handler = new Handler(Looper.getMainLooper());
        t_handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The object from getParentFragment() must implement all three tap interfaces. A missing one fails the
        // attach with a RuntimeException instead of failing at the first tap.
        try {
            // Casting a null parent does not throw, so if there is no parent fragment the three
            // listeners stay null without an error.
            itemClickListener = (OnItemSingleTapListener) SessionSearchFragment.this.getParentFragment();
            itemDoubleTapListener = (OnItemDoubleTapListener) SessionSearchFragment.this.getParentFragment();
            itemLongPressListener = (OnItemLongPressListener) SessionSearchFragment.this.getParentFragment();
        } catch (ClassCastException e) {
            throw new RuntimeException("SessionSearchFragment parent must implements necessary interface");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_searchsession, container, false);

        searchLayout = (LayoutSearch) view.findViewById(R.id.layoutsearch_fragsearchsession_search);
        // The text field is looked up inside searchLayout, not in the fragment's root view.
        searchInput = (EditText) searchLayout.findViewById(R.id.edittext_layout_search);

        sessionListView = (ListView) view.findViewById(R.id.listview_fragsearchsession_sessionlist);
        coverView = view.findViewById(R.id.view_fragsearchsession_cover);
        // The listeners set in onAttach are passed to the adapter here, because onAttach runs
        // before onCreateView.
        searchAdapter = new SearchSessionListAdapter(SessionSearchFragment.this.getActivity(), sessionItems, sessionListView);
        searchAdapter.setSingleTapListener(itemClickListener);
        searchAdapter.setDoubleTapListener(itemDoubleTapListener);
        searchAdapter.setLongPressListener(itemLongPressListener);
        searchAdapter.setResultListener(coverListener);
        sessionListView.setAdapter(searchAdapter);

        // Each text change goes through searchTextCallback into searchAdapter.setSearchText.
        searchLayout.setSearchCallBack(searchTextCallback);
        searchLayout.setCancelSearch(cancelSearchCallback);

        //界面迁移完成之后弹出键盘
        KeyboardUtils.showKeyboardDelayed(searchInput);

        // register listeners
        registerListeners();

        return view;
    }

    LayoutSearch.SearchTextListener searchTextCallback = new LayoutSearch.SearchTextListener() {
        @Override
        public void onSearchTextChanged(String searchText) {
            // The callback is registered only after searchAdapter is created, so the adapter is
            // not null here.
            searchAdapter.setSearchText(searchText);
        }
    };

    LayoutSearch.CancelSearchListener cancelSearchCallback = new LayoutSearch.CancelSearchListener() {
        @Override
        public void onCancelSearch() {
            // The keyboard is hidden before the fragment is removed, while searchLayout is still
            // attached.
            KeyboardUtils.hideKeyboardForView(SessionSearchFragment.this.getActivity(), searchLayout);

            // Requires a parent fragment; if there is none, getParentFragment returns null and
            // this line throws NullPointerException.
            FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();

            if (fragmentManager.findFragmentById(R.id.fl_fragment_search_session) != null) {

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragmentManager.findFragmentById(R.id.fl_fragment_search_session));
                // commit schedules the removal instead of running it at once.
                transaction.commit();
            } else {

                // Nothing is held in that container, so there is nothing to remove and the call
                // only logs.
                Logger.i(TAG, "SessionSearchFragment is null");
            }
        }
    };
}
