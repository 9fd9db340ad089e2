/*
 * Hosts the editing screen for one gallery video. It reads the file's size, rotation and duration,
 * sizes a preview child fragment, and lets the user crop the clip, pick filters and effects, add
 * overlays, mute sound and mix in audio. Saving and sharing both start by using a VideoGenerator
 * to render the confirmed range with the chosen filter into a temporary file. Its listener then
 * renames that file into the save folder, hands it to a composer that adds overlay, audio and
 * watermark, or passes it to the share page or the send flow. Crop values stay pending while the
 * seek bar is open and reach the export range only on confirm. Visibility callbacks stop running
 * jobs when the screen is hidden and use the saveInProgress, isShareExport and navigatingAway
 * flags to report an interrupted job on return.
 */
package com.lemon.faceu.albumimport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.lemon.faceu.camera.CameraLayoutConfig;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.ffmpeg.FfmpegComposer;
import com.lemon.faceu.common.ffmpeg.VideoMetadata;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.voipfilter.WatermarkFilter;
import com.lemon.faceu.decorate.DecorateCallback;
import com.lemon.faceu.decorate.DecorateTool;
import com.lemon.faceu.decorate.DecorateToolFragment;
import com.lemon.faceu.effect.ChooseEffectFragment;
import com.lemon.faceu.filter.FilterItem;
import com.lemon.faceu.generator.VideoGenerator;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.openglfilter.compose.GlComposer;
import com.lemon.faceu.openglfilter.compose.MediaSource;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.DefaultFilterGroup;
import com.lemon.faceu.overseas.share.ShareEntryFragment;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.service.VideoLiveWallpagerService;
import com.lemon.faceu.stats.music.MusicEntryReporter;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.uimodule.view.StatusCircleView;
import com.lemon.faceu.videosend.VideoSendProcessor;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

/**
 * Serves as the preview's player listener, the seek bar's action and seek callback, and the
 * decorate tool's listener, so the child fragments report back through the overrides below.
 */
