/*
 * Drives the main camera screen on top of BaseCameraFragment, switching between photo, GIF and
 * segmented long-video capture through the camera-type selector. Grid shooting is delegated to the
 * GridCameraManager singleton: onPhotoCaptured and onVideoRecorded feed shots into it, and
 * gridCameraListener receives the composed bitmap or video and forwards it to a decorate fragment
 * with a Bundle of capture metadata. Long video keeps its recorded segment paths in
 * videoSegmentPaths until composeLongVideo concatenates them into one file. Shared flags such as
 * isComposing, isLongVideoRecording and isShutterPressed decide whether the type selector, gallery
 * entry, swipe switching and shutter controls are available. onFragmentResult dispatches on the
 * request code passed to each startFragmentForResult call, and the EventPool listeners added in
 * onCreate are removed in onDestroyView.
 */
package com.lemon.faceu.camera;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lemon.faceu.albumimport.AlbumImportReporter;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.CameraRatioChangeEvent;
import com.lemon.faceu.common.events.SetUpThreeTabEvent;
import com.lemon.faceu.common.events.ShootActionEvent;
import com.lemon.faceu.common.events.UpdateResultEvent;
import com.lemon.faceu.common.ffmpeg.FfmpegHelper;
import com.lemon.faceu.common.timemonitor.TimeMonitor;
import com.lemon.faceu.common.storage.UserConfig;
import com.lemon.faceu.common.advertisement.model.Play;
import com.lemon.faceu.common.upgrade.UpgradeInfo;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.common.util.AssistProviderQuery;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.data.AppLauncher;
import com.lemon.faceu.data.VersionUpdateManager;
import com.lemon.faceu.decorate.DecorateGifFragment;
import com.lemon.faceu.decorate.DecorateVideoFragment;
import com.lemon.faceu.decorate.PhotoDecorateFragment;
import com.lemon.faceu.effect.ChooseEffectFragment;
import com.lemon.faceu.gallery.ui.GalleryEntryUI;
import com.lemon.faceu.gridcamera.GridCameraActivity;
import com.lemon.faceu.gridcamera.GridCameraManager;
import com.lemon.faceu.gridcamera.GridPresets;
import com.lemon.faceu.gridcamera.GridSizeCalculator;
import com.lemon.faceu.gridcamera.GridStatusView;
import com.lemon.faceu.gridcamera.GridTemplate;
import com.lemon.faceu.gridcamera.MultiGridView;
import com.lemon.faceu.keepalive.KeepAliveManager;
import com.lemon.faceu.mainpage.MainPageCallback;
import com.lemon.faceu.mainpage.MainPageDelegate;
import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.plugin.camera.device.CameraController;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.settings.overseas.OverseasSettingAcitivity;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.editstate.ReportParamFactory;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.upgrade.UpgradeRemindFragment;
import com.lemon.faceu.view.CameraTypeView;
import com.lemon.faceu.view.FrameAnimator;
import com.lemon.faceu.web.controller.WebController;
import com.lemon.faceu.web.event.WebDataOkEvent;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CameraFragment extends BaseCameraFragment   {
    /**
     * Chat target id that is forwarded to the decorate fragments only when sendType is 0; it is
     * restored from saved state or arguments in initExtraViews and reset to an empty string when
     * neither supplies a send type.
     */
    String talkerId = "";

    /**
     * Host activity cast in onAttach; every tab call made through it here (badge, icon, title)
     * passes tab index 1.
     */
    public MainPageCallback cameraCallback;
    /**
     * Resolved in initExtraViews from saved state first, then arguments (default 0), then falls
     * back to 1; a value of 0 routes decorate results through request codes 2 and 4 and attaches
     * talkerId, any other value uses 1 and 3.
     */
    int sendType;
    /**
     * Set to 1 in initExtraViews and copied unchanged into every decorate Bundle built here.
     */
    int sendExit;
    /**
     * Orientation and face-mode values of the latest capture, cached by onVideoRecorded and
     * onPhotoCaptured so the later compose callbacks can still forward them; for multi-cell grids
     * the decorate bundles send 1, 0 and empty strings instead.
     */
    int phoneDirection;
    int phoneOrigDegress;
    String faceModeName;
    float faceModeLevel;

    /**
     * Selected grid preset index, loaded from config key 159 (default 1) in onCreate and replaced
     * on every grid selection; GridPresets.getPreset maps it to a GridTemplate.
     */
    public int currentGridIndex = 1;
    /**
     * True while the selected grid template is multi-cell; isFastCaptureSupported reads it to turn
     * fast capture off for grid video.
     */
    protected boolean isGridVideo;
    /**
     * True only when the assist provider returns the exact string "true" for
     * pref_show_sticker_config; combined with effectId 0 it enables deformation and the parameter
     * seek bars.
     */
    boolean isStickerConfigEnabled = false;
    // Settings key 32, read in runStartupChecks; the filter switch guide shows only while set.
    boolean filterGuideEnabled;
    // Cleared once the settings entry has been opened.
    boolean settingEntryPending;

    /**
     * Created lazily by updateParamSeekBars the first time a parameter count above zero arrives,
     * so it stays null until then and every use checks for that.
     */
    SeekBar[] paramSeekBars;

    /**
     * Set in onComposeStart and cleared when the composed result is sent or a compose fails; while
     * true, onGestureTouch consumes touches and the type selector and gallery entry stay hidden.
     */
    public boolean isComposing = false;
    RelativeLayout gridStatusLayout;
    public GridStatusView gridStatusView;
    ProgressBar composeProgress;

    private EffectsButton openGalleryButton;
    private View openGalleryLayout;
    public RelativeLayout bottomLayout;
    ViewStub cameraSettingRedPointStub;

    /**
     * Mirrors account setting 161 being 1; albumImportUpdateListener re-reads it, and the new
     * value takes effect on the next updateGalleryButtonVisibility call.
     */
    private boolean isGalleryButtonEnabled = false;

    /**
     * A value of 2 selects the test-B record tip layout in inflateRecordTip; any other value,
     * including the default 0, selects test-A.
     */
    private int videoTakeHabitPrompt = 0;

    /**
     * Makes checkGridSettingsMigration do its config work at most once per fragment instance, even
     * though runStartupChecks can run many times.
     */
    private boolean isGridStateInitialized = false;

    /**
     * Set when the grid settings migration applies; the next decorate result with request code 1
     * or 3 clears pending actions once and resets this flag.
     */
    private boolean shouldRestoreEffectBar = false;

    /**
     * While true an incoming upgrade notice only sets pendingUpgrade; the flag is cleared when
     * request 12 returns, which then re-runs startup checks and shows the deferred dialog.
     */
    private boolean isUserEmpowerShown = false;

    MainPageDelegate mainActivityListener;

    public CameraTypeView cameraTypeView;
    private EffectsButton longVideoAbortButton;
    private EffectsButton longVideoResetButton;
    private EffectsButton longVideoConfirmButton;
    private TextView abortTipsText;

    private TextView cameraSettingText;

    private ImageView settingsTipImage;

    private RelativeLayout recordingTipsLayout;
    private TextView recordingTipsText;
    private ImageView recordingTipsImage;


    private LinearLayout switchFilterGuideLayout;
    private ImageView switchFilterGuideImage;

    /**
     * True from the first long-video segment press until resetLongVideo; it hides the type
     * selector and gallery entry, keeps the record state off and makes the back key open the abort
     * dialog.
     */
    private boolean isLongVideoRecording;
    /**
     * Tracks whether the segment shutter is currently held; onChildDetached and stopEffects use it
     * to tell an active press from a paused session.
     */
    private boolean isShutterPressed;
    /**
     * Two-step delete state for the abort button: the first press marks the last segment and sets
     * this, the second press removes it; starting a new segment or composing clears it.
     */
    private boolean isLongVideoSegmentPending;
    /**
     * Segment files in recording order; composeLongVideo writes them to a concat list in this
     * order, so removal must only take the last entry.
     */
    protected List<String> videoSegmentPaths;

    /**
     * Effect id to apply once the fragment becomes visible; -1 means none, and it is reset to -1
     * after the delayed apply or when no effect bar exists.
     */
    public int pendingVisibleEffectId = -1;
    /**
     * True while the segment concatenation runs; it is cleared in both the success and failure
     * callbacks and blocks swipe switching meanwhile.
     */
    private boolean isComposingLongVideo;

    /**
     * Upgrade prompt currently shown or pending; upgradeContent keeps the upgrade JSON so the
     * dialog can be rebuilt after request 12 or a non-OK result of request 291.
     */
    private UpgradeRemindFragment upgradeDialog;
    private String upgradeContent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The camera ratio is taken from the stored grid preset before any view exists, so the
        // first preview layout already matches the saved grid.
        super.onCreate(savedInstanceState);
        currentGridIndex = AppContext.getInstance().getConfigStorage().getInt(159, 1);
        cameraRatio = GridPresets.getPreset(currentGridIndex).getRatioType();

        // Each listener registered here is removed in onDestroyView with the same field instance;
        // adding another registration needs the matching removal there.
        EventPool.getInstance().addListener("WebDataOkEvent", mWebDataOkEventListener);

        //添加监听
        EventPool.getInstance().addListener("AlbumImportUpdateEvent", albumImportUpdateListener);

        isGalleryButtonEnabled = AppContext.getInstance().getAccount().getSettings().getInt(161, 0) == 1;

        EventPool.getInstance().addListener("UpdateResultEvent", updateResultListener);
        EventPool.getInstance().addListener("SetUpThreeTabEvent", setUpThreeTabListener);

        // The stored prompt value picks between the two record tip layouts when inflateRecordTip
        // runs later in initExtraViews.
        videoTakeHabitPrompt = com.f.a.a.b.a_2.w("video_take_habit_develop_prompt", 0).intValue();
        Logger.d("MultiCameraFragment", "mVideoTakeHabitDevelopPrompt = " + videoTakeHabitPrompt);
        setLongVideoEnabled(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement both MainPageCallback and MainPageDelegate; the cast failure is
        // rethrown with the host's name so a wrong host fails at attach time rather than on first
        // use.
        try {
            this.cameraCallback = (MainPageCallback) activity;
            this.mainActivityListener = (MainPageDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IFragCameraCallback and IMainActivityListener");
        }

        // Runs after the cast because it calls through cameraCallback, which is null until the
        // assignment above succeeds.
        notifyFragmentAttached();
    }

    public void notifyFragmentAttached() {

        this.cameraCallback.showTabBadge(1);
    }

    @Override
    public void onDetach() {
        notifyFragmentDetached();
        super.onDetach();
    }

    public void notifyFragmentDetached() {

        this.cameraCallback.hideTabBadge(1);
    }

    @Override
    protected void hideBars() {
        super.hideBars();
        // The red point stub is looked up only when account setting 142 is 1 during
        // initExtraViews, so it can be null here.
        if (cameraSettingRedPointStub != null) {
            cameraSettingRedPointStub.setVisibility(View.GONE);
        }
        cameraTypeView.setVisibility(View.GONE);

        showGalleryEntry(false);
    }

    @Override
    protected void showBars() {
        super.showBars();
        if (cameraSettingRedPointStub != null) {
            cameraSettingRedPointStub.setVisibility(View.VISIBLE);
        }

        // The selector and gallery entry are not shown unconditionally; their visibility is
        // recomputed from grid, compose and recording state so showBars cannot reveal them
        // mid-session.
        updateCameraTypeVisibility();
        updateGalleryButtonVisibility();
    }

    @Override
    protected void initExtraViews(Bundle savedInstanceState) {
        // Stamps the start of view setup for TimeMonitor before any lookup work.
        TimeMonitor.fragmentInitTime = System.currentTimeMillis();

        String keyStickerConfig = "pref_show_sticker_config";
        String resultStickerConfig = AssistProviderQuery.queryAssistValue(keyStickerConfig);
        isStickerConfigEnabled = "true".equals(resultStickerConfig);

        bottomLayout = (RelativeLayout) this.cameraRootView.findViewById(R.id.rl_frag_camera_bottom);
        // Inflates the multi-camera bottom controls directly into the bottom container; every
        // bottomLayout lookup below depends on this inflation.
        LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_multi_camera_bottom, this.bottomLayout, true);

        cameraTypeView = (CameraTypeView)bottomLayout.findViewById(R.id.view_camera_type);
        cameraTypeView.setChooseCameraTypeLsn(this.cameraTypeListener);
        // Ratio 0 is the full-screen preview, which uses the light selector theme; setCameraRatio
        // keeps this in sync later.
        cameraTypeView.setLightTheme(this.cameraRatio == 0);

        gridStatusLayout = (RelativeLayout) cameraRootView.findViewById(R.id.rl_grid_status);
        gridStatusView = (GridStatusView) cameraRootView.findViewById(R.id.view_grid_status);
        composeProgress = (ProgressBar) cameraRootView.findViewById(R.id.pb_compose_loading);

        recordingTipsLayout = (RelativeLayout) cameraRootView.findViewById(R.id.rl_recording_tips);
        recordingTipsText = (TextView) cameraRootView.findViewById(R.id.tv_recording_tips);
        recordingTipsImage = (ImageView) cameraRootView.findViewById(R.id.im_recording_tips);

        // Send type resolution order: saved state, then arguments, then the default. Example: no
        // saved state and arguments without send_type gives getInt's default 0; no arguments at
        // all leaves -1, which becomes 1 with an empty talkerId.
        this.sendExit = 1;
        this.sendType = -1;
        if (savedInstanceState != null) {
            this.sendType = savedInstanceState.getInt("send_type", -1);
            this.talkerId = savedInstanceState.getString("talkerId");
        }

        if (-1 == this.sendType &&  getArguments() != null) {
            this.sendType = getArguments().getInt("send_type", 0);
            this.talkerId = getArguments().getString("talkerId");
        }

        if (-1 == this.sendType) {
            this.sendType = 1;
            this.talkerId = "";
        }

        //设置相机设置入口的红点
        int cameraSettingRedHotState = AppContext.getInstance().getAccount().getSettings().getInt(142,
                -1);
        // Because && binds tighter than ||, this reads (new install and key 142 unset) or key 142
        // already 1. Example: an existing install with the key unset (-1) stores 0, so the red
        // point is not shown.
        if (AppContext.getInstance().isNewInstall() && cameraSettingRedHotState == -1
                || cameraSettingRedHotState == 1) {
            AppContext.getInstance().getAccount().getSettings().setInt(142, 1);
        } else {
            AppContext.getInstance().getAccount().getSettings().setInt(142, 0);
        }

        // The stub is only inflated when the stored flag is 1, which is why hideBars and showBars
        // null-check it.
        if (AppContext.getInstance().getAccount().getSettings().getInt(142, 0) == 1) {
            cameraSettingRedPointStub = (ViewStub) bottomLayout.findViewById(R.id.vs_camera_setting_red_point);
            cameraSettingRedPointStub.setVisibility(View.VISIBLE);
        }

        // Grid mode 2 uses the alternate gallery button ids and a separate multi-grid toggle
        // button whose background shows the current preset's style; the old multi-grid view is
        // hidden in that mode.
        if (multiGridMode == 2) {
            openGalleryButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_open_gallery_new);
            openGalleryLayout = cameraRootView.findViewById(R.id.rl_open_gallery_new);
            multiGridButton.setVisibility(View.VISIBLE);
            multiGridButton.setOnClickEffectButtonListener(multiGridToggleListener);
            multiGridView.setVisibility(View.GONE);

            multiGridButton.setBackgroundResource(GridPresets.getPreset(currentGridIndex).getStyleFlag());
        } else {
            openGalleryButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_open_gallery);
            openGalleryLayout = cameraRootView.findViewById(R.id.rl_open_gallery);
        }

        // Ratio 2 uses the black drawable set; updatePreviewLayout repeats this choice on every
        // layout update.
        int galleryButtonDrawable = cameraRatio == 2 ? R.drawable.btn_album_black : R.drawable.btn_album;
        openGalleryButton.setBackgroundResource(galleryButtonDrawable);
        openGalleryButton.setOnClickEffectButtonListener(openGalleryClickListener);

        // Registers the grid callback and sets the shutter duration; it needs shutterButton, which
        // is why it runs after the views are bound.
        setupGridCamera();

        settingsButton.setOnClickEffectButtonListener(cameraSettingClickListener);
        settingsButton.setAlpha(1.0f);
        settingsButton.setClickable(true);

        cameraSettingText = (TextView) cameraRootView.findViewById(R.id.tv_camera_setting);
        cameraSettingText.setAlpha(1.0f);
        settingsTipImage = (ImageView)cameraRootView.findViewById(R.id.iv_settings_tip);
        // Account setting 156 defaults to 1, so the tip shows until cameraSettingClickListener
        // stores 0.
        if (AppContext.getInstance().getAccount().getSettings().getInt(156, 1) == 1) {
            settingsTipImage.setVisibility(View.VISIBLE);
        }

        // Inflated before the long-video views are bound; it is skipped when grid shots are
        // already saved.
        inflateRecordTip();

        videoSegmentPaths = new ArrayList<>();

        longVideoConfirmButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_long_video_confirm);
        longVideoAbortButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_long_video_abort);
        longVideoResetButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_long_video_reset);
        abortTipsText = (TextView) cameraRootView.findViewById(R.id.tv_abort_tips);

        longVideoAbortButton.setOnClickEffectButtonListener(abortListener);
        longVideoResetButton.setOnClickEffectButtonListener(resetListener);
        longVideoConfirmButton.setOnClickEffectButtonListener(confirmListener);

        shutterButton.setShutterButtonEventListener(shutterButtonListener);

        // Restores the selector to the active mode: 2 for long video, 1 for GIF; photo mode leaves
        // the selector's own default.
        if (cameraTypeView != null) {
            if (longVideoMode) {
                cameraTypeView.setCurrentType(2);
            } else if (gifMode) {
                cameraTypeView.setCurrentType(1);
            }
        }
    }

    @Override
    protected void onCameraReady() {
        super.onCameraReady();
        // Delayed app initialisation starts on both camera success and failure, so startup tasks
        // do not depend on the camera opening.
        AppLauncher.getInstance().startDelayedInit();
        // Passing true re-enables the shutter and makes it visible after a 500 ms delay inside
        // refreshCamera.
        refreshCamera(true);
    }

    @Override
    protected void onCameraFailed() {
        super.onCameraFailed();
        AppLauncher.getInstance().startDelayedInit();
    }

    @Override
    public void onStart() {
        super.onStart();
        updatePreviewLayout();

        // Both bars are tagged with the camera source each time the fragment starts; either may be
        // null before they are created.
        if (filterBar != null) {
            filterBar.setSource("camera");
        }
        if (effectBar != null) {
            effectBar.setSource("camera");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void applyMultiGrid() {

        // The grid view is rebound from the preset icons with the current index each time grid UI
        // is applied, so it reflects any index change made elsewhere.
        this.multiGridView.setMultiGridSelectCallback(this.multiGridSelectListener);
        this.multiGridView.bindGroups(GridPresets.getGridIcons(), this.currentGridIndex, isGridPickerClickable());
        this.multiGridView.setUpClickAble(true);
        // Later calls override the earlier enabling: GIF mode turns the up-click off, long video
        // before recording disables item clicks, and long video while recording turns the up-click
        // off.
        if (gifMode) {
            multiGridView.setUpClickAble(false);
        }
        if (longVideoMode && !isLongVideoRecording) {
            this.multiGridView.setMultiGridClickAble(false);
        }
        if (longVideoMode && isLongVideoRecording) {
            this.multiGridView.setUpClickAble(false);
        }


    }

    public boolean isGridPickerClickable() {
        return true;
    }

    EffectsButton.EffectsButtonListener openGalleryClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            StatisticsManager.peekInstance().reportTo("enter_import_album_select_page", ReportType.FACEU, ReportType.TOUTIAO);
            AlbumImportReporter.report("1201_album_import_click", "click");
            // The gallery is opened on the Camera folder with get_path_mode true, using the
            // application context for the Intent.
            Intent intent = new Intent(getContext().getApplicationContext(), GalleryEntryUI.class);
            intent.putExtra("folder_name", "Camera");
            intent.putExtra("folder_path", PathConfig.cameraPhotoPath);
            intent.putExtra("enter_page", "photo_album_import_enter_gallery_page");
            intent.putExtra("get_path_mode", true);
            startActivity(intent);
        }
    };

    private EffectsButton.EffectsButtonListener multiGridToggleListener = new EffectsButton.EffectsButtonListener() {

        @Override
        public void onEffectFinished() {
            // Each tap flips the toggle; opening rebinds the new grid view so it shows the current
            // index, and the setting panel is closed so only one panel is open.
            multiGridButton.setSelected(!multiGridButton.isSelected());

            if (multiGridButton.isSelected()) {
                multiGridLayout.setVisibility(View.VISIBLE);
                multiGridViewNew.bindGroups(GridPresets.getGridIcons(), currentGridIndex, isGridPickerClickable());
                multiGridViewNew.setUpClickAble(true);
                multiGridViewNew.setMultiGridSelectCallback(multiGridSelectListener);
                // Same long-video rules as applyMultiGrid, applied to the grid view used in mode
                // 2.
                if (longVideoMode && !isLongVideoRecording) {
                    multiGridViewNew.setMultiGridClickAble(false);
                }
                if (longVideoMode && isLongVideoRecording) {
                    multiGridViewNew.setUpClickAble(false);
                }
                settingContent.setVisibility(View.GONE);
                final boolean settingPanelTarget = false;
                settingButton.setSelected(settingPanelTarget);
                StatisticsManager.peekInstance().reportTo("click_gird_setting_camera_page", ReportType.TOUTIAO, ReportType.FACEU);
            } else {
                multiGridLayout.setVisibility(View.GONE);
            }
        }
    };

    GridCameraManager.GridCameraCallback gridCameraListener = new GridCameraManager.GridCameraCallback() {
        @Override
        public void onComposeStart() {

            // Shutter status 3 is also what onFragmentVisible restores while isComposing is true,
            // keeping the shutter locked during the compose.
            isComposing = true;
            shutterButton.setButtonStatus(3);
            // Only content type 2 tears down the preview: recording state off, progress shown,
            // bars and shutter hidden and the camera closed; other types just lock the shutter.
            if (GridCameraManager.getInstance().getContentType() == 2) {
                postRecordState(false, false);
                showComposing(true);
                hideBars();
                closeCamera();
                noFaceTip.clearAnimation();
                noFaceTip.setVisibility(View.GONE);
                shutterButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onComposeUpdate() {
            // Runs after each shot is added; for content type 2 the shutter duration follows the
            // manager's max duration, and the selector and gallery entry stay hidden while a
            // session has shots.
            gridStatusView.update(cameraRatio);
            if (GridCameraManager.getInstance().getContentType() == 2) {
                shutterButton.setRecordDuration(GridCameraManager.getInstance().getMaxDuration());
            }
            cameraTypeView.setVisibility(View.GONE);
            showGalleryEntry(false);
        }

        @Override
        public void onPicComposed(Bitmap bitmap) {
            sendPhotoToDecorate(bitmap);
        }

        @Override
        public void onPicFailed() {
            // The picture compose failed; recording is allowed again and the retry-or-finish
            // choice comes back as request code 1002 in onFragmentResult.
            isComposing = false;
            postRecordState(true, true);
            AlertDialogParams params = new AlertDialogParams();
            params.setContent(getString(R.string.str_compose_pic_failed));
            params.setPositiveText(getString(R.string.str_ok));
            params.setNegativeText(getString(R.string.str_cancel));
            params.setNeedAnimation(false);
            startFragmentForResult(1002, params);

        }

        @Override
        public void onVideoComposed(String path) {
            sendVideoToDecorate(path);
        }

        @Override
        public void onVideoFailed() {
            isComposing = false;
            showComposing(false);
            AlertDialogParams params = new AlertDialogParams();
            params.setContent(getString(R.string.str_compose_video_failed));
            params.setPositiveText(getString(R.string.str_ok));
            params.setNegativeText(getString(R.string.str_cancel));
            params.setNeedAnimation(false);
            // The video failure dialog returns as request code 1001, where OK finishes the video
            // session and cancel re-applies the grid.
            startFragmentForResult(1001, params);
        }
    };

    MultiGridView.SelectCallback multiGridSelectListener = new MultiGridView.SelectCallback() {
        @Override
        public void onItemSelected(int mode, int index) {
            // Open setting panels are closed before the new grid is applied so their state cannot
            // outlive the switch.
            closeSettingPanels(false);

            currentGridIndex = index;
            GridTemplate grid = GridPresets.getPreset(index);
            // Mode 1 maps the index to an aspect ratio string: 1 gives 9:16, 2 gives 3:4, 3 and 4
            // give 1:1, and other indexes keep the previous value; mode 0 resets to 9:16.
            if (mode == 1) {
                switch (index) {
                    case 1:
                        aspectRatio = "9:16";
                        break;
                    case 2:
                        aspectRatio = "3:4";
                        break;
                    case 3:
                    case 4:
                        aspectRatio = "1:1";
                        break;
                }
            } else if (mode == 0) {
                aspectRatio = "9:16";
            }
            // Multi-cell grids and preset id 0 get the green setting button in the non-mode-2
            // layout; other presets follow the black or plain theme by ratio.
            boolean specilaCrop = grid.isMultiCell() || grid.getId() == 0;
            isGridVideo = grid.isMultiCell();

            setGridFlagsByIndex(grid);
            reportGridVideoClick(grid);
            if (multiGridMode == 2) {
                multiGridButton.setBackgroundResource(grid.getStyleFlag());
            } else {
                if (specilaCrop) {
                    settingButton.setBackgroundResource(R.drawable.camera_setting_green);
                } else {
                    settingButton.setBackgroundResource(cameraRatio == 2 ? R.drawable.camera_setting_black : R.drawable.camera_setting);
                }
            }
        }
    };

    CameraTypeView.OnCameraTypeListener cameraTypeListener = new CameraTypeView.OnCameraTypeListener() {
        @Override
        public void onTypeChanged(int type) {
            // Type 2 is long video: segment shutter, preset re-applied through switchGridType
            // (which refuses grids that long video cannot use) and effect and filter buttons
            // enabled.
            if (type == 2) {

                shutterButton.setVisibility(View.VISIBLE);
                shutterButton.setShutterType(ShutterButton.SHUTTER_BUTTON_TYPE_SEGMENT);
                shutterButton.setRingWhiteMode(cameraRatio == 0);
                longVideoMode = true;
                switchGridType(currentGridIndex);
                filterBar.setButtonEnabled(true);
                effectBar.setButtonEnabled(true);
            } else if (type == 1) {
                shutterButton.setShutterType(ShutterButton.SHUTTER_BUTTON_TYPE_VIDEO);
                shutterButton.setRingWhiteMode(cameraRatio == 0);
                longVideoMode = false;
            } else if (type == 0) {
                shutterButton.setShutterType(ShutterButton.SHUTTER_BUTTON_TYPE_NORMAL);
                shutterButton.setRingWhiteMode(cameraRatio == 0);
                longVideoMode = false;
                switchGridType(currentGridIndex);
            }

            shutterButton.setButtonStatus(0);
            shutterButton.setVisibility(View.VISIBLE);

            // GIF mode is derived from the chosen type here, so any type other than 1 turns it
            // off.
            boolean tempGifMode = type == 1;
            setGifModeFromUi(tempGifMode);

            // Must come after longVideoMode and gifMode are set, since it reads both to dim or
            // enable the time-lapse control.
            updateModeButtons();
        }
    };

    public void setupGridCamera() {
        // Registers the grid callback and installs the preset for the current index as the session
        // template.
        GridCameraManager.getInstance().setCallback(gridCameraListener);
        GridCameraManager.getInstance().setGridStruct(GridPresets.getPreset(currentGridIndex));
        GridTemplate gridTemplate = GridCameraManager.getInstance().getGridStruct();
        final boolean composeVideo = gridTemplate.isMultiCell();
        // Multi-cell templates record 6000 ms per cell; other templates record 10000 ms.
        shutterButton.setRecordDuration(composeVideo ? 6000.0f : 10000.0f);
    }

    @Override
    protected void onVideoRecorded(String filePath, int phoneDirection, int phoneOrigDegress, String faceModeName, float faceModeLevel) {

        // Long video appends the segment and disables effect and filter buttons, so the segments
        // keep the same effect until the session is reset.
        if (longVideoMode) {
            videoSegmentPaths.add(filePath);
            this.phoneDirection = phoneDirection;
            this.phoneOrigDegress = phoneOrigDegress;
            this.faceModeName = faceModeName;
            this.faceModeLevel = faceModeLevel;
            refreshAfterCapture();
            effectBar.setButtonEnabled(false);
            filterBar.setButtonEnabled(false);

        } else if (isGifMode()) {
            Bundle b1 = new Bundle();
            b1.putInt("send_type", this.sendType);
            b1.putInt("send_exit", this.sendExit);
            b1.putString("video_path", filePath);
            b1.putBoolean("have_face", this.recordInterrupted);
            b1.putInt("phoneDirection", phoneDirection);
            b1.putInt("phoneOrigDegress", phoneOrigDegress);
            b1.putString("effect_name", this.selectedEffectName);
            b1.putLong("effect_id", this.effectId);
            b1.putInt("camera_ratio", cameraRatio);
            b1.putBoolean("is_Gif", this.isGifMode());
            b1.putString("face_mode_name", faceModeName);
            b1.putString("face_mode_level", String.valueOf(faceModeLevel));
            startFragmentForResult(5, DecorateGifFragment.class, b1);

        } else {
            // A video that arrives while the session content type is 1 or while a compose runs is
            // dropped without touching the session.
            if (GridCameraManager.getInstance().getContentType() == 1
            || GridCameraManager.getInstance().isComposing()) {
                return;
            }
            this.phoneDirection = phoneDirection;
            this.phoneOrigDegress = phoneOrigDegress;
            this.faceModeName = faceModeName;
            this.faceModeLevel = faceModeLevel;
            // The save state is checked before the add, so getSaveCount still excludes this shot.
            updateGridSaveState(false);
            GridCameraManager.getInstance().add(filePath, this.selectedEffectName);
            if (GridCameraManager.getInstance().getContentType() == 2) {
                shutterButton.setButtonStatus(2);
            }
            // Publishes that shoot action 2 is enabled again once the video cell has been added.
            final ShootActionEvent event = new ShootActionEvent();
            event.index = 2;
            event.enabled = true;
            EventPool.getInstance().publish(event);
        }

    }

    // A grid session is composing its cells into the final picture or video.
    boolean isComposingState() {
        return GridCameraManager.getInstance().isComposing();
    }

    private void refreshAfterCapture() {
        // The record state is only posted when no grid compose is running, so the compose keeps
        // the shutter locked.
        if (!isComposingState()) {
            postRecordState(false, false);
        }
        enableGesture();
        showBars();
    }

    public void updateGridSaveState (boolean isPhoto) {
        // Example with 4 cells: with 2 saved, 2 + 1 != 4, so shooting continues and record state,
        // gestures and bars return; with 3 saved the current shot is the last, and only a photo
        // restores the record state and bars while a video leaves them for the compose.
        if (GridCameraManager.getInstance().getSaveCount() + 1 != GridCameraManager.getInstance().getTotalCount()) {
            if (!isComposingState()) {
                postRecordState(true, false);
            }
            needsReset = false;
            enableGesture();
            showBars();
        } else {
            if (isPhoto) {
                if (!isComposingState()) {
                    postRecordState(true, false);
                }
                showBars();
            }
        }
    }

    @Override
    protected void onPhotoCaptured(Bitmap photo, int phoneDirection, int phoneOrigDegress, String faceModeName, float faceModeLevel) {
        // For content type 2 or a running compose the photo is not added; only the UI state is
        // restored.
        if (GridCameraManager.getInstance().getContentType() == 2
        || GridCameraManager.getInstance().isComposing()) {
            updateGridSaveState(true);
            return;
        }
        // A photo taken while the fragment is hidden is dropped with no state change.
        if (!isFragmentVisible()) return;
        this.phoneDirection = phoneDirection;
        this.phoneOrigDegress = phoneOrigDegress;
        this.faceModeName = faceModeName;
        this.faceModeLevel = faceModeLevel;
        updateGridSaveState(true);
        GridCameraManager.getInstance().addPicture(photo, this.selectedEffectName);

        if (GridCameraManager.getInstance().getContentType() == 1){
            shutterButton.setButtonStatus(1);
        }

    }

    void runStartupChecks() {
        filterGuideEnabled = AppContext.getInstance().getAccount().getSettings().getInt(32, 1)
                == 1 ? true : false;

        if (filterGuideEnabled) {
            showFilterSwitchGuide();
        }

        // The pending config flags are applied only when no migration happened, so a fresh
        // migration's reset is not overridden in the same run.
        boolean migrated = checkGridSettingsMigration();
        if (!migrated) {
            applyPendingSettings();
        }

        // The record tip is told whether the migration ran this time.
        if (recordTipView != null) {
            recordTipView.onToggle(migrated);
        }
        showFilterSwitchGuide();
        // The version update popup is only checked when the record tip is disabled, so the two
        // prompts do not stack.
        if (!recordTipEnabled) {
            VersionUpdateManager.showUpdatePopupIfNeeded(getHostActivity(), getContext());
        }
    }

    @Override
    public void onDestroyView() {
        // The manager callback is cleared first so late compose callbacks cannot reach views that
        // are being destroyed.
        GridCameraManager.getInstance().clearCallback();
        EventPool.getInstance().removeListener("WebDataOkEvent", mWebDataOkEventListener);
        //移除监听
        EventPool.getInstance().removeListener("UpdateResultEvent", updateResultListener);
        EventPool.getInstance().removeListener("AlbumImportUpdateEvent", albumImportUpdateListener);
        EventPool.getInstance().removeListener("SetUpThreeTabEvent", setUpThreeTabListener);
        super.onDestroyView();
    }

    public void notifyCameraResumed() {
        this.cameraCallback.setTabIcon(1);
    }

    @Override
    protected void onFragmentVisible() {
        // The camera preview is shown after 200 ms only on the first visit before initialisation.
        if (!this.initialized) {
            showCamera(200L);
        }

        super.onFragmentVisible();

        CommonUtils.setLastEffectId(effectId);

        notifyCameraResumed();

        // The window is laid out without limits and the status bar is hidden for the full-screen
        // preview each time the fragment becomes visible.
        this.getHostActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        FuActivity.hideStatusBar((FuActivity) getHostActivity());

        boolean showAddFlag = false;
        // With a launcher badge count above zero, startup checks are skipped; the delayed effect
        // selection (bar 2, item 2) runs only when no type-0 ad play is active and config key 178
        // is not 1.
        int shortcutBadger = KeepAliveManager.getRedPointCount(getContext());
        Logger.d("MultiCameraFragment", "shortcutBadger = %d", shortcutBadger);
        if (shortcutBadger > 0) {
            Play play = mainActivityListener.getTabController();
            if (null != play && play.type == 0) {
                showAddFlag = true;
            }

            Logger.d("MultiCameraFragment", "showAddFlag = " + showAddFlag);
            boolean needsFirstTime = AppContext.getInstance().getConfigStorage().getInt(
                    178, 1) == 1;
            if (!showAddFlag && !needsFirstTime) {
                applyDelayedEffectParams(2, 2);
            }
        }else {
            runStartupChecks();
        }

        // When no ad effect was queued, long video is switched off through setLongVideoEnabled.
        if (!playAdEffectIfNeeded()) {
            setLongVideoEnabled(false);
        }

        updateCameraTypeVisibility();
        updateGalleryButtonVisibility();

        // Recording is enabled only when neither the filter bar nor the effect panel is open.
        if (filterBar != null && effectBar != null) {
            if (!filterBar.isFilterBarShown() && !effectBar.isEffectPanelOpen()) {
                postRecordState(true, false);
            } else {
                postRecordState(false, false);
            }

            checkUpgradeState();
            if (recordTipView != null) {
                // A non-short-circuit OR, so all three operands are evaluated before the tip
                // animates.
                recordTipView.onAnimate(pendingFirstAction | pendingSecondAction | isComposingState());
            }

            // A compose still in progress after returning re-hides the camera, locks the shutter
            // and hides the bars, matching onComposeStart.
            if (this.isComposing) {
                hideCamera(100L);
                shutterButton.setButtonStatus(3);
                hideBars();
                postRecordState(false, false);
            }
            if (isLongVideoRecording) {
                postRecordState(false, false);
            }

            // The effect is applied 100 ms later so the effect bar has settled; without a bar the
            // pending id is discarded.
            if (pendingVisibleEffectId != -1) {
                if (this.effectBar != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setEffectValue(pendingVisibleEffectId + "", -1);
                            pendingVisibleEffectId = -1;
                        }
                    }, 100L);
                } else {
                    this.pendingVisibleEffectId = -1;
                }
            }
        }
    }

    private boolean playAdEffectIfNeeded() {
        // Returns true only when the ad play has type 0 and the effect fragment exists; the
        // selection and full-screen layout are posted to the handler rather than run inline.
        boolean playingEffect = false;
        final Play adItem = mainActivityListener.getTabController();
        if (null != adItem && adItem.type == 0) {
            Logger.i("MultiCameraFragment", "show ad play effect content");
            mainActivityListener.refreshTabs();
            if (effectBar != null) {
                final ChooseEffectFragment effect = effectBar.getEffectFragment();
                if (effect != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            effect.setPendingSelect(adItem.bigId, adItem.getSmallIdAsInt());
                            layoutFullScreen();
                            releaseEffects();
                        }
                    });
                    playingEffect = true;
                }
            }
        }
        return playingEffect;
    }

    void updateCameraTypeVisibility() {
        // Precedence makes this (not GIF and saved grid shots) or composing or long-video
        // recording. Example: GIF mode with saved shots still shows the selector unless a compose
        // or recording is running.
        if (!gifMode && hasSavedGridShots() || isComposingState() || isComposing
                || isLongVideoRecording) {
            cameraTypeView.setVisibility(View.GONE);
        } else {
            cameraTypeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gallery entry is shown only with no saved grid shots, no compose in progress, no
     * long-video recording, and config key 161 equal to 1.
     */
    void updateGalleryButtonVisibility() {
        if (hasSavedGridShots() || isComposing
                || !isGalleryButtonEnabled
                || isLongVideoRecording) {
            showGalleryEntry(false);
        } else {
            showGalleryEntry(true);
        }
    }

    @Override
    public void releaseEffects() {
        // The GIF effect restore and the super call both run only when the effect bar exists.
        if (this.effectBar != null) {

        UserConfig cfg = AppContext.getInstance().getAccount().getSettings();
        // Account setting 141 is a one-shot flag: the first GIF release clears it and selects (or
        // defers) the effect id stored under key 140, default -1.
        if (this.isGifMode() && cfg.getInt(141, 1) == 1) {
            cfg.setInt(141, 0);

            int id = cfg.getInt(140, -1);
            if (null != effectBar.getEffectFragment()) {
                effectBar.getEffectFragment().selectEffectOrDefer(String.valueOf(id));
            }
        }
        super.releaseEffects();
        }

    }

    @Override
    public void onChildDetached() {
        notifyCameraInteraction();
        super.onChildDetached();
        // When a child fragment closes while the segment shutter is still held, the click timer is
        // reset and a press-down is replayed so the shutter returns to its held state.
        if (isLongVideoRecording) {
            if (isShutterPressed && shutterButton != null) {
                shutterButton.resetClickTimer();
                shutterButton.onPressDown();
            }
        }

    }

    public void notifyCameraInteraction() {
        this.cameraCallback.setTabTitle(1);
    }

    @Override
    public void onFragmentResult(int reqCode, int resultCode, Bundle result, Bundle data) {
        // Request 108 is the upgrade prompt; recording is re-enabled only if both the effect panel
        // and the filter bar are closed.
        if (108 == reqCode) {
            setUpgradeShowing(false);
            if (upgradeDialog != null) {
                upgradeDialog = null;
            }
            boolean change = effectBar != null && !effectBar.isEffectPanelOpen();
            boolean redo = filterBar != null && !filterBar.isFilterBarShown();
            if (change && redo) {
                postRecordState(true, false);
            }
            String destPath = null;
            String md5 = null;
            if (result != null) {
                destPath = result.getString("upgrade_install_path");
                md5 = result.getString("upgrade_install_md5");
            }
            // The install path and md5 come from result first; data is used as a fallback only
            // when result gives no path, replacing both values together.
            if (TextUtils.isEmpty(destPath) && data != null) {
                md5 = data.getString("upgrade_install_md5");
                destPath = data.getString("upgrade_install_path");
            }
            if (!TextUtils.isEmpty(destPath)) {
                UpgradeManager.installApk(AppContext.getInstance().isAppForeground(), destPath, md5);
            }
        } else if (1 == reqCode || 3 == reqCode) {
            // Requests 1 and 3 are the non-chat photo and video decorate results; a
            // restore_effect_bar of false in data clears pending actions.
            if (data != null && !data.getBoolean("restore_effect_bar", true)) {
                this.clearPendingActions();
            }
            if (shouldRestoreEffectBar) {
                this.clearPendingActions();
                shouldRestoreEffectBar = false;
            }
            // During a long-video session, result code 8888 ends the session; any other result
            // brings back the segment controls to continue.
            if (isLongVideoRecording) {
                if (resultCode == 8888) {
                    resetLongVideo();
                    shutterButton.setVisibility(View.VISIBLE);
                } else {
                    showRecordingControls();
                }
            } else {
                this.runPendingAction();
                applyCurrentGridConfig();
                if (longVideoMode) {
                    effectBar.getEffectsButton().clearAnimation();
                    filterBar.getEffectsButton().clearAnimation();
                }
            }
        } else if (2 == reqCode || 4 == reqCode) {

            // Requests 2 and 4 are the chat decorate results and run the pending action without
            // re-applying the grid.
            if (data != null && !data.getBoolean("restore_effect_bar", true)) {
                this.clearPendingActions();
            }
            this.runPendingAction();
            if (longVideoMode) {
                effectBar.getEffectsButton().clearAnimation();
                filterBar.getEffectsButton().clearAnimation();
            }
        } else if (12 == reqCode) {
            // Request 12 re-runs startup checks and shows an upgrade that was deferred meanwhile.
            isUserEmpowerShown = false;
            runStartupChecks();
            if (pendingUpgrade) {
                upgradeDialog = new UpgradeRemindFragment();
                showUpgradeDialog(upgradeContent, upgradeDialog);
            }
        } else if (1002 == reqCode) {
            // RESULT_OK ends the picture session, while cancel re-applies the current grid so the
            // user can retry.
            if (Activity.RESULT_OK == resultCode) {
                GridCameraManager.getInstance().finishPictureSession();
            } else {
                applyCurrentGridConfig();
            }
        } else if (1001 == reqCode) {
            // Same rule as request 1002 but for video, hiding the camera before the video session
            // finishes.
            if (Activity.RESULT_OK == resultCode) {
                hideCamera(100L);
                GridCameraManager.getInstance().finishVideoSession();
            } else {
                applyCurrentGridConfig();
            }
        } else if (5 == reqCode) {
            // Request 5 is the GIF decorate result.
            this.runPendingAction();
        } else if (291 == reqCode && Activity.RESULT_OK != resultCode) {
            // Request 291 shows a pending upgrade only when the result is not OK.
            if (pendingUpgrade) {
                upgradeDialog = new UpgradeRemindFragment();
                showUpgradeDialog(upgradeContent, upgradeDialog);
            }
        } else if (13 == reqCode) {
            // Request 13 is the abort dialog: OK discards the long-video session; otherwise
            // recording stays off and the effect and filter button animations are cleared.
            if (resultCode == Activity.RESULT_OK) {
                resetLongVideo();
            } else {
                postRecordState(false, false);
                if (longVideoMode) {
                    effectBar.getEffectsButton().clearAnimation();
                    filterBar.getEffectsButton().clearAnimation();
                }
            }

        }

        super.onFragmentResult(reqCode, resultCode, result, data);
    }

    public void onIdleTimeout() {
        // Hides the camera preview with a 3000 ms delay.
        hideCamera(3000L);
    }

    @Override
    protected void disableGesture() {
        super.disableGesture();
        // The type selector follows the gesture lock so mode changes are blocked whenever gestures
        // are.
        this.cameraTypeView.setTouchAble(false);

    }

    @Override
    protected void enableGesture() {
        super.enableGesture();
        this.cameraTypeView.setTouchAble(true);
    }

    @Override
    protected void refreshEffect() {
        super.refreshEffect();
        // Deformation and the parameter seek bars apply only to effect id 0 with the sticker
        // config on; otherwise the bars are hidden by passing a count of 0 with three zero values,
        // since updateParamSeekBars reads three entries.
        if (effectId == 0L && isStickerConfigEnabled) {
            FeatureConfig.setDeformEnabled(true);
            updateParamSeekBars(filterGroup.getParamCount(), filterGroup.getParamValues());
        } else {
            FeatureConfig.setDeformEnabled(false);
            updateParamSeekBars(0, new int[]{0, 0, 0});
        }
    }

    @Override
    public void applyEffectParams(int effectEnum, String effectPath, int nChoosepaigeIndex, int nChooseitemIndex, String params, LabeledFilter filterInfo) {
        super.applyEffectParams(effectEnum, effectPath, nChoosepaigeIndex, nChooseitemIndex, params, filterInfo);
        // The parameter count and values are read now and applied through the handler, so the seek
        // bars are updated on the handler's thread.
        if (effectId == 0L && isStickerConfigEnabled) {
            final int newValue = filterGroup.getParamCount();
            final int[] currentValue = filterGroup.getParamValues();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateParamSeekBars(newValue, currentValue);
                }
            });
        }
    }

    void updateParamSeekBars(int value, int[] currentProgress) {

        // First use with a positive count inflates the stub and binds three bars, each with max
        // 100 and its own listener.
        if (value > 0 && paramSeekBars == null) {
            paramSeekBars = new SeekBar[3];
            cameraRootView.findViewById(R.id.vs_shape_change_param).setVisibility(View.VISIBLE);
            paramSeekBars[0] = (SeekBar) cameraRootView.findViewById(R.id.sb_change_param_value1);
            paramSeekBars[1] = (SeekBar) cameraRootView.findViewById(R.id.sb_change_param_value2);
            paramSeekBars[2] = (SeekBar) cameraRootView.findViewById(R.id.sb_change_param_value3);

            for (int i = 0; i < 3; ++i) {
                paramSeekBars[i].setMax(100);
                paramSeekBars[i].setOnSeekBarChangeListener(new SeekBarListener());
            }
        }
        // Example with count 2: bars 0 and 1 become visible and bar 2 is hidden; progress is
        // written to all three, so currentProgress needs at least three entries.
        if (paramSeekBars != null) {
            for (int i = 0; i < 3; ++i) {
                if ((value <= 0 && paramSeekBars != null) || (value > 0 && i + 1 > value)) {
                    paramSeekBars[i].setVisibility(View.GONE);
                } else if (value > 0 && i + 1 <= value) {
                    paramSeekBars[i].setVisibility(View.VISIBLE);
                }

                if (paramSeekBars != null) {
                    // Vertical bars take their progress through setProgressCompat; plain bars use
                    // setProgress.
                    if (paramSeekBars[i] instanceof VerticalSeekBar) {
                        ((VerticalSeekBar)paramSeekBars[i]).setProgressCompat(currentProgress[i]);
                    } else {
                        paramSeekBars[i].setProgress(currentProgress[i]);
                    }
                }
            }
        }
    }

    /**
     * Every progress change, including programmatic ones from updateParamSeekBars, is forwarded to
     * onParamSeekProgress.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onParamSeekProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    void onParamSeekProgress(int progress) {
        // A hidden second bar means a single-parameter effect, so the moved value is applied
        // alone; otherwise all three bar values are sent together.
        if (paramSeekBars[1].getVisibility() != View.VISIBLE) {
            filterGroup.setParam(progress);
        } else {
            filterGroup.setParams(paramSeekBars[0].getProgress(), paramSeekBars[1].getProgress(), paramSeekBars[2].getProgress());
        }
    }

    public void setCameraViewVisible(boolean show) {
        if (this.shutterButton != null) {
            this.shutterButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        updateCameraTypeVisibility();
    }

    @Override
    public void updatePreviewLayout() {
        super.updatePreviewLayout();

        int settingButtonDrawable = R.drawable.camera_setting;
        // Ratio 2 selects the black button set and ratio 0 is full screen; both themes are
        // reapplied on every layout update.
        boolean isBlackTheme = cameraRatio == 2;
        boolean isFullScreen = cameraRatio == 0;
        if (cameraRatio == 2) {
            settingButtonDrawable = R.drawable.camera_setting_black;
        }
        if (effectButton != null) effectBar.updateButtonStyle(isBlackTheme);
        if (filterButton != null) filterBar.setFilterButtonTheme(isBlackTheme);

        switchCameraButton.setBackgroundResource(isBlackTheme ? R.drawable.camera_switch_btn_black : R.drawable.camera_switch_btn);
        int galleryButtonDrawable = cameraRatio == 2 ? R.drawable.btn_album_black : R.drawable.btn_album;
        openGalleryButton.setBackgroundResource(galleryButtonDrawable);

        switchCameraButton.setBackgroundResource(isBlackTheme ? R.drawable.camera_switch_btn_black : R.drawable.camera_switch_btn);
        settingButton.setBackgroundResource(settingButtonDrawable);

        // Other components learn the full-screen state through a published CameraRatioChangeEvent.
        CameraRatioChangeEvent event = new CameraRatioChangeEvent();
        event.fullScreen = cameraRatio == 0;
        EventPool.getInstance().publish(event);

        shutterButton.setRingWhiteMode(cameraRatio == 0);
    }

    @Override
    public boolean isGifSupported() {
        return true;
    }

    @Override
    public void onGifModeChanged(boolean newMode) {

        // GIF mode disables the grid up-click; in mode 2 the grid wrapper is hidden as well.
        multiGridView.setUpClickAble(!newMode);

        if (multiGridMode == 2) {
            multiGridViewNew.setUpClickAble(!newMode);
            multiGridWarpLayout.setVisibility(newMode ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected boolean isFastCaptureSupported() {
        // Fast capture is turned off while a multi-cell grid is selected.
        return super.isFastCaptureSupported() && !isGridVideoMode();
    }

    protected boolean isGridVideoMode() {
        return isGridVideo;
    }

    void setGridFlagsByIndex(GridTemplate gridTemplate) {
        setGridFlagsByIndex(gridTemplate, true);
    }

    void setGridFlagsByIndex(GridTemplate gridTemplate, boolean init) {

        // The ratio switch here runs without animation.
        setCameraRatio(gridTemplate.getRatioType(), false);
        final boolean specilaCrop = gridTemplate.getId() == 0;
        // Sticker mode is 1 for preset id 0 and 0 otherwise, and the effect is refreshed only when
        // that value changes.
        if (stickerMode != (specilaCrop ? 1 : 0)) {
            stickerMode = specilaCrop ? 1 : 0;
            refreshEffect();
        }

        // With init true a new session template is installed and the shutter restarts at status 0
        // with the preset duration.
        if (init) {
            GridCameraManager.getInstance().setGridStruct(gridTemplate);

            shutterButton.setButtonStatus(0);
            shutterButton.setRecordDuration(gridTemplate.isMultiCell() ?
                    6000.0f : 10000.0f);
            updateCameraTypeVisibility();
            updateGalleryButtonVisibility();
        } else {
            // With init false the session is kept and the shutter is rebuilt from its content
            // type: 0 gives status 0 and the preset duration, 1 gives status 1 and 10000 ms, 2
            // gives status 2 and the manager's max duration, and anything else gives status 0 with
            // 10000 ms.
            float length = 10000.0f;
            int status = 1;
            switch (GridCameraManager.getInstance().getContentType()) {
                case 0:
                    status = 0;
                    length = gridTemplate.isMultiCell() ?
                            6000.0f : 10000.0f;
                    break;
                case 1:
                    break;
                case 2:
                    status = 2;
                    length = GridCameraManager.getInstance().getMaxDuration();
                    break;
                default:
                    status = 0;
                    break;
            }
            shutterButton.setButtonStatus(status);
            shutterButton.setRecordDuration(length);
        }

        // The callback is re-registered on every grid change, so the session reports to this
        // fragment even after another owner set its own callback.
        GridCameraManager.getInstance().setCallback(gridCameraListener);

        this.gridStatusView.setVisibility(View.VISIBLE);
        gridStatusView.update(cameraRatio);
    }

    @Override
    public void setGifMode(boolean gifMode) {
        super.setGifMode(gifMode);

        // Entering GIF closes the panels, hides the grid status and forces ratio 2.
        if (isGifSupported() && gifMode) {
            closeSettingPanels(false);
            gridStatusView.setVisibility(View.GONE);
            setCameraRatio(2, false);
        } else {
            // Leaving GIF re-applies the existing session template with init false, so shots
            // already taken keep their shutter state.
            GridTemplate gridTemplate = GridCameraManager.getInstance().getGridStruct();
            setGridFlagsByIndex(gridTemplate, false);

            final boolean specilaCrop = gridTemplate.isMultiCell() || gridTemplate.getId() == 0;
            int settingButtonDrawable = specilaCrop ? R.drawable.camera_setting_green :
                    cameraRatio == 2 ? R.drawable.camera_setting_black
                            : R.drawable.camera_setting;
            if (multiGridMode != 2) {
                settingButton.setBackgroundResource(settingButtonDrawable);
            }
        }

    }

    public void updateCameraFrameLayout() {
        // The grid overlay is sized per ratio. Example with a 1080 px wide screen: ratio 0 uses
        // the screen height, ratio 1 uses 1080 × 4 / 3 = 1440, and any other ratio uses 1080 with
        // the camera top margin.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridStatusLayout.getLayoutParams();

        params.width = CommonUtils.getScreenWidth();
        params.topMargin = 0;

        if (cameraRatio == 0) {
            params.height = CommonUtils.getScreenHeight();
        } else if (cameraRatio == 1) {
            params.height = (int) (CommonUtils.getScreenWidth() * 4 / 3f);
        } else {
            params.height = CommonUtils.getScreenWidth();
            params.topMargin = cameraTopMargin;

        }
        gridStatusLayout.setLayoutParams(params);
    }

    @Override
    protected void setCameraRatio(int ratio, boolean needsAnimation) {

        // Shutter clicks are disabled before the ratio changes and are restored by a later
        // refreshCamera(true).
        refreshCamera(false);
        super.setCameraRatio(ratio, needsAnimation);
        updateCameraFrameLayout();

        if (this.cameraTypeView != null) {
            this.cameraTypeView.setLightTheme(ratio == 0);
        }

    }

    @Override
    public void refreshCamera(final boolean refresh) {
        super.refreshCamera(refresh);

        if (shutterButton != null) {
            // Re-enabling is delayed by 500 ms, while disabling takes effect immediately.
            if (refresh) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shutterButton.setUpClickAble(refresh);
                        shutterButton.setVisibility(View.VISIBLE);
                    }
                }, 500L);
            } else {
                shutterButton.setUpClickAble(refresh);
            }
        }
    }

    @Override
    public boolean isH5Visible() {
        // The web content is never offered while a long-video session is recording.
        if (isLongVideoRecording) {
            return false;
        } else {
            return WebController.isOptionReady();
        }
    }

    public boolean isMultiGridSupported() {
        return true;
    }

    public void showComposing(boolean show) {
        // The progress spinner and the grid status compose state always move together here.
        composeProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        this.gridStatusView.setComposing(show);
    }

    void applyCurrentGridConfig() {
        setGridFlagsByIndex(GridCameraManager.getInstance().getGridStruct());
    }

    void reportGridVideoClick(GridTemplate gridTemplate) {
        // Only multi-cell grids are reported, tagged with the template's type name.
        if (gridTemplate.isMultiCell()) {
            String event = "gridVideoClicked";
            String key = gridTemplate.getTypeName();
            Map<String, String> infos = new HashMap<>();
            infos.put("type", key);
            StatisticsManager.peekInstance().reportTo(event, infos, 1, new ReportType[0]);
        }
    }

    void reportGridCapture(boolean isPhoto, GridTemplate gridTemplate) {

        // Each multi-cell capture is reported under two event names with the template type name.
        if (gridTemplate.isMultiCell()) {
            String event = isPhoto ? "gridImageCapture" : "gridVideoCapture";
            String key = gridTemplate.getTypeName();
            Map<String, String> infos = new HashMap<>();
            infos.put("type", key);
            StatisticsManager.peekInstance().reportTo(event, infos, 1, new ReportType[0]);

            event = isPhoto ? "take_picture_grid" : "take_video_grid";
            infos = new HashMap<>();
            infos.put("grid_name", key);
            StatisticsManager.peekInstance().reportTo(event, infos, new ReportType[]{ReportType.TOUTIAO, ReportType.FACEU});
        }

    }

    @Override
    public Point getPreviewSize(CameraController controller) {
        // GIF mode and single-cell grids use the base preview size; multi-cell grids get the size
        // of the current cell from GridSizeCalculator, which also takes the device flag.
        GridTemplate gridTemplate = GridCameraManager.getInstance().getGridStruct();
        if (gifMode || !gridTemplate.isMultiCell()) {
            return super.getPreviewSize(controller);
        }
        int index = GridCameraManager.getInstance().getCurrentIndex();
        return gridTemplate.isMultiCell() ?
                GridSizeCalculator.calcSize(gridTemplate, index,
                        CommonUtils.checkDeviceFlag(getContext()))
                : super.getPreviewSize(controller);
    }

    @Override
    public Point getOutputSize(CameraController controller) {
        // Output size follows the same rule as the preview size, so the recorded cell matches the
        // previewed cell.
        GridTemplate gridTemplate = GridCameraManager.getInstance().getGridStruct();
        if (gifMode || !gridTemplate.isMultiCell()) {
            return super.getOutputSize(controller);
        }
        int index = GridCameraManager.getInstance().getCurrentIndex();
        return gridTemplate.isMultiCell() ?
                GridSizeCalculator.calcSize(gridTemplate, index,
                        CommonUtils.checkDeviceFlag(getContext()))
                : super.getOutputSize(controller);
    }

    @Override
    public Rotation getRecordFilter(CameraController controller) {

        // Multi-cell grids record with Rotation.NORMAL; other grids use the base rotation.
        return GridCameraManager.getInstance().getGridStruct().isMultiCell() ?
                Rotation.NORMAL : super.getRecordFilter(controller);
    }

    @Override
    protected boolean onGestureTouch(MotionEvent event) {
        // While composing, every touch is consumed so no gesture reaches the base class.
        return isComposing ? true : super.onGestureTouch(event);
    }

    @Override
    public void pauseEffects() {
        super.pauseEffects();
        // With the effect panel open the type selector and the long-video controls are hidden;
        // test-B tips also move out of the way.
        cameraTypeView.setVisibility(View.GONE);
        if(recordTipView != null && recordTipView instanceof RecordTipView_TestB) {
            ((RecordTipView_TestB) recordTipView).refreshTipsLocation(true);
        }
        if (isLongVideoRecording) {
            longVideoAbortButton.setVisibility(View.GONE);
            longVideoResetButton.setVisibility(View.GONE);
            longVideoConfirmButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void resumeEffects() {
        super.resumeEffects();
        // Recording is re-enabled 100 ms later and only if the root view exists and no recording
        // is active.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraRootView != null  && !isRecording && !isLongVideoRecording) {
                    postRecordState(true, false);
                }
            }
        }, 100L);
    }

    @Override
    public void stopEffects() {
        super.stopEffects();
        if (!isRecording) {
            updateCameraTypeVisibility();
        }

        if (this.recordTipView != null) {
            this.recordTipView.onReset();
        }

        // With a long-video session paused (shutter not held), closing effects brings back the
        // segment controls.
        if (isLongVideoRecording && !isShutterPressed) {
            filterBar.getEffectsButton().clearAnimation();
            effectBar.getEffectsButton().clearAnimation();
            longVideoAbortButton.setVisibility(View.VISIBLE);
            longVideoResetButton.setVisibility(View.VISIBLE);
            longVideoConfirmButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEffectOrFilterBtnClick(int mode, boolean isBackCamera) {
        super.onEffectOrFilterBtnClick(mode, isBackCamera);
        // The base handling runs first, then the new-tip and filter config flags are updated for
        // the mode and camera side.
        handleCameraModeChange(mode, isBackCamera);
    }

    boolean hasSavedGridShots() {
        // Any saved grid cell counts, even one.
        return GridCameraManager.getInstance().getSaveCount() > 0;
    }

    boolean isGridFragment() {
        // Used by showFilterSwitchGuide to keep the guide off the grid camera activity.
        return this instanceof GridCameraActivity;
    }

    private boolean checkGridSettingsMigration() {
        boolean applyEffect = false;
        // Config key 178 (default 1) triggers a one-time reset: it stores 0, sets key 179 to 1,
        // resets the effect bar and marks a new tip, then returns true.
        if (!isGridStateInitialized) {
            applyEffect = AppContext.getInstance().getConfigStorage().getInt(178, 1) == 1;
            if (applyEffect) {
                shouldRestoreEffectBar = true;
                AppContext.getInstance().getConfigStorage().setInt(178, 0);
                AppContext.getInstance().getConfigStorage().setInt(179, 1);
                effectBar.onReset();
                effectBar.setHasNewTip(true);
            }
            isGridStateInitialized = true;
        }
        return applyEffect;
    }

    private void applyPendingSettings() {
        // Key 179 (default 1) marks a new effect tip; only when it is off does key 180 (default 0)
        // refresh the filter state, and never during a compose.
        boolean applyEffect = AppContext.getInstance().getConfigStorage()
                .getInt(179, 1) == 1;
        boolean applyFilter = AppContext.getInstance().getConfigStorage()
                .getInt(180, 0) == 1;
        if (applyEffect) {
            if (effectBar != null) {
                effectBar.refreshNewTip();
                effectBar.setHasNewTip(true);
            }
            AppContext.getInstance().getConfigStorage().setInt(179, 1);
        } else if (applyFilter && filterBar != null) {
            if (!isComposingState()) {
                filterBar.refreshFilterState();
            }
        }
    }

    private void showGalleryEntry(boolean show) {
        // Button and layout are always toggled as a pair.
        if (show) {
            openGalleryButton.setVisibility(View.VISIBLE);
            openGalleryLayout.setVisibility(View.VISIBLE);
        }
        else {
            openGalleryButton.setVisibility(View.GONE);
            openGalleryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During a long-video session the back key opens the abort dialog and is consumed.
        if (isLongVideoRecording && isFragmentVisible() && keyCode == KeyEvent.KEYCODE_BACK) {
            showAbortDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the upgrade-shown flag on each resume.
        upgradeShown = false;
    }

    private void inflateRecordTip() {
        // Created at most once per view and only when no grid shots are saved; it starts hidden.
        if (recordTipView == null && !hasSavedGridShots()) {
            ViewStub viewStub = (ViewStub) cameraRootView.findViewById(R.id.vs_frag_camera_record_tip);

            if (videoTakeHabitPrompt == 2) {
                viewStub.setLayoutResource(R.layout.vs_layout_camera_record_tip_test_b);
            } else {
                viewStub.setLayoutResource(R.layout.vs_layout_camera_record_tip_test_a);
            }
            recordTipView = (BaseRelativeLayout) viewStub.inflate();

            recordTipView.setVisibility(View.GONE);
        }
    }

    public void handleCameraModeChange(int mode, boolean isBackCamera) {
        // Front side (isBackCamera false) with mode 1: key 179 on shows the effect tip; otherwise
        // key 180 on clears it, refreshes the filter and keeps 180 at 1. Unless the shutter was
        // raised, the effect bar restore flag is dropped.
        if (!isBackCamera && mode == 1) {
            boolean applyEffect = AppContext.getInstance().getConfigStorage().getInt(179, 1) == 1;
            boolean applyFilter = AppContext.getInstance().getConfigStorage().getInt(180, 1) == 1;
            if (applyEffect) {
                effectBar.setHasNewTip(true);
            } else if (applyFilter) {
                effectBar.setHasNewTip(false);
                filterBar.refreshFilterState();
                AppContext.getInstance().getConfigStorage().setInt(180, 1);
            }
            if (!shutterRaised) {
                shouldRestoreEffectBar = false;
            }
        } else if (isBackCamera && mode == 2) {
            // Back side with mode 2 turns key 180 off.
            AppContext.getInstance().getConfigStorage().setInt(180, 0);
        } else if (isBackCamera && mode == 1) {
            // Back side with mode 1 clears key 179 and the tip if the tip is shown and the shutter
            // was not raised; shutterRaised is then reset either way.
            if (!shutterRaised) {
                if (effectBar.hasNewTip()) {
                    AppContext.getInstance().getConfigStorage().setInt(179, 0);
                    effectBar.setHasNewTip(false);
                }
            }
            shutterRaised = false;

        }
    }

    private void applyDelayedEffectParams(final int delayType, final int delayIndex) {
        // Runs 500 ms later so the effect fragment exists, then resets the bar and selects the bar
        // and item indexes given.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (effectBar != null && effectBar.getEffectFragment() != null) {
                    effectBar.onReset();
                    effectBar.getEffectFragment().setChooseBarIndex(delayType);
                    effectBar.getEffectFragment().setChooseItemIndex(delayIndex);
                }
            }
        }, 500L);
    }

    public static void resetGridFlagsIfNeeded() {

        // First launch arms key 178; an install of type "1" clears keys 178, 179 and 180 instead.
        if (AppContext.getInstance().isFirstLaunch()) {
            AppContext.getInstance().getConfigStorage().setInt(178, 1);
        } else if (AppContext.getInstance().getInstallType().equals("1")) {
            AppContext.getInstance().getConfigStorage().setInt(178, 0);
            AppContext.getInstance().getConfigStorage().setInt(179, 0);
            AppContext.getInstance().getConfigStorage().setInt(180, 0);
        }
    }

    private void sendPhotoToDecorate(Bitmap compose) {
        isComposing = false;
        GridTemplate gridTemplate = GridCameraManager.getInstance().getGridStruct();
        reportGridCapture(true, gridTemplate);

        // Single-cell templates keep the captured orientation and face mode; multi-cell composites
        // send direction 1, degree 0 and empty face values.
        final boolean specialCrop = !gridTemplate.isMultiCell();
        // The bitmap is passed to the decorate fragment by cache key rather than inside the
        // Bundle.
        int bitmapKey = AppContext.getInstance().getBitmapCache().put(compose);
        Bundle bundle = new Bundle();
        bundle.putInt("send_type", this.sendType);
        bundle.putInt("send_exit", this.sendExit);
        bundle.putInt("bitmap_key", bitmapKey);
        bundle.putInt("phoneDirection", specialCrop ? phoneDirection : 1);
        bundle.putInt("phoneOrigDegress", specialCrop ? phoneOrigDegress : 0);
        bundle.putString("effect_name", this.selectedEffectName);
        bundle.putInt("camera_ratio", cameraRatio);
        bundle.putString("face_mode_name", specialCrop ? faceModeName : "");
        bundle.putString("face_mode_level", specialCrop ? String.valueOf(faceModeLevel) : "");
        bundle.putBoolean("is_multi_grid", !specialCrop);
        bundle.putBoolean("come_from_multi_camera", true);
        // Send type 0 adds talkerId and uses request 2; other types use 1, matching the branches
        // in onFragmentResult.
        if (this.sendType == 0) {
            bundle.putString("talkerId", this.talkerId);
            this.startFragmentForResult(2, PhotoDecorateFragment.class, bundle);
        } else {
            this.startFragmentForResult(1, PhotoDecorateFragment.class, bundle);
        }
    }

    private void sendVideoToDecorate(String path) {
        isComposing = false;
        showComposing(false);
        GridTemplate gridTemplate = GridCameraManager.getInstance().getGridStruct();
        reportGridCapture(false, gridTemplate);
        // Video uses the same metadata rule as photos, with request codes 4 and 3.
        final boolean specialCrop = !gridTemplate.isMultiCell();
        Bundle b1 = new Bundle();
        b1.putInt("send_type", this.sendType);
        b1.putInt("send_exit", this.sendExit);
        b1.putString("video_path", path);
        b1.putBoolean("have_face", this.recordInterrupted);
        b1.putInt("phoneDirection", specialCrop ? phoneDirection : 1);
        b1.putInt("phoneOrigDegress", specialCrop ? phoneOrigDegress : 0);
        b1.putString("effect_name", this.selectedEffectName);
        b1.putInt("camera_ratio", cameraRatio);
        b1.putBoolean("is_Gif", this.isGifMode());
        b1.putString("face_mode_name", specialCrop ? faceModeName : "");
        b1.putString("face_mode_level", specialCrop ? String.valueOf(faceModeLevel) : "");
        b1.putBoolean("is_multi_grid", !specialCrop);
        b1.putBoolean("come_from_multi_camera", true);
        if (this.sendType == 0) {
            b1.putString("talkerId", this.talkerId);
            this.startFragmentForResult(4, DecorateVideoFragment.class, b1);
        } else {
            this.startFragmentForResult(3, DecorateVideoFragment.class, b1);
        }
    }

    private void checkUpgradeState() {
        // A dialog state of 0 or -1 keeps the dialog and posts the record state immediately; any
        // other state re-enables recording and finishes the dialog.
        if (upgradeDialog != null) {
            Logger.d("MultiCameraFragment", "upgrade state = " + upgradeDialog.getState());
            int upgradeRemindState = upgradeDialog.getState();
            if (upgradeRemindState != 0 && upgradeRemindState != -1) {
                postRecordState(true, false);
                if (upgradeDialog != null) {
                    upgradeDialog.finish();
                    upgradeDialog = null;
                }
            } else {
                postRecordStateNow(true, true);
            }
        }
    }

    void showAbortDialog() {
        // Sets upgradeShown before opening the abort dialog under request code 13.
        upgradeShown = true;
        Bundle arguments = new Bundle();
        arguments.putString("content", getString(R.string.str_cancel_record));
        arguments.putString("title", getString(R.string.str_abort_edit_title));
        startFragmentForResult(13, TitleContentDialog.class, arguments);
    }

    private void resetLongVideo() {
        // The shutter is reset to the segment type, the long-video shutter type used in onTypeChanged.
        // Filters and gestures are re-enabled.
        isLongVideoRecording = false;
        isShutterPressed = false;
        // An empty segment list makes the next abort press take the reset branch.
        videoSegmentPaths.clear();
        longVideoAbortButton.setVisibility(View.GONE);
        longVideoResetButton.setVisibility(View.GONE);
        longVideoConfirmButton.setVisibility(View.GONE);
        shutterButton.reset(ShutterButton.SHUTTER_BUTTON_TYPE_SEGMENT);
        postRecordState(true, false);
        enableGesture();
        effectBar.setButtonEnabled(true);
        filterBar.setButtonEnabled(true);
        showBars();
        filterBar.refreshFilterState();
    }

    private void showAbortTipOnce() {
        // Config key 50 makes the tip one-shot: it is set to 0 after the first display.
        if (AppContext.getInstance().getConfigStorage().getInt(50, 1) == 1) {
            abortTipsText.setVisibility(View.VISIBLE);
            // The previous animation is cancelled with its listener removed first, so an old end
            // callback cannot hide the newly shown tip; it then fades out over 500 ms after a 1000
            // ms delay.
            abortTipsText.animate().setListener(null).cancel();
            abortTipsText.setAlpha(1.0f);
            abortTipsText.animate().alpha(0.0f).setDuration(500).setStartDelay(1000).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    abortTipsText.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();

            AppContext.getInstance().getConfigStorage().setInt(50, 0);
        }
    }

    private void showComposingState() {
        // Compose view: progress shown and every long-video control, the bars and the shutter
        // hidden.
        composeProgress.setVisibility(View.VISIBLE);
        longVideoAbortButton.setVisibility(View.GONE);
        longVideoResetButton.setVisibility(View.GONE);
        longVideoConfirmButton.setVisibility(View.GONE);
        hideBars();
        shutterButton.setVisibility(View.GONE);
    }

    /**
     * The reverse of showComposingState, also used when a compose fails or a decorate result
     * returns without ending the session.
     */
    private void showRecordingControls() {
        composeProgress.setVisibility(View.GONE);
        longVideoAbortButton.setVisibility(View.VISIBLE);
        longVideoResetButton.setVisibility(View.VISIBLE);
        longVideoConfirmButton.setVisibility(View.VISIBLE);
        showBars();
        effectBar.getEffectsButton().clearAnimation();
        filterBar.getEffectsButton().clearAnimation();
        shutterButton.setVisibility(View.VISIBLE);
    }

    private void updateModeButtons() {
        float alpha;
        // Long video disables and deselects time lapse; GIF leaves its click and selection state
        // unchanged; photo restores selection from account setting 93.
        if (longVideoMode) {
            timeLapseButton.setClickable(false);
            timeLapseText.setClickable(false);
            timeLapseButton.setSelected(false);
            timeLapseText.setSelected(false);
        } else if (gifMode) {

        } else {
            timeLapseButton.setClickable(true);
            timeLapseText.setClickable(true);
            boolean underTwoMins = AppContext.getInstance().getAccount()
                    .getSettings().getInt(93, 0) == 1;
            timeLapseButton.setSelected(underTwoMins);
            timeLapseText.setSelected(underTwoMins);
        }

        // Both long video and GIF dim the time-lapse control to 0.3 alpha.
        alpha = longVideoMode || gifMode ? 0.3f : 1.0f;
        timeLapseButton.setAlpha(alpha);
        timeLapseText.setAlpha(alpha);
    }

    private void switchGridType(int newIndex) {
        GridTemplate gridStruct = GridPresets.getPreset(newIndex);
        // Long video cannot use multi-cell grids or index 4, so those fall back to the stored
        // index under key 159. Example: a multi-cell index falls back to the saved index.
        if (longVideoMode && (gridStruct.isMultiCell() || newIndex == 4)) {
            newIndex = AppContext.getInstance().getConfigStorage().getInt(159, 1);
            gridStruct = GridPresets.getPreset(newIndex);
        }
        final boolean specialCrop = gridStruct.isMultiCell() || gridStruct.getId() == 0;

         setGridFlagsByIndex(gridStruct);
        if (multiGridMode == 2) {
            multiGridViewNew.selectButton(newIndex);
            if (longVideoMode) {
                multiGridViewNew.setMultiGridClickAble(false);
            }
            multiGridButton.setBackgroundResource(gridStruct.getStyleFlag());
        } else {
            multiGridView.selectButton(newIndex);
            if (longVideoMode) {
                multiGridView.setMultiGridClickAble(false);
            }
            if (specialCrop) {
                settingButton.setBackgroundResource(R.drawable.camera_setting_green);
            } else {
                settingButton.setBackgroundResource(cameraRatio == 2 ? R.drawable.camera_setting_black : R.drawable.camera_setting);
            }
        }
    }

    private void composeLongVideo() {
        // The UI switches to the compose view first, and the pending-delete mark is cleared so no
        // segment is removed mid-compose.
        showComposingState();
        shutterButton.clearSegmentFade();
        isLongVideoSegmentPending = false;
        isComposingLongVideo = true;
        // The output gets a timestamp name in the volatile cache, and the segment list file is
        // written there in videoSegmentPaths order.
        final String outputPath = PathConfig.volatileCachePath + "/" + FileUtil.createTimestampFileName() + ".mp4";
        final String listPath = FileUtil.writeConcatList(PathConfig.volatileCachePath, videoSegmentPaths);
        // On success the joined file goes to DecorateVideoFragment with is_long_video true and
        // request 4 or 3 by send type; on failure the segment controls and camera return and the
        // segments are kept for another try.
        FfmpegHelper.getInstance().concatVideos(outputPath, listPath, new FfmpegHelper.FfmpegCallback() {
            @Override
            public void onSuccess() {
                Bundle b1 = new Bundle();
                b1.putInt("send_type", sendType);
                b1.putInt("send_exit", sendExit);
                b1.putString("video_path", outputPath);
                b1.putBoolean("have_face", recordInterrupted);
                b1.putInt("phoneDirection", phoneDirection);
                b1.putInt("phoneOrigDegress", phoneOrigDegress);
                b1.putString("effect_name", selectedEffectName);
                b1.putInt("camera_ratio", cameraRatio);
                b1.putBoolean("is_Gif", isGifMode());
                b1.putString("face_mode_name", faceModeName);
                b1.putString("face_mode_level", String.valueOf(faceModeLevel));
                b1.putBoolean("is_multi_grid", false);
                b1.putBoolean("come_from_multi_camera", true);
                b1.putBoolean("is_long_video", true);
                if (sendType == 0) {
                    b1.putString("talkerId", talkerId);
                    startFragmentForResult(4, DecorateVideoFragment.class, b1);
                } else {
                    startFragmentForResult(3, DecorateVideoFragment.class, b1);
                }
                // The progress is hidden and the compose flag cleared only after the decorate
                // fragment has been started.
                composeProgress.setVisibility(View.GONE);
                isComposingLongVideo = false;
            }

            @Override
            public void onFailed() {
                showRecordingControls();
                refreshCamera(true);
                showTipsRes(R.string.str_compose_fail);
                isComposingLongVideo = false;
            }
        });
    }

    private EffectsButton.EffectsButtonListener abortListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            showAbortTipOnce();
            if (videoSegmentPaths.isEmpty()) {
                resetLongVideo();
            } else if (isLongVideoSegmentPending) {
                // second press removes the segment marked by the first press
                videoSegmentPaths.remove(videoSegmentPaths.size() - 1);
                shutterButton.updateSegments(isLongVideoSegmentPending);
                isLongVideoSegmentPending = false;
                if (videoSegmentPaths.isEmpty()) {
                    resetLongVideo();
                }
            } else {
                // The first press marks the last segment and arms the second press. Example: with
                // 3 segments, press 1 marks and press 2 removes, leaving 2.
                shutterButton.updateSegments(isLongVideoSegmentPending);
                isLongVideoSegmentPending = true;
            }
        }
    };

    private EffectsButton.EffectsButtonListener confirmListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // Confirm composes whatever segments exist.
            composeLongVideo();
        }
    };

    private EffectsButton.EffectsButtonListener resetListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // Reset goes through the abort dialog, whose OK result (request 13) clears the
            // session.
            showAbortDialog();
        }
    };

    ShutterButton.ShutterButtonEventListener shutterButtonListener = new ShutterButton.ShutterButtonEventListener() {

        @Override
        public void onSegmentToggled(boolean pressed) {
            // Any new press or release drops a pending delete mark, so a later abort press starts
            // over.
            isLongVideoSegmentPending = false;
            isShutterPressed = pressed;
            if (!isComposingState()) {
                filterBar.refreshFilterState();
            }
            if (pressed) {
                // The phone direction is captured before recording starts so the segment keeps it.
                if (directionDetector != null) {
                    cameraDirection = directionDetector.getDirection();
                }
                closeOverlays(true);
                startRecording();
                effectBar.setButtonEnabled(false);
                filterBar.setButtonEnabled(false);
                longVideoAbortButton.setVisibility(View.GONE);
                longVideoResetButton.setVisibility(View.GONE);
                longVideoConfirmButton.setVisibility(View.GONE);
                isLongVideoRecording = true;
                // The shutter scales up to 1.15 over 300 ms, delayed by 300 ms while a compose is
                // running.
                shutterAnimator = ObjectAnimator.ofFloat(shutterButton, "scale", 1f, 1.15f);
                shutterAnimator.setDuration(300);
                if (isComposingState()) {
                    shutterAnimator.setStartDelay(300);
                }
                shutterAnimator.start();
                showCameraSettingTips(true);
            } else {
                // Release stops recording with no delay, shows the segment controls, scales the
                // shutter back and reports the take.
                finishRecording(0L);

                effectBar.getEffectsButton().clearAnimation();
                filterBar.getEffectsButton().clearAnimation();
                longVideoAbortButton.setVisibility(View.VISIBLE);
                longVideoResetButton.setVisibility(View.VISIBLE);
                longVideoConfirmButton.setVisibility(View.VISIBLE);
                shutterAnimator = ObjectAnimator.ofFloat(shutterButton, "scale", 1.15f, 1f);
                shutterAnimator.setDuration(300);
                shutterAnimator.start();

                JSONObject report = buildReportJson(2);
                StatisticsManager.peekInstance()
                        .reportJsonTo("take_long_video", report, ReportType.FACEU, ReportType.TOUTIAO);
                HashMap<String, String> statsReport = ReportParamFactory.toStatsMap(2);
                StatisticsManager.peekInstance()
                        .reportTo("take_long_video", statsReport, new ReportType[]{ReportType.UM});
                showCameraSettingTips(false);
                postRecordState(false, false);
            }
        }

        @Override
        public void onSegmentFinished() {
            // When the shutter reports the segments finished, the session is composed as with
            // confirm.
            composeLongVideo();
        }

        @Override
        public boolean isIntercepted() {

            // Shutter input is intercepted while the camera needs a retry.
            return shouldRetryCamera();
        }
    };

    private void showCameraSettingTips(boolean show) {
        if (show) {
            // The tip text is white with a 5 dp dark shadow on the full-screen ratio and black
            // without shadow otherwise.
            recordingTipsLayout.setVisibility(View.VISIBLE);
            int colorBlack40 = ContextCompat.getColor(getHostActivity(), R.color.black_forty_percent);
            int colorTransparent = ContextCompat.getColor(getHostActivity(), R.color.transparent);
            int colorWhite = ContextCompat.getColor(getHostActivity(), R.color.white);
            final int colorBlack = ContextCompat.getColor(getHostActivity(), R.color.black);
            boolean isWhiteMode = cameraRatio == 0;
            recordingTipsText.setTextColor(isWhiteMode ? colorWhite : colorBlack);
            recordingTipsText.setShadowLayer(CommonUtils.dpToPx(5.0f), 0, 0, isWhiteMode ? colorBlack40 : colorTransparent);
            // blink the tip image while recording
            recordingTipsImage.setAlpha(0f);
            // CycleInterpolator(70) over 70 000 ms gives 70 fade cycles of about one second each,
            // so the image blinks while recording; cancelling stops it.
            recordingTipsImage.animate().alpha(1f).setInterpolator(new CycleInterpolator(70)).setDuration(70 * 1000).start();
        } else {
            recordingTipsImage.animate().cancel();
            recordingTipsLayout.setVisibility(View.GONE);
        }

    }

    private void setLongVideoEnabled(boolean enabled) {
    }

    @Override
    protected void showUpgradeDialog(String content, FuFragment dialog) {
        // In long-video mode no upgrade dialog is shown and any pending one is finished.
        if (longVideoMode) {
            if (upgradeDialog != null) {
                upgradeDialog.finish();
                upgradeDialog = null;
            }
        } else {
            super.showUpgradeDialog(content, dialog);
        }
    }

    private EventListener mWebDataOkEventListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            // Non-WebDataOkEvent events are ignored, and the listener returns true in both cases.
            if (event != null && event instanceof WebDataOkEvent) {
                setH5Background(((WebDataOkEvent) event).mBitmap);
            }
            return true;
        }
    };

    EventListener updateResultListener = new EventListener() {
        @Override
        public boolean onEvent(final BaseEvent event) {
            // The event is handled on the handler, since the listener may be called from another
            // thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String result = ((UpdateResultEvent)event).result;
                    Logger.d("MultiCameraFragment", "mUpdateVersionEventLsn receive upgrade event content = %s"
                            , result);
                    new UpgradeInfo().parseJson(result);
                    Logger.d("MultiCameraFragment", "mUpdateVersionEventLsn receive upgrade event is remind upgrade");
                    // When a reminder is due, nothing is shown on this page; otherwise an expired
                    // upgrade is shown, or deferred through pendingUpgrade.
                    if (UpgradeManager.shouldRemindUpgrade()) {
                        Logger.d("MultiCameraFragment", "multi camera page never show update msg");
                    } else {

                        // An expired upgrade stores its JSON so the dialog can be rebuilt after a
                        // later result.
                        if (UpgradeManager.isUpgradeExpired()) {
                            //记录升级信息,等待fragment返回时继续显示
                            upgradeContent = result;
                            Logger.d("MultiCameraFragment", "user Empower is Showed = %b", isUserEmpowerShown);
                            if (!isUserEmpowerShown) {
                                upgradeDialog = new UpgradeRemindFragment();
                                showUpgradeDialog(upgradeContent, upgradeDialog);
                            } else {
                                pendingUpgrade = true;
                            }
                        } else {
                            Logger.d("MultiCameraFragment", "multi camera show app upgrade dialog show in next day");
                        }
                    }
                }
            });
            return false;
        }
    };

    EventListener setUpThreeTabListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            SetUpThreeTabEvent upEvent = (SetUpThreeTabEvent)event;
            // Enabled events apply the same dialog rule as checkUpgradeState; disabled events post
            // the record state with the second flag true.
            if (upEvent.enabled) {
                if (upgradeDialog != null) {
                    Logger.d("MultiCameraFragment", "upgrade state = " + upgradeDialog.getState());
                    int upgradeRemindState = upgradeDialog.getState();
                    if (upgradeRemindState == 0 ||
                            upgradeRemindState == -1) {
                        postRecordStateNow(true, true);
                    } else {
                        postRecordState(true, false);
                        upgradeDialog.finish();
                        upgradeDialog = null;
                    }
                }
            } else {
                postRecordState(true, true);
            }
            return true;

        }
    };

    EventListener albumImportUpdateListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            // The gallery flag is re-read from account setting 161 only when config string 37 is
            // non-empty.
            String albumConfig = AppContext.getInstance().getConfigStorage().getString(37);
            if (!StringUtils.isEmpty(albumConfig)) {
                isGalleryButtonEnabled = AppContext.getInstance().getAccount().getSettings().getInt(161, 0) == 1;
            }
            return false;
        }
    };

    EffectsButton.EffectsButtonListener cameraSettingClickListener = new EffectsButton
            .EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            StatisticsManager.peekInstance().reportTo("1306_click_camera_settings");
            // Storing 0 under key 156 hides the settings tip on later screens.
            AppContext.getInstance().getAccount().getSettings().setInt(156, 0);
            settingsTipImage.setVisibility(View.GONE);
            startActivity(new Intent(getHostActivity(), OverseasSettingAcitivity.class));
            settingEntryPending = false;
        }
    };

    private void showFilterSwitchGuide() {
        // Shown only when account setting 197 is not 1, the guide flag is on, no filter id is set
        // and this is not the grid camera activity.
        if (AppContext.getInstance().getAccount().getSettings().getInt(197, 0) != 1
                && filterGuideEnabled
                && !hasFilterId()
                && !isGridFragment()) {
            if (switchFilterGuideLayout == null) {
                ViewStub viewStub = (ViewStub) cameraRootView.findViewById(R.id.vs_switch_filter_guide);
                switchFilterGuideLayout = (LinearLayout) viewStub.inflate();
                switchFilterGuideImage = (ImageView) switchFilterGuideLayout.findViewById(R.id.iv_switch_filter_guide);
            }

            if (switchFilterGuideLayout != null) {
                switchFilterGuideLayout.setVisibility(View.VISIBLE);

                FrameAnimator animator = null;
                // An animator kept in the view tag is restarted with stop then start; otherwise a
                // new one is created and stored in the tag.
                if (switchFilterGuideImage.getTag(R.id.switch_filter_frame) != null
                        && switchFilterGuideImage.getTag(R.id.switch_filter_frame) instanceof FrameAnimator) {
                    animator = (FrameAnimator) switchFilterGuideImage.getTag(R.id.switch_filter_frame);
                    animator.stop();
                    animator.start();
                }
                if (animator == null) {
                    animator = new FrameAnimator(switchFilterGuideImage, R.array.switch_filter_guide, 60, false);
                    animator.setListener(new FrameAnimator.AnimationListener() {
                        @Override
                        public void onAnimationStart() {
                        }

                        // When the animation ends the frame background is cleared and the guide
                        // layout hidden.
                        @Override
                        public void onAnimationEnd() {
                            if (switchFilterGuideImage != null) {
                                switchFilterGuideImage.setBackgroundResource(0);
                                switchFilterGuideLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationLoop() {
                        }
                    });
                    switchFilterGuideImage.setTag(R.id.switch_filter_frame, animator);
                }
            }
        }
    }

    @Override
    protected void onGestureSwipeLeft() {
        // Swipe switching is turned off while the shutter is held or any compose runs, and the
        // flag is set before the base class handles the swipe.
        if (isShutterPressed || isComposing || isComposingLongVideo) {
            this.slideSwitchEnabled = false;
        } else {
            this.slideSwitchEnabled = true;
        }
        super.onGestureSwipeLeft();

    }

    @Override
    protected void onGestureSwipeRight() {
        // Same gate as the left swipe.
        if (isShutterPressed || isComposing || isComposingLongVideo) {
            this.slideSwitchEnabled = false;
        } else {
            this.slideSwitchEnabled = true;
        }
        super.onGestureSwipeRight();

    }
}
