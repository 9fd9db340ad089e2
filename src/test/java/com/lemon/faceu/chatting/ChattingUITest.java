package com.lemon.faceu.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lemon.faceu.camera.CameraActivity;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.download.SceneDispatcher;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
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

/** Opening a chat with a friend, sending a text in it and starting the camera from it. */
@RunWith(RobolectricTestRunner.class)
public class ChattingUITest {
    MockWebServer server;
    AppContext core;
    AccountStorage account;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();  // the app's requests go to the local server
        try {
            FaceuStatistics.getInstance().init(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException alreadySetUp) {
            // set up by an earlier test
        }
        StatisticsManager.getInstance();
        core = AppContext.getInstance();
        Field client = SceneDispatcher.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        client.set(core.getHttpManager(), LocalApiServer.trust((OkHttpClient) client.get(core.getHttpManager())));
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        account = core.getAccount();
        ContactsInfo bob = new ContactsInfo();
        bob.setUid("u2");
        bob.setNickname("Bob");
        account.getContactStorage().addContact(bob);
    }

    ChattingUI open() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChattingUI.class).putExtra("talkerId", "u2");
        return Robolectric.buildActivity(ChattingUI.class, open).setup().get();
    }

    static void waitForItems(RecyclerView list, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getItemCount() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aChatOpensOnTheFriendsMessages() throws Exception {
        MsgInfo text = new MsgInfo();
        text.setTalkerId("u2");
        text.setMsgType(0);
        text.setIsSend(1);
        text.setStatus(6);
        text.setContent("see you at six");
        text.setCreateTime(1700000000);
        account.getMsgStorage().insert(text);

        ChattingUI chat = open();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chatting_list);
        waitForItems(list, 2);

        assertEquals("u2", core.getChattingTalkerId());
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());  // the message under the list's head row
    }

    @Test
    public void aTypedTextIsSentListedAndTheFieldCleared() throws Exception {
        ChattingUI chat = open();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chatting_list);
        waitForItems(list, 1);
        int before = list.getAdapter().getItemCount();
        EditText input = (EditText) chat.findViewById(R.id.et_text_chat_content);
        assertTrue(!chat.findViewById(R.id.btn_send).isEnabled());

        server.enqueue(new MockResponse().setBody(
                "{\"ret\":0,\"errmsg\":\"\",\"data\":{\"chattime\":1700000000,\"chatid\":77,\"chatvr\":\"1\"}}"));
        input.setText("lunch at noon?");
        chat.findViewById(R.id.btn_send).performClick();
        RecordedRequest sent = server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue(sent.getPath().endsWith("wordchatsingle.php"));
        assertTrue(sent.getBody().readUtf8().contains("lunch at noon?"));
        assertEquals("", input.getText().toString());
        waitForItems(list, before + 1);
        assertEquals(before + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void thePictureButtonStartsTheCameraForThisFriend() {
        ChattingUI chat = open();
        chat.findViewById(R.id.btn_picchat).performClick();
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("u2", started.getStringExtra("talkerId"));
        assertEquals(0, started.getIntExtra("send_type", -1));
    }
}
