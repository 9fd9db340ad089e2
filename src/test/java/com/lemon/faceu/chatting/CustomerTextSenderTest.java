/*
 * Tests CustomerTextSender against LocalApiServer. sendAndAnswer sets the server's answer, sends a
 * text to the customer-service address, checks the stored status is 1 while the request is open
 * and that the posted JSON holds the content with type 1. It then polls until the status leaves 1
 * and rereads the stored message. One test feeds a success carrying systime, the other a 500
 * error.
 */
package com.lemon.faceu.chatting;

import android.os.Looper;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A text to customer service is stored, marked sending and posted; the server's answer marks it
 * sent with the server time, or failed.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerTextSenderTest {
    @Before
    public void setUp() throws Exception {
        LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
    }

    /**
     * The loop watches the sender's own message object; the return rereads storage by its local id
     * so the checks see what was stored.
     */
    MsgInfo sendAndAnswer(CustomerTextSender sender, String content, MockResponse answer) throws Exception {
        LocalApiServer.answer("customer/service", answer);
        sender.sendText("10002@user", content);
        MsgInfo sending = sender.lastMessage;
        assertEquals(1, AppContext.getInstance().getAccount().getMsgStorage()
                .getMsgInfo(sending.getLocalId()).getStatus());

        RecordedRequest request = LocalApiServer.request("customer/service");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(content, body.getString("content"));
        assertEquals(1, body.getInt("type"));
        // Up to 1500 rounds of 20 ms, about 30 seconds, idling the main looper between sleeps.
        for (int i = 0; i < 1500 && sending.getStatus() == 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(sending.getLocalId());
    }

    @Test
    public void textIsStoredPostedAndMarkedSent() throws Exception {
        MsgInfo stored = sendAndAnswer(new CustomerTextSender(), "hello",
                new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\",\"data\":\"ok\",\"systime\":\"1700000000\"}"));
        assertEquals("hello", stored.getContent());
        assertEquals(2, stored.getStatus());
        // The status time is the answer's systime, given as the string 1700000000 and read as a
        // long.
        assertEquals(1700000000L, stored.getStatusTime());
    }

    @Test
    public void serverErrorMarksTheTextFailed() throws Exception {
        MsgInfo stored = sendAndAnswer(new CustomerTextSender(), "again",
                new MockResponse().setResponseCode(500));
        // A 500 reply ends in status 3, the failed mark.
        assertEquals(3, stored.getStatus());
    }
}
