/*
 * Drives the decorate screen for album media. It binds the shared bottom bar, the tips popup and
 * the friend-choice bar, and hosts a filter panel and an effect panel as child fragments. Their
 * callbacks are turned into a GPU filter chain. Effect selections and filter-data updates other
 * than layer 1 and 2 changes rebuild the chain through refreshFilter, buildFilterGroup and
 * loadEffectFilter, then pass it to the subclass's applyFilter. Layer 1 and 2 changes instead
 * patch the current chain in place through applyFilterSelection. Live filter updates are switched
 * off from onContentCreated until onDestroyView, and a filter-switch listener shows filter names
 * while the view exists.
 */
package com.lemon.faceu.albumimport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.database.EffectStorage;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.device.DevicePerformance;
import com.lemon.faceu.common.effect.EffectDataManager;
import com.lemon.faceu.common.events.FilterSwitchEvent;
import com.lemon.faceu.common.util.AssistProviderQuery;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.decorate.DecoratePresenter;
import com.lemon.faceu.decorate.DecorateToolFragment;
import com.lemon.faceu.editor.config.StickerConfigLoader;
import com.lemon.faceu.effect.BaseFragment;
import com.lemon.faceu.effect.ChooseEffectFragment;
import com.lemon.faceu.effect.EffectBarFragment;
import com.lemon.faceu.effect.FilterButtonFragment;
import com.lemon.faceu.effect.FilterTextView;
import com.lemon.faceu.filter.FilterItem;
import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.fupi.FuPi;
import com.lemon.faceu.gallery.ui.GalleryEntryUI;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.FilterParser;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.beauty.BeautyFilter;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionConfig;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionFilter;
import com.lemon.faceu.openglfilter.gpuimage.distortion.IntensityAdjustable;
import com.lemon.faceu.openglfilter.gpuimage.effect.CloneFaceTips;
import com.lemon.faceu.openglfilter.gpuimage.effect.FaceAngleFilter;
import com.lemon.faceu.openglfilter.gpuimage.effect.TwoPeopleSwitchTips;
import com.lemon.faceu.openglfilter.gpuimage.lut.LutConfig;
import com.lemon.faceu.openglfilter.gpuimage.lut.LutFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.DualFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.group.DefaultFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.multisection.SectionLoader;
import com.lemon.faceu.openglfilter.gpuimage.multisection.Switchable;
import com.lemon.faceu.openglfilter.gpuimage.sticker.ConfigFilter;
import com.lemon.faceu.openglfilter.gpuimage.lookup.LookupFilter;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilterHolder;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiConfig;
import com.lemon.faceu.openglfilter.gpuimage.shader.ShaderFilter;
import com.lemon.faceu.openglfilter.gpuimage.point.PointConfig;
import com.lemon.faceu.openglfilter.gpuimage.point.PointFilter;
import com.lemon.faceu.plugin.camera.misc.EffectGroupBinder;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.plugin.camera.misc.GestureBgLayout;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.settings.SettingActivity;
import com.lemon.faceu.report.EditPageReporter;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.uimodule.view.StatusCircleView;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements the decorate, panel and GPU filter callbacks itself, so both child panels
 * and each group built by buildFilterGroup report straight back to this instance.
 */
@NBSInstrumented
public abstract class BaseDecorateFragment extends FullScreenFragment implements DecoratePresenter.DecorateCallback, BaseFragment.PanelListener, BaseFragment.PanelCallback, GpuFilter.Listener {

    /**
     * Computed once when the class loads: the screen height at that moment minus 140 dp. Being
     * static final, it does not follow later size changes.
     */
    protected static final int bottomBarHeight = CommonUtils.getScreenHeight() - CommonUtils.dpToPx(140.0F);

    // Controller
    protected DecoratePresenter decorateController;
    /**
     * Root passed to onContentCreated. Every findViewById in bindViews and bindFilterViews
     * searches under it, so it must be set before either runs.
     */
    View contentRoot;
    /**
     * Screen size taken at construction. composeBitmap uses it for a blank overlay when the
     * presenter gives no capture.
     */
    protected int screenWidth = CommonUtils.getScreenWidth();
    protected int screenHeight = CommonUtils.getScreenHeight();

    protected RelativeLayout baseToolBar;
    // 按钮
    EffectsButton bottomLeftButton;
    EffectsButton bottomRightButton;
    StatusCircleView captureButton;
    EffectsButton tipButton;
    View decorateMaskView;
    TextView saveResultTips;
    TextView wallpaperGuideTips;
    RelativeLayout galleryBottomBar;
    RelativeLayout chooseFriendBar;
    RelativeLayout chooseBar;
    TextView chooseFriendList;
    TextView chooseFriendHint;
    /**
     * Starts empty in bindViews and is replaced by the list returned to onFragmentResult. It is
     * null when that bundle lacks the uid list key.
     */
    ArrayList<String> chooseUids;
    /**
     * Bound only in bindFilterViews, so it stays null until a subclass calls that method. Every
     * use here checks for null.
     */
    protected FilterTextView filterNameText;
    boolean chooseBarShown;
    /**
     * Starts as the view from the layout. If that is a ViewStub, the first showTips inflates it
     * and stores the inflated view here. hideTips therefore treats a stub as a popup that was
     * never shown.
     */
    View popupTipsContainer;
    /**
     * These three views are children of the inflated tips popup and stay null until the first
     * showTips call.
     */
    TextView queueTipsText;
    ImageView queueTopTipsIcon;
    ProgressBar savingProgress;
    // Animations
    Animation tipsPopupIn;
    Animation tipsPopupOut;
    /**
     * Created together with the popup on the first showTips, on the main looper, so a delayed hide
     * runs on the UI thread.
     */
    CountdownTimer tipsHandler;
    /**
     * When a delay started by hideTips elapses, the popup is hidden at once.
     */
    CountdownTimer.TimerListener tipsHandlerCallback = new CountdownTimer.TimerListener() {

        @Override
        public void onTick() {
            hideTips(0);
        }
    };
    /**
     * Ids of the last filter data list joined by ';', built in updateFilterDataList.
     */
    protected String filterSummary;
    /**
     * The next four fields are the latest buildFilterGroup result and are set together in
     * refreshFilter. applyFilterSelection edits the filter lists of currentFilter in place.
     */
    protected GpuFilter currentFilter;
    protected int currentFilterType;
    protected String currentFilterDesc;
    protected boolean currentFilterFlag;
    /**
     * Sticker last passed to applyEffectParams, whose face level onFaceLevelChanged adjusts. It is
     * separate from the local stickerInfo variables in loadEffectFilter and buildFilterGroup.
     */
    protected LabeledFilter stickerInfo;
    protected boolean filterDirty;
    protected EffectBarFragment effectFragment;
    protected FilterButtonFragment filterFragment;
    /**
     * Cleared by every buildFilterGroup call and set only when a distortion filter from params.txt
     * was added.
     */
    protected boolean hasDecorate;
    /**
     * True after a layer 1 filter update and false after useEffect. Switchable and Pi effects
     * loaded while it is true start disabled.
     */
    protected boolean filterChanged;
    protected FrameLayout filterContainer;
    protected FrameLayout effectContainer;
    /**
     * Source of the point filter built when currentEffectType is 1. It is set by setEffectItem.
     */
    protected EffectInfo currentEffectItem;
    protected String stickerName;
    protected EffectsButton musicButton;
    /**
     * Picks how buildFilterGroup adds beauty. With 1, a pass-through filter and a BeautyFilter
     * open the chain; with 2, a BeautyFilter is added as a pre-filter. The value is also passed to
     * applyFilter as the filter level.
     */
    protected int decorateMode;
    protected Animation fadeOutAnim;
    protected Animation fadeInAnim;
    protected Animation subtitleFadeIn;
    protected Animation subtitleFadeOut;
    protected Animation slideUpAnim;
    protected Animation slideDownAnim;
    protected GestureBgLayout gestureLayout;
    int clickTypeState = 1;
    /**
     * A 6 dp vertical offset for slideUpAnim and slideDownAnim.
     */
    int slideDistance = CommonUtils.dpToPx(6.0F);
    /**
     * Parameters from the filter panel. The array stays empty until updateFilters stores a new
     * one, and buildFilterGroup skips its null entries.
     */
    protected FilterParams[] filterDataList = new FilterParams[0];

