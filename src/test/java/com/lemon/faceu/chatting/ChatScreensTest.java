package com.lemon.faceu.chatting;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.faceu.activity.ConfigGalleryPathActivity;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.download.SceneDispatcher;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.fragment.ApplyFriendFragment;
import com.lemon.faceu.fragment.ChangeGalleryPathFragment;
import com.lemon.faceu.fragment.ConfigGalleryPathFragment;
import com.lemon.faceu.statistics.FaceuStatistics;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat part's screens on a logged-in account: the save path screen and its chooser, the
 * friend requests list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    MockWebServer server;
    AccountStorage account;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        Field client = SceneDispatcher.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        client.set(core.getHttpManager(), LocalApiServer.trust((OkHttpClient) client.get(core.getHttpManager())));
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        account = core.getAccount();
        try {
            FaceuStatistics.getInstance().init(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException alreadySetUp) {
            // set up by an earlier test
        }
        StatisticsManager.getInstance();  // the app sets it up at start
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChosenSavePathIsStoredOnlyWhenSaved() {
        ConfigGalleryPathActivity activity = Robolectric.buildActivity(ConfigGalleryPathActivity.class).setup().get();
        idle();
        ConfigGalleryPathFragment config = (ConfigGalleryPathFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fl_content_container);
        View configView = config.getView();
        assertEquals(FileUtil.getSaveDir(false), ((TextView) configView.findViewById(R.id.tv_save_path)).getText().toString());

        configView.findViewById(R.id.rl_change_save_path).performClick();
        idle();
        ChangeGalleryPathFragment chooser = (ChangeGalleryPathFragment) config.childFragment;
        View chooserView = chooser.getView();
        chooserView.findViewById(R.id.rl_choose_other).performClick();
        assertEquals(PathConfig.faceuPath, ((TextView) chooserView.findViewById(R.id.tv_save_path)).getText().toString());
        assertTrue(!PathConfig.faceuPath.equals(account.getSettings().getString(143)));

        chooserView.findViewById(R.id.rl_change_save_path).performClick();
        assertEquals(PathConfig.faceuPath, account.getSettings().getString(143));
    }

    ModContactInfo request(String uid, String nickname, int dtime) {
        ModContactInfo info = new ModContactInfo();
        info.setUid(uid);
        info.setFaceUid("face_" + uid);
        info.setNickname(nickname);
        info.setMsgType(20);
        info.setSrcType(1);
        info.setMessage("hi, I'm " + nickname);
        info.setDtime(dtime);
        info.setAcceptType(0);
        info.setRead(0);
        return info;
    }

    @Test
    public void friendRequestsAreListedNewestFirstAndAnAddIsAnswered() throws Exception {
        account.getModContactStorage().save(request("u7", "Carol", 100));
        account.getModContactStorage().save(request("u8", "Dave", 250));
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ApplyFriendFragment fragment = new ApplyFriendFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = (ListView) fragment.getView().findViewById(R.id.lv_layout_apply_friend);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Dave", ((TextView) newest.findViewById(R.id.tv_apply_friend_title)).getText().toString());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.ll_without_apply).getVisibility());

        server.enqueue(new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\"}"));
        newest.findViewById(R.id.btn_apply_friend_accept).performClick();
        RecordedRequest add = server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(add.getPath().endsWith("repapplyfrd.php"));
        assertTrue(add.getBody().readUtf8().contains("u8"));
    }
}
