/*
 * Uses the TwoPhones helper to befriend another user, receive a message through the chat endpoint
 * and refresh, so that a chat row for the other user appears. The test then long-presses the row
 * with raw touch events, waits for the session fragment's child menu, and clicks its first item.
 * Finally it checks that the row, the stored messages and the session record are gone, and stay
 * gone after another refresh.
 */
package com.lemon.faceu.fragment;

import static com.lemon.faceu.data.TwoPhones.idle;
import static com.lemon.faceu.data.TwoPhones.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat list: a chat long-pressed and deleted from its menu leaves the list and the storage. */
@RunWith(RobolectricTestRunner.class)
public class SessionFragmentTest {

    /**
     * Returns the row whose talker tag equals the given uid, or null if none matches. Only the
     * children currently laid out in the list are searched, so a row scrolled off screen is not
     * found.
     */
    static View row(ListView list, String talker) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (talker.equals(list.getChildAt(i).getTag(R.id.sessionlist_tag_talkerid))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aChatDeletedFromItsMenuLeavesTheList() throws Exception {
        TwoPhones phones = new TwoPhones();
        AccountStorage account = AppContext.getInstance().getAccount();
        phones.befriend();
        // The message is addressed to this account's uid, which makes the other user a chat
        // partner here.
        phones.post("wordchatsingle.php", "fuid", account.getUid(), "content", "see you at six");
        phones.pullToRefresh();
        ListView list = (ListView) phones.main.findViewById(R.id.listview_fragsession_sessionlist);
        // until repeats the lookup until it yields a row, since the list fills only after the
        // refresh completes.
        View content = until(() -> row(list, phones.otherUid)).findViewById(R.id.rl_sessionlist_item_content);

        long t = SystemClock.uptimeMillis();
        // Both events share downTime t, and the up event is stamped at t + 1000 after a 1000 ms
        // idle, so the gesture counts as a long click rather than a tap.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(1000);  // held: a long press
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        // The session fragment is found by its type among the activity's fragments, and get throws
        // if none is attached.
        SessionFragment sessions = (SessionFragment) ((MainActivity) phones.main).getSupportFragmentManager()
                .getFragments().stream().filter(SessionFragment.class::isInstance).findFirst().get();
        // Waits until the long press has created the child menu fragment and its view exists.
        ListView menu = (ListView) until(() -> sessions.childFragment == null ? null : sessions.childFragment.getView())
                .findViewById(R.id.lv_menu_fargment);
        // The first menu entry is the delete action that this test relies on.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        until(() -> row(list, phones.otherUid) == null);

        // The message count is read straight from storage, so the deletion must reach storage and
        // not only the list.
        assertEquals(0, account.getMsgStorage().getMessageCount(phones.otherUid));
        phones.pullToRefresh();  // a later sync brings it not back
        assertNull(row(list, phones.otherUid));
        assertNull(account.getSessionStorage().getSession(phones.otherUid));
    }
}
