/*
 * Shows a recorded video or GIF for decoration, then saves it to the gallery or hands it on for
 * sending and sharing. onCreate reads the flags and builds the music tool. onCreateView reads the
 * video path and works out the content ratio. setupDecorateView embeds the player fragment, and
 * onStart attaches the effect tool fragment. saveDecorate either copies the file on an IO thread
 * or starts an encoder whose listener routes to onSaveSuccess or onSaveFailed; the success and
 * failed-result branches first store the elapsed time in saveCostTime, which buildReportJson reads
 * once and clears. prepareShare and openFriendChooser pass videoPath, mixAudioPath, silent and a
 * cached overlay bitmap on to the send or share screens.
 */
package com.lemon.faceu.decorate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lemon.faceu.activity.VideoEditFragment;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.common.events.ReqCloseCameraEvent;
import com.lemon.faceu.common.ffmpeg.FfmpegComposer;
import com.lemon.faceu.common.ffmpeg.FfmpegGifEncoder;
import com.lemon.faceu.common.ffmpeg.FfmpegHelper;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.voipfilter.WatermarkFilter;
import com.lemon.faceu.editstate.ReportParamFactory;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.openglfilter.compose.GlComposer;
import com.lemon.faceu.openglfilter.compose.MediaSource;
import com.lemon.faceu.overseas.share.ShareEntryFragment;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.service.VideoLiveWallpagerService;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.view.StatusCircleView;
import com.lemon.faceu.videosend.VideoSendProcessor;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Also acts as the listener for both child fragments: VideoEditFragment calls the play-button
 * methods, and DecorateToolFragment calls onSoundToggled.
 */
@NBSInstrumented
public class DecorateVideoFragment extends DecorateFragment implements VideoEditFragment.VideoEditListener, DecorateToolFragment.DecorateToolListener {

    private static final String TAG = "FragmentDecorate.Video";

    /**
     * Preview player child fragment; null until initVideoEditFragment runs, so most uses check it
     * first.
     */
    VideoEditFragment videoEditFragment;
    Button playButton;
    /**
     * Starts empty, is filled from arguments or saved state in onCreateView, and is replaced when
     * an edit result arrives in onFragmentResult.
     */
    String videoPath = "";
    /**
     * Only affects saves of non-long videos, where it selects FfmpegGifEncoder and a .gif
     * extension.
     */
    boolean isGif;
    /**
     * The encoder of the current save; cleared on success or failure and stopped in popSelf so it
     * does not keep running after the screen closes.
     */
    MediaSource videoEncoder = null;
    /**
     * Encoders receive the inverse of this value as their audio flag, so silent true means the
     * saved file is built without sound.
     */
    boolean silent = false;
    /**
     * Set by onInfoChanged from the music picker; for a long video an empty value makes
     * saveDecorate do a plain file copy instead of encoding.
     */
    String mixAudioPath;
    /**
     * Both times use -1 as "not measured"; saveCostTime goes back to -1 after each buildReportJson
     * so a measurement is reported only once.
     */
    private long saveStartTime = -1;
    private long saveCostTime = -1;

    /** Path the running encoder writes to. */
    String savingPath;

    /**
     * The encoders (GlComposer, FfmpegComposer, FfmpegGifEncoder) answer onFinished when the file
     * at savingPath is written and onError when it is not.
     */
    MediaSource.Listener encodeListener = new MediaSource.Listener() {
        @Override
        public void onFinished() {
            // savingPath is read into a local once, so the checks and the success call all use the
            // same value.
            String outputPath = savingPath;
            if (StringUtils.isEmpty(outputPath)) {
                onError(null);
            } else {
                final String savePathTips = FileUtil.getSaveDirDisplayName(true);

                // When getSaveDirDisplayName returns this fixed marker text, the save counts as
                // failed even though the encoder finished writing.
                if (savePathTips.equals("保存失败")) {
                    onError(null);
                } else {
                    Logger.i(TAG, "save video onLoadAudioInfosSuccess:%s", outputPath);

                    // Must be set before reportSaveVideo, because buildReportJson reads it; for
                    // example, a start of 1000 ms and a finish at 4500 ms report 3500.
                    saveCostTime = System.currentTimeMillis() - saveStartTime;
                    reportSaveVideo();
                    onSaveSuccess(savePathTips, outputPath);
                }
            }
        }

        // onError always records the elapsed time, reports it and takes the failure path.
        @Override
        public void onError(String message) {
            saveCostTime = System.currentTimeMillis() - saveStartTime;
            reportSaveVideo();
            onSaveFailed();
        }
    };

