/*
 * Prepares a stored story for display by walking a small state machine: mark the story as loading,
 * make sure its cover image is cached, make sure a second media file is cached, then record
 * success or failure. Each step runs on TaskRunner under "story_loading" and reports back through
 * dispatchAction, which advances loadStateMachine and schedules execute again. The machine and
 * storyId are the only state carried between steps. Download callbacks re-enter the same path, so
 * a step may complete on another thread and trigger the next one.
 */
package com.lemon.faceu.stories;

import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.download2.DownloadManager;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

public class StoryLoader {
    /**
     * Holds the current step; states 0, 1 and 2 do work, while 3 and 4 end the run.
     */
    StateMachine loadStateMachine = new StateMachine();
    /**
     * Every step reads this instead of taking it as a parameter, so it must be set before the
     * first execute.
     */
    long storyId;

    /**
     * Used by fetchCover; progress is ignored and only the outcome moves the machine, 0 for
     * success and 1 for failure.
     */
    DownloadListener coverListener = new DownloadListener() {
        @Override
        public void onSuccess(String url, String savePath) {
            dispatchAction(0);
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onFailure(String errMsg) {
            dispatchAction(1);
        }
    };

    /**
     * Same outcome mapping for the download started by fetchAvatar.
     */
    DownloadListener avatarListener = new DownloadListener() {
        @Override
        public void onSuccess(String url, String savePath) {
            dispatchAction(0);
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onFailure(String errMsg) {
            dispatchAction(1);
        }
    };

    public StoryLoader() {
    // Read as state, action, next state, matching hasRule(state, action): action 0 moves 0 to 1 to
    // 2 to 4, and action 1 from 0, 1 or 2 goes to 3. States 3 and 4 get no rules, so any later
    // action there is logged and dropped.
    loadStateMachine.addRule(0, 0, 1);
    loadStateMachine.addRule(0, 1, 3);
    loadStateMachine.addRule(1, 0, 2);
    loadStateMachine.addRule(1, 1, 3);
    loadStateMachine.addRule(2, 0, 4);
    loadStateMachine.addRule(2, 1, 3);
}

    public void startLoad(long storyId) {
        this.storyId = storyId;

        StoryInfo story = AppContext.getInstance().getAccount().getStoryStorage().getStory(storyId);
        // Status 1 is the value checkLoadingStatus writes, so a story already marked loading is
        // not started a second time.
        if (story != null && 1 == story.getStatus()) {
            Logger.i("StoryLoadProcessor", "story: %d is already loading", this.storyId);
            return;
        }

        // Reset so that a loader reused after an earlier run starts again from the first step.
        loadStateMachine.setState(0);
        execute();
        Logger.i("StoryLoadProcessor", "start load " + storyId);
    }

    void execute() {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                Logger.i("StoryLoadProcessor", "execute state:%d", loadStateMachine.getState());
                // Switches on the state at the time the task runs, not when it was queued.
                switch (loadStateMachine.getState()) {
                    case 0:
                        checkLoadingStatus();
                        break;
                    case 1:
                        fetchCover();
                        break;
                    case 2:
                        fetchAvatar();
                        break;
                    case 3:
                        markLoadFailed();
                        break;
                    case 4:
                        markLoadSucceeded();
                }
            }
        }, "story_loading");
    }

    void dispatchAction(int action) {
        // Rejecting unknown pairs stops a late callback, such as a download result arriving after
        // state 3, from restarting work.
        if (!loadStateMachine.hasRule(loadStateMachine.getState(), action)) {
            Logger.e("StoryLoadProcessor", "no rule for state-action %d-%d", loadStateMachine.getState(), action);
            return;
        }

        Logger.i("StoryLoadProcessor", "state-action %d-%d", loadStateMachine.getState(), action);
        loadStateMachine.doAction(action);
        // Each accepted action schedules one new task for the new state.
        execute();
    }

    /**
     * Marks the story as loading; dispatches action 0 on success, 1 on failure.
     */
    void checkLoadingStatus() {
        // A false result from updateStatus sends the run to state 3.
        if (AppContext.getInstance().getAccount().getStoryStorage().updateStatus(this.storyId, 1)) {
            dispatchAction(0);
        } else {
            dispatchAction(1);
        }
    }

    void fetchCover() {
        StoryInfo story = AppContext.getInstance().getAccount().getStoryStorage().getStory(this.storyId);
        if (story == null) {
            dispatchAction(1);
            return;
        }

        // A story without a cover URL counts as a successful step.
        if (StringUtils.isEmpty(story.getCoverUrl())) {
            dispatchAction(0);
            return;
        }

        // Looks for a cached copy keyed by the hashed URL; a non-null path skips the download.
        String localPath = ImageOptions.getCachedPath(ImageOptions.getDefault(), FileUtil.hashFileName(story.getCoverUrl()), null);
        if (localPath != null) {
            dispatchAction(0);
            return;
        }

        // The outcome arrives later through coverListener.
        DownloadManager.getInstance().download(story.getCoverUrl(), ImageOptions.getDefault(), coverListener);
    }

    void fetchAvatar() {
        StoryInfo story = AppContext.getInstance().getAccount().getStoryStorage().getStory(this.storyId);
        if (story == null) {
            dispatchAction(1);
            return;
        }

        // Same pattern as fetchCover, applied to the video URL and finished through
        // avatarListener.
        if (StringUtils.isEmpty(story.getVideoUrl())) {
            dispatchAction(0);
            return;
        }

        String localPath = ImageOptions.getCachedPath(ImageOptions.getDefault(), FileUtil.hashFileName(story.getVideoUrl()), null);
        if (localPath != null) {
            dispatchAction(0);
            return;
        }

        DownloadManager.getInstance().download(story.getVideoUrl(), ImageOptions.getDefault(), avatarListener);
    }

    void markLoadFailed() {
        Logger.d("StoryLoadProcessor", "loadFailed");
        // Status 2 records failure; nothing follows this step.
        AppContext.getInstance().getAccount().getStoryStorage().updateStatus(this.storyId, 2);
    }

    void markLoadSucceeded() {
        Logger.d("StoryLoadProcessor", "loadSucceed");
        // Status 3 records success; nothing follows this step.
        AppContext.getInstance().getAccount().getStoryStorage().updateStatus(this.storyId, 3);
    }
}
