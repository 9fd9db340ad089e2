/*
 * Runs ChattingUI against stored data and LocalApiServer: a chat loaded from the message store, a
 * text sent through wordchatsingle.php, the picture button's camera intent, and a received picture
 * that is watched and then burnt. setUp signs in a fresh account per test and stores the u2
 * contact; open starts the chat screen for u2, and waitForItems polls the list until it holds a
 * given number of rows. Waits mix real sleeps with idling the main looper.
 */
package com.lemon.faceu.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lemon.faceu.camera.CameraActivity;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.data.AppLauncher;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ImgMsgInfo;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.fragment.MsgWatcherFragment;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Opening a chat with a friend, sending a text in it and starting the camera from it. */
@RunWith(RobolectricTestRunner.class)
public class ChattingUITest {
    /**
     * The app core, kept to read the talker id the open chat registers.
     */
    AppContext core;
    /** Each test signs in an account of its own: an account's folder is named by its uid and the second of its first sign-in, which two tests can share. */
    static int run;
    /**
     * The account signed in by this test's setUp, used to store contacts, messages and sessions.
     */
    AccountStorage account;

    @Before
    public void setUp() throws Exception {
        LocalApiServer.get();  // the app's requests go to the local server
        core = AppContext.getInstance();
        // The pre-increment gives each test its own uid: u1-1 for the first, u1-2 for the next,
        // and so on.
        core.saveAccountInfo("u1-" + ++run, "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        account = core.getAccount();
        ContactsInfo bob = new ContactsInfo();
        bob.setUid("u2");
        bob.setNickname("Bob");
        account.getContactStorage().addContact(bob);
    }

    /**
     * Builds ChattingUI through create, start and resume; the talkerId extra picks the chat with
     * u2.
     */
    ChattingUI open() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChattingUI.class).putExtra("talkerId", "u2");
        return Robolectric.buildActivity(ChattingUI.class, open).setup().get();
    }

    /**
     * Polls for up to 30 seconds, idling the main looper every 20 ms, until the adapter holds at
     * least count items; on timeout it returns quietly, so callers assert the count afterwards.
     */
    static void waitForItems(RecyclerView list, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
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
        // Two rows are awaited: the list's head row and the one stored message.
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
        // The count is taken after the first load is in, so the plus one below is the sent text
        // alone.
        int before = list.getAdapter().getItemCount();
        EditText input = (EditText) chat.findViewById(R.id.et_text_chat_content);
        // Send is disabled while the field is empty.
        assertTrue(!chat.findViewById(R.id.btn_send).isEnabled());

        // The answer is set before the tap, so the posted text gets a success with a server time
        // and chat id.
        LocalApiServer.answer("wordchatsingle.php", new MockResponse().setBody(
                "{\"ret\":0,\"errmsg\":\"\",\"data\":{\"chattime\":1700000000,\"chatid\":77,\"chatvr\":\"1\"}}"));
        input.setText("lunch at noon?");
        chat.findViewById(R.id.btn_send).performClick();
        RecordedRequest sent = LocalApiServer.request("wordchatsingle.php");
        assertTrue(sent.getBody().readUtf8().contains("lunch at noon?"));
        // The field is already empty once the request has arrived, before the new row is awaited.
        assertEquals("", input.getText().toString());
        waitForItems(list, before + 1);
        assertEquals(before + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void thePictureButtonStartsTheCameraForThisFriend() {
        ChattingUI chat = open();
        chat.findViewById(R.id.btn_picchat).performClick();
        // getNextStartedActivity returns the intent the click started, without running
        // CameraActivity.
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("u2", started.getStringExtra("talkerId"));
        // The -1 default would show that the send_type extra is missing; the chat passes 0.
        assertEquals(0, started.getIntExtra("send_type", -1));
    }

    @Test
    public void aReceivedPictureIsWatchedOnceThenBurnt() throws Exception {
        String url = "https://localhost/pic/9.jpg";
        // The cached file is named by FileUtil.hashFileName of the picture's URL, under the
        // default image cache folder.
        File cached = new File(ImageOptions.getDefault().getCacheDir(), FileUtil.hashFileName(url));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImgMsgInfo img = new ImgMsgInfo();
        img.setImageUrl(url);
        MsgInfo pic = new MsgInfo();
        pic.setTalkerId("u2");
        pic.setMsgType(1);
        pic.setIsSend(1);
        pic.setStatus(6);
        // A burn time of 3000 ms; the test later sleeps 3100 ms so the countdown has run past it.
        pic.setBurnTime(3000);
        pic.setSrvId(55);
        pic.setCreateTime(1700000000);
        // The image record is stored first; its id links the message to its URL.
        pic.setExtInfoId(account.getImgMsgStorage().insert(img));
        long localId = account.getMsgStorage().insert(pic);
        account.getSessionStorage().createSession("u2", 0, false);
        AppLauncher.getInstance().startDelayedInit();  // the app core, as the camera starts it
        ChattingUI chat = open();

        // Opening the message shows the watcher after an idle, sets the status to 8 without
        // burning it yet, and posts a read report naming server id 55.
        chat.chattingLifecycle.onMessageClick(localId);
        shadowOf(Looper.getMainLooper()).idle();
        MsgWatcherFragment watcher = chat.chattingLifecycle.msgWatcherFragment;
        assertTrue(watcher.isVisible());
        assertEquals(View.VISIBLE, watcher.getView().findViewById(R.id.imageview_showimage).getVisibility());
        MsgInfo reading = account.getMsgStorage().getMsgInfo(localId);
        assertEquals(8, reading.getStatus());
        assertTrue(!reading.isBurnExpired());
        RecordedRequest read = LocalApiServer.request("fbsinglechat.php");  // after the core's start-up requests
        assertTrue(read.getBody().readUtf8().contains("55"));

        View wheel = watcher.getView().findViewById(R.id.pw_showimage_lefttime);
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        wheel.draw(canvas);  // the countdown counts from its last drawn frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(watcher.isVisible());
        // Real time past the 3000 ms burn time; the next draw finds the countdown over, the
        // watcher hides and the status becomes 9.
        Thread.sleep(3100);
        wheel.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(watcher.isHidden());
        assertEquals(9, account.getMsgStorage().getMsgInfo(localId).getStatus());
    }
}
