/*
 * Builds and runs the effect picker at the bottom of the screen: a horizontal type bar of groups
 * sits above a ViewPager whose page 0 is an extra page fed with all effects, and whose page i + 1
 * shows mEffectGroups[i]. A background task loads EffectData, and setupContent then builds the
 * pages on the main thread; the same rebuild runs again whenever the EffectManager for the current
 * type reports a successful update. Picks made in the adapters go back to the host through
 * ChooseEffectCallback, except in voip mode, where the last pick is held until the send control is
 * pressed. Requests to select a group or item that arrive before the content exists are stored in
 * pending fields, which the page-change and type-bar listeners read later. enableVoipMode,
 * setInShowMode and setEmptyClickEnabled are read in onCreateView, so they only take effect if
 * called before it.
 */
package com.lemon.faceu.effect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.database.EffectStorage;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.photo.StickerAdapter;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class ChooseEffectFragment extends Fragment {

    final String TAG = "FragmentChooseEffect";
    /**
     * Effect types whose EffectManager this fragment registers with. Slot 0 holds the type current
     * at onCreate, and slot 1 holds a different type later passed to setEffectType; onDestroyView
     * skips any slot still at -1.
     */
    private int mInitialTypes[] = {-1, -1};

    /**
     * Chooses the storage, the adapter kind and the heights: type 0 uses a five-column grid, type
     * 1 a horizontal list and the inter effect storage. setupContent throws on any other value.
     */
    int mEffectType = 0;

    View mRootView;
    RelativeLayout mBottomContent;
    RelativeLayout mEmptyLayout;
    RecyclerView mTypeBarView;
    LinearLayoutManager mTypeBarLayoutManager;
    /**
     * setupContent sizes these arrays to groupCount + 1 and indexes them by pager page, so index 0
     * is the extra first page and index i + 1 belongs to mEffectGroups[i].
     */
    LinearLayoutManager[] mContentLayoutManagers;
    View mContentViews[];
    RecyclerView mContentRecyclers[];
    ViewPager mContentPager;
    TextView mEmptyText;
    ImageView mBarShadow;
    /**
     * onCreate registers mCameraEventListener on whichever storage is set at that moment, and
     * onDestroyView removes it from whichever storage is set then.
     */
    EffectStorage mEffectStorage = AppContext.getInstance().getEffectStorage();

    EffectContentAdapter mContentAdapters[];
    /**
     * One adapter serves the page of a type-1 group in place of that page's content adapter; each
     * setupContent run creates it again.
     */
    StickerAdapter mStickerAdapter;
    TypeBarAdapter mTypeBarAdapter;
    /**
     * mEffectData, mChooseEffectList and mEffectGroups are loaded together, off the main thread;
     * mEffectGroups is mChooseEffectList.groups and decides how many pager pages exist.
     */
    EffectData mEffectData;
    CameraEffectData.EffectGroup[] mEffectGroups;
    CameraEffectData.EffectList mChooseEffectList;
    EffectPagerAdapter mContentPagerAdapter;

    View mBottomBgView;
    View mBottomShaderView;

    RelativeLayout mVoipSendLayout;
    Button mVoipSendButton;
    /**
     * Set only through enableVoipMode; onCreateView reads it, so it must be set before the views
     * are built.
     */
    boolean mIsVoipMode;

    Animation mShowAnimation;
    Animation mHideAnimation;
    ChooseEffectCallback mChooseEffectCallback;

    /**
     * The last pick in voip mode, kept so that mSendClickListener can pass it on when the send
     * control is pressed.
     */
    int mSelectedIndex;
    long mEffectId;
    String mEffectPath;
    /**
     * Example: with a 1080-pixel screen and an ITEM_WIDTH of 180, this is (1080 - 180) / 2 = 450.
     */
    int mItemWidth;
    /**
     * Set when a hide animation starts; hideBottomContent ignores any call that comes within 500
     * ms of that moment.
     */
    long mLastShowEndTime = 0;
    /**
     * Bound to the main looper, so runnables posted from loader threads or with a delay touch
     * views on the UI thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Page views given to the pager adapter in page order; setupContent clears and refills this
     * list.
     */
    List<View> mPageViewList = new ArrayList<>();

    //收到effect更新后要选择的素材id
    boolean mPendingSelect = false;
    /**
     * mPendingSelectId is parsed as a group id. mPendingSelectIndex is passed to onGroupSelected
     * when that group's page is selected, and that also clears mPendingSelect.
     */
    String mPendingSelectId = "";
    int mPendingSelectIndex = 0;

    /**
     * Sort type from the last type-bar choice, sent with each chosen effect; it starts as "hot".
     */
    private String mLastChosenSortType = "hot";
    /**
     * Show mode adds footers to the grids and the sticker list, shows the bottom background and
     * shader views, and stops the empty area from taking clicks.
     */
    private boolean mInShowMode;
    private boolean mEnableEmptyClick = true;
    int mCameraRatio = -1;

    /**
     * Position, counted with headers, of the item that chooseEffectItemDelayed clicks once its
     * page is shown; a negative value turns this off.
     */
    public void setChooseItemIndex(int aChooseItemIndex) {
        mChooseItemIndex = aChooseItemIndex;
    }

    /**
     * Target set by selectEffect. The name is parsed as a group id and the sub id is the item
     * passed to onGroupSelected; -2 means no item is pending, and -1 is passed on as it is.
     */
    private String mPendingSelectName = "";
    private long mPendingSelectSubId = -2;
    /**
     * Updated only when a page other than 0 is selected, so it keeps the last group page.
     */
    private int mCurrentPageIndex = 0;
    /**
     * Index of the type-bar item that onNeedMoreGroups clicks; any value of -1 or lower, including
     * the default -2, turns this off.
     */
    private int mChooseEffectBarIndex = -2;
    private int mChooseItemIndex = -1;

    public void setChooseBarIndex(int chooseEffectBarIndexIndex) {
        this.mChooseEffectBarIndex = chooseEffectBarIndexIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created here so that onCreateView can attach it to the type bar.
        mTypeBarLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        mShowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_choosed_show);
        mShowAnimation.setDuration(250);

        mHideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_choosed_hide);
        mHideAnimation.setDuration(200);
        // The hide listener stamps mLastShowEndTime and reports the end of the hide to the
        // callback.
        mHideAnimation.setAnimationListener(mHideAnimationListener);

        mItemWidth = (CommonUtils.getScreenWidth() - EffectGridAdapter.ITEM_WIDTH) / 2;

        // Registers for storage events of type 2; onDestroyView removes the same pair.
        mEffectStorage.addListener(2, mCameraEventListener);

        EventPool.getInstance().addListener("DeleteEffectEvent", mDeleteListener);

        // Records the type in force at creation, so that onDestroyView can unregister from its
        // EffectManager.
        mInitialTypes[0] = mEffectType;

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        mEffectStorage.removeListener(2, mCameraEventListener);
        EventPool.getInstance().removeListener("DeleteEffectEvent", mDeleteListener);

        if (mStickerAdapter != null) {
            mStickerAdapter.unregisterListeners();
            mStickerAdapter.clearListener();
            mStickerAdapter.release();
        }

        // Unregisters from every type this fragment used, because setEffectType may have moved it
        // to a second manager.
        for (int type : mInitialTypes) {
            if (type != -1) {
                EffectManager.getInstance(type).removeListener(mEffectUpdateListener);
            }
        }

        // Runs last, after the storage, event and manager listeners are gone, so no update can
        // reach adapters that are being released.
        releaseContentAdapters();

        super.onDestroyView();
    }

    /**
     * Detaches each content adapter's listener and clears the click listener lists of grid
     * adapters. It does nothing before setupContent has built the array.
     */
    private void releaseContentAdapters() {
        if (mContentAdapters != null) {
            for (EffectContentAdapter adapter : mContentAdapters) {
                adapter.releaseListener();
                if (adapter instanceof EffectGridAdapter) {
                    ((EffectGridAdapter) adapter).getClickListeners().clear();
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (mRootView != null) {
            // Cancels any animation set on the root view so that none carries on while the
            // fragment is paused.
            mRootView.clearAnimation();
        }
        super.onPause();
    }

    /**
     * Adds the update listener for the current type only; the type stored in mInitialTypes is what
     * onDestroyView uses to remove it.
     */
    public void registerEffectUpdate(boolean aVoipMode) {
        EffectManager.getInstance(mEffectType).addListener(mEffectUpdateListener);
    }

    public void unregisterEffectUpdate() {
        EffectManager.getInstance(mEffectType).removeListener(mEffectUpdateListener);
    }

    /**
     * Plays the 250 ms show animation and blocks type-bar clicks for 700 ms. It does nothing
     * before onCreateView has built the views.
     */
    public void showBottomContent() {
        if (mRootView != null) {
            mTypeBarAdapter.setClickable(false);
            mBottomContent.startAnimation(mShowAnimation);
            // re-enable the type bar once the animation is over
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mTypeBarAdapter != null) {
                        mTypeBarAdapter.setClickable(true);
                    }
                }
            }, 700);
        }
    }

    public void hideBottomContent() {
        // The 500 ms gap after the last hide start drops repeated hides, such as fast taps on the
        // empty area.
        if (mRootView != null && SystemClock.uptimeMillis() - mLastShowEndTime > 500) {
            if (mChooseEffectCallback != null) {
                mChooseEffectCallback.onHideStart();
            }
            if (mTypeBarAdapter != null) {
                mTypeBarAdapter.setClickable(false);
            }
            // mHideAnimationListener sends onHideEnd when this ends; clicks on the type bar come
            // back on after 700 ms through the main handler.
            mBottomContent.startAnimation(mHideAnimation);

            // re-enable the type bar once the animation is over
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mTypeBarAdapter != null) {
                        mTypeBarAdapter.setClickable(true);
                    }
                }
            }, 700);
        }
    }

    /**
     * Hides without waiting: onHideStart and onHideEnd are both called at once, and because
     * fillAfter is false the fade leaves the view opaque when it finishes. With no callback it
     * returns before any animation starts.
     */
    public void hideBottomContentImmediately() {
        if (mChooseEffectCallback != null) {
            mChooseEffectCallback.onHideStart();
        }
        if (mChooseEffectCallback == null) {
            return;
        }

        if (mBottomContent != null) {
            AlphaAnimation am = new AlphaAnimation(1, 0);
            am.setFillAfter(false);
            mBottomContent.startAnimation(am);
        }

        mChooseEffectCallback.onHideEnd();
    }

    Animation.AnimationListener mHideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Stamped at the start rather than the end, so the 500 ms guard in hideBottomContent
            // counts from the moment the hide began.
            mLastShowEndTime = SystemClock.uptimeMillis();
            mTypeBarAdapter.setClickable(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mChooseEffectCallback != null) {
                mChooseEffectCallback.onHideEnd();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Type 1 switches storage here, but the camera listener stays on whichever storage onCreate
     * used.
     */
    public void setEffectType(int aEffectType) {
        if (aEffectType == 1) {
            mEffectStorage = AppContext.getInstance().getInterEffectStorage();
        }

        // A type that differs from the one at onCreate goes in slot 1 so that onDestroyView can
        // unregister from it too.
        if (mInitialTypes[0] != aEffectType) {
            mInitialTypes[1] = aEffectType;
        }

        mEffectType = aEffectType;
        EffectManager.getInstance(mEffectType).addListener(mEffectUpdateListener);
    }

    public void enableVoipMode() {
        mIsVoipMode = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view tree in order: the voip layout, then the type bar, then the pager
        // height, then the background load of content.
        mRootView = inflater.inflate(R.layout.frag_choose_effect, container, false);
        mBottomContent = (RelativeLayout) mRootView.findViewById(R.id.rl_bottom_content);
        mTypeBarView = (RecyclerView) mRootView.findViewById(R.id.recyclerview_choose_effect_type_bar);

        mBarShadow = (ImageView) mRootView.findViewById(R.id.iv_effect_bar_shadow);
        mEmptyLayout = (RelativeLayout) mRootView.findViewById(R.id.rl_choose_effect_empty_layout);
        mBottomBgView = mRootView.findViewById(R.id.effect_bottom_bg_view);
        mBottomShaderView = mRootView.findViewById(R.id.effect_bottom_shader_view);

        mVoipSendLayout = (RelativeLayout)mRootView.findViewById(R.id.rl_voip_interation_send);
        mVoipSendButton = (Button)mRootView.findViewById(R.id.voip_interation_send);

        // Voip mode shrinks the type bar to 43dp and shows a send control that stays disabled
        // until mEffectActionListener receives a pick.
        if(mIsVoipMode){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mTypeBarView.getLayoutParams();
            params.height = CommonUtils.dpToPx(43);
            mTypeBarView.setLayoutParams(params);

            mVoipSendLayout.setVisibility(View.VISIBLE);
            mVoipSendButton.setVisibility(View.VISIBLE);
            mVoipSendLayout.setOnClickListener(mSendClickListener);
            mVoipSendButton.setOnClickListener(mSendClickListener);
            mVoipSendLayout.setEnabled(false);
            mVoipSendButton.setEnabled(false);
        }else{
            mVoipSendLayout.setVisibility(View.GONE);
            mVoipSendButton.setVisibility(View.GONE);
        }

        mTypeBarView.setLayoutManager(mTypeBarLayoutManager);
        mTypeBarAdapter = new TypeBarAdapter(getActivity().getApplicationContext(), mTypeBarGroupListener, mTypeBarChooseListener);
        mTypeBarView.setAdapter(mTypeBarAdapter);
        // With a null item animator, selection changes on the bar redraw without animation.
        mTypeBarView.setItemAnimator(null);

        if (mIsVoipMode) {
            // Runs after the type bar adapter exists, so its selected background colour can be
            // set.
            layoutForVoip();
        }

        mContentPager = (ViewPager) mRootView.findViewById(R.id.vp_choose_effect);
        RelativeLayout.LayoutParams contentPagerLayoutParams = (RelativeLayout.LayoutParams) mContentPager.getLayoutParams();
        // 100dp for type 1 and 190dp for type 0, so the type must be set before this runs.
        contentPagerLayoutParams.height = getContentHeight();

        mContentPager.setLayoutParams(contentPagerLayoutParams);
        // Loads the effect data off the main thread and posts setupContent back to the main
        // thread; views are never touched from the loader thread.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                mEffectData = new EffectData(mEffectType);
                EffectManager.getInstance(mEffectType).addListener(mEffectUpdateListener);
                mChooseEffectList = mEffectData.getEffectData();
                mEffectGroups = mChooseEffectList.groups;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the data loaded, and
                        // setupContent needs the activity.
                        if (getActivity() == null) {
                            return;
                        }
                        setupContent();

                        // A selection requested before the content existed is applied right after
                        // the first build.
                        if (mPendingSelect) {
                            selectEffectById(mPendingSelectId);
                        }
                    }
                });
            }
        }, "init effect content");

        // In show mode, or when disabled by setEmptyClickEnabled, a tap on the empty area does not
        // hide the picker.
        if (!mInShowMode && mEnableEmptyClick) {
            mEmptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    hideBottomContent();
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
        }

        if (mInShowMode) {
            mBottomBgView.setVisibility(View.VISIBLE);
            // Sizes the background from mCameraRatio, which may still be -1 and so give a height
            // of 0 until setCameraRatio is called.
            updateBottomBgHeight();
            mBottomShaderView.setVisibility(View.VISIBLE);
        }
        return mRootView;
    }

    public void setCallback(ChooseEffectCallback aCallback) {
        mChooseEffectCallback = aCallback;
    }

    /**
     * Rebuilds every page from mEffectGroups and mChooseEffectList, which must already be loaded.
     * It runs both after the first load and after each successful update.
     */
    void setupContent() {
        if (getActivity() == null) {
            return;
        }
        final int groupCount = mEffectGroups.length;

        mPageViewList.clear();

        mContentRecyclers = new RecyclerView[groupCount + 1];
        mContentAdapters = new EffectContentAdapter[groupCount + 1];
        mContentLayoutManagers = new LinearLayoutManager[groupCount + 1];
        mContentViews = new View[groupCount + 1];

        // Creates one adapter and layout manager per page, including page 0. For a type-1 group
        // the adapter is created but later left unattached, and the sticker adapter takes its
        // place.
        for (int i = 0; i < groupCount + 1; ++i) {
            switch (mEffectType) {
                case 0:
                    mContentLayoutManagers[i] = new GridLayoutManager(getActivity(), 5);
                    mContentAdapters[i] = new EffectGridAdapter(getActivity(), mEffectActionListener, mItemChooseListener);
                    if (mInShowMode) {
                        ((EffectGridAdapter) mContentAdapters[i]).addFooter();
                    }
                    break;
                case 1:
                    mContentLayoutManagers[i] = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    mContentAdapters[i] = new ListEffectAdapter(getActivity(), mEffectActionListener);
                    break;
                default:
                    throw new RuntimeException("FragmentChooseEffect effect manager error");
            }
        }

        // Page 0 is the only page whose empty-text view is kept; the empty-state checks read
        // mEmptyText.
        mContentViews[0] = View.inflate(getContext(), R.layout.layout_effect_content, null);
        mEmptyText = (TextView) mContentViews[0].findViewById(R.id.tv_effect_content);
        mContentRecyclers[0] = (RecyclerView) mContentViews[0].findViewById(R.id.rv_effect_content);
        mContentRecyclers[0].setLayoutManager(mContentLayoutManagers[0]);
        mContentRecyclers[0].setAdapter(mContentAdapters[0]);
        mContentRecyclers[0].setItemAnimator(null);
        // Page 0 gets group type 0, so scrolling it never asks the sticker adapter for more.
        EffectScrollListener rvListener = new EffectScrollListener(0, 0);
        mContentRecyclers[0].setOnScrollListener(rvListener);
        mPageViewList.add(mContentViews[0]);

        int selectedGroup = 0;

        if (groupCount > 0) {
            for (int i = 0; i < groupCount; ++i) {
                CameraEffectData.EffectGroup group = mEffectGroups[i];
                // If no group matches selectedGroupId, selectedGroup stays 0 and the pager opens
                // on the first group page.
                if (mChooseEffectList.selectedGroupId == group.groupId) {
                    selectedGroup = i;
                }

                final int rvIndex = i + 1;
                mContentViews[rvIndex] = View.inflate(getContext(), R.layout.layout_effect_content, null);
                mContentRecyclers[rvIndex] = (RecyclerView) mContentViews[rvIndex].findViewById(R.id.rv_effect_content);
                mContentRecyclers[rvIndex].setLayoutManager(mContentLayoutManagers[rvIndex]);

                // Group type 1 uses the sticker adapter. Its change animations are turned off,
                // while every other page has no item animator at all.
                if (group.type == 1) {
                    mStickerAdapter = new StickerAdapter(getActivity().getApplicationContext(), mStickerListener);
                    if (mInShowMode) {
                        mStickerAdapter.addFooter();
                    }
                    mContentRecyclers[rvIndex].setAdapter(mStickerAdapter);
                    DefaultItemAnimator animator = new DefaultItemAnimator() ;
                    animator.setSupportsChangeAnimations(false);
                    mContentRecyclers[rvIndex].setItemAnimator(animator);
                } else {
                    mContentRecyclers[rvIndex].setAdapter(mContentAdapters[rvIndex]);
                    mContentRecyclers[rvIndex].setItemAnimator(null);
                }
                EffectScrollListener recyclerViewScrollListener = new EffectScrollListener(rvIndex, group.type);
                mContentRecyclers[rvIndex].setOnScrollListener(recyclerViewScrollListener);
                mPageViewList.add(mContentViews[rvIndex]);
            }
            // The type bar gets the groups and the index of the selected group.
            mTypeBarAdapter.setData(mEffectData, mChooseEffectList.effects, mEffectGroups, selectedGroup);
        } else {
            // With no groups there is only page 0, so it is filled directly with every effect and
            // the type bar is emptied.
            mContentPager.setCurrentItem(0);
            mContentAdapters[0].onEffectsLoaded(mChooseEffectList.effects, -1, "", new CameraEffectData.EffectItem[0], 0, false);
            mTypeBarAdapter.clearGroups();
        }
        mContentPagerAdapter = new EffectPagerAdapter();
        mContentPager.setOnPageChangeListener(mPageChangeListener);
        mContentPager.setAdapter(mContentPagerAdapter);
        mContentPagerAdapter.setPageViews(mPageViewList);
        // Page selectedGroup + 1 because page 0 comes before the groups; with no groups this is
        // page 1, which does not exist, so the pager stays on page 0.
        mContentPager.setCurrentItem(selectedGroup + 1);
    }

    /**
     * Receives picks from the content adapters. It first marks the pick in every content adapter,
     * then either holds it for sending in voip mode or reports it to the callback.
     */
    EffectActionListener mEffectActionListener = new EffectActionListener() {

        @Override
        public void onEffectSelected(int index, long effectId, String effectPath, int aRatio) {
            updateSelectedEffect(index, effectId);

            if(mIsVoipMode){
                mEffectId = effectId;
                mSelectedIndex = index;
                mEffectPath = effectPath;

                mVoipSendLayout.setEnabled(true);
                mVoipSendButton.setEnabled(true);

            }else if (mChooseEffectCallback != null) {
                // An effectId of -1 means no effect; it is reported with an empty path and sort
                // type instead of the last sort type.
                if (effectId != -1L) {
                    mChooseEffectCallback.onEffectChosen(index, effectId, effectPath, mLastChosenSortType);
                } else {
                    mChooseEffectCallback.onEffectChosen(index, -1L, "", "");
                }
                // Keeps the sticker page's selection in line with picks made on the other pages.
                if (mStickerAdapter != null) {
                    mStickerAdapter.setSelectedEffect(index, effectId);
                }
            }
        }
    };

    /**
     * Sends the pick that mEffectActionListener stored; the button stays disabled until a pick
     * exists.
     */
    View.OnClickListener mSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            mChooseEffectCallback.onEffectSelected(mSelectedIndex, mEffectId, mEffectPath);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Called by EffectManager after an update attempt. On success the data is reloaded on the
     * calling thread and the view work is posted to the main thread.
     */
    EffectManager.EffectUpdateListener mEffectUpdateListener = new EffectManager.EffectUpdateListener() {

        @Override
        public void onSuccess() {
            Logger.i(TAG, "update effect success");

            // The host hears that content is ready before the rebuild that follows it has run.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mChooseEffectCallback != null) {
                        mChooseEffectCallback.onContentReady();
                    }
                }
            });

            // The initial background load may have read the data before this update wrote it, so
            // the content is rebuilt whether or not its first setup has finished.
            mEffectData = new EffectData(mEffectType);
            // Registers again with the manager for the current type, as the load in onCreateView
            // also does.
            EffectManager.getInstance(mEffectType).addListener(mEffectUpdateListener);
            mChooseEffectList = mEffectData.getEffectData();
            mEffectGroups = mChooseEffectList.groups;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupContent();
                    //更新后默认选中item
                    if (mChooseEffectCallback != null) {
                        // The rebuild drops any selection, so the callback is told nothing is
                        // chosen while the last sort type is kept.
                        mChooseEffectCallback.onEffectChosen(-1, -1, "", mLastChosenSortType);
                    }
                }
            });
        }

        @Override
        public void onFailure() {
            Logger.i(TAG, "update effect failed!");
        }
    };

    /**
     * Storage events whose attr has bit 0x10 set are passed by effect key to every content adapter
     * and to the sticker adapter; all other events are ignored.
     */
    LongKeyCache.LongEventListener mCameraEventListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int eventType, long key, int attr) {
            if ((attr & 0x10) > 0) {
                if (mContentAdapters != null && mContentAdapters.length > 0) {
                    for (EffectContentAdapter contentAdapter : mContentAdapters) {
                        if (contentAdapter != null) {
                            contentAdapter.onEffectUpdated(key);
                        }
                    }
                }
                if (mStickerAdapter != null) {
                    mStickerAdapter.updateEffectState(key);
                }
            }
        }
    };

    //刷新
    EventListener mDeleteListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent aEvent) {
            // A delete event may arrive before the first load has finished, so the list is loaded
            // here if it is still missing.
            if (mChooseEffectList == null) {
                mEffectData = new EffectData(mEffectType);
                EffectManager.getInstance(mEffectType).addListener(mEffectUpdateListener);
                mChooseEffectList = mEffectData.getEffectData();
            }
            // The event is left unhandled until setupContent has built the adapters.
            if (mContentAdapters == null) {
                return false;
            }
            // Only page 0 is reloaded, because it is the page fed from all effects.
            mContentAdapters[0].onGroupsLoaded(mChooseEffectList.effects, mEffectData.getEffects());
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // For page 0 of a grid, an item count of exactly 2 shows the empty text; the
                    // view change is posted to the main thread.
                    mEmptyText.setVisibility(mContentAdapters[0].getItemCount() == 2 ? View.VISIBLE : View.GONE);
                    if (mContentAdapters[0] instanceof EffectGridAdapter) {
                        ((EffectGridAdapter) mContentAdapters[0]).checkSelectedDownloaded();
                    }
                }
            });
            // Returns false in every case.
            return false;
        }
    };

    /**
     * Keeps the type bar, the page data and the pending selection in line with the visible page.
     * Each page's content is loaded when it is selected, not when the page is built.
     */
    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            if (mTypeBarAdapter == null) {
                return;
            }

            // In voip mode the bar shadow shows only when the new page's list is scrolled down;
            // the bounds check covers a pager that has not been built yet.
            if (mIsVoipMode && position < mContentRecyclers.length && mContentRecyclers[position] != null ) {
                if(mContentRecyclers[position].computeVerticalScrollOffset() > 0){
                    mBarShadow.setVisibility(View.VISIBLE);
                }
                else {
                    mBarShadow.setVisibility(View.GONE);
                }
            }

            // Scrolls the type bar so the selected item is centred. Example: with itemWidth 200,
            // position 3 and a 1080-pixel screen, totalWidth is 600, scrollWidth is 600 - 440 =
            // 160, and with an offset of 100 the bar scrolls 60 pixels.
            final int horizontalOffset = mTypeBarView.computeHorizontalScrollOffset();
            int itemWidth = mTypeBarAdapter.computeItemWidth();
            int totalWidth = itemWidth * position;
            int scrollWidth = totalWidth - (CommonUtils.getScreenWidth() - itemWidth) / 2;
            mTypeBarView.smoothScrollBy(scrollWidth - horizontalOffset, 0);
            if (mTypeBarAdapter != null) {
                mTypeBarAdapter.setSelectedGroup(position);
            }

            // The type bar above is updated even when the pages are not built yet.
            if (mContentAdapters == null || mContentAdapters.length == 0) {
                return;
            }

            // Page 0 is reloaded from all effects each time it is shown. Its empty test is an item
            // count of 2 for grids (type 0) and 0 for lists (type 1).
            if (position == 0) {
                mContentAdapters[0].onGroupsLoaded(mChooseEffectList.effects, mEffectData.getEffects());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEffectType == 0) {
                            mEmptyText.setVisibility(mContentAdapters[0].getItemCount() == 2 ? View.VISIBLE : View.GONE);
                        } else if (mEffectType == 1) {
                            mEmptyText.setVisibility(mContentAdapters[0].getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            } else {
                // Any page other than 0 maps to group position - 1.
                if (mEffectGroups == null || mEffectGroups.length == 0) {
                    return;
                }

                CameraEffectData.EffectGroup group = mEffectGroups[position - 1];
                // The sticker page is filled through the shared sticker adapter; other pages load
                // their group items into their own adapter and pass needsUpdate as the red flag.
                if (group.type == 1) {
                    if (mStickerAdapter != null) {
                        mStickerAdapter.setEffects(mChooseEffectList.effects, group.groupId, group.items);
                    }
                } else {
                    boolean isRed = mEffectData.needsUpdate(group);
                    mContentAdapters[position].onEffectsLoaded(mChooseEffectList.effects, group.groupId, group.name, group.items, position, isRed);
                    if (mStickerAdapter != null) {
                        mStickerAdapter.restoreState();
                    }
                }

                // A pending select whose id matches this group's id picks mPendingSelectIndex once
                // the page has loaded, then clears the pending flag.
                if (mPendingSelect && group.groupId == StringUtils.parseInt(mPendingSelectId)) {
                    if (mContentAdapters != null && mContentAdapters[position] != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mContentAdapters[position].onGroupSelected(mPendingSelectIndex);
                                mPendingSelect = false;
                            }
                        });
                    }

                }

                // onPageChanged and the mCurrentPageIndex update run only for group pages, never
                // for page 0.
                if (mChooseEffectCallback != null) {
                    mChooseEffectCallback.onPageChanged();
                }
                Logger.d(TAG, "current page index = %d", position);

                mCurrentPageIndex = position;
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Forwards sticker picks. clear and onPhotoSelected call the callback without a null check,
     * while onItemSelected checks for null first.
     */
    StickerAdapter.StickerListener mStickerListener = new StickerAdapter.StickerListener() {
        @Override
        public void clear() {
            // Clears the mark in every content adapter, then reports that nothing is chosen.
            updateSelectedEffect(-1, -1);
            mChooseEffectCallback.onEffectChosen(-1, -1, "", "");
        }

        @Override
        public void onPhotoSelected(EffectInfo effectInfo) {
            // A photo sticker does not count as an effect, so effect marks are cleared before the
            // sticker info is sent.
            updateSelectedEffect(-1, -1);
            mChooseEffectCallback.onStickerChosen(effectInfo);
        }

        @Override
        public void onItemSelected(int index, long effectId, String effectPath, int aRatio) {
            if (mChooseEffectCallback != null) {
                if (effectId != -1L) {
                    mChooseEffectCallback.onEffectChosen(index, effectId, effectPath, mLastChosenSortType);
                } else {
                    mChooseEffectCallback.onEffectChosen(index, -1L, "", "");
                }
                // The marks are cleared after the callback runs, and only when a callback is set.
                updateSelectedEffect(index, effectId);
            }
        }
    };

    /**
     * Handles a choice on the type bar: stores its sort type, moves the pager and then tries the
     * pending item selection, all in one main-thread post.
     */
    TypeBarAdapter.TypeBarGroupListener mTypeBarGroupListener = new TypeBarAdapter.TypeBarGroupListener() {
        @Override
        public void onTypeSelected(final int groupIndex, final int groupId, String sortType) {
            mLastChosenSortType = sortType;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A groupId of -1 maps to page 0; any other group maps to page groupIndex + 1.
                    if (groupId == -1) {
                        mContentPager.setCurrentItem(0);
                    } else {
                        mContentPager.setCurrentItem(groupIndex + 1);
                    }
                    // Passes the group id first and the page index second, matching
                    // trySelectTargetEffect's parameters.
                    trySelectTargetEffect(groupId, groupIndex);
                }
            });
        }
    };

    /**
     * When the type bar asks for more groups and a bar index was set, it clicks that bar item
     * after 200 ms, as if the user had tapped it.
     */
    TypeBarAdapter.TypeBarChooseListener mTypeBarChooseListener = new TypeBarAdapter.TypeBarChooseListener() {

        @Override
        public void onNeedMoreGroups() {
            if (mTypeBarAdapter == null) {
                return;
            }

            // The bar index must fit the adapter's list of click listeners; it is not checked
            // against that list's size.
            if (mChooseEffectBarIndex > -1 && mMainHandler != null) {
                //延迟0.2秒拉表情内容
                final TypeBarAdapter.TypeBarItem typeBarItem = mTypeBarAdapter.getClickListeners().get(mChooseEffectBarIndex);
                Logger.i(TAG, "mChooseEffectBarIndex");
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (typeBarItem != null) {
                            typeBarItem.onClick(null);
                        }
                    }
                }, 200);
            }

        }
    };

    /**
     * Called only by mItemChooseListener when mCurrentPageIndex equals the bar index, so the type
     * check and the cast look at the same adapter. After 500 ms it either clicks the item at
     * mChooseItemIndex or runs the listener returned by getDeleteAllListener.
     */
    private void chooseEffectItemDelayed(final int aChooseEffectBarIndex) {

        if (mContentAdapters[mCurrentPageIndex] instanceof EffectGridAdapter) {
            final EffectGridAdapter gridAdapter = (EffectGridAdapter) mContentAdapters[aChooseEffectBarIndex];
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gridAdapter != null) {
                        // mChooseItemIndex counts header rows, so the effect item index is that
                        // value minus the header count; for example, index 3 with 1 header gives
                        // item 2.
                        int curPageFirstIndex = gridAdapter.getHeaderCount();
                        int chooseIndex = mChooseItemIndex - curPageFirstIndex;

                        // An index that falls inside the header rows selects nothing.
                        if (chooseIndex < 0) {
                            return;
                        }

                        CameraEffectData.EffectItem curChooseItem = gridAdapter.getEffectItem(chooseIndex);

                        if (curChooseItem != null) {
                            Logger.d(TAG, "----" + curChooseItem.name + "," + curChooseItem.effectId);
                            InterEffectInfo interEffectInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(curChooseItem.effectId);
                            if(interEffectInfo == null){
                                Logger.e(TAG,"get effect info return null:%d",curChooseItem.effectId);
                                return;
                            }
                            Logger.d(TAG,"----"+interEffectInfo.getCnName()+","+interEffectInfo.getId()+","+interEffectInfo.getDownloaded());
                            // Downloaded state 3, or network state 2, clicks the item; any other
                            // case runs the listener returned by getDeleteAllListener.
                            if (interEffectInfo.getDownloaded() == 3) {
                                performHolderClick();

                            }else{
                                if(NetworkUtils.getNetworkState(getContext()) == 2){
                                    performHolderClick();

                                }else{
                                    performListenerClick();
                                }
                            }

                        }
                    }
                }

                private void performListenerClick() {
                    EffectGridAdapter.EffectItemClickListener effectItemClickListener = gridAdapter.getDeleteAllListener();
                    if (effectItemClickListener != null) {
                        effectItemClickListener.onClick(null);
                    }
                }

                // The holder is looked up by mChooseItemIndex, the position that counts headers,
                // not by the header-adjusted index.
                private void performHolderClick() {
                    EffectGridAdapter.EffectItemHolder curEffectItemHolder =
                            gridAdapter.getClickListeners().get(mChooseItemIndex);
                    if (curEffectItemHolder != null) {
                        Logger.d(TAG, "click effect item");
                        curEffectItemHolder.onClick(null);
                    }
                }

            }, 500);
        }
    }

    /**
     * Called when a grid reports a choice; it only continues when the current page is the
     * requested bar index and an item index is set.
     */
    EffectGridAdapter.EffectItemChooseListener mItemChooseListener = new EffectGridAdapter.EffectItemChooseListener() {
        @Override
        public void onEffectChosen() {

            if (mCurrentPageIndex != mChooseEffectBarIndex || mChooseItemIndex < 0) {
                return;
            }
            Logger.d(TAG, "chooseEffectItem");
            chooseEffectItemDelayed(mChooseEffectBarIndex);

        }
    };

    /**
     * If the bar or the groups are missing, the name becomes a pending select that the first
     * setupContent applies, and the sub id becomes -1. Otherwise the group is selected now and the
     * name and sub id are kept for trySelectTargetEffect.
     */
    public void selectEffect(final String aEffectName, final int subId) {
        if (mTypeBarAdapter == null || mEffectGroups == null) {
            setPendingSelect(aEffectName, -1);
            mPendingSelectName = aEffectName;
            mPendingSelectSubId = -1;
            return;
        }
        selectEffectOrDefer(aEffectName);

        mPendingSelectName = aEffectName;
        // A subId of -2 leaves any sub id already stored in place.
        if (subId != -2) {
            mPendingSelectSubId = subId;
        }
    }

    /**
     * Applies the item stored by selectEffect once the matching group is chosen on the type bar.
     * It clears the stored name and sub id only after the item has been passed on.
     */
    private void trySelectTargetEffect(int effectGroupIndex, int pageGridIndex) {

        if (StringUtils.isEmpty(mPendingSelectName)) {
            return;
        }

        int pendingGroupIndex = StringUtils.parseInt(mPendingSelectName);

        // The stored name must parse to this group's id, and a sub id other than -2 must be
        // stored.
        if (effectGroupIndex != pendingGroupIndex || mPendingSelectSubId == -2) {
            return;
        }

        if (mContentAdapters == null || mContentAdapters.length <= 0) {
            return;
        }

        try {
            // The page index is shifted by one for the extra first page; any exception here, such
            // as an index past the array, is logged and the pending values are kept.
            EffectContentAdapter contractAdapter = mContentAdapters[pageGridIndex + 1];
            if (contractAdapter == null) {
                return;
            }

            InterEffectInfo interEffectInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(mPendingSelectSubId);

            // An item whose info is missing, or whose downloaded state is not 3, is replaced by -1
            // before it is passed to the adapter.
            if (interEffectInfo == null || interEffectInfo.getDownloaded() != 3) {
                mPendingSelectSubId = -1;
            }

            contractAdapter.onGroupSelected((int) mPendingSelectSubId);
            mPendingSelectSubId = -2;
            mPendingSelectName = "";

        } catch (Exception e) {
            Logger.d(TAG, "error at trySelectTargetEffect :" + e.getMessage());
        }
    }

    /**
     * For example, type 1 gives 100 + 44 = 144dp and type 0 gives 190 + 40 = 230dp.
     */
    public int getBottomHeight() {
        return getContentHeight() + getTypeBarHeight();
    }

    int getTypeBarHeight() {
        return mEffectType == 1 ? CommonUtils.dpToPx(44) : CommonUtils.dpToPx(40);
    }

    int getContentHeight() {
        return mEffectType == 1 ? CommonUtils.dpToPx(100) : CommonUtils.dpToPx(190);
    }

    /**
     * Sends the new selection to every content adapter, including those created for sticker pages
     * but not attached.
     */
    void updateSelectedEffect(int index, long effectId) {
        if (mContentAdapters != null && mContentAdapters.length > 0) {
            for (int i = 0; i < mContentAdapters.length; ++i) {
                mContentAdapters[i].onEffectStateChanged(index, effectId);
            }
        }
    }

    /**
     * Moves only the type bar to the group whose id matches. A parsed id of 0, missing content or
     * no match does nothing, and nothing is deferred.
     */
    public void selectEffectById(String aEffectId) {
        int groupId = StringUtils.parseInt(aEffectId);

        if (groupId == 0 || mEffectGroups == null || mEffectGroups.length == 0 || mContentAdapters == null || mContentAdapters.length == 0 || mTypeBarAdapter == null) {
            return;
        }

        // Bar index i + 1 because the bar counts the extra first page.
        for (int i = 0; i < mEffectGroups.length; ++i) {
            if (mEffectGroups[i].groupId == groupId) {
                mTypeBarAdapter.setSelectedGroup(i + 1);
                return;
            }
        }
    }

    /**
     * Like selectEffectById, except that a request made before the content is ready is stored as a
     * pending select with index -1.
     */
    public void selectEffectOrDefer(String aEffectId) {
        int groupId = StringUtils.parseInt(aEffectId);

        if (groupId == 0) {
            return;
        }

        if (mEffectGroups == null || mEffectGroups.length == 0 || mContentAdapters == null || mContentAdapters.length == 0 || mTypeBarAdapter == null) {
            setPendingSelect(aEffectId, -1);
            return;
        }

        for (int i = 0; i < mEffectGroups.length; ++i) {
            if (mEffectGroups[i].groupId == groupId) {
                mTypeBarAdapter.setSelectedGroup(i + 1);
                return;
            }
        }
    }

    /**
     * The flag is consumed in two places: the first setupContent passes the id to
     * selectEffectById, and onPageSelected picks mPendingSelectIndex on the matching group's page.
     */
    public void setPendingSelect(String aEffectId, int aIndex) {
        mPendingSelect = true;
        mPendingSelectId = aEffectId;
        mPendingSelectIndex = aIndex;
    }

    /**
     * Events sent from the picker to its host. onEffectSelected is used only by the voip send
     * control; onEffectChosen carries every other pick, with -1 for no effect.
     */
    public interface ChooseEffectCallback {
        void onEffectSelected(int index, long effectId, String effectPath);

        void onEffectChosen(int index, long effectId, String effectPath, String aSortType);

        void onHideStart();

        void onHideEnd();

        void onContentReady();

        void onPageChanged();

        void onStickerChosen(EffectInfo effectInfo);

    }

    /**
     * Moves the bottom layout to the bottom of the parent, stacks the choose area above it and the
     * empty area above that, and hides the divider line.
     */
    private void layoutForVoip() {
        View bottomLayout = mRootView.findViewById(R.id.bottom_layout);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // A subject of 0 removes the ABOVE rule from the layout file so that ALIGN_PARENT_BOTTOM
        // takes effect.
        lp.addRule(RelativeLayout.ABOVE, 0);
        bottomLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.choose_effect_group_bar_bg));
        bottomLayout.setLayoutParams(lp);

        if (mTypeBarAdapter != null) {
            mTypeBarAdapter.setSelectedBgColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.effect_group_selected_bg));
        }

        View rlChoosedEffect = mRootView.findViewById(R.id.rl_choose_effect);
        RelativeLayout.LayoutParams rcLayoutParams = (RelativeLayout.LayoutParams) rlChoosedEffect.getLayoutParams();
        // Likewise drops bottom alignment, so the choose area sits above the moved bottom layout.
        rcLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        rcLayoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
        rlChoosedEffect.setLayoutParams(rcLayoutParams);

        RelativeLayout.LayoutParams elLayoutParams = (RelativeLayout.LayoutParams) mEmptyLayout.getLayoutParams();
        elLayoutParams.addRule(RelativeLayout.ABOVE, R.id.rl_choose_effect);
        mEmptyLayout.setLayoutParams(elLayoutParams);

        mRootView.findViewById(R.id.iv_divider_line).setVisibility(View.GONE);
    }

    public void setInShowMode(boolean aInShowMode) {
        mInShowMode = aInShowMode;
    }

    /**
     * Recomputes the background height only when the ratio changes.
     */
    public void setCameraRatio(int aRatio) {
        if (mCameraRatio != aRatio) {
            mCameraRatio = aRatio;
            updateBottomBgHeight();
        }
    }

    /**
     * Only acts in show mode once the view exists; ratio 1 gives the content height, ratio 2 gives
     * content plus type bar, and 0 or any other value gives 0.
     */
    private void updateBottomBgHeight() {
        if (mInShowMode && mBottomBgView != null) {
            int bottomHeight = 0;

            switch (mCameraRatio) {
                case 1:
                    bottomHeight = getContentHeight();
                    break;

                case 2:
                    bottomHeight = getBottomHeight();
                    break;

                case 0:
                default:
                    break;
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBottomBgView.getLayoutParams();
            layoutParams.height = bottomHeight;
            mBottomBgView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Scroll listener for the page at position; type is that page's group type. It moves the bar
     * shadow in voip mode and asks the sticker adapter for more items at the end of a list.
     */
    class EffectScrollListener extends RecyclerView.OnScrollListener {

        int position;
        int type;
        boolean isScrollUp = true;

        EffectScrollListener(int aPosition, int aType) {
            position = aPosition;
            type = aType;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            if (mIsVoipMode) {
                // Reads the page's own recycler by position rather than the one passed in; both
                // are the same view in setupContent.
                if (mContentRecyclers[position].computeVerticalScrollOffset() > 0) {
                    mBarShadow.setVisibility(View.VISIBLE);
                } else {
                    mBarShadow.setVisibility(View.GONE);
                }
            }

            // A dy of 0 counts as moving toward the end, so an idle list keeps the last direction
            // as forward.
            if (dy >= 0) {
                isScrollUp = true;
            } else {
                isScrollUp = false;
            }
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (type == 1) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mContentRecyclers[position].getLayoutManager();
                // Paging needs all four: the list is idle, its last item is visible, the last
                // movement was not backward, and the sticker adapter exists.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1 &&
                        isScrollUp && mStickerAdapter != null) {
                    mStickerAdapter.requestUpdate();
                }
            }

            super.onScrollStateChanged(recyclerView, newState);
        }
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    public void setEmptyClickEnabled(boolean aFlag) {
        mEnableEmptyClick = aFlag;
    }
}
