/*
 * Runs the video-call screen on top of the camera-filter base class. It starts the call engine
 * once the camera is ready and handles call-engine callbacks on the main thread. It lays out one
 * full-screen focused video plus small floating tiles for the other members. Per-member layouts
 * live in videoViewInfos and their overlay views in videoViews; refreshVideoViews recomputes
 * sizes, moves the overlays and passes the layouts to the VoipFilter renderer, and most UI changes
 * schedule it 300 ms later. Frames reach the recorder through frameCallback, which also reads back
 * the GL frame for screenshots; these are composited with a capture of the view tree and saved on
 * an I/O thread. Event-pool listeners added in onContentCreated are removed in onDestroyView,
 * which also stops a running engine and releases the sound pool.
 */
package com.lemon.faceu.voip;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.camera.CameraFilterBase;
import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.events.EffectUseEvent;
import com.lemon.faceu.common.events.FilterUseEvent;
import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.recorder.Recorder;
import com.lemon.faceu.common.recorder.RecorderHolder;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VoipMsgInfo;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.common.voipfilter.VoipFilter;
import com.lemon.faceu.common.voipfilter.VoipFilter.UserLayout;
import com.lemon.faceu.effect.ChooseEffectFragment;
import com.lemon.faceu.openglfilter.compose.PcmAudioSource;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.plugin.camera.misc.PreviewParams;
import com.lemon.faceu.plugin.camera.util.CameraUtils;
import com.lemon.faceu.screenshot.ScreenShotShareActivity;
import com.lemon.faceu.screenshot.ScreenshotSettings;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.voip.interaction.VoipCallback;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceu.voip.interaction2.DetectTipLayout;
import com.lemon.faceu.voip.interaction2.InteractionAdapter;
import com.lemon.faceuoversea.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Camera preview, effect and filter bars, gesture routing and mainHandler are inherited from
 * CameraFilterBase; this class overrides their hooks to reshape the screen for a call.
 */
public class VoipVideoFragment extends CameraFilterBase {

    private static final String TAG = "VoipVideoFragment";

    /**
     * Created lazily by the first showInteractionBar and null until then, so readers such as
     * getCurrentLevel, onKeyDown and onGestureTouch dereference it only when interactionBarShown
     * is true.
     */
    ChooseEffectFragment interactionBarFragment;
    boolean interactionBarShown;
    Recorder videoRecorder;
    /**
     * Set only by dealEnterRoomFinish on a successful result; it gates re-enabling recorder video
     * in onCameraReady, disabling it in onCameraClosed, and restoring buttons in pauseEffects.
     */
    boolean enterRoomSuccess;
    RelativeLayout videoRootContainer;
    List<String> memberIds = new ArrayList<>();
    /**
     * Key into videoViewInfos of the member drawn full screen. "self" is the key for the local
     * camera; refreshMembersTask moves focus to a newly added member, and tapping a tile moves
     * focus to that tile's tag.
     */
    String focusUid = "self";
    RelativeLayout floatViewContainer;
    RelativeLayout statusContainer;
    TextView nameTextView;
    TextView statusTextView;
    TextView acceptTextView;
    ProgressBar loadingProgress;

    TextView micTipView;
    View interactionMsgContainer;
    RecyclerView interactionRecyclerView;
    InteractionAdapter interactionAdapter;
    LinearLayoutManager linearLayoutManager;
    View screenshotWhiteShare;
    View screenshotPrompt;

    /**
     * Starts true and flips on each microphone button press; it is mirrored into the button's
     * selected state and the recorder's audio flag, and reported as the "silent" statistic.
     */
    boolean microphoneOn = true;

    boolean isSender;
    boolean bottomBarHidden = false;

    boolean paused = false;
    /**
     * Written by the call callbacks: onMemberJoin sets 3, onRemoteHangup 4, onCallFailed 1,
     * onCallError 6, and a failed or unattached room entry 7; it stays 0 until one of them runs.
     * The status panel hides only at 3, buttons use the large layout only at 0, and statistics
     * treat any value of 3 or more as in-call.
     */
    int callState;
    /**
     * Baseline for networkStateListener; seeded from NetworkUtils in onContentCreated so the first
     * change event can be compared against it.
     */
    int networkType;
    RelativeLayout bottomToolBar;
    EffectsButton finishButton;
    EffectsButton cameraReverseButton;
    EffectsButton microphoneButton;
    EffectsButton interactionButton;
    EffectsButton cutScreenButton;

    /**
     * Set on the UI side by the screenshot button and consumed by the next
     * frameCallback.drawFrame, which reads the frame and clears it, so one press yields at most
     * one capture.
     */
    boolean pendingScreenshot;
    /**
     * Counts prompts shown by this fragment instance; showScreenshotPrompt stops after two.
     */
    int screenshotPromptCount = 0;
    /**
     * Absolute paths of every JPEG saved by saveScreenshot, in save order; handed to the share
     * activity by createScreenShotShareIntent.
     */
    ArrayList<String> screenshotPaths = new ArrayList<>();
    SoundPool soundPool;
    int screenshotSoundId;

    /**
     * Rendered frame size, set only by frameCallback.onSizeChanged once a recorder exists; both
     * stay 0 before that and size the screenshot readback buffer.
     */
    private int frameWidth, frameHeight;
    /**
     * Request code for the microphone-permission dialog; onFragmentResult matches it to open the
     * settings page.
     */
    private final int audioRequestCode = 0x100;

