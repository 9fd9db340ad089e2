/*
 * Runs the effect button bar of a camera screen and switches it between a button state and a
 * panel-open state. It keeps a ChooseEffectFragment panel and a FaceModelBarFragment face-level
 * slider as child fragments. A click on the button goes through openEffectPanel, which hides the
 * button, adds or shows the panel, and then either hands over to listener or calls
 * onEffectPanelOpened to place the slider. The panel's hide callbacks lead back through
 * hideEffectBar to the button state. EffectOrFilterBtnClickEvent messages on the EventPool carry
 * these changes to and from other screens, and the flags effectPanelOpen, hasNewTip and shaking
 * tie the show and hide steps together.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.camera.BaseCameraFragment;
import com.lemon.faceu.camera.FaceModelBarFragment;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.events.EffectOrFilterBtnClickEvent;
import com.lemon.faceu.common.events.ShowAdjustBarEvent;
import com.lemon.faceu.common.util.AssistProviderQuery;
import com.lemon.faceu.data.FuApplication;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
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

/**
 * Hosts the effect button, the new-effect tip and the face-level slider, and shows or hides the
 * effect panel. effectPanelOpen tracks panel state. Callers may route open/close through
 * listener; when it is null the fragment handles them itself.
 */
public class EffectBarFragment extends BaseFragment {

    private static final String TAG = EffectBarFragment.class.getSimpleName();

    private FaceModelBarFragment faceModelBar;
    private ChooseEffectFragment effectFragment;
    private EffectsButton effectsButton;
    private ImageView newEffectTip;
    private TextView filterLabel;
    private RelativeLayout effectFilterBar;
    private View rootView;
    private boolean hostIsCamera;
    private Handler mainHandler;
    private Animation shakeAnimation;
    /**
     * Label of the last non-null filter given to setCurrentFilter, and the key under which
     * face-level changes are saved; setting a null filter leaves it unchanged.
     */
    private String currentFilterId;
    /**
     * When false, updateFaceLevel returns at once and leaves the slider as it is.
     */
    private boolean updatesEnabled = true;
    private LabeledFilter currentFilter;
    private AtomicBoolean buttonEnabled = new AtomicBoolean(true);
    private FrameLayout faceContainer;
    private boolean suppressed = false;

    /**
     * While true, the effect button shakes in a loop: each finished shake posts shakeRunnable
     * again one second later.
     */
    private boolean shaking = false;
    private boolean effectPanelOpen = false;
    /**
     * Mirrors the account setting 51: read in onCreateView, set by onContentReady and cleared by
     * openEffectPanel.
     */
    private boolean hasNewTip = false;
    /**
     * Passed to effectFragment when it is created and on each setCameraRatio call; 0 until set.
     */
    private int cameraRatio = 0;

    public void setUpdatesEnabled(boolean enabled) {
        updatesEnabled = enabled;
    }

    public FaceModelBarFragment getFaceModelBar() {
        return faceModelBar;
    }

    public EffectsButton getEffectsButton() {
        return effectsButton;
    }

    public ImageView getNewEffectTip() {
        return newEffectTip;
    }

    public boolean isShaking() {
        return shaking;
    }

    public void setShaking(boolean shaking) {
        this.shaking = shaking;
    }

    public boolean isEffectPanelOpen() {
        return effectPanelOpen;
    }

    public void setEffectPanelOpen(boolean effectPanelOpen) {
        this.effectPanelOpen = effectPanelOpen;
    }

    public boolean hasNewTip() {
        return hasNewTip;
    }

    public void setHasNewTip(boolean hasNewTip) {
        this.hasNewTip = hasNewTip;
    }

    /**
     * A null filter makes isFilterEmpty true but keeps the previous currentFilterId, so a later
     * level change is still saved under the old label.
     */
    public void setCurrentFilter(LabeledFilter currentFilter) {
        this.currentFilter = currentFilter;
        if (this.currentFilter != null) {
            currentFilterId = this.currentFilter.getLabel();
        }
    }

    public TextView getFilterLabel() {
        return filterLabel;
    }

    public ChooseEffectFragment getEffectFragment() {
        return effectFragment;
    }

