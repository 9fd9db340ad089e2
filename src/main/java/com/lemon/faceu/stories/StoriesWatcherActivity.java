/*
 * Plays one sender's stories full screen, one after another. showCurrentStory asks the story
 * storage for the story after msgLocalId, then finishes, starts a load or plays it through
 * prepareStory. The storage listener replays once a load succeeds and retries a failed load.
 * Playback start runs a progress timer whose ticks check shouldFinishStory. When a story ends, its
 * read state is saved, msgLocalId moves to it and showCurrentStory runs again unless pendingFinish
 * is set. The back key, the failure dialog and a swipe down while loading call finishShow
 * directly, which stops the player, preload, timer and storage listener.
 */
package com.lemon.faceu.stories;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.fragment.StoryPlayer;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.GestureRelativeLayout;
import com.lemon.faceu.view.ProgressWheel;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

@NBSInstrumented
public class StoriesWatcherActivity extends FuActivity implements TraceFieldInterface {
    // common
    Handler mainHandler = new Handler(Looper.getMainLooper());

    // stories data
    String uid = null;
    /**
     * Position in the sender's story list: getNextStory and sumBurnTimeAfter look after this
     * value. It starts from the intent extra (-1 if absent) and is overwritten with the story id
     * of each story that ends, so the next showCurrentStory moves past it.
     */
    long msgLocalId = -1;
    /**
     * Total burn time of the stories after msgLocalId, handed to the progress wheel together with
     * the current story's own burn time.
     */
    long storyDuration = 0;
    /**
     * Read from the intent extra "type". A value of 2 selects the ...Two read-state updates; any
     * other value selects the ...One updates.
     */
    int showType = 1;
    StoryInfo currentStory = null;
    /**
     * Non-null while a preload runs, which keeps showCurrentStory from starting a second one. It
     * is cleared on the main thread when the preload reports finish, or in finishShow.
     */
    AutoLoadStoryProcessor preloadTask = null;
    /**
     * Counts retries of a failed load for one localId. A failure for a different localId resets
     * it. Its fields are read and written from storyListener.
     */
    volatile RetryState retryState = new RetryState();

    private class RetryState {
        public int count;
        public long retryLocalId;
    }

    // play logic
    boolean pendingFinish = false;
    /**
     * True while the operation guide overlay is up; set in showGuide and cleared by
     * GuideCloseListener.
     */
    boolean guideShowing = false;
    /**
     * Local ids of stories that were skipped or stopped. Entries are only ever added. The next
     * timer tick treats a story in this set as finished.
     */
    Set<Long> skippedStoryIds = new HashSet<>();
    /**
     * Created on the first startProgressTimer call and reused for every later story.
     */
    CountdownTimer progressTimer = null;

    // animation
    Animation fadeOutAnim;
    Animation fadeInAnim;
    /**
     * False until the exit and next ViewStubs have been inflated. After that, showExitButtons only
     * re-shows the inflated layouts.
     */
    boolean exitShown = false;

    // view
    GestureRelativeLayout storiesRoot;
    RelativeLayout videoContainer;
    RelativeLayout contentLayout;
    ImageView coverView;
    Button playButton;
    ProgressWheel progressWheel;
    View loadingView;

    // story video
    StoryPlayer storyPlayer;
    StoryLoader storyLoader;

