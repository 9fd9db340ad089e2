/*
 * Signs in a fresh account with a session for talker u5, stores messages there and feeds
 * ChatStatusExtension status messages that name them by server id, checking what each state code
 * writes. It also checks that CustomerExtension stores a customer-service text through the type-0
 * extension and ignores an unknown kind. A status for a talker whose session is gone changes
 * nothing, so the session created in login is what lets the other status calls act.
 */
package com.lemon.faceu.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.MsgInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Status messages on a chat (read, screenshot, kept / unkept) and the customer-service message types. */
@RunWith(RobolectricTestRunner.class)
public class ChatStatusExtensionTest {
    /** Each test signs in an account of its own: an account's folder is named by its uid and the second of its first sign-in, which two tests can share. */
    static int run;
    AccountStorage account;

    @Before
    public void login() {
        // run is static and incremented before use, so the first test signs in as u9-1 and the
        // next as u9-2.
        AppContext.getInstance().saveAccountInfo("u9-" + ++run, "13800000009", "erin", "13800000009", 2, "tok9",
                "erin", null, null, null, null, false, 0, 0);
        account = AppContext.getInstance().getAccount();
        account.getSessionStorage().createSession("u5", 0, false);
    }

    /**
     * Stores a "hi" text with u5 and returns its local id. isSend 1 gets status 6 with the id as
     * srvId; any other value gets status 2 with the id as anotherSrvId. That id is the one a
     * status message must name to reach the message.
     */
    long store(int isSend, long srvId) {
        MsgInfo msg = new MsgInfo();
        msg.setTalkerId("u5");
        msg.setMsgType(0);
        msg.setIsSend(isSend);
        msg.setStatus(isSend == 1 ? 6 : 2);
        msg.setContent("hi");
        msg.setCreateTime(1500000000);
        if (isSend == 1) {
            msg.setSrvId(srvId);
        } else {
            msg.setAnotherSrvId(srvId);
        }
        return account.getMsgStorage().insert(msg);
    }

    /**
     * "l2" is parsed from Arrays.toString, so ids {41} become the JSON array [41]. "d" is the time
     * the status stores, and every status message must make handle return false.
     */
    void status(int state, long... ids) throws Exception {
        JSONObject base = new JSONObject().put("s", "u5").put("e", state).put("d", 1500000100)
                .put("l2", new org.json.JSONArray(java.util.Arrays.toString(ids)));
        assertFalse(new ChatStatusExtension().handle(new MsgInfo(), base, new ExtensionRegistry.ExtensionResult()));
    }

    @Test
    public void readScreenshotAndKeepStatesAreStoredOnTheirMessages() throws Exception {
        long received = store(1, 41);
        long sent = store(0, 42);

        status(2, 41);
        MsgInfo read = account.getMsgStorage().getMsgInfo(received);
        assertEquals(8, read.getStatus());
        assertEquals(1500000100L, read.getStatusTime());

        status(3, 41);
        assertEquals(1, account.getMsgStorage().getMsgInfo(received).getScreenShot());
        assertEquals(1500000100L, account.getSessionStorage().getScreenshotTime("u5"));
        assertTrue(account.getSessionStorage().isNotified("u5"));

        status(4, 41);
        assertEquals(2, account.getMsgStorage().getMsgInfo(received).getSaveState());
        status(5, 41);
        assertEquals(0, account.getMsgStorage().getMsgInfo(received).getSaveState());
        // Codes 104 and 105 set and clear the save state like 4 and 5, but on the message stored
        // with anotherSrvId, 42 here.
        status(104, 42);
        assertEquals(2, account.getMsgStorage().getMsgInfo(sent).getSaveState());
        status(105, 42);
        assertEquals(0, account.getMsgStorage().getMsgInfo(sent).getSaveState());
    }

    @Test
    public void statusOfATalkerWithoutSessionChangesNothing() throws Exception {
        long received = store(1, 41);
        account.getSessionStorage().deleteSession("u5");
        status(2, 41);
        assertEquals(6, account.getMsgStorage().getMsgInfo(received).getStatus());
    }

    @Test
    public void customerTextIsHandedToTheTextExtension_andAnUnknownKindIsDropped() throws Exception {
        // The customer text is expected to come out through the extension registered for type 0,
        // so TextMsgExtension is registered first.
        ExtensionRegistry.register(0, new TextMsgExtension());
        ExtensionRegistry.ExtensionResult result = new ExtensionRegistry.ExtensionResult();
        assertTrue(new CustomerExtension().handle(new MsgInfo(),
                new JSONObject("{\"st\":1,\"s\":\"u6\",\"d\":1500000000,\"c\":\"how can we help\"}"), result));
        long localId = account.getMsgStorage().getLastLocalId("u6");
        assertEquals("how can we help", account.getMsgStorage().getMsgInfo(localId).getContent());

        assertTrue(new CustomerExtension().handle(new MsgInfo(), new JSONObject("{\"st\":9,\"s\":\"u6\"}"), result));
        assertEquals(1, account.getMsgStorage().getMessageCount("u6"));
        assertFalse(new CustomerExtension().handle(new MsgInfo(), new JSONObject("{\"s\":\"u6\"}"), result));
    }
}
