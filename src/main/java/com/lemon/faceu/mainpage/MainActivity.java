/*
 * Hosts the main page: a ViewPager of three fragment pages from MainPagerAdapter, kept in step
 * with a ThreeTabLayout both ways. The pager's scrolling moves the tab bar, and tab taps move the
 * pager. initContent builds the pager only once an account is ready, then adds three EventPool
 * listeners and a permission-guarded broadcast receiver, which onDestroy drops again. Every launch
 * or new intent passes through handleStartUp, which picks the page and hands the rest to
 * MainPageNavigator. currentIndex is the state they share: onPageSelected writes it, and the index
 * query and the tab redraws read it.
 */
package com.lemon.faceu.mainpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lemon.faceu.adapter.MainPagerAdapter;
import com.lemon.faceu.common.advertisement.model.Play;
import com.lemon.faceu.common.events.ForceUpdateEvent;
import com.lemon.faceu.common.events.QueryMainActivityCurIndexEvent;
import com.lemon.faceu.common.events.SetUpThreeTabEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.fragment.SessionFragment;
import com.lemon.faceu.overseas.login.OSChooseEntryActivity;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.tab.ThreeTabLayout;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.forceupdate.ForceUpdateActivity;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;

/**
 * The launcher: the main page with its three tabs, chats (0), the camera (1, the first shown)
 * and contacts (2), under the three-tab bar. Extras page_index and activity_index choose the tab
 * and the page MainPageNavigator opens on top.
 */