    /**
     * Registered for event type 2 in initContent and removed in finishShow. It reacts only to
     * status changes of a story from this sender with the current story's id. Status 3 (load
     * success) replays the story on the UI thread, and status 2 retries the load within a budget.
     */
    private LongKeyCache.LongEventListener storyListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int type, final long localId, int changeTypes) {
            switch (type) {
                case 2:
                    // 0x10: the status bit of the change mask
                    if ((changeTypes & 0x10) == 0) {
                        Logger.d("StoriesWatcherActivity", "change bitmask not include status");
                        break;
                    }

                    // When no story has been picked yet, for example while the guide is open,
                    // status changes are ignored.
                    if (currentStory == null) {
                        break;
                    }

                    StoryInfo info = AppContext.getInstance().getAccount().getStoryStorage().getStory(localId);
                    if (info == null) {
                        Logger.d("StoriesWatcherActivity", "can't find localId: " + localId);
                        break;
                    }

                    // Matching is by sender uid and story id, not by local id. uid must be
                    // non-null here, since equals is called on it.
                    if (!uid.equals(info.getSendUid()) || info.getStoryId() != currentStory.getStoryId()) {
                        Logger.d("StoriesWatcherActivity", "not same story");
                        break;
                    }

                    // showCurrentStory queries the storage again rather than using info, so it
                    // re-checks the cover and video files before playing.
                    if (info.getStatus() == 3) {
                        Logger.d("StoriesWatcherActivity", "load success");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d("StoriesWatcherActivity", "try show localId " + localId);
                                showCurrentStory();
                            }
                        });
                    } else if (info.getStatus() == 2) {
                        // Retry budget, traced: the first failure sets count to 1 and retries.
                        // Failure two raises count to 2 and retries, and failure three raises it
                        // to 3 and retries. Failure four finds 3 < 3 false and shows the
                        // network-failed dialog, so there are three retries in all.
                        if (retryState.retryLocalId == localId) {
                            if (retryState.count < 3) {
                                ++retryState.count;
                                Logger.d("StoriesWatcherActivity", "failed retry load story retry count" + retryState.count);
                                retryLoad(localId);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialogParams params = new AlertDialogParams();
                                        params.setContent(getString(R.string.str_network_failed));
                                        params.setPositiveText(getString(R.string.str_ok));
                                        // Request code 0 marks this dialog; onFragmentResult
                                        // finishes the activity when its result comes back.
                                        startFragment(0, params);
                                        Logger.d("StoriesWatcherActivity", "retry load story exceeded, finish");
                                    }
                                });
                            }
                        }else {
                            // A failure for a new localId starts a fresh budget at count 1.
                            retryState.retryLocalId = localId;
                            retryState.count = 1;
                            retryLoad(localId);
                            Logger.d("StoriesWatcherActivity", "failed retry load story retry count : " + retryState.count);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted by showExitButtons 3000 ms after the latest tap. It stops both weak-tip animations
     * and fades out the next and exit layouts. It relies on showExitButtons having inflated those
     * views before posting it.
     */
    Runnable hideTipsTask = new Runnable() {
        @Override
        public void run() {
            ImageView iv_tip_left = (ImageView) storiesRoot.findViewById(R.id.iv_weak_tip_left);
            ImageView iv_tip_down = (ImageView) storiesRoot.findViewById(R.id.iv_weak_tip_down);
            ((AnimationDrawable) iv_tip_left.getBackground()).stop();
            ((AnimationDrawable) iv_tip_down.getBackground()).stop();

            View vRlShowImageNext = storiesRoot.findViewById(
                    R.id.rl_showImage_next);
            View vRlShowImageExit = storiesRoot.findViewById(
                    R.id.rl_showimage_exit);
            vRlShowImageNext.setVisibility(View.GONE);
            vRlShowImageExit.setVisibility(View.GONE);
            vRlShowImageNext.startAnimation(fadeOutAnim);
            vRlShowImageExit.startAnimation(fadeOutAnim);
        }
    };


    /**
     * Callbacks from StoryPlayer. onStart hops to the main thread to start the countdown.
     * onInterrupted and onReady toggle the play button and pause or resume the wheel, which in
     * turn gates the timeout check in shouldFinishStory.
     */
    StoryPlayer.PlayerListener playerListener = new StoryPlayer.PlayerListener() {
        @Override
        public void onStart() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // By the time this post runs, there may be no current story anymore.
                    if (storiesRoot == null || currentStory == null) {
                        return;
                    }
                    // The tag is true only when prepareStory loaded a cover bitmap, so the cover
                    // is shown over the video only in that case.
                    if (coverView.getTag() != null) {
                        coverView.setVisibility(View.VISIBLE);
                    }
                    progressWheel.setTimes(storyDuration, CommonUtils.currentTimeMillis(), currentStory.getBurnTime());
                    startProgressTimer();
                }
            });
        }

        @Override
        public void onStop() {
            // Marks the stopped story as skipped so the next timer tick ends it.
            skippedStoryIds.add(currentStory.getLocalId());
        }

        @Override
        public void onInterrupted() {
            playButton.setVisibility(View.VISIBLE);
            // A paused wheel makes shouldFinishStory skip its timeout check, so an interrupted
            // story does not time out; the play button resumes the player.
            progressWheel.pause();
        }

        @Override
        public void onReady() {
            playButton.setVisibility(View.GONE);
            progressWheel.resume();
        }

        @Override
        public void released() {
            playButton.setVisibility(View.GONE);
        }
    };

    /**
     * Runs on the main looper at each progress timer tick. Once shouldFinishStory agrees, it stops
     * the timer and player, records the story as read, then advances to the next story or
     * finishes.
     */
    CountdownTimer.TimerListener timerListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {

            if (!shouldFinishStory()) {
                return;
            }

            if (null == currentStory) {
                Logger.e("StoriesWatcherActivity", "have finished?");
                return;
            }

            Logger.i("StoriesWatcherActivity", "story: %d read end", currentStory.getStoryId());
            progressTimer.stop();
            storyPlayer.stop();
            // save msg state
            msgLocalId = currentStory.getStoryId();
            if (2 == showType) {
                /**
                 * 1. 新的表示已读
                 * 2. 更新某个账号总已读
                 */
                StoryModel.updateReadMaxIdTwo(currentStory.getSendUid(), msgLocalId);
                StoryModel.decrementUnreadTwo(currentStory.getSendUid());
            } else {
                /**
                 * 1. 新的表示已读
                 * 2. 更新某个账号总已读
                 */
                StoryModel.updateReadMaxIdOne(currentStory.getSendUid(), msgLocalId);
                StoryModel.decrementUnreadOne(currentStory.getSendUid());
            }

            // pendingFinish is set by a downward swipe or by onStop, so the activity closes at the
            // end of the current story instead of advancing.
            if (!pendingFinish) {
                showCurrentStory();
            } else {
                finishShow();
            }
        }
    };

    /**
     * The preload may report completion off the main thread. Clearing preloadTask on the main
     * thread lets showCurrentStory start a new preload later.
     */
    class AutoLoadFinishListener implements AutoLoadStoryProcessor.OnFinishListener {
        @Override
        public void onFinish() {
            Logger.d("StoriesWatcherActivity", "auto load finish!");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    preloadTask = null;
                }
            });
        }
    }

    /**
     * Most gestures here only mark state: they add the story to skippedStoryIds or set
     * pendingFinish, and the next timer tick acts on it. The exception is a downward swipe while
     * loading, which finishes at once.
     */
    GestureRelativeLayout.GestureListener gestureListener = new GestureRelativeLayout.GestureListener() {
        @Override
        public void onClick() {
            // A tap during loading does nothing; otherwise it brings up the next and exit
            // overlays.
            boolean isLoading = loadingView.getVisibility() == View.VISIBLE;
            if (!isLoading) {
                showExitButtons();
            }
        }

        @Override
        public void onSwipeDown() {
            boolean isLoading = loadingView.getVisibility() == View.VISIBLE;
            if (isLoading) {
                finishShow();
            } else {
                // While a story is showing, a downward swipe both skips it and sets pendingFinish,
                // so the next tick marks it read and closes the activity.
                pendingFinish = true;
                if (currentStory != null) {
                    Logger.i("StoriesWatcherActivity", "onDownSlip, story id:%d", currentStory.getLocalId());
                    skippedStoryIds.add(currentStory.getLocalId());
                }
            }
        }

        @Override
        public void onSwipeLeft() {
            boolean isLoading = loadingView.getVisibility() == View.VISIBLE;
            // Skipping makes the next tick treat the story as finished, mark it read and advance
            // to the following one.
            if (!isLoading && currentStory != null) {
                Logger.i("StoriesWatcherActivity", "skip story id: " + currentStory.getLocalId());
                skippedStoryIds.add(currentStory.getLocalId());
            }
        }

        @Override
        public void onSwipeRight() {
        }

    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_stories_watcher;
    }

    /**
     * Binds the views and reads the extras uid, msgLocalId and type. It then either shows the
     * one-time guide or starts playback, and registers the storage listener. The extras must be
     * read before showCurrentStory, which queries by uid and msgLocalId.
     */
    @Override
    protected void initContent(FrameLayout root, Bundle savedInstance) {
        storiesRoot = (GestureRelativeLayout) root.findViewById(R.id.grl_stories_watcher_root);
        progressWheel = (ProgressWheel) root.findViewById(R.id.pw_lefttime);
        videoContainer= (RelativeLayout) root.findViewById(R.id.vv_video_container);
        coverView = (ImageView) root.findViewById(R.id.iv_cover_content);
        loadingView= root.findViewById(R.id.fl_loading_container);
        contentLayout = (RelativeLayout) root.findViewById(R.id.rl_content_layout);
        storiesRoot.setOnGestureEventListener(gestureListener);
        playButton = (Button) root.findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                storyPlayer.resume();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fadein);

        // The player renders into videoContainer.
        storyPlayer = new StoryPlayer(videoContainer);

        uid = getIntent().getStringExtra("uid");
        msgLocalId = getIntent().getLongExtra("msgLocalId", -1);
        showType = getIntent().getIntExtra("type", 1);

        // setting 66: whether the operation guide has been shown
        if (AppContext.getInstance().getAccount().getSettings().getInt(66, 0) == 0) {
            // On the first run, playback waits until GuideCloseListener calls showCurrentStory.
            // The setting is written at once, so later launches go straight to playback.
            showGuide();
            AppContext.getInstance().getAccount().getSettings().setInt(66, 1);
        } else {
            showCurrentStory();
        }

        hideStatusBar(this);
        // Only finishShow removes this listener.
        AppContext.getInstance().getAccount().getStoryStorage().addListener(2, storyListener);
    }

    /**
     * Back ends the session through finishShow, so the player, timer and listener are stopped
     * before finish; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishShow();
                consumed = true;
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }
        return consumed;
    }

    /**
     * Leaving the screen marks the current story skipped and sets pendingFinish, so the next timer
     * tick closes the activity rather than advancing.
     */
    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        pendingFinish = true;
        if (currentStory != null) {
            Logger.i("StoriesWatcherActivity", "onStop, story id:%d", currentStory.getLocalId());
            skippedStoryIds.add(currentStory.getLocalId());
        }
        super.onStop();
    }

    /**
     * Inflates the guide stub and starts its two tip animations. The tip backgrounds must be
     * AnimationDrawables for the casts to succeed.
     */
    void showGuide() {
        guideShowing = true;
        ViewStub viewStub = (ViewStub) storiesRoot.findViewById(R.id.vs_stories_watch_oper_guide);
        viewStub.setVisibility(View.VISIBLE);

        Button btn_close = (Button) storiesRoot.findViewById(R.id.btn_close_guide);
        ImageView iv_tip_left = (ImageView) storiesRoot.findViewById(R.id.iv_tip_left);
        ImageView iv_tip_down = (ImageView) storiesRoot.findViewById(R.id.iv_tip_down);

        btn_close.setOnClickListener(new GuideCloseListener());
        ((AnimationDrawable) iv_tip_left.getBackground()).start();
        ((AnimationDrawable) iv_tip_down.getBackground()).start();
    }

    /**
     * Hides the guide and starts the playback that initContent held back while the guide was up.
     */
    @NBSInstrumented
    class GuideCloseListener implements android.view.View.OnClickListener {


        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            guideShowing = false;
            storiesRoot.findViewById(R.id.rl_stories_watch_oper_guide).setVisibility(View.GONE);
            showCurrentStory();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * The first call inflates the exit and next ViewStubs and fades them in; later calls re-show
     * the inflated layouts. In both cases it restarts the weak-tip animations and reschedules
     * hideTipsTask, so the overlays hide 3000 ms after the latest tap.
     */
    void showExitButtons() {
        if (exitShown) {
            View rlShowImageExit = storiesRoot.findViewById(R.id.rl_showImage_next);
            rlShowImageExit.setVisibility(View.VISIBLE);
            View nextBtn = storiesRoot.findViewById(R.id.rl_showimage_exit);
            nextBtn.setVisibility(View.VISIBLE);
            rlShowImageExit.startAnimation(fadeInAnim);
            nextBtn.startAnimation(fadeInAnim);
        } else {
            ViewStub vsShowImageExit = (ViewStub) storiesRoot.findViewById(R.id.vs_showimage_exit);
            ViewStub vsShowImageNext = (ViewStub) storiesRoot.findViewById(R.id.vs_showimage_next);
            exitShown = true;

            vsShowImageExit.setVisibility(View.VISIBLE);
            vsShowImageNext.setVisibility(View.VISIBLE);
            vsShowImageExit.startAnimation(fadeInAnim);
            vsShowImageNext.startAnimation(fadeInAnim);
        }

        ImageView iv_tip_left = (ImageView) storiesRoot.findViewById(R.id.iv_weak_tip_left);
        ImageView iv_tip_down = (ImageView) storiesRoot.findViewById(R.id.iv_weak_tip_down);
        ((AnimationDrawable) iv_tip_down.getBackground()).start();
        ((AnimationDrawable) iv_tip_left.getBackground()).start();
        // Removing the pending task first leaves only one scheduled hide, counted from this tap.
        mainHandler.removeCallbacks(hideTipsTask);
        mainHandler.postDelayed(hideTipsTask, 3000);
    }

    // story operator

    private void retryLoad(long localId) {
        // StoryLoader is created on first use and reused. The loading screen stays up until a
        // status-3 event leads showCurrentStory to prepareStory, which hides it.
        if (storyLoader == null) {
            storyLoader = new StoryLoader();
        }
        storyLoader.startLoad(localId);
        showLoading();
    }

    /**
     * 从数据库中获取story，并进行显示。
     * 1. story被删除- 关闭activity
     * 2. story正在loading - 显示loading
     * 3. story已经loading完毕 - 播放message
     */
    void showCurrentStory() {
        // The story after msgLocalId for this sender; null means none is left, and the activity
        // finishes.
        currentStory = AppContext.getInstance().getAccount().getStoryStorage().getNextStory(uid, msgLocalId);
        if (currentStory == null) {
            finishShow();
        } else if (currentStory.getStatus() == 0) {
            // Status 0 means the story was never loaded, so a load is started.
            Logger.d("StoriesWatcherActivity", "story is not ready");
            retryLoad(currentStory.getLocalId());
        } else if (1 == currentStory.getStatus()) {
            // Status 1 means a load is already running; storyListener replays the story once it
            // reports success.
            Logger.d("StoriesWatcherActivity", "story is loading");
            showLoading();
        } else if (!StringUtils.isEmpty(currentStory.getCoverUrl()) &&
                ImageOptions.openStream(ImageOptions.getDefault(),
                        FileUtil.hashFileName(currentStory.getCoverUrl()), null) == null) {
            // The status says ready, but the cached cover file, named by the hash of its URL,
            // cannot be opened, so the story is fetched again.
            Logger.d("StoriesWatcherActivity", "cover not exists");
            retryLoad(currentStory.getLocalId());
        } else if (!StringUtils.isEmpty(currentStory.getVideoUrl()) &&
                ImageOptions.openStream(ImageOptions.getDefault(),
                        FileUtil.hashFileName(currentStory.getVideoUrl()), null) == null) {
            // Same check for the cached video file; an empty video URL skips it.
            Logger.d("StoriesWatcherActivity", "video not exists");
            retryLoad(currentStory.getLocalId());
        } else {
            prepareStory();
            // 当前的story准备播放的时候，如果后面没有预加载好的story，那么执行预加载
            if (!AppContext.getInstance().getAccount().getStoryStorage().hasExpectedCountAfter(currentStory.getSendUid(), currentStory.getStoryId(), 2) && preloadTask == null) {
                // A preload starts only when hasExpectedCountAfter with 2 returns false and no
                // preload is running. The processor is given 3 and starts after the current
                // story's id.
                preloadTask = new AutoLoadStoryProcessor(currentStory.getSendUid(), currentStory.getStoryId(), 3);
                preloadTask.setFinishListener(new AutoLoadFinishListener());
                preloadTask.start();
                Logger.d("StoriesWatcherActivity", "next two story is not loaded, so load next 5 story");
            }
        }
    }

    /**
     * Posted to the main handler because retryLoad can reach it from storyListener callbacks.
     */
    private void showLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void hideLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Hides loading, loads the cover bitmap, opens the cached video stream and starts the player.
     * A story with no video URL never starts the player, so the wheel and timer start here instead
     * of in playerListener.onStart.
     */
    void prepareStory() {
        hideLoading();
        // Besides this story, storyDuration sums the burn times of the stories after msgLocalId.
        if (currentStory != null) {
            // video message
            // Step 1: load cover
            // Step 2: prepare video player
            // Step 3: play video
            storyDuration = AppContext.getInstance().getAccount().getStoryStorage().sumBurnTimeAfter(uid, msgLocalId);
            Bitmap coverBitmap = null;
            if (!StringUtils.isEmpty(currentStory.getCoverUrl())) {
                coverBitmap = BitmapLoader.loadFromStream(ImageOptions.getDefault(), currentStory.getCoverUrl());
            }
            InputStream inputStream = ImageOptions.openStream(ImageOptions.getDefault(),
                    FileUtil.hashFileName(currentStory.getVideoUrl()), null);
            // The tag records whether a cover bitmap was loaded; playerListener.onStart reads it.
            if (coverBitmap != null) {
                coverView.setImageBitmap(coverBitmap);
                coverView.setTag(true);
            } else {
                coverView.setVisibility(View.GONE);
                coverView.setTag(null);
            }

            if (StringUtils.isEmpty(currentStory.getVideoUrl())) {
                videoContainer.setVisibility(View.GONE);
            } else {
                videoContainer.setVisibility(View.VISIBLE);
                storyPlayer.playStream(inputStream, playerListener, false);
            }

            // With no video, the cover is shown and the countdown starts right away.
            if (StringUtils.isEmpty(currentStory.getVideoUrl())) {
                coverView.setVisibility(View.VISIBLE);
                progressWheel.setTimes(storyDuration, CommonUtils.currentTimeMillis(), currentStory.getBurnTime());
                startProgressTimer();
            }
        }
    }


    /**
     * Restarted with start(250, 250) for each story; each tick goes to timerListener.
     */
    private void startProgressTimer() {
        if (null == progressTimer) {
            progressTimer = new CountdownTimer(Looper.getMainLooper(), timerListener);
        }
        progressTimer.start(250, 250);
    }

    /**
     * Returns true if the current story was skipped, or if the wheel is running and its played
     * time has reached the story's burn time. For example, with a burn time of 5000 and 5000
     * played, it returns true on that tick. A paused wheel never times out, and currentStory must
     * be non-null.
     */
    boolean shouldFinishStory() {
        boolean bShouldFinish = false;
        if (skippedStoryIds.contains(currentStory.getLocalId())) {
            Logger.i("StoriesWatcherActivity", "story have been skip");
            bShouldFinish = true;
        }

        if (!progressWheel.isPaused()) {
            if (progressWheel.getAlreadyPlayedTime() >= currentStory.getBurnTime()) {
                Logger.i("StoriesWatcherActivity", "story read timeout");
                bShouldFinish = true;
            }
        }

        return bShouldFinish;
    }

    /**
     * Tears down everything that can call back into this activity before finishing: the player,
     * any running preload, the progress timer and the storage listener.
     */
    void finishShow() {
        Logger.i("StoriesWatcherActivity", "finishShow");
        storyPlayer.stop();
        if (preloadTask != null) {
            preloadTask.stop();
            preloadTask = null;
        }

        if (null != progressTimer) {
            progressTimer.stop();
        }
        AppContext.getInstance().getAccount().getStoryStorage().removeListener(2, storyListener);
        finish();
    }

    @Override
    protected void onDestroy() {
        // hideTipsTask may still be pending from the last tap; removing it stops it from running
        // after destroy.
        if (mainHandler != null && hideTipsTask != null) {
            mainHandler.removeCallbacks(hideTipsTask);
        }
        super.onDestroy();
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Request code 0 is the network-failure dialog started by storyListener, so its result
        // ends the session.
        if (requestCode == 0) {
            finishShow();
        }
    }

    /**
     * The tracing hooks in these lifecycle methods wrap the base calls and do not change playback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(this.getClass().getName());
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart() {
        // Reports the start to the application state monitor; onStop reports the matching stop.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
    }
}
