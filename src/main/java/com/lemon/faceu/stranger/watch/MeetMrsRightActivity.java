/*
 * Shows nearby strangers one at a time so the user can like or pass each one, using buttons or
 * swipes. initContent wires the views and calls setupRadar, which adds a radar fragment and starts
 * a location fetch. LocationResultListener then fills mQueue from per-sex JSON caches in the
 * account settings, fetches from the network when needed, and hands the queue either to the radar
 * or to showNext. The head of mQueue is the stranger on screen; showNext starts a background fetch
 * when few remain, and mAtomicSeq makes sure only the newest fetch's reply is applied. Dialog and
 * menu choices come back through onFragmentResult, keyed by request code.
 */
package com.lemon.faceu.stranger.watch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.activity.TipOffActivity;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.download.HttpSceneEditSexInfo;
import com.lemon.faceu.common.events.QueryMeetMrsRightActiveEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.data.LocationFetcher;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.stranger.helper.StrangerHelper;
import com.lemon.faceu.stranger.introduction.StrangerPairTipsActivity;
import com.lemon.faceu.stranger.misc.WatchSelfActivity;
import com.lemon.faceu.stranger.recordintro.RecordIntroduceActivity;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.video.WatchVideoBase;
import com.lemon.faceu.uimodule.view.GestureRelativeLayout;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class MeetMrsRightActivity extends WatchVideoBase implements RadarFragment.RadarFragmentListener, TraceFieldInterface {
    private static final String TAG = "MeetMrsRightActivity";
    /**
     * Milliseconds before mHideCoverImageTask hides the cover image, posted with each slip
     * animation. The cover is hidden after this delay whether or not the animation's end callback
     * has run, and that callback removes the pending task.
     */
    private static final int COVER_ANIM_DURATION = 700;
    /**
     * Request codes given to startFragment for dialogs and matched in onFragmentResult. Each must
     * stay distinct from the others and from the literal 260 used for the options menu.
     */
    private static final int REQUEST_CODE_RELOAD = 1;
    private static final int REQUEST_CODE_BOWER_INTRO = 256;
    private static final int REQUEST_CODE_FETCH_STRANGERS = 257;
    private static final int REQUEST_CODE_FETCH_LOCATION = 258;
    private static final int REQUEST_CODE_RECOVER_INTRO = 259;
    private static final int REQUEST_CODE_HIDE_INTRO = 265;
    private static final int REQUEST_CODE_SETTING_MENU = 1015;

    /**
     * Used as the request code for the alert shown when a like fails; onFragmentResult in this
     * class has no branch for 0.
     */
    private static final int RESULT_LIKE_FAILED = 0;

    /**
     * Strangers still to show, with index 0 the one on screen. Items leave only from the head, and
     * sortStrangerQueue reorders everything behind the head. LinkedList keeps remove(0) cheap.
     */
    List<Stranger> mQueue = new LinkedList<>();
    Handler mMainHandler;
    double mLatitude;
    double mLongitude;
    /**
     * Non-null while a list request is outstanding. showNext checks it so it won't start a second
     * prefetch, and both fetch callbacks clear it only when their sequence id is still current.
     */
    StrangerListRequest mFetchStrangerTask = null;

    /**
     * Incremented for every new list request and captured by its callback. A reply whose id no
     * longer equals the current value is dropped. For example, if requests 3 and then 4 are
     * started, a late reply for 3 finds 4 here and does nothing.
     */
    AtomicInteger mAtomicSeq = new AtomicInteger(0);

    /**
     * Holds 1, 2 or 3, refreshed from StrangerHelper on each location result. 1 and 2 select one
     * cache each, and 3 combines both caches.
     */
    int mTargetSex;

    RelativeLayout mTitleContainer;
    GestureRelativeLayout mLayoutContainer;
    FrameLayout mRadarContainer;
    RelativeLayout mStateContainer;
    RadarFragment mRadarFragment;

    Button mPassBtn;

    Button mILikeBtn;
    RelativeLayout mLayoutTitleMenu;

    RelativeLayout mRLDistanceCntn;
    TextView mDistanceTv;

    ProgressBar mLikeProgressBar;
    ImageView mIvCoverImage;
    ImageView mIvLayoutTitleMenuNew;


    /**
     * Item count of the latest list reply. It starts large so the end-of-data state can't appear
     * before the first reply. showNext treats an empty queue with a zero count as exhausted, and
     * stops prefetching once the count is zero.
     */
    int mRemainCount = 4096;

    ImageView mIvLikeAnim;

    Animation mAnimLeftSlip;

    ImageView mIvBottomShadow;
    ImageView mIvTopShadow;

    Animation mAnimRightSlip;

    /**
     * Both flags are reset together in removeRadarFragment.
     */
    boolean mIsDismissingRadar = false;
    /**
     * Set when setupRadar commits a new radar fragment. The commit runs asynchronously, so
     * findFragmentById can still return null right after it; this flag stops a second call from
     * adding another fragment.
     */
    boolean mHasAddedRadar = false;

    /**
     * Comes from the force_pull_strangers intent extra and is cleared on the first location
     * result, so a later setupRadar may use the cache again.
     */
    boolean mNeedForceUpdate = false;

    public MeetMrsRightActivity(){
        super(ImageOptions.getDefault());
    }


    @Override
    protected int getContentLayoutId(){
        return R.layout.activity_meet_mrs_right;
    }
    @Override
    protected void initContent(FrameLayout layoutRoot, Bundle savedInstanceState ){
        super.initContent(layoutRoot, savedInstanceState);
        adjustFakeStatusBar(layoutRoot);

        // Created on the thread running initContent, the UI thread. The fetch callbacks and the
        // event listener post through it so that mQueue and the views are changed only on that
        // thread.
        mMainHandler = new Handler();

        TitleBar titleBar = (TitleBar) layoutRoot.findViewById(R.id.title_bar);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // The title bar menu and the rl_layout_title_menu view open the same options menu, each
        // through its own listener instance.
        titleBar.setOnMenuClickListener(new MenuClickListener());


        mTitleContainer = (RelativeLayout) layoutRoot.findViewById(R.id.rl_title_container);
        mLayoutContainer = (GestureRelativeLayout) layoutRoot.findViewById(R.id.rl_meet_mrs_right_container);

        mRadarContainer = (FrameLayout) layoutRoot.findViewById(R.id.fl_radar_container);
        mPassBtn = (Button) layoutRoot.findViewById(R.id.btn_not_interest);
        mILikeBtn = (Button) layoutRoot.findViewById(R.id.btn_i_like);

        mDistanceTv = (TextView) layoutRoot.findViewById(R.id.tv_distance);
        mRLDistanceCntn = (RelativeLayout) layoutRoot.findViewById(R.id.rl_distance_ctn);

        mLikeProgressBar = (ProgressBar) layoutRoot.findViewById(R.id.pb_i_like_processing);
        mIvCoverImage = (ImageView) layoutRoot.findViewById(R.id.iv_anim_cover);

        mStateContainer = (RelativeLayout) layoutRoot.findViewById(R.id.rl_state_container) ;
        mLayoutTitleMenu = (RelativeLayout) layoutRoot.findViewById(R.id.rl_layout_title_menu);
        mIvLayoutTitleMenuNew = (ImageView) layoutRoot.findViewById(R.id.imageview_layout_title_menu_new);
        mIvBottomShadow = (ImageView) layoutRoot.findViewById(R.id.iv_shadow);
        mIvTopShadow = (ImageView) layoutRoot.findViewById(R.id.iv_top_shadow);
        mIvLikeAnim = (ImageView) layoutRoot.findViewById(R.id.iv_i_like_anim);


        // Shows the "new" marker on the menu until MenuClickListener writes 1 to settings slot 91,
        // which happens the first time the menu is opened.
        if(AppContext.getInstance().getAccount().getSettings().getInt(91, 0) == 0){
            mIvLayoutTitleMenuNew.setVisibility(View.VISIBLE);
        }else{
            mIvLayoutTitleMenuNew.setVisibility(View.GONE);
        }

        // Read before setupRadar starts the location fetch, because the location callback checks
        // this flag.
        mNeedForceUpdate = getIntent().getBooleanExtra("force_pull_strangers", false);


        mPassBtn.setOnClickListener(new PassClickListener());
        mILikeBtn.setOnClickListener(new LikeClickListener());
        mLayoutTitleMenu.setOnClickListener(new MenuClickListener());

        // Both slip animations share mCoverAnimListener, which shows the cover image at start and
        // hides it at the end.
        mAnimLeftSlip = AnimationUtils.loadAnimation(this, R.anim.anim_left_slip);
        mAnimLeftSlip.setAnimationListener(mCoverAnimListener);

        mAnimRightSlip = AnimationUtils.loadAnimation(this, R.anim.anim_right_slip);
        mAnimRightSlip.setAnimationListener(mCoverAnimListener);

        mLayoutContainer.setOnGestureEventListener(mGestureEventListener);
        // Removed again in onDestroy. The listener refers to this activity, so it must not outlive
        // it.
        EventPool.getInstance().addListener("QueryMeetMrsRightActiveEvent", mActiveEventListener);

        // Must run after every view lookup above, because it hides controls and starts the
        // location fetch whose callback uses them.
        setupRadar();


    }

    /**
     * Called through RadarFragmentListener. It fades the radar out and the card layout in; only
     * when the fade-in ends does RadarAnimationListener remove the radar and show the first
     * stranger.
     */
    @Override
    public void onAnimationFinished(){
        mRadarContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout));
        Animation animFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        animFadeIn.setAnimationListener(new RadarAnimationListener() );
        mLayoutContainer.startAnimation(animFadeIn);
    }

    class RadarAnimationListener implements Animation.AnimationListener{
        @Override
        public void onAnimationStart(Animation animation) {
        }

        /**
         * Hides the radar and title only after the fade-in, so the two layers cross-fade.
         * removeRadarFragment runs before showNext so that mRadarFragment is null from then on,
         * which makes the tip-off menu item available.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            mRadarContainer.setVisibility(View.GONE);
            mTitleContainer.setVisibility(View.GONE);

            removeRadarFragment();
            showNext();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Detaches the radar unless the page is already destroyed. commitAllowingStateLoss avoids the
     * exception a plain commit throws after the activity state is saved. The fields are reset in
     * every case, so the next setupRadar adds a fresh fragment.
     */
    void removeRadarFragment(){
        if(mRadarFragment != null){
            if(!isPageDestroyed()){
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(mRadarFragment);
                transaction.commitAllowingStateLoss();
            }
        }
        mRadarFragment = null;

        mHasAddedRadar = false;
        mIsDismissingRadar = false;
    }

    /**
     * Reuses a radar already in the container, as after recreation, or adds a new one. It then
     * starts a location fetch on every call, and that fetch's callback reloads mQueue. Runs at
     * start and after each target-sex change in the menu. If the container holds some other
     * fragment, or an added radar isn't attached yet, neither branch runs and mRadarFragment keeps
     * its value.
     */
    void setupRadar() {
        clearPopups();

        hideControls();
        hideStateContainer();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_radar_container);

        if(fragment != null && fragment instanceof RadarFragment){
            mRadarFragment = (RadarFragment) fragment;
        }else if(fragment == null && !mHasAddedRadar){
            mRadarFragment = new RadarFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_radar_container, mRadarFragment);
            transaction.commit();
            mHasAddedRadar = true;

            mRadarContainer.setVisibility(View.VISIBLE);
            mTitleContainer.setVisibility(View.VISIBLE);
            setStatusBarVisible();
        }

        // The location callback decides between cached data and a network fetch, so every radar
        // setup ends with a reload of the queue.
        new LocationFetcher(new LocationResultListener()).start();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
    }

    @Override
    protected void onTitleBackClick(){

        finish();
    }


    /**
     * Only pauses playback; it runs before any state change that covers the card.
     */
    void clearPopups(){
        pausePlayback();
    }
    /**
     * Hides every card control, the like progress bar included. showNext shows all of them again
     * except the progress bar.
     */
    void hideControls(){
        mIvBottomShadow.setVisibility(View.GONE);
        mIvTopShadow.setVisibility(View.GONE);
        mILikeBtn.setVisibility(View.GONE);
        mPassBtn.setVisibility(View.GONE);
        mLikeProgressBar.setVisibility(View.GONE);
        mLayoutTitleMenu.setVisibility(View.GONE);

    }
    void hideStateContainer(){
        mStateContainer.setVisibility(View.GONE);
    }

    /**
     * Used when the queue runs dry while more data may exist, and on retry after a failed load.
     * Mode 2 makes the callback dismiss this loading view and call showNext if the queue was
     * empty.
     */
    void startLoading(){
        clearPopups();
        hideControls();
        showLoading(false);

        // 发起后台请求
        mFetchStrangerTask = new StrangerListRequest(mTargetSex, mLatitude, mLongitude,0, new StrangerFetchCallback(mTargetSex, 2, mAtomicSeq.incrementAndGet()));
        mFetchStrangerTask.start();



        // 显示加载数据
        mStateContainer.removeAllViews();
        // Replaces whatever state view was showing, such as the no-more-data layout, with the
        // loading layout.
        LayoutInflater.from(mStateContainer.getContext()).inflate(R.layout.layout_stranger_load_data, mStateContainer);
        mStateContainer.setVisibility(View.VISIBLE);
        mTitleContainer.setVisibility(View.VISIBLE);
        setStatusBarVisible();
    }
    /**
     * Picks one of three states. End of data is an empty queue and a zero count from the last
     * reply; reload is an empty queue while more may exist; otherwise the head is shown. For the
     * head it may prefetch, fills the distance text, shows the controls and media, saves the queue
     * to cache and preloads the next picture. Example: two queued, no task running, mRemainCount
     * 5, so a mode 1 fetch starts while the head is displayed.
     */
    void showNext(){
        boolean isEnd = false;
        if(mQueue.size() == 0 && mRemainCount == 0)
            isEnd = true;

        // Saving the empty queue writes empty lists into the cache for this target sex, so the
        // next location result finds no cache and fetches from the network.
        if(isEnd){
            // 保存缓存
            saveCacheBySex(mTargetSex, mQueue);

            // 显示所有数据已经浏览完毕
            mStateContainer.removeAllViews();
            View view = LayoutInflater.from(mStateContainer.getContext()).inflate(R.layout.layout_stranger_no_more_data, mStateContainer);
            mStateContainer.setVisibility(View.VISIBLE);
            mTitleContainer.setVisibility(View.VISIBLE);
            setStatusBarVisible();

            Button goBackBtn = (Button) view.findViewById(R.id.btn_go_back);
            goBackBtn.setOnClickListener(new GoBackClickListener());
        }else{
            if(mQueue.size() == 0){
                Logger.i(TAG, "no more strangers");
                startLoading();
                return;
            } else{
                // Starts a silent mode 1 fetch (no radar, no loading view, errors only logged)
                // once two or fewer remain. It is skipped while a fetch is running or after a
                // reply with no items.
                if(mQueue.size() <= 2 && mFetchStrangerTask == null && mRemainCount > 0){
                    Logger.i(TAG, "get stranger when queue size = 2");
                    mFetchStrangerTask = new StrangerListRequest(mTargetSex, mLatitude, mLongitude,0, new StrangerFetchCallback(mTargetSex, 1, mAtomicSeq.incrementAndGet()));
                    mFetchStrangerTask.start();

                }
                Stranger stranger = mQueue.get(0);
                //计算距离并显示
                double distance = StringUtils.calcDistance(mLatitude, mLongitude, stranger.latitude, stranger.longitude);
                // Nulls become empty strings, so a stranger with neither city nor region gives an
                // empty region, and formatDistance then uses its generic prefix.
                String region = joinRegion(stranger.city, stranger.region);
                mDistanceTv.setText(formatDistance(distance, region));

                // 显示控件
                mILikeBtn.setVisibility(View.VISIBLE);
                mPassBtn.setVisibility(View.VISIBLE);
                mLayoutTitleMenu.setVisibility(View.VISIBLE);
                mIvBottomShadow.setVisibility(View.VISIBLE);
                mIvTopShadow.setVisibility(View.VISIBLE);
                // 显示图片
                setMediaUrls(stranger.picUrl, stranger.videoUrl);
                Logger.d(TAG, "show uid: %s, picUrl: %s, videoUrl: %s", stranger.uid, stranger.picUrl, stranger.videoUrl);

                // Saving after every advance keeps the cache in step with the queue, head
                // included, so a return visit shows the same stranger first.
                saveCacheBySex(mTargetSex, mQueue);

                preloadNextImage();
            }
        }
    }


    /**
     * Requests the second entry's picture ahead of time, so it is being fetched before the user
     * moves on. The listener only logs, and the bitmap is not used here.
     */
    void preloadNextImage(){
        if(mQueue.size() >= 2){
            final Stranger stranger = mQueue.get(1);
            Logger.i(TAG, "load next image, url:%s, uid:%s", stranger.picUrl, stranger.uid);

            ImageDownloader.getInstance().loadBitmap(stranger.picUrl, ImageOptions.getDefault(), new ImageLoader.BitmapListener() {
                @Override
                public void onBitmapLoaded(String s, Bitmap bitmap) {
                    Logger.d(TAG, "pre load finish");
                }
            });
        }

    }

    String joinRegion(String city, String region){
        String _city = city == null ? "" : city;
        String _region = region == null ? "" : region;
        return _city + _region;
    }


    /**
     * Turns meters into kilometers with one decimal and appends them to the region, or to a fixed
     * prefix when there is no region.
     */
    String formatDistance(double meter, String regionToShow){


        double distance = meter / 1000.0;
        // Clamps small values so nearby users never read 0.0: 37 m gives 0.037, which is raised to
        // 0.1 and shows as "0.1Km", while 2500 m shows as "2.5Km".
        distance = distance < 0.1 ? 0.1 : distance;
        // A fixed locale keeps '.' as the decimal separator whatever the device language is.
        String strDistance = String.format(Locale.CHINESE, "%.1fKm", distance);
        String showStr;
        if(StringUtils.isEmpty(regionToShow))
            showStr = "距离你 " + strDistance;
        else
            showStr = regionToShow + " " + strDistance;


        return showStr;
    }


    @NBSInstrumented
    class PassClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            dislikeCurrent();
            NBSEventTraceEngine.onClickEventExit();
        }
    }


    /**
     * Swaps the pass button to its pressed drawable while the dislike animation runs, then back to
     * its selector. mLikeAnimListener below does the same for the like button.
     */
    Animation.AnimationListener mPassAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mPassBtn.setBackgroundResource(R.drawable.ic_pass_press);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mPassBtn.setBackgroundResource(R.drawable.strangers_pass_selector);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
    Animation.AnimationListener mLikeAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mILikeBtn.setBackgroundResource(R.drawable.ic_like_press);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mILikeBtn.setBackgroundResource(R.drawable.strangers_like_selector);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * The cover image holds a snapshot of the outgoing card while it slides away. Its end also
     * cancels the delayed mHideCoverImageTask, since the cover is already hidden.
     */
    Animation.AnimationListener mCoverAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mIvCoverImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIvCoverImage.setVisibility(View.GONE);
            mMainHandler.removeCallbacks(mHideCoverImageTask);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    Animation.AnimationListener mLikePopupAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mIvLikeAnim.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIvLikeAnim.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Posted COVER_ANIM_DURATION after each slip and removed by the cover animation's end and in
     * onDestroy. It hides the cover if the animation hasn't already done so.
     */
    Runnable mHideCoverImageTask = new Runnable() {
        @Override
        public void run() {
            if (mIvCoverImage != null) {
                mIvCoverImage.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Swiping left passes and swiping right likes, taking the same paths as the two buttons;
     * swiping down and tapping do nothing.
     */
    GestureRelativeLayout.GestureListener mGestureEventListener = new GestureRelativeLayout.GestureListener() {
        @Override
        public void onSwipeLeft() {
            dislikeCurrent();
        }

        @Override
        public void onSwipeRight() {
            likeCurrent();
        }

        @Override
        public void onSwipeDown() {
        }

        @Override
        public void onClick() {
        }
    };


    /**
     * Handles QueryMeetMrsRightActiveEvent from the event pool. It sets hasRight on the calling
     * thread before returning, then opens StrangerPairTipsActivity on the main thread with fields
     * copied from the event.
     */
    EventListener mActiveEventListener = new EventListener() {
        @Override
        public boolean onEvent(final BaseEvent event) {
            final QueryMeetMrsRightActiveEvent activeEvent = (QueryMeetMrsRightActiveEvent) event;

            activeEvent.hasRight = true;

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MeetMrsRightActivity.this , StrangerPairTipsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("nickname", activeEvent.rightId);
                    bundle.putString("uid", activeEvent.userId);
                    bundle.putString("faceuId", activeEvent.activeName);
                    bundle.putString("pic_url", activeEvent.activeId);
                    intent.putExtras(bundle);
                    MeetMrsRightActivity.this.startActivity(intent);
                }
            });

            return false;
        }
    };
    /**
     * Handles the reply to one StrangerListRequest. Both callbacks hop to the main handler, then
     * drop the result unless mRequestId still equals mAtomicSeq, so replies to superseded requests
     * never touch the queue or views.
     */
    class StrangerFetchCallback implements StrangerListRequest.StrangerListCallback {
        long mRequestId;
        int fetchMode;
        //0，获取新陌生人，显示雷达
        //1，获取新陌生人，不显示雷达
        //2，获取新陌生人，显示加载loading

        public StrangerFetchCallback(int targetSex, int fetchMode, long seq){
            this.fetchMode = fetchMode;
            mRequestId = seq;
        }

        /**
         * Mode 1 failures are only logged. mFetchStrangerTask is left null, so a later showNext
         * with two or fewer left tries again. Modes 0 and 2 show a retry dialog whose OK result
         * restarts the same mode, through REQUEST_CODE_FETCH_STRANGERS or REQUEST_CODE_RELOAD.
         */
        @Override
        public void onError() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAtomicSeq.get() == mRequestId) {
                        mFetchStrangerTask = null;

                        Logger.e(TAG, "get strangers failed");
                        if (1 == fetchMode) {
                            Logger.e(TAG, "auto load failed");
                        } else {
                            if (fetchMode == 0) {
                                AlertDialogParams params = new AlertDialogParams();
                                params.setContent(getString(R.string.str_network_failed));
                                params.setPositiveText(getString(R.string.str_retry));
                                params.setNegativeText(getString(R.string.str_cancel));
                                startFragment(REQUEST_CODE_FETCH_STRANGERS, params);
                            } else if (2 == fetchMode) {
                                showLoading(false);
                                AlertDialogParams params = new AlertDialogParams();
                                params.setContent(getString(R.string.str_network_failed));
                                params.setPositiveText(getString(R.string.str_retry));
                                params.setNegativeText(getString(R.string.str_cancel));
                                startFragment(REQUEST_CODE_RELOAD, params);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onLoaded(final List<Stranger> strangerList) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAtomicSeq.get() == mRequestId) {
                        updateLastFetchTime();

                        Logger.i(TAG, "get stranger succ, itemlist:" + strangerList.size());

                        mRemainCount = strangerList.size();
                        int queueCntBeforeAdd = mQueue.size();
                        mQueue.addAll(strangerList);
                        sortStrangerQueue();

                        mFetchStrangerTask = null;

                        // Mode 2 calls showNext only if the queue was empty before, because
                        // otherwise a stranger is already on screen. Mode 0 passes just the newly
                        // received list to the radar, if one exists.
                        if (2 == fetchMode) {
                            showLoading(false);
                            mStateContainer.setVisibility(View.GONE);
                            mTitleContainer.setVisibility(View.GONE);
                            if (queueCntBeforeAdd == 0)
                                showNext();
                        } else if (fetchMode == 0 && mRadarFragment != null) {
                            mRadarFragment.onStrangersLoaded(strangerList);
                        }
                    }
                }
            });
        }
    };

    @NBSInstrumented
    class LikeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            likeCurrent();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    @NBSInstrumented
    class GoBackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            StatisticsManager.peekInstance().reportTo("click_btn_back_without_stranger");
            finish();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Moves past the head without any server call: it reports the action, animates the pass
     * button, slides a snapshot of the card to the left, clears the media, drops the head and
     * shows the next. Does nothing on an empty queue.
     */
    void dislikeCurrent(){
        if(mQueue.size() == 0)
            return;
        StatisticsManager.peekInstance().reportTo("stranger_click_notinterest");
        Animation animPass = AnimationUtils.loadAnimation(this, R.anim.anim_dislike);
        animPass.setAnimationListener(mPassAnimListener);
        mPassBtn.clearAnimation();
        mPassBtn.startAnimation(animPass);

        // The cover is set to GONE before its animation restarts; mCoverAnimListener's
        // onAnimationStart then shows it with the new bitmap.
        mIvCoverImage.setVisibility(View.GONE);
        mIvCoverImage.setImageBitmap(getCoverBitmap());
        mIvCoverImage.clearAnimation();
        mIvCoverImage.startAnimation(mAnimLeftSlip);

        mMainHandler.postDelayed(mHideCoverImageTask, COVER_ANIM_DURATION);

        // The snapshot is taken before the player is released and the media cleared.
        releasePlayer();
        setMediaUrls(null, null);

        mQueue.remove(0);

        showNext();
    }

    /**
     * Returns at once on an empty queue, or while a like is in flight (shown by the visible
     * progress bar), so repeated taps or swipes can't send a second like. A dialog is shown
     * instead of sending when the user has no intro, or when the intro status is 2.
     */
    void likeCurrent(){
        if(mQueue.size() == 0 || mLikeProgressBar.getVisibility() == View.VISIBLE)
            return;
        StatisticsManager.peekInstance().reportTo("stranger_click_like");

        // An intro counts as present when either the intro picture URL or settings slot 55 is
        // non-empty; with neither set, the dialog offers to record one.
        if(StringUtils.isEmpty(AppContext.getInstance().getAccount().getIntroPicUrl())
                && StringUtils.isEmpty(AppContext.getInstance().getAccount().getSettings().getString(55))) {

            AlertDialogParams params = new AlertDialogParams();
            params.setContent(getString(R.string.str_stranger_record_intro_video));
            params.setNegativeText(getString(R.string.str_cancel));
            params.setPositiveText(getString(R.string.str_ok));
            startFragment(REQUEST_CODE_BOWER_INTRO, params);
            return;
        }else if(2 == AppContext.getInstance().getAccount().getIntroStatus()){
            AlertDialogParams params = new AlertDialogParams();
            params.setContent(getString(R.string.str_stranger_need_cancel_hide_intro));
            params.setNegativeText(getString(R.string.str_cancel));
            params.setPositiveText(getString(R.string.str_ok));
            startFragment(REQUEST_CODE_RECOVER_INTRO, params);
            return;
        }

        // Only the like request is sent here, with the button swapped for the progress bar. The
        // queue advances in LikeResultCallback and only on success.
        final Stranger stranger = mQueue.get(0);
        mILikeBtn.setVisibility(View.GONE);
        mLikeProgressBar.setVisibility(View.VISIBLE);
        new StrangerActionRequest(stranger.uid, new LikeResultCallback()).start();
    }

    /**
     * Puts the like button back in place of the progress bar whatever the outcome. On failure it
     * shows an alert and leaves the queue unchanged, so the same stranger can be liked again.
     */
    class LikeResultCallback implements StrangerActionRequest.StrangerActionCallback {
        @Override
        public void onResult(final String uid, boolean success) {
            mLikeProgressBar.setVisibility(View.GONE);
            mILikeBtn.setVisibility(View.VISIBLE);

            if (success) {
                Animation animLike = AnimationUtils.loadAnimation(MeetMrsRightActivity.this, R.anim.anim_like_shake);
                animLike.setAnimationListener(mLikeAnimListener);
                mILikeBtn.clearAnimation();
                mILikeBtn.startAnimation(animLike);

                Animation animLikePopup = AnimationUtils.loadAnimation(MeetMrsRightActivity.this, R.anim.anim_like_popup);
                animLikePopup.setAnimationListener(
                        mLikePopupAnimListener
                );
                mIvLikeAnim.clearAnimation();
                mIvLikeAnim.startAnimation(animLikePopup);

                mIvCoverImage.setVisibility(View.GONE);
                mIvCoverImage.setImageBitmap(getCoverBitmap());
                mIvCoverImage.clearAnimation();
                mIvCoverImage.startAnimation(mAnimRightSlip);

                mMainHandler.postDelayed(mHideCoverImageTask, COVER_ANIM_DURATION);

                releasePlayer();
                setMediaUrls(null, null);

                // The head may have changed while the request was pending, so it is removed only
                // if it is still the liked stranger.
                if(mQueue.size() > 0 && uid != null && uid.equals(mQueue.get(0).uid))
                    mQueue.remove(0);

                // Runs even when the head wasn't removed. For example, if stranger A was passed
                // while A's like was pending, B is now the head, stays in the queue and is
                // redisplayed.
                showNext();
            } else {
                // Uses RESULT_LIKE_FAILED as the request code for this alert.
                AlertDialogParams params = new AlertDialogParams();
                params.setContent(MeetMrsRightActivity.this.getString(R.string.str_network_failed));
                params.setPositiveText(getString(R.string.str_ok));
                params.setNegativeText(getString(R.string.str_cancel));
                MeetMrsRightActivity.this.startFragment(RESULT_LIKE_FAILED, params);
                return;
            }

        }
    }

    /**
     * Routes dialog and menu results by request code. Every branch acts only on RESULT_OK, so a
     * cancel does nothing here beyond the base class.
     */
    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle args){
        super.onFragmentResult(requestCode, resultCode, args);
        Bundle introBundle;
        if(REQUEST_CODE_BOWER_INTRO == requestCode && Activity.RESULT_OK == resultCode){
            introBundle = new Bundle();
            introBundle.putInt("record_intro_from", 1);
            Intent intent = new Intent(MeetMrsRightActivity.this, RecordIntroduceActivity.class);
            intent.putExtras(introBundle);
            startActivity(intent);
        }else if(REQUEST_CODE_RELOAD == requestCode && Activity.RESULT_OK == resultCode){
            startLoading();
        }else if(REQUEST_CODE_FETCH_STRANGERS == requestCode && Activity.RESULT_OK == resultCode){
            mFetchStrangerTask = new StrangerListRequest(mTargetSex, mLatitude, mLongitude,0, new StrangerFetchCallback(mTargetSex, 0, mAtomicSeq.incrementAndGet()));
            mFetchStrangerTask.start();
        }else if(REQUEST_CODE_FETCH_LOCATION == requestCode && Activity.RESULT_OK == resultCode){
            new LocationFetcher(new LocationResultListener()).start();
        }else if(REQUEST_CODE_RECOVER_INTRO == requestCode && Activity.RESULT_OK == resultCode){

            // Sends status 0 to undo hiding. StatusRequestCallback(0) stores the new status
            // locally only after the server accepts it.
            Map<String, Object> params = new HashMap<>();
            params.put("uid", AppContext.getInstance().getAccount().getUid());
            params.put("token", AppContext.getInstance().getAccount().getToken());
            params.put("status", String.valueOf(0));
            HttpRequest statusRequest = new HttpRequest(ApiUrls.setUserInfoUrl, params, Looper.getMainLooper());
            AppContext.getInstance().getHttpManager().send(statusRequest, new StatusRequestCallback(0));

        }else if(REQUEST_CODE_HIDE_INTRO == requestCode && Activity.RESULT_OK == resultCode){

            Map<String, Object> params = new HashMap<>();
            params.put("uid", AppContext.getInstance().getAccount().getUid());
            params.put("token", AppContext.getInstance().getAccount().getToken());
            params.put("status", String.valueOf(2));
            HttpRequest hideRequest = new HttpRequest(ApiUrls.setUserInfoUrl, params, Looper.getMainLooper());
            AppContext.getInstance().getHttpManager().send(hideRequest, new StatusRequestCallback(2));
            // A long tip is shown while the request runs; both StatusRequestCallback paths then
            // call showTips with a 2000 duration.
            showTips("", -1, 3600000, -1);

        }else if(REQUEST_CODE_SETTING_MENU == requestCode && Activity.RESULT_OK == resultCode){
            // 1016 and 1017 come from the sex dialog built in handleSettingMenu and send sex 1 or
            // 2. Any edit already running is cancelled first, so one edit runs at a time.
            switch(args.getInt("menufragment:result")){
                case 1016:
                    if(sexEditTask != null)
                        sexEditTask.cancel();
                    sexEditTask = new HttpSceneEditSexInfo(1, sexEditCallback);
                    sexEditTask.start();
                    break;
                case 1017:
                    if(sexEditTask != null)
                        sexEditTask.cancel();
                    sexEditTask = new HttpSceneEditSexInfo(2, sexEditCallback);
                    sexEditTask.start();
                    break;

                default:
                    break;
            }
        }else if(260 == requestCode && Activity.RESULT_OK == resultCode){
            switch (args.getInt("menufragment:result")) {
                case 261: {
                    Map<String, String> categories = new HashMap<>();
                    categories.put("action", "look_over_male");
                    StatisticsManager.peekInstance().reportTo("stranger_click_menu", categories, 1);
                    // Saving the target sex and calling setupRadar restarts the flow, with a radar
                    // and a fresh location fetch whose callback reloads mQueue.
                    saveTargetSex(1);
                    setupRadar();
                    break;
                }
                    case 262:{
                        Map<String, String> categories = new HashMap<>();
                        categories.put("action", "look_over_female");
                        StatisticsManager.peekInstance().reportTo("stranger_click_menu", categories, 1);

                        saveTargetSex(2);
                        setupRadar();
                        break;
                    }
                case 263:{
                    Map<String, String> categories = new HashMap<>();
                    categories.put("action", "look_over_all");
                    StatisticsManager.peekInstance().reportTo("stranger_click_menu", categories, 1);

                    saveTargetSex(3);
                    setupRadar();
                    break;
                }

                // Tip-off applies only on the card view (no radar) with a head present, the same
                // condition MenuClickListener uses to add item 264.
                case 264:
                    if(mRadarFragment != null || mQueue.size() == 0) {
                    }else{
                        Map<String, String> categories = new HashMap<>();
                        categories.put("action", "tip_off");
                        StatisticsManager.peekInstance().reportTo("stranger_click_menu", categories, 1);

                        final Stranger stranger = mQueue.get(0);

                        Intent intent = new Intent(MeetMrsRightActivity.this, TipOffActivity.class);
                        Bundle extra = new Bundle();
                        extra.putString("uid", stranger.uid);
                        extra.putString("introPicUrl", stranger.picUrl);
                        extra.putString("introVideoUrl", stranger.videoUrl);
                        intent.putExtras(extra);
                        startActivity(intent);

                        StatisticsManager.peekInstance().reportTo("stranger_click_tipoff");

                    }
                    break;

                default:
                    handleSettingMenu(args.getInt("menufragment:result"));
                    break;
            }
        }
    }



    @Override
    protected boolean needsNotifications(){
        return false;
    }

    /**
     * For sex 1 or 2 the list is stored as it is. Any other value, such as 3, splits the list by
     * each stranger's sex field and drops entries that are neither 1 nor 2; it reports success
     * only if both writes succeed. Example: [1, 2, 1] with sex 3 puts two entries in the first
     * cache and one in the second.
     */
    boolean saveCacheBySex(int sex, List<Stranger> list){
        boolean succ = false;
        if(sex == 1)
            succ = saveListToCache( 1, list);
        else if(sex == 2)
            succ = saveListToCache( 2, list);
        else{
            List<Stranger> maleList = new ArrayList<>();
            List<Stranger> femaleList = new ArrayList<>();
            for(int i = 0; i < list.size(); i++){
                if(list.get(i).sex == 1)
                    maleList.add(list.get(i));
                else if(list.get(i).sex == 2)
                    femaleList.add(list.get(i));
            }
            boolean isMaleSucc = saveListToCache(1, maleList);
            boolean isFemaleSucc = saveListToCache(2, femaleList);
            if(isMaleSucc && isFemaleSucc)
                succ = true;
        }
        return succ;
    }

    /**
     * Serializes the list as {"list": [...], "sex": n} and returns false for a null list without
     * touching the stored value. A JSONException from any item aborts the write and returns false.
     */
    boolean saveListToCache(int sex, List<Stranger> list){
        if(list == null)
            return false;
        boolean succ = true;

        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (Stranger item : list) {
                array.put(item.toJson());
            }
            object.put("list", array);
            object.put("sex", sex);
            // Sex 1 goes to settings slot 88 and sex 2 to slot 89, each flushed right away; other
            // values write nothing.
            if(sex == 1) {
                AppContext.getInstance().getAccount().getSettings().setString(88, NBSJSONObjectInstrumentation.toString(object));
                AppContext.getInstance().getAccount().getSettings().flush();
            }else if(sex == 2) {
                AppContext.getInstance().getAccount().getSettings().setString(89, NBSJSONObjectInstrumentation.toString(object));
                AppContext.getInstance().getAccount().getSettings().flush();
            }
        }catch(JSONException e){
            Logger.e(TAG, "serialize introduce items to cache failed!", e);
            succ = false;
        }
        return succ;

    }

    /**
     * Reverses saveListToCache by reading slot 88 or 89. Any other sex value, an empty slot or
     * unparsable JSON gives an empty list rather than an error. If parsing fails partway, the
     * items read before the failure are kept.
     */
    List<Stranger> loadCachedStrangers(int sex) {
        String content = null;
        if(sex == 1) {
            content = AppContext.getInstance().getAccount().getSettings().getString(88);
        }else if(sex == 2)
            content = AppContext.getInstance().getAccount().getSettings().getString(89);

        List<Stranger> list;

        if(StringUtils.isEmpty(content)) {
                Logger.i(TAG, "no cache");
                list = new ArrayList<>();
            } else {
                list = new ArrayList<>();
                try {
                    JSONObject object = NBSJSONObjectInstrumentation.init(content);
                    JSONArray array = object.getJSONArray("list");

                    for(int i = 0; i < array.length(); i++){
                        JSONObject itemObj = array.getJSONObject(i);
                        Stranger item = new Stranger();
                        item.fromJson(itemObj);
                        list.add(item);
                    }
                }catch(JSONException e){
                    Logger.e(TAG, "deserialize items failed!", e);
                }
            }
        return list;

    }

    /**
     * Writes slot 87 and flushes, returning false if that throws. The menu callers run setupRadar
     * either way.
     */
    boolean saveTargetSex(int sex){
        boolean succ = true;
        try {
            AppContext.getInstance().getAccount().getSettings().setInt(87, sex);
            AppContext.getInstance().getAccount().getSettings().flush();
        }catch(Exception e){
            Logger.e(TAG, "save target sex to cache failed!", e);
            succ = false;
        }
        return succ;
    }


    /**
     * Keeps the on-screen head in place and sorts the rest: liked "1" comes before liked "0", and
     * otherwise order is by ascending distance from the current position. Example: behind head A,
     * with B (liked 0, 1 km), C (liked 1, 5 km) and D (liked 0, 300 m), the result is A, C, D, B.
     */
    void sortStrangerQueue(){
        if(mQueue.size() >= 2){
            List<Stranger> unshownList = new ArrayList<>();

            Stranger currShown = mQueue.get(0);
            unshownList.addAll(mQueue);
            unshownList.remove(0);

            final double lat = mLatitude;
            final double lon = mLongitude;

            // Distances are computed once per stranger, so the comparator doesn't recompute them
            // on every comparison.
            final Map<Stranger, Long> distances = new HashMap<>();
            for(Stranger strg : unshownList){
                distances.put(strg, StringUtils.calcDistance(strg.latitude,strg.longitude, lat, lon));
            }
            Collections.sort(unshownList, new Comparator<Stranger>() {
                @Override
                public int compare(Stranger st1, Stranger st2) {
                    int result = -1;
                    if("1".equals(st1.liked) && "0".equals(st2.liked))
                        result = -1;
                    else if("0".equals(st1.liked) && "1".equals(st2.liked))
                        result = 1;
                    else{
                        long d1 = distances.get(st1);
                        long d2 = distances.get(st2);
                        if(d1 == d2)
                            result = 0;
                        else
                            result = d1 > d2 ? 1:-1;

                    }
                    return result;
                }
            });
            mQueue.clear();
            mQueue.add(currShown);
            mQueue.addAll(unshownList);
        }
    }

    class LocationResultListener implements LocationFetcher.LocationCallback {

        /**
         * Stores the position and the current target sex, then rebuilds mQueue from the cache. A
         * fetch is forced when the cache is empty, when the last successful fetch is more than
         * 86400000 ms (24 hours) old, or when the force flag is set. Otherwise the cached queue is
         * sorted and goes to the radar if one exists, else straight to showNext.
         */
        @Override
        public void onLocationReceived(double latitude, double longitude) {
            mTargetSex = StrangerHelper.getTargetSex();
            mLatitude = latitude;
            mLongitude = longitude;

            Logger.i(TAG, "onReceiveLocation, mTargetSex:"+mTargetSex);
            boolean needGetStranger = true;
            List<Stranger> cachedlist = new ArrayList<>();
            // With sex 3 the cache counts only if both lists are non-empty, although whatever
            // entries exist are still loaded.
            if(mTargetSex == 3){
                List<Stranger> malelist = loadCachedStrangers(1);
                List<Stranger> femalelist = loadCachedStrangers(2);
                cachedlist.addAll(malelist);
                cachedlist.addAll(femalelist);
                if(malelist.size() != 0 && femalelist.size() != 0)
                    needGetStranger = false;
            }else if(mTargetSex == 1) {
                List<Stranger> malelist = loadCachedStrangers(1);
                cachedlist.addAll(malelist);

                if(malelist.size() != 0)
                    needGetStranger = false;
            }else if(mTargetSex == 2) {
                List<Stranger> femalelist = loadCachedStrangers(2);
                cachedlist.addAll(femalelist);

                if(femalelist.size() != 0)
                    needGetStranger = false;
            }

            // The queue is replaced rather than appended to, so a sex change drops strangers from
            // the previous choice.
            mQueue.clear();
            mQueue.addAll(cachedlist);
            // check time limit
            if(CommonUtils.currentTimeMillis() - getLastFetchTime() >  86400000) {
                Logger.i(TAG, "onReceiveLocation, last get stranger time before 24 hours ago");
                needGetStranger = true;
            }

            if(mNeedForceUpdate){
                Logger.i("TAG", "onReceiveLocation, need force get stranger");
                needGetStranger = true;
                mNeedForceUpdate = false;
            }


            if(needGetStranger == false) {
                Logger.i(TAG, "onReceiveLocation, load local cache");
                sortStrangerQueue();
                if(mRadarFragment != null){
                    mRadarFragment.onStrangersLoaded(mQueue);
                }else
                    showNext();
            }else{
                Logger.i(TAG, "onReceiveLocation, need get stranger");
                // With a radar the fetch uses mode 0 and its results go to the radar; without one
                // it uses mode 2 behind a loading view. Incrementing mAtomicSeq invalidates any
                // earlier request still in flight.
                if(mRadarFragment != null) {
                    mFetchStrangerTask = new StrangerListRequest(mTargetSex, latitude, longitude, 0, new StrangerFetchCallback(mTargetSex, 0, mAtomicSeq.incrementAndGet()));
                }else {
                    mFetchStrangerTask = new StrangerListRequest(mTargetSex, latitude, longitude, 0, new StrangerFetchCallback(mTargetSex, 2, mAtomicSeq.incrementAndGet()));
                    showLoading(true);
                }
                mFetchStrangerTask.start();
            }

        }

        @Override
        public void onLocationError() {
            if (!isPageDestroyed()) {
                mTargetSex = StrangerHelper.getTargetSex();
                AlertDialogParams params = new AlertDialogParams();
                params.setNegativeText(MeetMrsRightActivity.this.getString(R.string.str_cancel));
                params.setPositiveText(MeetMrsRightActivity.this.getString(R.string.str_retry));
                params.setContent("无法获取你的地理位置，请重试！");
                MeetMrsRightActivity.this.startFragment(REQUEST_CODE_FETCH_LOCATION, params.toProvider());
            }
        }


    }

    /**
     * Slot 90 holds the time of the last applied list reply. It reads 0 if never written, which
     * makes any cache count as stale.
     */
    long getLastFetchTime(){
        return AppContext.getInstance().getAccount().getSettings().getLong(90, 0L);
    }
    void updateLastFetchTime(){
        AppContext.getInstance().getAccount().getSettings().setLong(90, CommonUtils.currentTimeMillis());
    }

    /**
     * Removes the pending cover task and the event-pool listener, both of which refer to this
     * activity, before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        mMainHandler.removeCallbacks(mHideCoverImageTask);
        EventPool.getInstance().removeListener("QueryMeetMrsRightActiveEvent", mActiveEventListener);
        super.onDestroy();
    }


    @NBSInstrumented
    class MenuClickListener implements View.OnClickListener {
        /**
         * Builds the options menu afresh on each open, and sends its result back as request 260.
         */
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Writing 1 here hides the "new" marker that initContent shows while slot 91 is 0.
            AppContext.getInstance().getAccount().getSettings().setInt(91, 1);
            mIvLayoutTitleMenuNew.setVisibility(View.GONE);

            MenuDialog dialog = new MenuDialog();
            // incompleteInfo is true when an intro picture URL is set. In that case the menu
            // offers watch and replace plus a hide or unhide item; otherwise it offers only
            // upload.
            boolean incompleteInfo = !StringUtils.isEmpty(AppContext.getInstance().getAccount().getIntroPicUrl());
            if(!incompleteInfo)
                dialog.addItem(1001, MeetMrsRightActivity.this.getString(R.string.str_stranger_upload_my_intro));
            else {
                dialog.addItem(1000, MeetMrsRightActivity.this.getString(R.string.str_stranger_watch_my_intro));
                dialog.addItem(1006, MeetMrsRightActivity.this.getString(R.string.str_stranger_replace_my_intro));
            }
            if(incompleteInfo){
                if(2 != AppContext.getInstance().getAccount().getIntroStatus())
                    dialog.addItem(1004, MeetMrsRightActivity.this.getString(R.string.str_stranger_hide_intro));
                else if(2 == AppContext.getInstance().getAccount().getIntroStatus())
                    dialog.addItem(1005, MeetMrsRightActivity.this.getString(R.string.str_stranger_cancel_hide_intro));
            }

            // Each case lists the two filter choices other than the current one; an unexpected
            // value adds neither.
            int targetSex = StrangerHelper.getTargetSex();
            switch (targetSex) {
                case (1):
                    //仅女
                    dialog.addItem(262, MeetMrsRightActivity.this.getResources().getString(R.string.str_stranger_select_female));
                    dialog.addItem(263, MeetMrsRightActivity.this.getResources().getString(R.string.str_stranger_select_all));
                    break;

                case (2):
                    //仅男
                    dialog.addItem(261, MeetMrsRightActivity.this.getResources().getString(R.string.str_stranger_select_male));
                    dialog.addItem(263, MeetMrsRightActivity.this.getResources().getString(R.string.str_stranger_select_all));
                    break;

                case (3):
                    dialog.addItem(261, MeetMrsRightActivity.this.getResources().getString(R.string.str_stranger_select_male));
                    dialog.addItem(262, MeetMrsRightActivity.this.getResources().getString(R.string.str_stranger_select_female));
                    break;
                default:
                    break;
            }
            // Tip-off is offered only on the card view with a head present, matching the check in
            // the 264 branch of onFragmentResult.
            if(mRadarFragment == null && mQueue.size() > 0)
                dialog.addItemWithColor(264, MeetMrsRightActivity.this.getResources().getString(R.string.str_stranger_tipoff), R.color.warn_text_color_selector);
            dialog.setNegativeButton(MeetMrsRightActivity.this.getResources().getString(R.string.str_cancel), true, MeetMrsRightActivity.this.getResources().getColor(R.color.app_color));
            MeetMrsRightActivity.this.startFragment(260, dialog.build());
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Handles the menu ids not dealt with in onFragmentResult; unknown ids are ignored.
     */
    void handleSettingMenu(int menuId){
        Intent intent;
        switch (menuId) {
            case 1000:
                StatisticsManager.peekInstance().reportTo("stranger_click_setting_edit");
                intent = new Intent(this, WatchSelfActivity.class);
                startActivityForResult(intent, 5);
                break;

            // Uploading needs a known sex. With sex 0, a sex dialog is shown first, and
            // sexEditCallback opens the recorder once the edit succeeds.
            case 1001:
                StatisticsManager.peekInstance().reportTo("stranger_click_setting_upload");
                int sex = AppContext.getInstance().getAccount().getSex();
                if(0 == sex) {
                    MenuDialog dialog = new MenuDialog();
                    dialog.setTitle(getString(R.string.str_settings_sex_confirm_tip), "");
                    dialog.addItem(1016, getResources().getString(R.string.str_male));
                    dialog.addItem(1017, getResources().getString(R.string.str_female));
                    dialog.setNegativeButton(getResources().getString(R.string.str_cancel), true, getResources().getColor(R.color.app_color));
                    startFragment(REQUEST_CODE_SETTING_MENU, dialog.build());
                }else {
                    intent = new Intent(this, RecordIntroduceActivity.class);
                    startActivityForResult(intent, 5);
                }
                break;

            // Hiding asks for confirmation through REQUEST_CODE_HIDE_INTRO, whereas cancelling the
            // hide (1005) sends status 0 straight away.
            case 1004:{
                StatisticsManager.peekInstance().reportTo("stranger_click_setting_hide");


                AlertDialogParams params = new AlertDialogParams();
                params.setContent("退出后别人将不能查看你，\n确认退出？");
                params.setPositiveText(getString(R.string.str_ok));
                params.setNegativeText(getString(R.string.str_cancel));
                startFragment(REQUEST_CODE_HIDE_INTRO, params);

                break;
            }

            case 1005: {
                StatisticsManager.peekInstance().reportTo("stranger_click_setting_cancel_hide");
                Map<String, Object> params = new HashMap<>();
                params.put("uid", AppContext.getInstance().getAccount().getUid());
                params.put("token", AppContext.getInstance().getAccount().getToken());
                params.put("status", String.valueOf(0));
                HttpRequest statusRequest = new HttpRequest(ApiUrls.setUserInfoUrl, params, Looper.getMainLooper());
                AppContext.getInstance().getHttpManager().send(statusRequest, new StatusRequestCallback(0));

                showTips("", -1, 3600000, -1);
                break;
            }

            case 1006: {
                StatisticsManager.peekInstance().reportTo("stranger_click_setting_replace");
                intent = new Intent(this, RecordIntroduceActivity.class);
                startActivityForResult(intent, 5);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The latest sex edit, kept so that a new choice can cancel it.
     */
    HttpSceneEditSexInfo sexEditTask;
    /**
     * On success it updates the sex on the account and in the stored login record for this uid,
     * then opens the intro recorder with request code 5. On failure it shows only a toast.
     */
    HttpSceneEditSexInfo.EditSexListener sexEditCallback = new HttpSceneEditSexInfo.EditSexListener(){

        @Override
        public void onResult(boolean succ, int sex) {
            if(succ){
                AppContext.getInstance().getAccount().setSex(sex);
                LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
                if(loginInfo != null){
                    loginInfo.setSex(sex);
                    LoginHelper.saveLoginInfo(loginInfo);
                }
                Logger.i(TAG, "edit sex success");
                Intent intent = new Intent(MeetMrsRightActivity.this, RecordIntroduceActivity.class);
                MeetMrsRightActivity.this.startActivityForResult(intent, 5);
            }else{
                Logger.i(TAG, "edit sex failed");
                Toast.makeText(MeetMrsRightActivity.this, "网络异常", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * statusMode is the status value that was sent: the hide flow passes 2 and the restore paths
     * pass 0. It chooses the tip text and is copied into local state on success.
     */
    class StatusRequestCallback implements HttpRequest.HttpCallback{

        int statusMode;
        public StatusRequestCallback(int statusMode){
            this.statusMode = statusMode;
        }

        /**
         * Writes the status to the account and to the stored login record, if one exists for this
         * uid. A failure leaves both unchanged.
         */
        @Override
        public void onSuccess(HttpRequest req, JSONObject obj) {
            if(2 == this.statusMode)
                showTips("隐藏成功！", -1, 2000, 0);
            else
                showTips("恢复成功！", -1, 2000, 0);
            AppContext.getInstance().getAccount().setIntroStatus(this.statusMode);
            LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());

            if(loginInfo != null){
                loginInfo.setIntroStatus(this.statusMode);
                LoginHelper.saveLoginInfo(loginInfo);
            }
        }

        @Override
        public void onFailure(HttpRequest req, JSONObject obj) {
            if(2 == this.statusMode)
                showTips("隐藏失败！", -1, 2000, 0);
            else
                showTips("恢复失败！", -1, 2000, 0);
        }
    }


    /**
     * Like onStart, onPostCreate, onPostResume and onStop, this only adds tracing hooks around the
     * base call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(this.getClass().getName());
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(this.getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(this.getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
