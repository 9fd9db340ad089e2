package com.lemon.faceu.contacts.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The contacts page: a friend's detail opens a chat or deletes the friend; a search lists matching friends. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    MockWebServer server;
    AccountStorage account;
    MainActivity activity;
    ContactsFragment contacts;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        account = core.getAccount();
        friend("u2", "Bob");
        friend("u3", "Carol");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("page_index", MainActivity.TAB_CONTACTS);
        activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof ContactsFragment) {
                contacts = (ContactsFragment) page;
            }
        }
    }

    @After
    public void tearDown() {
        CameraManager.getInstance().release();
    }

    void friend(String uid, String name) {
        ContactsInfo info = new ContactsInfo();
        info.setUid(uid);
        info.setNickname(name);
        account.getContactStorage().addContact(info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of the list that shows the name. */
    static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView shown = row == null ? null : (TextView) row.findViewById(R.id.tv_contacts_list_item_showname);
            if (shown != null && name.equals(shown.getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void aFriendsDetailOpensTheChatWithHim() {
        clickRow((ListView) contacts.getView().findViewById(R.id.lv_fragcontacts_contactslist), "Bob");
        FriendDetailFragment detail = (FriendDetailFragment) contacts.childFragment;
        assertEquals("Bob", ((TextView) detail.getView().findViewById(R.id.txt_friend_name)).getText().toString());

        detail.getView().findViewById(R.id.vg_friend_chat).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChattingUI.class.getName(), started.getComponent().getClassName());
        assertEquals("u2", started.getStringExtra("talkerId"));
    }

    @Test
    public void aFriendDeletedFromHisDetailLeavesTheContacts() throws Exception {
        clickRow((ListView) contacts.getView().findViewById(R.id.lv_fragcontacts_contactslist), "Carol");
        FriendDetailFragment detail = (FriendDetailFragment) contacts.childFragment;
        detail.getView().findViewById(R.id.iv_friend_setting).performClick();
        idle();
        FuFragment settings = detail.childFragment;
        settings.getView().findViewById(R.id.btn_friend_delete_it).performClick();
        idle();

        server.enqueue(new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\",\"data\":{}}"));
        settings.childFragment.getView().findViewById(com.lemon.faceu.uimodule.R.id.btn_positive).performClick();
        idle();  // the answer reaches the settings once the dialog has gone
        RecordedRequest delete = server.takeRequest(10, TimeUnit.SECONDS);
        while (!delete.getPath().equals("/api/v3/" + com.lemon.faceu.common.config.ApiUrls.deleteFriendUrl.replaceAll(".*/", ""))) {
            delete = server.takeRequest(10, TimeUnit.SECONDS);  // after the core's start-up requests
        }
        assertTrue(delete.getBody().readUtf8().contains("u3"));
        for (int i = 0; i < 500 && account.getContactStorage().getContact("u3") != null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(account.getContactStorage().getContact("u3"));
    }

    @Test
    public void aSearchListsTheMatchingFriends() {
        contacts.getView().findViewById(R.id.rl_search_layout).performClick();
        idle();
        FriendSearchResultFragment search = (FriendSearchResultFragment) contacts.childFragment;
        ((EditText) search.getView().findViewById(R.id.edittext_layout_search)).setText("car");
        idle();
        ListView results = (ListView) search.getView().findViewById(R.id.lv_search_result_contactslist);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(View.GONE, search.getView().findViewById(R.id.tv_search_null).getVisibility());

        clickRow(results, "Carol");
        assertEquals("Carol", ((TextView) search.childFragment.getView().findViewById(R.id.txt_friend_name)).getText().toString());
    }
}
