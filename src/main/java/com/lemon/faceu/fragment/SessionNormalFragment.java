/*
 * Shows the session list as a pull-to-refresh list with a search header and an optional survey
 * banner, and passes row taps on to the parent fragment. onAttach casts the parent fragment to the
 * three tap listener types. onCreateView then builds the header, the SessionListAdapter over the
 * inherited sessionItems and the refresh wiring, and calls registerListeners. The session
 * callbacks push list changes into the adapter once it exists. A refresh publishes
 * CheckIMStatusEvent and closes after 2.5 seconds, and a finished slide for a talker opens
 * ChattingUI. Whether the banner shows depends on account settings 181, 182, 183 and 185, and a
 * static flag limits the show report to once per process.
 */
package com.lemon.faceu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceu.activity.WebViewActivity;
import com.lemon.faceu.adapter.SessionListAdapter;
import com.lemon.faceu.adapter.OnItemDoubleTapListener;
import com.lemon.faceu.adapter.OnItemLongPressListener;
import com.lemon.faceu.adapter.OnItemSingleTapListener;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.BannerShowTipsEvent;
import com.lemon.faceu.common.events.CheckIMStatusEvent;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.refreshablelistview.RefreshStateListener;
import com.lemon.faceu.refreshablelistview.RefreshableListViewSession;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.session.SessionItem;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.view.RefreshHeaderContact;
import com.lemon.faceuoversea.R;

import java.util.List;

public class SessionNormalFragment extends SessionBaseFragment {

    /**
     * Receives the header offset that refreshableHelper.onHeaderOffset forwards while the list is
     * pulled.
     */
    public interface ScrollCallback {
        void onScrollPosition(int scrollHeight);
    }

    /**
     * Called from headerClickListener when the search header is tapped, but only after the
     * sessions have loaded.
     */
    public interface SearchClickListener {
        void onSearchClicked();
    }

    final String TAG = "SessionNormalFragment";

    RefreshableListViewSession sessionListView;
    RelativeLayout searchHeader;
    SessionListAdapter sessionAdapter;

    OnItemSingleTapListener itemClickListener;
    OnItemDoubleTapListener itemDoubleTapListener;
    OnItemLongPressListener itemLongPressListener;
    /**
     * Bound to the main looper, so BannerImageCallback can post bitmap updates here from whatever
     * thread delivers them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // The survey banner show event is reported only once
    private static boolean surveyBannerShown = false;

    /**
     * The list view calls this once a slide gesture for a talker has finished. The adapter is
     * refreshed first, then the chat screen is opened for that talker.
     */
    RefreshableListViewSession.SlideFinishListener loadFinishListener = new RefreshableListViewSession.SlideFinishListener() {
        @Override
        public void onSlideFinished(String talkerId) {
            sessionAdapter.notifyDataSetChanged();
            // 启动chatting ui
            Intent t_intent = new Intent(SessionNormalFragment.this.getActivity(), ChattingUI.class);
            // ChattingUI receives the talker under the extra key "talkerId".
            t_intent.putExtra("talkerId", talkerId);
            startActivity(t_intent);
            // overridePendingTransition only applies to the transition of the activity just
            // started, so it has to follow startActivity directly.
            SessionNormalFragment.this.getActivity().overridePendingTransition(R.anim.anim_chatting_in, android.R.anim.fade_out);
        }
    };

    RefreshStateListener refreshableHelper = new RefreshStateListener() {
        @Override
        public void onRefreshStateChanged(View refreshView, int state) {

            // Only two states act: 1 (logged as NORMAL) clears the header's refreshing flag, and 4
            // (logged as REFRESHING) starts a refresh. States 2, 3, 5 and 6 are only logged. For
            // example, a pull that reaches state 4 and later returns to state 1 runs beginRefresh
            // and then stopRefresh.
            switch (state) {
                case 1:
                    Logger.i(TAG, "onRefreshStateChanged, NORMAL");
                    stopRefresh(refreshView);
                    break;
                case 2:
                    Logger.i(TAG, "onRefreshStateChanged, NOT_ARRIVE");
                    break;
                case 3:
                    Logger.i(TAG, "onRefreshStateChanged, ARRIVE");
                    break;
                case 4:
                    Logger.i(TAG, "onRefreshStateChanged, REFRESHING");
                    beginRefresh(refreshView);
                    break;
                case 5:
                    Logger.i(TAG, "onRefreshStateChanged, REFRESHING_NORMAL");
                    break;
                case 6:
                    Logger.i(TAG, "onRefreshStateChanged, REFRESHING_NOT_ARRIVED");
                    break;
            }
        }

        @Override
        public void onHeaderOffset(int headerOffset) {
            // Offsets are dropped until setScrollCallback has supplied a receiver.
            if (scrollCallback != null) {
                scrollCallback.onScrollPosition(headerOffset);
            }
        }
    };

