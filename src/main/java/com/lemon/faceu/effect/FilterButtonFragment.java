/*
 * Drives the camera screen's filter button and the filter panel (a FilterItem) that opens under it
 * in the fl_filter_fragment container. Tapping the button calls openFilterBar, which adds or shows
 * that panel and hides the button. The panel's onPanelShown callback calls closeFilterBar, which
 * hides it again and brings the button back. Events on EventPool keep this fragment in step with
 * the effect button, and account setting 53 stores whether the new-filter dot is shown.
 * filterBarShown, tipShown and the effect-group fields are read by nearly every method, and
 * onCreateView must run first because most methods use its views and handler without null checks.
 */
package com.lemon.faceu.effect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.camera.BaseCameraFragment;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.effect.EffectDataManager;
import com.lemon.faceu.common.events.EffectOrFilterBtnClickEvent;
import com.lemon.faceu.common.events.ShowAdjustBarEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.device.LowEndDetector;
import com.lemon.faceu.filter.FilterItem;
import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceuoversea.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FilterButtonFragment extends BaseFragment {
    private static final String TAG = FilterButtonFragment.class.getSimpleName();

    private View rootView;
    private RelativeLayout effectAndFilterBar;
    private FrameLayout decorateFaceContainer;
    private EffectsButton effectsButton;
    private ImageView newFilterTip;
    private FilterItem filterFragment;
    /**
     * Kept in an AtomicBoolean so any thread can set or read it without locking; it is reached
     * only through setButtonEnabled and isButtonEnabled.
     */
    private AtomicBoolean buttonEnabled = new AtomicBoolean(true);
    private TextView filterLabel;

    /**
     * True while the panel is open. openFilterBar returns early when it is already set,
     * updateTipVisibility and filterLoadListener keep the dot hidden while it is set, and
     * attachFilterFragment uses it to choose between show and hide.
     */
    private boolean filterBarShown = false;
    private boolean pendingFlag = false;
    /**
     * Mirrors setting 53. filterLoadListener sets it to true and openFilterBar clears it, and each
     * writes the setting along with the field.
     */
    private boolean tipShown = false;

    public boolean hasSpecialFilter = false;
    private TextView conflictTips;
    private boolean inCamera;
    /**
     * Used as the group id when keepEffectGroup is true; otherwise updateConflictTips replaces it
     * with CommonUtils.getLastEffectId(). A value of -1 means there is no group, and the conflict
     * tip stays hidden.
     */
    private long effectGroupId = -1;
    private boolean keepEffectGroup;
    private boolean filterLoaded = false;
    private TextView lowPhoneTips;
    /**
     * Cached so that a FilterItem created later in attachFilterFragment or openFilterBar gets the
     * same ratio as setCameraRatio last gave.
     */
    private int cameraRatio = 0;
    private boolean unusedFlag = true;
    /**
     * The group last passed to onFilterSelected, read again by openFilterBar, restoreState and
     * setSpecialFilter to refresh the low-end tip.
     */
    public FilterManager.FilterGroup currentGroup = null;
    /**
     * Created on the main looper in initData. The event and refresh listeners post their view work
     * to it, so it must exist before registerEvents or loadFilters can call them.
     */
    private Handler handler;
    /**
     * While this stays -1, refreshFilterState does nothing.
     */
    private long effectId = -1;

    /**
     * Passes each FilterItem slider to a numbered callback level: slim is 0, smooth 1, jaw 2,
     * whiten 3, eye 4, nose 5 and mouth 6. Every change, and a reset, then calls
     * refreshFilterState.
     */
    private FilterItem.FaceAdjustCallback filterItemListener = new FilterItem.FaceAdjustCallback() {
        @Override
        public void onWhitenChanged(int progress) {
            if (callback != null) {
                callback.onFaceLevel3Changed(progress);
            }
            refreshFilterState();
        }

        @Override
        public void onSkinSmoothChanged(int progress) {
            if (callback != null) {
                callback.onFaceLevel1Changed(progress);
            }
            refreshFilterState();
        }

        @Override
        public void onFaceSlimChanged(int progress) {
            if (callback != null) {
                callback.onFaceLevel0Changed(progress);
            }
            refreshFilterState();
        }

        @Override
        public void onJawChanged(int progress) {
            if (callback != null) {
                callback.onFaceLevel2Changed(progress);
            }
            refreshFilterState();
        }

        @Override
        public void onEyeChanged(int progress) {
            if (callback != null) {
                callback.onFaceLevel4Changed(progress);
            }
            refreshFilterState();
        }

        @Override
        public void onNoseChanged(int progress) {
            if (callback != null) {
                callback.onFaceLevel5Changed(progress);
            }
            refreshFilterState();
        }

        @Override
        public void onMouthChanged(int progress) {
            if (callback != null) {
                callback.onFaceLevel6Changed(progress);
            }
            refreshFilterState();
        }

        @Override
        public void onFaceAdjustReset() {
            if (callback != null) {
                callback.onLevelReset();
            }
            refreshFilterState();
        }
    };

    public FilterItem getFilterFragment() {
        return filterFragment;
    }

    public EffectsButton getEffectsButton() {
        return effectsButton;
    }

    public ImageView getNewFilterTip() {
        return newFilterTip;
    }

    public boolean isFilterBarShown() {
        return filterBarShown;
    }

    public void setFilterBarShown(boolean filterBarShown) {
        this.filterBarShown = filterBarShown;
    }

    public boolean isTipShown() {
        return tipShown;
    }

    /**
     * Does nothing before onCreateView has set effectsButton, or when the button is already GONE.
     * This lets event handlers call it at any time.
     */
    public void hideButtonsIfShown() {
        if (effectsButton == null) {
            return;
        }

        if (effectsButton.getVisibility() == View.GONE) {
            return;
        }
        hideButtons();
    }

    public void refreshButtons() {
        showButtons();
    }

    /**
     * Calls show() only if the button is not already visible, then lets updateTipVisibility
     * override the dot. The last block turns the dot back on whenever tipShown and featureEnabled
     * are true, even if the bar is open.
     */
    private void showButtons() {
        if (effectsButton != null) {
            if (effectsButton.getVisibility() != View.VISIBLE) {
                show();
                updateTipVisibility();
            }
        }

        if (tipShown) {
            if (newFilterTip != null && featureEnabled) {
                newFilterTip.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs onCreateView to have run, because effectsButton and filterLabel are used without null
     * checks.
     */
    public void setFilterButtonTheme(boolean isDark) {
        int bgRes = isDark ? R.drawable.ic_choose_filter_black_overseas :
                R.drawable.ic_choose_filter_overseas;
        effectsButton.setBackgroundResource(bgRes);

        int textColor = isDark ? R.color.black : R.color.white;
        filterLabel.setTextColor(getResources().getColor(textColor));
    }

    /**
     * Unlike hideButtonsIfShown, this assumes the views exist and also hides the label and the
     * dot.
     */
    public void hideButtons() {
        effectsButton.setVisibility(View.GONE);
        newFilterTip.setVisibility(View.GONE);
        filterLabel.setVisibility(View.GONE);
    }

    /**
     * 设置小点是否能显示
     *
     * @param visible
     */
    public void setTipVisible(boolean visible) {
        newFilterTip.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonVisible(boolean visible) {
        effectsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        filterLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonsVisibility(int visibility) {
        effectsButton.setVisibility(visibility);
        filterLabel.setVisibility(visibility);
    }

    /**
     * The dot here depends only on tipShown; featureEnabled and filterBarShown are ignored, unlike
     * in updateTipVisibility.
     */
    public void show() {
        effectsButton.setVisibility(View.VISIBLE);
        newFilterTip.setVisibility(tipShown ? View.VISIBLE : View.GONE);
        filterLabel.setVisibility(View.VISIBLE);
    }

    public void setButtonEnabled(boolean enabled) {
        buttonEnabled.set(enabled);
    }

    public boolean isButtonEnabled() {
        return buttonEnabled.get();
    }

    /**
     * The dot shows only when all three conditions hold. For example, featureEnabled true,
     * tipShown true and filterBarShown true gives GONE.
     */
    public void updateTipVisibility() {
        boolean visible = featureEnabled && (tipShown && !filterBarShown);
        newFilterTip.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideTip() {
        if (newFilterTip != null) {
            newFilterTip.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filter_button_oversea, container, false);
        filterLabel = (TextView) rootView.findViewById(R.id.tv_label_filter);
        effectAndFilterBar = (RelativeLayout) rootView.findViewById(R.id.rl_frag_camera_effect_and_filter_bar);
        decorateFaceContainer = (FrameLayout) rootView.findViewById(R.id.fl_decorate_face_fragment);
        effectsButton = (EffectsButton) rootView.findViewById(R.id.btn_switch_filter);
        newFilterTip = (ImageView) rootView.findViewById(R.id.iv_new_filter_tip);
        conflictTips = (TextView) rootView.findViewById(R.id.tv_conflict_tips);
        lowPhoneTips = (TextView) rootView.findViewById(R.id.tv_low_phone_beautify_tips);
        effectsButton.setOnClickEffectButtonListener(effectButtonListener);
        // The instanceof test is already false for a null parent. inCamera later goes to
        // FilterItem.setBottomMode.
        if (getParentFragment() != null && getParentFragment() instanceof BaseCameraFragment) {
            inCamera = true;
        }
        // initData must come first because it creates the handler that the listeners registered
        // below post to.
        initData();
        attachFilterFragment();
        registerEvents();
        // config key 53 holds whether the new-filter tip is pending
        tipShown = AppContext.getInstance().getAccount().getSettings().getInt(
                53, 0) == 1;
        // Sets the dot's first visibility from the stored flag alone, without checking
        // featureEnabled.
        newFilterTip.setVisibility(!tipShown ? (View.GONE) : (View.VISIBLE));
        return rootView;
    }

    /**
     * Always passes true as the keep flag, unlike setEffectGroup, which passes the stored one.
     */
    public void notifyEffectChanged(long groupId) {
        if (filterFragment != null) {
            filterFragment.setRecordState(groupId, true);
        }
    }

    /**
     * Shows the conflict tip only when a type-1 group is selected (hasSpecialFilter) and the
     * effect group's info exists with a type other than 2. It sits 8dp above the panel: with a
     * panel height of 300px and a density of 2, dpToPx(8) is 16, so bottomMargin is 316. If the
     * info is null, visibility is left as it was.
     */
    public void updateConflictTips() {
        if (conflictTips != null) {
            if (!keepEffectGroup) {
                effectGroupId = CommonUtils.getLastEffectId();
            }
            if (effectGroupId != -1 && hasSpecialFilter) {
                InterEffectInfo effectInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(effectGroupId);
                if (effectInfo != null) {
                    if (effectInfo.getType() != 2) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) conflictTips.getLayoutParams();
                        params.bottomMargin = filterFragment.getPanelHeight() + CommonUtils.dpToPx(8.0F);
                        conflictTips.setVisibility(View.VISIBLE);
                        conflictTips.setLayoutParams(params);
                        StatisticsManager.peekInstance().reportTo("1305_decorate_face_conflict_effect");
                    } else {
                        conflictTips.setVisibility(View.GONE);
                    }
                }
            } else {
                conflictTips.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets no listener; it only toggles the low-end tip. The tip is shown above the panel only on
     * a low-end device with groupId 2 selected. A null group leaves it unchanged.
     */
    private void setListener(FilterManager.FilterGroup group) {
        if (group != null) {
            if (!LowEndDetector.isLowEndDevice(getContext())) {
                lowPhoneTips.setVisibility(View.GONE);
            } else if (group.groupId == 2) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lowPhoneTips.getLayoutParams();
                params.bottomMargin = filterFragment.getPanelHeight() + CommonUtils.dpToPx(8.0F);
                lowPhoneTips.setVisibility(View.VISIBLE);
                lowPhoneTips.setLayoutParams(params);
            } else {
                lowPhoneTips.setVisibility(View.GONE);
            }
        }
    }

    private void resetFilterState() {
        if (filterFragment != null) {
            filterFragment.hideFaceAdjustHint();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * onDestroyView removes both listeners. unregisterEvents removes only the click listener, so
     * filter updates still arrive between onHide and restoreState.
     */
    protected void registerEvents() {
        EventPool.getInstance().addListener("FilterUpdateEvent", filterUpdateListener);
        EventPool.getInstance().addListener("EffectOrFilterBtnClickEvent", effectBtnClickListener);
    }

    protected void unregisterEvents() {
        EventPool.getInstance().removeListener("EffectOrFilterBtnClickEvent", effectBtnClickListener);
    }

    /**
     * Reacts to the FilterItem panel's life and selections, tying them back to the button, the
     * tips and the host's listener.
     */
    private FilterItem.FilterSelectListener filterBarActionListener = new FilterItem.FilterSelectListener() {
        @Override
        public void onPanelPrepare() {

            Logger.d(TAG, "mFilterBarActionLsn animDownStart");

            // When a host listener exists it handles effect release; otherwise the empty
            // onFilterAnimStart hook runs.
            if (listener != null) {
                listener.releaseEffects();
            } else {
                onFilterAnimStart();
            }
        }

        @Override
        public void onPanelShown() {

            Logger.d(TAG, "mFilterBarActionLsn hideChooseEffectBar");
            // The published event has btnType 2, so this fragment's own effectBtnClickListener
            // ignores it. Other listeners get index 10, which in effectBtnClickListener brings the
            // buttons back.
            EffectOrFilterBtnClickEvent event = new EffectOrFilterBtnClickEvent(2, 10);
            EventPool.getInstance().publish(event);
            closeFilterBar();
        }

        @Override
        public void onFilterTypeChanged(int filterType) {
            if (callback != null) {
                callback.updateFilterDataList(getFilterEffects(), filterType);
            }
        }

        @Override
        public void onFilterPlayStateChanged(boolean isPlaying, long filterId) {
            // Marks that at least one play-state report arrived. Only a playing filter is passed
            // on, and the listener is not told when the id is -1.
            filterLoaded = true;
            if (isPlaying) {
                notifyEffectChanged(filterId);
            }

            if (listener != null && isPlaying && filterId != -1) {
                listener.onEffectsStateChanged();
            }
        }

        @Override
        public void onFilterSelected(FilterManager.FilterGroup group, boolean isTipVisible) {
            if (group != null) {
                // Analytics are skipped when there is no source. The change in selection state
                // below still applies.
                if (!TextUtils.isEmpty(getSource())) {
                    HashMap<String, String> kv = new HashMap<>();
                    kv.put("enter_from", getSource());
                    kv.put("tips", isTipVisible ? "yes" : "no");
                    reportFilterClick(group, kv);
                }

                // Only a group of type 1 counts as special, and any other type clears the flag
                // before the conflict tip is recomputed.
                hasSpecialFilter = group.type == 1;
                currentGroup = group;

                updateConflictTips();
                setListener(group);
            }
        }

        @Override
        public void onFaceAdjustModeChanged(boolean enabled) {
            if (listener != null) {
                listener.onBarVisibilityChanged(enabled);
            }
        }
    };

    /**
     * Reloads filters on the main thread when a FilterUpdateEvent arrives, with true as the second
     * argument to loadFilters. It returns false, like the other listeners here.
     */
    EventListener filterUpdateListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent baseEvent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (filterFragment != null && filterLoadListener != null) {
                        filterFragment.loadFilters(filterLoadListener, true);
                    }
                }
            });

            return false;
        }
    };

    /**
     * Runs when the button's click effect ends. It reports the tap, then opens the bar unless it
     * is already open. In that case the host listener gets index 1 from openFilterBar and then
     * index 2 here, and index 11 is published for others.
     */
    private EffectsButton.EffectsButtonListener effectButtonListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            HashMap<String, String> kv = new HashMap<String, String>();
            // The map is filled before the source check, but it is only sent when the source is
            // non-empty.
            kv.put("enter_from", getSource());
            if (tipShown) {
                kv.put("tips", "yes");
            } else {
                kv.put("tips", "no");
            }

            if (!TextUtils.isEmpty(getSource())) {
                StatisticsManager.peekInstance().reportTo("open_special_effect_option", kv, ReportType.FACEU, ReportType.TOUTIAO);
            }

            Logger.i(TAG, "onclickFilterBtn");

            if (!filterBarShown) {
                openFilterBar();

                if (listener != null) {
                    listener.onEffectOrFilterBtnClick(2, true);
                }

                EffectOrFilterBtnClickEvent event = new EffectOrFilterBtnClickEvent(2, 11);
                EventPool.getInstance().publish(event);
            }
        }
    };

    /**
     * Reacts to clicks published by others: index 11 pauses effects, or hides the buttons when
     * there is no host listener, and index 10 shows the buttons again. Any other index is ignored.
     */
    private EventListener effectBtnClickListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent baseEvent) {
            EffectOrFilterBtnClickEvent event = (EffectOrFilterBtnClickEvent) baseEvent;
            // events of type 2 are the ones this fragment publishes itself
            if (event.btnType == 2) {
                return false;
            }

            if (event.btnIndex == 11) {
                if (listener != null) {
                    listener.pauseEffects();
                } else {
                    hideButtonsIfShown();
                }
            } else if (event.btnIndex == 10) {
                showButtons();
            }
            return false;
        }
    };

    /**
     * Called by FilterItem after loading filters with this listener. When the feature is enabled
     * it stores 1 under setting 53, sets tipShown and shows the dot unless the bar is open, all on
     * the main thread through the handler.
     */
    private FilterItem.RefreshListener filterLoadListener = new FilterItem.RefreshListener() {
        @Override
        public void onRefresh() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (FilterButtonFragment.this.featureEnabled) {

                        AppContext.getInstance().getAccount().getSettings().setInt(
                                53, 1);
                        tipShown = true;

                        if (FilterButtonFragment.this.featureEnabled && !filterBarShown) {
                            newFilterTip.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };

    private void initData() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * If the container already holds a fragment, that FilterItem is rewired and shown or hidden to
     * match filterBarShown. Otherwise filterBarShown is reset, and a FilterItem is created but not
     * added; openFilterBar adds it later and onStart loads its filters.
     */
    private void attachFilterFragment() {
        //have been created and add to acticity, it is not the first onCreateView.
        if (getFragmentManager().findFragmentById(R.id.fl_filter_fragment) != null) {
            // When the activity is gone or finishing, the existing panel is left unwired and
            // filterFragment keeps its earlier value.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            FragmentTransaction ftFilter = getFragmentManager().beginTransaction();
            filterFragment = (FilterItem) getFragmentManager().findFragmentById(R.id.fl_filter_fragment);
            filterFragment.reloadFilters(getContext());
            filterFragment.setCameraRatio(cameraRatio);
            filterFragment.setFilterSelectListener(filterBarActionListener);
            filterFragment.setBottomMode(inCamera);
            filterFragment.setFaceAdjustCallback(filterItemListener);

            if (filterBarShown) {
                ftFilter.show(filterFragment);
                if (listener != null) {
                    listener.pauseEffects();
                } else {
                    hideButtonsIfShown();
                }
            } else {
                ftFilter.hide(filterFragment);

                if (!filterBarShown) {
                    if (listener != null) {
                        listener.stopEffects();
                    } else {
                        refreshButtons();
                    }
                }
            }
            ftFilter.commit();
        } else {
            //have not been created and show.
            filterBarShown = false;
            if (filterFragment == null) {
                filterFragment = new FilterItem();
                filterFragment.setFilterSelectListener(filterBarActionListener);
                filterFragment.reloadFilters(getContext());
                filterFragment.setBottomMode(inCamera);
                filterFragment.setCameraRatio(cameraRatio);
                filterFragment.setFaceAdjustCallback(filterItemListener);
            }
        }
    }

    /**
     * Returns at once when callback.isFaceTipAllowed() is true. It always refreshes both tips and
     * publishes ShowAdjustBarEvent with the panel height, even if the bar is already open; only
     * the steps after that are skipped when it is open. Note that filterFragment must already
     * exist, since getPanelHeight is called on it before any null check.
     */
    public void openFilterBar() {
        if (callback != null && callback.isFaceTipAllowed()) {
            return;
        }

        updateConflictTips();
        setListener(currentGroup);

        ShowAdjustBarEvent event = new ShowAdjustBarEvent();
        event.visible = true;
        event.progress = filterFragment.getPanelHeight();
        EventPool.getInstance().publish(event);

        if (filterBarShown) {
            return;
        }

        // Opening the bar clears the new-filter dot for good: both the field and setting 53 are
        // reset.
        if (tipShown) {
            newFilterTip.setVisibility(View.GONE);
            tipShown = false;
            AppContext.getInstance().getAccount().getSettings().setInt(
                    53, 0);
        }

        effectsButton.setVisibility(View.GONE);
        filterLabel.setVisibility(View.GONE);

        // Set before the activity check, so a finishing activity leaves the flag true without
        // running a transaction.
        filterBarShown = true;

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (listener != null) {
            listener.onEffectOrFilterBtnClick(1, true);
        }

        FragmentTransaction ftFilter = getFragmentManager().beginTransaction();
        // The first open adds the FilterItem to the container, and later opens only show it again.
        if (getFragmentManager().findFragmentById(R.id.fl_filter_fragment) == null) {
            if (filterFragment == null) {
                // Setting 84 equal to 1 becomes the second argument to loadFilters, the same rule
                // used in ensureFilterFragment and onStart.
                int adjustResult = AppContext.getInstance().getAccount().getSettings().getInt(84, 0);
                boolean toShowTip = (adjustResult == 1);
                filterFragment = new FilterItem();
                filterFragment.setFilterSelectListener(filterBarActionListener);
                filterFragment.reloadFilters(getContext());
                filterFragment.loadFilters(filterLoadListener, toShowTip);
                filterFragment.setBottomMode(inCamera);
                filterFragment.setCameraRatio(cameraRatio);

            }
            ftFilter.add(R.id.fl_filter_fragment, filterFragment);
        } else {
            ftFilter.show(filterFragment);
        }
        ftFilter.commit();

        // commit only schedules the transaction, so this call may run before the fragment is
        // attached.
        filterFragment.showFilterPanel();

        if (listener != null) {
            listener.pauseEffects();
        } else {
            hideButtonsIfShown();
        }

        // Passes the stored group and keep flag to the panel so that it matches what
        // setEffectGroup last set.
        filterFragment.setRecordState(effectGroupId, keepEffectGroup);
        filterFragment.refreshFaceTip();
    }

    /**
     * Undoes openFilterBar under the same isFaceTipAllowed guard. The host listener hears index 2
     * even when the panel is already hidden, and the stop or refresh step and the tip hiding run
     * on every call that passes the guard.
     */
    private void closeFilterBar() {
        if (callback != null && callback.isFaceTipAllowed()) {
            return;
        }

        if (listener != null) {
            listener.onEffectOrFilterBtnClick(2, false);
        }

        if (filterFragment != null) {
            if (filterBarShown) {
                ShowAdjustBarEvent event = new ShowAdjustBarEvent();
                event.visible = false;
                event.progress = filterFragment.getPanelHeight();
                EventPool.getInstance().publish(event);

                // Cleared before the activity check, so the state reads as closed even when the
                // hide transaction is skipped.
                filterBarShown = false;

                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                FragmentTransaction ftFilter = getFragmentManager().beginTransaction();
                ftFilter.hide(filterFragment);
                ftFilter.commit();
            }
        }

        if (listener != null) {
            listener.stopEffects();
        } else {
            refreshButtons();
        }

        // Uses the views without null checks, so onCreateView must have run.
        conflictTips.setVisibility(View.GONE);
        lowPhoneTips.setVisibility(View.GONE);
    }

    /**
     * Returns an empty array rather than null when no panel exists, so callers can iterate over
     * the result directly.
     */
    public FilterParams[] getFilterEffects() {
        return filterFragment != null ? filterFragment.getFilterResults() : new FilterParams[0];
    }

    public void onFilterAnimStart() {
    }

    @Override
    public void onDestroyView() {
        unregisterEvents();
        EventPool.getInstance().removeListener("FilterUpdateEvent", filterUpdateListener);
        super.onDestroyView();
    }

    /**
     * Creates the FilterItem and loads its filters when it is missing, but unlike the other
     * creation paths it sets no bottom mode, camera ratio or face-adjust callback. An existing
     * instance only gets the select listener again.
     */
    public void ensureFilterFragment() {
        if (filterFragment == null) {
            filterFragment = new FilterItem();
            filterFragment.setFilterSelectListener(filterBarActionListener);
            filterFragment.reloadFilters(getContext());

            int adjustResult = AppContext.getInstance().getAccount().getSettings().getInt(84, 0);
            boolean toShowTip = (adjustResult == 1);
            filterFragment.loadFilters(filterLoadListener, toShowTip);
        } else {
            filterFragment.setFilterSelectListener(filterBarActionListener);
        }
    }

    /**
     * A kept effect group leaves the conflict tip visible while this fragment is hidden.
     */
    public void onHide() {
        unregisterEvents();

        if (conflictTips != null && !keepEffectGroup) {
            conflictTips.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the tips only when the bar was left open, then registers both listeners again.
     */
    public void restoreState() {
        if (filterBarShown) {
            updateConflictTips();
            setListener(currentGroup);
            resetFilterState();
        }

        registerEvents();
    }

    /**
     * Turns the filter list off when the effect for effectId disables filters, and back on
     * otherwise. Nothing happens while effectId is -1 or before a panel exists.
     */
    public void refreshFilterState() {
        if (effectId != -1) {
            if (filterFragment != null) {
                EffectDataManager.EffectDataItem effectDataItem = EffectDataManager.getEffectData(effectId);
                filterFragment.setAdapterEnabled(!effectDataItem.isFilterDisabled());
            }
        }
    }

    /**
     * Stores the id and the keep flag for later calls to updateConflictTips and openFilterBar, and
     * passes them on to the panel when one exists.
     */
    public void setEffectGroup(long id, boolean keep) {
        keepEffectGroup = keep;
        effectGroupId = id;

        if (filterFragment != null) {
            filterFragment.setRecordState(effectGroupId, keepEffectGroup);
        }
    }

    /**
     * Reloads filters on every start, so a FilterItem created in attachFilterFragment gets its
     * first load here.
     */
    @Override
    public void onStart() {
        super.onStart();

        int adjustResult = AppContext.getInstance().getAccount().getSettings().getInt(84, 0);
        boolean toShowTip = (adjustResult == 1);

        if (filterFragment != null && filterLoadListener != null) {
            Logger.d(TAG, "onStart update filter!");
            filterFragment.loadFilters(filterLoadListener, toShowTip);
        }
    }

    /**
     * groupId 1, 2 and 3 map to event names. Any other id leaves the name empty, so only the log
     * line is written.
     */
    private void reportFilterClick(FilterManager.FilterGroup group, HashMap<String, String> kv) {
        if (kv == null) {
            return;
        }

        String eventName = "";
        switch (group.groupId) {
            case 1:
                eventName = "click_special_effect_filter_option";
                break;
            case 2:
                eventName = "click_special_effect_beauty_option";
                break;
            case 3:
                eventName = "click_special_effect_shape_option";
                break;
        }
        Logger.d(TAG, "group.type = " + group.type + ",event Name = " + eventName);

        if (!TextUtils.isEmpty(eventName)) {
            StatisticsManager.peekInstance().reportTo(eventName, kv, ReportType.FACEU, ReportType.TOUTIAO);
        }
    }

    /**
     * Stores the ratio so a FilterItem created later gets it too, and also passes it on to the
     * panel when one exists.
     */
    public void setCameraRatio(int ratio) {
        cameraRatio = ratio;
        if (filterFragment != null) {
            filterFragment.setCameraRatio(cameraRatio);
        }
    }

    /**
     * Recomputes both tips right away from the new flag and the last selected group.
     */
    public void setSpecialFilter(boolean hasSpecialFilter) {
        this.hasSpecialFilter = hasSpecialFilter;
        updateConflictTips();
        setListener(currentGroup);
    }
}
