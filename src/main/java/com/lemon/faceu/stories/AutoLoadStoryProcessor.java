/*
 * Preloads up to loadCount stories of one sender, one at a time, starting after a given story id.
 * loadNextStory asks story storage for the story after lastStoryId and starts a StoryLoader when
 * its status is 0 or 2, then waits. The storage listener that start registers calls onEvent, which
 * moves on once that same story reaches status 2 or 3. Every story visited counts against
 * remainingLoadCount. stop sets that count to zero and unregisters, so a step already queued on
 * the task runner ends at the limit check and calls onFinish.
 */
package com.lemon.faceu.stories;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;

public class AutoLoadStoryProcessor implements LongKeyCache.LongEventListener {

    String moduleId;

    long lastStoryId;

    int remainingLoadCount;

    OnFinishListener finishListener = null;

    public AutoLoadStoryProcessor(String mid, long storyId, int loadCount) {
        this.moduleId = mid;
        this.lastStoryId = storyId;
        this.remainingLoadCount = loadCount;
    }

    public void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void start() {
        Logger.d("AutoLoadStoryProcessor", "start id(not include): " + lastStoryId);
        loadNextStory();
        // Type 2 is the same event type that onEvent accepts.
        AppContext.getInstance().getAccount().getStoryStorage().addListener(2, this);
    }

    public void stop() {
        remainingLoadCount = 0;
        AppContext.getInstance().getAccount().getStoryStorage().removeListener(2, this);
    }

    void loadNextStory() {
        Logger.d("AutoLoadStoryProcessor", "load next story");
        if (remainingLoadCount <= 0) {
            Logger.i("AutoLoadStoryProcessor", "load count reach limit");
            if (finishListener != null) {
                finishListener.onFinish();
            }
            return;
        }
        StoryInfo nextStory = AppContext.getInstance().getAccount().getStoryStorage().getNextStory(moduleId, lastStoryId);
        // Running out of stories ends the chain without calling onFinish, and the listener stays
        // registered until stop is called.
        if (nextStory == null) {
            Logger.i("AutoLoadStoryProcessor", "can't get next story info for " + lastStoryId);
            return;
        }

        // lastStoryId moves forward before the status checks. That makes onEvent react only to
        // this story, and the next lookup starts after it.
        lastStoryId = nextStory.getStoryId();
        Logger.d("AutoLoadStoryProcessor", "try load story: " + lastStoryId);

        // Another loader is already working on this story. It still counts, and since lastStoryId
        // now points at it, this processor resumes from onEvent when that load finishes.
        if (1 == nextStory.getStatus()) {
            Logger.i("AutoLoadStoryProcessor", "someone is loading " + nextStory.getStoryId());
            remainingLoadCount -= 1;
            return;
        }

        // Statuses 0 and 2 start a new load and wait for onEvent. Any other status skips the story
        // on a task-runner thread instead of recursing. For example, with a count of 3 and a first
        // story of status 3, the count drops to 2, and a following status-0 story is loaded with 1
        // left.
        if (nextStory.getStatus() == 0 || 2 == nextStory.getStatus()) {
            StoryLoader storyLoader = new StoryLoader();
            storyLoader.startLoad(nextStory.getLocalId());
            remainingLoadCount -= 1;
        } else {
            // already loaded: skip it and move on to the next one
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    remainingLoadCount -= 1;
                    loadNextStory();
                }
            }, "load_next");
        }
    }

    @Override
    public void onEvent(int eventType, long localStoryId, int bitmap) {
        // Only type-2 changes that set bit 0x10 of the change mask get past here, and then only
        // for the awaited story of this sender.
        if (2 != eventType) {
            Logger.d("AutoLoadStoryProcessor", "change type not equal, type: " + eventType);
        } else if ((bitmap & 0x00000010) == 0) {
            Logger.d("AutoLoadStoryProcessor", "change bitmask not include status");
        } else {
            StoryInfo storyInfo = AppContext.getInstance().getAccount().getStoryStorage().getStory(localStoryId);
            if (storyInfo == null) {
                Logger.d("AutoLoadStoryProcessor", "can't find localId: " + localStoryId);
            } else if (!moduleId.equals(storyInfo.getSendUid()) || storyInfo.getStoryId() != lastStoryId) {
                Logger.d("AutoLoadStoryProcessor", "not same story");
            } else {
                // Only statuses 2 and 3 continue the chain; any other status on the awaited story
                // keeps waiting.
                if (storyInfo.getStatus() == 3 || storyInfo.getStatus() == 2) {
                    loadNextStory();
                } else {
                    Logger.d("AutoLoadStoryProcessor", "not finish status");
                }
            }
        }
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
