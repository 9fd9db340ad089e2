/*
 * Runs the shared camera screen on top of the filter layer. It wires the setting panel, the flash,
 * touch-to-shoot and delay toggles, the shutter button, volume keys and screen gestures into one
 * capture path, and hands each finished photo or video to a subclass through onPhotoCaptured and
 * onVideoRecorded. A shutter click goes through takePicture, and a hold goes through
 * startRecording and finishRecording, which pick a GIF, FFmpeg or MP4 recorder and fall back to a
 * photo when the clip is too short. The flags isRecording, isControlsLocked, volumeKeyHeld and
 * pendingShot are shared by all these paths, and unlockControls clears them together. Toggle
 * states persist in account settings, and each capture is reported with parameters built in
 * buildReportJson.
 */
package com.lemon.faceu.camera;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.effect.EffectDataManager;
import com.lemon.faceu.common.data.UsageRecorder;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.common.events.FFmpegEncodeCompletedEvent;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.decorate.GifReporter;
import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.gridcamera.GridCameraManager;
import com.lemon.faceu.gridcamera.GridPresets;
import com.lemon.faceu.gridcamera.GridTemplate;
import com.lemon.faceu.gridcamera.MultiGridView;
import com.lemon.faceu.memory.MemoryChecker;
import com.lemon.faceu.openglfilter.compose.GifRecorder;
import com.lemon.faceu.openglfilter.compose.MovieRecorder;
import com.lemon.faceu.openglfilter.compose.Recorder;
import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.direction.DirectionDetector;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.plugin.camera.device.CameraController;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.plugin.camera.util.CameraUtils;
import com.lemon.faceu.recorder.FFmpegMovieRecorder;
import com.lemon.faceu.editstate.PhotoParams;
import com.lemon.faceu.editstate.ReportParamFactory;
import com.lemon.faceu.editstate.VideoParams;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.snapshot.SnapshotHelper;
import com.lemon.faceu.report2.EventReport;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.upgrade2.UpgradeChecker;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the camera screens. Subclasses must supply initExtraViews and the two capture
 * hooks. getPreviewSize, getOutputSize and getRecordFilter default to the controller's frame size,
 * view size and rotation, and isGifSupported defaults to false.
 */
public abstract class BaseCameraFragment extends CameraFilterBase {

    /**
     * Log tag shared by all instances. It is static and not final, so an assignment from any
     * subclass changes it for every camera fragment.
     */
    protected static String TAG = "CameraFragmentBase";

    /**
     * Set to true at the end of every recording in finishRecording and never reset in this class,
     * so it stays true for the rest of the process.
     */
    protected static boolean hasCaptured = false;

    LinearLayout actionToolLayout;

    RelativeLayout settingContent;
    ImageView settingContentArrow;
    RelativeLayout guideTipsLayout;

    public EffectsButton settingButton;
    EffectsButton timeLapseButton;
    EffectsButton lightButton;
    EffectsButton settingsButton;

    TextView lightText;
    TextView timeLapseText;

    TextView countdownNumberText;

    /**
     * Seconds left in the delayed-capture countdown. startDelayedCapture sets it to 3 and
     * countdownListener lowers it by one per tick.
     */
    int countdownSeconds;
    Animation countdownAnimation;
    CountdownTimer countdownTimer;

    /**
     * True from startRecording until finishRecording or unlockControls. While it is set, key and
     * gesture handlers refuse to start a new shot.
     */
    boolean isRecording;
    /**
     * Set by lockControls during a countdown or a flash delay and cleared by unlockControls. While
     * it is set, keys are swallowed and screen touches do not shoot.
     */
    boolean isControlsLocked;
    boolean gifMode;
    /**
     * Used only for statistics: 0 is reported as normal, 2 as glass and 1 as small.
     * initSettingButtons sets it to 0, and entering GIF mode forces it back to 0.
     */
    int pictureMode;
    /**
     * When this equals 1, a face-switch event is reported with each video start and each photo.
     */
    int faceSwitchState;
    String stickerCategory;
    String stickerIndex;
    /**
     * The value -1 means no sticker. Any other value makes each capture also report the sticker
     * index and the camera side.
     */
    long stickerId = -1;
    /**
     * When true, the next onFragmentInvisible leaves the camera running and clears the flag, so it
     * spares only a single hide.
     */
    boolean keepCameraOnHide;
    boolean fragmentShown;

    RelativeLayout scannerLayout;
    View frontLightLayout;

    TextView scanTipsText;
    ProgressBar scanProgress;
    QrScanFlow qrScanFlow;

    TextView phoneDirectionText;

    TextView gifTooShortText;
    TextView gifModeTipText;

    /**
     * True while a volume key or a long-video touch is holding the shutter down. It stops key
     * repeats from pressing again and makes onKeyUp release the shutter.
     */
    boolean volumeKeyHeld = false;
    protected BaseRelativeLayout recordTipView;
    /**
     * Whether the first-use recording tip may show. updateRecordTip recomputes it from stored
     * counters, and a kept video or an Android version below API 18 turns it off.
     */
    boolean recordTipEnabled = true;

    /**
     * Set when a face is detected during a recording; each new start in startRecording clears it.
     */
    protected boolean recordInterrupted = false;

    /**
     * Non-null only while an FFmpeg encode is pending. finishRecording reads it to choose between
     * showing the encoding tip and handing the video over at once.
     */
    EventListener ffmpegCompletedListener = null;

    /**
     * Set when the shutter accepts a press in isIntercepted, and cleared once a photo or recording
     * is handled. While it is set, a plain screen tap does not reach the base gesture handler.
     */
    boolean pendingShot = false;

    /**
     * Set back to true each time the fragment becomes visible; while it is true, going invisible
     * commits the filter state.
     */
    boolean needsReset = true;
    /**
     * Request code of the microphone-permission dialog, matched in onFragmentResult.
     */
    private final int micPermissionRequestCode = 292;
    /**
     * True while the permission dialog is out. It keeps showMicPermissionDialog from opening a
     * second one and blocks volume-key shooting until the result arrives.
     */
    private boolean micPermissionAsked = false;

    /**
     * Lets subclasses turn off filter switching by horizontal swipe.
     */
    protected boolean slideSwitchEnabled = true;

    /**
     * Set by raiseShutter; this class never clears it.
     */
    public boolean shutterRaised = false;

    /**
     * Where the next photo came from: click_icon, click_volumn or click_blank. buildReportJson
     * copies it into the photo report and then empties it.
     */
    private String photoTriggerSource;
    private String videoTriggerSource;
    /**
     * While locked, onClick, onRecordEnd and the short-clip fallback keep the existing source and
     * do not overwrite it with click_icon. Volume and tap triggers lock the sources, and each
     * report unlocks both.
     */
    private boolean photoTriggerLocked;
    private boolean videoTriggerLocked;

    /**
     * Read in onCreate. The value 2 hides the grid button together with the bars and hides the
     * grid view when the settings panel opens.
     */
    protected int multiGridMode = 0;
    /**
     * Set when the camera becomes ready and again after each video report. Capture reports send
     * the time elapsed since it as open_capture_time.
     */
    protected long captureStartTime;
    /**
     * How many milliseconds the last photo capture took, or -1 once it has been reported.
     */
    private long saveTime = -1;

    protected ShutterButton shutterButton;
    /**
     * Written to the photo and video scale in reports; GIF videos report 1:1 instead.
     */
    protected String aspectRatio = "9:16";
    protected LinearLayout multiGridWarpLayout;

    /**
     * Scale animator for the shutter, replaced at every record start and end.
     */
    protected ObjectAnimator shutterAnimator;
    /**
     * Toggles the light button and its label together. On the rear camera it sets the flash
     * directly. On the front camera it calls refreshCameraMode, which turns the flash off, because
     * front capture lights the screen overlay instead.
     */
    EffectsButton.EffectsButtonListener lightClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            lightButton.setSelected(!lightButton.isSelected());
            lightText.setSelected(lightButton.isSelected());

