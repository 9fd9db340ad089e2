/*
 * Abstract base for the stranger video screens. It builds the title bar, the user info view and
 * two child fragments that host the effect and filter buttons, and turns their panel callbacks
 * into calls on abstract hooks that subclasses implement. Setup follows a fixed order:
 * onCreateView stores the inflater, and onContentCreated wires the title, inflates and initialises
 * the subclass content, then creates the children. onStart then reads their panels and picks a
 * container layout. The title shows the MengDou balance from three sources: cached settings on
 * visibility, PayMengDouEvent events and an OrderService request. Opening or closing a panel
 * switches the containers between two small bottom-centre buttons and full-screen layouts.
 */
package com.lemon.faceu.strangervoip;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.events.PayMengDouEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.order.OrderService;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.effect.BaseFragment;
import com.lemon.faceu.effect.ChooseEffectFragment;
import com.lemon.faceu.effect.EffectBarFragment;
import com.lemon.faceu.effect.FilterButtonFragment;
import com.lemon.faceu.filter.FilterItem;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * Base fragment of the stranger voip screens: title bar with the MengDou balance,
 * user info and the effect / filter panels.
 */
public abstract class StrangerVoipBaseFragment extends FullScreenFragment implements BaseFragment.PanelListener, BaseFragment.PanelCallback {
    //bottom margin of the effect and filter buttons
    public static final int bottomMarginPx = CommonUtils.dpToPx(105);

    /**
     * Set in onContentCreated; restoreFilterSettings, mengDouListener and the balance request all
     * write its title text.
     */
    LayoutTitleStrangerVoip titleLayout;
    StrangerUserInfoView userInfoView;
    /**
     * Child fragment manager used by showEffectPanel and showFilterPanel to hide the panels.
     */
    FragmentManager fragmentManager;
    protected FilterButtonFragment filterFragment;
    protected EffectBarFragment effectFragment;
    protected FrameLayout filterContainer;
    protected FrameLayout effectContainer;
    /**
     * Both panels are fetched from the child fragments in onStart and stay null before that;
     * onDestroyView detaches their listeners.
     */
    FilterItem filterPanel;
    ChooseEffectFragment effectPanel;
    View voipRootView;
    /**
     * Stored by onCreateView so that onContentCreated can inflate the subclass layout into the
     * operate container.
     */
    LayoutInflater inflater;

    @Override
    protected boolean isTransparent() {
        return true;
    }

    /**
     * The type picks the face slider: 0 enlarge eye, 1 lightness, 2 skin smooth, 3 big eye, 4 slim
     * face, 5 nose, 6 mouth, matching the onFaceLevelNChanged methods below.
     */
    abstract void setEffectLevel(int type, int level);

    abstract void updateFilterList(FilterParams[] filterParams, int i);

    abstract void dispatchMessage(EffectInfo effectInfo);

    abstract void setPeerId(long peer);

    /**
     * Layout inflated into fl_operate_content; a value of 0 or less skips inflation, but
     * initOperateContent still runs on the empty container.
     */
    abstract int getOperateContentLayoutId();

    abstract void initOperateContent(FrameLayout frameLayout);

    /**
     * Order matters: voipRootView must be set before initContainers, and the inflater must already
     * be stored by onCreateView.
     */
    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        adjustStatusBarPadding(contentView);
        voipRootView = contentView;
        userInfoView = (StrangerUserInfoView) contentView.findViewById(R.id.view_user_info);
        titleLayout = (LayoutTitleStrangerVoip) contentView.findViewById(R.id.title_stranger_user_operate);
        fragmentManager = getChildFragmentManager();

