/*
 * Tests TextSender sending to contact u2, stored with chat version 1. sendAndAnswer sets the
 * wordchatsingle.php answer and sends. It checks the new message is the session's current one and
 * that the post carries the text, then waits for the finish listener and rereads the message. A
 * success stores status 2, the server time and the answer's chat version 2; a 500 gives status 3
 * and keeps version 1; a failed text is sent again through MessageClickHandler after confirm.
 */
package com.lemon.faceu.chatting;

import android.os.Looper;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.SessionInfo;

import com.lemon.faceu.uimodule.widget.ConfirmDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A text typed to a friend is stored in the friend's session, posted to wordchatsingle and marked
 * sent (or failed) by the server's answer; a failed one is sent again from its status icon.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSenderTest {
    /**
     * The signed-in account, read for its message, session and contact storage.
     */
    AccountStorage account;

    @Before
    public void setUp() throws Exception {
        LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        account = core.getAccount();
        ContactsInfo bob = new ContactsInfo();
        bob.setUid("u2");
        bob.setNickname("Bob");
        // Version 1 is the baseline: a success moves it to the answer's chatvr, a failure leaves
        // it.
        bob.setChatVersion(1);
        account.getContactStorage().addContact(bob);
    }

    MsgInfo sendAndAnswer(String content, MockResponse answer) throws Exception {
        LocalApiServer.answer("wordchatsingle.php", answer);
        // An AtomicBoolean, since onFinish may run on another thread than the polling loop.
        final AtomicBoolean finished = new AtomicBoolean(false);
        TextSender sender = new TextSender();
        sender.setFinishListener(new TextSender.FinishListener() {
            @Override
            public void onFinish() {
                finished.set(true);
            }
        });
        sender.sendText("u2", content);
        // Read right after sendText, getLastLocalId gives the id of the message just stored for
        // u2.
        long localId = account.getMsgStorage().getLastLocalId("u2");
        SessionInfo session = account.getSessionStorage().getSession("u2");
        assertNotNull(session);
        // The session for u2 must exist and point at the new message.
        assertEquals(localId, session.getCurMsgLocalId());

        RecordedRequest request = LocalApiServer.request("wordchatsingle.php");
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains(content));
        // Up to 3000 rounds of 20 ms, about 60 seconds, idling the main looper each time, until
        // onFinish runs.
        for (int i = 0; i < 3000 && !finished.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return account.getMsgStorage().getMsgInfo(localId);
    }

    @Test
    public void textIsStoredSentAndTheChatVersionKept() throws Exception {
        MsgInfo stored = sendAndAnswer("hello bob", new MockResponse().setBody(
                "{\"ret\":0,\"errmsg\":\"\",\"data\":{\"chattime\":1700000000,\"chatid\":77,\"chatvr\":\"2\"}}"));
        assertEquals("hello bob", stored.getContent());
        assertEquals(0, stored.getIsSend());
        assertEquals(2, stored.getStatus());
        assertEquals(1700000000L, stored.getStatusTime());
        // The version is written after the status, on the answer's thread.
        for (int i = 0; i < 500 && account.getContactStorage().getContact("u2").getChatVersion() != 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, account.getContactStorage().getContact("u2").getChatVersion());
    }

    @Test
    public void serverErrorMarksTheTextFailed() throws Exception {
        MsgInfo stored = sendAndAnswer("again", new MockResponse().setResponseCode(500));
        assertEquals(3, stored.getStatus());
        // The failure leaves the contact's chat version at 1.
        assertEquals(1, account.getContactStorage().getContact("u2").getChatVersion());
    }

    @Test
    public void aFailedTextIsSentAgainFromItsStatusIcon() throws Exception {
        MsgInfo failed = sendAndAnswer("are you there", new MockResponse().setResponseCode(500));
        // The new answer is set before the resend, so the second post succeeds with chattime
        // 1700000100.
        LocalApiServer.answer("wordchatsingle.php", new MockResponse().setBody(
                "{\"ret\":0,\"errmsg\":\"\",\"data\":{\"chattime\":1700000100,\"chatid\":78,\"chatvr\":\"1\"}}"));
        // A click on a failed message asks first; the confirm on the next line starts the resend.
        new MessageClickHandler(Robolectric.buildActivity(MessageDeleteListenerTest.HostActivity.class).create().get())
                .onItemClick(failed.getLocalId());
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).clickConfirm();

        assertNotNull(LocalApiServer.request("wordchatsingle.php"));
        MsgInfo stored = account.getMsgStorage().getMsgInfo(failed.getLocalId());
        // Polls up to 1500 rounds of 20 ms, rereading the message from storage each round until
        // its status is 2.
        for (int i = 0; i < 1500 && stored.getStatus() != 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            stored = account.getMsgStorage().getMsgInfo(failed.getLocalId());
        }
        assertEquals(2, stored.getStatus());
        // The status time comes from the second answer, 1700000100, not from the first attempt.
        assertEquals(1700000100L, stored.getStatusTime());
    }
}
