package com.lemon.faceu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The chat list page of the main page: sessions newest first with their unread counts, a tap opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class SessionFragmentTest {
    AccountStorage account;

    @After
    public void tearDown() {
        CameraManager.getInstance().release();
    }

    void chat(String uid, String name, String text, int time, int unread) {
        ContactsInfo friend = new ContactsInfo();
        friend.setUid(uid);
        friend.setNickname(name);
        account.getContactStorage().addContact(friend);
        MsgInfo msg = new MsgInfo();
        msg.setTalkerId(uid);
        msg.setMsgType(0);
        msg.setIsSend(1);
        msg.setStatus(6);
        msg.setContent(text);
        msg.setCreateTime(time);
        long localId = account.getMsgStorage().insert(msg);
        account.getSessionStorage().createSession(uid, 0, false);
        account.getSessionStorage().updateLastMsg(uid, localId, time);
        account.getSessionStorage().setUnreadCount(uid, unread);
    }

    MainActivity activity;
    SessionFragment sessions;
    ListView list;

    @Before
    public void setUp() throws Exception {
        LocalApiServer.get();
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        account = AppContext.getInstance().getAccount();
        chat("u2", "Bob", "see you at six", 1700000000, 2);
        chat("u3", "Carol", "done!", 1700000500, 0);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("page_index", MainActivity.TAB_CHAT);
        activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof SessionFragment) {
                sessions = (SessionFragment) page;
            }
        }
        list = (ListView) sessions.getView().findViewById(R.id.listview_fragsession_sessionlist);
        waitForCount(list.getHeaderViewsCount() + 2, true);
    }

    void waitForCount(int count, boolean atLeast) throws InterruptedException {
        for (int i = 0; i < 500 && (list.getAdapter().getCount() < count) == atLeast; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sessionsAreListedNewestFirstAndATapOpensTheChat() throws Exception {
        assertTrue(AppContext.getInstance().isChatNotifyHidden());  // the chat page in view
        int first = list.getHeaderViewsCount();
        View newest = list.getAdapter().getView(first, null, list);
        View older = list.getAdapter().getView(first + 1, null, list);
        assertEquals("Carol", ((TextView) newest.findViewById(R.id.tv_sessionlist_item_name)).getText().toString());
        assertEquals(View.GONE, newest.findViewById(R.id.tv_sessionlist_item_unread).getVisibility());
        assertEquals("Bob", ((TextView) older.findViewById(R.id.tv_sessionlist_item_name)).getText().toString());
        assertEquals("see you at six", ((TextView) older.findViewById(R.id.tv_sessionlist_item_content)).getText().toString());
        assertEquals("2", ((TextView) older.findViewById(R.id.tv_sessionlist_item_unread)).getText().toString());

        View row = older.findViewById(R.id.rl_sessionlist_item_content);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));  // a single tap, not a double one
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChattingUI.class.getName(), started.getComponent().getClassName());
        assertEquals("u2", started.getStringExtra("talkerId"));
    }

    @Test
    public void aChatDeletedFromItsMenuLeavesTheList() throws Exception {
        int before = list.getAdapter().getCount();
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list)
                .findViewById(R.id.rl_sessionlist_item_content);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));  // held: a long press
        ListView menu = (ListView) sessions.childFragment.getView().findViewById(R.id.lv_menu_fargment);
        menu.performItemClick(null, 0, 0);
        waitForCount(before, false);

        assertNull(account.getSessionStorage().getSession("u2"));
        assertEquals(0, account.getMsgStorage().getMessageCount("u2"));
        assertEquals(before - 1, list.getAdapter().getCount());
    }
}