    protected boolean useDefaultFilter = true;
    /**
     * -1 means no stored effect. setEffectItem sets it back to -1 when switching to an effect
     * item.
     */
    protected long currentEffectId = -1;
    /**
     * 0 builds from the stored effect id and 1 builds from currentEffectItem. Any other value
     * builds a chain with no effect.
     */
    protected int currentEffectType = 0;

    /**
     * Key cleared from the app bitmap cache when the screen closes after the friend chooser or the
     * abort dialog.
     */
    int filterCacheKey;

    boolean gestureEnabled = true;

    /**
     * Last distortion filter made by buildFilterGroup. The level callbacks and onLevelReset write
     * into it.
     */
    protected IntensityAdjustable distortionFilter = null;

    protected String lastChooseUid;

    /**
     * Id of the filter params whose distortion was last built; -1 until one is built.
     */
    protected long decorateId = -1;

    protected int defaultFilterMode = 1;

    /**
     * Set in updateFilterDataList once the beauty panel has been opened.
     */
    private boolean hasPendingFilterChange = false;

    /**
     * Called at the end of onContentCreated, after views and animations are bound, with the same
     * saved state.
     */
    protected abstract void onViewReady(final Bundle savedInstanceState);

    /**
     * Called when the friend chooser returns 1001 with an empty or missing uid list.
     */
    protected abstract void onNoFriendSelected();

    /**
     * Called from onStart before the effect-bar content is shown or hidden.
     */
    protected abstract void onResumeFragment();

    /**
     * Called from onStart and onEffectOrFilterBtnClick when a panel is open or just opened.
     */
    abstract void showEffectBarContent();

    /**
     * Called from onStart and onEffectOrFilterBtnClick when neither panel is open or one was just
     * closed.
     */
    abstract void hideEffectBarContent();


    /**
     * Receives each rebuilt chain from refreshFilter, with its code, its description and
     * decorateMode as the level.
     */
    abstract void applyFilter(GpuFilter filter, int cameraType, String filterDesc, int filterLevel);

    /**
     * Order matters here. Views must be bound before initAnimations, whose listener touches
     * chooseFriendHint and chooseFriendList, and before onViewReady. The listener added last is
     * removed in onDestroyView, which also turns filter updates back on.
     */
    @Override
    protected void onContentCreated(final View rootView, final Bundle savedInstanceState) {
        // Disable real filter update when decorate.
        FilterManager.setFilterEnabled(false);
        this.contentRoot = rootView;
        bindViews(savedInstanceState);
        initAnimations();
        onViewReady(savedInstanceState);
        EventPool.getInstance().addListener("FilterSwitchEvent", filterSwitchListener);
    }

    @Override
    public void onDestroyView() {
        // Undoes the disable from onContentCreated and drops the listener, so no switch event
        // reaches the views after they are gone.
        FilterManager.setFilterEnabled(true);
        EventPool.getInstance().removeListener("FilterSwitchEvent", filterSwitchListener);
        super.onDestroyView();
    }

    /**
     * Looks up the shared controls under contentRoot and attaches the gesture listener.
     * savedInstanceState is not read here.
     */
    private void bindViews(final Bundle savedInstanceState) {
        this.bottomLeftButton = (EffectsButton) contentRoot.findViewById(R.id.btn_bottom_left);
        this.bottomRightButton = (EffectsButton) contentRoot.findViewById(R.id.btn_bottom_right);
        this.captureButton = (StatusCircleView) contentRoot.findViewById(R.id.btn_bottom_center);
        musicButton = (EffectsButton) contentRoot.findViewById(R.id.btn_choose_music);
        decorateMaskView = contentRoot.findViewById(R.id.view_decorate_mask);
        saveResultTips = (TextView) contentRoot.findViewById(R.id.tv_save_result_tips);
        wallpaperGuideTips = (TextView) contentRoot.findViewById(R.id.iv_wallpaper_guide_tips);
        galleryBottomBar = (RelativeLayout) contentRoot.findViewById(R.id.rl_gallery_decorate_bottom);
        chooseBar = (RelativeLayout) contentRoot.findViewById(R.id.rl_choose_bar);
        chooseFriendBar = (RelativeLayout) contentRoot.findViewById(R.id.rl_choose_friend_bar);
        chooseFriendList = (TextView) contentRoot.findViewById(R.id.tv_choose_friend_list);
        chooseFriendHint = (TextView) contentRoot.findViewById(R.id.tv_choose_friend_hint);
        baseToolBar = (RelativeLayout) contentRoot.findViewById(R.id.rl_frag_decorate_base_tool);
        popupTipsContainer = contentRoot.findViewById(R.id.fl_popup_tips_container);
        chooseUids = new ArrayList<>();
        // onToolsToggle later detaches this listener and puts it back.
        gestureLayout = (GestureBgLayout) contentRoot.findViewById(R.id.rl_gesture_empty);
        gestureLayout.setGestureLsn(gestureListener);
    }

