package com.lemon.faceu.chatting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.statistics.FaceuStatistics;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening a chat: the screen is titled with the friend's name and lists the stored message. */
@RunWith(RobolectricTestRunner.class)
public class ChattingUITest {

    @Test
    public void aChatOpensOnTheFriendsMessages() throws Exception {
        LocalApiServer.get();  // the app's requests go to the local server
        FaceuStatistics.getInstance().init(RuntimeEnvironment.getApplication());
        StatisticsManager.getInstance();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        AccountStorage account = core.getAccount();
        ContactsInfo bob = new ContactsInfo();
        bob.setUid("u2");
        bob.setNickname("Bob");
        account.getContactStorage().addContact(bob);
        MsgInfo text = new MsgInfo();
        text.setTalkerId("u2");
        text.setMsgType(0);
        text.setIsSend(1);
        text.setStatus(6);
        text.setContent("see you at six");
        text.setCreateTime(1700000000);
        account.getMsgStorage().insert(text);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChattingUI.class).putExtra("talkerId", "u2");
        ChattingUI chat = Robolectric.buildActivity(ChattingUI.class, open).setup().get();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chatting_list);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getItemCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("u2", core.getChattingTalkerId());
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());  // the message under the list's head row
    }
}