        titleLayout.setBackIcon(R.drawable.ic_stranger_voip_back);
        // Defaults to the all-genders text and icon; restoreFilterSettings replaces them with the
        // stored choice when the fragment becomes visible.
        titleLayout.setRightTitle(getString(R.string.str_all));
        titleLayout.setRightTitleIcon(R.drawable.ic_gender);
        titleLayout.setRightTitleOnClkLsn(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                new ChooseTargetGenderFragment().setBackEnabled(false);
                startChildFragment(new ChooseTargetGenderFragment());
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        titleLayout.setBackClkLsn(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                finish();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        titleLayout.setTitleOnClkLsn(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // Tapping the balance title opens PayFragment as a child screen.
                startChildFragment(new PayFragment());
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        FrameLayout opContent = (FrameLayout) contentView.findViewById(R.id.fl_operate_content);
        if (getOperateContentLayoutId() > 0) {
            inflater.inflate(getOperateContentLayoutId(), opContent, true);
        }
        initOperateContent(opContent);
        // Starts the first balance request; its result overwrites whatever title was there.
        subscribeTitleUpdates();
        // Removed again in onDestroyView, so events stop updating the title once the view is gone.
        EventPool.getInstance().addListener("PayMengDouEvent", mengDouListener);
        // Runs last because it reads the containers through voipRootView and creates the child
        // fragments that onStart dereferences.
        initContainers();
    }

    Consumer<Throwable> errorConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {

        }
    };

    EventListener mengDouListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            // Events that arrive before the views exist return without touching the title.
            if (null == titleLayout) {
                return true;
            }
            PayMengDouEvent setCover = (PayMengDouEvent) event;
            long val = setCover.getAmount();
            // The amount from the event is shown at once, and a fresh OrderService request then
            // overwrites it when it completes.
            String amount = "萌豆" + val;
            titleLayout.setTitle(amount);
            subscribeTitleUpdates();
            return false;
        }
    };

    void subscribeTitleUpdates() {
        // observeOn the main thread because the consumer writes to titleLayout; request errors go
        // to errorConsumer.
        OrderService.getInstance().requestMengdouCount().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long amount) throws Exception {
                setTitleAmount(amount);
            }

            public void setTitleAmount(Long value) {
                String amount = "萌豆" + value;
                titleLayout.setTitle(amount);
            }
        }, errorConsumer);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_ornament_layout;
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        restoreFilterSettings();
        if (effectFragment != null) {
            effectFragment.resumeClickListener();
        }
        if (filterFragment != null) {
            filterFragment.restoreState();
        }
    }

    @Override
    protected void onFragmentInvisible(FuFragment fragmentPercentage) {
        super.onFragmentInvisible(fragmentPercentage);
        if (effectFragment != null) {
            effectFragment.pauseClickListener();
        }
        if (filterFragment != null) {
            filterFragment.onHide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventPool.getInstance().removeListener("PayMengDouEvent", mengDouListener);
        if (filterPanel != null) {
            filterPanel.clearFilterSelectListener();
        }
        if (effectPanel != null) {
            effectPanel.unregisterEffectUpdate();
        }
    }

    protected void restoreFilterSettings() {
        // The title starts from the balance cached under settings key 124 (0 if absent) until an
        // event or the OrderService request updates it.
        long usrPinyoBeans = AppContext.getInstance().getAccount().getSettings().getLong(124, 0);
        String titleText = "萌豆" + usrPinyoBeans;
        titleLayout.setTitle(titleText);
        // Key 127 defaults to 3. Value 1 sets the male title and icon, 2 the female ones and 3 the
        // all text with the neutral icon; any other value keeps the previous title.
        switch (AppContext.getInstance().getAccount().getSettings().getInt(127, 3)) {
            case 1:
                titleLayout.setRightTitle("只看男");
                titleLayout.setRightTitleIcon(R.drawable.ic_gender_male);
                break;
            case 2:
                titleLayout.setRightTitle("只看女");
                titleLayout.setRightTitleIcon(R.drawable.ic_gender_female);
                break;
            case 3:
                titleLayout.setRightTitle(getString(R.string.str_all));
                titleLayout.setRightTitleIcon(R.drawable.ic_gender);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before super so that the inflater is in place by the time onContentCreated runs.
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        // The child fragments were created in onContentCreated; a panel can still be null here,
        // which showEffectPanel and showFilterPanel check for.
        filterPanel = filterFragment.getFilterFragment();
        effectPanel = effectFragment.getEffectFragment();
        // init layout params
        if (isPanelShowing()) {
            layoutPanelsFullscreen();
        } else {
            layoutPanelsCorner();
        }
        super.onStart();
    }

    @Override
    public void releaseEffects() {
        // After the state is saved, fragment transactions can no longer be committed, so this
        // method and the two show methods return early.
        if (isStateSaved()) {
            return;
        }
        if (effectFragment != null) {
            // disablePanels hides both buttons and then goes through stopEffects, which puts the
            // containers back in the corner layout.
            disablePanels();
            effectFragment.openEffectPanel();
        }
    }

    void showEffectPanel() {
        if (isStateSaved()) {
            return;
        }
        // Closes an open effect panel: the buttons come back and the corner layout returns through
        // stopEffects, then the panel fragment is hidden.
        if (effectPanel != null && effectFragment != null && effectFragment.isEffectPanelOpen()) {
            // enablePanels also ends in stopEffects, so the corner layout is applied before the
            // commit.
            enablePanels();
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.hide(effectPanel);
            trans.commit();
        }
    }

    void showFilterPanel() {
        if (isStateSaved()) {
            return;
        }
        // The same flow for the filter panel, run only while its bar is shown.
        if (filterPanel != null && filterFragment.isFilterBarShown()) {
            enablePanels();
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.hide(filterPanel);
            trans.commit();
        }
    }

    /**
     * Hides both buttons; stopEffects then runs the subclass override, which in
     * StrangerUserOperateFragment shows the bottom content again, and restores the corner layout.
     */
    public void disablePanels() {
        effectFragment.setButtonVisible(false);
        filterFragment.setButtonVisible(false);
        stopEffects();
    }

    /**
     * Shows both buttons and goes through the same stopEffects path as disablePanels.
     */
    public void enablePanels() {
        effectFragment.setButtonVisible(true);
        filterFragment.setButtonVisible(true);
        stopEffects();
    }

    /**
     * Returns the height of the open panel: the filter panel wins when both report open, and the
     * result is 0 when neither is open.
     */
    public int getCurrentId() {
        int currentView = 0;
        if (filterFragment.isFilterBarShown()) {
            currentView = filterPanel.getPanelHeight();
        } else if (effectFragment.isEffectPanelOpen()) {
            currentView = effectPanel.getBottomHeight();
        }
        return currentView;
    }

    private void initContainers() {
        // These containers must be found before any layout method runs, because layoutPanelsCorner
        // and layoutPanelsFullscreen set their params without a null check.
        filterContainer = (FrameLayout) voipRootView.findViewById(R.id.filter_container);
        effectContainer = (FrameLayout) voipRootView.findViewById(R.id.effect_container);
        initFilterFragment();
        initEffectFragment();
    }


    private void initFilterFragment() {
        // An existing child in the container is reused, for example one restored by the fragment
        // manager; the callback and listener are set only on a newly created one.
        filterFragment = (FilterButtonFragment) getChildFragmentManager().findFragmentById(R.id.filter_container);
        if (null == filterFragment) {
            filterFragment = new FilterButtonFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.filter_container, filterFragment);
            transaction.commit();
            filterFragment.setCallback((BaseFragment.PanelCallback) this);
            filterFragment.setListener((BaseFragment.PanelListener) this);
        }
    }

    private void initEffectFragment() {
        // Same reuse rule as initFilterFragment, for the effect bar.
        effectFragment = (EffectBarFragment) getChildFragmentManager().findFragmentById(R.id.effect_container);
        if (null == effectFragment) {
            effectFragment = new EffectBarFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.effect_container, effectFragment);
            transaction.commit();
            effectFragment.setCallback((BaseFragment.PanelCallback) this);
            effectFragment.setListener((BaseFragment.PanelListener) this);
        }
    }

    @Override
    public void updateFilterDataList(FilterParams[] currentFilterInfo, int filter_target) {
        Logger.d("StrangerVoipBaseFragment", "doUpdateFilterDataList  filterShowDatas:" + currentFilterInfo);
        // Passes the filter data straight to the subclass hook, which in
        // StrangerUserOperateFragment reaches the host activity.
        updateFilterList(currentFilterInfo, filter_target);
    }

    @Override
    public void onFaceLevelChanged(int faceModelLevel) {
        Logger.d("StrangerVoipBaseFragment", "onFaceModeLevelChanged  level:" + faceModelLevel);
    }

    @Override
    public void onFaceLevel3Changed(int bigEyeSliderValue) {
        setEffectLevel(3, bigEyeSliderValue);
    }

    @Override
    public void onFaceLevel1Changed(int lightnessSliderValue) {
        setEffectLevel(1, lightnessSliderValue);
    }

    @Override
    public void onFaceLevel0Changed(int enlargeEyeSliderValue) {
        setEffectLevel(0, enlargeEyeSliderValue);
    }

    @Override
    public void onFaceLevel2Changed(int skinSmoothSliderValue) {
        setEffectLevel(2, skinSmoothSliderValue);
    }

    @Override
    public void onFaceLevel4Changed(int slimFaceSliderValue) {
        setEffectLevel(4, slimFaceSliderValue);
    }

    @Override
    public void onFaceLevel5Changed(int noseSliderValue) {
        setEffectLevel(5, noseSliderValue);
    }

    @Override
    public void onFaceLevel6Changed(int mouthSliderValue) {
        setEffectLevel(6, mouthSliderValue);
    }

    @Override
    public void onLevelReset() {
        // Resets all seven slider types, 0 to 6, to 50 through setEffectLevel.
        setEffectLevel(4, 50);
        setEffectLevel(2, 50);
        setEffectLevel(3, 50);
        setEffectLevel(1, 50);
        setEffectLevel(0, 50);
        setEffectLevel(5, 50);
        setEffectLevel(6, 50);
    }

    @Override
    public void onFilterIdChanged(long peerId) {
        // The filter id arrives here and is passed on as the peer id.
        setPeerId(peerId);
    }

    @Override
    public void onEffectNameChanged(String msg, String info) {

    }

    @Override
    public void onEffectInfoSelected(EffectInfo effectInfo) {
        dispatchMessage(effectInfo);
    }

    @Override
    public boolean isFaceTipAllowed() {
        // Returns true only while the fragment state is saved.
        return isStateSaved() ? true : false;
    }

    @Override
    public void pauseEffects() {
        // Does nothing until both child fragments exist; otherwise it starts the slide-out of
        // whichever panel is open.
        if (effectFragment == null || filterFragment == null) {
            return;
        }
        if (effectFragment.isEffectPanelOpen()) {
            effectFragment.slideOutFaceContainer();
        }
        if (filterFragment.isFilterBarShown()) {
            filterFragment.onFilterAnimStart();
        }
    }

    @Override
    public void stopEffects() {
        // The children are only notified when both exist; the corner layout is applied in every
        // case.
        if (effectFragment != null && filterFragment != null) {
            effectFragment.onEffectPanelClosed();
            filterFragment.refreshButtons();
        }
        layoutPanelsCorner();
    }

    @Override
    public void resumeEffects() {
        if (effectFragment == null || filterFragment == null) {
            return;
        }
        // Lets the children react to a panel opening: the effect bar is told and the filter
        // buttons are hidden.
        effectFragment.onEffectPanelOpened();
        filterFragment.hideButtonsIfShown();
    }

    @Override
    public void onEffectOrFilterBtnClick(int clickBtnType, boolean isPanelOpen) {
        Logger.d("StrangerVoipBaseFragment", "effectOrFilterBtnClick  clickBtnType:" + clickBtnType + ",isShowContent:" + isPanelOpen);
        // An open panel needs full-screen containers so that it can draw over the screen; closing
        // it returns to the two small buttons.
        if (isPanelOpen) {
            layoutPanelsFullscreen();
        } else {
            layoutPanelsCorner();
        }
    }

    @Override
    public void onBarVisibilityChanged(boolean isTouched) {
    }

    @Override
    public void onEffectsStateChanged() {
    }

    protected void layoutPanelsCorner() {
        RelativeLayout.LayoutParams effectLparams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(40), CommonUtils.dpToPx(40));
        effectLparams.rightMargin = CommonUtils.dpToPx(13.5f);
        // The effect button's right edge sits one margin left of the screen centre. At 3x density
        // on a 1080 px screen, the width is 120 px and the margin about 40 px, giving a left
        // margin of 540 - 120 - 40 = 380.
        effectLparams.leftMargin = ((CommonUtils.getScreenWidth() / 2) - effectLparams.width - effectLparams.rightMargin);
        RelativeLayout.LayoutParams filterLparams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(40), CommonUtils.dpToPx(40));
        filterLparams.leftMargin = CommonUtils.dpToPx(13.5f);
        // The filter container is placed to the right of the effect container, so its margin adds
        // to the effect container's right margin and the pair sits about centred.
        filterLparams.addRule(RelativeLayout.RIGHT_OF, R.id.effect_container);
        effectLparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        effectLparams.bottomMargin = bottomMarginPx;
        filterLparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        filterLparams.bottomMargin = bottomMarginPx;
        effectContainer.setLayoutParams(effectLparams);
        filterContainer.setLayoutParams(filterLparams);
    }

    protected void layoutPanelsFullscreen() {
        // One params object is shared by both containers, so each fills the parent.
        RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        filterContainer.setLayoutParams(fullScreenParams);
        effectContainer.setLayoutParams(fullScreenParams);
    }

    boolean isPanelShowing() {
        // Either open panel counts, and missing children count as closed.
        return (filterFragment != null && filterFragment.isFilterBarShown())
                || (effectFragment != null && effectFragment.isEffectPanelOpen());
    }
}