    /**
     * Runs when the save button's status animation ends. After a successful save on a device where
     * the live wallpaper service is supported, it waits 2 s and then fades in the wallpaper guide
     * text if config key 198 still holds its default of 1. The text is hidden again 4 s later.
     * sendVideoAndReport writes 0 to that key, so after one send the guide stops appearing.
     */
    private StatusCircleView.StatusCircleListener statusListener = new StatusCircleView.StatusCircleListener() {
        @Override
        public void end(boolean isSuccess) {
            if (isSuccess && VideoLiveWallpagerService.isSupported()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getActivity() is checked because the fragment may have detached during the 2 s
                        // delay.
                        if (getActivity() != null && AppContext.getInstance().getConfigStorage().getInt(198, 1) == 1) {
                            Animation guideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                            wallpaperGuideText.setVisibility(View.VISIBLE);
                            wallpaperGuideText.startAnimation(guideAnim);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Both the activity and the view are checked again, since 4 s
                                    // pass between showing and hiding.
                                    if (getActivity() != null && wallpaperGuideText != null) {
                                        wallpaperGuideText.setVisibility(View.GONE);
                                    }
                                }
                            }, 4000L);
                        }
                    }
                }, 2000);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The tool fragment is looked up or created on every start; playback and the music tool
        // resume here and stop again in onStop.
        setupToolFragment();
        if (videoEditFragment != null) {
            videoEditFragment.resumePlay();
        }

        if (decorateTool != null) {
            decorateTool.onResume();
        }
    }

    /**
     * Reuses the fragment already in the tool container when there is one, for example after
     * recreation, so no second copy is added. Arguments are only attached to a newly created
     * fragment. For long videos the tool fragment is created but hidden.
     */
    void setupToolFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();

        if (fragmentManager.findFragmentById(R.id.fl_fragment_tool) == null) {
            effectPresenter = new DecorateToolFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("decorate_type", mediaType);
            bundle.putBoolean("is_multi_grid", isMultiGrid);
            bundle.putFloat("content_ratio", contentRatio);
            effectPresenter.setArguments(bundle);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fl_fragment_tool, effectPresenter);
            transaction.commit();
        } else {
            effectPresenter = (DecorateToolFragment) fragmentManager.findFragmentById(R.id.fl_fragment_tool);
        }
        if (effectPresenter != null) {
            // Applied to both the new and the reused fragment, because a restored fragment keeps
            // whatever media type it had before.
            effectPresenter.setMediaType(0);
        }
        if (effectPresenter != null && isLongVideo) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(effectPresenter);
            transaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already 0 while the parent's onCreate
        // runs.
        mediaType = 0;
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the fragment arguments; when neither exists the fields
        // keep their defaults.
        if (savedInstanceState != null) {
            haveFace = savedInstanceState.getBoolean("have_face", false);
            recordIntroFrom = savedInstanceState.getInt("record_intro_from", 0);
            isGif = savedInstanceState.getBoolean("is_Gif", false);
        } else if (getArguments() != null) {
            haveFace = getArguments().getBoolean("have_face", false);
            isGif = getArguments().getBoolean("is_Gif", false);
            recordIntroFrom = getArguments().getInt("record_intro_from", 0);
        }

        ReportParamFactory.setDecorateType("1");

        // When music is switched on, the toolbar is hidden and the preview pauses while the picker
        // is active; switching it off shows the toolbar and resumes the preview. A picked item
        // goes through onInfoChanged, which stores its info string as mixAudioPath.
        decorateTool = new DecorateTool(
                getChildFragmentManager(), R.id.fl_frag_decorate_music, new DecorateTool.MusicSwitchListener() {
            @Override
            public void onMusicSwitched(boolean musicEnabled) {
                onToolbarToggle(!musicEnabled);
                videoEditFragment.setMusicMode(musicEnabled);
                if (videoEditFragment != null) {
                    if (musicEnabled) {
                        videoEditFragment.pausePlay();
                    } else {
                        videoEditFragment.resumePlay();
                    }
                }
            }
        }, new DecorateCallback() {
            @Override
            public void onPicked(int interactionType, String interactionInfo, String modeLevel) {
                onInfoChanged(interactionType, interactionInfo, modeLevel);
            }

            @Override
            public void onDismissed() {
                onToolbarToggle(true);
            }
        });
        // Restored only after the tool exists, because the restore is delegated to it.
        if (savedInstanceState != null) {
            decorateTool.restoreState(savedInstanceState);
        }
    }

    /**
     * Only for media types 0 and 2: after 50 ms, a background task writes a copy of the video to
     * the save directory. When phoneOrigDegrees is nonzero the copy is rotated through ffmpeg;
     * otherwise the file is copied as it is. In either case the result is scanned into the media
     * store and a tip is shown.
     */
    @Override
    protected void showWallpaperGuide() {
        if (mediaType == 0 || mediaType == 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!StringUtils.isEmpty(videoPath)) {
                        TaskRunner.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (phoneOrigDegrees != 0) {
                                    saveVideoWithFfmpeg(phoneOrigDegrees);
                                } else {
                                    String outputPath = copyVideoTo(null);
                                    if (!StringUtils.isEmpty(outputPath)) {
                                        FileUtil.scanFileToMediaStore(getContext(), outputPath);
                                        showSaveSuccessTip();
                                    }
                                }
                            }
                        }, "automatic save video");
                    }
                }
            }, 50L);
        }
    }

    /**
     * Creates the save directory when needed and returns dir/timestamp.mp4, so every call yields a
     * new file name.
     */
    String buildVideoOutputPath() {
        String outputName = FileUtil.createTimestampFileName();
        String outputDir = FileUtil.getSaveDir(true);
        StringUtils.makeDirs(outputDir);
        return outputDir + "/" + outputName + ".mp4";
    }

    /**
     * When the rotation fails, the unrotated original is copied to the same output path, so the
     * user still gets a saved file, just without the rotation.
     */
    void saveVideoWithFfmpeg(int videoDegree) {
        final String outputPath = buildVideoOutputPath();

        FfmpegHelper.FfmpegCallback callback = new FfmpegHelper.FfmpegCallback() {
            @Override
            public void onSuccess() {
                FileUtil.scanFileToMediaStore(getContext(), outputPath);
                showSaveSuccessTip();
            }

            @Override
            public void onFailed() {
                String pathNeedScan = copyVideoTo(outputPath);
                if (!StringUtils.isEmpty(pathNeedScan)) {
                    FileUtil.scanFileToMediaStore(getContext(), pathNeedScan);
                    showSaveSuccessTip();
                }
            }
        };
        FfmpegHelper.getInstance().rotateVideo(videoPath, outputPath, videoDegree, callback);
    }

    /**
     * An empty or null path gets a freshly built one. If the copy throws, null is returned, and
     * every caller skips the media scan and the tip in that case.
     */
    String copyVideoTo(String outputPath) {
        if (StringUtils.isEmpty(outputPath)) {
            outputPath = buildVideoOutputPath();
        }
        try {
            FileUtil.copyFile(new File(videoPath), new File(outputPath));
        } catch (IOException e) {
            outputPath = null;
            e.printStackTrace();
        }
        return outputPath;
    }

    void showSaveSuccessTip() {
        // Callers include background tasks, so the view work is posted to the handler and skipped
        // when the fragment is no longer attached.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    showTips(FileUtil.getSaveDirDisplayName(true), getResources().getColor(R.color.black), 2000, 0);

                    if (saveButton != null) {
                        saveButton.setVisibility(View.VISIBLE);
                        saveButton.finish(true);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Saved state, read afterwards, overrides the argument value.
            videoPath = bundle.getString("video_path");
        }
        if (savedInstanceState != null) {
            videoPath = savedInstanceState.getString("video_path");
        }
        // The ratio is computed here, before setupDecorateView and onStart pass contentRatio to
        // the child fragments in their arguments.
        applyDecorateSettings();
        loadVideoRatio();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The path is saved because a 401 result can change it from the value in the arguments.
        outState.putString("video_path", videoPath);
        outState.putBoolean("is_video_save", isSaving);
        outState.putBoolean("is_Gif", isGif);
        if (decorateTool != null) {
            decorateTool.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void initDecorateLayout(View rootView) {
        playButton = (Button) rootView.findViewById(R.id.btn_play);
        musicButton.setVisibility(View.VISIBLE);
        // Resumes both the video preview and the music track, so the two restart together.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                videoEditFragment.resumePlay();
                decorateTool.playMusic();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_decorate_picture;
    }

    @Override
    public void onContentCreated(View contentView, Bundle savedInstanceState) {
        super.onContentCreated(contentView, savedInstanceState);
        // Connects the save button's end-of-status callback to the wallpaper guide logic in
        // statusListener.
        saveButton.setStautsLinstener(statusListener);
    }

    @Override
    Bitmap getMergedBitmap() {
        // The overlay image captured from the tool fragment; the encoders burn it into the saved
        // video, and sends pass it on through the bitmap cache.
        return null != effectPresenter ? effectPresenter.captureContent() : null;
    }

    @Override
    public void setupDecorateView() {
        ReqCloseCameraEvent closeCameraEvent = new ReqCloseCameraEvent();
        // Asks for the camera to close before the player fragment starts using the video.
        EventPool.getInstance().publish(closeCameraEvent);
        initVideoEditFragment(videoPath);
    }

    void initVideoEditFragment(String videoFilePath) {
        FragmentManager fragmentManager = getChildFragmentManager();

        // An existing player in the container is reused; a new one is created only when none is
        // found, so recreation does not stack players.
        videoEditFragment = (VideoEditFragment) fragmentManager.findFragmentById(R.id.fl_decorate_video);

        if (videoEditFragment == null) {
            videoEditFragment = new VideoEditFragment();
            Bundle bundle = new Bundle();
            bundle.putString("video_path", videoFilePath);
            bundle.putInt("bitmap_key", bitmapKey);
            bundle.putFloat("content_ratio", contentRatio);
            videoEditFragment.setArguments(bundle);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fl_decorate_video, videoEditFragment, null);
            transaction.commit();
        }
    }

    /**
     * With the chooser bar shown, the music button sits at 62 dp from the bottom instead of the 49
     * dp set in lowerButtons.
     */
    @Override
    public void raiseButtons() {
        super.raiseButtons();
        chooseBar.setVisibility(View.VISIBLE);
        if (effectPresenter != null) {
            effectPresenter.setLimit(true);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) musicButton.getLayoutParams();
        layoutParams.bottomMargin = CommonUtils.dpToPx(62);
        musicButton.setLayoutParams(layoutParams);
    }

    @Override
    public void lowerButtons() {
        super.lowerButtons();
        chooseBar.setVisibility(View.GONE);
        if (effectPresenter != null) {
            effectPresenter.setLimit(false);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) musicButton.getLayoutParams();
        layoutParams.bottomMargin = CommonUtils.dpToPx(49);
        musicButton.setLayoutParams(layoutParams);
    }

    /**
     * Clears the encoder and the save flags right away, but does the UI updates on the handler.
     * The save and next buttons are re-enabled 500 ms later, after the status animation has
     * started.
     */
    private void onSaveFailed() {
        isGridBlocked = false;
        videoEncoder = null;
        resetSaving();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (effectPresenter != null) {
                        effectPresenter.setButtonsClickable(true);
                    }
                    hideTips(0L);
                    showTips(getString(R.string.str_save_failed),
                            getResources().getColor(R.color.red), 2000, 0);
                    saveButton.stopProcessing(false);
                }
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveButton.setClickable(true);
                nextButton.setClickable(true);
            }
        }, 500L);
    }

    protected void onSaveSuccess(final String savePathTips, final String settedPath) {
        isGridBlocked = false;
        videoEncoder = null;
        // Marks the video as saved, so later share bundles carry is_video_save as true.
        isSaving = true;
        // Uses the application context, which does not depend on the fragment still being attached
        // when the listener fires.
        FileUtil.scanFileToMediaStore(AppContext.getInstance().getContext(), settedPath);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // Playback and music only restart when the fragment is on screen, so a save
                    // that ends in the background stays silent.
                    if (videoEditFragment != null && isInScreen()) {
                        videoEditFragment.resume();
                    }
                    hideTips(1000L);
                    if (!StringUtils.isEmpty(settedPath)) {
                        showTips(savePathTips, getResources().getColor(R.color.black), 2000, 0);
                        if (isInScreen()) {
                            decorateTool.playMusic();
                        }
                    }
                    if (effectPresenter != null) {
                        effectPresenter.setButtonsClickable(true);
                    }
                    saveButton.stopProcessing(true);
                }
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    saveButton.setClickable(true);
                    nextButton.setClickable(true);
                }
            }
        }, 500L);
    }

    /**
     * Reads the video duration first. If reading the file throws, the buttons are re-enabled, a
     * toast is shown and nothing is sent. A missing duration value parses to 0. With the chooser
     * bar visible, the video goes straight to chosenUids and the screen closes; otherwise the
     * share page opens with a bundle describing the video.
     */
    void sendVideoAndReport(JSONObject reportJson) {
        // Clears config key 198 so the wallpaper guide in statusListener no longer shows.
        AppContext.getInstance().getConfigStorage().setInt(198, 0);
        Bitmap bitmap = getMergedBitmap();
        long duration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = StringUtils.parseLong(timeString, 0L);
        } catch (Exception e) {
            saveButton.setClickable(true);
            nextButton.setClickable(true);
            Toast.makeText(getContext(), "文件已丢失,请退出后重拍。", Toast.LENGTH_LONG).show();
            return;
        }
        Logger.i(TAG, "burntime:%d, sendType:%d", duration, sendType);

        if (chooseBar.getVisibility() == View.VISIBLE) {
            // With no chosen users nothing is sent, but the screen still closes and the navigation
            // below still runs.
            if (chosenUids.size() != 0) {
                VideoSendProcessor processor = new VideoSendProcessor();
                processor.start(videoPath, bitmap, duration,
                        silent, mixAudioPath, chosenUids);
            }
            // Long videos close the whole activity with a result; other videos close only this
            // fragment.
            if (isLongVideo) {
                setResult(8888);
                finish();
            } else {
                finishWithResult(false);
                finishFragment(false);
            }
            // sendExit picks the screen to return to: 2 opens ChattingUI, 1 opens MainActivity
            // page 0 with the session list scrolled to the top, 3 opens page 2 with the contact
            // list scrolled to the top, and any other value opens nothing.
            if (sendExit == 2) {
                Intent i = new Intent();
                i.setClass(getActivity(), ChattingUI.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else if (sendExit == 1) {
                Intent i = new Intent();
                i.setClass(getActivity(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("page_index", 0);
                i.putExtra("session_list_scroll_to_top", true);
                startActivity(i);
            } else if (sendExit == 3) {
                Intent i = new Intent();
                i.setClass(getActivity(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("page_index", 2);
                i.putExtra("contact_list_scroll_to_top", true);
                startActivity(i);
            }
        } else {
            // The overlay travels to the share page as a bitmap cache key; -1 means there is no
            // overlay.
            int bitmapKeyForTransData = -1;
            if (bitmap != null) {
                bitmapKeyForTransData = AppContext.getInstance().getBitmapCache().put(bitmap);
            }

            Bundle bundle = new Bundle();
            bundle.putLong("Time", duration);
            bundle.putInt("bitmap_key", bitmapKeyForTransData);
            bundle.putString("video_path", videoPath);
            bundle.putString("mix_audio", mixAudioPath);
            // This path always passes 1 here, while openFriendChooser passes the current sendExit.
            bundle.putInt("send_exit", 1);
            bundle.putStringArrayList("chooseUidList", chosenUids);
            bundle.putBoolean("is_silent", silent);
            bundle.putBoolean("have_face", haveFace);
            bundle.putInt("phoneDirection", phoneDirection);
            bundle.putInt("phoneOrigDegress", phoneOrigDegrees);
            bundle.putBoolean("is_video_save", isSaving);
            bundle.putBoolean("share_is_multi_grid", isMultiGrid);

            String reportStr;
            if (!(reportJson instanceof JSONObject)) {
                reportStr = reportJson.toString();
            } else {
                JSONObject jsonObject = reportJson;
                reportStr = NBSJSONObjectInstrumentation.toString(jsonObject);
            }
            // The report is passed as a JSON string, because a Bundle cannot hold a JSONObject.
            bundle.putString("report_collection_json", reportStr);
            bundle.putBoolean("is_long_video", isLongVideo);
            bundle.putBoolean("is_support_wallpaper", true);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            startFragmentForResult(REQUEST_CODE_CHOOSE_FRIEND, ShareEntryFragment.class, bundle);
        }
        // Reached only when the metadata read succeeded; that branch re-enabled the buttons on its
        // own before returning.
        nextButton.setClickable(true);
        saveButton.setClickable(true);
    }

    @Override
    Bundle introMedia() {
        Bundle media = new Bundle();
        media.putString("video_path", videoPath);
        media.putString("mix_audio", mixAudioPath);
        media.putBoolean("is_silent", silent);
        return media;
    }

    @Override
    protected void openFriendChooser() {
        // Builds the same share bundle as the share branch of sendVideoAndReport, but with the
        // current sendExit and without the bitmap-key or report-JSON extras beyond what is listed.
        Bitmap bitmap = getMergedBitmap();
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(videoPath);
        String timeString = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long duration = StringUtils.parseLong(timeString, 0L);

        int bitmapKeyForTransData = -1;
        if (bitmap != null) {
            bitmapKeyForTransData = AppContext.getInstance().getBitmapCache().put(bitmap);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("Time", duration);
        bundle.putInt("bitmap_key", bitmapKeyForTransData);
        bundle.putString("video_path", videoPath);
        bundle.putString("mix_audio", mixAudioPath);
        bundle.putInt("send_exit", sendExit);
        bundle.putStringArrayList("chooseUidList", chosenUids);
        bundle.putBoolean("is_silent", silent);
        bundle.putBoolean("have_face", haveFace);
        bundle.putInt("phoneDirection", phoneDirection);
        bundle.putInt("phoneOrigDegress", phoneOrigDegrees);
        bundle.putBoolean("is_video_save", isSaving);
        bundle.putBoolean("is_support_wallpaper", true);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        startFragmentForResult(REQUEST_CODE_CHOOSE_FRIEND, ShareEntryFragment.class, bundle);
    }

    @Override
    protected void saveDecorate() {
        // Saves are ignored while the fragment is not on screen.
        if (!isInScreen()) {
            return;
        }

        // Blocks the grid while the save runs; onSaveSuccess and onSaveFailed release it.
        isGridBlocked = true;
        saveMultiGridState();
        decorateTool.pauseMusic();

        saveStartTime = System.currentTimeMillis();

        StatisticsManager.peekInstance().reportTo("video_decorate_save");

        if (!StringUtils.isEmpty(faceModeName)) {
            Map<String, String> map = new HashMap<>();
            map.put(faceModeName, faceModeLevel);
            StatisticsManager.peekInstance().reportTo("facelevelify_level_chosed_onsave", map);
        }

        if (videoEditFragment != null) {
            videoEditFragment.pausePlay();
        }
        String outputName = FileUtil.createTimestampFileName();
        String outputDir = FileUtil.getSaveDir(true);
        StringUtils.makeDirs(outputDir);

        // The extension is added later: .gif for GIF saves and .mp4 otherwise; savingPath records
        // the final name for encodeListener.
        final String outPutWithoutPostfix = outputDir + "/" + outputName;
        Bitmap bitmap = getMergedBitmap();
        // Watermark filter key from the account settings, default "default"; only non-long videos
        // use it, while long videos pass "empty".
        String filterKey = AppContext.getInstance().getAccount().getSettings().getString(80, "default");

        // Long videos without mixed audio are copied byte for byte, with no re-encoding. Those
        // with music go through an encoder so the audio can be mixed in.
        if (isLongVideo) {
            final String savePath = outPutWithoutPostfix + ".mp4";
            savingPath = savePath;

            if (StringUtils.isEmpty(mixAudioPath)) {
                if (null != saveButton) {
                    saveButton.startProcessing();
                    hideEffectButtons();
                }

                // defer runs the copy only on subscription, so it happens on the IO scheduler, and
                // the result is delivered on the main thread.
                io.reactivex.Observable<Boolean> observable = io.reactivex.Observable.defer(new Callable<io.reactivex.Observable<Boolean>>() {
                        @Override
                        public io.reactivex.Observable<Boolean> call() throws Exception {
                            return io.reactivex.Observable.just(FileUtil.copyFileChecked(new File(videoPath), new File(savePath)));
                        }
                    })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

                observable.subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean copyVideoOk) throws Exception {
                                // copyFileChecked reports failure as false instead of throwing, so
                                // both results record the save time and report it before the UI
                                // update.
                                if (copyVideoOk) {
                                    final String savePathTips = FileUtil.getSaveDirDisplayName(true);
                                    Logger.i(TAG, "save video onLoadAudioInfosSuccess:%s", savePath);

                                    saveCostTime = System.currentTimeMillis() - saveStartTime;
                                    reportSaveVideo();
                                    onSaveSuccess(savePathTips, savePath);
                                } else {
                                    saveCostTime = System.currentTimeMillis() - saveStartTime;
                                    reportSaveVideo();
                                    onSaveFailed();
                                    Logger.d(TAG, "save video fail");
                                }
                            }
                        }, new io.reactivex.functions.Consumer<Throwable>() {
                            // Exceptions from the copy go straight to onSaveFailed without
                            // recording a save time or reporting.
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.d(TAG, throwable.getMessage());
                                onSaveFailed();
                            }
                        }
                );
            } else {
                // A device-level setting chooses between the ffmpeg composer and the OpenGL
                // composer; both receive the overlay bitmap, the mixed audio and the orientation
                // values.
                if (ServerDeviceInfo.recordInfo.useFFmpegComposer) {
                    videoEncoder = new FfmpegComposer(videoPath, savePath, bitmap, mixAudioPath, !silent, true, "empty", phoneDirection, phoneOrigDegrees);
                } else {
                    WatermarkFilter watermarkFilter = new WatermarkFilter("empty", phoneDirection);
                    videoEncoder = new GlComposer(videoPath, bitmap, mixAudioPath, savePath, !silent, true, watermarkFilter, phoneOrigDegrees);
                }

                videoEncoder.setListener(encodeListener);
                videoEncoder.start();
                if (null != saveButton) {
                    saveButton.startProcessing();
                    hideEffectButtons();
                }
            }
        } else {
            if (isGif) {
                // Stops an encoder left over from an earlier save before the field is replaced.
                if (videoEncoder != null) {
                    videoEncoder.stop();
                }

                final String savePath = outPutWithoutPostfix + ".gif";
                savingPath = savePath;
                videoEncoder = new FfmpegGifEncoder(videoPath, null, savePath, false);
            } else {
                final String savePathWithoutPostfix = outPutWithoutPostfix + ".mp4";
                savingPath = savePathWithoutPostfix;

                if (ServerDeviceInfo.recordInfo.useFFmpegComposer) {
                    videoEncoder = new FfmpegComposer(videoPath, savePathWithoutPostfix, bitmap, mixAudioPath, !silent, true, filterKey, phoneDirection, phoneOrigDegrees);
                } else {
                    WatermarkFilter watermarkFilter = new WatermarkFilter(filterKey, phoneDirection);
                    videoEncoder = new GlComposer(videoPath, bitmap, mixAudioPath, savePathWithoutPostfix, !silent, true, watermarkFilter, phoneOrigDegrees);
                }
            }
            // The effect buttons stay disabled until onSaveSuccess or onSaveFailed re-enables
            // them.
            if (effectPresenter != null) {
                effectPresenter.setButtonsClickable(false);
            }

            // The listener is attached before start, so even an encoder that finishes at once has
            // someone to notify.
            videoEncoder.setListener(encodeListener);
            videoEncoder.start();
            if (null != saveButton) {
                saveButton.startProcessing();
                hideEffectButtons();
            }
        }
    }

    @Override
    protected void prepareShare() {
        // buildReportJson clears saveCostTime, so ret keeps any measured save time, and the second
        // object built for long videos carries save_time -1.
        JSONObject ret = buildReportJson(2);

        if (isLongVideo) {
            JSONObject longVideoStats = buildReportJson(2);
            StatisticsManager.peekInstance().reportJsonTo("long_video_enter_share_page", longVideoStats, ReportType.FACEU, ReportType.TOUTIAO);
        } else {
            StatisticsManager.peekInstance().reportJsonTo("video_enter_share_page", ret, ReportType.TOUTIAO, ReportType.FACEU);
            HashMap<String, String> map = ReportParamFactory.toStatsMap(2);
            StatisticsManager.peekInstance().reportTo("video_enter_share_page", map, ReportType.UM);
            StatisticsManager.peekInstance().reportTo("video_decorate_send");
        }

        // Disabled to block a second tap; sendVideoAndReport re-enables it on every return path.
        nextButton.setClickable(false);
        sendVideoAndReport(ret);
    }

    @Override
    protected void popSelf() {
        // Stops any running encoder before the fragment leaves, so it does not keep writing files
        // or calling back afterwards.
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        super.popSelf();
    }

    @Override
    protected void onFragmentInvisible(FuFragment fragment) {
        Logger.i(TAG, "onFragmentInVisible");
        super.onFragmentInvisible(fragment);
    }

    @Override
    protected void onFragmentVisible() {
        Logger.i(TAG, "onFragmentVisible");
        super.onFragmentVisible();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Playback is stopped rather than paused; onStart resumes it.
        if (videoEditFragment != null) {
            videoEditFragment.stopPlay();
        }

        if (decorateTool != null) {
            decorateTool.onPause();
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle fromBundle, Bundle toBundle) {
        super.onFragmentResult(requestCode, resultCode, fromBundle, toBundle);

        // Request 401 with RESULT_OK returns an edited video: the save state is reset and the
        // preview switches to the new file.
        if (requestCode == 401) {
            if (resultCode == Activity.RESULT_OK) {
                // Resets the save button, so the edited video has to be saved again before it
                // counts as saved.
                resetSaveButton();

                videoPath = toBundle.getString("video_path");

                if (videoEditFragment != null) {
                    videoEditFragment.updateVideoPath(videoPath);
                }
            }
        }
    }

    @Override
    public void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePlayButton() {
        playButton.setVisibility(View.GONE);
    }

    @Override
    public void released() {
        playButton.setVisibility(View.GONE);
    }

    @Override
    boolean hasUnsavedEffect() {
        // A chosen music track alone is enough to count as an unsaved effect.
        return !StringUtils.isEmpty(mixAudioPath) || super.hasUnsavedEffect();
    }

    @Override
    void reportSaveInfo(HashMap<String, String> map) {

        if (effectPresenter == null) {
            map.put("音乐", "无"); // music
        } else {
            map.put("音乐", decorateTool.getMusicName()); // music
        }

        map.put("静音", silent ? "true" : "false");
        // Duration is rounded to whole seconds; for example, 2600 ms becomes 2.6 and then "3s".
        map.put("视频时长", Math.round(CommonUtils.getVideoDuration(videoPath) / 1000f) + "s");

        StatisticsManager.peekInstance().reportTo("decorate_save_video_infoV2",
                map, new ReportType[0]);

        // The first argument only tells whether the tool fragment exists; the music name comes
        // from decorateTool.
        DecorateStats.reportSaveVideoInfo(effectPresenter != null, decorateTool.getMusicName());
    }

    /**
     * Sets contentRatio to width divided by height; for example, a 720x1280 video gives 0.5625. If
     * the metadata cannot be read, or a dimension is missing and Integer.valueOf throws, the
     * screen's own width-to-height ratio is used instead.
     */
    void loadVideoRatio() {
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(videoPath);
            int videoWidth = Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            retr.release();

            contentRatio = videoWidth * 1.0f / videoHeight;
        } catch (Exception e) {
            Logger.i(TAG, "load video info onPreviewAudioFailed");
            // The width is converted to float first, so the division keeps its fraction.
            contentRatio = CommonUtils.getScreenWidth() * 1.0f / CommonUtils.getScreenHeight();
        }
    }

    void saveMultiGridState() {
        // Reports whether this save comes from a multi-grid video.
        DecorateStats.reportSaveGridVideos(isMultiGrid);
    }

    void applyDecorateSettings() {
        // Reports the capture settings once the video path is known, just before the view is
        // built.
        DecorateStats.reportTakeVideo(isMultiGrid, effectName, phoneDirection, comeFromMultiCamera, videoPath);
    }

    @Override
    public void onSoundToggled(boolean silentEnabled) {
        // Stored even when the preview does not exist yet, so later saves and sends still use the
        // chosen setting.
        this.silent = silentEnabled;
        if (videoEditFragment != null) {
            if (silentEnabled) {
                videoEditFragment.mute();
            } else {
                videoEditFragment.unmute();
            }
        }
    }

    @Override
    public String getEffectKey() {
        // Fixed statistics keys that separate video saves from other media types.
        return "1302_save_video_decorate_eye_level";
    }

    @Override
    public String getFaceModeKey() {
        return "1304_save_video_decorate_face_level";
    }

    @Override
    protected void onInfoChanged(int interactionType, String interactionInfo, String modeLevel) {
        // Only the info string is kept, as the mixed audio path; the interaction type and mode
        // level are ignored here.
        this.mixAudioPath = interactionInfo;
    }

    private void reportSaveVideo() {
        // Long videos send one JSON report; other videos also send the parent's save stats and a
        // map-based report. Each buildReportJson call consumes saveCostTime.
        if (isLongVideo) {
            JSONObject stats = buildReportJson(2);
            StatisticsManager.peekInstance().reportJsonTo("long_video_save", stats, ReportType.FACEU, ReportType.TOUTIAO);
        } else {
            reportSaveStats();
            StatisticsManager.peekInstance().reportJsonTo("video_save_video", buildReportJson(2), ReportType.TOUTIAO, ReportType.FACEU);
            HashMap<String, String> map = ReportParamFactory.toStatsMap(2);
            StatisticsManager.peekInstance().reportTo("video_save_video", map, ReportType.UM);
        }
    }

    @Override
    protected JSONObject buildReportJson(int hasFace) {
        // Adds save_time to the parent's report and then resets it to -1, so a later report
        // without a new save sends -1.
        JSONObject statsBase = super.buildReportJson(hasFace);
        try {
            statsBase.put("save_time", saveCostTime);
            // 测完一次后清空此数据
            saveCostTime = -1;
        } catch (Exception e) {
            Logger.e(TAG, "error at collectBaseReportData :" + e.getMessage());
        }
        return statsBase;
    }
}
