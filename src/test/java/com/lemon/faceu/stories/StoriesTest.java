package com.lemon.faceu.stories;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.events.WeiboAuthResultEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stories watcher shows a friend's story from storage and, when the viewer leaves it, marks it
 * read in the stored story list; the cute-lord application is sent with the Weibo profile.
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
        StoryModel.saveStoryListOne(groups);
    }

    StoriesWatcherActivity watch(long storyId, int guideShown) {
        AppContext.getInstance().getAccount().getSettings().setInt(66, guideShown);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoriesWatcherActivity.class)
                .putExtra("uid", "u2").putExtra("msgLocalId", storyId);
        StoriesWatcherActivity activity = Robolectric.buildActivity(StoriesWatcherActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void storyIsShownAndSwipingDownMarksItReadAndCloses() {
        StoriesWatcherActivity activity = watch(7, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_content_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_loading_container).getVisibility());
        assertFalse(activity.isFinishing());

        activity.gestureListener.onSwipeDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(activity.isFinishing());
        StoryModel.StoryGroup group = StoryModel.getStoryListOne().get(0);
        assertEquals(7, group.readMaxId);
        assertEquals(0, group.unreadCount);
    }

    @Test
    public void firstVisitShowsTheGuideUntilItIsClosed() {
        StoriesWatcherActivity activity = watch(7, 0);
        View guide = activity.findViewById(R.id.rl_stories_watch_oper_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(1, AppContext.getInstance().getAccount().getSettings().getInt(66, 0));

        activity.findViewById(R.id.btn_close_guide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_content_layout).getVisibility());
    }

    @Test
    public void cuteLordApplicationIsSentWithTheWeiboProfile() throws Exception {
        MockWebServer server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        CuteLordApplyActivity activity = Robolectric.buildActivity(CuteLordApplyActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_weibo_auth_content).getVisibility());

        WeiboAuthResultEvent auth = new WeiboAuthResultEvent();
        auth.authCode = "{\"id\":\"w1\",\"name\":\"Weibo Bob\",\"verified\":true}";
        EventPool.getInstance().publish(auth);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_apply_content).getVisibility());
        assertEquals("Weibo Bob", ((TextView) activity.findViewById(R.id.tv_weibo_content_name)).getText().toString());

        server.enqueue(new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\",\"data\":{}}"));
        ((EditText) activity.findViewById(R.id.et_layout_cute_lorad_apply_info_phone)).setText("13800000000");
        activity.findViewById(R.id.btn_user_apply).performClick();
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/v3/applymz.php", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("13800000000", body.getString("phone"));
        assertEquals("w1", body.getJSONObject("weibo").getString("id"));
        for (int i = 0; i < 250 && activity.findViewById(R.id.rl_apply_finish_content).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_apply_finish_content).getVisibility());
    }

    @Test
    public void storyMissingFromStorageClosesTheScreen() {
        assertTrue(watch(8, 1).isFinishing());
    }
}