            if (!isFrontCamera()) {
                setFlashOn(lightButton.isSelected());
            } else {
                refreshCameraMode();
            }
        }
    };

    public EffectsButton multiGridButton;
    public MultiGridView multiGridView;
    public RelativeLayout multiGridLayout;
    public MultiGridView multiGridViewNew;
    public ViewStub multiGridStub;
    /**
     * Saves the last angle from PhoneAngleListener as the device's fixed tilt. The angle is set in
     * FeatureConfig, written as an XML snippet into config storage slot 1, and flushed at once;
     * for example, an angle of 90 stores <twelvedegree>90</twelvedegree>.
     */
    View.OnClickListener phoneDirectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // A negative angle means the detector could not read one, so nothing is saved and no
            // toast is shown.
            if (phoneAngle >= 0) {
                FeatureConfig.setTwelveDegree(phoneAngle);
                String xml_content = String.format("<faceu><camera><twelvedegree>%d</twelvedegree></camera></faceu>",
                        phoneAngle);
                AppContext.getInstance().getConfigStorage().setString(1, xml_content);
                AppContext.getInstance().getConfigStorage().flush();

                Toast.makeText(getActivity(), getActivity().getString(R.string.str_device_saved), Toast.LENGTH_LONG).show();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    EffectsButton touchButton;
    TextView touchText;

    /**
     * Receives QR scan outcomes from QrScanFlow and drives the scanner popup. A result stays until
     * the next tips timer tick, one special string opens an upgrade dialog instead, and an empty
     * result only hides the popup.
     */
    QrScanFlow.ScanFlowCallback scanCallback = new QrScanFlow.ScanFlowCallback() {
        @Override
        public void showResult(String result) {
            // This exact string makes the callback post a dialog 200 ms later. Its request code
            // 100 makes onFragmentResult schedule the upgrade screen once the dialog closes.
            if (!StringUtils.isEmpty(result) && TextUtils.equals(result, "close_q_bar_and_upgrade")) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialogParams alertDialogParams = new AlertDialogParams();
                        alertDialogParams.setContent(getString(R.string.str_version_lower));
                        alertDialogParams.setNeedAnimation(false);
                        alertDialogParams.setPositiveText(getString(R.string.str_ok));
                        BaseCameraFragment.this.startFragmentForResult(100, alertDialogParams);
                    }
                }, 200);
                return;
            }

            // An empty result runs the out animation only if the popup is on screen, so a hidden
            // view is not animated.
            if (StringUtils.isEmpty(result)) {
                if (scannerLayout.getVisibility() == View.VISIBLE) {
                    scannerLayout.setVisibility(View.INVISIBLE);
                    scannerLayout.startAnimation(tipsPopupOut);
                }
                return;
            }

            // The timer is restarted so the new text gets a full second before tipsListener hides
            // it.
            tipsTimer.stop();
            scanProgress.setVisibility(View.INVISIBLE);
            scanTipsText.setText(result);
            scanTipsText.setVisibility(View.VISIBLE);
            scannerLayout.setVisibility(View.VISIBLE);
            tipsTimer.start(1000);
        }

        @Override
        public void onRequestStart() {
            // The waiting popup with its spinner is shown only when upgrading is not enabled.
            UpgradeChecker upgradeChecker = new UpgradeChecker();
            if (!upgradeChecker.isUpgradeEnabled()) {
                scannerLayout.setVisibility(View.VISIBLE);
                scanTipsText.setVisibility(View.INVISIBLE);
                scanProgress.setVisibility(View.VISIBLE);
                scannerLayout.startAnimation(tipsPopupIn);
            }
        }
    };

    /**
     * Hides the scan popup on a timer tick, but only while it shows result text. A visible spinner
     * means the scan is still running, so the popup stays.
     */
    CountdownTimer.TimerListener tipsListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            if (scanTipsText.getVisibility() != View.VISIBLE) {
                return;
            }

            if (scanProgress.getVisibility() == View.VISIBLE) {
                return;
            }

            scanTipsText.setVisibility(View.INVISIBLE);
            scannerLayout.setVisibility(View.INVISIBLE);
            scannerLayout.startAnimation(tipsPopupOut);
        }
    };
    CountdownTimer tipsTimer;
    Animation tipsPopupIn;
    Animation tipsPopupOut;

    boolean torchOn = false;

    /**
     * Toggles touch-to-shoot and stores it under settings key 92 as 1 or 0; initSettingButtons
     * reads the key back on the next start.
     */
    EffectsButton.EffectsButtonListener touchClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            touchButton.setSelected(!touchButton.isSelected());
            touchText.setSelected(touchButton.isSelected());

            int val = touchButton.isSelected() ? 1 : 0;
            AppContext.getInstance().getAccount().getSettings().setInt(92, val);
        }
    };
    /**
     * Toggles the delayed shot and stores it under settings key 93 as 1 or 0. refreshGifModeUi and
     * initSettingButtons read it back.
     */
    EffectsButton.EffectsButtonListener timeLapseClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            timeLapseButton.setSelected(!timeLapseButton.isSelected());
            timeLapseText.setSelected(timeLapseButton.isSelected());

            int val = timeLapseButton.isSelected() ? 1 : 0;
            AppContext.getInstance().getAccount().getSettings().setInt(93, val);
        }
    };
    /**
     * Opens or closes the settings panel. It first resets the grid view and the face-level bar, so
     * only one panel is left on screen.
     */
    EffectsButton.EffectsButtonListener settingClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // The click does nothing until the effect bar exists, because the face-model bar is
            // read from it below.
            if (effectBar == null) {
                return;
            }

            EventReport.reportClickSettingCameraPage();

            // Grid mode 2 hides the grid view; every other mode rebinds the preset grid icons to
            // it.
            if (multiGridMode == 2) {
                multiGridView.setVisibility(View.GONE);
            } else {
                BaseCameraFragment.this.applyMultiGrid();
            }

            FaceModelBarFragment faceModelBarFragment = effectBar.getFaceModelBar();
            if (null != faceModelBarFragment) {
                faceModelBarFragment.hideLevelBar();
            }

            // The first opening also removes the grid hint stub: settings key 142 is set to 0 and
            // the field is nulled, so this block runs only once.
            if (null != multiGridStub) {
                AppContext.getInstance().getAccount().getSettings().setInt(142, 0);
                multiGridStub.setVisibility(View.GONE);
                multiGridStub = null;
            }

            settingButton.setSelected(!settingButton.isSelected());

            // Opening hides the bottom bars and closes the grid panel and its button. Closing
            // animates the settings panel away.
            if (settingButton.isSelected()) {
                hideBars();
                showSettingContent();
                multiGridButton.setSelected(false);
                multiGridLayout.setVisibility(View.GONE);
            } else {
                hideSettingContent(true);
            }
        }
    };

    /**
     * Runs on each countdown tick on the main looper. Starting from 3, the ticks show 3, 2 and 1,
     * and the fourth tick captures, with the flash delay when the light is on. In long-video mode
     * the countdown ends without a photo.
     */
    CountdownTimer.TimerListener countdownListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // The number view can be missing, for example before the views are found, so the timer
            // stops itself.
            if (countdownNumberText == null) {
                countdownTimer.stop();
                return;
            }

            // If the fragment has left the screen, controls are unlocked and the timer is stopped,
            // but the rest of this tick still runs.
            if (!isFragmentVisible()) {
                unlockControls();
                countdownTimer.stop();
            }

            if (countdownSeconds != 0) {
                countdownNumberText.clearAnimation();
                countdownNumberText.setText(String.valueOf(countdownSeconds));
                countdownNumberText.startAnimation(countdownAnimation);
                countdownSeconds--;
            } else {
                if (!longVideoMode) {
                    if (lightButton.isSelected()) {
                        delayedCapture();
                    } else {
                        takePicture();
                    }
                }
                countdownTimer.stop();
            }
        }
    };

    /**
     * The number is visible only while its scale animation runs, so each tick briefly shows one
     * number.
     */
    Animation.AnimationListener countdownAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            countdownNumberText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            countdownNumberText.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * The close is posted to the main handler rather than run inside the event callback.
     */
    EventListener hideSettingListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            mainHandler.post(closeSettingsRunnable);
            return false;
        }
    };

    /**
     * Every view it touches is checked, because the post can run before onContentCreated has set
     * them. onDestroyView removes any pending post.
     */
    Runnable closeSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            if (settingContent != null && settingButton != null && multiGridLayout != null && multiGridButton != null) {
                closeSettingPanels(true);
            }
        }
    };

    /**
     * Connects the shutter button to capture: a hold starts and ends a recording, a click takes a
     * photo, and isIntercepted gates both. recordStart keeps the uptime returned by
     * startRecording, which finishRecording uses to measure the clip.
     */
    ShutterButton.ShutterNormalVideoEventListener shutterListener = new ShutterButton.ShutterNormalVideoEventListener() {
        long recordStart = 0;

        @Override
        public void onRecordStart() {
            // Orientation is read once at record start, so the finished video and its report use
            // the pose from the start of the recording.
            if (directionDetector != null) {
                frontFace = directionDetector.getDegrees();
                cameraDirection = directionDetector.getDirection();
            }
            hideBars();
            postRecordState(false, false);
            recordStart = startRecording();
            closeOverlays(true);

            // The button grows to 1.15 over 300 ms. The start waits another 300 ms when a bar is
            // showing.
            shutterAnimator = ObjectAnimator.ofFloat(shutterButton, "scale", 1f, 1.15f);
            shutterAnimator.setDuration(300);
            if (isBarShowing()) {
                shutterAnimator.setStartDelay(300);
            }
            shutterAnimator.start();
        }

        @Override
        public void onRecordEnd() {
            // The button is reset and shrinks back to normal size before the recording is stopped.
            shutterButton.reset(ShutterButton.SHUTTER_BUTTON_TYPE_NORMAL);
            shutterAnimator = ObjectAnimator.ofFloat(shutterButton, "scale", 1.15f, 1f);
            shutterAnimator.setDuration(300);
            shutterAnimator.start();

            // A source already locked by a volume key or a screen tap is kept; otherwise the
            // recording is credited to the icon.
            if (!videoTriggerLocked) {
                videoTriggerSource = "click_icon";
            }
            finishRecording(recordStart);
        }

        @Override
        public void onClick() {
            // Same rule as for video: a locked source is kept, and otherwise the photo is credited
            // to the icon.
            if (!photoTriggerLocked) {
                photoTriggerSource = "click_icon";
            }
            // The delay toggle comes first, then the flash delay, then an immediate shot; the
            // screen-touch path uses the same order.
            if (timeLapseButton.isSelected()) {
                startDelayedCapture();
            } else if (lightButton.isSelected()) {
                delayedCapture();
            } else {
                takePicture();
            }
        }

        // Returning true blocks the press, and controls are unlocked so nothing stays stuck.
        // Otherwise pendingShot is set and the open panel is noted: the effect bar first, and the
        // filter bar only when the effect bar is closed. runPendingAction can then close that
        // panel after a grid cell is shot.
        @Override
        public boolean isIntercepted() {
            if (!canCapture()) {
                unlockControls();
                return true;
            } else {
                pendingShot = true;
                pendingFirstAction = isEffectBarShowing();
                if (!pendingFirstAction) pendingSecondAction = isFilterBarShowing();
                return false;
            }
        }
    };

    /**
     * Direction taken from the detector at record start. The video report and onVideoRecorded use
     * it instead of the live direction.
     */
    int cameraDirection;
    // The phone's turn in degrees when recording started, for onVideoRecorded.
    int frontFace;
    /**
     * Last angle delivered by PhoneAngleListener (-1 when unreadable); the save click reads it.
     */
    int phoneAngle;
    /**
     * Holds the wall-clock start time while recording; finishRecording then replaces it with the
     * elapsed milliseconds. buildReportJson divides that by 1000 to report the duration, so a
     * start at 10000 and a stop at 14500 leave 4500 and a duration of 4.
     */
    protected long recordStartTime;

    // 记录是否执行了向下的动画, 后续需要向上执行动画
    private boolean shutterLowered;

    /**
     * Panel noted when the shutter is pressed, for runPendingAction to close after a grid cell; at
     * most one of the two is set.
     */
    boolean pendingFirstAction;
    boolean pendingSecondAction;

    /**
     * In long-video mode the shutter is held by a volume key or a touch, the countdown takes no
     * photo, and short clips never fall back to a photo. The mode is kept across recreation
     * through the saved state.
     */
    protected boolean longVideoMode;

    protected boolean isPreviewOnly() {
        return false;
    }

    /**
     * Keeps the GIF and long-video flags across recreation; onContentCreated reads them back under
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("is_gif_mode", isGifMode());
        outState.putBoolean("is_long_video_mode", longVideoMode);
    }

    /**
     * Leaving the screen shows the bars, resets the shutter and stops listening for FFmpeg
     * completion. The listener object itself is kept, so onResume can register it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        showBars();
        if (shutterButton != null) {
            shutterButton.reset(ShutterButton.SHUTTER_BUTTON_TYPE_NORMAL);
        }

        EventPool.getInstance().removeListener("FFmpegEncodeCompletedEvent", ffmpegCompletedListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An encode still running when the fragment paused is listened for again.
        if (ffmpegCompletedListener != null) {
            EventPool.getInstance().addListener("FFmpegEncodeCompletedEvent", ffmpegCompletedListener);
        }
    }

    /**
     * Restores the grid position into multiGridMode (default 0) and copies it into settings key
     * 188.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiGridMode = com.f.a.a.b.a_2.w("multi_video_take_grid_pos", 0).intValue();
        AppContext.getInstance().getAccount().getSettings().setInt(188, multiGridMode);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_camera;
    }

    /**
     * Finds the views in cameraRootView, restores the saved modes and then sets up the buttons.
     * The modes must be restored before initSettingButtons and refreshGifModeUi read them, and
     * shutterButton must be found before initExtraViews so that subclasses can use it.
     */
    @Override
    protected void onContentCreated(View view, Bundle savedInstanceState) {
        super.onContentCreated(view, savedInstanceState);

        lightButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_camera_light);
        lightButton.setOnClickEffectButtonListener(lightClickListener);
        frontLightLayout = cameraRootView.findViewById(R.id.fl_front_increase_light);

        scannerLayout = (RelativeLayout) cameraRootView.findViewById(R.id.rl_scanner_ctn);
        scanTipsText = (TextView) cameraRootView.findViewById(R.id.tv_camera_scan_tips);
        scanProgress = (ProgressBar) cameraRootView.findViewById(R.id.pb_scan_progressing);
        tipsTimer = new CountdownTimer(Looper.getMainLooper(), tipsListener);
        tipsPopupIn = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_tips_popup_in);
        tipsPopupOut = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_tips_popup_out);

        settingContent = (RelativeLayout) cameraRootView.findViewById(R.id.rl_camera_setting_content);
        actionToolLayout = (LinearLayout) cameraRootView.findViewById(R.id.ll_camera_setting_action_tool);
        settingContentArrow = (ImageView) cameraRootView.findViewById(R.id.iv_camera_setting_content_arrow);

        timeLapseButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_camera_time_lapse);
        touchButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_camera_touch);
        settingButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_camera_setting);

        multiGridButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_multi_grid);
        multiGridWarpLayout = (LinearLayout) cameraRootView.findViewById(R.id.ll_warp_multi_grid);
        multiGridLayout = (RelativeLayout) cameraRootView.findViewById(R.id.rl_multi_grid);

        multiGridViewNew = (MultiGridView) cameraRootView.findViewById(R.id.multi_grid_view_new);

        lightText = (TextView) cameraRootView.findViewById(R.id.tv_camera_light);
        touchText = (TextView) cameraRootView.findViewById(R.id.tv_camera_touch);
        timeLapseText = (TextView) cameraRootView.findViewById(R.id.tv_camera_time_lapse);

        countdownNumberText = (TextView) cameraRootView.findViewById(R.id.tv_frag_camera_time_lapse_number);
        gifTooShortText = (TextView) cameraRootView.findViewById(R.id.txt_gif_too_short);
        gifTooShortText.setVisibility(View.GONE);

        gifModeTipText = (TextView) cameraRootView.findViewById(R.id.txt_gif_mode_tip);
        gifModeTipText.setVisibility(View.GONE);

        guideTipsLayout = (RelativeLayout) cameraRootView.findViewById(R.id.rl_guid_tips_layout);

        multiGridView = (MultiGridView) cameraRootView.findViewById(R.id.multi_grid_view);

        // The saved modes are assigned directly, not through setGifMode, so onGifModeChanged does
        // not run on restore; refreshGifModeUi at the end updates the UI instead.
        if (savedInstanceState != null) {
            gifMode = savedInstanceState.getBoolean("is_gif_mode", false);
            longVideoMode = savedInstanceState.getBoolean("is_long_video_mode", false);
        }

        initSettingButtons();

        settingsButton = (EffectsButton) cameraRootView.findViewById(R.id.btn_camera_settings);
        settingsButton.setClickable(false);

        shutterButton = (ShutterButton) cameraRootView.findViewById(R.id.btn_shutter);
        initExtraViews(savedInstanceState);
        shutterButton.setShutterNormalVideoEventListener(shutterListener);

        // The API check runs first, so updateRecordTip already sees key 30 cleared on older
        // Android versions.
        disableRecordTipIfOldSdk();
        updateRecordTip();

        // The phone-angle readout appears only when settings key 95 is 1. Otherwise
        // phoneDirectionText stays null, and onCameraReady then attaches no angle listener.
        if (1 == AppContext.getInstance().getAccount().getSettings().getInt(95, 0)) {
            cameraRootView.findViewById(R.id.vs_phone_direction).setVisibility(View.VISIBLE);
            phoneDirectionText = (TextView) cameraRootView.findViewById(R.id.tv_phone_direction);
            phoneDirectionText.setOnClickListener(phoneDirectionClickListener);
        }

        updateActionToolPadding();

        if (isGifMode())
            refreshGifModeUi();
        // The listener is removed again in onDestroyView.
        EventPool.getInstance().addListener("HideSettingContentEvent", hideSettingListener);
    }

    protected abstract void initExtraViews(Bundle savedInstanceState);

    /**
     * Rebinds the preset grid icons. The setting click calls this unless the grid mode is 2.
     */
    public void applyMultiGrid() {
        multiGridView.bindGroups(GridPresets.getGridIcons(), 1, false);
    }

    /**
     * Attaches the toggle listeners and restores touch and delay states from keys 92 and 93, where
     * 1 means selected and any other value means not. The settings panel starts closed, and the
     * countdown animation gets the listener that shows the number only while it plays.
     */
    void initSettingButtons() {
        // 初始化保存的
        touchButton.setOnClickEffectButtonListener(touchClickListener);
        timeLapseButton.setOnClickEffectButtonListener(timeLapseClickListener);
        settingButton.setOnClickEffectButtonListener(settingClickListener);
        pictureMode = 0;

        {
            boolean selected = (AppContext.getInstance().getAccount().getSettings().getInt(
                    92, 0) == 1) ? true : false;
            touchButton.setSelected(selected);
            touchText.setSelected(selected);
        }

        {
            boolean selected = (AppContext.getInstance().getAccount().getSettings().getInt(
                    93, 0) == 1) ? true : false;
            timeLapseButton.setSelected(selected);
            timeLapseText.setSelected(selected);
        }

        settingButton.setSelected(false);
        settingContent.setVisibility(View.GONE);

        countdownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_text_scale);
        countdownAnimation.setAnimationListener(countdownAnimListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // While hidden, every key goes straight to the base class.
        if (!isFragmentVisible()) {
            consumed = super.onKeyDown(keyCode, event);
        } else if (longVideoMode && !volumeKeyHeld && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) { // 长视频模式
            shutterButton.onPressDown();
            volumeKeyHeld = true;
            consumed = true;
        } else if (!isControlsLocked && !isRecording) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                closeSettingPanels(true);
                if (fragmentShown && !micPermissionAsked) {
                    if (!longVideoMode) { // 支持快速拍摄
                        volumeKeyHeld = true;
                        photoTriggerSource = "click_volumn";
                        photoTriggerLocked = true;
                        videoTriggerSource = "click_volumn";
                        videoTriggerLocked = true;
                        shutterButton.onPressDown();
                        return true;
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (settingButton.isSelected() || multiGridButton.isSelected()) {
                    closeSettingPanels(true);
                    return true;
                }
            }
            // A held volume key swallows its own repeats; other keys go to the base class.
            if (!volumeKeyHeld) {
                consumed = super.onKeyDown(keyCode, event);
            } else {
                consumed = true;
            }
        } else {
            // While controls are locked or a recording runs, every key is swallowed, back
            // included.
            consumed = true;
        }
        return consumed;
    }

    /**
     * Releasing the held key lifts the shutter, which either ends a recording or completes a
     * click.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isFragmentVisible())
            return super.onKeyUp(keyCode, event);
        if (volumeKeyHeld) {
            volumeKeyHeld = false;
            shutterButton.onPressUp();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Lights the scene for 1.5 s before the shot. The front camera shows the bright overlay
     * (except in GIF mode) and the rear camera turns the flash on. Controls stay locked during the
     * wait and are unlocked after the shot is queued.
     */
    void delayedCapture() {
        if (isFrontCamera() && !gifMode) {
            frontLightLayout.setVisibility(View.VISIBLE);
        } else if (!isFrontCamera()) {
            setFlash(true);
        }
        lockControls();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                takePicture();
                if (isFrontCamera()) {
                    frontLightLayout.setVisibility(View.GONE);
                } else {
                    setFlash(false);
                }
                unlockControls();
            }
        }, 1500);
    }

    /**
     * Turns the light toggle off, turns off the rear flash with it, and closes the panels.
     */
    protected void resetFlash() {
        lightButton.setSelected(false);
        lightText.setSelected(false);
        if (!isFrontCamera()) {
            setFlashOn(false);
        }
        closeSettingPanels(true);
    }

    /**
     * A tap first closes an open panel. Only when no panel was open, touch-to-shoot is off and no
     * shot is running does the tap reach the base tap handler.
     */
    protected void onScreenTap() {
        boolean consumed = false;
        if (settingButton.isSelected() || multiGridButton.isSelected()) {
            closeSettingPanels(true);
            consumed = true;
        }
        if (!consumed && !touchButton.isSelected() && !isRecording && !pendingShot) {
            super.onGestureTap();
        }
    }

    /**
     * Returns whether the touch was used. An open panel is closed first. If the base class does
     * not use the touch, touch-to-shoot takes the shot, and otherwise a rear-camera touch starts a
     * QR scan.
     */
    @Override
    protected boolean onGestureTouch(MotionEvent event) {
        boolean consumed = true;
        if (settingButton.isSelected() || multiGridButton.isSelected()) { // 如果展开了设置界面，先关闭设置界面
            closeSettingPanels(true);
        } else if (!super.onGestureTouch(event)) {
            photoTriggerSource = "click_blank";

            // In long-video mode with touch-to-shoot, the touch presses the shutter even while
            // recording.
            if (longVideoMode && touchButton.isSelected()) {
                shutterButton.onPressDown();
            } else if (!isRecording && !isControlsLocked) {
                if (touchButton.isSelected()) {
                    // An auto grid of content type 2 presses the shutter. Other touches follow the
                    // same order as a click: delay, then flash delay, then an immediate shot.
                    if (isGridCamera() && GridCameraManager.getInstance().getContentType() == 2) { // 拼图拍摄自动模式
                        shutterButton.onPressDown();
                    } else {
                        StatisticsManager.getInstance().reportTo("take_picture_by_touch");
                        if (timeLapseButton.isSelected()) {
                            startDelayedCapture();
                        } else if (lightButton.isSelected()) {
                            delayedCapture();
                        } else {
                            takePicture();
                        }
                    }
                } else if (!isFrontCamera()) {
                    if (gpuImageView != null && gpuImageView.getGPUImage() != null && gpuImageView.getGPUImage().cameraController != null) {
                        if (qrScanFlow == null)
                            qrScanFlow = new QrScanFlow();
                        qrScanFlow.start(scanCallback, gpuImageView.getGPUImage().cameraController);
                    }
                } else consumed = false;
            }
        }
        return consumed;
    }

    /**
     * With touch-to-shoot on, a tap presses the shutter and locks both trigger sources to
     * click_blank. It does nothing while controls are locked or a recording runs.
     */
    @Override
    protected void onGestureTap() {
        if (isControlsLocked || isRecording) {
            return;
        }

        if (touchButton.isSelected()) {
            StatisticsManager.getInstance().reportTo("take_video_by_touch");
            videoTriggerSource = "click_blank";
            videoTriggerLocked = true;

            photoTriggerSource = "click_blank";
            photoTriggerLocked = true;

            shutterButton.onPressDown();
        }
    }

    /**
     * A long press lifts the shutter only during a recording started by touch, not while a volume
     * key is holding it.
     */
    @Override
    protected void onGestureLongPress() {
        if (touchButton.isSelected() && !volumeKeyHeld && isRecording) {
            shutterButton.onPressUp();
        }
    }

    /**
     * Stops a running QR scan before the fragment detaches.
     */
    @Override
    public void onDetach() {
        if (qrScanFlow != null) {
            qrScanFlow.stop();
            qrScanFlow = null;
        }
        super.onDetach();
    }

    /**
     * After a switch the flash is set again for the camera now in use.
     */
    @Override
    protected void onCameraSwitched() {
        refreshCameraMode();
    }

    /**
     * The preview went away (false) or came up (true); subclasses add their views to the hooks.
     */
    void updatePreviewState(boolean shown) {
        if (shown) {
            onPreviewShown();
        } else {
            onPreviewHidden();
        }
    }

    protected void onPreviewShown() {
        actionToolLayout.setVisibility(View.VISIBLE);
    }

    protected void onPreviewHidden() {
        actionToolLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the flash for the camera in use: the rear one follows the light button, the front one
     * has none (its light is the screen overlay at capture).
     */
    void refreshCameraMode() {
        setFlashOn(!isFrontCamera() && lightButton.isSelected());
    }

    /**
     * A QR scan reads from the open camera, so it is stopped and dropped here, and the preview
     * tools are hidden.
     */
    @Override
    protected void onCameraClosed() {
        if (qrScanFlow != null) {
            qrScanFlow.stop();
            qrScanFlow = null;
        }

        updatePreviewState(false);
    }

    /**
     * Pausing also hides the too-short tip.
     */
    @Override
    public void pauseEffects() {
        super.pauseEffects();
        hideTooShortTip();
    }

    /**
     * Effects come back with the panels closed, the shutter lowered with a white ring, the tab bar
     * hidden and the too-short tip gone.
     */
    @Override
    public void resumeEffects() {
        super.resumeEffects();
        closeSettingPanels(true);
        lowerShutter();
        postRecordState(false, false);
        hideTooShortTip();
    }

    /**
     * While recording, the base effects are not stopped; the tip margin is reset in every case.
     */
    @Override
    public void stopEffects() {
        if (!isRecording) {
            super.stopEffects();
        }
        setTipsBottomMargin(false);
    }

    @Override
    protected boolean tryCloseOverlays() {
        return closeOverlays(false);
    }

    /**
     * Raises a lowered shutter first when capture is allowed for this animation flag. Only the
     * base class result is returned.
     */
    @Override
    protected boolean closeOverlays(boolean withAnimation) {
        boolean closed = false;
        if (shutterLowered && isCaptureAllowed(withAnimation)) {
            raiseShutter();
        }

        if (super.closeOverlays(withAnimation)) {
            closed = true;
        }
        return closed;
    }

    /**
     * A lowered shutter is raised before the base class commits. Only the base class result is
     * returned.
     */
    @Override
    protected boolean commitFilterState() {
        boolean committed = false;
        if (shutterLowered) {
            raiseShutter();
        }
        if (super.commitFilterState()) {
            committed = true;
        }
        return committed;
    }

    /**
     * Starts the open-to-capture clock and attaches the angle listener when the angle readout
     * exists. It then reapplies the rear flash from the light toggle and shows the preview tools.
     */
    @Override
    protected void onCameraReady() {
        super.onCameraReady();
        captureStartTime = System.currentTimeMillis();

        if (directionDetector != null) {
            if (phoneDirectionText != null) {
                directionDetector.setAngleListener(new PhoneAngleListener());
            }
        }

        if (!isFrontCamera()) {
            setFlashOn(lightButton.isSelected());
        }
        updatePreviewState(true);
    }

    /**
     * The settings button hides with the bars; the grid button does so only in grid mode 2.
     */
    @Override
    protected void hideBars() {
        super.hideBars();
        settingButton.setVisibility(View.GONE);
        if (multiGridMode == 2) {
            multiGridButton.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of hideBars: the settings button returns with the bars, and the grid button does so
     * only in grid mode 2.
     */
    @Override
    protected void showBars() {
        super.showBars();
        settingButton.setVisibility(View.VISIBLE);
        if (multiGridMode == 2) {
            multiGridButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the filter parameter map into string pairs, so {1=50} becomes {"1"="50"}, and reports
     * it under the photo or video event. A null map sends nothing.
     */
    void reportFilterStats(boolean isPhoto) {
        Map<Integer, Integer> map = getFilterParamMap();
        if (map == null)
            return;

        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            params.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        if (isPhoto) {
            StatisticsManager.getInstance().reportTo("take_pic_filter", params, 1);
        } else {
            StatisticsManager.getInstance().reportTo("video_record_filter", params, 1);
        }
    }

    /**
     * Fills the shared ReportParamFactory from the UI and filter state and returns its JSON for
     * the given type; this class passes 1 for photos and 2 for videos. The factory is reset first
     * so nothing from the previous shot remains, and both trigger sources are emptied after
     * copying, so each is reported only once.
     */
    protected JSONObject buildReportJson(int reportType) {
        ReportParamFactory.resetAll();

        ReportParamFactory.setFlash(lightButton.isSelected());
        ReportParamFactory.setCamera(isFrontCamera() ? "front" : "rear");
        ReportParamFactory.setStickerCategory(stickerCategory);
        ReportParamFactory.setSticker(stickerIndex);
        ReportParamFactory.setStickerId(stickerId);

        // Group names from FilterManager fill the filter, smooth and reshape fields; any other
        // name is skipped.
        Map<String, String> map = FilterManager.fillAllGroupNames(null);
        Set<String> keys = map.keySet();
        for (String key : keys) {
            if (TextUtils.equals(key, "滤镜")) {
                ReportParamFactory.setFilter(map.get(key));
            } else if (TextUtils.equals(key, "美颜")) {
                ReportParamFactory.setSmooth(map.get(key));
            } else {
                if (TextUtils.equals(key, "美型")) {
                    ReportParamFactory.setReshape(map.get(key));
                }
            }
        }

        ReportParamFactory.setTouchingScreen(touchButton.isSelected());

        VideoParams.getInstance().captureWay = videoTriggerSource;
        PhotoParams.getInstance().captureWay = photoTriggerSource;
        photoTriggerSource = "";
        videoTriggerSource = "";
        // The photo id joins the user id and the current millis, as in 42_123456.
        ReportParamFactory.setPhotoId(DeviceInfo.getUserId() + "_" + System.currentTimeMillis());

        String filterId = FilterManager.getFilterIdByGroup(1);
        String filterVer = FilterManager.getFilterVersionByGroup(1);
        String smoothId = FilterManager.getFilterIdByGroup(2);
        String smoothVer = FilterManager.getFilterVersionByGroup(2);
        String reshapeId = FilterManager.getFilterIdByGroup(3);
        String reshapeVer = FilterManager.getFilterVersionByGroup(3);
        // Any exception while parsing the reshape id or loading its effect data leaves the reshape
        // params null.
        try {
            ReportParamFactory.setReshapeParams(EffectDataManager.getEffectData(Long.parseLong(reshapeId)));
        } catch (Exception e) {
            ReportParamFactory.setReshapeParams(null);
        }
        ReportParamFactory.setFilterId(filterId);
        ReportParamFactory.setFilterVer(filterVer);
        ReportParamFactory.setSmoothId(smoothId);
        ReportParamFactory.setSmoothVer(smoothVer);
        ReportParamFactory.setReshapeId(reshapeId);
        ReportParamFactory.setReshapeVer(reshapeVer);

        GridTemplate gridTemplate = GridCameraManager.getInstance().getGridStruct();
        // A grid name is reported only for a multi-cell template inside a CameraFragment;
        // otherwise it is empty.
        if (gridTemplate.isMultiCell() && this instanceof CameraFragment) {
            ReportParamFactory.setGrid(gridTemplate.getTypeName());
        } else {
            ReportParamFactory.setGrid("");
        }

        // Photos use the live direction, or 1 when there is no detector. Videos use the direction
        // stored at record start.
        if (reportType == 1) {
            ReportParamFactory.setOrientation((directionDetector == null) ? 1 : directionDetector.getDirection());
        } else {
            ReportParamFactory.setOrientation(cameraDirection);
        }
        ReportParamFactory.getPhotoParams().pictureScale = aspectRatio;
        if (gifMode)
            ReportParamFactory.getVideoParams().videoScale = "1:1";
        else
            ReportParamFactory.getVideoParams().videoScale = aspectRatio;
        ReportParamFactory.getPhotoParams().delayTake = timeLapseButton.isSelected() ? "on" : "off";
        ReportParamFactory.getVideoParams().gifEmoji = gifMode ? "1" : "0";
        ReportParamFactory.getVideoParams().duration = recordStartTime / 1000;
        ReportParamFactory.getVideoParams().isLongVideo = longVideoMode;

        // HD mode is read with default 2 and glass reduction with default 0.
        int hdPicture = AppContext.getInstance().getAccount().getSettings().getInt(171, 2);
        ReportParamFactory.getPhotoParams().hdTakeMode = String.valueOf(hdPicture);

        int glass = AppContext.getInstance().getAccount().getSettings().getInt(190, 0);
        ReportParamFactory.getPhotoParams().glassReduce = String.valueOf(glass);

        return ReportParamFactory.toJsonParams(reportType);
    }

    /**
     * Stops the controller's recording and decides what becomes of the clip. A clip with a path
     * and more than 500 ms of uptime is kept and goes to onVideoRecorded, either at once or, while
     * FFmpeg encodes, when FFmpegCompletedListener fires. A shorter clip is deleted with a tip in
     * GIF mode, ignored in long-video mode, or turned into a photo.
     */
    void finishRecording(long startTime) {
        recordStartTime = System.currentTimeMillis() - recordStartTime;
        pendingShot = false;

        String outputPath = null;
        // Read before stopping, because startRecording sets this listener only for the FFmpeg
        // recorder.
        boolean forEncoding = ffmpegCompletedListener != null;
        setFaceLocked(false);

        if (gpuImageView != null && gpuImageView.getGPUImage() != null) {
            if (gpuImageView.getGPUImage().cameraController != null) {
                // stopTorch undoes the face detector that prepareRecording may have started.
                stopTorch();

                CameraController controller = gpuImageView.getGPUImage().cameraController;
                // The file is taken before stopRecord. A failing stop is logged and leaves
                // outputPath null, which sends the clip down the short path.
                File output = controller.getRecordFile();
                try {
                    controller.stopRecord();

                    Logger.i(TAG, "stop record by stopRecord");
                    outputPath = output == null ? null : output.toString();
                    Logger.i(TAG, "record path is " + outputPath);
                } catch (Exception e) {
                    Logger.e(TAG, "stop recorder failed" + e.getMessage());
                }
            }
        }

        // In a multi-cell grid that is not yet on its last cell, the panel noted at the press is
        // closed now.
        if (GridCameraManager.getInstance().getGridStruct().isMultiCell()) {
            if (GridCameraManager.getInstance().getCurrentIndex() < GridCameraManager.getInstance().getTotalCount() - 1) {
                runPendingAction();
            }
        }

        if (lightButton.isSelected() && !isFrontCamera()) {
            setFlash(false);
        }

        // A hold of 300 ms gives 300, which is not over 500, so in normal mode that clip becomes a
        // photo.
        if (!StringUtils.isEmpty(outputPath) && SystemClock.uptimeMillis() - startTime > 500) {
            if (forEncoding) {
                View view = getView();
                if (view != null) {
                    View encodingTips = view.findViewById(R.id.tips_ffmpeg_encoding);
                    encodingTips.setVisibility(View.VISIBLE);
                }
            } else {
                onVideoRecorded(outputPath, cameraDirection,
                                frontFace, currentFilterParams(), currentFilterValue());
            }

            // Normal videos are reported and the shutter is hidden, except in a multi-cell grid,
            // where it stays for the next cell. Long videos skip all of this.
            if (!longVideoMode) {
                reportTakeVideo();
                reportVideoStatistics();
                shutterButton.reset(ShutterButton.SHUTTER_BUTTON_TYPE_NORMAL);
                if (!GridCameraManager.getInstance().getGridStruct().isMultiCell()) {
                    shutterButton.setVisibility(View.GONE);
                }
            }

            // After one kept video the recording tip is turned off and key 30 is set to 0, so
            // updateRecordTip no longer shows it.
            recordTipEnabled = false;
            AppContext.getInstance().getAccount().getSettings().setInt(30, 0);
            UsageRecorder.recordVideo(AppContext.getInstance().getAppVersion());
        } else {
            Logger.d(TAG, "record length less than one second");

            // A short GIF is deleted, the too-short tip is shown, and the shutter, tabs and bars
            // come back.
            if (isGifMode()) {
                FileUtil.deleteByPath(outputPath);
                showTooShortTipAfterRecord();
                shutterButton.setVisibility(View.VISIBLE);
                postRecordState(true, false);

                showBars();
            } else if (longVideoMode) {
                showBars();
            } else {
                if (!photoTriggerLocked) {
                    photoTriggerSource = "click_icon";
                }

                // isRecording is cleared first, because takePicture does nothing while it is set.
                isRecording = false;
                takePicture();
            }
        }
        isRecording = false;
        hasCaptured = true;
    }

    /**
     * Unlocks both trigger sources and sends the video JSON with the time since capture was
     * opened. It then restarts that clock, so the next report measures from this video.
     */
    private void reportTakeVideo() {
        videoTriggerLocked = false;
        photoTriggerLocked = false;
        JSONObject jsonObj = buildReportJson(2);
        long captureTime = System.currentTimeMillis() - captureStartTime;
        try {
            jsonObj.put("open_capture_time", captureTime);
        } catch (JSONException e) {
            Logger.d(TAG, e.toString());
            e.printStackTrace();
        }
        StatisticsManager.getInstance().reportJsonTo("take_video", jsonObj, ReportType.TOUTIAO, ReportType.FACEU);
        captureStartTime = CommonUtils.currentTimeMillis();
    }

    /**
     * Sends the flat stats map for type 2; it must follow reportTakeVideo, which filled the
     * factory.
     */
    private void reportVideoStatistics() {
        HashMap<String, String> reportMap = ReportParamFactory.toStatsMap(2);
        StatisticsManager.getInstance()
                         .reportTo("take_video", reportMap, new ReportType[]{ReportType.UM});
    }

    /**
     * Resets the record tip view, then shows the too-short tip.
     */
    private void showTooShortTipAfterRecord() {
        if (recordTipView != null) {
            recordTipView.onReset();
        }
        showTooShortTip();
    }

    /**
     * A face appearing during a recording marks that recording as interrupted.
     */
    @Override
    protected void onFaceDetected() {
        super.onFaceDetected();

        if (isRecording) {
            recordInterrupted = true;
        }
    }

    /**
     * Returns the uptime in milliseconds at start, or 0 when the fragment is hidden or the
     * recorder fails to start. With a camera controller it picks the output file and recorder and
     * starts recording. While visible it then reports statistics, hides the tabs and bars, and
     * turns the rear flash on if the light is selected.
     */
    long startRecording() {
        Logger.i(TAG, "startRecord");

        long startTime = 0;

        if (!isFragmentVisible()) {
            return startTime;
        }
        recordStartTime = System.currentTimeMillis();

        if (gpuImageView != null && gpuImageView.getGPUImage() != null) {
            if (gpuImageView.getGPUImage().cameraController != null) {
                // Counts started recordings in key 118 up to 3: a stored 2 becomes 3 and is saved,
                // while a stored 3 gives 4, which is not saved.
                int videoRecordTime = AppContext.getInstance().getAccount().getSettings()
                                                .getInt(118, 0);

                videoRecordTime += 1;
                if (videoRecordTime <= 3) {
                    AppContext.getInstance().getAccount().getSettings()
                              .setInt(118, videoRecordTime);
                }

                isRecording = true;
                prepareRecording();
                recordInterrupted = false;

                File output;
                // Normal videos go to the grid cache; GIF and long videos go to the volatile
                // cache.
                if (!gifMode && !longVideoMode) {
                    output = FileUtil.createUniqueFile(PathConfig.gridCachePath, ".mp4");
                } else {
                    output = FileUtil.createUniqueFile(PathConfig.volatileCachePath, ".mp4");
                }

                CameraController controller = gpuImageView.getGPUImage().cameraController;
                try {
                    Point capArea = getPreviewSize(controller);
                    Point outputSize = getOutputSize(controller);
                    int imageWidth = capArea.x;
                    int imageHeight = capArea.y;
                    int viewWidth = outputSize.x;
                    int viewHeight = outputSize.y;
                    // A zero output size or frames under 10 px throw IOException. The catch below
                    // stops the recorder, unlocks controls and returns 0.
                    if (viewWidth == 0 || viewHeight == 0) {
                        throw new IOException("output size is zero");
                    }
                    if (imageWidth < 10 || imageHeight < 10) {
                        throw new IOException("image size is zero");
                    }

                    Recorder recorder;
                    // The GIF recorder needs no microphone. Every other recorder requires the
                    // RECORD_AUDIO permission; without it a MediaException opens the mic dialog.
                    if (isGifSupported() && isGifMode()) {
                        GifReporter.reportGifStartRecord(stickerIndex);
                        recorder = new GifRecorder(output, imageWidth, imageHeight,
                                controller.getRotation());
                    } else {
                        if (1 != CameraUtils.checkPermission(getContext(),
                                                "android.permission.RECORD_AUDIO")) {
                            throw new MediaException("init AudioRecord failed for not " +
                                                             "get permission");
                        }

                        // The longer side is capped at 1280 and the aspect ratio kept, so
                        // 1920x1080 becomes 1280x720 and 1080x1920 becomes 720x1280. Square frames
                        // are never scaled.
                        if (imageWidth > imageHeight && imageWidth > 1280) {
                            imageHeight = (int) (imageHeight * 1.0f / imageWidth * 1280);
                            imageWidth = 1280;
                        } else if (imageHeight > imageWidth && imageHeight > 1280) {
                            imageWidth = (int) (imageWidth * 1.0f / imageHeight * 1280);
                            imageHeight = 1280;
                        }

                        // The completion listener is registered before the FFmpeg recorder is
                        // built, so finishRecording knows to wait for the encode.
                        if (ServerDeviceInfo.recordInfo.useFFmpeg) {
                            ffmpegCompletedListener = new FFmpegCompletedListener();
                            EventPool.getInstance().addListener("FFmpegEncodeCompletedEvent", ffmpegCompletedListener);
                            recorder = new FFmpegMovieRecorder(output, getRecordFilter(controller),
                                    imageWidth, imageHeight,
                                    controller.getViewWidth(),
                                    controller.getViewHeight(),
                                    CameraManager.getInstance().getMaxFrameRate(),
                                    controller.getAudioFetcher());
                        } else {
                            // 录制 mpeg 视频
                            boolean hwCodec = (AppContext.getInstance().getConfigStorage().getInt(51,
                                                                           0) == 0) ? false : true;
                            // A nonzero config key 51 passes 1 as the last recorder argument, and
                            // zero passes 0.
                            recorder = new MovieRecorder(output,
                                                         imageWidth, imageHeight,
                                                         viewWidth, viewHeight,
                                                         getRecordFilter(controller),
                                                         CameraManager.getInstance()
                                                                      .getMaxFrameRate(),
                                                         controller.getAudioFetcher(),
                                                         false, hwCodec ? 1 : 0);
                        }
                    }
                    controller.startRecord(recorder);
                } catch (IOException e) {
                    Logger.e(TAG, "IOException on startRecord " + e.getMessage());
                    controller.stopRecord();
                    unlockControls();
                    return 0;
                } catch (MediaException e) {
                    Logger.e(TAG, "AudioUninitializedException on startRecord " + e.getMessage());
                    controller.stopRecord();
                    unlockControls();
                    showMicPermissionDialog();
                    return 0;
                }

                // Face locking stays on until finishRecording releases it.
                setFaceLocked(true);
            }
            Map<String, String> pictureType = new HashMap<String, String>();
            // Mode 0 reports normal, 2 glass and 1 small under the take_picture key.
            if (pictureMode == 0) {
                pictureType.put("take_picture", "normal");
            } else if (pictureMode == 2) {
                pictureType.put("take_picture", "glass");
            } else if (pictureMode == 1) {
                pictureType.put("take_picture", "small");
            }

            StatisticsManager.getInstance().reportTo("picture_type", pictureType, 1);

            LabeledFilter filter = gpuFilter;
            if (filter != null) {
                Map<String, String> records = new HashMap<String, String>();
                records.put(filter.getFilterParams(), String.valueOf(gpuFilter.getFilterValue()));
                StatisticsManager.getInstance().reportTo("facelevelify_level_chosed", records);
            }

            reportFilterStats(false);
            if (stickerId != -1) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("operate", "take_video");
                params.put("index", stickerIndex);
                params.put("camera", isFrontCamera() ? "front" : "back");
                StatisticsManager.getInstance()
                        .reportTo("change_face", params, 1);
            }

            if (1 == faceSwitchState) {
                StatisticsManager.getInstance().reportTo("switch_face_by_video");
            }
            postRecordState(false, false);
            hideBars();
            // The rear flash stays on during the recording; finishRecording turns it off.
            if (lightButton.isSelected() && !isFrontCamera()) {
                setFlash(true);
            }
            startTime = SystemClock.uptimeMillis();
        }
        return startTime;
    }

    /**
     * In GIF mode it only shows the too-short tip, and while recording it does nothing. Otherwise
     * the capture is posted to the main handler, which updates counters, reports statistics, grabs
     * the frame and passes it to onPhotoCaptured. Without a detector the direction and degrees
     * passed are 1 and 0.
     */
    void takePicture() {
        Logger.i(TAG, "take picture begin!");

        // pendingShot ends here in every branch.
        pendingShot = false;
        if (gifMode) {
            showTooShortTipAfterRecord();
            Logger.i(TAG, "take picture gif mode");
        } else if (isRecording) {
            Logger.i(TAG, "take picture videoRecorded");
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gpuImageView == null) {
                        Logger.i(TAG, "gpuimageview is null!");
                        return;
                    }

                    // Key 97 is set to 1, and key 117 counts photos up to 7: a stored 6 becomes 7,
                    // and a stored 7 stays 7.
                    AppContext.getInstance().getAccount().getSettings().setInt(97, 1);

                    int takePicCount = AppContext.getInstance().getAccount().getSettings()
                                                 .getInt(117, 0);
                    if (takePicCount <= 6) {
                        takePicCount += 1;
                        AppContext.getInstance().getAccount().getSettings().setInt(
                                117, takePicCount);
                    }
                    UsageRecorder.recordPicture(AppContext.getInstance().getAppVersion());

                    closeSettingPanels(false);
                    if (1 == faceSwitchState) {
                        StatisticsManager.getInstance().reportTo("switch_face_by_take_picture");
                    }
                    Map<String, String> picType = new HashMap<String, String>();
                    if (pictureMode == 0) {
                        picType.put("take_video", "normal");
                    } else if (pictureMode == 2) {
                        picType.put("take_video", "glass");
                    } else if (pictureMode == 1) {
                        picType.put("take_video", "small");
                    }

                    StatisticsManager.getInstance().reportTo("picture_type", picType, 1);
                    reportFilterStats(true);
                    if (stickerId != -1) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("operate", "take_pic");
                        params.put("index", stickerIndex);
                        params.put("camera", isFrontCamera() ? "front" : "back");
                        StatisticsManager.getInstance().reportTo("change_face", params, 1);
                    }

                    LabeledFilter filter = gpuFilter;
                    if (filter != null) {
                        Map<String, String> records = new HashMap<String, String>();
                        records.put(filter.getFilterParams(), String.valueOf(gpuFilter.getFilterValue()));
                        StatisticsManager.getInstance().reportTo(
                                "facelevelify_level_chosed", records);
                    }
                    long start = System.currentTimeMillis();
                    try {
                        Logger.i(TAG, "take picture processing!");
                        boolean fastCapture = isFastCaptureSupported();
                        Bitmap bmp;
                        try {
                            // An OutOfMemoryError on the first capture triggers a garbage
                            // collection and one retry; a second error is not caught here.
                            SnapshotHelper.prepare(gpuImageView);
                            bmp = gpuImageView.capturePicture(fastCapture);
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            bmp = gpuImageView.capturePicture(fastCapture);
                        }
                        long saveTime = System.currentTimeMillis() - start;
                        // Kept for reportTakePicture, which sends it as save_time.
                        BaseCameraFragment.this.saveTime = System.currentTimeMillis() - start;
                        DirectionDetector detector = directionDetector;
                        onPhotoCaptured(bmp, (detector == null) ? 1 : detector.getDirection(),
                                (detector == null) ? 0 : detector.getDegrees(),
                                currentFilterParams(), currentFilterValue());
                    } catch (InterruptedException e) {
                        Logger.e(TAG, "interruptedException on take pic", e);
                    }

                    // The report runs even when the capture was interrupted.
                    reportTakePicture();
                }
            });
        }
    }

    /**
     * Fast capture needs all five conditions: key 173 equal to 1 (default 1), key 171 equal to 1
     * (default 0), an available network, high picture quality and memory that is not low.
     */
    protected boolean isFastCaptureSupported() {
        boolean multi_thread = (AppContext.getInstance().getAccount().getSettings()
                                          .getInt(173, 1) == 1) ? true : false;
        boolean hd = (AppContext.getInstance().getAccount().getSettings()
                                .getInt(171, 0) == 1) ? true : false;

        boolean network = StringUtils.isNetworkAvailable(getActivity());
        boolean isImageQualityHigh = CameraManager.getInstance().isPictureHighQuality();
        boolean isLowMem = MemoryChecker.isLowMemory(getActivity());

        return hd && multi_thread && network && isImageQualityHigh && !isLowMem;
    }

    /**
     * Unlocks both trigger sources and sends the photo JSON with the open time clamped at 0 and
     * save_time as a string, then the flat stats map. saveTime goes back to -1. Unlike the video
     * report, the open clock is not restarted here.
     */
    void reportTakePicture() {
        photoTriggerLocked = false;
        videoTriggerLocked = false;
        JSONObject jsonObj = buildReportJson(1);
        long captureOpenTime = System.currentTimeMillis() - captureStartTime;
        try {
            jsonObj.put("open_capture_time", captureOpenTime > 0 ? captureOpenTime : 0L);
            jsonObj.put("save_time", String.valueOf(saveTime));
            saveTime = -1;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.d(TAG, e.toString());
        }
        StatisticsManager.getInstance().reportJsonTo("take_picture", jsonObj, ReportType.TOUTIAO, ReportType.FACEU);
        HashMap<String, String> reportMap = ReportParamFactory.toStatsMap(1);
        StatisticsManager.getInstance()
                         .reportTo("take_picture", reportMap, new ReportType[]{ReportType.UM});
    }

    /**
     * Keeps the screen on and resets per-visit state: no held key, panels closed and controls
     * unlocked. The base class runs after this reset. Then the bars and shutter are shown, and in
     * GIF mode the GIF tip appears again.
     */
    @Override
    protected void onFragmentVisible() {
        Logger.i(TAG, "onFragmentVisible");
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.volumeKeyHeld = false;
        this.needsReset = true;
        closeSettingPanels(false);
        unlockControls();
        super.onFragmentVisible();
        showBars();
        shutterButton.setVisibility(View.VISIBLE);

        if (isGifMode()) {
            showGifModeTip();
        }
    }

    /**
     * Returns early without an activity. Otherwise it stops the countdown and commits the filter
     * state while needsReset is set. It then hides the camera with argument 100 for a multi-cell
     * grid or 3000 otherwise, unless keepCameraOnHide spares this one hide.
     */
    @Override
    protected void onFragmentInvisible(FuFragment curShowFragment) {
        if (getActivity() == null) {
            return;
        }

        Logger.i(TAG, "onFragmentInvisible");
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (this.countdownTimer != null) {
            countdownTimer.stop();
        }
        if (this.needsReset) {
            commitFilterState();
        }

        if (!keepCameraOnHide) {
            if (GridCameraManager.getInstance().getGridStruct().isMultiCell())
                hideCamera(100);
            else
                hideCamera(3000);
        } else {
            keepCameraOnHide = false;
        }
        super.onFragmentInvisible(curShowFragment);
    }

    /**
     * Starts the controller's face detector in mode 1 when it has none. torchOn records that this
     * call started it, so stopTorch undoes only its own start.
     */
    void startTorch() {
        CameraController controller = gpuImageView.getGPUImage().getController();
        if (!controller.hasFaceDetector()) {
            controller.initFaceDetector();
            controller.setFaceDetectMode(1);
            torchOn = true;
        }
    }

    void stopTorch() {
        if (torchOn) {
            torchOn = false;
            gpuImageView.getGPUImage().getController().onUninitHook();
        }
    }

    /**
     * The running animation is cleared first, so a hide still playing does not clash with the
     * show.
     */
    void showSettingContent() {
        settingContent.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_setting_content_show);
        settingContent.setVisibility(View.VISIBLE);
        settingContent.startAnimation(animation);
    }

    /**
     * Hides the panel without changing the settings button's selection; the animated form plays
     * the hide animation on the view it has just set to gone.
     */
    void hideSettingContent(boolean needsAnim) {
        if (needsAnim) {
            settingContent.clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_setting_content_hide);
            settingContent.setVisibility(View.GONE);
            settingContent.startAnimation(animation);
        } else {
            settingContent.setVisibility(View.GONE);
        }
    }

    /**
     * Closes whichever panels are open and deselects their buttons, so later isSelected checks see
     * them closed. With needsAnim false the settings panel goes without animation, and the grid
     * panel is never animated.
     */
    void closeSettingPanels(boolean needsAnim) {
        if (settingButton.isSelected()) {
            if (needsAnim) {
                settingContent.clearAnimation();
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_setting_content_hide);
                settingContent.setVisibility(View.GONE);
                settingContent.startAnimation(animation);
                settingButton.setSelected(false);
            } else {
                settingContent.setVisibility(View.GONE);
                settingButton.setSelected(false);
            }
        }
        if (multiGridButton.isSelected()) {
            multiGridLayout.setVisibility(View.GONE);
            multiGridButton.setSelected(false);
        }
    }

    /**
     * Starts the 3-second countdown on a new timer with a 1000 ms period, locking controls first.
     * It refuses while locked or recording, which also blocks a second countdown.
     */
    void startDelayedCapture() {
        if (isControlsLocked || isRecording) {
            return;
        }

        StatisticsManager.getInstance().reportTo("take_picture_delay");
        countdownSeconds = 3;

        closeSettingPanels(true);
        lockControls();
        countdownTimer = new CountdownTimer(Looper.getMainLooper(), countdownListener);
        countdownTimer.start(0, 1000);
    }

    /**
     * Blocks gestures and the settings and light buttons until unlockControls.
     */
    protected void lockControls() {
        disableGesture();
        settingButton.setClickable(false);
        lightButton.setClickable(false);
        this.isControlsLocked = true;
    }

    /**
     * Undoes lockControls and also clears every shot flag: recording, held key, countdown number
     * and timer. It shows and resets the shutter too, so any failed or cancelled shot can end
     * here.
     */
    protected void unlockControls() {
        enableGesture();
        this.settingButton.setClickable(true);
        this.lightButton.setClickable(true);
        this.countdownNumberText.setVisibility(View.INVISIBLE);
        this.isControlsLocked = false;
        this.isRecording = false;
        this.volumeKeyHeld = false;
        shutterButton.setVisibility(View.VISIBLE);
        shutterButton.reset(ShutterButton.SHUTTER_BUTTON_TYPE_NORMAL);
        if (countdownTimer != null) {
            countdownTimer.stop();
        }
    }

    /**
     * Below API 18 the recording tip is turned off and key 30 is stored as 0.
     */
    void disableRecordTipIfOldSdk() {
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (!supported) {
            recordTipEnabled = false;
            AppContext.getInstance().getAccount().getSettings().setInt(30, 0);
        }
    }

    /**
     * Decides from key 30 and the photo count in key 117 whether the recording tip shows. With key
     * 30 at 1, the tip shows for counts 2 to 6 and not for 0, 1 or anything above 6. The tip view
     * is inflated from its stub on first use and set up again each time it is enabled.
     */
    void updateRecordTip() {
        if (cameraRootView == null) {
            return;
        }

        boolean showRecordTrip = AppContext.getInstance().getAccount().getSettings()
                                           .getInt(30, 1) == 1 ? true : false;
        int takePicCount = AppContext.getInstance().getAccount()
                                     .getSettings().getInt(117, 0);
        if ((takePicCount > 6 && showRecordTrip)) {
            recordTipEnabled = false;
            AppContext.getInstance().getAccount().getSettings().getInt(30, 0);
        } else {
            recordTipEnabled = (!showRecordTrip || takePicCount <= 1) ? false : true;
        }
        if (recordTipEnabled) {
            if (recordTipView == null) {
                ViewStub vs = (ViewStub) cameraRootView.findViewById(R.id.vs_frag_camera_record_tip);
                vs.setLayoutResource(R.layout.vs_layout_camera_record_tip_test_a);
                recordTipView = (BaseRelativeLayout) vs.inflate();
                recordTipView.setVisibility(View.GONE);
            }
            recordTipView.onSetupViews();
        }
    }

    /**
     * Resets the tip, then drops any pending close post and the settings event listener before the
     * views go away.
     */
    @Override
    public void onDestroyView() {
        if (recordTipView != null) {
            recordTipView.onReset();
        }
        mainHandler.removeCallbacks(closeSettingsRunnable);
        EventPool.getInstance().removeListener("HideSettingContentEvent", hideSettingListener);
        super.onDestroyView();
    }

    /**
     * Request codes 1 and 3 refresh the recording tip, the mic code handles the permission dialog,
     * and 100 follows the upgrade dialog opened by a scan. The base class receives every result.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle resultBundle,
                                 Bundle autoDestroyBundle) {
        if (requestCode == 1 || requestCode == 3) {
            updateRecordTip();
        } else if (requestCode == micPermissionRequestCode) {
            // RESULT_OK opens the system permission settings. The asked flag is cleared either way
            // so the dialog can be shown again.
            if (Activity.RESULT_OK == resultCode) {
                CameraUtils.openPermissionSettings(getContext());
            }
            micPermissionAsked = false;
        } else if (requestCode == 100) {
            UpgradeChecker upgradeChecker = new UpgradeChecker();
            upgradeChecker.scheduleUpgradeFragment(mainHandler, this);
        }

        super.onFragmentResult(requestCode, resultCode, resultBundle, autoDestroyBundle);
    }

    void updateActionToolPadding() {
        int imgWidth = CommonUtils.dpToPx(58.0f);
        int layoutPadding = CommonUtils.dpToPx(10.0f);
        int screenWidth = CommonUtils.getScreenWidth();

        // Spreads four 58 dp icons evenly; with a 1080 px screen at density 3, (1080 - 60 - 696) /
        // 5 / 2 gives 32 px of padding on each side.
        int paddingHorizontal = (screenWidth - layoutPadding * 2 - imgWidth * 4) / 5 / 2;
        actionToolLayout.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
    }

    /**
     * Returns empty params when there is no filter. The field is read once into a local so both
     * calls use the same filter.
     */
    private String currentFilterParams() {
        LabeledFilter filter = gpuFilter;
        return (filter == null) ? "" : filter.getFilterParams();
    }

    /**
     * Returns 0 when there is no filter; the field is read once, as in currentFilterParams.
     */
    private float currentFilterValue() {
        LabeledFilter filter = gpuFilter;
        return (filter == null) ? 0.0f : filter.getFilterValue();
    }

    public boolean isGifMode() {
        return this.gifMode;
    }

    /**
     * Throws IllegalStateException when GIF is requested but unsupported. The change callback and
     * the UI refresh run only when the value actually changes.
     */
    public void setGifMode(boolean gifMode) {
        if (!isGifSupported() && gifMode) throw new IllegalStateException("不支持gif录制");

        boolean toggle = this.gifMode != gifMode;
        this.gifMode = gifMode;

        if (toggle) {
            onGifModeChanged(this.gifMode);
            refreshGifModeUi();
        }
    }

    /**
     * GIF recording is off in the base class. While this returns false, setGifMode(true) throws
     * and refreshGifModeUi does nothing.
     */
    public boolean isGifSupported() {
        return false;
    }

    /**
     * Shows the enter or exit text, then fades it out over 1000 ms after a 2000 ms delay. Any
     * earlier fade is cancelled and the alpha reset, so repeated toggles restart the fade.
     * Entering also shows the daily GIF tip, and leaving hides the too-short tip.
     */
    private void showGifModeTip() {
        gifModeTipText.setText(gifMode ? R.string.str_gif_mode_enter : R.string.str_gif_mode_exit);
        gifModeTipText.setEnabled(gifMode);
        gifModeTipText.setTextColor(getResources()
                                            .getColor(gifMode ? R.color.black : R.color.white));
        gifModeTipText.setVisibility(View.VISIBLE);
        gifModeTipText.animate().cancel();
        gifModeTipText.setAlpha(1);
        gifModeTipText.animate()
                      .setStartDelay(2000)
                      .setDuration(1000)
                      .alpha(0).start();

        if (gifMode) { // 进入gif录制显示tip
            showDailyGifTip();
        } else {
            hideTooShortTip();
        }
    }

    /**
     * In GIF mode the delay toggle is disabled, dimmed to 0.3 and deselected, and the picture mode
     * returns to 0. Leaving GIF mode restores the toggle's selection from key 93.
     */
    private void refreshGifModeUi() {
        if (isGifSupported()) {
            showGifModeTip();

            timeLapseButton.setClickable(!gifMode);
            timeLapseText.setClickable(!gifMode);

            timeLapseButton.setEnabled(!gifMode);
            timeLapseText.setEnabled(!gifMode);

            float alpha = gifMode ? 0.3f : 1;
            timeLapseButton.setAlpha(alpha);
            timeLapseText.setAlpha(alpha);

            if (gifMode) {
                if (pictureMode != 0) {
                    pictureMode = 0;
                    refreshCameraMode();
                }

                timeLapseButton.setSelected(false);
                timeLapseText.setSelected(false);
            } else {
                boolean selected = AppContext.getInstance().getAccount().getSettings().getInt(93,
                                                                     0) == 1;
                timeLapseButton.setSelected(selected);
                timeLapseText.setSelected(selected);
            }
        }
    }

    /**
     * Hook for subclasses, called only when the GIF mode actually changes.
     */
    public void onGifModeChanged(boolean gifMode) {}

    /**
     * Reports the click and closes the panels before switching; it throws like setGifMode when GIF
     * is unsupported.
     */
    public void setGifModeFromUi(boolean gifModeFromUi) {
        GifReporter.reportGifClick(gifModeFromUi);
        closeSettingPanels(false);
        this.setGifMode(gifModeFromUi);
    }

    boolean gridMode;

    protected void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    public boolean isGridCamera() {
        return gridMode;
    }

    /**
     * Frame size given to the recorder; subclasses may override it. startRecording rejects either
     * side under 10.
     */
    public Point getPreviewSize(CameraController controller) {
        return new Point(controller.getFrameWidth(), controller.getFrameHeight());
    }

    /**
     * Output size given to the MP4 recorder; startRecording rejects a zero width or height.
     */
    public Point getOutputSize(CameraController controller) {
        return new Point(controller.getViewWidth(), controller.getViewHeight());
    }

    public Rotation getRecordFilter(CameraController controller) {
        return controller.getRotation();
    }

    /**
     * Publishes a ThreeTabVisibleEvent only while the fragment is visible; postRecordStateNow
     * publishes it in every case.
     */
    public void postRecordState(boolean beShow, boolean needsAnim) {
        if (isFragmentVisible()) {
            ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
            event.visible = beShow;
            event.animated = needsAnim;
            EventPool.getInstance().publish(event);
        }
    }

    public void postRecordStateNow(boolean beShow, boolean needsAnim) {
        ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
        event.visible = beShow;
        event.animated = needsAnim;
        EventPool.getInstance().publish(event);
    }

    /**
     * Touch focus is skipped while touch-to-shoot is on.
     */
    @Override
    boolean shouldSkipFocus() {
        return touchButton != null && touchButton.isSelected();
    }

    /**
     * Opens the mic-permission dialog at most once until its result resets micPermissionAsked.
     */
    protected void showMicPermissionDialog() {
        if (!micPermissionAsked) {
            AlertDialogParams dialogParams = new AlertDialogParams();
            dialogParams.setTitle(getString(R.string.str_mic_permission_closed));
            dialogParams.setContent(getString(R.string.str_open_mic_perm_request));
            dialogParams.setPositiveText(getString(R.string.str_open_mic_perm));
            dialogParams.setNegativeText(getString(R.string.str_cancel));
            dialogParams.setNeedAnimation(false);
            startFragmentForResult(micPermissionRequestCode, dialogParams);
            micPermissionAsked = true;
        }
    }

    /**
     * Moves the shutter down by 45 dp and scales it to 0.625 over 300 ms with a white ring.
     * shutterLowered lets closeOverlays and commitFilterState raise it again later.
     */
    protected void lowerShutter() {
        shutterLowered = true;
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(shutterButton, "translationY", 0f,
                                                              CommonUtils.dpToPx(45.0f));
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(shutterButton, "scale", 1f, 0.625f);
        shutterButton.setRingWhiteLocked();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(translateAnim, scaleAnim);
        set.setDuration(300);
        set.start();
    }

    /**
     * Exact reverse of lowerShutter: 45 dp back to 0 and scale back to 1, with the ring colour
     * reset.
     */
    protected void raiseShutter() {
        shutterLowered = false;
        shutterRaised = true;
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(shutterButton, "translationY",
                                                              CommonUtils.dpToPx(45.0f), 0f);
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(shutterButton, "scale", 0.625f, 1f);
        shutterButton.resetRingColor();
        AnimatorSet set = new AnimatorSet();
        set.playTogether(translateAnim, scaleAnim);
        set.setDuration(300);
        set.start();
    }

    /**
     * Closes at most one panel noted at the shutter press, the effect panel before the filter bar,
     * and clears its flag so it runs only once.
     */
    protected void runPendingAction() {
        if (pendingFirstAction) {
            releaseEffects();
            pendingFirstAction = false;
        } else if (pendingSecondAction) {
            dismissFilterBar();
            pendingSecondAction = false;
        }
    }

    protected void clearPendingActions() {
        pendingFirstAction = false;
        pendingSecondAction = false;
    }

    /**
     * An open filter bar closes the settings panels before the base class handles the change.
     */
    @Override
    public void onEffectsStateChanged() {
        if (isFilterBarShowing()) {
            closeSettingPanels(true);
        }
        super.onEffectsStateChanged();
    }

    @Override
    public void onBarVisibilityChanged(boolean shown) {

    }

    /**
     * Tells the effect bar whether its panel is open and lays out the base containers. It then
     * hides the bars again while recording, so they stay hidden after the layout.
     */
    @Override
    protected void layoutBottomContainers() {
        if (effectBar.isEffectPanelOpen()) {
            effectBar.onEffectPanelOpened();
        } else {
            effectBar.onEffectPanelClosed();
        }
        super.layoutBottomContainers();
        if (isRecording) {
            hideBars();
        }
    }

    /**
     * A face-level change closes the panels before the base class handles it.
     */
    @Override
    public void onFaceLevelChanged(int nowFaceLevel) {
        closeSettingPanels(true);
        super.onFaceLevelChanged(nowFaceLevel);
    }

    /**
     * Updates the angle readout on the main thread and stores the angle for the save click; -1
     * shows the unreadable-angle text instead of the number.
     */
    class PhoneAngleListener implements DirectionDetector.AngleListener {
        @Override
        public void onAngleChanged(final int phoneAngle) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    phoneDirectionText.setText(String.format(Locale.CHINA,
                                                             phoneAngle == -1 ? "角度不可识别，请反馈" : "手机旋转角度：%d",
                                                             phoneAngle));
                    BaseCameraFragment.this.phoneAngle = phoneAngle;
                }
            });
        }
    }

    /**
     * Delivers the FFmpeg video when its encode completes: it hides the encoding tip, calls
     * onVideoRecorded with the direction stored at record start, then removes itself and nulls the
     * field, so it fires once.
     */
    class FFmpegCompletedListener extends EventListener {
        @Override
        public boolean onEvent(BaseEvent event) {
            FFmpegEncodeCompletedEvent completedEvent = (FFmpegEncodeCompletedEvent) event;

            View mainView = getView();
            if (mainView != null) {
                View encodingTip = mainView.findViewById(R.id.tips_ffmpeg_encoding);
                encodingTip.setVisibility(View.INVISIBLE);
            }

            onVideoRecorded(completedEvent.outputPath, cameraDirection, frontFace, currentFilterParams(), currentFilterValue());

            EventPool.getInstance().removeListener("FFmpegEncodeCompletedEvent", ffmpegCompletedListener);
            ffmpegCompletedListener = null;

            return true;
        }
    }

    /**
     * Shows the tip at full alpha, then fades it over 500 ms after a 1000 ms delay and sets it to
     * gone at the end. The old listener is removed before cancelling, so an earlier fade cannot
     * hide the tip that is being shown again.
     */
    private void showTooShortTip() {
        setTipsBottomMargin(isBarShowing());

        gifTooShortText.setVisibility(View.VISIBLE);
        gifTooShortText.animate().setListener(null).cancel();
        gifTooShortText.setAlpha(1);
        gifTooShortText.animate()
                       .alpha(0)
                       .setDuration(500)
                       .setStartDelay(1000)
                       .setListener(new Animator.AnimatorListener() {
                           @Override
                           public void onAnimationStart(Animator animator) {
                           }

                           @Override
                           public void onAnimationEnd(Animator animator) {
                               hideTooShortTip();
                           }

                           @Override
                           public void onAnimationCancel(Animator animator) {
                           }

                           @Override
                           public void onAnimationRepeat(Animator animator) {
                           }
                       }).start();
    }

    /**
     * Uses the larger bottom margin when the effect bar is showing, so the tip sits above it.
     */
    private void setTipsBottomMargin(boolean isBarShowing) {
        if (gifTooShortText != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gifTooShortText.getLayoutParams();
            if (isBarShowing) {
                layoutParams.bottomMargin = (int) getContext().getResources().getDimension(R.dimen.record_tips_margin_bottom_on_effect_show);
            } else {
                layoutParams.bottomMargin = (int) getContext().getResources().getDimension(R.dimen.record_tips_margin_bottom);
            }
            gifTooShortText.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows the tip at most once per day: config key 46 holds the time it was last shown, and 0 or
     * a time from an earlier day shows it again.
     */
    private void showDailyGifTip() {
        long showTime = AppContext.getInstance().getConfigStorage().getLong(46, 0);
        if (showTime == 0 || !StringUtils.isToday(showTime)) {
            if (recordTipView != null) {
                recordTipView.onReset();
            }

            showTooShortTip();
            AppContext.getInstance().getConfigStorage().setLong(46, System.currentTimeMillis());
        }
    }

    private void hideTooShortTip() {
        if (gifTooShortText != null) {
            gifTooShortText.setVisibility(View.GONE);
        }
    }

    /**
     * Called by startRecording before the recorder is built. It resets the tip, closes the panels
     * without animation, starts the face detector and hides the too-short tip.
     */
    private void prepareRecording() {
        if (recordTipView != null) {
            recordTipView.onReset();
        }

        closeSettingPanels(false);
        startTorch();
        hideTooShortTip();
    }

    /**
     * A left swipe closes an open settings panel. Otherwise, when swiping is enabled and no
     * recording runs, it stops filter tracking, sets key 197 to 1 and reports the slide.
     */
    @Override
    protected void onGestureSwipeLeft() {
        super.onGestureSwipeLeft();
        if (settingButton.isSelected()) {
            closeSettingPanels(false);
        } else if (slideSwitchEnabled && !isRecording) {
            stopFilterTracking();
            AppContext.getInstance().getAccount().getSettings().setInt(197, 1);
            StatisticsManager.getInstance().reportTo("switch_filter_with_slide",
                                      ReportType.TOUTIAO,
                                      ReportType.FACEU);
        }
    }

    /**
     * Same as the left swipe, except that a swipe to the right starts filter tracking.
     */
    @Override
    protected void onGestureSwipeRight() {
        super.onGestureSwipeRight();
        if (settingButton.isSelected()) {
            closeSettingPanels(false);
        } else if (slideSwitchEnabled && !isRecording) {
            startFilterTracking();
            AppContext.getInstance().getAccount().getSettings().setInt(197, 1);
            StatisticsManager.getInstance().reportTo("switch_filter_with_slide",
                                     ReportType.TOUTIAO,
                                     ReportType.FACEU);
        }
    }

    /**
     * Receives each kept video with the orientation and degrees from record start and the filter
     * params and value at finish.
     */
    protected abstract void onVideoRecorded(String videoPath, int videoOrientation, int frontFace,
                                            String videoFilterParamsJson, float filterValue);

    /**
     * Receives each captured photo with the live direction and degrees, or 1 and 0 without a
     * detector, and the current filter params and value.
     */
    protected abstract void onPhotoCaptured(Bitmap photo, int captureDirection, int captureDegrees,
                                            String photoFilterParamsJson, float filterValue);
}