    public Animation getShakeAnimation() {
        return shakeAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_effect_button_oversea, container, false);
        filterLabel = (TextView) rootView.findViewById(R.id.tv_label_filter);
        effectsButton = (EffectsButton) rootView.findViewById(R.id.btn_switch_face);
        effectsButton.setOnClickEffectButtonListener(effectButtonListener);
        effectFilterBar = (RelativeLayout) rootView.findViewById(R.id.rl_frag_camera_effect_and_filter_bar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) effectFilterBar.getLayoutParams();
        // Zeroes every margin the layout gave the bar, so it sits flush in its parent.
        params.setMargins(0, 0, 0, 0);
        effectFilterBar.setLayoutParams(params);
        newEffectTip = (ImageView) rootView.findViewById(R.id.iv_new_effect_tip);

        faceContainer = (FrameLayout) rootView.findViewById(R.id.fl_levelify_face_container);

        // Must run before any shake or posted callback, because it creates mainHandler and
        // shakeAnimation.
        initData();

        // Decided before setupEffectFragment, which passes hostIsCamera to the panel as its show
        // mode.
        if (getParentFragment() != null && getParentFragment() instanceof BaseCameraFragment) {
            hostIsCamera = true;
        }

        setupEffectFragment();
        setupCameraFragment();
        registerClickListener();
        // The new-effect tip survives restarts through the account setting 51, where 1 means show
        // it.
        hasNewTip = AppContext.getInstance().getAccount().getSettings().getInt(51, 0) == 1;
        newEffectTip.setVisibility(hasNewTip ? View.VISIBLE : View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Skips events with button type 1, which is the type this fragment publishes itself, so its
     * own events do not re-enter it. Index 11 opens the panel's side through listener or
     * onEffectPanelOpened, and index 10 restores the button bar. The cast relies on this listener
     * being registered only under the EffectOrFilterBtnClickEvent name.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {

            EffectOrFilterBtnClickEvent e = (EffectOrFilterBtnClickEvent) event;

            if (e.btnType != 1) {
                if (e.btnIndex == 11) {
                    if (listener != null) {
                        listener.resumeEffects();
                    } else {
                        onEffectPanelOpened();
                    }
                } else if (e.btnIndex == 10) {
                    showButtonBar();
                }
            }
            return false;
        }
    };

    private void registerClickListener() {
        EventPool.getInstance().addListener("EffectOrFilterBtnClickEvent", eventListener);
    }

    private void unregisterClickListener() {
        EventPool.getInstance().removeListener("EffectOrFilterBtnClickEvent", eventListener);
    }

    private void setupCameraFragment() {
        // Reuses a FaceModelBarFragment already attached to the container, such as one the framework
        // restored, instead of adding a second one.
        faceModelBar = (FaceModelBarFragment) getChildFragmentManager().findFragmentById(R.id.fl_levelify_face_container);
        // The slider is only created when the layout holds its container view.
        View container = rootView.findViewById(R.id.fl_levelify_face_container);
        if (faceModelBar == null && container != null) {
            faceModelBar = new FaceModelBarFragment();
            // A fragment created here is not attached while the activity is finishing.
            // faceModelBar then stays non-null but detached, and the level listener is not set
            // on it.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fl_levelify_face_container, faceModelBar);
            fragmentTransaction.commit();
        }

        // Sets the level listener on either the found fragment or the one just added.
        if (faceModelBar != null) {
            faceModelBar.setFaceModelListener(faceLevelListener);
        }
    }

