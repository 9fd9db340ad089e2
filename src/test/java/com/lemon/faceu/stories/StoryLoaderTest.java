/*
 * Saves one story for a signed-in account with status 0 and an empty video URL, starts a
 * StoryLoader on its local id, and polls the stored status until it reaches 2 or 3. The two tests
 * differ only in the cover URL: an empty one ends loaded, while an unreachable local port ends
 * failed.
 */
package com.lemon.faceu.stories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.StoriesStorage;
import com.lemon.faceu.common.storage.StoryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One story's loading: marked loading, cover and video fetched, then stored as loaded (3) or failed (2). */
@RunWith(RobolectricTestRunner.class)
public class StoryLoaderTest {
    /**
     * The story storage of the account saved in login, which every test's stories go through.
     */
    StoriesStorage storage;

    @Before
    public void login() {
        AppContext.getInstance().saveAccountInfo("u7", "13800000007", "eve", "13800000007", 2, "tok7",
                "Eve", "", "key", "", "", false, 0, 0);
        // Fetched after the account is saved, so it belongs to that account.
        storage = AppContext.getInstance().getAccount().getStoryStorage();
    }

    long story(long storyId, String coverUrl) {
        StoryInfo info = new StoryInfo();
        info.setSendUid("friend");
        info.setStoryId(storyId);
        info.setCoverUrl(coverUrl);
        info.setVideoUrl("");
        info.setStatus(0);
        // Returns the local row id that the loader and the poll take, which is not the story id
        // passed in.
        return storage.save(info);
    }

    int statusWhenDone(long localId) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds; each round idles the main looper first so
        // the loader's posted steps get to run.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int status = storage.getStory(localId).getStatus();
            if (status == 2 || status == 3) {
                return status;
            }
            Thread.sleep(50);
        }
        // On timeout the last status is returned as it is, so the assertion shows the stuck value.
        return storage.getStory(localId).getStatus();
    }

    @Test
    public void storyWithNothingToFetchEndsLoaded() throws Exception {
        long localId = story(1, "");
        new StoryLoader().startLoad(localId);
        assertEquals(3, statusWhenDone(localId));
    }

    @Test
    public void failedCoverDownloadEndsFailed() throws Exception {
        // Port 1 on localhost normally refuses connections, so the cover fetch fails.
        long localId = story(2, "http://localhost:1/cover.jpg");
        new StoryLoader().startLoad(localId);
        assertEquals(2, statusWhenDone(localId));
    }
}
