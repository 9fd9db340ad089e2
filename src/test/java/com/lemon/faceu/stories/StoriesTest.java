/*
 * Seeds storage in setUp with story 7 from u2 and a one-group story list for u2 with one unread.
 * It then opens StoriesWatcherActivity for that uid through watch. The tests check that the story
 * is shown and, on leaving, is recorded as read in the group list. They also check that the guide
 * appears on a first visit and that an id past the last story closes the screen. A last test
 * checks that the burn countdown does not advance while playback is interrupted. The main looper
 * is idled by hand after each step, since the activity's work is posted rather than run inline.
 */
package com.lemon.faceu.stories;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stories watcher shows a friend's story from storage and, when the viewer leaves it, marks it
 * read in the stored story list.
 */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    @Before
    public void setUp() {
        LocalApiServer.registerAssistProvider();
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        StoryInfo story = new StoryInfo();
        story.setSendUid("u2");
        story.setStoryId(7);
        story.setStatus(3);
        // A 60000 ms burn time outlasts every test, so the story only expires where a test
        // shortens it.
        story.setBurnTime(60000);
        story.setCoverUrl("");
        story.setVideoUrl("");
        AppContext.getInstance().getAccount().getStoryStorage().save(story);

        StoryModel.StoryGroup group = new StoryModel.StoryGroup();
        group.storyUid = "u2";
        group.name = "Bob";
        group.unreadCount = 1;
        List<StoryModel.StoryGroup> groups = new ArrayList<>();
        groups.add(group);
        // This stored group list is what the watcher updates; readMaxId and unreadCount are
        // asserted after leaving.
        StoryModel.saveStoryListOne(groups);
    }

    /** The watcher shows the first story after this id (the list hands it the story's id minus one). */
    StoriesWatcherActivity watch(long afterId, int guideShown) {
        // Settings key 66 decides the guide: with 0 the guide shows and the watcher stores 1, as
        // the guide test asserts. afterId 6 finds story 7, while 8 finds nothing.
        AppContext.getInstance().getAccount().getSettings().setInt(66, guideShown);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoriesWatcherActivity.class)
                .putExtra("uid", "u2").putExtra("msgLocalId", afterId);
        StoriesWatcherActivity activity = Robolectric.buildActivity(StoriesWatcherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void storyIsShownAndSwipingDownMarksItReadAndCloses() {
        StoriesWatcherActivity activity = watch(6, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_content_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_loading_container).getVisibility());
        assertFalse(activity.isFinishing());

        // The finish is not immediate, so 300 ms of looper time is run before checking it and the
        // read mark.
        activity.gestureListener.onSwipeDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(activity.isFinishing());
        StoryModel.StoryGroup group = StoryModel.getStoryListOne().get(0);
        // readMaxId becomes the watched story's id 7 and unreadCount drops from 1 to 0.
        assertEquals(7, group.readMaxId);
        assertEquals(0, group.unreadCount);
    }

    @Test
    public void firstVisitShowsTheGuideUntilItIsClosed() {
        StoriesWatcherActivity activity = watch(6, 0);
        View guide = activity.findViewById(R.id.rl_stories_watch_oper_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(1, AppContext.getInstance().getAccount().getSettings().getInt(66, 0));

        activity.findViewById(R.id.btn_close_guide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_content_layout).getVisibility());
    }

    @Test
    public void storyMissingFromStorageClosesTheScreen() {
        // No story follows id 8 in storage, so the watcher finishes right away.
        assertTrue(watch(8, 1).isFinishing());
    }

    @Test
    public void timeSpentPausedIsNotCountedAsWatched() throws Exception {
        // getNextStory("u2", 6) returns story 7; its burn time is cut to 2000 ms so that counting
        // a 2.1 s pause would use it up.
        StoryInfo story = AppContext.getInstance().getAccount().getStoryStorage().getNextStory("u2", 6);
        story.setBurnTime(2000);
        AppContext.getInstance().getAccount().getStoryStorage().save(story);
        StoriesWatcherActivity activity = watch(6, 1);
        View wheel = activity.findViewById(R.id.pw_lefttime);
        // A small bitmap-backed canvas lets the wheel's drawing run without a window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        wheel.draw(canvas);  // the countdown counts from its last drawn frame

        activity.playerListener.onInterrupted();  // playback stalls, as when the audio focus is lost
        // Real time passes here; 2100 ms exceeds the 2000 ms burn time by 100 ms, so the screen
        // would finish if the pause were counted.
        Thread.sleep(2100);
        wheel.draw(canvas);  // a redraw while paused
        activity.playerListener.onReady();  // playback goes on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Still open, so the time spent paused was not taken from the 2 s budget.
        assertFalse(activity.isFinishing());
    }
}
