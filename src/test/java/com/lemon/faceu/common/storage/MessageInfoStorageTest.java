/*
 * Tests the message and session storages of the logged-in account. Before each test an account is
 * saved, so AppContext's account owns both storages, and message builds a row with the given
 * fields. The tests cover inserts and lookups, the answers for missing rows, listener delivery,
 * copies of cached rows, and the status-based queries for interrupted transfers.
 */
package com.lemon.faceu.common.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account's messages and sessions: rows round-trip, missing rows answer null, -1 or false. */
@RunWith(RobolectricTestRunner.class)
public class MessageInfoStorageTest {

    MessageInfoStorage messages;
    SessionInfoStorage sessions;

    @Before
    public void login() {
        AppContext.getInstance().saveAccountInfo("u3", "13800000003", "bob", "13800000003", 1, "tok3",
                "Bob", "", "key", "", "", false, 0, 0);
        messages = AppContext.getInstance().getAccount().getMsgStorage();
        sessions = AppContext.getInstance().getAccount().getSessionStorage();
    }

    /**
     * Every row built here has isSend 1 unless the test changes it afterwards.
     */
    static MsgInfo message(String talker, int type, int status, long createTime) {
        MsgInfo info = new MsgInfo();
        info.setTalkerId(talker);
        info.setMsgType(type);
        info.setStatus(status);
        info.setIsSend(1);
        info.setCreateTime(createTime);
        return info;
    }

    @Test
    public void messagesAndSessionsRoundTrip() {
        // insert returns the new row's local id.
        long first = messages.insert(message("t1", 1, 8, 1000));
        long second = messages.insert(message("t1", 0, 4, 2000));
        assertEquals(second, messages.getLastLocalId("t1"));
        // Of the two rows, only the first has a type in {1, 700} and status 8, so its id is the
        // answer.
        assertEquals(first, messages.findLatestLocalId("t1", new int[]{1, 700}, 1, new int[]{8}));
        assertTrue(messages.updateStatus(first, 9));
        assertEquals(9, messages.getMsgInfo(first).getStatus());
        assertEquals(2, messages.getMessageCount("t1"));

        assertTrue(sessions.createSession("t1", 0, false));
        assertTrue(sessions.updateLastMsg("t1", second, 2000));
        assertTrue(sessions.hasLocalId("t1", second));
        assertEquals(second, sessions.getSession("t1").getCurMsgLocalId());
        assertEquals(0, sessions.getUnreadCount("t1"));
    }

    @Test
    public void missingRowsAnswerNothing() {
        assertNull(messages.getMsgInfo(404));
        assertEquals(-1, messages.getLastLocalId("nobody"));
        assertEquals(-1, messages.findLatestLocalId("nobody", new int[]{1}, 1, new int[]{4, 5}));
        assertFalse(messages.updateStatus(404, 3));
        assertFalse(messages.deleteMsg(404));
        assertNull(sessions.getSession("nobody"));
        assertFalse(sessions.updateTime("nobody", 1));
        // Creating t2 twice must not succeed both times.
        assertFalse(sessions.createSession("t2", 0, false) && sessions.createSession("t2", 0, false));
    }

    @Test
    public void listenersHearTheirEventOnlyAndCachedRowsAreCopies() {
        final List<Long> updated = new ArrayList<>();
        LongKeyCache.LongEventListener listener = (event, key, info) -> updated.add(key);
        messages.addListener(2, listener);
        long id = messages.insert(message("t3", 0, 0, 1));
        messages.updateStatus(id, 1);
        messages.removeListener(2, listener);
        messages.updateStatus(id, 2);
        // Across the insert and the two updates, exactly one notification for event 2 arrives,
        // carrying the row's id; the update after removeListener adds none.
        assertEquals(Collections.singletonList(id), updated);

        messages.getMsgInfo(id).setStatus(7);
        // Changing a returned MsgInfo leaves the stored row as it was, so the next read still
        // shows status 2.
        assertEquals(2, messages.getMsgInfo(id).getStatus());
    }

    @Test
    public void interruptedSendsAndReceivesAreFoundByStatus() {
        MsgInfo sending = message("t4", 0, 1, 1);
        sending.setIsSend(0);
        long sendId = messages.insert(sending);
        MsgInfo sent = message("t4", 0, 3, 2);
        sent.setIsSend(0);
        messages.insert(sent);
        long recvId = messages.insert(message("t4", 1, 5, 3));
        messages.insert(message("t4", 1, 7, 4));
        // Among the isSend 0 rows, only the one with status 1 is an interrupted send; among the
        // isSend 1 rows, only the one with status 5 is an interrupted receive.
        assertEquals(Collections.singletonList(sendId), messages.getInterruptedSendIds());
        assertEquals(Collections.singletonList(recvId), messages.getInterruptedRecvIds());
    }
}