    @Override
    public void onSessionListChanged(List<SessionItem> sessionList) {
        // The adapter exists only after onCreateView, so list changes that arrive earlier are
        // ignored here.
        if (sessionAdapter != null) {
            sessionAdapter.setItems(sessionList);
        }
    }

    @Override
    public void onSingleSessionUpdated(String talker) {
        if (sessionAdapter != null) {
            sessionAdapter.refreshItem(talker);
        }
    }

    @Override
    public void onRefreshList() {
        // Posting to the main looper lets callers on any thread trigger the refresh, because
        // notifyDataSetChanged has to run on the UI thread.
        Handler t_handler = new Handler(Looper.getMainLooper());
        t_handler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionAdapter != null) {
                    sessionAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The object from getParentFragment() must implement all three tap interfaces. If one is missing,
        // attaching fails at once rather than at the first tap.
        try {
            // Casting a null parent does not throw, so if there is no parent fragment all three
            // listeners stay null and no error is raised.
            itemClickListener = (OnItemSingleTapListener) SessionNormalFragment.this.getParentFragment();
            itemDoubleTapListener = (OnItemDoubleTapListener) SessionNormalFragment.this.getParentFragment();
            itemLongPressListener = (OnItemLongPressListener) SessionNormalFragment.this.getParentFragment();
        } catch (ClassCastException e) {
            throw new RuntimeException("SessionSearchFragment parent must implements necessary interface");
        }
    }

