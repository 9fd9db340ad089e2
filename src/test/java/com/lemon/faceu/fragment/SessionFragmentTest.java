package com.lemon.faceu.fragment;

import static com.lemon.faceu.data.TwoPhones.idle;
import static com.lemon.faceu.data.TwoPhones.until;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat list page of the main page: a chat deleted from its menu leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class SessionFragmentTest {

    @After
    public void tearDown() {
        CameraManager.getInstance().release();
    }

    @Test
    public void aChatDeletedFromItsMenuLeavesTheList() throws Exception {
        TwoPhones phones = new TwoPhones("sue", "tom");
        phones.befriend();
        AccountStorage account = AppContext.getInstance().getAccount();
        phones.post("wordchatsingle.php", "fuid", account.getUid(), "content", "see you at six");
        phones.pullToRefresh();
        ListView list = (ListView) phones.main.findViewById(R.id.listview_fragsession_sessionlist);
        View row = until(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()
                ? list.getAdapter().getView(list.getHeaderViewsCount(), null, list) : null)
                .findViewById(R.id.rl_sessionlist_item_content);
        int before = list.getAdapter().getCount();
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(1000);  // held: a long press
        SessionFragment sessions = null;
        for (Fragment page : ((FragmentActivity) phones.main).getSupportFragmentManager().getFragments()) {
            sessions = page instanceof SessionFragment ? (SessionFragment) page : sessions;
        }
        ListView menu = (ListView) sessions.childFragment.getView().findViewById(R.id.lv_menu_fargment);
        menu.performItemClick(null, 0, 0);
        until(() -> account.getSessionStorage().getSession(phones.otherUid) == null);
        assertEquals(0, account.getMsgStorage().getMessageCount(phones.otherUid));
        assertEquals(before - 1, until(() -> list.getAdapter().getCount() < before ? list.getAdapter().getCount() : null).intValue());
    }
}