    /**
     * slideUpAnim moves from slideDistance above its place down to rest, and slideDownAnim does
     * the reverse. Both run 700 ms and hold their end position.
     */
    private void initAnimations() {

        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        // With 6 dp equal to 18 px, for example, this moves from -18 px to 0.
        slideUpAnim = new TranslateAnimation(0, 0, -slideDistance, 0);
        slideUpAnim.setDuration(700);
        slideUpAnim.setFillAfter(true);
        slideDownAnim = new TranslateAnimation(0, 0, 0, -slideDistance);
        slideDownAnim.setDuration(700);
        slideDownAnim.setFillAfter(true);
        // The subtitle animations are loaded from the application context rather than the
        // activity.
        subtitleFadeOut = AnimationUtils.loadAnimation(AppContext.getInstance().getContext(), R.anim.subtitle_fadeout);
        subtitleFadeIn = AnimationUtils.loadAnimation(AppContext.getInstance().getContext(), R.anim.subtitle_fadein);
        subtitleFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Once the hint has faded in, it stays visible for 3000 ms. Then the friend list
            // slides up and the hint fades out.
            @Override
            public void onAnimationEnd(Animation animation) {
                chooseFriendHint.setVisibility(View.VISIBLE);
                // A Handler made with no looper uses the current thread's looper, here the UI
                // thread that runs animation callbacks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chooseFriendList.startAnimation(slideUpAnim);
                        chooseFriendHint.setVisibility(View.INVISIBLE);
                        chooseFriendHint.startAnimation(subtitleFadeOut);
                    }
                }, 3000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The presenter gets the first chance to consume the key. Otherwise, a back press while
     * visible with content opens the abort dialog instead of leaving. Without a presenter, the
     * default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean isKeyHandled;
        if (decorateController == null) {
            isKeyHandled = super.onKeyDown(keyCode, event);
        } else {
            if (decorateController.onKeyBack(keyCode)) {
                isKeyHandled = true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK && isFragmentVisible() && hasDecorateChanges()) {
                showAbortEditDialog();
                isKeyHandled = true;
            } else {
                if (decorateController != null && decorateController.onKeyBack(keyCode)) {
                    isKeyHandled = true;
                } else {
                    isKeyHandled = super.onKeyDown(keyCode, event);
                }
            }
        }
        return isKeyHandled;
    }

    /**
     * Positive is cancel and negative is delete. The answer comes back to onFragmentResult as
     * request 1003.
     */
    void showAbortEditDialog() {
        AlertDialogParams params = new AlertDialogParams();
        params.setTitle(getString(R.string.str_abort_edit));
        params.setPositiveText(getString(R.string.str_cancel));
        params.setNegativeText(getString(R.string.str_del));
        startFragmentForResult(1003, params);
    }

    /**
     * True only when a presenter exists and reports content. onKeyDown uses it to decide on the
     * abort prompt.
     */
    boolean hasDecorateChanges() {
        return decorateController != null && decorateController.hasContent();
    }

    /**
     * Restores the full-screen window and lets the presenter restore its pending state. Then click
     * handling and filter state in the child panels are resumed; onFragmentInvisible undoes these
     * steps.
     */
    @Override
    protected void onFragmentVisible() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        FuActivity.hideStatusBar((FuActivity) getActivity());
        if (decorateController != null) {
            decorateController.onRestorePending();
        }

        super.onFragmentVisible();
        if (effectFragment != null) {
            effectFragment.resumeClickListener();
        }

        if (filterFragment != null) {
            filterFragment.restoreState();
        }
    }

    /**
     * Mirrors onFragmentVisible: the presenter's pending state is reset, effect clicks are paused,
     * the filter panel is hidden and the filter name is hidden.
     */
    @Override
    protected void onFragmentInvisible(FuFragment showingFragment) {
        super.onFragmentInvisible(showingFragment);
        if (decorateController != null) {
            decorateController.onResetPending();
        }
        if (effectFragment != null) {
            effectFragment.pauseClickListener();
        }

        if (filterFragment != null) {
            filterFragment.onHide();
        }

        if (filterNameText != null)
            filterNameText.hideText();
    }

    /**
     * Brings the effect-bar content in line with the panels on every start, since either panel may
     * still be open from before.
     */
    @Override
    public void onStart() {
        super.onStart();
        onResumeFragment();
        if (isFilterOrEffectShowing()) {
            showEffectBarContent();
        } else {
            hideEffectBarContent();
        }
    }

    /**
     * True when the filter bar is shown or the effect panel is open. A null panel counts as
     * closed.
     */
    boolean isFilterOrEffectShowing() {
        return (filterFragment != null && filterFragment.isFilterBarShown()) || effectFragment != null && effectFragment.isEffectPanelOpen();
    }


    /**
     * Raises the gallery bottom bar by 50 dp to make room for the choose bar. The panel buttons
     * and tips are hidden only when both panels exist.
     */
    public void showChooseBar() {
        chooseBarShown = true;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) galleryBottomBar.getLayoutParams();
        params.bottomMargin = CommonUtils.dpToPx(50.0F);
        galleryBottomBar.setLayoutParams(params);
        chooseBar.setVisibility(View.VISIBLE);
        if (effectFragment != null && filterFragment != null) {
            effectFragment.setButtonVisible(false);
            effectFragment.setNewTipVisible(false);
            filterFragment.setButtonVisible(false);
            filterFragment.setTipVisible(false);
        }
        if (tipButton != null) {
            tipButton.setVisibility(View.GONE);
        }
    }


    /**
     * Draws the presenter's captured decoration over a mutable ARGB_8888 copy of origin. With no
     * presenter or a null capture, a blank screen-size bitmap is used, so the copy gets no visible
     * overlay.
     */
    Bitmap composeBitmap(Bitmap origin) {

        Bitmap decorateBitmap;
        if (decorateController != null) {
            decorateBitmap = decorateController.captureContent();
        } else {
            decorateBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        }
        if (decorateBitmap == null) {
            decorateBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        }

        Bitmap resultBmp = null;
        if (origin != null) {

            // The result starts from a drawable copy of the source bitmap. When origin is null,
            // null is returned without drawing.
            resultBmp = origin.copy(Bitmap.Config.ARGB_8888, true);

            // The two aspect ratios decide what size the overlay is cut to before drawing.
            float bmpRatio = (float) origin.getWidth() / origin.getHeight();
            float viewRatio = (float) decorateBitmap.getWidth() / decorateBitmap.getHeight();
            Canvas canvas = new Canvas(resultBmp);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            // Exact float comparison, so only equal ratios take this branch. For example, a
            // 720x1280 photo under a 1080x1920 overlay gives 0.5625 both ways, and cropBitmap gets
            // the photo's own width and height.
            if (bmpRatio == viewRatio) {
                Bitmap resizeFilterBmp = BitmapUtil.cropBitmap(decorateBitmap, true, false, origin.getWidth(), origin.getHeight());
                canvas.drawBitmap(resizeFilterBmp, 0, 0, null);
            } else {
                Logger.i("FragmentDecorateGallery", "original bitmap is not fit screen");
                int bmpWidth = origin.getWidth();
                int bmpHeight = (int) (bmpWidth / viewRatio);
                Bitmap resizeBmp = BitmapUtil.cropBitmap(decorateBitmap, true, false, bmpWidth, bmpHeight);
                canvas.drawBitmap(resizeBmp, 0, 0, null);
            }
        }
        return resultBmp;
    }

    /**
     * iconRes -1 shows the progress spinner, 0 shows neither spinner nor icon, and any other value
     * is a drawable id shown as the icon. A null tips string hides the text, and the mask view is
     * shown along with the popup.
     */
    protected void showTips(final String tips, final int iconRes) {
        decorateMaskView.setVisibility(View.VISIBLE);
        // The first call inflates the stub and keeps its children, animations and timer in fields.
        // Later calls reuse them.
        if (popupTipsContainer instanceof ViewStub) {
            popupTipsContainer = ((ViewStub) popupTipsContainer).inflate();
            queueTipsText = (TextView) popupTipsContainer.findViewById(R.id.tv_queue_top_tips_view);
            queueTopTipsIcon = (ImageView) popupTipsContainer.findViewById(R.id.iv_queue_top_tips_view);
            savingProgress = (ProgressBar) popupTipsContainer.findViewById(R.id.pb_saving_view);
            tipsPopupIn = AnimationUtils.loadAnimation(getContext(), R.anim.anim_tips_popup_in);
            tipsPopupOut = AnimationUtils.loadAnimation(getContext(), R.anim.anim_tips_popup_out);
            tipsHandler = new CountdownTimer(Looper.getMainLooper(), tipsHandlerCallback);
        }
        if (tips == null) {
            queueTipsText.setVisibility(View.GONE);
        } else {
            queueTipsText.setText(tips);
            queueTipsText.setVisibility(View.VISIBLE);
        }
        if (iconRes == -1) {
            savingProgress.setVisibility(View.VISIBLE);
            queueTopTipsIcon.setVisibility(View.GONE);
        } else if (iconRes == 0) {
            savingProgress.setVisibility(View.GONE);
            queueTopTipsIcon.setVisibility(View.GONE);
        } else {
            savingProgress.setVisibility(View.GONE);
            queueTopTipsIcon.setImageResource(iconRes);
            queueTopTipsIcon.setVisibility(View.VISIBLE);
        }
        // The pop-in animation is set only when the popup was not already visible, so repeated
        // calls do not replay it.
        if (popupTipsContainer.getVisibility() != View.VISIBLE)
            popupTipsContainer.setAnimation(tipsPopupIn);
        popupTipsContainer.setVisibility(View.VISIBLE);
        // Each call stops a pending hide: the tips stay until hideTips, whose timer runs hideTips(0).
        tipsHandler.stop();

    }

    /**
     * A delay of 0 hides the popup and the mask at once. A positive delay starts tipsHandler,
     * whose tick calls hideTips(0). While the container is still a stub, nothing has been shown
     * and the call returns.
     */
    protected void hideTips(long delay) {
        if (popupTipsContainer instanceof ViewStub) {
            return;
        }
        if (0 == delay) {
            popupTipsContainer.setAnimation(tipsPopupOut);
            popupTipsContainer.setVisibility(View.GONE);
            decorateMaskView.setVisibility(View.GONE);
        } else {
            tipsHandler.start(delay);
        }
    }


    /**
     * Dispatches on the request code: 1000 is the friend chooser, 301 opens the gallery entry
     * screen on success, and 1003 is the abort dialog. The superclass gets each result afterwards.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundleResult, Bundle bundlePrev) {

        if (1000 == requestCode) {
            // With 1001 the user stays here: chosen names are shown and the choose bar appears. An
            // empty choice goes to onNoFriendSelected.
            if (1001 == resultCode) {
                chooseUids = bundlePrev.getStringArrayList("chooseUidList");
                if (chooseUids != null && chooseUids.size() > 0) {
                    // Names are joined with ", " and the last two characters are cut, so "A, B, "
                    // becomes "A, B".
                    String friendNames = "";
                    for (String uid : chooseUids) {
                        friendNames += AppContext.getInstance().getAccount().getContactStorage().getContact(uid).getDisplayName() + ", ";
                    }
                    chooseFriendList.setText(friendNames.substring(0, friendNames.length() - 2));
                    showChooseBar();
                } else {
                    onNoFriendSelected();
                }

            } else if (Activity.RESULT_OK == resultCode) {
                chooseUids = bundlePrev.getStringArrayList("chooseUidList");
                if (chooseUids != null && chooseUids.size() > 0) {
                    String friendNames = "";
                    for (String uid : chooseUids) {
                        friendNames += AppContext.getInstance().getAccount().getContactStorage().getContact(uid).getDisplayName() + ", ";
                    }
                    chooseFriendList.setText(friendNames.substring(0, friendNames.length() - 2));
                }
                // RESULT_OK means friends were chosen from this screen. The cache is cleared and
                // the result is reported as not chosen before closing.
                setResult(Activity.RESULT_OK);
                AppContext.getInstance().getBitmapCache().clear(filterCacheKey);
                notifyResult(false);
                finish();
            }
        } else if (requestCode == 301) {
            if (Activity.RESULT_OK == resultCode) {
                // The gallery screen gets a bundle that names SettingActivity under the extra key
                // jump_intent_on_finsih, as spelled here.
                Intent startIntent = new Intent(getActivity(), GalleryEntryUI.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("class", SettingActivity.class);
                startIntent.putExtra("jump_intent_on_finsih", bundle);
                getActivity().startActivity(startIntent);
            }
        } else if (requestCode == 1003) {
            // Request 1003 is the abort dialog from showAbortEditDialog. Its negative button
            // (delete) returns RESULT_OK and discards the edit.
            if (resultCode == Activity.RESULT_OK) {
                //取消修饰
                AppContext.getInstance().getBitmapCache().clear(filterCacheKey);
                notifyResult(false);
                reportClick("return");
                getActivity().onBackPressed();
            }
        }
        super.onFragmentResult(requestCode, resultCode, bundleResult, bundlePrev);
    }

    /**
     * Reports whether the choose bar is visible, with RESULT_OK when hasChosen and 1001 otherwise.
     * Both callers in this class pass false.
     */
    void notifyResult(boolean hasChosen) {
        boolean bShowChooseBar = chooseBar.getVisibility() == View.VISIBLE;
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_choosebar_showed", bShowChooseBar);
        if (hasChosen) {
            setResultWithData(Activity.RESULT_OK, bundle);
        } else {
            setResultWithData(1001, bundle);
        }
    }


    /**
     * Builds a filter for one stored effect. effectType 1 reads the inter-effect storage and any
     * other value reads the effect storage. The record's own type picks the parser and filter
     * class. A missing record returns the defaults: null filter, code 5 and an empty description.
     */
    protected FilterConfig loadEffectFilter(long effectId, int effectType) {
        FilterConfig capture = new FilterConfig();
        InterEffectInfo effectInfo;
        EffectStorage storage;
        if (effectType == 1) {
            storage = AppContext.getInstance().getInterEffectStorage();
        } else {
            storage = AppContext.getInstance().getEffectStorage();
        }
        effectInfo = storage.getEffectInfo(effectId);
        if (effectInfo != null) {
            int type = effectInfo.getType();
            // unknown effect types count as loaded
            boolean ret = true;
            LutConfig filterConfig;
            try {
                // Each branch sets the filter, the description and the code. The code comes from a
                // different config field per type: the level for LUT and point filters, the layer
                // order for groups, and the angle count for angle filters.
                if (type == 1) {
                    filterConfig = FilterParser.parseLut(effectInfo.getUnzipPath());
                    capture.filter = new LutFilter(effectInfo.getUnzipPath(), filterConfig);
                    capture.filterDesc = filterConfig.getLabel();
                    capture.filterCode = filterConfig.getLevel();
                    ret = true;
                } else if (type == 2) {
                    // Group configs are parsed and built, then bound to this effect id through
                    // EffectGroupBinder before their sections are loaded from the assets and the
                    // unzip path.
                    com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig groupConfig = FilterParser.parseGroupConfig(effectInfo.getUnzipPath());
                    FilterGroup baseGroupConfig = FilterParser.buildGroup(effectInfo.getUnzipPath(), groupConfig);
                    EffectGroupBinder localConfigManager = EffectGroupBinder.getInstance();
                    FilterGroup curGroupConfig = localConfigManager.bind(effectId, baseGroupConfig);
                    GPUImageBaseFilter gpuImageBaseFilter = SectionLoader.load(AppContext.getInstance().getContext().getAssets(), effectInfo.getUnzipPath(), curGroupConfig);
                    capture.filter = gpuImageBaseFilter;
                    capture.filterCode = curGroupConfig.getLayerOrder();
                    capture.filterDesc = curGroupConfig.getTag();
                    ret = true;
                } else if (type == 4) {
                    com.lemon.faceu.openglfilter.gpuimage.effect.FilterConfig softFilterCfg = FilterParser.parseAngleConfig(effectInfo.getUnzipPath());
                    capture.filter = new FaceAngleFilter(effectInfo.getUnzipPath(), softFilterCfg);
                    capture.filterDesc = softFilterCfg.getLabel();
                    capture.filterCode = softFilterCfg.getAngleCount();
                    ret = true;
                } else if (type == 5) {
                    FilterGroup baseFltCfg = FilterParser.parseSectionGroup(effectInfo.getUnzipPath());
                    EffectGroupBinder localConfigManager = EffectGroupBinder.getInstance();
                    FilterGroup fltCfg = localConfigManager.bind(effectId, baseFltCfg);
                    // The loaded switchable group starts disabled while filterChanged is true.
                    Switchable stickerInfo = (Switchable) SectionLoader.load(AppContext.getInstance().getContext().getAssets(), effectInfo.getUnzipPath(), fltCfg);
                    stickerInfo.setEnabled(!filterChanged);
                    capture.filter = (GPUImageBaseFilter) stickerInfo;
                    capture.filterCode = fltCfg.getLayerOrder();
                    capture.filterDesc = fltCfg.getTag();
                    ret = true;
                } else if (type == 6) {
                    final PointConfig originConfig = FilterParser.parsePointConfig(effectInfo.getUnzipPath());
                    capture.filter = new PointFilter(effectInfo.getUnzipPath(), originConfig);
                    capture.filterCode = originConfig.getLevel();
                    capture.filterDesc = originConfig.getLabel();
                    ret = true;
                } else if (type == 7) {
                    // Tip filters have no config file, so their codes are fixed at 2 and 5 and
                    // their descriptions are empty.
                    capture.filter = new TwoPeopleSwitchTips();
                    capture.filterCode = 2;
                    capture.filterDesc = "";
                    ret = true;
                } else if (type == 8) {
                    capture.filter = new CloneFaceTips();
                    capture.filterCode = 5;
                    capture.filterDesc = "";
                    ret = true;
                } else if (type == 9) {
                    capture.filter = FilterParser.parseAssetFilter(effectInfo.getUnzipPath(), AppContext.getInstance().getContext().getAssets());
                    capture.filterCode = 2;
                    capture.filterDesc = "";
                    ret = true;
                } else if (effectInfo.getType() == 12) {
                    ret = true;
                } else if (effectInfo.getType() == 13) {
                    // Pi effects are built from their config and, like switchable groups, start
                    // disabled while filterChanged is true. Their code keeps the default 5.
                    PiConfig pifilter = FilterParser.parsePiConfig(effectInfo.getUnzipPath());
                    PiFilterHolder filter = new PiFilterHolder(AppContext.getInstance().getContext().getAssets(), effectInfo.getUnzipPath(), pifilter);
                    filter.setEnabled(!filterChanged);
                    capture.filter = filter;
                    capture.filterDesc = "";
                    ret = true;
                }
            } catch (IOException e) {
                Logger.e("FragmentDecorateGallery", "read effect filter data failed, " + e.getMessage());
                capture.filterUri = null;
                ret = false;
            } catch (JSONException e) {
                Logger.e("FragmentDecorateGallery", "parse effect filter data failed, " + e.getMessage());
                capture.filterUri = null;
                ret = false;
            }

            // extraFlag is true only when the record's mutual value is 1.
            capture.extraFlag = effectInfo.getMutual() == 1;
            if (!ret) {
                effectInfo.setDownloaded(0);
                storage.save(effectInfo);
                capture.filter = new GPUImageBaseFilter();
            }
            capture.effectType = type;
        }
        return capture;
    }


    /**
     * Assembles the whole chain: the effect or sticker, the panel shaders in order, an optional
     * distortion and the beauty filters. The result carries the code and description from the
     * effect or sticker config and has this fragment as its listener. It also clears hasDecorate
     * and may replace distortionFilter and decorateId.
     */
    protected FilterResult buildFilterGroup(final long effectId, final int effectType) {
        final FilterResult retValue = new FilterResult();
        // Default container. It is replaced by the effect itself when that effect is a switchable,
        // dual or Pi group.
        GpuFilter result = new DefaultFilterGroup();
        final FilterParams[] dataList = filterDataList;
        final List<FilterParams> shaderList = new ArrayList<>();
        final List<FilterParams> glList = new ArrayList<>();
        int localFilters = 0;
        GPUImageBaseFilter stickerInfo = null;
        Uri lookupUri = null;
        boolean mirrorBlend = false;
        // Panel params of type 1 go to the distortion list. The others go to the shader list only
        // when they have a fragment shader.
        for (int i = 0; i < dataList.length; i++) {
            if (dataList[i] == null) {
                continue;
            }

            if (dataList[i].type == 1) {
                glList.add(dataList[i]);
            } else {
                if (!StringUtils.isEmpty(dataList[i].fragmentShader)) {
                    shaderList.add(dataList[i]);
                }
            }
        }

        // Shaders are added in ascending order. Collections.sort is stable, so equal orders keep
        // their list order.
        Collections.sort(shaderList, new Comparator<FilterParams>() {
            @Override
            public int compare(FilterParams lhs, FilterParams rhs) {
                return lhs.order - rhs.order;
            }
        });

        if (effectType == 0) {
            FilterConfig filter = loadEffectFilter(effectId, 0);
            retValue.filterCode = filter.filterCode;
            retValue.filterDesc = filter.filterDesc;
            retValue.filterFlag = filter.filterFlag;
            // localFilters 0 turns distortion off. That happens for a real effect id whose record
            // type is not 2: id 42 of type 1 gives 0, while id -1 or a type 2 group gives 1.
            localFilters = effectId != -1 && filter.effectType != 2 ? 0 : 1;
            // Effects that are groups become the container, and the later filters are added into
            // them. Any other effect is kept as a sticker to append near the end.
            if (filter.filter instanceof Switchable
                    || filter.filter instanceof DualFilterGroup
                    || filter.filter instanceof PiFilterHolder
                    ) {
                result = (GpuFilter) filter.filter;
                stickerInfo = null;
            } else {
                stickerInfo = filter.filter;
            }
        } else if (effectType == 1) {
            retValue.filterDesc = "";
            PointConfig originConfig = FilterParser.parsePointConfig(currentEffectItem.getFilePath(), currentEffectItem.getPoints());
            stickerInfo = new PointFilter(FileUtils.toFilePath(currentEffectItem.getFilePath()), originConfig);
            retValue.filterCode = 5;
            localFilters = 0;
        } else {
            localFilters = 1;
        }

        // Only for effect id 0, and only when the assist provider returns "true", a sticker config
        // chosen through StickerConfigLoader takes over. No selection resets the container to an
        // empty default group. A FilterGroup becomes the container, and a sticker FilterConfig
        // becomes the sticker with its sound and cycle settings.
        if (effectId == 0 && "true".equals(AssistProviderQuery.queryAssistValue("pref_show_sticker_config"))) {
            Pair<String, Object> pathInfo = StickerConfigLoader.getSelected();
            if (pathInfo == null) {
                result = new DefaultFilterGroup();
            } else if (pathInfo.second instanceof FilterGroup) {
                FilterGroup baseGroupConfig = (FilterGroup) pathInfo.second;
                result = SectionLoader.load(AppContext.getInstance().getContext().getAssets(), pathInfo.first, baseGroupConfig);
                retValue.filterCode = 5;
                retValue.filterDesc = "";
            } else if (pathInfo.second instanceof com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig) {
                com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig lookupConfig = (com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig) pathInfo.second;
                ConfigFilter lookupFilter = new ConfigFilter(pathInfo.first, lookupConfig);
                if (!StringUtils.isEmpty(lookupConfig.extraUri)) {
                    // The sound path is the config folder joined with the sound name, e.g.
                    // "dir" + "/" + "bgm.mp3". It is applied only when the name is non-empty.
                    lookupUri = Uri.parse(pathInfo.first + "/" + lookupConfig.extraUri);
                }
                mirrorBlend = lookupConfig.cycle;
                retValue.filterDesc = lookupConfig.tag;
                retValue.filterCode = lookupConfig.layerOrder;
                stickerInfo = lookupFilter;
            }
        }

        // start to add filters
        int index = 0;

        // 美白和磨皮双效果
        if (decorateMode == 1) {
            // The pass-through filter fills position 0, so BeautyFilter lands at position 1.
            result.addFilter(new GPUImageBaseFilter());
            index++;
            result.addFilter(new BeautyFilter());
            index++;
        }

        // A point sticker needs a filter before it. If nothing was added yet, a pass-through
        // filter goes first.
        if (effectType == 1) {
            if (index == 0) {
                result.addFilter(new GPUImageBaseFilter());
                index++;
            }
            result.addFilter(stickerInfo);
            index++;
        }

        for (FilterParams filterParams : shaderList) {
            // Shaders the parser flags as unsupported are skipped and not counted.
            if (FilterParser.isUnsupportedShader(filterParams.fragmentShader)) {
                continue;
            }
            ShaderFilter shaderFilter = new ShaderFilter(filterParams.dirPath, filterParams.vertexShader, filterParams.fragmentShader, filterParams.uniforms);
            shaderFilter.layer = filterParams.layer;
            // When the sticker is a lookup filter with a set type, that type is passed on to each
            // shader filter.
            if (stickerInfo != null && stickerInfo instanceof LookupFilter) {
                LookupFilter effectFilter = (LookupFilter) stickerInfo;
                if (effectFilter.isFilterTypeSet()) {
                    shaderFilter.setFilterType(effectFilter.getFilterType());
                }
            }
            result.addFilter(shaderFilter);
            index++;
        }

        hasDecorate = false;
        // Distortion comes only from the first type 1 params, only when localFilters allows it and
        // only when params.txt is in its folder. Any failure is logged, and the chain is built
        // without distortion.
        if (glList.size() > 0 && localFilters != 0) {
            try {
                FilterParams params = glList.get(0);
                File decorateFile = new File(params.dirPath, "params.txt");
                if (decorateFile.exists()) {
                    JSONObject configJson = NBSJSONObjectInstrumentation.init(FileUtils.readString(new FileInputStream(decorateFile), true));
                    DistortionConfig gpufilter = FilterParser.parseDistortion(params.dirPath, configJson.getJSONObject("data"), DevicePerformance.isMaliT4Gpu());
                    DistortionFilter filter = new DistortionFilter(params.dirPath, gpufilter);
                    distortionFilter = filter;
                    EffectDataManager.EffectDataItem levels = EffectDataManager.getEffectData(params.id);
                    // Slider levels 1 to 7 go to intensity slots 0 to 6, level n+1 to slot n. The
                    // level callbacks below write the same slots.
                    filter.setIntensity(1, levels.getLevel(2));
                    filter.setIntensity(3, levels.getLevel(4));
                    filter.setIntensity(0, levels.getLevel(1));
                    filter.setIntensity(2, levels.getLevel(3));
                    filter.setIntensity(4, levels.getLevel(5));
                    filter.setIntensity(6, levels.getLevel(7));
                    filter.setIntensity(5, levels.getLevel(6));

                    result.addFilter(filter);
                    index++;
                    hasDecorate = true;
                    decorateId = params.id;
                }
            } catch (Exception e) {
                Logger.e("FragmentDecorateGallery", "parse decorate failed, errMsg: " + e.getMessage());
            }
        }

        // An empty chain gets one pass-through filter, so the group is never empty.
        if (index == 0) {
            result.addFilter(new GPUImageBaseFilter());
            index++;
        }

        // The sticker goes last. For LUT, angle and tip stickers, an even count is padded first,
        // so the sticker sits at an odd position. With 2 filters, a pass-through goes at 2 and the
        // sticker at 3; with 1 filter, the sticker goes straight to 1.
        if (effectType == 0 && stickerInfo != null) {
            boolean needFaceuFilterIntercept =
                    stickerInfo instanceof LutFilter
                    || stickerInfo instanceof FaceAngleFilter
                    || stickerInfo instanceof TwoPeopleSwitchTips
                    || stickerInfo instanceof CloneFaceTips;
            if ((index & 1) == 0 && needFaceuFilterIntercept) {
                result.addFilter(new GPUImageBaseFilter());
                index++;
            }
            result.addFilter(stickerInfo);
            index++;
        }

        // Mode 2 adds beauty as a pre-filter rather than to the main list, and index counts it
        // too.
        if (decorateMode == 2) {
            result.addPreFilter(new BeautyFilter());
            index++;
        }

        // The sound and cycle settings apply only when a sticker config supplied a sound name.
        if (lookupUri != null) {
            result.setExtraUri(lookupUri);
            result.setCycle(mirrorBlend);
        }

        result.setListener(this);
        retValue.filterGroup = result;
        Logger.d("FragmentDecorateGallery", "updatefilter filter count: " + index);
        return retValue;
    }


    /**
     * Subclasses must call this to get the filter and effect panels. Until then, those fields and
     * filterNameText stay null.
     */
    protected void bindFilterViews() {
        filterContainer = (FrameLayout) contentRoot.findViewById(R.id.filter_container);
        effectContainer = (FrameLayout) contentRoot.findViewById(R.id.effect_container);
        filterNameText = (FilterTextView) contentRoot.findViewById(R.id.tv_choose_filter_filter_name);
        initFilterFragment();
        initEffectFragment();
    }

    /**
     * Reuses a child fragment already in the container, for example after a state restore, so
     * source and callbacks are set only on a new one. Either way, the panel is told the current
     * effect id.
     */
    private void initFilterFragment() {
        // Prepare filter fragment and related dataset
        filterFragment = (FilterButtonFragment) getChildFragmentManager().findFragmentById(R.id.filter_container);
        if (filterFragment == null) {
            filterFragment = new FilterButtonFragment();

            filterFragment.setSource("import_album");
            filterFragment.setCallback(this);
            filterFragment.setListener(this);
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.add(R.id.filter_container, filterFragment);
            trans.commit();
            Logger.d("FragmentDecorateGallery", "CameraFilterBase new add");
        }
        filterFragment.setEffectGroup(currentEffectId, true);
    }

    /**
     * Same reuse rule as initFilterFragment: the source and callbacks are set only when a new
     * panel is created.
     */
    private void initEffectFragment() {
        effectFragment = (EffectBarFragment) getChildFragmentManager().findFragmentById(R.id.effect_container);
        if (effectFragment == null) {
            effectFragment = new EffectBarFragment();
            effectFragment.setSource("import_album");
            effectFragment.setCallback(this);
            effectFragment.setListener(this);
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.add(R.id.effect_container, effectFragment);
            trans.commit();
        }
    }

    /**
     * Ignored while the fragment is hidden. The list is applied first, then the ids are joined by
     * ';', so ids 3, null, 7 give "3;7".
     */
    @Override
    public void updateFilterDataList(final FilterParams[] newFilterDataList, final int updateFilterTy) {
        if (!isFragmentVisible()) {
            return;
        }

        final StringBuilder filterDesc = new StringBuilder();

        updateFilters(newFilterDataList, updateFilterTy);
        for (int i = 0; i < newFilterDataList.length; i++) {
            if (newFilterDataList[i] != null) {
                filterDesc.append(newFilterDataList[i].id);
                if (i != newFilterDataList.length - 1) {
                    filterDesc.append(";");
                }
            }
        }
        filterSummary = filterDesc.toString();
        if (beautyClicked) {
            hasPendingFilterChange = true;
        }
    }

    /**
     * 对整个Mask的透明度进行修改
     * @param progress Mask透明度
     */
    @Override
    public void onFaceLevelChanged(int progress) {
        // Only a sticker that reports face-level support is changed. Before applyEffectParams has
        // set a sticker, nothing happens.
        if (stickerInfo != null && stickerInfo.isFaceLevelSupported()) {
            stickerInfo.setFaceLevel(progress);
        }
    }

    /**
     * Switches to the stored effect, then gives the filter panel the new id so its group matches.
     */
    @Override
    public void onFilterIdChanged(long effectId) {
        useEffect(effectId);
        if (filterFragment != null) {
            filterFragment.setEffectGroup(currentEffectId, true);
        }
    }

    @Override
    public void onEffectNameChanged(String uid, String uidName) {
        lastChooseUid = uid;
    }

    /**
     * A previewed effect item switches to item mode (type 1, id -1), and the panel is then given
     * id -1.
     */
    @Override
    public void onEffectInfoSelected(final EffectInfo preview) {
        setEffectItem(preview);
        if (filterFragment != null) {
            filterFragment.setEffectGroup(currentEffectId, true);
        }
    }

    @Override
    public boolean isFaceTipAllowed() {
        return false;
    }


    /**
     * Rebuilds at once. The item must be non-null, because buildFilterGroup reads its file path
     * and points.
     */
    public void setEffectItem(final EffectInfo item) {
        currentEffectType = 1;
        currentEffectId = -1;
        currentEffectItem = item;
        refreshFilter();
    }


    /**
     * Clears filterChanged, so the current switchable filter and newly loaded effects are enabled
     * again, then rebuilds the whole chain.
     */
    public void useEffect(final long effectId) {

        Logger.i("FragmentDecorateGallery", "use effect:" + effectId);
        currentEffectId = effectId;
        currentEffectType = 0;
        filterChanged = false;

        if (currentFilter instanceof Switchable) {
            ((Switchable) currentFilter).setEnabled(!filterChanged);
        }
        refreshFilter();
    }


    /**
     * Stores the list. Type 1 or 2 patches only the matching layer of the current chain, and any
     * other type rebuilds everything. Type 1 also sets filterChanged and disables the current
     * switchable effect first.
     */
    private void updateFilters(FilterParams[] newFilterDataList, int type) {
        filterDirty = false;
        filterDataList = newFilterDataList;
        if (type == 1 || type == 2) {
            if (type == 1) {
                filterChanged = true;
                if (currentFilter instanceof Switchable) {
                    ((Switchable) currentFilter).setEnabled(!filterChanged);
                }
            }
            applyFilterSelection(newFilterDataList, type);
            return;
        }

        refreshFilter();
    }

    // Swaps the layer 1 or layer 2 shader filter of the current group in place instead of rebuilding it.
    private void applyFilterSelection(FilterParams[] newFilterDataList, int type) {
        // Does nothing before the first build. For each layer, the last non-null param in the list
        // wins.
        if (currentFilter != null) {
            FilterParams targetAngel = null;
            FilterParams targetDevil = null;
            for (FilterParams param : newFilterDataList) {
                if (param == null) {
                    Logger.e("FragmentDecorateGallery", "filter data list item is null");
                } else {
                    if (param.layer == 1)
                        targetAngel = param;
                    else if (param.layer == 2)
                        targetDevil = param;
                }
            }

            // The list from getFilters is modified with set, replacing the first shader filter of
            // the matching layer.
            List<GPUImageBaseFilter> filters = currentFilter.getFilters();
            if (type == 1) {
                for (int i = 0; i < filters.size(); i++) {
                    final GPUImageBaseFilter filter = filters.get(i);
                    if (filter instanceof ShaderFilter
                            && ((ShaderFilter) filter).layer == 1) {

                        // For layer 1, a missing target ends the search. The Pi filter is switched
                        // off only when a replacement is made.
                        if (targetAngel == null) {
                            break;
                        }
                        if (currentFilter instanceof PiFilterHolder) {
                            FuPi.SetFilterEnabled(false);
                        }

                        ShaderFilter update = new ShaderFilter(targetAngel.dirPath, targetAngel.vertexShader, targetAngel.fragmentShader, targetAngel.uniforms);
                        update.layer = 1;
                        filters.set(i, update);
                        break;
                    }
                }
            } else if (type == 2) {
                for (int i = 0; i < filters.size(); i++) {
                    final GPUImageBaseFilter filter = filters.get(i);
                    if (filter instanceof ShaderFilter
                            && ((ShaderFilter) filter).layer == 2) {
                        if (targetDevil != null) {
                            ShaderFilter update = new ShaderFilter(targetDevil.dirPath, targetDevil.vertexShader, targetDevil.fragmentShader, targetDevil.uniforms);
                            update.layer = 2;
                            filters.set(i, update);
                        }
                        break;
                    }
                }
            }

            // Before-filters get the same replacement. A group without them stops here.
            List<GPUImageBaseFilter> beforeFilters = currentFilter.getBeforeFilters();
            if (null == beforeFilters)
                return;

            if (type == 1) {
                for (int i = 0; i < beforeFilters.size(); i++) {
                    final GPUImageBaseFilter filter = beforeFilters.get(i);
                    if (filter instanceof ShaderFilter
                            && ((ShaderFilter) filter).layer == 1) {
                        if (targetAngel != null) {
                            ShaderFilter update = new ShaderFilter(targetAngel.dirPath, targetAngel.vertexShader, targetAngel.fragmentShader, targetAngel.uniforms);
                            update.layer = 1;
                            beforeFilters.set(i, update);
                        }
                        break;
                    }
                }
            } else if (type == 2) {
                for (int i = 0; i < beforeFilters.size(); i++) {
                    final GPUImageBaseFilter filter = beforeFilters.get(i);
                    if (filter instanceof ShaderFilter
                            && ((ShaderFilter) filter).layer == 2) {
                        if (targetDevil != null) {
                            ShaderFilter update = new ShaderFilter(targetDevil.dirPath, targetDevil.vertexShader, targetDevil.fragmentShader, targetDevil.uniforms);
                            update.layer = 2;
                            beforeFilters.set(i, update);
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Rebuilds from currentEffectId, currentEffectType and filterDataList, stores the result
     * fields and passes them to applyFilter.
     */
    protected void refreshFilter() {
        FilterResult result = buildFilterGroup(currentEffectId, currentEffectType);
        currentFilter = result.filterGroup;
        currentFilterType = result.filterCode;
        currentFilterDesc = result.filterDesc;
        currentFilterFlag = result.filterFlag;

        applyFilter(currentFilter, currentFilterType, currentFilterDesc, decorateMode);
    }

    /**
     * Set once the beauty panel is opened. After that, each filter data update sets
     * hasPendingFilterChange.
     */
    private boolean beautyClicked = false;

    /**
     * Opening type 2 reports a beauty click and opening type 1 reports a sticker click. In every
     * case, the subclass shows or hides the bar content.
     */
    @Override
    public void onEffectOrFilterBtnClick(int clickBtnType, boolean isShowContent) {
        Log.d("FragmentDecorateGallery", "effectOrFilterBtnClick  clickBtnType:" + clickBtnType + ",isShowContent:" + isShowContent);
        if (clickBtnType == 2) {
            if (isShowContent) {
                beautyClicked = true;
                reportClick("beauty");
            }
        } else if (clickBtnType == 1 && isShowContent) {
            reportClick("sticker");
        }
        if (isShowContent) {
            showEffectBarContent();
        } else {
            hideEffectBarContent();
        }
    }

    /**
     * Acts only when both panels exist: the face container slides out and the filter animation
     * starts.
     */
    @Override
    public void pauseEffects() {
        if (effectFragment != null && filterFragment != null) {
            effectFragment.slideOutFaceContainer();
            filterFragment.onFilterAnimStart();
        }
    }

    @Override
    public void resumeEffects() {
        // While resumed, empty-area clicks in both panels are off and the gesture layer intercepts
        // touches. stopEffects undoes the interception.
        if (effectFragment != null && filterFragment != null) {
            effectFragment.onEffectPanelOpened();
            filterFragment.hideButtonsIfShown();
            if (filterFragment.getFilterFragment() != null)
                filterFragment.getFilterFragment().setAllowEmptyClick(false);
            if (effectFragment.getEffectFragment() != null)
                effectFragment.getEffectFragment().setEmptyClickEnabled(false);
        }
        if (gestureLayout != null)
            gestureLayout.setInterceptEvent(true);
    }

    /**
     * Closes the effect panel state, refreshes the filter buttons and lets touches pass the
     * gesture layer again.
     */
    @Override
    public void stopEffects() {
        if (effectFragment != null && filterFragment != null) {
            effectFragment.onEffectPanelClosed();
            filterFragment.refreshButtons();
        }
        if (gestureLayout != null)
            gestureLayout.setInterceptEvent(false);
    }

    @Override
    public void releaseEffects() {
        if (effectFragment != null) {
            effectFragment.openEffectPanel();
        }
    }

    @Override
    public void onEffectsStateChanged() {

    }

    @Override
    public void onBarVisibilityChanged(boolean visible) {

    }

    /**
     * Stores the chosen sticker and name, then applies the sticker's saved face level, or 80 when
     * none is stored. The effect panel's level display is refreshed later through handler.
     */
    @Override
    public void applyEffectParams(int effectType, String effectId, int tabId, int sectionId, String stickerName, LabeledFilter stickerFilter) {
        stickerInfo = stickerFilter;
        this.stickerName = stickerName;
        if (effectFragment != null) {
            effectFragment.setCurrentFilter(stickerInfo);
        }
        if (stickerInfo != null) {
            // The saved level is looked up by the sticker's filter key.
            int alpha = AppContext.getInstance().getFaceLevelStorage().getLevel(stickerFilter.getFilterKey(), 80);
            stickerInfo.setFaceLevel(alpha);
        }


        handler.post(new Runnable() {
            @Override
            public void run() {
                if (effectFragment != null) {
                    effectFragment.updateFaceLevel();
                }
            }
        });
    }

    /**
     * Each level callback writes one distortion slot, as in buildFilterGroup. None of them does
     * anything before a distortion filter exists.
     */
    @Override
    public void onFaceLevel1Changed(int level) {
        if (distortionFilter != null) {
            distortionFilter.setIntensity(1, level);
        }
    }

    @Override
    public void onFaceLevel3Changed(int level) {
        if (distortionFilter != null) {
            distortionFilter.setIntensity(3, level);
        }
    }

    @Override
    public void onFaceLevel0Changed(int level) {
        if (distortionFilter != null) {
            distortionFilter.setIntensity(0, level);
        }
    }

    @Override
    public void onFaceLevel2Changed(int level) {
        if (distortionFilter != null) {
            distortionFilter.setIntensity(2, level);
        }
    }

    @Override
    public void onFaceLevel4Changed(int level) {
        if (distortionFilter != null) {
            distortionFilter.setIntensity(4, level);
        }
    }

    @Override
    public void onFaceLevel5Changed(int level) {
        if (distortionFilter != null) {
            distortionFilter.setIntensity(5, level);
        }
    }

    @Override
    public void onFaceLevel6Changed(int level) {
        if (distortionFilter != null) {
            distortionFilter.setIntensity(6, level);
        }
    }

    /**
     * Puts all seven slots back to 50.
     */
    @Override
    public void onLevelReset() {
        if (distortionFilter != null) {
            distortionFilter.setIntensity(4, 50);
            distortionFilter.setIntensity(2, 50);
            distortionFilter.setIntensity(0, 50);
            distortionFilter.setIntensity(1, 50);
            distortionFilter.setIntensity(3, 50);
            distortionFilter.setIntensity(5, 50);
            distortionFilter.setIntensity(6, 50);
        }
    }


    /**
     * Same as showTipsWithView, but with no extra view to hide.
     */
    public void showTipsDelayed(final String tips, final int colorId, final int delay) {
        showTipsWithView(tips, colorId, delay, null);
    }

    /**
     * Needs non-empty text and a positive delay, or nothing happens. It re-enables what
     * hideBottomBar disabled, shows the text, and hides the panel buttons and the given view for
     * delay ms. Afterwards the text goes and the view comes back. The panel buttons and their tips
     * come back too, except on a photo screen with an effect set.
     */
    public void showTipsWithView(final String tips, final int colorId, final int delay, final View view) {
        if (!StringUtils.isEmpty(tips) && delay > 0) {
            if (captureButton != null) {
                captureButton.setClickable(true);
            }
            if (bottomLeftButton != null && bottomRightButton != null && musicButton != null) {
                bottomLeftButton.setVisibility(View.VISIBLE);
                bottomRightButton.setVisibility(View.VISIBLE);
                // The music button is shown again only on the video screen.
                if (this instanceof VideoDecorateFragment) {
                    musicButton.setVisibility(View.VISIBLE);
                }
            }
            if (decorateController != null && decorateController instanceof DecorateToolFragment) {
                ((DecorateToolFragment) decorateController).setButtonAlpha(1.0f);
                ((DecorateToolFragment) decorateController).setButtonsClickable(true);
            }
            if (saveResultTips != null && tips != null) {
                saveResultTips.setVisibility(View.VISIBLE);
                saveResultTips.setTextColor(colorId);
                saveResultTips.setText(tips);
            }
            if (effectFragment != null && filterFragment != null) {
                effectFragment.setButtonVisible(false);
                filterFragment.setButtonVisible(false);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (decorateMaskView != null) {
                decorateMaskView.setVisibility(View.GONE);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (saveResultTips != null) {
                        saveResultTips.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                        if (view instanceof EffectsButton) {
                            ((EffectsButton) view).setClickable(true);
                        }
                    }
                    // A photo screen with a stored effect keeps the panel buttons hidden.
                    if (!(BaseDecorateFragment.this instanceof PhotoDecorateFragment)
                            || currentEffectId == -1) {
                        if (effectFragment != null && filterFragment != null) {
                            effectFragment.setButtonVisible(true);
                            filterFragment.setButtonVisible(true);
                            effectFragment.getEffectsButton().setClickable(true);
                            filterFragment.getEffectsButton().setClickable(true);
                            if (effectFragment.hasNewTip()) {
                                effectFragment.getNewEffectTip().setVisibility(View.VISIBLE);
                            }
                            if (filterFragment.isTipShown()) {
                                filterFragment.getNewFilterTip().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }, delay);
        }
    }

    /**
     * Counterpart of showTipsWithView: buttons hidden, tool buttons dimmed to half alpha and
     * disabled, capture disabled, mask shown and new-item tips hidden.
     */
    public void hideBottomBar() {
        if (bottomLeftButton != null && bottomRightButton != null && musicButton != null) {
            bottomLeftButton.setVisibility(View.GONE);
            bottomRightButton.setVisibility(View.GONE);
            musicButton.setVisibility(View.GONE);
        }
        if (decorateController != null && decorateController instanceof DecorateToolFragment) {
            ((DecorateToolFragment) decorateController).setButtonAlpha(0.5f);
            ((DecorateToolFragment) decorateController).setButtonsClickable(false);
        }
        if (captureButton != null) {
            captureButton.setClickable(false);
        }
        if (decorateMaskView != null) {
            decorateMaskView.setVisibility(View.VISIBLE);
        }
        if (effectFragment != null) {
            effectFragment.getNewEffectTip().setVisibility(View.GONE);
        }
        if (filterFragment != null) {
            filterFragment.getNewFilterTip().setVisibility(View.GONE);
        }
    }

    /**
     * Empty click names are not reported.
     */
    public void reportClick(String click) {
        if (!StringUtils.isEmpty(click)) {
            EditPageReporter.reportEditPageClick(click, EditPageReporter.EditPageType.ALBUM_PIC_AND_VIDEO);
        }
    }

    @Override
    public void onBeforeFinish() {
        reportClick("return");
    }

    /**
     * While the tools are on, the gesture layer has no listener, so swipes do not switch filters
     * and touches do not close panels.
     */
    @Override
    public void onToolsToggle(boolean enabled) {
        if (enabled) {
            clearGestureListener();
        } else {
            restoreGestureListener();
        }
    }

    private void clearGestureListener() {
        if (gestureLayout != null) {
            gestureLayout.setGestureLsn(null);
        }
    }

    private void restoreGestureListener() {
        if (gestureLayout != null) {
            gestureLayout.setGestureLsn(gestureListener);
        }
    }

    /**
     * A touch closes whichever panel is open, checking the filter bar first, and returns false.
     * Horizontal swipes step through the filters.
     */
    private GestureBgLayout.GestureListener gestureListener = new GestureBgLayout.GestureListener() {

        @Override
        public void onPressed() {

        }
        @Override
        public void onRelease() {

        }

        @Override
        public boolean onTouch(MotionEvent e) {
            if (filterFragment != null && effectFragment != null) {
                if (filterFragment.isFilterBarShown()) {
                    FilterItem item = filterFragment.getFilterFragment();
                    if (item != null && filterFragment.isFilterBarShown()){
                        // When face adjustment is showing, it is reset as the panel hides.
                        if (item.isFaceAdjustShowing()) {
                            item.hideFilterPanel();
                            item.resetFaceAdjust();
                        } else {
                            item.hideFilterPanel();
                        }
                    }
                } else if (effectFragment.isEffectPanelOpen()) {
                    ChooseEffectFragment item = effectFragment.getEffectFragment();
                    if (item != null && effectFragment.isEffectPanelOpen())
                        item.hideBottomContent();
                }
            }
            return false;
        }

        // A swipe right calls switchFilterPrevious and a swipe left calls switchFilterNext.
        @Override
        public void onSwipeRight() {
            switchFilterPrevious();
        }

        @Override
        public void onSwipeLeft() {
            switchFilterNext();
        }

        @Override
        public void onScale(float currentValue) {
        }

        @Override
        public void onLongPress() {
        }

        @Override
        public void onTap() {
        }
    };

    /**
     * Calls resumeFilterGroups on the filter item, writes 1 to account setting 197 and reports a
     * slide switch. Nothing happens until the filter panel and its item exist.
     */
    protected void switchFilterNext() {
        if (filterFragment != null && filterFragment.getFilterFragment() != null) {
            FilterItem item = filterFragment.getFilterFragment();
            item.resumeFilterGroups();
            AppContext.getInstance().getAccount().getSettings().setInt(197, 1);
            StatisticsManager.peekInstance().reportTo("switch_filter_with_slide", ReportType.TOUTIAO, ReportType.FACEU);
        }
    }

    /**
     * Same as switchFilterNext, but calls pauseFilterGroups on the filter item.
     */
    protected void switchFilterPrevious() {
        if (filterFragment != null && filterFragment.getFilterFragment() != null) {
            FilterItem item = filterFragment.getFilterFragment();
            item.pauseFilterGroups();
            AppContext.getInstance().getAccount().getSettings().setInt(197, 1);
            StatisticsManager.peekInstance().reportTo("switch_filter_with_slide", ReportType.TOUTIAO, ReportType.FACEU);
        }
    }

    /**
     * Output of buildFilterGroup. Code 5 and the empty description stay when no effect or sticker
     * config sets them.
     */
    protected static class FilterResult {
        public GpuFilter filterGroup = null;
        public int filterCode = 5;
        public String filterDesc = "";
        public boolean extraFlag = false;
        public boolean filterFlag = false;
    }

    /**
     * Output of loadEffectFilter. filter stays null for a missing record and for some types, and
     * effectType holds the record's own type.
     */
    protected static class FilterConfig {
        public GPUImageBaseFilter filter;
        public String filterDesc = "";
        public int filterCode = 5;
        public Uri filterUri = null;
        public boolean unusedFlag = false;
        public boolean extraFlag = false;
        public boolean filterFlag = false;
        public int effectType;
    }

    /**
     * Reads the switch event and posts the name display through handler, skipping it while
     * filterNameText is unbound.
     */
    EventListener filterSwitchListener = new EventListener() {
        @Override
        public boolean onEvent(final BaseEvent event) {
            final FilterSwitchEvent switchEvent = (FilterSwitchEvent) event;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (filterNameText != null) {
                        filterNameText.showText(switchEvent.filterName, switchEvent.direction);
                    }
                }
            });
            return false;
        }
    };
}