public class MainActivity extends FuActivity implements MainPageCallback, MainPageDelegate,
        SessionFragment.SessionListener, ThreeTabLayout.TabActionListener {
    static final String TAG = "MainActivity";

    public static final int TAB_CHAT = 0;
    public static final int TAB_CAMERA = 1;
    public static final int TAB_CONTACTS = 2;

    ViewPager viewPager;
    MainPagerAdapter pagerAdapter;
    ThreeTabLayout tabLayout;
    /**
     * Mirrors the pager's selected page. It starts at the camera to match the page set in
     * initContent and is changed only in onPageSelected.
     */
    int currentIndex = TAB_CAMERA;
    Play tabController;

    /** With nobody signed in the main page asks for the sign-in entry (NeedLoginEvent). */
    @Override
    protected boolean isAccountRequired() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_main_page;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        if (!AppContext.getInstance().isAccountReady()) {
            // NeedLoginEvent has opened the sign-in entry and ended the process (AppCoreManager);
            // where the host keeps the process, the page ends here, before its pages need the account.
            finish();
            return;
        }
        viewPager = (ViewPager) contentContainer.findViewById(R.id.viewpager);
        tabLayout = (ThreeTabLayout) contentContainer.findViewById(R.id.ttl_main_page);
        tabLayout.setActionLsn(this);

        // With three pages, a limit of two keeps every page's fragment alive, so moving from chats
        // to contacts never destroys the far page.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager()) {
            // Holds the page last made visible. ViewPager calls setPrimaryItem on each layout
            // pass, so this is compared first to skip repeat calls for the same page.
            Object shownPage;

            /**
             * The page in view is on screen and visible, the one it replaces hidden.
             */
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object page) {
                super.setPrimaryItem(container, position, page);
                if (page == shownPage) {
                    return;
                }
                // Null only before the first page is shown. Every page must be a FuFragment, or
                // these casts throw ClassCastException.
                if (shownPage != null) {
                    ((FuFragment) shownPage).setInScreen(false);
                    ((FuFragment) shownPage).setFragmentInvisible();
                }
                ((FuFragment) page).setInScreen(true);
                ((FuFragment) page).setFragmentVisible();
                shownPage = page;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(TAB_CAMERA, false);

        // Each listener is removed in onDestroy under the same event name and the same instance.
        EventPool.getInstance().addListener("QueryMainActivityCurIndexEvent", queryIndexListener);
        EventPool.getInstance().addListener("SetUpThreeTabEvent", setUpTabListener);
        EventPool.getInstance().addListener("ForceUpdateEvent", forceUpdateListener);
        // Only senders holding the named permission can deliver this broadcast. It is registered
        // only on this path, after viewPager is set, and unregistering a receiver that was never
        // registered throws IllegalArgumentException; that is why onDestroy checks viewPager.
        registerReceiver(forceOfflineReceiver, new IntentFilter("com.lemon.faceu.action.force_offline"),
                "com.lemon.faceuoversea.permission.FORCE_OFFLINE", null);

        handleStartUp(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() in step with the latest launch.
        setIntent(intent);
        handleStartUp(intent);
    }

    @Override
    protected void onDestroy() {
        EventPool.getInstance().removeListener("QueryMainActivityCurIndexEvent", queryIndexListener);
        EventPool.getInstance().removeListener("SetUpThreeTabEvent", setUpTabListener);
        EventPool.getInstance().removeListener("ForceUpdateEvent", forceUpdateListener);
        if (null != viewPager) {
            // registered once the page was built
            unregisterReceiver(forceOfflineReceiver);
        }
        super.onDestroy();
    }

    /**
     * Defaults are the camera page, activity index 0 and no scroll, and the same defaults serve a
     * null intent; either scroll-to-top flag sets scrollToTop. For example, page_index 2 with
     * contact_list_scroll_to_top true and no activity_index gives (2, 0, true).
     */
    static MainPageNavigator.StartUpParams parseStartUp(Intent intent) {
        if (intent == null) {
            return new MainPageNavigator.StartUpParams(TAB_CAMERA, 0, false);
        }
        int index = intent.getIntExtra("page_index", TAB_CAMERA);
        boolean scrollToTop = intent.getBooleanExtra("session_list_scroll_to_top", false)
                || intent.getBooleanExtra("contact_list_scroll_to_top", false);
        return new MainPageNavigator.StartUpParams(index, intent.getIntExtra("activity_index", 0), scrollToTop);
    }

    void handleStartUp(Intent intent) {
        MainPageNavigator.StartUpParams params = parseStartUp(intent);
        Logger.i(TAG, "start up %s, launch case: %s", params.toString(),
                intent == null ? null : intent.getStringExtra("launch_case"));
        // An index outside 0 to 2, such as 5, is only logged and leaves the pager where it is, but
        // MainPageNavigator is still called with the activity index.
        if (params.index >= TAB_CHAT && params.index <= TAB_CONTACTS) {
            viewPager.setCurrentItem(params.index, false);
        }
        MainPageNavigator.navigate(this, params.activityIndex);
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Passes the drag fraction to the tab bar so its indicator follows the finger; halfway
            // from camera to contacts arrives as position 1 with offset 0.5.
            tabLayout.setCurrentTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
        }
    };

    /**
     * Logout, a forced offline (its reason under "mainactivity:kickoffreason") or a forced upgrade:
     * the account is cleared and the sign-in entry opens with the broadcast's extras.
     */
    BroadcastReceiver forceOfflineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing reason extra is stored as 0. NEW_TASK with CLEAR_TASK empties the task, so
            // back cannot return to this page.
            AppContext.getInstance().setTokenFrozenState(intent.getIntExtra("mainactivity:kickoffreason", 0));
            AppContext.getInstance().resetAccount();
            startActivity(new Intent(MainActivity.this, OSChooseEntryActivity.class).putExtras(intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    };

    /**
     * A forced update (power 1) of the global config opens the update screen, as the login pages do.
     */
    EventListener forceUpdateListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            final JSONObject update = ((ForceUpdateEvent) event).updateInfo;
            // Only a power that parses to exactly 1 opens the update screen; any other parsed
            // value is ignored.
            if (1 == StringUtils.parseInt(update.optString("power"))) {
                // The start is posted to the main thread, since the event may come from another
                // thread; update is final so the Runnable can read it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MainActivity.this, ForceUpdateActivity.class)
                                .putExtra("pic_url", update.optString("picurl"))
                                .putExtra("downloadurl", update.optString("downloadurl")));
                    }
                });
            }
            return false;
        }
    };

    /**
     * Answers the query by writing the current page into the event itself instead of returning it.
     */
    EventListener queryIndexListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            ((QueryMainActivityCurIndexEvent) event).currentIndex = currentIndex;
            return false;
        }
    };

    EventListener setUpTabListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            boolean enabled = ((SetUpThreeTabEvent) event).enabled;
            // One flag drives all three arguments, so the bar is never half enabled: true passes
            // (true, true, 1.0f) and false passes (false, false, 0.0f).
            tabLayout.setVisibleAndInteractive(enabled, enabled, enabled ? 1.0f : 0.0f);
            return false;
        }
    };

    @Override
    public void onChatTabSelected() {
        // Smooth scroll; the tab bar then follows through onPageScrolled and currentIndex through
        // onPageSelected.
        viewPager.setCurrentItem(TAB_CHAT);
    }

    @Override
    public void onCameraTabSelected() {
        viewPager.setCurrentItem(TAB_CAMERA);
    }

    @Override
    public void onContactsTabSelected() {
        viewPager.setCurrentItem(TAB_CONTACTS);
    }

    @Override
    public void onSessionResult() {
        Logger.i(TAG, "session result");
    }

    @Override
    public void showTabBadge(int nIndex) {
        // Both badge calls ignore the index and have the tab bar redraw its red points.
        tabLayout.refreshRedPoint();
    }

    @Override
    public void hideTabBadge(int nIndex) {
        tabLayout.refreshRedPoint();
    }

    @Override
    public void setTabIcon(int nIndex) {
        // Icon and title calls ignore the index and redraw the bar at the current page with no
        // scroll offset.
        tabLayout.setCurrentTab(currentIndex, 0);
    }

    @Override
    public void setTabTitle(int nIndex) {
        tabLayout.setCurrentTab(currentIndex, 0);
    }

    @Override
    public void refreshTabs() {
        tabLayout.refreshRedPoint();
    }

    @Override
    public Play getTabController() {
        return tabController;
    }
}
