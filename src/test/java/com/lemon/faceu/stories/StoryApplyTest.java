package com.lemon.faceu.stories;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceu.common.events.WeiboAuthResultEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppLauncher;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * From the contacts page: applied as a cute lord, the user is listed among the cute lords, and its
 * stories play from its cell in id order, the countdown their clips' lengths.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryApplyTest {

    @Test
    public void anAppliedCuteLordIsListedAfterAPull_andItsStoriesPlayFromItsCellInIdOrder() throws Exception {
        // A fresh data folder, set before signUp so the server reads the lord's stories from it.
        File data = Files.createTempDirectory("appserver").toFile();
        System.setProperty("appserver.data", data.getPath());
        Activity main = AppStart.signUp("lord@example.com", "secret1").get();
        String uid = AppContext.getInstance().getAccount().getUid();
        File stories = new File(data, "stories/" + uid);  // the lord's stories on the server, 202 given first
        stories.mkdirs();
        for (int id : new int[]{202, 201}) {  // 2.4 s and 1.2 s long
            // The length is (id − 200) × 1.2 s at 10 fps and 160x120: 202 gives 2.4 s, 201 gives
            // 1.2 s.
            CameraPage.ffmpeg("-f lavfi -i testsrc=size=160x120:rate=10 -t " + (id - 200) * 1.2 + " -pix_fmt yuv420p " + new File(stories, id + ".mp4"));
            try (FileOutputStream cover = new FileOutputStream(new File(stories, id + ".jpg"))) {
                // An 8x8 JPEG serves as each story's cover.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cover);
            }
        }
        AppLauncher.getInstance().startDelayedInit();  // as the camera does once it runs at start
        AppStart.await(() -> AppContext.getInstance().getAccount().getSettings().getInt(68, 0) == 1);  // the config says the list is on
        // Opens the contacts tab, which holds the cute lords' row.
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        RecyclerView lords = main.findViewById(R.id.rv_layout_my_friend_head_cute_lord);  // the cute lords' row, empty
        AppStart.await(() -> lords.getChildCount() > 0);
        lords.getChildAt(0).findViewById(R.id.iv_layout_story_item).performClick();  // its apply cell
        CuteLordApplyActivity apply = AppStart.started(CuteLordApplyActivity.class).get();
        apply.findViewById(R.id.btn_weibo_auth_comfirm).performClick();
        WeiboAuthResultEvent weibo = new WeiboAuthResultEvent();  // Weibo's answer to the sign-in asked
        weibo.authCode = "{\"id\":\"w1\",\"name\":\"Lord\"}";
        EventPool.getInstance().publish(weibo);
        ((EditText) apply.findViewById(R.id.et_layout_cute_lorad_apply_info_phone)).setText("13800000000");
        apply.findViewById(R.id.btn_user_apply).performClick();
        AppStart.await(() -> apply.findViewById(R.id.rl_apply_finish_content).getVisibility() == View.VISIBLE);
        apply.findViewById(R.id.btn_apply_finish_back).performClick();

        View list = main.findViewById(R.id.lv_fragcontacts_contactslist);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 10 to 610 in moves to 110, 360 and 610. Idling between moves lets
        // the list follow the drag and refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 110; y <= 610; y += 250) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
            TwoPhones.idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 610, 0));
        // The refreshed story list holds exactly one group, the lord's.
        AppStart.await(() -> StoryModel.getStoryListOne().size() == 1);
        assertEquals(uid, StoryModel.getStoryListOne().get(0).storyUid);

        AppStart.await(() -> ((StoriesAdapter) lords.getAdapter()).thumbStates.containsValue(2));  // the lord's cell shows its thumb
        lords.getChildAt(0).findViewById(R.id.iv_layout_story_item).performClick();  // downloads the story
        // Status 3 is the loaded state, and alpha 1 is checked as well so the cell has caught up
        // before it is clicked again.
        AppStart.await(() -> AppContext.getInstance().getAccount().getStoryStorage().getNextStory(uid, 0).getStatus() == 3
                && lords.getChildAt(0).findViewById(R.id.iv_layout_story_item).getAlpha() == 1f);  // the cell shows it done
        lords.getChildAt(0).findViewById(R.id.iv_layout_story_item).performClick();
        StoriesWatcherActivity watcher = AppStart.started(StoriesWatcherActivity.class).get();
        watcher.findViewById(R.id.btn_close_guide).performClick();  // the first visit's guide
        AppStart.await(() -> watcher.findViewById(R.id.rl_content_layout).getVisibility() == View.VISIBLE);
        // Playback starts at the lower id, 201, though 202 was written first.
        assertEquals(201, watcher.currentStory.getStoryId());
        assertEquals(View.VISIBLE, watcher.findViewById(R.id.vv_video_container).getVisibility());
        // The 1.2 s clip counts 2000 ms; the 2.4 s clip counts 3000 ms.
        assertEquals(2000, watcher.currentStory.getBurnTime());
        assertEquals(5000, watcher.storyDuration);  // the countdown: 2 s and 3 s
        // The shadow player reports every source as 60 s long with no preparation delay. The
        // durations asserted here come from the stories, not from this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));  // the system's player
        TextureView video = (TextureView) ((ViewGroup) watcher.findViewById(R.id.vv_video_container)).getChildAt(0);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);  // as the system shows it
        AppStart.await(() -> watcher.progressTimer != null);  // the clip plays
        watcher.gestureListener.onSwipeLeft();  // on to the next
        // Swiping on leaves only story 202, so the countdown drops to its 3000 ms.
        AppStart.await(() -> watcher.currentStory != null && watcher.currentStory.getStoryId() == 202 && watcher.storyDuration == 3000);
        assertEquals(3000, watcher.currentStory.getBurnTime());
    }
}
