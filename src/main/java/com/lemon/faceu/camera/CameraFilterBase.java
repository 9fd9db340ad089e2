/*
 * Builds the camera screen's filter and effect controls on top of the preview fragment it extends,
 * hosting a filter bar and an effect bar as child fragments in two containers. onContentCreated
 * binds views, creates or re-finds both bars, restores their saved flags and registers two
 * event-pool listeners, which onDestroyView removes again. Layout moves between two states:
 * layoutBottomContainers docks both containers as small buttons at the bottom, and
 * layoutFullScreen stretches them over the screen while a panel is open. The bars report back
 * through the panel callback methods, which adjust the current GPU filter's face level, distortion
 * sizes and the selected effect. The aspect ratio in cameraRatio drives the preview size, the
 * screen mode and the background view's animation.
 */
package com.lemon.faceu.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceu.activity.DeepLinkWebViewActivity;
import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.events.FilterSwitchEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.ActionThrottle;
import com.lemon.faceu.common.util.AssistProviderQuery;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.decorate.WaterMarkManager;
import com.lemon.faceu.editor.config.StickerConfigActivity;
import com.lemon.faceu.effect.BaseFragment;
import com.lemon.faceu.effect.ChooseEffectFragment;
import com.lemon.faceu.effect.EffectBarFragment;
import com.lemon.faceu.effect.EffectManager;
import com.lemon.faceu.effect.FilterButtonFragment;
import com.lemon.faceu.effect.FilterTextView;
import com.lemon.faceu.filter.FilterItem;
import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.plugin.camera.effect.CuteCameraFragment;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.plugin.camera.misc.PreviewParams;
import com.lemon.faceu.report2.EventReport;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.view.CameraBgView;
import com.lemon.faceu.view.CameraFocusView;
import com.lemon.faceu.web.controller.WebController;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.Map;

/**
 * Camera base class with filter and effect functionality.
 */
public abstract class CameraFilterBase extends CuteCameraFragment implements BaseFragment.PanelListener, BaseFragment.PanelCallback {
    /**
     * Top margin, in pixels, given to the preview and face view when the ratio resolves to square
     * in updatePreviewLayout.
     */
    public static final int cameraTopMargin = CameraLayoutConfig.squareTopMargin;
    /**
     * Bottom margin, in pixels (56 dp), used for both docked containers in layoutBottomContainers.
     */
    public static final int bottomMargin = CommonUtils.dpToPx(56);

    protected View cameraRootView;
    protected FrameLayout filterContainer;
    protected FrameLayout effectContainer;
    protected EffectBarFragment effectBar;
    protected FilterButtonFragment filterBar;
    protected EffectsButton h5EntranceButton;
    protected EffectsButton filterButton;
    protected EffectsButton effectButton;
    protected ImageView effectIcon;
    protected ImageView filterIcon;
    /**
     * Filter most recently passed to applyEffectParams; onFaceLevelChanged writes the level into
     * it only while it is non-null and supports face levels.
     */
    protected LabeledFilter gpuFilter;
    protected FragmentManager fragmentManager;
    /**
     * Initial effect name until onEffectNameChanged replaces it; getEffectName returns this field.
     */
    protected String selectedEffectName = "caomeimao";
    protected String effectGroupName = "";
    protected int detectedDirection = 0;
    /**
     * Aspect ratio code: 0 fills the parent, 1 is 4:3 and 2 (or any other nonzero value) gets a
     * square preview in updatePreviewLayout; 1 and 2 also select a wide screen mode.
     */
    public int cameraRatio = 0;
    private boolean layoutDirty = false;
    /**
     * True while both containers sit 20 dp higher after a positive bar height in
     * cameraBgBarListener, so the shift is undone when the height drops to zero.
     */
    private boolean topMarginShifted = false;
    /**
     * Set by layoutFullScreen; setH5Background and its animator read it to keep the containers
     * untranslated while panels fill the screen.
     */
    private boolean fullScreenMode = false;

    CameraBgView cameraBgView;
    private CameraFocusView focusView;
    private WaterMarkManager waterMarkManager;
    public EffectsButton switchCameraButton;
    private Button stickerConfigButton;
    private FilterTextView filterNameText;

    protected CameraFilterBase() {
    }

    /**
     * Order matters: bindViews must create or find both bars before the saved flags below are
     * written into them, and the sticker config button is only wired when the assist provider
     * answers the exact string "true", in which case FeatureConfig is also disabled. The two
     * event-pool listeners added at the end are removed in onDestroyView.
     */
    @Override
    protected void onContentCreated(View view, Bundle savedInstanceState) {
        super.onContentCreated(view, savedInstanceState);
        Logger.i("CameraFilterBase", "initView");
        setBackEnabled(false);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fragmentManager = getChildFragmentManager();
        cameraRootView = view;

        bindViews();

        stickerConfigButton = (Button)cameraRootView.findViewById(R.id.btn_sticker_config);
        if (stickerConfigButton != null) {
            String value = AssistProviderQuery.queryAssistValue("pref_show_sticker_config");
            if ("true".equals(value)) {
                stickerConfigButton.setOnClickListener(stickerConfigClickListener);
                stickerConfigButton.setVisibility(View.VISIBLE);
                FeatureConfig.setEnabled(false);
            }
        }

        // The four keys match those written in onSaveInstanceState; "face_tip_show" carries the
        // effect bar's shaking state.
        if (savedInstanceState != null) {
            filterBar.setFilterBarShown(savedInstanceState.getBoolean("filter_bar_show"));
            effectBar.setEffectPanelOpen(savedInstanceState.getBoolean("effect_bar_show"));
            effectBar.setHasNewTip(savedInstanceState.getBoolean("effect_tip_show"));
            effectBar.setShaking(savedInstanceState.getBoolean("face_tip_show"));
        }

        switchCameraButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_switch_camera);
        switchCameraButton.setOnClickEffectButtonListener(switchClickListener);
        // The button's selected state mirrors the current camera facing, front being selected.
        switchCameraButton.setSelected(isFrontCamera());
        focusView = (CameraFocusView) cameraRootView.findViewById(R.id.iv_focus_anim_view);
        cameraBgView = (CameraBgView) cameraRootView.findViewById(R.id.view_camera_bg);
        // When the background view finishes its ratio animation, cameraBgAnimListener calls
        // showCamera(100L).
        cameraBgView.setCameraBgAnimLsn(cameraBgAnimListener);
        cameraBgView.setCameraRatio(cameraRatio);
        cameraBgView.setOnNegativeBarListener(cameraBgBarListener);

