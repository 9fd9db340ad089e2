/*
 * Robolectric tests of the contacts tab. Before each test, TwoPhones signs one user up through the
 * app and makes a second user a friend through requests to the local server, and setUp opens the
 * contacts tab and keeps its ContactsFragment. The tests find rows with clickRow, which renders
 * each adapter row and clicks the one whose name view matches. They then follow childFragment from
 * the list to the friend detail, its settings, the delete confirmation and the search results. A
 * static counter gives each test names that differ from those of earlier tests in the same run.
 */
package com.lemon.faceu.contacts.search;

import static com.lemon.faceu.data.TwoPhones.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.data.TwoPhones;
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
import org.robolectric.android.controller.ActivityController;

import appserver.AppServer;


/** The contacts page, with a friend made on the stand-in: his detail opens a chat, shows the texts he received there after the next start, or deletes him; a search lists him. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    /**
     * Static, so it keeps counting across the new instance JUnit makes for each test method: run 1
     * gives ann1 and bob1, run 2 gives ann2 and bob2.
     */
    static int run;
    TwoPhones phones;
    AccountStorage account;
    MainActivity activity;
    ContactsFragment contacts;

    @Before
    public void setUp() throws Exception {
        run++;
        phones = new TwoPhones("ann" + run, "bob" + run);
        phones.befriend();
        // Kept from the first start so that later checks read the contact storage of this account.
        account = AppContext.getInstance().getAccount();
        contacts((MainActivity) phones.main);
    }

    /** The main page's contacts tab, opened. */
    void contacts(MainActivity main) {
        activity = main;
        // Clicking the right-hand tab switches the main page to contacts, and the idle lets the
        // fragment transaction run before the fragments are searched.
        activity.findViewById(R.id.rl_layout_three_tab_right).performClick();
        idle();
        // Keeps the last ContactsFragment found among the attached fragments; if there is none,
        // the field keeps its earlier value.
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of the list that shows the name. */
    static void clickRow(ListView list, String name) {
        // Each row is rendered fresh with getView(i, null, list) instead of being read from the
        // screen, and a row without the name view is skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView shown = row == null ? null : (TextView) row.findViewById(R.id.tv_contacts_list_item_showname);
            if (shown != null && name.equals(shown.getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        // Reaching the end with no match fails the test and names the missing row.
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void aFriendsDetailOpensTheChatWithHim_andAfterTwoTextsThereAndTheNextStartShowsTheTwoHeReceived() throws Exception {
        // After the click, the contacts fragment holds the opened detail in childFragment, which
        // is read right away.
        clickRow((ListView) contacts.getView().findViewById(R.id.lv_fragcontacts_contactslist), "bob" + run);
        FriendDetailFragment detail = (FriendDetailFragment) contacts.childFragment;
        assertEquals("bob" + run, ((TextView) detail.getView().findViewById(R.id.txt_friend_name)).getText().toString());

        detail.getView().findViewById(R.id.vg_friend_chat).performClick();
        // The chat is only requested as an intent; the test checks its target and talkerId, then
        // builds ChattingUI from that same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChattingUI.class.getName(), started.getComponent().getClassName());
        assertEquals(phones.otherUid, started.getStringExtra("talkerId"));

        ActivityController<ChattingUI> chat = Robolectric.buildActivity(ChattingUI.class, started).setup();
        for (String text : new String[]{"lunch?", "at noon"}) {
            ((EditText) chat.get().findViewById(R.id.et_text_chat_content)).setText(text);
            chat.get().findViewById(R.id.btn_send).performClick();
            // Each text must show up among the other user's waiting messages on the server before
            // the next one is typed, so the two sends happen in order.
            until(() -> phones.messages().toString().contains(text));
        }
        // Pausing, stopping and destroying the chat closes it the way leaving the screen would,
        // before the app is restarted.
        chat.pause().stop().destroy();
        AppStart.restart();  // the next start fetches the friend list, with each friend's score
        // After the restart, the reopened camera page's activity supplies a new contacts tab,
        // which replaces the activity and fragment set in setUp.
        contacts((MainActivity) CameraPage.reopen().getActivity());
        ListView list = (ListView) contacts.getView().findViewById(R.id.lv_fragcontacts_contactslist);
        // Polls until the row for the other uid reports a receive score of 2, matching the two
        // texts; rows that are not ContactsInfo or have another uid are skipped, and a missing row
        // keeps the poll going.
        until(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object row = list.getAdapter().getItem(i);
                if (row instanceof ContactsInfo && phones.otherUid.equals(((ContactsInfo) row).getUid())) {
                    return ((ContactsInfo) row).getRecvScore() == 2;
                }
            }
            return false;
        });
        clickRow(list, "bob" + run);
        // The detail opened from the refreshed list shows that score as the text 2.
        assertEquals("2", ((TextView) contacts.childFragment.getView().findViewById(R.id.txt_friend_score)).getText().toString());
    }

    @Test
    public void aFriendDeletedFromHisDetailLeavesTheContacts() throws Exception {
        clickRow((ListView) contacts.getView().findViewById(R.id.lv_fragcontacts_contactslist), "bob" + run);
        FriendDetailFragment detail = (FriendDetailFragment) contacts.childFragment;
        // The settings icon opens a child fragment under the detail, and the delete button in it
        // opens a confirmation as that fragment's child.
        detail.getView().findViewById(R.id.iv_friend_setting).performClick();
        idle();
        FuFragment settings = detail.childFragment;
        settings.getView().findViewById(R.id.btn_friend_delete_it).performClick();
        idle();

        // The positive button's id is read from the uimodule R class, not the app's.
        settings.childFragment.getView().findViewById(com.lemon.faceu.uimodule.R.id.btn_positive).performClick();
        // The deletion counts as done once the local contact storage no longer returns the uid;
        // until polls up to 500 times before failing.
        until(() -> account.getContactStorage().getContact(phones.otherUid) == null);
        // AppServer.start() gives the server's state: the other user's friend map must also have
        // lost this account's uid, which shows the deletion reached the server.
        assertFalse(AppServer.start().accounts.get(phones.otherUid).friends.containsKey(account.getUid()));
    }

    @Test
    public void aSearchListsTheMatchingFriends() {
        contacts.getView().findViewById(R.id.rl_search_layout).performClick();
        idle();
        FriendSearchResultFragment search = (FriendSearchResultFragment) contacts.childFragment;
        ((EditText) search.getView().findViewById(R.id.edittext_layout_search)).setText("ob");
        idle();
        ListView results = (ListView) search.getView().findViewById(R.id.lv_search_result_contactslist);
        assertEquals(1, results.getAdapter().getCount());
        // The empty-results label is hidden, so the list is not in its no-match state.
        assertEquals(View.GONE, search.getView().findViewById(R.id.tv_search_null).getVisibility());

        clickRow(results, "bob" + run);
        assertEquals("bob" + run, ((TextView) search.childFragment.getView().findViewById(R.id.txt_friend_name)).getText().toString());
    }
}