    void beginRefresh(View view) {

        // The view must be a RefreshHeaderContact, or the cast throws. The refreshing flag stops a
        // repeated REFRESHING state from publishing the event a second time before stopRefresh
        // clears it.
        if (!((RefreshHeaderContact) view).getRefreshing()) {
            ((RefreshHeaderContact) view).setRefreshing(true);
        } else {
            return;
        }

        //  publish接口
        CheckIMStatusEvent t_event = new CheckIMStatusEvent();
        // Publishing CheckIMStatusEvent is the only work this refresh starts; any reload happens
        // in whoever handles that event.
        EventPool.getInstance().publish(t_event);

        //加载session要异步去做，这里恢复refreshableView也要异步
        Handler t_handler = new Handler(Looper.getMainLooper());
        // The header closes after a fixed 2500 ms, whether or not the work started by the event
        // has finished.
        t_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sessionListView.onRefreshComplete();
            }
        }, 2500);
    }

    /**
     * Clearing the flag lets the next REFRESHING state run beginRefresh again.
     */
    void stopRefresh(View view) {
        ((RefreshHeaderContact) view).setRefreshing(false);
    }

    /**
     * Stays null until setScrollCallback is called.
     */
    ScrollCallback scrollCallback = null;

    void setScrollCallback(ScrollCallback callback) {
        this.scrollCallback = callback;
    }

    //// search session
    SearchClickListener searchClickCallback = null;

    void setSearchClickCallback(SearchClickListener listener) {
        this.searchClickCallback = listener;
    }

    /**
     * Does nothing before onCreateView has created the list view.
     */
    void scrollToTop() {
        if (sessionListView != null) {
            sessionListView.smoothScrollToPosition(0);
        }
    }

    /**
     * True only when the list view exists and reports its normal state.
     */
    boolean hasLoadedSessions() {
        return sessionListView != null && sessionListView.isNormalState();
    }

    View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Taps are ignored while no callback is set or while hasLoadedSessions is false.
            if (searchClickCallback != null && hasLoadedSessions()) {
                searchClickCallback.onSearchClicked();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_normalsession, container, false);

        // inflate header 1:search
        View headerView = inflater.inflate(R.layout.sessionlist_header, null);
        // The click listener is set on the whole inflated header, so a tap anywhere on it, not
        // only on searchHeader, goes to headerClickListener.
        searchHeader = (RelativeLayout) headerView.findViewById(R.id.rl_sessionlist_search);
        headerView.setOnClickListener(headerClickListener);
        setupBanner(headerView);

        sessionListView = (RefreshableListViewSession) view.findViewById(R.id.listview_fragsession_sessionlist);
        // The refresh helper is set before attachRefreshHeader, so the header's state changes
        // already have a receiver.
        sessionListView.setRefreshableHelper(refreshableHelper);
        sessionListView.attachRefreshHeader();

        // set adapter
        sessionListView.addHeaderView(headerView);
        sessionListView.setVerticalScrollBarEnabled(false);
        // The adapter works on the inherited sessionItems list and also gets the list view itself.
        sessionAdapter = new SessionListAdapter(SessionNormalFragment.this.getActivity(), sessionItems, sessionListView);
        // These listeners were set in onAttach, which runs before onCreateView, so they are ready
        // here.
        sessionAdapter.setSingleTapListener(itemClickListener);
        sessionAdapter.setDoubleTapListener(itemDoubleTapListener);
        sessionAdapter.setLongPressListener(itemLongPressListener);
        // Header views are added before setAdapter, because older Android ListView versions reject
        // addHeaderView once an adapter is set.
        sessionListView.setAdapter(sessionAdapter);
        sessionListView.setFinishListener(loadFinishListener);

        // register listeners
        registerListeners();

        return view;
    }

    private void setupBanner(View headerView) {
        // The default of -1 means that if setting 183 is missing, the id is invalid and no banner
        // is set up.
        final int bannerId = AppContext.getInstance().getAccount().getSettings().getInt(183, -1);
        Logger.d(TAG, "new bannerId = %d", bannerId);

        // Any id that is zero or below returns here, before the banner view is touched or the tips
        // setting is written.
        if (!isBannerIdValid(bannerId)) {
            return;
        }

        final String surveyBannerImage = AppContext.getInstance().getAccount().getSettings().getString(181);
        final String surveyBannerUrl = AppContext.getInstance().getAccount().getSettings().getString(182);

        ImageView surveyBannerImg = (ImageView) headerView.findViewById(R.id.iv_session_banner);

        // The image view is made visible only when both the image and the URL are non-empty.
        if (!TextUtils.isEmpty(surveyBannerImage) && !TextUtils.isEmpty(surveyBannerUrl))
            surveyBannerImg.setVisibility(View.VISIBLE);

        Logger.d(TAG, "publish banner event");

        // The event is published only while setting 185 is 0. Setting 185 is then set to 1
        // whatever the strings hold, so after one valid pass the event does not fire again while
        // the value stays 1.
        if (AppContext.getInstance().getAccount().getSettings().getInt(185, 0) == 0
                && !TextUtils.isEmpty(surveyBannerImage)
                && !TextUtils.isEmpty(surveyBannerUrl)) {
            BannerShowTipsEvent bannerShowTipsEvent = new BannerShowTipsEvent();
            EventPool.getInstance().publish(bannerShowTipsEvent);
        }

        // banner tips show only one time.
        AppContext.getInstance().getAccount().getSettings().setInt(185, 1);

        // The bitmap arrives in BannerImageCallback, which posts it to the main thread before it
        // is shown.
        ImageDownloader.getInstance().loadBitmap(surveyBannerImage, ImageOptions.getDefault(), new BannerImageCallback(surveyBannerImg));
        surveyBannerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens surveyBannerUrl in WebViewActivity, then reports the click event.
                WebViewActivity.launch(SessionNormalFragment.this.getActivity(), "", surveyBannerUrl);
                trackEvent("click_survey_banner_page");

                Logger.d(TAG, "surveyBannerImg = %s", surveyBannerImage);
                Logger.d(TAG, "surveyBannerUrl = %s", surveyBannerUrl);
            }
        });
    }

    /**
     * Only strictly positive ids count as valid.
     */
    private static boolean isBannerIdValid(int bannerId) {
        return bannerId > 0;
    }

    /**
     * Static, so it can be called without an instance. It reports the show event at most once per
     * process. An invalid id returns without setting the flag, so a later call checks the setting
     * again.
     */
    public static void markSurveyBannerShown() {
        if (surveyBannerShown)
            return;

        final int bannerId = AppContext.getInstance().getAccount().getSettings().getInt(183, -1);
        if (!isBannerIdValid(bannerId))
            return;

        surveyBannerShown = true;
        trackEvent("show_survey_banner_page");
    }

    private static void trackEvent(String event) {
        // Sends the single event name to both report types given.
        StatisticsManager.peekInstance().reportTo(event, ReportType.FACEU, ReportType.TOUTIAO);
    }

    /**
     * Keeps the target ImageView so the bitmap can be set on it once loading ends.
     */
    private class BannerImageCallback implements ImageLoader.BitmapListener {

        ImageView bannerView;

        BannerImageCallback(ImageView bannerView) {
            this.bannerView = bannerView;
        }

        @Override
        public void onBitmapLoaded(String originalUrl, final Bitmap bm) {
            // A null bitmap leaves the view as it was.
            if (bm == null)
                return;

            // setImageBitmap has to run on the UI thread, so the update is posted to mainHandler.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bannerView.setImageBitmap(bm);
                }
            });
        }
    }
}