        filterNameText = (FilterTextView) cameraRootView.findViewById(R.id.tv_choose_filter_filter_name);

        EventPool.getInstance().addListener("EffectUpdateEvent", effectUpdateListener);
        EventPool.getInstance().addListener("FilterSwitchEvent", filterSwitchListener);
    }

    /**
     * Empty here; setCameraRatio calls it with true when the requested ratio equals the current
     * one, so a subclass can refresh without a layout change.
     */
    public void refreshCamera(boolean needRefreshEffect) {
    }

    /**
     * Does nothing until both bars exist; it slides out the effect panel and starts the filter
     * animation only for the parts that are currently open.
     */
    @Override
    public void pauseEffects() {
        if (effectBar == null || filterBar == null) {
            return;
        }
        if (effectBar.isEffectPanelOpen()) {
            effectBar.slideOutFaceContainer();
        }
        if (filterBar.isFilterBarShown()) {
            filterBar.onFilterAnimStart();
        }
    }

    /**
     * With both bars present, tells the effect bar its panel opened and asks the filter bar to
     * hide its buttons if they are shown.
     */
    @Override
    public void resumeEffects() {
        if (effectBar == null || filterBar == null) {
            return;
        }
        effectBar.onEffectPanelOpened();
        filterBar.hideButtonsIfShown();
    }

    /**
     * With both bars present, tells the effect bar its panel closed and has the filter bar refresh
     * its buttons.
     */
    @Override
    public void stopEffects() {
        if (effectBar == null || filterBar == null) {
            return;
        }
        effectBar.onEffectPanelClosed();
        filterBar.refreshButtons();
    }

    /**
     * Calls openEffectPanel on the effect bar when one exists.
     */
    @Override
    public void releaseEffects() {
        if (effectBar != null) {
            effectBar.openEffectPanel();
        }
    }

    /**
     * Calls openFilterBar on the filter bar when one exists.
     */
    public void dismissFilterBar() {
        if (filterBar != null) {
            filterBar.openFilterBar();
        }
    }

    /**
     * Toggles facing: the target is front when the camera is now rear, and the reverse. The choice
     * is stored in account settings under key 1 as 1 for front and 0 for rear before the switch,
     * then onCameraSwitched lets the subclass react.
     */
    protected void switchCamera() {
        int rearValue = 0;
        boolean useFront;
        if (!isFrontCamera()) {
            useFront = true;
        } else {
            useFront = false;
        }
        AppContext.getInstance().getAccount().getSettings().setInt(1, useFront ? 1 : rearValue);
        switchCamera(useFront);
        onCameraSwitched();
    }

    protected void setCameraOption(boolean enabled) {
        switchCameraButton.setEnabled(enabled);
    }

    /**
     * Requires the bars created in onContentCreated, since it reads their buttons and tip icons
     * first. The watermark manager is built once and refreshed on every start; the containers are
     * laid out full screen if a panel is open, otherwise docked; then effects are checked without
     * forcing, before the parent's onStart runs.
     */
    @Override
    public void onStart() {
        effectIcon = effectBar.getNewEffectTip();
        effectButton = effectBar.getEffectsButton();
        filterIcon = filterBar.getNewFilterTip();
        filterButton = filterBar.getEffectsButton();
        if (waterMarkManager == null) {
            waterMarkManager = new WaterMarkManager(null, null);
        }
        waterMarkManager.refresh();
        if (isBarShowing()) {
            layoutFullScreen();
        } else {
            layoutBottomContainers();
        }
        StatisticsManager.getInstance().reportTo("camera_shown");
        refreshEffect(false);
        super.onStart();
    }

    /**
     * True when either bar exists and has its panel open; a null bar simply counts as closed.
     */
    boolean isBarShowing() {
        return filterBar != null && filterBar.isFilterBarShown() || effectBar != null && effectBar.isEffectPanelOpen();
    }

    /**
     * Hide all buttons and tips
     */
    protected void hideBars() {
        // Both bars are dereferenced before any null check, so this needs them already created.
        filterBar.setButtonVisible(false);
        effectBar.setButtonVisible(false);
        switchCameraButton.setVisibility(View.GONE);
        effectBar.setNewTipVisible(false);
        filterBar.setTipVisible(false);
        if (effectBar != null) {
            effectBar.stopShakeIfActive();
        }
        if (h5EntranceButton != null) {
            h5EntranceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the switch button visible and shows both docked buttons only when neither panel is
     * open and both bars report their buttons enabled; otherwise both stay hidden. Tips are always
     * hidden afterwards, and a shaking effect button is reset.
     */
    protected void showBars() {
        switchCameraButton.setVisibility(View.VISIBLE);
        effectBar.isFeatureEnabled();
        effectBar.hasNewTip();
        boolean filterBarShown = filterBar.isFilterBarShown();
        boolean faceBarShown = effectBar.isEffectPanelOpen();
        filterBar.isTipShown();
        boolean isShake = effectBar.isShaking();

        if (isH5Visible() && h5EntranceButton != null) {
            h5EntranceButton.setVisibility(View.VISIBLE);
        }

        if (!filterBarShown && !faceBarShown) {
            if (!effectBar.isButtonEnabled() || !filterBar.isButtonEnabled()) {
                effectBar.setButtonVisible(false);
                filterBar.setButtonVisible(false);
            } else {
                effectBar.setButtonVisible(true);
                filterBar.setButtonVisible(true);
            }
        } else {
            effectBar.setButtonVisible(false);
            filterBar.setButtonVisible(false);
        }

        effectBar.setNewTipVisible(false);
        filterBar.setTipVisible(false);
        if (isShake) {
            effectBar.onReset();
        }
    }

    /**
     * Returns the filter id map from the filter bar's fragment, or null while that fragment does
     * not exist.
     */
    protected Map<Integer, Integer> getFilterParamMap() {
        FilterItem filterFragment = filterBar.getFilterFragment();
        return filterFragment == null ? null : filterFragment.getFilterIdMap();

    }

    /**
     * Set camera ratio, update camera and ui layout
     */
    protected void setCameraRatio(int ratio, boolean saveToPref) {
        // Passing the current ratio only refreshes the camera. A new ratio is stored in the field,
        // optionally persisted in config storage under key 25, then the preview is resized and the
        // camera closed before the background view animates to the ratio; that animation's end
        // listener calls showCamera(100L). Both bars get the new ratio too.
        Logger.i("CameraFilterBase", "update camera ratio %d", ratio);
        if (this.cameraRatio == ratio) {
            refreshCamera(true);
        } else {
            this.cameraRatio = ratio;

            if (saveToPref) {
                AppContext.getInstance().getConfigStorage().setInt(25, this.cameraRatio);
            }
            updatePreviewLayout();
            closeCamera();
            cameraBgView.animateToRatio(this.cameraRatio);
            if (effectBar != null) {
                effectBar.setCameraRatio(this.cameraRatio);
            }
            if (filterBar != null) {
                filterBar.setCameraRatio(this.cameraRatio);
            }
        }
    }

    /**
     * Ratio 0 gives both views MATCH_PARENT. Otherwise height is screen width times 4/3 for ratio
     * 1 and times 1 for the rest; with a 1080 px width that is 1080 x 1440 for ratio 1 and 1080 x
     * 1080 for ratio 2. Only the square case gets cameraTopMargin.
     */
    public void updatePreviewLayout() {
        RelativeLayout.LayoutParams containerLp;
        RelativeLayout.LayoutParams faceViewLp;

        if (cameraRatio == 0) {
            containerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            faceViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {

            double ratio = 1.0;
            if (1 == cameraRatio) {
                ratio = 4 / 3d;
            }

            int width = CommonUtils.getScreenWidth();
            int height = (int) (width * ratio);
            containerLp = new RelativeLayout.LayoutParams(width, height);
            faceViewLp = new RelativeLayout.LayoutParams(width, height);
            // An exact double comparison works here because ratio is either the literal 1.0 or
            // 4/3.
            if (ratio == 1) {
                containerLp.topMargin = cameraTopMargin;
                faceViewLp.topMargin = cameraTopMargin;
            }
        }

        // 用作摄像头preview显示的容器
        container.setLayoutParams(containerLp);
        faceView.setLayoutParams(faceViewLp);
        // Docked positions depend on the ratio, so they are recomputed here; while a panel is open
        // the containers stay full screen instead.
        if (!isBarShowing()) {
            layoutBottomContainers();
        }
    }

    protected abstract void onCameraSwitched();

    /**
     * Saves the four bar flags that onContentCreated restores; both bars must exist at this point.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("filter_bar_show", filterBar.isFilterBarShown());
        outState.putBoolean("effect_bar_show", effectBar.isEffectPanelOpen());
        outState.putBoolean("effect_tip_show", effectBar.hasNewTip());
        outState.putBoolean("face_tip_show", effectBar.isShaking());

        super.onSaveInstanceState(outState);
    }

    /**
     * For any key code, a visible fragment with an open panel closes it through
     * closeOverlays(false) and consumes the key; otherwise the parent handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isFragmentVisible() && tryCloseOverlays()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Mirrors enableGesture: the switch button and both bar buttons stop taking clicks along with
     * the parent's gestures.
     */
    @Override
    protected void disableGesture() {
        super.disableGesture();
        switchCameraButton.setClickable(false);
        filterBar.getEffectsButton().setClickable(false);
        effectBar.getEffectsButton().setClickable(false);
    }

    @Override
    protected void enableGesture() {
        super.enableGesture();
        switchCameraButton.setClickable(true);
        filterBar.getEffectsButton().setClickable(true);
        effectBar.getEffectsButton().setClickable(true);
    }

    /**
     * Ratios 1 and 2 choose WideScreen or WideScreenForLowPhone depending on the device flag
     * check; ratio 0 returns null.
     */
    @Override
    protected PreviewParams getScreenMode() {
        PreviewParams screenMode = null;
        if (1 == cameraRatio || 2 == cameraRatio) {
            screenMode = CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext()) ? PreviewParams.WideScreen : PreviewParams.WideScreenForLowPhone;
        }
        return screenMode;
    }

    /**
     * After the parent pauses, any level controls shown by the effect bar are hidden.
     */
    @Override
    public void onPause() {
        Logger.d("event", "parent onPause");
        super.onPause();

        if (effectBar != null) {
            effectBar.hideAllLevelify();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCameraOpening() {
        super.onCameraOpening();
    }

    /**
     * Once the camera is ready, the filter bar's fragment is ensured, the detector's direction is
     * captured when a detector exists, and the bar's filter list is pushed through
     * updateFilterDataList with reset index -1.
     */
    @Override
    protected void onCameraReady() {
        super.onCameraReady();

        if (filterBar != null) {
            filterBar.ensureFilterFragment();
            if (null != directionDetector) {
                detectedDirection = directionDetector.getDirection();
            }

            updateFilterDataList(filterBar.getFilterEffects(), -1);
        }
    }

    /**
     * Keeps the new filter and hands it to the effect bar. Its face level comes from storage keyed
     * by the filter key, defaulting to 80 when nothing is stored, and the bar's level display is
     * refreshed in a task posted to mainHandler so it runs after this call returns.
     */
    @Override
    public void applyEffectParams(int type, String name, int index, int effectId, String filterParam, LabeledFilter gpuFilter) {
        super.applyEffectParams(type, name, index, effectId, filterParam, gpuFilter);
        this.gpuFilter = gpuFilter;
        if (effectBar != null) {
            effectBar.setCurrentFilter(this.gpuFilter);
        }

        if (this.gpuFilter != null) {
            int faceValue = AppContext.getInstance().getFaceLevelStorage().getLevel(gpuFilter.getFilterKey(), 80);
            this.gpuFilter.setFaceLevel(faceValue);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (effectBar != null) {
                    effectBar.updateFaceLevel();
                }
            }
        });
    }

    /**
     * Same answer as isBarShowing except that a missing bar of either kind makes it false.
     */
    protected boolean isAnyBarShowing() {
        if (filterBar == null || effectBar == null) {
            return false;
        }
        return filterBar.isFilterBarShown() || effectBar.isEffectPanelOpen();
    }

    /**
     * Shaking is on when account setting 32 equals 1, with 1 as the default, so an unset value
     * means shaking. The shake animation only starts while both panels are closed.
     */
    protected void restoreEffectTip() {
        effectBar.setShaking(AppContext.getInstance().getAccount().getSettings().getInt(32, 1) == 1);

        if (effectBar.isShaking() && !filterBar.isFilterBarShown() && !effectBar.isEffectPanelOpen()) {
            effectBar.getEffectsButton().startAnimation(effectBar.getShakeAnimation());
        }
    }

    /**
     * Unregisters the effect fragment's update hook and the two listeners added in
     * onContentCreated before the parent destroys the view.
     */
    @Override
    public void onDestroyView() {
        if (effectBar != null) {
            ChooseEffectFragment fragment = effectBar.getEffectFragment();
            if (fragment != null) {
                fragment.unregisterEffectUpdate();
            }
        }

        EventPool.getInstance().removeListener("EffectUpdateEvent", effectUpdateListener);
        EventPool.getInstance().removeListener("FilterSwitchEvent", filterSwitchListener);

        super.onDestroyView();
    }

    /**
     * Handling order: the parent's gestures first, then closing an open panel, then a subclass
     * claim through isTouchConsumed, and only then tap-to-focus. Closing a panel consumes the
     * touch and resets face adjustment 300 ms later.
     */
    @Override
    protected boolean onGestureTouch(MotionEvent event) {
        if (super.onGestureTouch(event)) {
            return true;
        }
        if (closeOverlays(true)) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetFilterState();
                }
            }, 300);
            return true;
        }
        if (isTouchConsumed(event)) {
            return true;
        }

        // Focus runs only when not skipped, touch focus is enabled, the camera is open and it is
        // not facing front. It still returns false so the touch is not reported as consumed.
        if (!shouldSkipFocus() && isTouchFocusEnabled() && CameraManager.getInstance().isCameraOpened() &&
                !CameraManager.getInstance().isFrontFace()) {

            if (null != focusView && null != container) {
                focusView.startFocus(event.getX(), event.getY());
            }

            onTouchFocus(event);
        }
        return false;
    }

    /**
     * Hook for subclasses to suppress tap-to-focus; here focus is never skipped.
     */
    boolean shouldSkipFocus() {
        return false;
    }

    /**
     * A gesture start plays a 50 ms scale on the switch button; switchAnimListener switches the
     * camera when that animation ends.
     */
    @Override
    protected void onGestureStart() {
        super.onGestureStart();
        //Do switch button scale animation
        ScaleAnimation sa = createScaleAnimation();
        sa.setAnimationListener(switchAnimListener);
        switchCameraButton.startAnimation(sa);
    }

    /**
     * Grows the button to 1.2 times its size around its own center over 50 ms.
     */
    ScaleAnimation createScaleAnimation() {
        ScaleAnimation sa = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(50);
        return sa;
    }

    @Override
    protected void onGestureScale(float scale) {
        setZoom(scale);
    }

    @Override
    protected void onGestureEnd() {
    }

    /**
     * The filter panel height wins when both are open; the effect bottom height is used next, and
     * 0 when no panel is open.
     */
    protected int getCurrentLevel() {
        if (filterBar.isFilterBarShown()) {
            return filterBar.getFilterFragment().getPanelHeight();
        } else if (effectBar.isEffectPanelOpen()) {
            return effectBar.getEffectFragment().getBottomHeight();
        } else {
            return 0;
        }
    }

    /**
     * With a panel open, a request to show returns at once, and a request to hide only hides the
     * tips; the buttons and filter label change only while both panels are closed. With animate
     * set, one 250 ms fade animation is started on both bar buttons.
     */
    protected void setBarsVisible(boolean visible, boolean animate) {
        if (effectBar.getEffectsButton() == null || filterBar.getEffectsButton() == null) {
            return;
        }
        if (effectBar.isEffectPanelOpen() || filterBar.isFilterBarShown()) {
            // If open panels, setEffectsVisible will only called to hide all
            if (visible) {
                return;
            }
        }

        if (visible) {
            if (effectBar.hasNewTip()) {
                effectBar.setNewTipVisible(true);
            }
            if (filterBar.isTipShown()) {
                filterBar.setTipVisible(true);
            }
        } else {
            effectBar.setNewTipVisible(false);
            filterBar.setTipVisible(false);

        }

        if (effectBar.isEffectPanelOpen() || filterBar.isFilterBarShown()) {
            // If open panels, setEffectsVisible will only called to hide all
            return;
        }

        effectBar.setButtonVisible(visible);
        filterBar.setButtonVisible(visible);
        effectBar.getFilterLabel().setVisibility(visible ? View.VISIBLE : View.GONE);

        if (animate) {
            final int duration = 250;
            Animation animation;
            if (visible) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
            } else {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
            }
            animation.setDuration(duration);

            filterBar.getEffectsButton().startAnimation(animation);
            effectBar.getEffectsButton().startAnimation(animation);
        }
    }

    protected void hideSwitchButton() {
        if (switchCameraButton != null) {
            switchCameraButton.setVisibility(View.GONE);
        }
    }

    /**
     * Subclass hook that lets a touch be claimed before tap-to-focus; here no touch is consumed.
     */
    protected boolean isTouchConsumed(MotionEvent event) {
        return false;
    }

    protected String getEffectName() {
        return selectedEffectName;
    }

    /**
     * view bindings
     */
    private void bindViews() {
        filterContainer = (FrameLayout) cameraRootView.findViewById(R.id.filter_container_overseas);
        effectContainer = (FrameLayout) cameraRootView.findViewById(R.id.effect_container_overseas);
        h5EntranceButton = (EffectsButton) cameraRootView.findViewById(R.id.h5_entrance_btn);

        initFilterBar();
        initEffectBar();
        setupH5Entrance();
    }

    /**
     * The entrance starts hidden. A click within the ActionThrottle default interval is dropped;
     * otherwise the click is reported, and when an activity and a non-empty result URL are both
     * present, the deep link web activity is started with that URL and request code 14.
     */
    private void setupH5Entrance() {
        h5EntranceButton.setVisibility(View.GONE);
        if (h5EntranceButton != null) {
            h5EntranceButton.setOnClickEffectButtonListener(new EffectsButton.EffectsButtonListener() {
                @Override
                public void onEffectFinished() {
                    //防止用力过度
                    if (ActionThrottle.isWithinDefaultInterval()) {
                        return;
                    }

                    StatisticsManager.peekInstance().reportTo("click_h5_option", new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});

                    if (null == getActivity() || StringUtils.isEmpty(WebController.getResultUrl())) {
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setClass(getActivity(), DeepLinkWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("param1", "");
                    bundle.putString("param2", WebController.getResultUrl());
                    intent.putExtras(bundle);
                    getActivity().startActivityForResult(intent, 14);
                }
            });
        }
    }

    /**
     * Reuses a filter bar already attached to the container, as after a restore; only a newly
     * created one gets the callback, listener and current ratio. The add is committed, so it is
     * not applied synchronously.
     */
    private void initFilterBar() {
        filterBar = (FilterButtonFragment) getChildFragmentManager().findFragmentById(R.id.filter_container_overseas);
        if (filterBar == null) {
            filterBar = new FilterButtonFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.filter_container_overseas, filterBar);
            transaction.commit();
            filterBar.setCallback(this);
            filterBar.setListener(this);
            filterBar.setCameraRatio(cameraRatio);
        }
    }

    /**
     * Same pattern as initFilterBar: an existing effect bar is reused as found, and a new one is
     * added and wired to this fragment.
     */
    private void initEffectBar() {
        effectBar = (EffectBarFragment) getChildFragmentManager().findFragmentById(R.id.effect_container_overseas);
        if (effectBar == null) {
            effectBar = new EffectBarFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.effect_container_overseas, effectBar);
            transaction.commit();
            effectBar.setCallback(this);
            effectBar.setListener(this);
            effectBar.setCameraRatio(cameraRatio);
        }
    }

    /**
     * Logs and forwards the list and reset index to onFilterDataChanged.
     */
    @Override
    public void updateFilterDataList(FilterParams[] filterShowDatas, final int resetIndex) {
        Logger.d("CameraFilterBase", "doUpdateFilterDataList  filterShowDatas:" + filterShowDatas);
        onFilterDataChanged(filterShowDatas, resetIndex);
    }

    /**
     * Applied only when a filter is current and supports face levels; otherwise the level is
     * dropped.
     */
    @Override
    public void onFaceLevelChanged(final int level) {
        Logger.d("CameraFilterBase", "onFaceModeLevelChanged  level:" + level);
        if (gpuFilter != null && gpuFilter.isFaceLevelSupported()) {
            gpuFilter.setFaceLevel(level);
        }
    }

    /**
     * Each numbered callback maps to onDistortionSize with its own index, here 3.
     */
    @Override
    public void onFaceLevel3Changed(int level) {
        onDistortionSize(3, level);
    }

    @Override
    public void onFaceLevel1Changed(int level) {
        onDistortionSize(1, level);
    }

    @Override
    public void onFaceLevel0Changed(int level) {
        onDistortionSize(0, level);
    }

    @Override
    public void onFaceLevel2Changed(int level) {
        onDistortionSize(2, level);

    }

    @Override
    public void onFaceLevel4Changed(int level) {
        onDistortionSize(4, level);
    }

    @Override
    public void onFaceLevel5Changed(int level) {
        onDistortionSize(5, level);
    }

    @Override
    public void onFaceLevel6Changed(int level) {
        onDistortionSize(6, level);
    }

    /**
     * Sets all seven distortion indices, 0 to 6, back to 50.
     */
    @Override
    public void onLevelReset() {
        Log.e("CameraFilterBase", "onLevelReset()");

        onDistortionSize(3, 50);
        onDistortionSize(4, 50);
        onDistortionSize(2, 50);
        onDistortionSize(1, 50);
        onDistortionSize(0, 50);
        onDistortionSize(5, 50);
        onDistortionSize(6, 50);
    }

    /**
     * Logs and forwards the id to onUseEffect.
     */
    @Override
    public void onFilterIdChanged(final long filterId) {
        Logger.d("CameraFilterBase", "onFaceModeLevelChanged  filterId:" + filterId);
        onUseEffect(filterId);
    }

    /**
     * Stores both names; getEffectName later returns the effect name.
     */
    @Override
    public void onEffectNameChanged(String effectName, String effectGroupName) {
        Logger.d("CameraFilterBase", "effectNameChange() called with: effectName = [" + effectName + "], effectGroupName = [" + effectGroupName + "]");
        this.selectedEffectName = effectName;
        this.effectGroupName = effectGroupName;
    }

    /**
     * Logs and forwards the chosen material to onMaterialSelected.
     */
    @Override
    public void onEffectInfoSelected(final EffectInfo info) {
        Logger.d("CameraFilterBase", "onFaceModeLevelChanged  info:" + info);
        onMaterialSelected(info);
    }

    @Override
    public boolean isFaceTipAllowed() {
        // Answers whether the panels are blocked: only while the face tips are skipped.
        return !canShowFaceTip();
    }

    /**
     * The bar's content flag picks the layout: true stretches the containers full screen, false
     * docks them at the bottom.
     */
    @Override
    public void onEffectOrFilterBtnClick(int clickBtnType, boolean isShowContent) {
        Logger.d("CameraFilterBase", "effectOrFilterBtnClick  clickBtnType:" + clickBtnType + ",isShowContent:" + isShowContent);
        if (isShowContent) {
            layoutFullScreen();
        } else {
            layoutBottomContainers();
        }
    }

    @Override
    public void onEffectsStateChanged() {

    }

    @Override
    public void onBarVisibilityChanged(boolean isVisible) {

    }

    /**
     * Move filter/face containers to the bottom
     */
    protected void layoutBottomContainers() {
        RelativeLayout.LayoutParams facep = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(60), RelativeLayout.LayoutParams.WRAP_CONTENT);
        facep.leftMargin = CommonUtils.dpToPx(26);
        RelativeLayout.LayoutParams filterp = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(60), RelativeLayout.LayoutParams.WRAP_CONTENT);
        filterp.rightMargin = CommonUtils.dpToPx(26);
        switch (cameraRatio) {
            case 0:
            case 1:
            case 2:
                facep.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                facep.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                facep.bottomMargin = bottomMargin;

                filterp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                filterp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                filterp.bottomMargin = bottomMargin;
                break;

            default:
                break;
        }

        effectContainer.setLayoutParams(facep);
        filterContainer.setLayoutParams(filterp);
    }

    /**
     * Move filter/face containers to full screen
     */
    protected void layoutFullScreen() {
        if (h5EntranceButton != null) {
            h5EntranceButton.clearAnimation();
        }

        fullScreenMode = true;
        effectContainer.setTranslationX(0);
        filterContainer.setTranslationX(0);

        RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        filterContainer.setLayoutParams(fullScreenParams);
        effectContainer.setLayoutParams(fullScreenParams);
    }

    /**
     * Back-key variant: lets the filter panel handle the back press before it is hidden.
     */
    protected boolean tryCloseOverlays() {
        return closeOverlays(false);
    }

    /**
     * Undoes the filter panel's face adjustment when the filter fragment exists; onGestureTouch
     * schedules this after closing panels.
     */
    protected void resetFilterState() {
        if (filterBar != null && filterBar.getFilterFragment() != null) {
            filterBar.getFilterFragment().resetFaceAdjust();
        }
    }

    /**
     * Returns true whenever either panel was open, even if a null fragment meant nothing was
     * hidden. With cancel false the filter item gets handleBackPress first and is hidden only if
     * it did not handle it; with cancel true it is hidden directly.
     */
    protected boolean closeOverlays(boolean cancel) {
        if (filterBar == null || effectBar == null) {
            return false;
        }

        if (filterBar.isFilterBarShown() || effectBar.isEffectPanelOpen()) {
            FilterItem filterItem = filterBar.getFilterFragment();
            if (filterItem != null && filterBar.isFilterBarShown()) {
                if (!cancel) {
                    if (!filterItem.handleBackPress()) {
                        filterItem.hideFilterPanel();
                    }
                } else {
                    filterItem.hideFilterPanel();
                }
            }
            ChooseEffectFragment effectFragment = effectBar.getEffectFragment();
            if (effectFragment != null && effectBar.isEffectPanelOpen()) {
                effectFragment.hideBottomContent();
            }
            return true;
        }

        return false;
    }


    /**
     * Capture is refused only while the filter bar is shown and its fragment is showing face
     * adjustment; every other state allows it.
     */
    public boolean canCapture() {
        boolean isFilterShown = filterBar != null && filterBar.isFilterBarShown();
        if (isFilterShown) {
            FilterItem filterItem = filterBar.getFilterFragment();
            if (filterItem != null && filterItem.isFaceAdjustShowing()) {
                return false;
            }
        }

        return true;
    }

    /**
     * A forced request skips the canCapture check.
     */
    public boolean isCaptureAllowed(boolean force) {
        return force || canCapture();
    }

    /**
     * Like closeOverlays(true) but uses dismissFilterPanel and the immediate hide on the effect
     * fragment; returns true when either panel was open.
     */
    protected boolean commitFilterState() {
        if (filterBar == null || effectBar == null) {
            return false;
        }

        if (filterBar.isFilterBarShown() || effectBar.isEffectPanelOpen()) {
            FilterItem filterItem = filterBar.getFilterFragment();
            if (filterItem != null && filterBar.isFilterBarShown()) {
                filterItem.dismissFilterPanel();
            }
            ChooseEffectFragment effectFragment = effectBar.getEffectFragment();
            if (effectFragment != null && effectBar.isEffectPanelOpen()) {
                effectFragment.hideBottomContentImmediately();
            }
            return true;
        }

        return false;
    }

    protected boolean isFilterBarShowing() {
        return filterBar != null && filterBar.isFilterBarShown();
    }

    protected boolean isEffectBarShowing() {
        return effectBar != null && effectBar.isEffectPanelOpen();
    }

    protected void checkFilterBar() {
        if (isFilterBarShowing()) {

        }
    }

    /**
     * When this fragment is hidden, effect bar clicks are paused and the filter bar is told it is
     * hidden.
     */
    @Override
    protected void onFragmentInvisible(FuFragment fragment) {
        super.onFragmentInvisible(fragment);
        if (effectBar != null) {
            effectBar.pauseClickListener();
        }
        if (filterBar != null) {
            filterBar.onHide();
        }
    }

    /**
     * Filtering is enabled before the parent's visibility handling; then effect clicks resume, the
     * filter bar restores its state and any filter name text is hidden.
     */
    @Override
    protected void onFragmentVisible() {
        FilterManager.setFilterEnabled(true);
        super.onFragmentVisible();
        if (effectBar != null) {
            effectBar.resumeClickListener();
        }
        if (filterBar != null) {
            filterBar.restoreState();
        }
        if (null != filterNameText) {
            filterNameText.hideText();
        }
    }

    /**
     * Work is posted to mainHandler and rechecked there, since the bitmap, activity or layout may
     * change before it runs. It proceeds only outside full screen mode, with the H5 button present
     * and still GONE, a live bitmap and both containers.
     */
    public void setH5Background(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null == CameraFilterBase.this.getActivity() || CameraFilterBase.this.fullScreenMode) {
                        return;
                    }

                    if (h5EntranceButton == null || h5EntranceButton.getVisibility() != View.GONE) {
                        return;
                    }

                    if (bitmap == null || bitmap.isRecycled()) {
                        return;
                    }

                    if (effectContainer == null || filterContainer == null) {
                        return;
                    }

                    if (filterButton != null && effectButton != null) {
                    }
                    h5EntranceButton.setBackgroundDrawable(new BitmapDrawable(bitmap));

                    if (!fullScreenMode) {
                        // Slides both containers left from 0 to 34 dp. Each frame rechecks
                        // fullScreenMode, so a switch to full screen mid-slide keeps them at 0.
                        final ValueAnimator va = ValueAnimator.ofFloat(0, CommonUtils.dpToPx(34));
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (fullScreenMode) {
                                    effectContainer.setTranslationX(0);
                                    filterContainer.setTranslationX(0);
                                } else {
                                    effectContainer.setTranslationX(-(float) animation.getAnimatedValue());
                                    filterContainer.setTranslationX(-(float) animation.getAnimatedValue());
                                }
                            }
                        });
                        // At the end, the bar buttons are made clickable again and the H5 button
                        // appears with a 500 ms scale from 0 to full size around its center;
                        // nothing happens if the activity or button is gone.
                        va.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if ((null == getActivity()) || (h5EntranceButton == null)) {
                                    return;
                                }

                                if (fullScreenMode) {
                                    effectContainer.setTranslationX(0);
                                    filterContainer.setTranslationX(0);
                                }

                                if (filterButton != null && effectButton != null) {
                                    filterButton.setClickable(true);
                                    effectButton.setClickable(true);
                                }
                                ScaleAnimation sa = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF,
                                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                sa.setDuration(500);
                                h5EntranceButton.setVisibility(View.VISIBLE);
                                h5EntranceButton.startAnimation(sa);
                            }
                        });
                        va.start();
                    }
                }
            });
        }
    }

    public boolean isH5Visible() {
        return false;
    }

    /**
     * Does nothing before the inherited initialized flag is set. Otherwise posts a task that asks
     * EffectManager instance 0 to check for updates, requesting a forced update first when
     * isForceRequest is true.
     */
    void refreshEffect(final boolean isForceRequest) {
        if (!initialized) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EffectManager effectManager = EffectManager.getInstance(0);
                if (isForceRequest) {
                    effectManager.requestForceUpdate();
                }

                effectManager.checkUpdate();
            }
        });
    }

    /**
     * Needs the effect fragment; an open filter panel is dismissed first, then the named effect is
     * selected with the given value and the effect panel opened.
     */
    protected void setEffectValue(String name, int value) {
        if (effectBar == null || effectBar.getEffectFragment() == null) {
            return;
        }
        if (filterBar != null && filterBar.isFilterBarShown() && filterBar.getFilterFragment() != null) {
            filterBar.getFilterFragment().dismissFilterPanel();
        }
        effectBar.getEffectFragment().selectEffect(name, value);
        effectBar.openEffectPanel();
    }

    /**
     * Pauses the filter fragment's groups; stopFilterTracking resumes them. Both are no-ops
     * without a filter fragment.
     */
    protected void startFilterTracking() {
        if (filterBar == null || filterBar.getFilterFragment() == null) {
            return;
        }
        filterBar.getFilterFragment().pauseFilterGroups();
    }

    protected void stopFilterTracking() {
        if (filterBar == null || filterBar.getFilterFragment() == null) {
            return;
        }
        filterBar.getFilterFragment().resumeFilterGroups();
    }

    /**
     * An inherited effectId of -1 means no id is set.
     */
    protected boolean hasFilterId() {
        return effectId != -1;
    }

    /**
     * Bound to the background view in onContentCreated; when its ratio animation ends,
     * showCamera(100L) is called, completing the close started in setCameraRatio.
     */
    CameraBgView.AnimEndListener cameraBgAnimListener = new CameraBgView.AnimEndListener() {
        @Override
        public void onAnimationDone() {
            showCamera(100L);
        }
    };

    /**
     * Handles switch button animation
     */
    Animation.AnimationListener switchAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        // Runs at the end of the scale started by onGestureStart: switches the camera and reports
        // the new facing with the "double_click_screen" source.
        @Override
        public void onAnimationEnd(Animation animation) {
            switchCamera();
            EventReport.reportFrontRearTransfer(isFrontCamera() ? "front" : "rear", "double_click_screen");
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * A click on the switch button hides the effect bar's level controls, switches the camera and
     * reports the new facing with the "click_icon" source.
     */
    EffectsButton.EffectsButtonListener switchClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            if (effectBar != null) {
                effectBar.hideAllLevelify();
            }

            switchCamera();
            EventReport.reportFrontRearTransfer(isFrontCamera() ? "front" : "rear", "click_icon");
        }
    };

    /**
     * The NBSEventTraceEngine enter and exit calls bracket the click so the trace covers starting
     * the sticker config activity.
     */
    View.OnClickListener stickerConfigClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            Intent intent = new Intent(getContext().getApplicationContext(), StickerConfigActivity.class);
            getActivity().startActivity(intent);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Acts only for ratio 2 while no panel is open. The work is posted 50 ms later and reads the
     * containers' current params, so it sees their layout at that time.
     */
    private CameraBgView.NegativeBarListener cameraBgBarListener = new CameraBgView.NegativeBarListener() {
        @Override
        public void onBarHeightChanged(final int height) {
            if (cameraRatio != 2 || isBarShowing() || cameraBgView == null) {
                return;
            }
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams faceparam = (RelativeLayout.LayoutParams) effectContainer.getLayoutParams();
                    RelativeLayout.LayoutParams filterparam = (RelativeLayout.LayoutParams) filterContainer.getLayoutParams();
                    // Adding back the 40 dp makes the test equivalent to screen height minus the
                    // effect container's top margin exceeding the background view's bottom rect
                    // height; a pending shift always passes so it can be undone.
                    int screenBottomHeight = CommonUtils.getScreenHeight() - faceparam.topMargin - CommonUtils.dpToPx(40);
                    if (screenBottomHeight + CommonUtils.dpToPx(40) > cameraBgView.getBottomRectHeight() || topMarginShifted) {
                        // A positive height lifts both containers by 20 dp; zero or less drops
                        // them back only if a shift is recorded, so a second zero does not lower
                        // them further.
                        if (height > 0) {
                            faceparam.topMargin -= CommonUtils.dpToPx(20);
                            filterparam.topMargin -= CommonUtils.dpToPx(20);
                            topMarginShifted = true;
                        } else {
                            if (topMarginShifted) {
                                faceparam.topMargin += CommonUtils.dpToPx(20);
                                filterparam.topMargin += CommonUtils.dpToPx(20);
                                topMarginShifted = false;
                            }
                        }
                        effectContainer.setLayoutParams(faceparam);
                        filterContainer.setLayoutParams(filterparam);
                    }
                }
            }, 50);
        }
    };

    /**
     * A pushed effect update forces a refresh once the camera is initialized and is otherwise only
     * logged; returning false leaves the event to other listeners.
     */
    EventListener effectUpdateListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            if (initialized) {
                refreshEffect(true);
                Logger.i("CameraFilterBase", "receive effect update push and update");
            } else {
                Logger.i("CameraFilterBase", "receive effect update push, but camera is not init");
            }

            return false;
        }
    };

    /**
     * Built in an instance initializer, so it exists before onContentCreated registers it.
     */
    EventListener filterSwitchListener;
    {
        filterSwitchListener = new EventListener() {
            @Override
            public boolean onEvent(BaseEvent baseEvent) {
                // Events arriving while this fragment is not visible are ignored. The name and
                // direction are shown in a task posted to mainHandler, and false is returned so
                // other listeners still receive the event.
                if (!isFragmentVisible()) {
                    return false;
                }
                final FilterSwitchEvent filterEvent = (FilterSwitchEvent) baseEvent;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (filterNameText != null) {
                            filterNameText.showText(filterEvent.filterName, filterEvent.direction);
                        }
                    }
                });
                return false;
            }
        };
    }

}