public class VideoDecorateFragment extends BaseDecorateFragment implements VideoPreviewFragment.PlayerListener,
        VideoCutSeekBarFragment.ActionCallback, VideoCutSeekBarFragment.SeekCallback, DecorateToolFragment.DecorateToolListener {

    /**
     * Taken from the arguments or, when there are none, from the saved state; metadata probing and
     * every child fragment use it.
     */
    private String filePath;
    /**
     * Play state kept in step with the preview while the seek bar is open; onPlay flips it, and
     * onSeekEnd pauses only when it is true.
     */
    private boolean isPlaying = false;
    /**
     * A value of 90 or 270 makes loadVideoInfo swap width and height.
     */
    private int videoRotation = 0;
    /**
     * Pending clip length in seconds. Each seek-bar drag updates it, and onConfirm copies it into
     * clipDurationMs. It starts as the video length capped at 10.
     */
    private float clipDurationSec = 10.0f; //秒
    /**
     * Confirmed clip length. VideoGenerator receives it multiplied by 1000, so 10000 becomes
     * 10,000,000 microseconds.
     */
    private float clipDurationMs = 10.0f; //毫秒
    /**
     * Confirmed start, set in onConfirm from cropStartRatio times one million; 2.5 becomes
     * 2,500,000.
     */
    private float clipStartUs = 0; //时间起点 微秒
    /**
     * Whole seconds, from the probed duration divided by one million.
     */
    private float videoDurationSec;
    /**
     * Pending start from the seek bar; only onConfirm turns it into clipStartUs.
     */
    private float cropStartRatio;//裁剪起点 秒
    boolean isSilent; //是否静音
    /**
     * True while the running render was started by share, so the export listener passes the file
     * to the share flow instead of saving it.
     */
    private boolean isShareExport;
    /**
     * Set by closeMusicOverlay before it leaves for the share or send flow, so onFragmentVisible
     * reports no share failure on return.
     */
    private boolean navigatingAway;
    /**
     * True from showSeekFragment until onAnimationFinished; key handling and player-state updates
     * depend on it.
     */
    private boolean isSeekShown;
    /**
     * Set when the fragment goes invisible, so onFragmentVisible restores state only after a real
     * hide.
     */
    private boolean wasHidden;
    /**
     * True from a save click until the save ends. If the fragment is hidden first,
     * onFragmentVisible shows the failure state.
     */
    private boolean saveInProgress = false;
    /**
     * Target file of the composer export. shareResultListener reads it, and hiding the fragment
     * clears it.
     */
    private String outputPath;
    /**
     * Audio path handed over by the decorate tool. When it is not empty, the export goes through a
     * composer rather than a plain rename.
     */
    String mixAudioPath;
    private float contentRatio;
    /**
     * False when startExport already drew the watermark through the filter chain; the value is
     * passed to the share page.
     */
    private boolean needWatermark;
    /**
     * Temporary file written by VideoGenerator, later renamed, composed or shared.
     */
    private String generatedVideoPath;
    /**
     * Hold the upright video size at first; computeLayoutSize then replaces them with the
     * on-screen preview size.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Cleared when the preview ends above the bottom bar's height, which switches the buttons to
     * their dark drawables.
     */
    private boolean isLightTheme = true;
    private int phoneDirection;
    private FragmentManager fragmentManager;
    private VideoPreviewFragment videoDecorateFragment;
    private VideoCutSeekBarFragment videoSeekFragment;
    private VideoMetadata videoProbe;
    private VideoGenerator videoGenerator;
    /**
     * Composer that adds overlay, audio and watermark; it is stopped on hide and on destroy.
     */
    private MediaSource exportTask;
    private DecorateTool decorateTool;
    /**
     * Chooses where closeMusicOverlay goes after sending from the choose bar. It is read only from
     * the arguments, so without them it stays 0.
     */
    private int sendExit;

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_decorate_gallery_video;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The decorate tool owns the music panel in its container. When music is switched on, its
        // switch listener hides the bottom toolbar, tells the preview and pauses the preview. When
        // music is switched off, it rebuilds the filter and resumes the preview.
        decorateTool = new DecorateTool(getChildFragmentManager(), R.id.fl_frag_decorate_music, new DecorateTool.MusicSwitchListener() {
            @Override
            public void onMusicSwitched(boolean isSwitchOn) {
                onToolbarToggle(!isSwitchOn);
                videoDecorateFragment.onPlayerSwitch(isSwitchOn);
                if (isSwitchOn) {
                    refreshDecorateView();
                } else {
                    resetFilter();
                }
            }
        }, new DecorateCallback() {
            @Override
            public void onPicked(int type, String newRecordingPathName, String newMusicDisplayName) {
                // Only the path is kept. A non-empty path later forces the composer route and is
                // mixed into the output.
                mixAudioPath = newRecordingPathName;
            }

            @Override
            public void onDismissed() {
                // Closing the panel resets a finished capture button, so the changed content can
                // be saved again.
                onContentReset();
            }
        });

        return view;
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        // Arguments take precedence over the saved state.
        if (null != getArguments()) {
            filePath = getArguments().getString("file_path");
            sendExit = getArguments().getInt("send_exit");
        } else if (null != savedInstanceState) {
            filePath = savedInstanceState.getString("file_path");
        }

        if (null != filePath) {
            videoProbe = new VideoMetadata(filePath);
            loadVideoInfo();
            // Integer division by one million drops the fraction, so 12,500,000 gives 12. The clip
            // starts at that length capped at 10 seconds: 12 gives 10000 ms, and 7 gives 7000 ms.
            videoDurationSec = getVideoDuration()/1000000;
            clipDurationMs = (videoDurationSec > 10.0f? 10.0f : videoDurationSec) * 1000;
            clipDurationSec = clipDurationMs/1000;
        }

        // Child fragment manager shared by the preview, seek bar and decorate tool lookups.
        fragmentManager = getChildFragmentManager();
        tipButton = (EffectsButton) contentRoot.findViewById(R.id.btn_edit_video);
        tipButton.setOnClickEffectButtonListener(seekClickListener);

        bottomLeftButton.setOnClickEffectButtonListener(backClickListener);
        captureButton.setOnClickListener(saveClickListener);
        bottomRightButton.setOnClickEffectButtonListener(shareClickListener);
        musicButton.setOnClickEffectButtonListener(musicClickListener);
        // When the save animation ends, this listener may show the wallpaper guide.
        captureButton.setStautsLinstener(statusCircleListener);

        bindFilterViews();
    }

    private EffectsButton.EffectsButtonListener musicClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // Reports the music entry, then toggles the music panel.
            MusicEntryReporter.report("", MusicEntryReporter.Source.ALBUM_PIC_AND_VIDEO);
            closeMusicOverlayInternal();
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            // After a successful save, the button acts as a tick that leaves the screen. The trace
            // enter and exit calls are paired on both paths.
            if (captureButton != null && captureButton.isSucceeded()) {
                getActivity().onBackPressed();
                reportClick("tick");
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            reportClick("save");
            AlbumImportManager.reportAction("1206_album_import_import_video", "");
            // Set before the render starts, so an interruption can be reported on return.
            saveInProgress = true;
            startExport(false);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Stops any earlier generator and the music, builds the current filter group and renders the
     * confirmed range into a new temp file; the generator's listener decides what follows. Share
     * shows a progress tip. Save switches the capture button to processing and locks the filter,
     * effect and crop buttons.
     */
    private void startExport(boolean isShare) {
        this.isShareExport = isShare;
        if (null != videoGenerator) {
            videoGenerator.stop();
            videoGenerator = null;
        }
        decorateTool.stopMusic();
        // A null result leaves basicFilter null and the index at 0.
        BaseDecorateFragment.FilterResult filterResult = buildFilterGroup(currentEffectId, currentEffectType);
        GpuFilter basicFilter = null;
        int filterIndex = 0;
        if (null != filterResult) {
            basicFilter = filterResult.filterGroup;
            filterIndex = filterResult.filterCode;
        }

        generatedVideoPath = buildTempPath();
        // With no overlay and no mixed audio, the temp file can become the final file, so the
        // watermark is drawn in here. Otherwise later steps receive it, through needWatermark or
        // as a composer argument.
        if(composeBitmap(null) == null && StringUtils.isEmpty(mixAudioPath)) {
            String watermark = AppContext.getInstance().getAccount().getSettings().getString(80, "default");
            WatermarkFilter watermarkFilter = new WatermarkFilter(watermark, phoneDirection);
            if (null == basicFilter) {
                basicFilter = new DefaultFilterGroup();
            }
            basicFilter.addFilter(watermarkFilter);
            needWatermark = false;
        } else {
            needWatermark = true;
        }
        // Start and length go in as microseconds; a 6000 ms clip becomes 6,000,000.
        videoGenerator = new VideoGenerator(filePath, basicFilter, filterIndex, stickerName,
                (int)clipStartUs, (int)clipDurationMs * 1000, -1, -1, generatedVideoPath, isSilent);
        videoGenerator.setListener(exportListener);
        videoGenerator.start();
        // Pauses the preview while the generator runs.
        refreshDecorateView();
        if (isShare) {
            showTips(getString(R.string.str_video_generating), -1);
        } else {
            if (captureButton != null) {
                captureButton.startProcessing();
                hideBottomBar();
            }

            if (effectFragment != null && filterFragment != null && tipButton != null) {
                effectFragment.getEffectsButton().setClickable(false);
                filterFragment.getEffectsButton().setClickable(false);
                tipButton.setClickable(false);
            }
        }
    }

    /**
     * Runs when the generator finishes. The follow-up work is posted to the handler with a 200 ms
     * delay.
     */
    private VideoGenerator.GenerateListener exportListener = new VideoGenerator.GenerateListener(){
        @Override
        public void onExportResult(final boolean success) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        // A fresh timestamped path in the save folder.
                        final String path = buildOutputPath();
                        if (isShareExport) {
                            // A share render goes straight to the share or send flow with the temp
                            // file.
                            closeMusicOverlay();
                        } else {
                            AlbumImportManager.reportSaveVideo(stickerName, filterSummary, decorateController.hasEmoji(), decorateController.hasPaint(), decorateController.hasOverlay(),
                                    !isSilent, String.valueOf(decorateTool.getMusicId()));
                            //没有叠加层和音乐时直接保存
                            if (composeBitmap(null) == null && StringUtils.isEmpty(mixAudioPath)) {
                                saveInProgress = false;
                                resetFilter();
                                if (isFragmentVisible() && decorateController != null) {
                                    decorateTool.restartMusic();
                                }
                                // Moves the temp file into the save folder and registers it with
                                // the media store.
                                FileUtil.renameFile(generatedVideoPath, path);
                                FileUtil.scanFileToMediaStore(getContext(), path);
                                if (getActivity() != null) {
                                    if (captureButton != null) {
                                        captureButton.stopProcessing(true);
                                    }
                                    showTipsWithView(FileUtil.getSaveDirDisplayName(true), getResources().getColor(R.color.black), 1000, tipButton);
                                }
                            } else {
                                // With an overlay or audio present, a composer writes the final
                                // file and shareResultListener finishes the save.
                                startBackgroundExport();
                            }
                        }
                    } else {
                        // For share, a failure shows a tip. For save, it marks the button failed.
                        // With no activity, the listener stops before touching the filter or
                        // music.
                        if (isShareExport) {
                            showTipsDelayed(getString(R.string.str_share_failed), 0xff1cdcad, 1500);
                            hideTips(1000);
                        } else if (getActivity() != null) {
                            saveInProgress = false;
                            if (captureButton != null) {
                                captureButton.stopProcessing(false);
                            }
                            showTipsWithView(getString(R.string.str_save_failed), getResources().getColor(R.color.red), 1000, tipButton);
                        } else {
                            return;
                        }
                        // Reverses the pause from startExport, so the preview runs again.
                        resetFilter();
                        if (isFragmentVisible()) {
                            decorateTool.restartMusic();
                        }
                    }
                }
            }, 200);
        }
    };

    /**
     * Callers treat this duration as microseconds. A missing probe or any exception gives 0.
     */
    public int getVideoDuration() {
        if (null != videoProbe) {
            try {
                return (int) videoProbe.getDuration();
            } catch (Exception e) {
                Logger.d("FragmentDecorateGallery", e.getMessage());
                return 0;
            }
        }
        return 0;
    }

    /**
     * Swaps width and height for rotations of 90 and 270, so they describe the upright picture;
     * 1920x1080 at 90 becomes 1080x1920. It then sizes the preview. Failures are logged and shown
     * as a tip.
     */
    public void loadVideoInfo() {
        if (null != videoProbe) {
            try {
                videoRotation = videoProbe.getRotation();
                if (videoRotation == 90 || videoRotation == 270) {
                    videoWidth = videoProbe.getHeight();
                    videoHeight = videoProbe.getWidth();
                } else {
                    videoWidth = videoProbe.getWidth();
                    videoHeight = videoProbe.getHeight();
                }
                computeLayoutSize();
            } catch (Exception e) {
                Logger.d("FragmentDecorateGallery", e.getMessage());
                showTipsRes(R.string.str_decorate_video_fail);
            }
        }
    }

    /**
     * contentRatio keeps the upright aspect and falls back to the screen's aspect when the height
     * is 0. Width then becomes the screen width, and height scales by the same factor, capped at
     * the screen height. A 720x1280 video on a 1080x1920 screen gives a factor of 1.5, width 1080
     * and height 1920.
     */
    private void computeLayoutSize() {
        try {
            if (videoHeight != 0) {
                contentRatio = (float) videoWidth / (float) videoHeight;
            } else {
                contentRatio = (float) CommonUtils.getScreenWidth() / (float) CommonUtils.getScreenHeight();
            }
            float videoViewRatio;
            videoViewRatio = (float) CommonUtils.getScreenWidth() / (float) videoWidth;

            videoWidth = CommonUtils.getScreenWidth();
            if (videoHeight > CommonUtils.getScreenHeight()) {
                videoHeight = CommonUtils.getScreenHeight();
            } else {
                videoHeight = (int) (videoViewRatio * (float) videoHeight);
            }

            RelativeLayout.LayoutParams prevParam = new RelativeLayout.LayoutParams(videoWidth, videoHeight);

            // Square content uses the camera's square margin, portrait starts at the top, and
            // landscape is centred. A 1920x1080 video on a 1080x1920 screen scales to height 607,
            // giving (1920-607)/2 = 656.
            if (contentRatio == 1) {
                prevParam.topMargin = CameraLayoutConfig.squareTopMargin;
            } else if (contentRatio < 1) {
                prevParam.topMargin = 0;
            } else {
                prevParam.topMargin = (CommonUtils.getScreenHeight() - prevParam.height) / 2;
            }

            // A preview whose bottom edge lies above the bottom bar's height switches the buttons
            // to the dark theme.
            if (prevParam.topMargin + videoHeight < bottomBarHeight) {
                isLightTheme = false;
            }
        } catch (Exception e) {
            Logger.d("FragmentDecorateGallery", e.getMessage());
            showTipsRes(R.string.str_decorate_video_fail);
        }
    }

    /**
     * Attaches the preview before the base onStart runs.
     */
    @Override
    public void onStart() {
        setupVideoFragment();
        super.onStart();
    }


    /**
     * Saves only the path; the metadata is probed again on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("file_path", filePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reuses a decorate tool fragment already in its container, as after recreation, and otherwise
     * creates one with the content ratio. Either way, the fragment is given media type 1.
     */
    @Override
    protected void onResumeFragment() {
        DecorateToolFragment newController = (DecorateToolFragment) fragmentManager.findFragmentById(R.id.fl_frag_decorate_tool);
        if (newController == null) {
            decorateController = new DecorateToolFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("decorate_type", 1);
            bundle.putBoolean("is_multi_grid", false);
            bundle.putFloat("content_ratio", contentRatio);
            decorateController.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fl_frag_decorate_tool, decorateController);
            fragmentTransaction.commit();
        } else {
            decorateController = newController;
        }

        if (null != decorateController) {
            decorateController.setMediaType(1);
        }
    }

    private void setupVideoFragment() {
        // Looked up by container id, so a restored preview is kept. A new preview receives the
        // path, the duration in whole seconds and the preview size from computeLayoutSize.
        videoDecorateFragment = (VideoPreviewFragment) fragmentManager.findFragmentById(R.id.fl_frag_decorate_video);
        if (videoDecorateFragment == null) {
            videoDecorateFragment = new VideoPreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("file_path", filePath);
            bundle.putInt("video_duration", getVideoDuration()/ 1000000);
            bundle.putInt("video_width", videoWidth);
            bundle.putInt("video_height", videoHeight);
            bundle.putFloat("content_ratio", contentRatio);
            videoDecorateFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fl_frag_decorate_video, videoDecorateFragment, null);
            fragmentTransaction.commit();
        }
    }

    /**
     * The first call creates the seek bar and tells the preview 200 ms later that it is shown;
     * later calls only show the hidden fragment. The bottom buttons stay hidden until
     * onAnimationFinished.
     */
    private void showSeekFragment() {
        videoSeekFragment = (VideoCutSeekBarFragment) fragmentManager.findFragmentById(R.id.fl_frag_video_seek);
        if (videoSeekFragment == null) {
            videoSeekFragment = new VideoCutSeekBarFragment();
            Bundle bundle = new Bundle();
            bundle.putString("file_path", filePath);
            videoSeekFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fl_frag_video_seek, videoSeekFragment, null);
            fragmentTransaction.commit();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoDecorateFragment.onSeekShown();
                }
            }, 200);
        } else {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.show(videoSeekFragment);
            fragmentTransaction.commit();
        }

        isSeekShown = true;
        videoSeekFragment.showSeekBar();

        bottomLeftButton.setVisibility(View.GONE);
        bottomRightButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.GONE);
        musicButton.setVisibility(View.GONE);
    }

    /**
     * Only asks the seek bar to hide; onAnimationFinished hides the fragment and brings back the
     * buttons.
     */
    private void resetSeekFragment(){
        if(videoSeekFragment != null) {
            videoSeekFragment.hideSeekBar();
        }
    }

    private EffectsButton.EffectsButtonListener backClickListener = new EffectsButton.EffectsButtonListener() {

        @Override
        public void onEffectFinished() {
            // An open friend chooser is closed first. Otherwise, leaving with decoration changes
            // asks for confirmation.
            if (chooseBarShown) {
                onNoFriendSelected();
            } else {
                AlbumImportManager.reportAction("1206_album_import_import_video", "");
                if (hasDecorateChanges()) {
                    showAbortEditDialog();
                } else {
                    getActivity().onBackPressed();
                    reportClick("return");
                }
            }
        }
    };

    EffectsButton.EffectsButtonListener seekClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            //进入视频裁剪
            AlbumImportManager.reportAction("1206_album_import_import_video", "");
            // Resetting the capture button lets a crop change be saved again after a finished
            // save.
            showSeekFragment();
            onContentReset();
            reportClick("");
        }
    };

    private EffectsButton.EffectsButtonListener shareClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            reportClick("share");
            AlbumImportManager.reportAction("1206_album_import_import_video", "");
            // Share renders the same way as save, but the listener then opens the share or send
            // flow.
            startExport(true);
        }
    };


    /**
     * Handles keys in priority order: open filter or effect panels close first, then an open seek
     * bar cancels, then the friend chooser closes, and each of these consumes the key. Only after
     * that does back go first to the decorate tool and then to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(filterFragment.isFilterBarShown() || effectFragment.isEffectPanelOpen()) {
            FilterItem filterItem = filterFragment.getFilterFragment();
            // A filter panel that is still animating is left alone.
            if(filterItem != null && filterFragment.isFilterBarShown() && !filterItem.isAnimating()){
                filterItem.hideFilterPanel();
            }
            ChooseEffectFragment effectTypeView = effectFragment.getEffectFragment();
            if(effectTypeView != null && effectFragment.isEffectPanelOpen()) {
                effectTypeView.hideBottomContent();
            }
        } else if(isSeekShown) {
            onCancel();
        } else if (chooseBarShown) {
            onNoFriendSelected();
        } else {
            boolean ret = true;
            // Home and an unhandled back are reported before the base class handles them.
            if (keyCode == KeyEvent.KEYCODE_HOME) {
                AlbumImportManager.reportAction("1206_album_import_import_video", "");
            } else if(keyCode == KeyEvent.KEYCODE_BACK && decorateTool.onBackPressed()) {
                return ret;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                AlbumImportManager.reportAction("1206_album_import_import_video", "");
            }
            ret = super.onKeyDown(keyCode, event);
            return ret;
        }
        return true;
    }

    /**
     * Drops the pending drag by giving the preview the last confirmed start and length, then
     * restores the bar.
     */
    @Override
    public void onCancel() {
        AlbumImportManager.reportAction("1207_album_import_crop_video", "");
        resetSeekFragment();
        if(videoDecorateFragment != null) {
            videoDecorateFragment.applyCrop(false, (int)clipStartUs, (int)clipDurationMs);
        }
        if(videoSeekFragment != null) {
            videoSeekFragment.restoreSeekBar();
        }
    }

    /**
     * Commits the pending crop, turning seek-bar seconds into the export range: start 2.5 and
     * length 6 give clipStartUs 2,500,000 and clipDurationMs 6000. The bar hides 200 ms later.
     */
    @Override
    public void onConfirm() {
        AlbumImportManager.reportAction("1207_album_import_crop_video", "");
        HashMap<String, String> extra = new HashMap<String, String>();
        if (cropStartRatio == 0.0f && clipDurationSec == videoDurationSec) {
            extra.put("是否裁剪过内容", "");
        } else {
            extra.put("是否裁剪过内容", "");
        }
        AlbumImportManager.reportEvent("1207_album_import_crop_video", extra);
        if(videoDecorateFragment != null) {
            videoDecorateFragment.applyCrop(true, -1, -1);
        }
        clipStartUs = cropStartRatio * 1e6f;
        clipDurationMs = clipDurationSec * 1000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetSeekFragment();
            }
        }, 200);
    }

    /**
     * Toggles from the local flag; onPlayerStateChanged keeps the flag in step while the seek bar
     * is open.
     */
    @Override
    public void onPlay() {
        if (isPlaying) {
            isPlaying = false;
            videoDecorateFragment.pause();
        } else {
            isPlaying = true;
            videoDecorateFragment.play();
        }
    }

    /**
     * Hides the seek fragment, clears isSeekShown and brings back the bottom buttons that
     * showSeekFragment hid.
     */
    @Override
    public void onAnimationFinished() {
        if (null != videoSeekFragment) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(videoSeekFragment);
            fragmentTransaction.commit();
            isSeekShown = false;
        }

        bottomLeftButton.setVisibility(View.VISIBLE);
        bottomRightButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        musicButton.setVisibility(View.VISIBLE);
    }

    /**
     * Previews every drag and stores the values as pending. They reach the export only through
     * onConfirm, and onCancel goes back to the confirmed range.
     */
    @Override
    public void onSeekChanged(float clipStartSec, float clipDurationSec, boolean isDragFinish) {
        if (videoDecorateFragment != null) {
            videoDecorateFragment.previewCrop(clipStartSec, clipDurationSec, isDragFinish);
            if (isDragFinish){
                cropStartRatio = clipStartSec;
                this.clipDurationSec = clipDurationSec;
            } else {
                cropStartRatio = clipStartSec;
                this.clipDurationSec = clipDurationSec;
            }
        }
    }

    /**
     * Pauses a playing preview when seeking ends.
     */
    @Override
    public void onSeekEnd() {
        if (isPlaying) {
            if (videoDecorateFragment != null){
                videoDecorateFragment.pause();
            }
        }
    }

    /**
     * A capture button that is still running is left as it is.
     */
    @Override
    public void onContentReset() {
        if (captureButton != null && !captureButton.isRunning()) {
            captureButton.reset();
        }
    }

    /**
     * When the save animation finishes on a device that supports the live wallpaper, this waits
     * one second. Then, while config value 198 is still 1, it fades in the wallpaper guide for
     * four seconds. closeMusicOverlay sets that value to 0.
     */
    private StatusCircleView.StatusCircleListener statusCircleListener = new StatusCircleView.StatusCircleListener() {

        @Override
        public void end(boolean finished) {
            if(finished && VideoLiveWallpagerService.isSupported()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may be gone by the time the delay ends.
                        if(getActivity() == null) {
                            return ;
                        }
                        if(AppContext.getInstance().getConfigStorage().getInt(198, 1) == 1) {
                            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                            wallpaperGuideTips.setVisibility(View.VISIBLE);
                            wallpaperGuideTips.startAnimation(anim);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(getActivity() != null && wallpaperGuideTips != null) {
                                        wallpaperGuideTips.setVisibility(View.GONE);
                                    }
                                }
                            }, 4000);
                        }
                    }
                }, 1000);
            }
        }
    };

    @Override
    public void onGridChange(int index) {

    }

    /**
     * The music switch also calls this with its state inverted, hiding the bar while music is on.
     */
    @Override
    public void onToolbarToggle(boolean isVisible) {
        galleryBottomBar.setVisibility(isVisible? View.VISIBLE:View.GONE);
    }

    /**
     * Hides the bottom bar with a fade while the canvas is shown, and fades it back afterwards.
     */
    @Override
    public void onCanvasToggle(boolean isVisible) {
        if (isVisible) {
            galleryBottomBar.setVisibility(View.GONE);
            galleryBottomBar.startAnimation(fadeOutAnim);
        } else {
            galleryBottomBar.setVisibility(View.VISIBLE);
            galleryBottomBar.startAnimation(fadeInAnim);
        }
    }

    @Override
    public void onPanelDismiss() {

    }

    /**
     * Clamps the index to at most 5, so 8 becomes 5. It registers this fragment as the filter's
     * listener and pushes the filter, sticker and effect state to the preview before applying.
     */
    @Override
    public void applyFilter(GpuFilter basicFilterGroup, int filterIndex, String filterName, int filterType) {
        if (filterIndex > 5) {
            filterIndex = 5;
        }
        decorateMode = filterType;
        currentFilter = basicFilterGroup;
        currentFilter.setListener(this);
        videoDecorateFragment.setFilter(currentFilter);
        videoDecorateFragment.setFilterIndex(filterIndex);
        videoDecorateFragment.setStickerName(stickerName);
        videoDecorateFragment.setEffectId(currentEffectId);
        videoDecorateFragment.setEffectIndex(currentEffectType);
        videoDecorateFragment.applyEffect();
    }

    /**
     * Pauses the preview; this is called while a render runs and when the fragment is hidden.
     */
    private void refreshDecorateView() {
        if (videoDecorateFragment != null){
            videoDecorateFragment.pausePreview();
        }
    }

    /**
     * Resumes the preview, rebuilds the filter group from the current effect and pushes it to the
     * preview along with the sticker and effect.
     */
    private void resetFilter() {
        if (videoDecorateFragment != null) {
            videoDecorateFragment.resumePreview();
            BaseDecorateFragment.FilterResult filterResult = buildFilterGroup(currentEffectId, currentEffectType);
            currentFilter = filterResult.filterGroup;
            currentFilterType = filterResult.filterCode;
            videoDecorateFragment.setFilter(currentFilter);
            videoDecorateFragment.setFilterIndex(currentFilterType);
            videoDecorateFragment.setStickerName(stickerName);
            videoDecorateFragment.setEffectId(currentEffectId);
            videoDecorateFragment.setEffectIndex(currentEffectType);
        }
    }

    /**
     * After the base class stores the effect, the preview gets the effect index and the effect
     * name as its sticker name.
     */
    @Override
    public void applyEffectParams(int effectIndex, String stickerName, int effectType, int effectId, String effectName, LabeledFilter extraValue) {
        super.applyEffectParams(effectIndex, stickerName, effectType, effectId, effectName, extraValue);
        if (videoDecorateFragment != null) {
            videoDecorateFragment.setFilterIndex(effectIndex);
            videoDecorateFragment.setStickerName(effectName);
        }
    }

    /**
     * Stops any render or compose still running when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != videoGenerator){
            videoGenerator.stop();
            videoGenerator = null;
        }
        if (null != exportTask){
            exportTask.stop();
        }
    }

    // The composers answer onFinished once the file at outputPath is written, onError when not.
    private MediaSource.Listener shareResultListener = new MediaSource.Listener() {
        // Resets the filter, music and save flag at once; tips and the button are updated on the
        // handler.
        @Override
        public void onError(String errMsg) {
            saveInProgress = false;
            resetFilter();
            if (isFragmentVisible()) {
                decorateTool.restartMusic();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A share failure only shows a tip; a save failure marks the button failed if
                    // the activity still exists.
                    if (isShareExport) {
                        showTipsDelayed(getString(R.string.str_share_failed), 0xff1cdcad, 1500);
                        hideTips(1000);
                    } else if (getActivity() != null) {
                        if (captureButton != null) {
                            captureButton.stopProcessing(false);
                        }
                        showTipsWithView(getString(R.string.str_save_failed), getResources().getColor(R.color.red), 1000, tipButton);
                    }
                }
            });
        }

        // Registers the composed file at outputPath. An empty save-folder name is shown in red,
        // and the button is marked failed.
        @Override
        public void onFinished() {
            saveInProgress = false;
            resetFilter();
            if (isFragmentVisible()) {
                decorateTool.restartMusic();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FileUtil.scanFileToMediaStore(getContext(), outputPath);
                    if (getActivity() != null) {
                        String saveDir = FileUtil.getSaveDirDisplayName(true);
                        if (saveDir.equals("")) {
                            showTipsWithView(saveDir, getResources().getColor(R.color.red), 2000, tipButton);
                            if (captureButton != null) {
                                captureButton.stopProcessing(false);
                            }
                        } else {
                            showTipsWithView(saveDir, getResources().getColor(R.color.black), 2000, tipButton);
                            if (captureButton != null) {
                                captureButton.stopProcessing(true);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Restores the compact bar. The filter, effect and crop buttons become 40 dp squares 118 dp
     * above the bottom, with effect left of filter and crop right of it, themed by isLightTheme.
     * The bottom buttons come back.
     */
    @Override
    void hideEffectBarContent() {
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(40), CommonUtils.dpToPx(40));
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParam.bottomMargin = CommonUtils.dpToPx(118);
        layoutParam.leftMargin = CommonUtils.dpToPx(13.5f);
        filterContainer.setLayoutParams(layoutParam);

        RelativeLayout.LayoutParams effectParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(40), CommonUtils.dpToPx(40));
        effectParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        effectParams.addRule(RelativeLayout.LEFT_OF, R.id.filter_container);
        effectParams.bottomMargin = CommonUtils.dpToPx(118);
        effectContainer.setLayoutParams(effectParams);

        RelativeLayout.LayoutParams tipButtonParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(40), CommonUtils.dpToPx(40));
        tipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tipButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.filter_container);
        tipButtonParams.leftMargin = CommonUtils.dpToPx(13.5f);
        tipButtonParams.bottomMargin = CommonUtils.dpToPx(118);
        tipButton.setLayoutParams(tipButtonParams);

        filterFragment.setFilterButtonTheme(!isLightTheme);
        effectFragment.updateButtonStyle(!isLightTheme);
        tipButton.setBackgroundResource(isLightTheme ? R.drawable.btn_edit : R.drawable.btn_edit_black);

        bottomLeftButton.setVisibility(View.VISIBLE);
        bottomRightButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        musicButton.setVisibility(View.VISIBLE);
        bottomLeftButton.setBackgroundResource(isLightTheme ? R.drawable.camera_btn_return_normal : R.drawable.camera_btn_return_black);
        bottomRightButton.setBackgroundResource(isLightTheme ? R.drawable.camera_btn_share : R.drawable.camera_btn_share_black);
        musicButton.setBackgroundResource(isLightTheme ? R.drawable.save_ic_music_w : R.drawable.save_ic_music_b);
        effectFragment.setButtonEnabled(true);
        filterFragment.setButtonEnabled(true);
    }

    /**
     * Expands the filter and effect containers to fill the screen for the open panel and hides the
     * bottom buttons. Both containers receive the same params object.
     */
    @Override
    void showEffectBarContent() {
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) filterContainer.getLayoutParams();
        layoutParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParam.bottomMargin = 0;
        layoutParam.leftMargin = 0;
        layoutParam.rightMargin = 0;
        filterContainer.setLayoutParams(layoutParam);
        effectContainer.setLayoutParams(layoutParam);
        bottomLeftButton.setVisibility(View.GONE);
        bottomRightButton.setVisibility(View.GONE);
        musicButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.GONE);
    }

    /**
     * Toggles the music panel of the decorate tool.
     */
    protected void closeMusicOverlayInternal() {
        decorateTool.toggleMusicPanel();
    }

    /**
     * Ignores its argument and returns the overlay captured from the decorate tool, or null when
     * there is none. Callers read null as having no overlay, and each call asks the controller to
     * capture again.
     */
    @Override
    Bitmap composeBitmap(Bitmap picture) {
        return (decorateController != null && decorateController.hasContent()) ? decorateController.captureContent() : null;
    }

    /**
     * Stores the flag for export, where the generator takes it as is and the composers take its
     * inverse, and applies it to the preview at once.
     */
    @Override
    public void onSoundToggled(boolean isSilent) {
        this.isSilent = isSilent;
        videoDecorateFragment.setMute(this.isSilent);
    }

    /**
     * Passes the rendered temp file on after a share render. It clears config value 198, sets
     * navigatingAway and reads the file's duration in milliseconds from its metadata, using 0 if
     * unreadable. Then it either sends to the friends picked in the choose bar or opens the share
     * page with the overlay, audio and watermark flags.
     */
    void closeMusicOverlay() {
        hideTips(1000);
        AppContext.getInstance().getConfigStorage().setInt(198, 0);
        navigatingAway = true;
        Bitmap picture = composeBitmap(null);
        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
        metaRetriver.setDataSource(generatedVideoPath);
        long time = StringUtils.parseLong(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
        if (chooseBar.getVisibility() == View.VISIBLE) {
            // With no friends picked, nothing is sent, but the screen still closes.
            if (chooseUids.size() != 0) {
                new VideoSendProcessor().start(generatedVideoPath, picture, time, isSilent, mixAudioPath, chooseUids);
            }
            notifyResult(false);
            finishFragment(false);
            // sendExit picks the return screen: 2 opens the chat screen, 1 the main page at index
            // 0 scrolled to the session top, and 3 the main page at index 2. Other values open
            // nothing.
            if (sendExit == 2) {
                Intent it = new Intent();
                it.setClass(getActivity(), ChattingUI.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            } else {
                if (sendExit == 1) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("page_index", 0);
                    intent.putExtra("session_list_scroll_to_top", true);
                    startActivity(intent);
                } else if (sendExit == 3) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("page_index", 2);
                    //进入Activity后滚动到item顶部
                    intent.putExtra("contact_list_scroll_to_top", true);
                    startActivity(intent);
                }
            }
        } else {
            // The overlay goes through the bitmap cache, and only its key is bundled; -1 marks no
            // overlay.
            int pictureKey = picture == null ? -1 : AppContext.getInstance().getBitmapCache().put(picture);
            Bundle bundle = new Bundle();
            bundle.putLong("Time", time);
            bundle.putInt("bitmap_key", pictureKey);
            bundle.putString("video_path", generatedVideoPath);
            bundle.putString("mix_audio", mixAudioPath);
            bundle.putInt("send_exit", 1);
            bundle.putStringArrayList("chooseUidList", chooseUids);
            bundle.putInt("phoneDirection", phoneDirection);
            bundle.putBoolean("is_need_water_mark", needWatermark);
            bundle.putBoolean("is_silent", isSilent);
            bundle.putBoolean("is_album_import_video", true);
            bundle.putBoolean("is_support_wallpaper", true);
            // Lets the window extend past the screen bounds for the share page.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            startFragmentForResult(1000, ShareEntryFragment.class, bundle);
        }

        // Makes the buttons clickable again for when the user returns.
        bottomRightButton.setClickable(true);
        captureButton.setClickable(true);
        musicButton.setClickable(true);
    }

    /**
     * Timestamp-named file in the save folder, whose directories are created first.
     */
    private String buildOutputPath() {
        String displayName = FileUtil.createTimestampFileName();
        String outputPath = FileUtil.getSaveDir(true);
        StringUtils.makeDirs(outputPath);
        outputPath += "/" + displayName + "";
        return outputPath;
    }

    /**
     * Same naming in the temp folder, used for the generator's output.
     */
    private String buildTempPath() {
        String displayName = FileUtil.createTimestampFileName();
        String outputPath = PathConfig.tmpPath;
        StringUtils.makeDirs(outputPath);
        outputPath += "/" + displayName + "";
        return outputPath;
    }

    /**
     * Composes the final file from the temp render, the overlay, the mixed audio and the
     * watermark. When the fragment is hidden it does nothing and leaves saveInProgress set, so
     * onFragmentVisible reports the failure. A device flag from the server chooses between the
     * FFmpeg composer, which takes the watermark text, and the GL composer, which takes a
     * watermark filter.
     */
    protected void startBackgroundExport() {
        if (!isFragmentVisible()) {
            return;
        }
        outputPath = buildOutputPath();
        Bitmap picture = composeBitmap(null);
        String watermark = AppContext.getInstance().getAccount().getSettings().getString(80, "default");
        if (ServerDeviceInfo.recordInfo.useFFmpegComposer) {
            exportTask = new FfmpegComposer(generatedVideoPath, outputPath,
                    picture, mixAudioPath, !isSilent, true, watermark, phoneDirection, 0);
        } else {
            WatermarkFilter watermarkFilter = new WatermarkFilter(watermark, phoneDirection);
            exportTask = new GlComposer(generatedVideoPath, picture, mixAudioPath,
                    outputPath, !isSilent, true, watermarkFilter, 0);
        }
        // Locks the decorate buttons while composing.
        if (decorateController != null){
            decorateController.setButtonsClickable(false);
        }
        exportTask.setListener(shareResultListener);
        exportTask.start();
    }

    /**
     * Hiding pauses the preview, stops and drops the generator and composer, pauses the music,
     * hides tips and clears outputPath.
     */
    @Override
    protected void onFragmentInvisible(FuFragment frag) {
        Logger.i("FragmentDecorateGallery", "onFragmentInVisible");
        wasHidden = true;
        super.onFragmentInvisible(frag);

        refreshDecorateView();

        if (null != videoGenerator) {
            videoGenerator.stop();
            videoGenerator = null;
        }

        if (null != exportTask) {
            exportTask.stop();
            exportTask = null;
        }

        if (null != decorateTool) {
            decorateTool.onPause();
        }

        hideTips(0);
        outputPath = null;
    }

    /**
     * Acts only after a real hide. It restores the filter, music and seek bar, then reports what
     * was cut off. An unfinished save shows the failed button and a red tip. A share that never
     * reached closeMusicOverlay shows a failure tip. A share that did navigate away is reset
     * without a tip.
     */
    @Override
    protected void onFragmentVisible() {
        Logger.i("FragmentDecorateGallery", "onFragmentVisible");
        super.onFragmentVisible();
        if (wasHidden) {
            resetFilter();

            if (null != decorateTool) {
                decorateTool.onResume();
            }
            if (null != videoSeekFragment && isSeekShown) {
                videoSeekFragment.resetSeekBar();
            }

            wasHidden = false;

            if (saveInProgress) {
                if (captureButton != null) {
                    captureButton.stopProcessing(false);
                }
                showTipsWithView("", getResources().getColor(R.color.red), 2000, tipButton);
                saveInProgress = false;
            }

            if (isShareExport && !navigatingAway){
                showTipsDelayed("视频生成失败", R.color.app_global, 1000);
            }
            navigatingAway = false;
            isShareExport = false;
        }
    }

    /**
     * Posted to the handler. While the seek bar is open, state 3 sets playing and state 1 clears
     * it; other states change nothing.
     */
    @Override
    public void onPlayerStateChanged(final int state, int isVisible) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSeekShown) {
                        if (state == 3) {
                            isPlaying = true;
                            videoSeekFragment.setPlaying(true);
                        } else if (state == 1) {
                            isPlaying = false;
                            videoSeekFragment.setPlaying(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Resets the seek bar only while it is shown.
     */
    @Override
    public void resumeSeekFragment() {
        if (null != videoSeekFragment && isSeekShown) {
            videoSeekFragment.resetSeekBar();
        }
    }

    /**
     * Closes the friend chooser: the bottom bar returns to zero margin, the chooser hides, and the
     * effect, filter and crop buttons show.
     */
    @Override
    public void onNoFriendSelected() {
        chooseBarShown = false;
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) galleryBottomBar.getLayoutParams();
        layoutParam.bottomMargin = CommonUtils.dpToPx(0);
        galleryBottomBar.setLayoutParams(layoutParam);

        chooseBar.setVisibility(View.GONE);
        if (effectFragment != null && filterFragment != null) {
            effectFragment.show();
            filterFragment.show();
        }

        if (tipButton != null) {
            tipButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases the decorate tool after the base view teardown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != decorateTool) {
             decorateTool.onDestroy();
        }
    }
}