    /**
     * If a ChooseEffectFragment is already attached, it is rewired, shown or hidden to match
     * effectPanelOpen, and the matching open or close steps run. If none is attached, one is
     * created but not added to a container; openEffectPanel adds it later with replace. An
     * effectFragment that exists from an earlier view is reused without setting it up again.
     */
    private void setupEffectFragment() {
        if (getChildFragmentManager().findFragmentById(R.id.fl_effect_fragment) != null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            effectFragment = (ChooseEffectFragment) getChildFragmentManager().findFragmentById(R.id.fl_effect_fragment);
            effectFragment.setCallback(effectListListener);
            effectFragment.setCameraRatio(cameraRatio);
            effectFragment.setInShowMode(hostIsCamera);
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (effectPanelOpen) {
                    fragmentTransaction.show(effectFragment);
                    if (listener != null) {
                        listener.resumeEffects();
                    } else {
                        onEffectPanelOpened();
                    }
                } else {
                    fragmentTransaction.hide(effectFragment);
                    if (!effectPanelOpen) {
                        if (listener != null) {
                            listener.stopEffects();
                        } else {
                            onEffectPanelClosed();
                        }
                    }
                }
                // The show or hide is committed only while the activity is alive; otherwise the
                // transaction is dropped.
                fragmentTransaction.commit();
            }
        } else {
            if (effectFragment == null) {
                effectFragment = new ChooseEffectFragment();
                effectFragment.setCallback(effectListListener);
                effectFragment.setInShowMode(hostIsCamera);
                effectFragment.setCameraRatio(cameraRatio);
            }
            // No panel is attached on this path, so the open flag is reset to match.
            effectPanelOpen = false;
        }
    }

    public void updateButtonStyle(boolean blackStyle) {
        // Swaps both the button background and the label color, so the bar can be read on light or
        // dark previews.
        effectsButton.setBackgroundResource(blackStyle ? R.drawable.ic_choose_face_black : R.drawable.ic_choose_face);
        filterLabel.setTextColor(getResources().getColor(blackStyle ? R.color.black : R.color.white));
    }

    /**
     * Hides the views only and leaves any shake running; hideButtonBar is the variant that also
     * stops the shake.
     */
    public void hideAll() {
        effectsButton.setVisibility(View.GONE);
        newEffectTip.setVisibility(View.GONE);
        filterLabel.setVisibility(View.GONE);
    }

    public void show() {
        effectsButton.setVisibility(View.VISIBLE);
        // Follows hasNewTip alone and does not check effectPanelOpen, unlike refreshNewTip.
        newEffectTip.setVisibility(hasNewTip ? View.VISIBLE : View.GONE);
        filterLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the new-effect tip as it is.
     */
    public void setButtonVisibility(int visibility) {
        effectsButton.setVisibility(visibility);
        filterLabel.setVisibility(visibility);
    }

    public void setNewTipVisible(boolean visible) {
        newEffectTip.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonVisible(boolean visible) {
        effectsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        filterLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonEnabled(boolean enabled) {
        buttonEnabled.set(enabled);
    }

    public boolean isButtonEnabled() {
        return buttonEnabled.get();
    }

    /**
     * Creates the main-thread handler and the shake animation. Attaching shakeListener here is
     * what makes each finished shake schedule the next one.
     */
    private void initData() {
        mainHandler = new Handler(Looper.getMainLooper());
        shakeAnimation = AnimationUtils.loadAnimation(FuApplication.getContext().getApplicationContext(), R.anim.anim_face_shake);
        shakeAnimation.setAnimationListener(shakeListener);
    }

    ChooseEffectFragment.ChooseEffectCallback effectListListener = new ChooseEffectFragment.ChooseEffectCallback() {

        // Posted to the main thread and acted on only if the fragment is visible. It then stores
        // setting 51 as 1 and shows the tip unless the panel is open.
        @Override
        public void onContentReady() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        AppContext.getInstance().getAccount().getSettings().setInt(51, 1);
                        hasNewTip = true;
                        if (isVisible() && !effectPanelOpen) {
                            newEffectTip.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        @Override
        public void onEffectSelected(int index, long effectId, String path) {

        }

        // When the assist value for pref_show_sticker_config is "true", -1 is rewritten to 0
        // before the check. For example, with that value, -1 is forwarded as 0 and the slider
        // stays; otherwise the slider is hidden and -1 is forwarded. currentFilter is cleared only
        // when callback is set, which makes isFilterEmpty true until a new filter arrives.
        @Override
        public void onEffectChosen(int index, long effectId, String name, String path) {
            if (effectId == -1 && "true".equals(AssistProviderQuery.queryAssistValue("pref_show_sticker_config"))) {
                effectId = 0;
            }
            if (-1 == effectId) {
                if (faceModelBar != null) {
                    faceModelBar.hideIconAndBar();
                }
            }
            if (callback != null) {
                currentFilter = null;
                callback.onFilterIdChanged(effectId);
                callback.onEffectNameChanged(name, path);
            }
        }

        // Delivered through mainHandler, so callback.onEffectInfoSelected always runs on the main
        // thread.
        @Override
        public void onStickerChosen(final EffectInfo effectInfo) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onEffectInfoSelected(effectInfo);
                    }
                }
            });
        }

        // With a listener set, the listener pauses effects instead of the face container sliding
        // out here.
        @Override
        public void onHideStart() {
            if (listener != null) {
                listener.pauseEffects();
            } else {
                slideOutFaceContainer();
            }
        }

        // Shows only the slider icon; the level bar stays as it was.
        @Override
        public void onPageChanged() {
            if (faceModelBar != null) {
                faceModelBar.showIcon();
            }
        }

        // Publishes a type-1 event, which this fragment's own listener ignores because of its
        // type, and then closes the panel.
        @Override
        public void onHideEnd() {
            EventPool.getInstance().publish(new EffectOrFilterBtnClickEvent(1, 10));
            hideEffectBar();
        }
    };

    /**
     * Forwards the level and saves it. Saving uses currentFilterId, while updateFaceLevel reads
     * with getCurrentFilterId.
     */
    private FaceModelBarFragment.FaceModelLevelListener faceLevelListener = new FaceModelBarFragment.FaceModelLevelListener() {
        @Override
        public void onFaceModelLevelChanged(int level) {
            if (callback != null) {
                callback.onFaceLevelChanged(level);
                // The level is stored under currentFilterId, and only when callback is set.
                // Without a callback, changes are neither forwarded nor saved.
                AppContext.getInstance().getFaceLevelStorage().setLevel(currentFilterId, level);
            }
        }
    };

    /**
     * Scheduled by shakeListener, and removed from mainHandler by stopShake and hideButtonBar.
     */
    Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            effectsButton.startAnimation(shakeAnimation);
        }
    };

    Animation.AnimationListener shakeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Restarts the shake one second after each run, forming a loop that lasts until the
            // listener is detached or the runnable is removed.
            mainHandler.postDelayed(shakeRunnable, 1000);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * The report's tips value reflects hasNewTip before openEffectPanel clears it. A running shake
     * is ended for good here: shaking becomes false and setting 32 is stored as 0, so
     * showButtonBar will not restart it. The panel opens only if it is closed, so repeated clicks
     * while it is open only report and stop the shake.
     */
    private EffectsButton.EffectsButtonListener effectButtonListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("enter_from", getSource());
            if (hasNewTip) {
                paramMap.put("tips", "yes");
            } else {
                paramMap.put("tips", "no");
            }
            // The open_sticker_option report is skipped when getSource is empty.
            if (!TextUtils.isEmpty(getSource())) {
                StatisticsManager.peekInstance().reportTo("open_sticker_option", paramMap, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
            }

            if (shaking) {
                stopShake();
                effectsButton.clearAnimation();
                shaking = false;
                AppContext.getInstance().getAccount().getSettings().setInt(32, 0);
            }

            if (!effectPanelOpen) {
                StatisticsManager.peekInstance().reportTo("click_effect_btn");
                if (listener != null) {
                    listener.releaseEffects();
                } else {
                    openEffectPanel();
                }
                postEffectOpenEvent();
            }
        }
    };

    /**
     * Hides the button bar, then places the slider for the panel now open.
     */
    public void onEffectPanelOpened() {
        hideButtonBar();
        updateFaceLevel();
    }

    /**
     * Shows the slider only when the panel is open and the current filter is active. The
     * container's bottom margin is set to the panel's bottom height so the slider sits above it.
     * clearAnimation undoes the fill-after offset left by slideOutFaceContainer. A filter with no
     * stored level starts at 80.
     */
    public void updateFaceLevel() {
        if (updatesEnabled && faceModelBar != null) {
            if (!effectPanelOpen) { // Effect panel is closed
                faceModelBar.hideIconAndBar();
            } else if (isFilterEmpty()) {
                faceModelBar.hideIconAndBar();
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) faceContainer.getLayoutParams();
                params.bottomMargin = effectFragment.getBottomHeight();
                faceContainer.clearAnimation();
                faceContainer.setLayoutParams(params);
                faceModelBar.showIcon();
                String filterId = getCurrentFilterId();
                int savedProgress = AppContext.getInstance().getFaceLevelStorage().getLevel(filterId, 80);
                faceModelBar.setFaceModelLevel(savedProgress);
                faceModelBar.showLevelBar();
            }
        }
    }

    public boolean isFilterEmpty() {
        return currentFilter == null || !currentFilter.isActive();
    }

    /**
     * Returns an empty string when no filter is set.
     */
    public String getCurrentFilterId() {
        return currentFilter == null ? "" : currentFilter.getLabel();
    }

    public void onEffectPanelClosed() {
        showButtonBar();
    }

    private void showButtonBar() {
        effectsButton.setVisibility(View.VISIBLE);
        filterLabel.setVisibility(View.VISIBLE);

        if (shaking) {
            // hideButtonBar detaches this listener, so it is attached again before the shake
            // restarts the loop.
            shakeAnimation.setAnimationListener(shakeListener);
            effectsButton.startAnimation(shakeAnimation);
        }

        // newEffectTip is null-checked here because it is assigned only in onCreateView.
        if (hasNewTip && isVisible() && newEffectTip != null) {
            newEffectTip.setVisibility(View.VISIBLE);
        }
    }

    public void refreshNewTip() {
        // The tip is shown only when the fragment is visible, a tip is pending and the panel is
        // closed.
        newEffectTip.setVisibility(isVisible() && hasNewTip && !effectPanelOpen ? View.VISIBLE : View.GONE);
    }

    public void hideNewTip() {
        if (newEffectTip != null) {
            newEffectTip.setVisibility(View.GONE);
        }
    }

    private void hideButtonBar() {
        // Does nothing before onCreateView, when effectsButton is still null.
        if (effectsButton != null) {
            effectsButton.setVisibility(View.GONE);
            filterLabel.setVisibility(View.GONE);
            newEffectTip.setVisibility(View.GONE);

            if (shaking) {
                shakeAnimation.setAnimationListener(null);
                mainHandler.removeCallbacks(shakeRunnable);
                effectsButton.clearAnimation();
            }
        }
    }

    /**
     * Breaks the shake loop but leaves the current animation and the shaking flag alone; callers
     * clear the animation when they need to.
     */
    private void stopShake() {
        shakeAnimation.setAnimationListener(null);
        mainHandler.removeCallbacks(shakeRunnable);
    }

    public void slideOutFaceContainer() {
        if (faceModelBar != null) {
            // Moves the container down by the panel's bottom height plus its own height. For
            // example, 400 + 120 slides it 520 px over 300 ms, and fillAfter holds it there until
            // updateFaceLevel clears the animation.
            int translation = effectFragment.getBottomHeight() + faceContainer.getHeight();
            TranslateAnimation slideOutAnimation = new TranslateAnimation(0, 0, 0, translation);
            slideOutAnimation.setDuration(300);
            slideOutAnimation.setFillAfter(true);
            faceContainer.startAnimation(slideOutAnimation);
            faceModelBar.hideIconAndBar();
        }
    }

    private void hideEffectBar() {
        Logger.d(TAG, "hideEffectBar");
        // Ignored while callback allows the face tip, so the panel stays open during that work.
        if (callback == null || !callback.isFaceTipAllowed()) {
            if (listener != null) {
                listener.onEffectOrFilterBtnClick(1, false);
            }
            if (effectFragment != null) {
                // Runs the close steps only when the panel is open, so a second call publishes no
                // ShowAdjustBarEvent.
                if (effectPanelOpen) {
                    ShowAdjustBarEvent busEvent = new ShowAdjustBarEvent();
                    busEvent.visible = false;
                    busEvent.progress = effectFragment.getBottomHeight();
                    EventPool.getInstance().publish(busEvent);
                    if (isVisible() && hasNewTip) {
                        newEffectTip.setVisibility(View.VISIBLE);
                    }
                    // The flag is cleared before the activity check, so state reads closed even
                    // when the hide transaction is skipped.
                    effectPanelOpen = false;
                    if (getActivity() == null || getActivity().isFinishing()) {
                        // An early return here also skips stopEffects or onEffectPanelClosed
                        // below.
                        return;
                    }
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.hide(effectFragment);
                    ft.commit();
                }
            }

            if (listener != null) {
                listener.stopEffects();
            } else {
                onEffectPanelClosed();
            }
        }
    }

    public void openEffectPanel() {
        // Refused while callback allows the face tip, the same guard hideEffectBar uses.
        if (callback == null || !callback.isFaceTipAllowed()) {
            ShowAdjustBarEvent busEvent = new ShowAdjustBarEvent();
            busEvent.visible = true;
            busEvent.progress = effectFragment.getBottomHeight();
            // The adjust-bar event is published even when the panel is already open.
            EventPool.getInstance().publish(busEvent);
            if (!effectPanelOpen) {
                if (hasNewTip) {
                    newEffectTip.setVisibility(View.GONE);
                    hasNewTip = false;
                    AppContext.getInstance().getAccount().getSettings().setInt(51, 0);
                }
                effectsButton.setVisibility(View.GONE);
                filterLabel.setVisibility(View.GONE);

                // The flag is set before the activity check, so it stays true even if no
                // transaction is made.
                effectPanelOpen = true;
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (listener != null) {
                        listener.onEffectOrFilterBtnClick(1, true);
                    }
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    // Setting 79 is passed on only when a new panel is created here; onStart
                    // registers with false on each start.
                    boolean hasEffectUpdate = AppContext.getInstance().getAccount().getSettings().getInt(79, 0) == 1;

                    // The panel is added with replace the first time it is attached, and only
                    // shown after that.
                    if (getChildFragmentManager().findFragmentById(R.id.fl_effect_fragment) == null) {
                        if (effectFragment == null) {
                            effectFragment = new ChooseEffectFragment();
                            effectFragment.setCallback(effectListListener);
                            effectFragment.registerEffectUpdate(hasEffectUpdate);
                            effectFragment.setInShowMode(hostIsCamera);
                            effectFragment.setCameraRatio(cameraRatio);
                        }
                        ft.replace(R.id.fl_effect_fragment, effectFragment);
                    } else {
                        ft.show(effectFragment);
                    }
                    // commitAllowingStateLoss lets the panel open even after the state has been
                    // saved, at the cost of that change being lost if the state is restored.
                    ft.commitAllowingStateLoss();
                    effectFragment.showBottomContent();

                    if (listener != null) {
                        listener.resumeEffects();
                    } else {
                        onEffectPanelOpened();
                    }
                }
            }
        }
    }

    /**
     * Publishes a type-1, index-11 event that other screens can react to; this fragment's own
     * listener skips it because of its type.
     */
    private void postEffectOpenEvent() {
        EventPool.getInstance().publish(new EffectOrFilterBtnClickEvent(1, 11));
        if (listener != null) {
            listener.onEffectOrFilterBtnClick(1, true);
        }
    }

    /**
     * Leaves shaking true, so the next showButtonBar restarts the shake.
     */
    public void stopShakeIfActive() {
        if (shaking) {
            effectsButton.clearAnimation();
            stopShake();
        }
    }

    /**
     * Stops the shake whether or not shaking is set, and leaves the flag unchanged.
     */
    public void stopShakeSafe() {
        if (effectsButton != null) {
            effectsButton.clearAnimation();
            stopShake();
        }
    }

    public void hideAllLevelify() {
        Logger.d(TAG, "hideEntireLevelifyBar");
        if (faceModelBar != null) {
            faceModelBar.hideIconAndBar();
        }
    }

    /**
     * effectFragment is non-null here because setupEffectFragment assigns it on both of its paths
     * during onCreateView.
     */
    @Override
    public void onDestroyView() {
        unregisterClickListener();
        effectFragment.unregisterEffectUpdate();
        super.onDestroyView();
    }

    public void onReset() {

    }

    /**
     * Stops event handling until resumeClickListener registers the same listener again.
     */
    public void pauseClickListener() {
        unregisterClickListener();
    }

    public void resumeClickListener() {
        registerClickListener();
    }

    /**
     * Registers the panel for effect updates on each start, passing false.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (effectFragment != null) {
            Logger.d(TAG, "onStart update effect!");
            effectFragment.registerEffectUpdate(false);
        }
    }

    /**
     * Stored first, so a panel created later also gets the ratio.
     */
    public void setCameraRatio(int mode) {
        cameraRatio = mode;
        if (effectFragment != null) {
            effectFragment.setCameraRatio(cameraRatio);
        }
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public boolean isSuppressed() {
        return suppressed;
    }
}