    @Override
    protected PreviewParams getScreenMode() {
        // Picks the full VoIP preview parameters when the device flag check passes and the
        // low-phone variant otherwise.
        return CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext()) ? PreviewParams.VoIP : PreviewParams.VoIPForLowPhone;
    }

    /**
     * Overlay filter that draws every member's video; it is created in frameCallback.onSessionEnd,
     * so until then refreshVideoViews and the tile click handler return early.
     */
    VoipFilter videoRenderer;

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        super.onContentCreated(contentView, savedInstanceState);

        floatViewContainer = (RelativeLayout) getRootView().findViewById(R.id.rl_activity_float_view_container);
        videoRootContainer = (RelativeLayout) getRootView().findViewById(R.id.fragment_voip_video_root_container);

        interactionMsgContainer = getRootView().findViewById(R.id.interaction_msg_container);
        interactionRecyclerView = (RecyclerView) getRootView().findViewById(R.id.interaction_recylist);
        linearLayoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps the newest interaction entries at the bottom, next to the
        // tile above which the list is positioned.
        linearLayoutManager.setStackFromEnd(true);
        interactionRecyclerView.setLayoutManager(linearLayoutManager);
        interactionAdapter = new InteractionAdapter();
        // Lets a failed interaction item be resent through interactionItemListener.
        interactionAdapter.setRetryListener(interactionItemListener);
        interactionRecyclerView.setAdapter(interactionAdapter);

        bottomToolBar = (RelativeLayout) getRootView().findViewById(R.id.rl_tool_btn);
        cameraReverseButton = (EffectsButton) getRootView().findViewById(R.id.btn_camera_reverse);
        finishButton = (EffectsButton) getRootView().findViewById(R.id.btn_voip_finish);
        microphoneButton = (EffectsButton) getRootView().findViewById(R.id.btn_microphone);
        interactionButton = (EffectsButton) getRootView().findViewById(R.id.btn_interaction);
        cutScreenButton = (EffectsButton) getRootView().findViewById(R.id.btn_cut_screen);
        nameTextView = (TextView) getRootView().findViewById(R.id.tv_fragment_voip_video_name);
        acceptTextView = (TextView) getRootView().findViewById(R.id.tv_fragment_voip_video_accept);
        statusTextView = (TextView) getRootView().findViewById(R.id.tv_fragment_voip_video_status);
        loadingProgress = (ProgressBar) getRootView().findViewById(R.id.pb_fragment_voip_video_loading);
        micTipView = (TextView) getRootView().findViewById(R.id.tv_micro_phone_itp);

        // Syncs the button with microphoneOn's initial true value before any press.
        microphoneButton.setSelected(microphoneOn);

        cameraReverseButton.setOnClickEffectButtonListener(cameraSwitchListener);
        finishButton.setOnClickEffectButtonListener(hangupListener);
        microphoneButton.setOnClickEffectButtonListener(microphoneListener);
        interactionButton.setOnClickEffectButtonListener(interactionListener);
        cutScreenButton.setOnClickEffectButtonListener(screenshotListener);

        hideSwitchButton();

        // Records the current network type so networkStateListener reports only real transitions.
        networkType = NetworkUtils.getNetworkState(getActivity());
        // Both phone-call events share one listener that ends the call; every addListener here
        // needs a matching removeListener in onDestroyView.
        EventPool.getInstance().addListener("PhoneCallEvent", phoneCallListener);
        EventPool.getInstance().addListener("PhoneOutgoingCallEvent", phoneCallListener);
        EventPool.getInstance().addListener("EffectUseEvent", effectUseListener);
        EventPool.getInstance().addListener("FilterUseEvent", filterUseListener);
        EventPool.getInstance().addListener("NetworkStateChangeEvent", networkStateListener);

        // One simultaneous stream is enough because only the screenshot shutter sound is played.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 1);
        screenshotSoundId = soundPool.load(getContext(), R.raw.screenshot, 1);
        screenshotWhiteShare = getRootView().findViewById(R.id.screenshot_white_share);
        screenshotPrompt = getRootView().findViewById(R.id.screen_shot_promp);

        // Callbacks from the engine are routed through voipListener; registerVoipListener sets the
        // same listener again and starts the engine.
        VoipLogic.getInstance().setStatusListener(voipListener);

        // Passes true, the same value videoViewClickListener passes when focus is on a remote
        // member.
        onNoFaceChanged(true);
    }

    @Override
    protected void onCameraOpening() {
        super.onCameraOpening();
        // Keeps the screen awake for the call; onFragmentInvisible clears the same flag.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data, Bundle extras) {
        // A positive answer to the permission dialog opened by checkAudioPermission leads to the
        // system permission settings.
        if (requestCode == audioRequestCode && Activity.RESULT_OK == resultCode) {
            CameraUtils.openPermissionSettings(getContext());
        }
        super.onFragmentResult(requestCode, resultCode, data, extras);
    }

    /**
     * Probes the microphone by opening a PcmAudioSource and releasing it at once, after writing a
     * config value and flushing it. A MediaException goes through checkAudioPermission, which can
     * show the permission dialog; an IOException is only logged. It runs at the end of every
     * onCameraReady.
     */
    protected void testAudioRecord() {
        try {
            AppContext.getInstance().getConfigStorage().setInt(7, 1);
            AppContext.getInstance().getConfigStorage().flush();

            PcmAudioSource pcmAudioSource = new PcmAudioSource(16000, 3);
            pcmAudioSource.start();
            pcmAudioSource.release();
        } catch (IOException e) {
            Logger.e(TAG, "audio test exception " + e.getMessage());
        } catch (MediaException e) {
            // onCameraReady has already set audioPermissionChecked, so this call can show the
            // dialog unless it was already requested.
            checkAudioPermission();
            Logger.e(TAG, "audio test exception :" + e.getMessage());
        }
    }

    @Override
    protected void onFragmentInvisible(FuFragment prevFragment) {
        super.onFragmentInvisible(prevFragment);

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Undoes the keep-screen-on flag set in onCameraOpening.
        hideCamera(300);
    }

    @Override
    public void onStop() {
        // Paired with onStart: the engine-disable request is made when the fragment starts and the
        // enable request when it stops.
        VoipLogic.getInstance().requestEngineEnable();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        VoipLogic.getInstance().requestEngineDisable();
    }

    /**
     * Receives the flag from voipListener.onMuteChanged as the room-entry result. A missing
     * GPUImageView or a false result sets state 7 and shows the status panel. On success it shows
     * the buttons, takes the shared recorder, starts feeding frames and queues a member refresh.
     * videoRecorder must be assigned before startRecord, because drawFrame returns null while it
     * is null.
     */
    public void dealEnterRoomFinish(boolean result) {
        Logger.d(TAG, "dealEnterRoomFinish success: " + result);
        if (gpuImageView == null) {
            Logger.e(TAG, "GPUImageView is null, maybe is stopped");
            callState = 7;
            updateStatusVisibility();
            return;
        }

        if (!result) {
            callState = 7;
            updateStatusVisibility();
            return;
        }

        showBottomButtons();

        // Assigned only here; onCameraReady, onCameraClosed, onDestroyView and the frame callback
        // all depend on it being set.
        videoRecorder = RecorderHolder.getRecorder();
        enterRoomSuccess = true;
        // From here on, rendered frames, size changes and session ends arrive at frameCallback.
        gpuImageView.getGPUImage().cameraController.startRecord(frameCallback);
        // Posted rather than run inline so the member list is read after the current main-thread
        // message finishes.
        mainHandler.post(refreshMembersTask);
    }

    public void onMemberJoin(String UId, String level) {
        Logger.d(TAG, "dealMemberJoin");
        // Every join rebuilds the member tiles; refreshMembersTask adds only ids it has not seen.
        mainHandler.post(refreshMembersTask);

        callState = 3;
        updateStatusVisibility();
    }

    public void onRemoteHangup(String UId, List<String> memberList) {
        callState = 4;
        updateStatusVisibility();
        // The three-second delay leaves the hang-up status on screen before the activity closes;
        // the null check covers a fragment that was detached meanwhile.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }, 3000);
    }

    public void onCallFailed(String msg, String UId, int callType) {
        callState = 1;
        updateStatusVisibility();
    }

    public void onPeerMessage(String UId, String message) {

    }

    public void onCallError(String reason) {
        callState = 6;
        updateStatusVisibility();
    }

    /**
     * Posts to the main handler so it can be called from any thread. While paused the panel is
     * always hidden; otherwise it is hidden only at state 3 and shown for every other state,
     * including the initial 0.
     */
    public void updateStatusVisibility() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    statusContainer.setVisibility(View.GONE);
                } else {
                    statusContainer.setVisibility(callState == 3 ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Clears paused, recomputes the status panel, then refreshes the video layout 300 ms later,
     * the same deferred refresh used by the other bar-changing paths.
     */
    @Override
    public void stopEffects() {
        super.stopEffects();

        paused = false;
        updateStatusVisibility();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshVideoViews();
            }
        }, 300);
    }

    /**
     * Does not call the base implementation; it restores the finish, interaction and screenshot
     * buttons only after a successful room entry.
     */
    @Override
    public void pauseEffects() {
        if (enterRoomSuccess) {
            finishButton.setVisibility(View.VISIBLE);
            interactionButton.setVisibility(View.VISIBLE);
            cutScreenButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets paused, which hides the status panel, and hides the call buttons and the effect and
     * filter badges. pauseEffects or interactionBarListener.onHideStart bring these back.
     */
    @Override
    public void resumeEffects() {
        super.resumeEffects();

        paused = true;
        updateStatusVisibility();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshVideoViews();
            }
        }, 300);

        finishButton.setVisibility(View.GONE);
        interactionButton.setVisibility(View.GONE);
        cutScreenButton.setVisibility(View.GONE);

        if (effectIcon != null) {
            effectIcon.setVisibility(View.GONE);
        }
        if (filterIcon != null) {
            filterIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBarVisibilityChanged(boolean visible) {
        super.onBarVisibilityChanged(visible);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshVideoViews();
            }
        }, 300);
    }

    /**
     * Runs in a fixed order: sizes are computed first, the overlay views are placed from those
     * sizes, and the renderer then receives the root size, all layouts and the focus key. Before
     * the first onSessionEnd there is no renderer and nothing happens.
     */
    void refreshVideoViews() {
        if (videoRenderer == null) {
            return;
        }

        calcVideoViewPosAndSize();
        updateVideoViewLayout();
        videoRenderer.updateLayouts(getRootView().getWidth(), getRootView().getHeight(), videoViewInfos, focusUid);
    }

    /**
     * The focused member's overlay is stretched to the root but hidden and made unclickable. Every
     * other member gets an overlay 7 dp larger than its tile on each side that switches focus when
     * tapped. Overlays are created on first use and tagged with the member key, which the click
     * handler reads back.
     */
    void updateVideoViewLayout() {
        for (Map.Entry<String, UserLayout> entry : videoViewInfos.entrySet()) {
            if (entry.getKey().equals(focusUid)) {
                DetectTipLayout layout = videoViews.get(entry.getKey());
                if (layout != null) {
                    layout.setLayoutParams(new RelativeLayout.LayoutParams(getRootView().getWidth(), getRootView().getHeight()));
                    layout.setOnClickListener(null);
                    layout.setShadowVisible(false);
                    layout.setVisibility(View.GONE);
                }
            } else {
                UserLayout userLayout = entry.getValue();

                int margin = CommonUtils.dpToPx(7);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
                // Worked example at density 3: margin 21 px, so a 324×576 tile at (42, 1155) gets
                // a 366×618 overlay at (21, 1134).
                layoutParams.width = userLayout.drawWidth + margin * 2;
                layoutParams.height = userLayout.drawHeight + margin * 2;
                layoutParams.leftMargin = userLayout.x - margin;
                layoutParams.topMargin = userLayout.y - margin;

                DetectTipLayout detectTipLayout = videoViews.get(entry.getKey());
                if (detectTipLayout == null) {
                    detectTipLayout = new DetectTipLayout(getActivity());
                    detectTipLayout.setTag(entry.getKey());
                    videoViews.put(entry.getKey(), detectTipLayout);
                    floatViewContainer.addView(detectTipLayout, layoutParams);
                } else {
                    detectTipLayout.setLayoutParams(layoutParams);
                }

                detectTipLayout.setVisibility(View.VISIBLE);
                detectTipLayout.setOnClickListener(videoViewClickListener);
                detectTipLayout.setShadowVisible(true);

                // The local tile uses the small detect-tip size, unlike the full-screen overlay
                // created in onCameraReady with resizeDetectTip(true).
                if (entry.getKey().equals("self")) {
                    detectTipLayout.resizeDetectTip(false);
                    detectTipLayout.addDetectTipView();
                }

                // Places the interaction list 9 dp above the tile's top edge: with a 1920 px root,
                // y 1155 and density 3, bottomMargin is 1920 − 1155 + 27 = 792. With several
                // non-focused members, the last one visited sets it.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) interactionMsgContainer.getLayoutParams();
                params.bottomMargin = getRootView().getHeight() - userLayout.y + CommonUtils.dpToPx(9);
                interactionMsgContainer.setLayoutParams(params);
            }
        }
    }

    /**
     * The focused member fills the root view. Each other member becomes a tile 30% of the root
     * width, with height from its aspect ratio, 14 dp from the left and bottomMargin above the
     * bottom. Example: root 1080×1920, density 3, level 0, toolbar shown → bottomMargin 189, width
     * 324, a 720×1280 layout gets height 324·1280/720 = 576, x 42, y 1920 − 189 − 576 = 1155.
     */
    void calcVideoViewPosAndSize() {
        for (Map.Entry<String, UserLayout> entry : videoViewInfos.entrySet()) {
            UserLayout layout = entry.getValue();
            if (entry.getKey().equals(focusUid)) {
                layout.drawWidth = getRootView().getWidth();
                layout.drawHeight = getRootView().getHeight();
                layout.y = 0;
                layout.x = 0;
            } else {
                int level = getCurrentLevel();
                // 63 dp leaves room for the visible toolbar and 13 dp is used once it is hidden.
                int bottomMargin = bottomBarHidden ? CommonUtils.dpToPx(13) : CommonUtils.dpToPx(63);
                int leftMargin = CommonUtils.dpToPx(14);
                // A non-zero level, such as the interaction bar's height from getCurrentLevel,
                // replaces the margin with that height plus the 14 dp side margin.
                bottomMargin = level == 0 ? bottomMargin : level + leftMargin;
                layout.drawWidth = (int) (getRootView().getWidth() * 0.3f);
                // A 90° or 270° rotation swaps the source aspect ratio; integer arithmetic
                // truncates the resulting height.
                if (Rotation.ROTATION_270 == layout.rotation || Rotation.ROTATION_90 == layout.rotation) {
                    layout.drawHeight = layout.drawWidth * layout.width / layout.height;
                } else {
                    layout.drawHeight = layout.drawWidth * layout.height / layout.width;
                }
                layout.x = leftMargin;
                layout.y = getRootView().getHeight() - bottomMargin - layout.drawHeight;

                if (layout.y + layout.drawHeight + bottomMargin > getRootView().getHeight()) {
                    layout.y = getRootView().getHeight() - bottomMargin - layout.drawHeight;
                }
            }
            Logger.i(TAG, "calcVideoViewPosAndSize vw: %d, vh: %d, px: %d, py: %d", layout.drawWidth, layout.drawHeight, layout.x, layout.y);
        }
    }


    @Override
    protected void refreshEffect() {
        super.refreshEffect();

        if (gpuImageView != null && gpuImageView.getGPUImage() != null) {
            // Limits the preview size given to GPUImage to at most 480 wide and 868 high, whatever
            // the camera reports.
            gpuImageView.getGPUImage().setPreviewSize(Math.min(CameraManager.getInstance().getPreviewWidth(), 480),
                    Math.min(CameraManager.getInstance().getPreviewHeight(), 868));
        }
    }

    @Override
    protected void popSelf() {
        // Finishing the host activity comes first, so leaving this fragment also closes the call
        // screen.
        if (getActivity() != null) {
            getActivity().finish();
        }
        super.popSelf();
    }

    @Override
    protected int getCurrentLevel() {
        // When the base class reports no level and the interaction bar is open, the bar's bottom
        // height is used, which lifts the tiles above it in calcVideoViewPosAndSize.
        int level = super.getCurrentLevel();
        return level == 0 && interactionBarShown ? interactionBarFragment.getBottomHeight() : level;
    }

    @Override
    protected void onCameraSwitched() {
    }

    @Override
    protected void unregisterCloseEvent() {
        // Marks the renderer released when close events are unregistered; the renderer is
        // recreated in onSessionEnd.
        super.unregisterCloseEvent();
        if (videoRenderer != null) {
            videoRenderer.markReleased();
        }
    }

    @Override
    protected void onCameraClosed() {
        // Nothing to do before a recorder exists; after room entry the recorder's video is turned
        // off while the camera is closed, and onCameraReady turns it back on.
        if (videoRecorder == null) {
            return;
        }
        if (enterRoomSuccess) {
            videoRecorder.setVideoEnabled(false);
        }
    }

    @Override
    protected boolean shouldOpenCamera() {
        return false;
    }

    /**
     * Starts the engine once, guarded by audioPermissionChecked, which also arms
     * checkAudioPermission. It creates the local "self" layout and overlay only once, re-attaches
     * recording when the camera reopens after room entry, and finally runs the microphone probe.
     */
    @Override
    protected void onCameraReady() {
        super.onCameraReady();

        if (!audioPermissionChecked) {
            audioPermissionChecked = true;
            VoipLogic.getInstance().startVoipAsync();
        }

        // The local layout takes the root's size as its source aspect, so its tile keeps the
        // screen's proportions; its full-screen overlay and its entry in videoViews are added
        // together, which onFaceLockChanged relies on.
        if (!videoViewInfos.containsKey("self")) {
            UserLayout selfLayout = new UserLayout();
            selfLayout.width = getRootView().getWidth();
            selfLayout.height = getRootView().getHeight();
            videoViewInfos.put("self", selfLayout);

            DetectTipLayout detectTipLayout = new DetectTipLayout(getRootView().getContext());
            detectTipLayout.setTag("self");
            detectTipLayout.addDetectTipView();
            detectTipLayout.resizeDetectTip(true);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getRootView().getWidth(), getRootView().getHeight());
            floatViewContainer.addView(detectTipLayout, layoutParams);

            videoViews.put("self", detectTipLayout);
        }

        // Restores what onCameraClosed disabled and re-attaches frameCallback to the controller.
        if (videoRecorder != null && enterRoomSuccess) {
            videoRecorder.setVideoEnabled(true);
            gpuImageView.getGPUImage().cameraController.startRecord(frameCallback);
        }

        testAudioRecord();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_voip_video;
    }

    @Override
    protected void onGestureStart() {
        // do nothing
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // A key press collapses the interaction bar's content before the base class handles it.
        if (interactionBarShown) {
            interactionBarFragment.hideBottomContent();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean onGestureTouch(MotionEvent e) {
        // Any gesture touch collapses the interaction bar's content first, then defers to the
        // base.
        if (interactionBarShown) {
            interactionBarFragment.hideBottomContent();
        }
        return super.onGestureTouch(e);
    }

    /**
     * Hides the call and effect controls and shows the child ChooseEffectFragment. The first time
     * it is built and placed with replace; later it is only shown again. interactionBarShown is
     * set before the delayed refresh, so tiles are positioned above the bar.
     */
    void showInteractionBar() {
        if (interactionBarShown) {
            return;
        }
        finishButton.setVisibility(View.GONE);
        interactionButton.setVisibility(View.GONE);
        effectButton.setVisibility(View.GONE);
        filterButton.setVisibility(View.GONE);
        effectIcon.setVisibility(View.GONE);
        filterIcon.setVisibility(View.GONE);
        cutScreenButton.setVisibility(View.GONE);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // No fragment in the container means the first show, which needs replace; otherwise the
        // existing hidden instance is shown again.
        if (getChildFragmentManager().findFragmentById(R.id.fl_interaction_bar) == null) {
            if (interactionBarFragment == null) {
                interactionBarFragment = new ChooseEffectFragment();
                interactionBarFragment.setEffectType(1);
                interactionBarFragment.enableVoipMode();
                interactionBarFragment.setCallback(interactionBarListener);
                interactionBarFragment.registerEffectUpdate(false);
            }
            ft.replace(R.id.fl_interaction_bar, interactionBarFragment);
        } else {
            ft.show(interactionBarFragment);
        }
        ft.commit();
        interactionBarFragment.showBottomContent();
        interactionBarShown = true;

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshVideoViews();
            }
        }, 300);
    }

    @Override
    protected void onGestureEnd() {
        super.onGestureEnd();
        // Collapses the bar's content after the base class ends the gesture.
        if (interactionBarShown) {
            interactionBarFragment.hideBottomContent();
        }
    }

    /**
     * Returns early when the bar was never created or is already hidden. The flag is cleared
     * before hiding, so the delayed refresh computes tile positions without the bar height.
     */
    void hideInteractionBar() {
        if (interactionBarFragment == null || !interactionBarShown) {
            return;
        }

        interactionBarShown = false;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.hide(interactionBarFragment);
        ft.commit();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshVideoViews();
            }
        }, 300);
    }

    /**
     * Sets the listener and starts the engine directly, outside onCameraReady's one-time guard.
     */
    public void registerVoipListener() {
        VoipLogic.getInstance().setStatusListener(voipListener);
        VoipLogic.getInstance().startVoipAsync();
    }

    public void showBottomButtons() {
        // Leaves the buttons alone while the effect panel or filter bar is open, so they do not
        // overlap it.
        if (effectBar.isEffectPanelOpen() || filterBar.isFilterBarShown()) {
            return;
        }

        cameraReverseButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);
        microphoneButton.setVisibility(View.VISIBLE);
        interactionButton.setVisibility(View.VISIBLE);
        cutScreenButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void layoutBottomContainers() {
        // Large corner buttons are used only while callState is still 0; any callback-set state
        // switches to the small layout.
        if (callState == 0) {
            layoutButtonsLarge();
        } else {
            layoutButtonsSmall();
        }
    }

    @Override
    protected void layoutFullScreen() {
        // The same params object is given to the filter and effect containers, so both fill the
        // parent with no margins; the effect badge then sits 4 dp from the corner.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) filterContainer.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.bottomMargin = 0;
        params.leftMargin = 0;
        params.rightMargin = 0;
        filterContainer.setLayoutParams(params);
        effectContainer.setLayoutParams(params);
        effectContainer.requestLayout();
        effectButton.setBackgroundResource(R.drawable.voip_sticker);
        if (effectBar != null) {
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) effectIcon.getLayoutParams();
            iconParams.rightMargin = iconParams.topMargin = CommonUtils.dpToPx(4);
            effectIcon.setLayoutParams(iconParams);
        }
    }

    /**
     * Places 63 dp effect and filter buttons in the bottom-left and bottom-right corners, 11 dp
     * from the side and 30 dp from the bottom, with badges inset 12 dp and 10 dp. It is skipped
     * while a panel is open.
     */
    protected void layoutButtonsLarge() {
        if (effectBar.isEffectPanelOpen() || filterBar.isFilterBarShown()) {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(63), CommonUtils.dpToPx(63));
        layoutParams.leftMargin = CommonUtils.dpToPx(11);
        layoutParams.bottomMargin = CommonUtils.dpToPx(30);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        effectContainer.setLayoutParams(layoutParams);
        effectButton.setBackgroundResource(R.drawable.voip_sticker_big);

        layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(63), CommonUtils.dpToPx(63));
        layoutParams.rightMargin = CommonUtils.dpToPx(11);
        layoutParams.bottomMargin = CommonUtils.dpToPx(30);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        filterContainer.setLayoutParams(layoutParams);
        filterButton.setBackgroundResource(R.drawable.voip_facial_big);

        layoutParams = (RelativeLayout.LayoutParams) filterIcon.getLayoutParams();
        layoutParams.rightMargin = CommonUtils.dpToPx(12);
        layoutParams.topMargin = CommonUtils.dpToPx(12);
        filterIcon.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) effectIcon.getLayoutParams();
        layoutParams.rightMargin = CommonUtils.dpToPx(10);
        layoutParams.topMargin = CommonUtils.dpToPx(10);
        effectIcon.setLayoutParams(layoutParams);
    }

    /**
     * Places 38 dp buttons along the bottom at 13 dp: effect 14 dp from the left, filter to the
     * right of the switch-face button. It is skipped while a panel is open.
     */
    protected void layoutButtonsSmall() {
        if (effectBar.isEffectPanelOpen() || filterBar.isFilterBarShown()) {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(38), CommonUtils.dpToPx(38));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.bottomMargin = CommonUtils.dpToPx(13);
        layoutParams.leftMargin = CommonUtils.dpToPx(14);
        effectContainer.setLayoutParams(layoutParams);
        effectButton.setBackgroundResource(R.drawable.voip_sticker);

        layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(38), CommonUtils.dpToPx(38));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.btn_switch_face);
        layoutParams.bottomMargin = CommonUtils.dpToPx(13);
        // The doubled plus signs are unary and change nothing: 14 + 21 + 38 = 73 dp, i.e. 219 px
        // at density 3.
        layoutParams.leftMargin = CommonUtils.dpToPx(14)
                + +CommonUtils.dpToPx(21)
                + +CommonUtils.dpToPx(38);

        filterContainer.setLayoutParams(layoutParams);
        filterButton.setBackgroundResource(R.drawable.voip_facial);

        layoutParams = (RelativeLayout.LayoutParams) filterIcon.getLayoutParams();
        layoutParams.rightMargin = CommonUtils.dpToPx(4);
        layoutParams.topMargin = CommonUtils.dpToPx(4);
        filterIcon.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) effectIcon.getLayoutParams();
        layoutParams.rightMargin = CommonUtils.dpToPx(4);
        layoutParams.topMargin = CommonUtils.dpToPx(4);
        effectIcon.setLayoutParams(layoutParams);
    }

    /**
     * The base result is ignored. Touches are not consumed while the interaction bar is open, in
     * the top or bottom 50 dp strips, for a sender at state 0 or 1, or for a receiver at state 0.
     * Any other touch toggles the bottom toolbar with a 250 ms fade, reports it and returns true.
     */
    @Override
    protected boolean isTouchConsumed(MotionEvent event) {
        super.isTouchConsumed(event);

        if (interactionBarShown) {
            return false;
        }
        if (event.getY() < CommonUtils.dpToPx(50)) {
            return false;
        } else if (event.getY() > CommonUtils.getScreenHeight() - CommonUtils.dpToPx(50)) {
            return false;
        }

        if (isSender && (callState == 0 || callState == 1)) {
            Logger.i(TAG, "return:%d", callState);
            return false;
        } else if (!isSender && callState == 0) {
            Logger.i(TAG, "return:%d", callState);
            return false;
        }

        // Also feeds calcVideoViewPosAndSize, which uses 13 dp instead of 63 dp above the bottom
        // while hidden.
        bottomBarHidden = !bottomBarHidden;
        if (bottomBarHidden) {
            Animation animationFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
            // When hiding, tiles are re-laid out only after the fade ends, via bottomAnimListener;
            // when showing, the refresh below runs immediately.
            animationFadeOut.setAnimationListener(bottomAnimListener);
            animationFadeOut.setDuration(250);
            bottomToolBar.setVisibility(View.GONE);
            bottomToolBar.startAnimation(animationFadeOut);
            setBarsVisible(false, true);
        } else {
            Animation animationFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
            animationFadeIn.setDuration(250);
            bottomToolBar.setVisibility(View.VISIBLE);
            bottomToolBar.startAnimation(animationFadeIn);
            setBarsVisible(true, true);

            refreshVideoViews();
        }

        Map<String, String> arg = new HashMap<>();
        arg.put("show", String.valueOf(!bottomBarHidden));
        StatisticsManager.peekInstance().reportTo("voip_com_bottom_btn", arg, 1, new ReportType[0]);
        return true;
    }

    @Override
    protected void onFilterToggled(boolean open) {
        super.onFilterToggled(open);

        // Opening the filter bar shows the local detect tip; closing leaves it as it is.
        if (open) {
            onFaceLockChanged(true);
        }
    }

    @Override
    protected void onFaceDetected() {
        super.onFaceDetected();
        // A detected face hides the local detect tip.
        onFaceLockChanged(false);
    }

    /**
     * Only the "self" entry is touched; its overlay exists because onCameraReady adds the layout
     * and the view together.
     */
    public void onFaceLockChanged(boolean lock) {
        for (Map.Entry<String, UserLayout> entry : videoViewInfos.entrySet()) {
            if (entry.getKey().equals("self")) {
                videoViews.get(entry.getKey()).setDetectTipVisible(lock);
            }
        }

    }

    @Override
    protected boolean isTouchFocusEnabled() {
        return false;
    }

    @Override
    public void onDestroyView() {
        // Undoes onContentCreated: removes all five listener registrations, detaches the adapter's
        // retry listener, stops a running engine, releases the sound pool and prepares the shared
        // recorder.
        super.onDestroyView();

        EventPool.getInstance().removeListener("PhoneCallEvent", phoneCallListener);
        EventPool.getInstance().removeListener("PhoneOutgoingCallEvent", phoneCallListener);
        EventPool.getInstance().removeListener("EffectUseEvent", effectUseListener);
        EventPool.getInstance().removeListener("FilterUseEvent", filterUseListener);
        EventPool.getInstance().removeListener("NetworkStateChangeEvent", networkStateListener);
        if (interactionAdapter != null) {
            interactionAdapter.clearRetryListener();
        }

        if (VoipLogic.getInstance().isRunning()) {
            VoipLogic.getInstance().requestStop();
        }

        if (soundPool != null) {
            // Nulled after release so a second call skips it.
            soundPool.release();
            soundPool = null;
        }

        if (videoRecorder != null) {
            videoRecorder.prepare();
        }
    }

    /**
     * Sent after each room-entry callback. It reports the effect name or "null", each filter
     * parameter as an id-to-value pair, the mute state and camera side, under a sender or receiver
     * event name chosen by isSender.
     */
    void reportCommunicatingParams() {
        Map<String, String> arg = new HashMap<>();
        arg.put("effect", StringUtils.isEmpty(getEffectName()) ? "null" : getEffectName());

        Map<Integer, Integer> filter = getFilterParamMap();
        if (null != filter) {
            for (Map.Entry<Integer, Integer> entry : filter.entrySet()) {
                arg.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }

        arg.put("silent", microphoneOn ? "false" : "true");
        arg.put("camera", isFrontCamera() ? "front" : "back");

        if (isSender) {
            StatisticsManager.peekInstance().reportTo("voip_sender_communicating_params", arg, 1, new ReportType[0]);
        } else {
            StatisticsManager.peekInstance().reportTo("voip_receiver_wp_communicating_params", arg, 1, new ReportType[0]);
        }
    }

    /**
     * Runs on an I/O thread. It fills an ARGB_8888 bitmap from the RGBA readback (4 bytes per
     * pixel in both), flips and scales it to the capture's size, draws the view capture on top,
     * and saves a timestamped JPEG. It returns false without saving when there is no capture, and
     * records the path and adds it to the media store only after a successful save.
     */
    boolean saveScreenshot(ByteBuffer pixel, int width, int height, Bitmap layers) {
        Bitmap fbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer data = ByteBuffer.wrap(pixel.array());
        fbBitmap.copyPixelsFromBuffer(data);

        if (layers == null) {
            return false;
        }

        int screenWidth = layers.getWidth();
        int screenHeight = layers.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);
        // GL readback rows start at the bottom of the frame, so the frame is flipped vertically
        // before the UI layer is drawn over it.
        canvas.drawBitmap(flipBitmap(fbBitmap, screenWidth, screenHeight), 0, 0, null);
        canvas.drawBitmap(layers, 0, 0, null);

        String fileName = FileUtil.createTimestampFileName() + ".jpg";
        File fileDir = new File(FileUtil.getSaveDir(false));

        File targetFile = new File(fileDir, fileName);
        boolean saved = BitmapUtil.saveAsJpegFile(resultBitmap, targetFile);
        if (saved) {
            screenshotPaths.add(targetFile.getAbsolutePath());
            FileUtil.scanFileToMediaStore(getContext(), targetFile.getAbsolutePath());
        }
        return saved;
    }

    /**
     * Scales the source to the target size with a negative vertical factor. Example: 720×1280 to
     * 1080×1920 gives factors 1.5 and −1.5, so the 1080×1920 result is upside down relative to its
     * source. The source bitmap is recycled, so callers must not use it afterwards.
     */
    private Bitmap flipBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight) {

        if (srcBitmap == null) {
            return null;
        }

        Bitmap result = null;
        int srcHeight = srcBitmap.getHeight();
        int srcWidth = srcBitmap.getWidth();

        Matrix matrix = new Matrix();
        matrix.postScale(dstWidth / (float) srcWidth, -dstHeight / (float) srcHeight);
        result = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth, srcHeight, matrix, false);
        if (!srcBitmap.isRecycled()) {
            srcBitmap.recycle();
        }
        return result;
    }

    /**
     * Saves on the RxJava I/O scheduler and handles the result on the main thread. A success shows
     * a one-time tip on the first-ever screenshot and turns off the screenshot prompt for later
     * calls; a failure is only logged.
     */
    void processScreenshot(final ByteBuffer pixel, final int width, final int height,
                           final Bitmap layers) {
        io.reactivex.Observable.just(true).map(new io.reactivex.functions.Function<Boolean, Boolean>() {
            @Override
            public Boolean apply(Boolean status) throws Exception {
                return saveScreenshot(pixel, width, height, layers);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<Boolean>() {
            @Override
            public void accept(Boolean status) throws Exception {
                if (status) {
                    if (ScreenshotSettings.isFirstScreenshot(getContext())) {
                        showTipsRes(R.string.str_screenshot_success);
                        ScreenshotSettings.setFirstScreenshot(getContext(), false);
                    }
                    ScreenshotSettings.setShowPrompt(getContext(), false);
                } else {
                    Logger.e(TAG, "screenshot failed!");
                }
            }
        });
    }

    Intent createScreenShotShareIntent() {
        // Returns null when sharing is disabled or nothing was saved, so callers must check before
        // starting it.
        if (!hasScreenshots()) {
            return null;
        }
        Intent intent = new Intent(getContext(), ScreenShotShareActivity.class);
        intent.putStringArrayListExtra("EXTRA_SRCEENSHOTS_FILES", screenshotPaths);
        return intent;
    }

    boolean hasScreenshots() {
        if (!ScreenshotSettings.isShareEnabled(getContext())) {
            return false;
        }

        return screenshotPaths.size() != 0;
    }

    /**
     * Shows the prompt at most twice per fragment, only while the setting allows it, the prompt is
     * not already visible and the toolbar is shown; each showing hides itself after five seconds.
     */
    void showScreenshotPrompt() {
        if (screenshotPromptCount >= 2) {
            return;
        }
        if (!ScreenshotSettings.shouldShowPrompt(getContext())) {
            return;
        }
        if (screenshotPrompt.getVisibility() == View.VISIBLE) {
            return;
        }
        if (bottomBarHidden) {
            return;
        }

        screenshotPromptCount++;
        screenshotPrompt.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                screenshotPrompt.setVisibility(View.GONE);
            }
        }, 5000);
    }

    void showMicTip() {
        // Cancelling the pending hide first means repeated presses restart the three-second window
        // instead of hiding early.
        mainHandler.removeCallbacks(hideMicTipTask);
        micTipView.clearAnimation();
        micTipView.setVisibility(View.VISIBLE);

        String micStatusStr = microphoneOn ? getActivity().getString(R.string.str_video_micro_phone_tip_on)
                : getActivity().getString(R.string.str_video_micro_phone_tip_off);
        micTipView.setText(micStatusStr);
        mainHandler.postDelayed(hideMicTipTask, 3000);
    }


    /**
     * Fades the tip out over 300 ms; the null check covers a run after the view is gone.
     */
    Runnable hideMicTipTask = new Runnable() {
        @Override
        public void run() {
            if (micTipView != null) {
                Animation animationFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
                animationFadeOut.setDuration(300);
                micTipView.setVisibility(View.GONE);
                micTipView.clearAnimation();
                micTipView.startAnimation(animationFadeOut);
            }
        }
    };

    @Override
    protected void onConnected() {
        // Connection events re-run the permission check; onDisconnected resets
        // audioPermissionRequested so the dialog can appear again after reconnecting.
        checkAudioPermission();
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        audioPermissionRequested = false;
    }

    boolean audioPermissionRequested;
    boolean audioPermissionChecked;

    /**
     * Shows the permission dialog only when it has not been requested since the last disconnect,
     * onCameraReady has run, and the permission check returns a value other than 1. The result
     * comes back to onFragmentResult under audioRequestCode.
     */
    private void checkAudioPermission() {
        if (!audioPermissionRequested && audioPermissionChecked && 1 != CameraUtils.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
            AlertDialogParams params = new AlertDialogParams();
            params.setTitle("麦克风权限未开启");
            params.setContent("开启Faceu麦克风权限就可以录制视频啦～");
            params.setPositiveText("开启");
            params.setNegativeText(getString(R.string.str_cancel));
            params.setNeedAnimation(false);
            startFragmentForResult(audioRequestCode, params);

            audioPermissionRequested = true;
        }
    }

    EventListener phoneCallListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent baseEvent) {
            // Incoming and outgoing phone calls both stop the engine and close the call screen.
            VoipLogic.getInstance().requestStop();
            getActivity().finish();
            return false;
        }
    };

    Runnable finishActivityTask = new Runnable() {
        @Override
        public void run() {
            getActivity().finish();
        }
    };

    /**
     * Reports effect use under an event chosen by call state and role: any state of 3 or more,
     * including 4, 6 and 7, uses the in-call names; otherwise sender or receiver names are used.
     * An effect id of 0 picks the download event, any other id the review event. Non-matching
     * events return true; a report returns false.
     */
    EventListener effectUseListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            EffectUseEvent effectUseEvent = null;
            if ("EffectUseEvent".equals(event.getId())) {
                effectUseEvent = (EffectUseEvent) event;
            }
            if (effectUseEvent == null) {
                return true;
            }

            int id = effectUseEvent.effectId;
            String name = effectUseEvent.effectPath;

            String iEventID;
            if (callState >= 3) {
                if (id == 0) {
                    iEventID = "voip_com_download_effect";
                } else {
                    iEventID = "voip_com_review_effect";
                }
            } else {
                if (isSender) {
                    if (id == 0) {
                        iEventID = "voip_sender_wp_download_effect";
                    } else {
                        iEventID = "voip_sender_wp_review_effect";
                    }
                } else {
                    if (id == 0) {
                        iEventID = "voip_receiver_wp_download_effect";
                    } else {
                        iEventID = "voip_receiver_wp_review_effect";
                    }
                }
            }

            if (StringUtils.isEmpty(iEventID)) {
                return true;
            }
            // An empty effect path is reported as the literal "null".
            if (StringUtils.isEmpty(name)) {
                name = "null";
            }

            Map<String, String> arg = new HashMap<>();
            arg.put("name", name);
            StatisticsManager.peekInstance().reportTo(iEventID, arg, 1, new ReportType[0]);
            return false;
        }
    };

    /**
     * Same event choice as effectUseListener but without the id split; an empty filter path falls
     * back to the filter id as the reported name.
     */
    EventListener filterUseListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            FilterUseEvent filterUseEvent = null;
            if ("FilterUseEvent".equals(event.getId())) {
                filterUseEvent = (FilterUseEvent) event;
            }
            if (filterUseEvent == null) {
                return true;
            }

            int id = filterUseEvent.filterId;
            String name = filterUseEvent.filterPath;

            String iEventID;
            if (callState >= 3) {
                iEventID = "voip_com_review_filter";
            } else {
                if (isSender) {
                    iEventID = "voip_sender_wp_review_filter";
                } else {
                    iEventID = "voip_receiver_wp_review_filter";
                }
            }

            if (StringUtils.isEmpty(iEventID)) {
                return true;
            }
            if (StringUtils.isEmpty(name)) {
                name = String.valueOf(id);
            }

            Map<String, String> arg = new HashMap<>();
            arg.put("name", name);
            StatisticsManager.peekInstance().reportTo(iEventID, arg, 1, new ReportType[0]);
            return false;
        }
    };

    /**
     * Ignores repeats of the current state. Outside states 1 and 4 it shows a tip for a change
     * from 2 or 0 to 1 and another for 1 or 0 to 2, then returns false. In states 1 and 4 it
     * records the new state silently and returns true.
     */
    EventListener networkStateListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            int state = ((NetworkStateChangeEvent) event).state;
            if (networkType != state) {
                if (callState != 1 && callState != 4) {
                    if ((networkType == 2 || networkType == 0) && state == 1) {
                        showTips(getString(R.string.str_wifi_to_mobile_network), 0xff1cdcad, 2000, 0);
                    }
                    if ((networkType == 1 || networkType == 0) && state == 2) {
                        showTips(getString(R.string.str_mobile_network_to_wifi), 0xff1cdcad, 2000, 0);
                    }
                    // State 0 is not stored, so the last non-zero type stays the baseline: from 2,
                    // events 1, 0, 2 show a tip for 1, nothing for 0, then a tip for 2.
                    if (state != 0) {
                        networkType = state;
                    }
                    return false;
                } else {
                    networkType = state;
                }
            }
            return true;
        }
    };

    /**
     * Focuses the tapped tile's member, tells the renderer and re-lays out the tiles. It sets the
     * no-face state whenever the focus is not "self". The report's "self" argument is "true" when
     * the new focus is another member and is sent only for account sex 1 or 2.
     */
    View.OnClickListener videoViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoRenderer == null) {
                return;
            }

            focusUid = (String) v.getTag();
            videoRenderer.switchUid(focusUid);
            refreshVideoViews();
            onNoFaceChanged(!focusUid.equals("self"));

            if (gpuImageView == null) {
                return;
            }
            Map<String, String> arg = new HashMap<>();
            if (!focusUid.equals("self")) {
                arg.put("self", "true");
            } else {
                arg.put("self", "false");
            }
            if (AppContext.getInstance().getAccount().getSex() == 1) {
                StatisticsManager.peekInstance().reportTo("voip_com_male_window_switch", arg, 1, new ReportType[0]);
            } else if (AppContext.getInstance().getAccount().getSex() == 2) {
                StatisticsManager.peekInstance().reportTo("voip_com_female_window_switch", arg, 1, new ReportType[0]);
            }
        }
    };

    /**
     * Each engine callback is posted to the main handler, so the engine may call from any thread.
     * onMuteChanged drives room entry and the parameter report, onCallStarted a member join, and
     * onFriendsUpdated a remote hang-up. onCallEnded goes to onPeerMessage and onMessageSent to
     * onCallError.
     */
    VoipCallback voipListener = new VoipCallback() {
        @Override
        public void onMuteChanged(final boolean muted) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dealEnterRoomFinish(muted);
                    reportCommunicatingParams();
                }
            });
        }

        @Override
        public void onCallStarted(final String UId, final String level) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onMemberJoin(UId, level);
                }
            });
        }

        @Override
        public void onFriendsUpdated(final String UId, final List<String> memberList) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onRemoteHangup(UId, memberList);
                }
            });
        }

        @Override
        public void onCallFailed(final String msg, final String UId, final int retCode) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VoipVideoFragment.this.onCallFailed(msg, UId, retCode);
                }
            });
        }

        @Override
        public void onCallEnded(final String reason, final String UId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPeerMessage(reason, UId);
                }
            });
        }

        @Override
        public void onMessageSent(final String msg) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCallError(msg);
                }
            });
        }

        @Override
        public void onDurationUpdate(final long duration) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A real duration (not −1) can raise the screenshot prompt only while the
                    // local video is in focus.
                    if (focusUid.equals("self") && duration != -1) {
                        showScreenshotPrompt();
                    }
                    setCallDuration(duration);
                }
            });
        }

        @Override
        public void onVoipEvent(final VoipCallInfo callInfo) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Scrolls to the end only when the adapter reports a change, keeping the
                    // newest entry visible; an interaction at status 3 while a remote member is
                    // focused can raise the screenshot prompt.
                    if (interactionAdapter.updateItemStatus(callInfo)) {
                        linearLayoutManager.scrollToPosition(interactionAdapter.getItemCount());
                    }
                    if (!focusUid.equals("self") && callInfo.callStatus == 3) {
                        showScreenshotPrompt();
                    }
                }
            });
        }

        @Override
        public void onSessionInfoLoaded(MsgInfo msgInfo, VoipMsgInfo voipMsgInfo) {

        }
    };

    EffectsButton.EffectsButtonListener cameraSwitchListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // Switching requires an attached GPUImageView; the report records the side after
            // switching.
            if (gpuImageView != null) {
                switchCamera();

                Map<String, String> arg = new HashMap<>();
                arg.put("front", String.valueOf(isFrontCamera()));
                StatisticsManager.peekInstance().reportTo("voip_com_camera_switch_status", arg, 1, new ReportType[0]);
            }
        }
    };

    EffectsButton.EffectsButtonListener hangupListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // Stops the engine before closing the activity, then records the hang-up click.
            VoipLogic.getInstance().requestStop();
            getActivity().finish();

            StatisticsManager.peekInstance().reportTo("voip_com_clk_hangup");
        }
    };

    EffectsButton.EffectsButtonListener microphoneListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // Toggles the recorder's audio as well as the button, so this relies on videoRecorder
            // having been assigned by dealEnterRoomFinish.
            microphoneOn = !microphoneOn;
            videoRecorder.setAudioEnabled(microphoneOn);
            microphoneButton.setSelected(microphoneOn);

            showMicTip();

            Map<String, String> arg = new HashMap<>();
            arg.put("open", String.valueOf(microphoneOn));
            StatisticsManager.peekInstance().reportTo("voip_com_microphone_status", arg, 1, new ReportType[0]);
        }
    };

    EffectsButton.EffectsButtonListener interactionListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            if (interactionBarShown) {
                hideInteractionBar();
            } else {
                showInteractionBar();
            }
        }
    };

    EffectsButton.EffectsButtonListener screenshotListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // The capture itself happens on the next rendered frame; the white overlay fades from
            // opaque to clear over 500 ms, and the shutter sound plays once at full volume.
            screenshotPrompt.setVisibility(View.GONE);
            pendingScreenshot = true;

            screenshotWhiteShare.setVisibility(View.VISIBLE);
            screenshotWhiteShare.setAlpha(1.0f);
            screenshotWhiteShare.animate().alpha(0.0f).setDuration(500).start();
            soundPool.play(screenshotSoundId, 1, 1, 0, 0, 1);
        }
    };

    /**
     * Adds a default 720×1280, unrotated layout for each joined user not yet known, skipping the
     * account's own uid because the local camera is keyed "self". Entries are only added here. If
     * any were added, focus moves to the last one added before the tiles are refreshed.
     */
    Runnable refreshMembersTask = new Runnable() {
        @Override
        public void run() {
            int oldSize = videoViewInfos.size();
            String newId = null;

            String selfUId = AppContext.getInstance().getAccount().getUid();
            for (String uid : VoipLogic.getInstance().getJoinedUsers()) {
                if (!videoViewInfos.containsKey(uid) && !selfUId.equals(uid)) {
                    UserLayout layout = new UserLayout();
                    layout.width = 720;
                    layout.height = 1280;
                    layout.rotation = Rotation.NORMAL;
                    videoViewInfos.put(uid, layout);
                    newId = uid;
                }
            }

            // Both conditions are true only when this run added a member, so existing focus is
            // kept otherwise.
            if (oldSize != videoViewInfos.size() && !StringUtils.isEmpty(newId)) {
                // if new user entered, focus him
                focusUid = newId;
            }

            refreshVideoViews();
        }
    };

    InteractionAdapter.OnRetryListener interactionItemListener = new InteractionAdapter.OnRetryListener() {
        // Only an item in status 6 is resent: its status becomes 8, it goes back to the engine,
        // and the whole list is redrawn.
        @Override
        public void onRetry(int position) {
            VoipCallInfo callInfo = interactionAdapter.getItem(position);
            if (callInfo != null && callInfo.callStatus == 6) {
                callInfo.callStatus = 8;
                VoipLogic.getInstance().sendInteraction(callInfo);
                interactionAdapter.notifyDataSetChanged();
            }
        }
    };

    ChooseEffectFragment.ChooseEffectCallback interactionBarListener = new ChooseEffectFragment.ChooseEffectCallback() {
        @Override
        public void onEffectChosen(int animationCategory, long effectId, String effectName, String effectPath) {
        }

        @Override
        public void onEffectSelected(int animationCategory, long effectId, String effectName) {
            // Does nothing when the effect is not in local storage. Otherwise it invites with the
            // stored version, collapses the bar, updates the effect's last-use time and reports
            // the effect name.
            InterEffectInfo info = AppContext.getInstance().getInterEffectStorage().getEffectInfo(effectId);
            if (info != null) {
                int version = info.getVersion();
                VoipLogic.getInstance().requestInvite(animationCategory, effectId, version);
                if (interactionBarShown) {
                    interactionBarFragment.hideBottomContent();
                }

                // update last effect use time
                InterEffectInfo interEffectInfo = AppContext.getInstance().getInterEffectStorage().getEffectInfo(effectId);
                interEffectInfo.setUseTime(System.currentTimeMillis());
                AppContext.getInstance().getInterEffectStorage().save(interEffectInfo);

                Map<String, String> arg = new HashMap<>();
                arg.put("name", effectName);
                StatisticsManager.peekInstance().reportTo("voip_com_send_inter_effect", arg, 1, new ReportType[0]);
            }
        }

        @Override
        public void onStickerChosen(EffectInfo effectInfo) {
        }

        @Override
        public void onContentReady() {
        }

        @Override
        public void onPageChanged() {
        }

        @Override
        public void onHideStart() {
            finishButton.setVisibility(View.VISIBLE);
            interactionButton.setVisibility(View.VISIBLE);
            effectButton.setVisibility(View.VISIBLE);
            filterButton.setVisibility(View.VISIBLE);
            cutScreenButton.setVisibility(View.VISIBLE);

            if (effectBar != null && effectBar.hasNewTip()) {
                effectIcon.setVisibility(View.VISIBLE);
            }

            if (filterBar != null && filterBar.isTipShown()) {
                filterIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onHideEnd() {
            hideInteractionBar();
        }
    };

    Animation.AnimationListener bottomAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            refreshVideoViews();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Member key ("self" or a remote uid) to tile geometry; the same map is handed to the renderer
     * in refreshVideoViews.
     */
    Map<String, UserLayout> videoViewInfos = new ConcurrentHashMap<>();
    /**
     * Member key to overlay view, filled alongside videoViewInfos by onCameraReady and
     * updateVideoViewLayout.
     */
    Map<String, DetectTipLayout> videoViews = new HashMap<>();

    /**
     * Receives rendered frames and forwards them to the recorder; a pending
     * screenshot is read back from the GL frame buffer here.
     */
    com.lemon.faceu.openglfilter.compose.Recorder frameCallback = new com.lemon.faceu.openglfilter.compose.Recorder() {
        @Override
        public Semaphore drawFrame(int textureId, long timestamp, boolean isGlThread) {
            // Without a recorder, frames are not recorded and no screenshot is taken.
            if (videoRecorder == null) {
                return null;
            }

            if (pendingScreenshot) {
                // Four bytes per RGBA pixel: a 720×1280 frame needs 3,686,400 bytes, read from the
                // framebuffer bound while this frame is drawn.
                final ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4);
                GLES20.glReadPixels(
                        0,
                        0,
                        frameWidth,
                        frameHeight,
                        GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE,
                        pixelBuffer);
                // Cleared right after the read so later frames do not capture again; the view
                // capture and saving then run from the main thread.
                pendingScreenshot = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processScreenshot(pixelBuffer, frameWidth, frameHeight,
                                BitmapUtil.captureView(videoRootContainer));
                    }
                });
            }
            return videoRecorder.acquireLock(textureId, timestamp, isGlThread);
        }

        @Override
        public void onSizeChanged(int newWidth, int newHeight) {
            // Size changes before room entry are ignored, so frameWidth and frameHeight stay 0
            // until a recorder exists.
            if (videoRecorder == null) {
                return;
            }
            frameWidth = newWidth;
            frameHeight = newHeight;
            videoRecorder.setSize(newWidth, newHeight);
        }

        @Override
        public File getOutputFile() {
            return null;
        }

        @Override
        public void start() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void onSessionEnd() {
            if (videoRecorder != null) {
                videoRecorder.resume();
            }

            if (videoRenderer != null) {
                videoRenderer.markReleased();
                videoRenderer.destroy();
            }

            videoRenderer = new VoipFilter();
            gpuImageView.getGPUImage().cameraController.postOverlayFilter(videoRenderer);
            if (videoRecorder.getStatus() == 1) {
                videoRenderer.setLoading(true);
            }
            mainHandler.post(refreshMembersTask);
        }
    };

    Recorder.RecorderListener recorderListener = new Recorder.RecorderListener() {
    };
}
