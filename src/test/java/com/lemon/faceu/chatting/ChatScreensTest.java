/*
 * Drives chat-side screens under Robolectric for an account saved before each test: the gallery
 * save path screen and its chooser, the friend request list, session search and the add-friends
 * search. setUp starts LocalApiServer and saves the account, whose storages the tests fill before
 * building a screen. idle runs the main looper's queued work so clicks and loads have finished
 * before the checks. Requests the screens post get answers set beforehand with
 * LocalApiServer.answer and are read back with LocalApiServer.request.
 */
package com.lemon.faceu.chatting;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.faceu.activity.AddFriendActivity;
import com.lemon.faceu.activity.ConfigGalleryPathActivity;
import com.lemon.faceu.fragment.AddFriendsFragment;
import android.view.inputmethod.EditorInfo;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.fragment.ApplyFriendFragment;
import com.lemon.faceu.fragment.ChangeGalleryPathFragment;
import com.lemon.faceu.fragment.ConfigGalleryPathFragment;
import com.lemon.faceu.fragment.SessionSearchFragment;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import android.widget.EditText;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat part's screens on a logged-in account: the save path screen and its chooser, the
 * friend requests list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * The signed-in account, taken in setUp after saveAccountInfo so its storages belong to this
     * account.
     */
    AccountStorage account;

    @Before
    public void setUp() throws Exception {
        // Started before the account is saved, so the app's requests have a server to reach from
        // the first call.
        LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        account = core.getAccount();
    }

    /**
     * Runs every task already queued on the main looper; tests call it after a screen starts or a
     * click so posted UI work is done before the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChosenSavePathIsStoredOnlyWhenSaved() {
        // setup drives the activity through create, start and resume, so its fragment can be found
        // once the looper is idled.
        ConfigGalleryPathActivity activity = Robolectric.buildActivity(ConfigGalleryPathActivity.class).setup().get();
        idle();
        ConfigGalleryPathFragment config = (ConfigGalleryPathFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fl_content_container);
        View configView = config.getView();
        // Before any change the screen shows the default folder that FileUtil.getSaveDir(false)
        // returns.
        assertEquals(FileUtil.getSaveDir(false), ((TextView) configView.findViewById(R.id.tv_save_path)).getText().toString());

        // Opening the chooser adds a child fragment; idle lets that transaction run before
        // childFragment is read.
        configView.findViewById(R.id.rl_change_save_path).performClick();
        idle();
        ChangeGalleryPathFragment chooser = (ChangeGalleryPathFragment) config.childFragment;
        View chooserView = chooser.getView();
        chooserView.findViewById(R.id.rl_choose_other).performClick();
        // Choosing the other folder only changes the chooser's label: setting 143 still differs,
        // so nothing is stored yet.
        assertEquals(PathConfig.faceuPath, ((TextView) chooserView.findViewById(R.id.tv_save_path)).getText().toString());
        assertTrue(!PathConfig.faceuPath.equals(account.getSettings().getString(143)));

        // The chooser's save row is what writes the choice into setting 143.
        chooserView.findViewById(R.id.rl_change_save_path).performClick();
        assertEquals(PathConfig.faceuPath, account.getSettings().getString(143));
    }

    /**
     * Builds a friend request from uid, nickname and dtime; dtime decides the list order, the face
     * uid is face_ plus the uid, and every other field is the same for each request.
     */
    ModContactInfo request(String uid, String nickname, int dtime) {
        ModContactInfo info = new ModContactInfo();
        info.setUid(uid);
        info.setFaceUid("face_" + uid);
        info.setNickname(nickname);
        info.setMsgType(20);
        info.setSrcType(1);
        info.setMessage("hi, I'm " + nickname);
        info.setDtime(dtime);
        info.setAcceptType(0);
        info.setRead(0);
        return info;
    }

    @Test
    public void friendRequestsAreListedNewestFirstAndAnAddIsAnswered() throws Exception {
        // u8's request has the larger dtime, 250 against 100, so it must be the first row.
        account.getModContactStorage().save(request("u7", "Carol", 100));
        account.getModContactStorage().save(request("u8", "Dave", 250));
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ApplyFriendFragment fragment = new ApplyFriendFragment();
        // commitNow attaches the fragment at once, so its view and list exist on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = (ListView) fragment.getView().findViewById(R.id.lv_layout_apply_friend);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Dave", ((TextView) newest.findViewById(R.id.tv_apply_friend_title)).getText().toString());
        // With requests stored, the empty-state view is gone.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.ll_without_apply).getVisibility());

        // The answer is set before the accept tap posts repapplyfrd.php; the check needs only the
        // request body to name the accepted uid u8.
        LocalApiServer.answer("repapplyfrd.php", new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\"}"));
        newest.findViewById(R.id.btn_apply_friend_accept).performClick();
        RecordedRequest add = LocalApiServer.request("repapplyfrd.php");
        assertTrue(add.getBody().readUtf8().contains("u8"));
    }

    @Test
    public void aStoredSessionIsFoundByItsFriendsName() throws Exception {
        // The contact carries the nickname the search matches; the session is then built by hand
        // from one message, a session for u2, its last message and an unread count of 1.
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
        // insert returns the local id that updateLastMsg ties the session to.
        long localId = account.getMsgStorage().insert(text);
        account.getSessionStorage().createSession("u2", 0, false);
        account.getSessionStorage().updateLastMsg("u2", localId, 1700000000);
        account.getSessionStorage().setUnreadCount("u2", 1);

        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        SessionSearchFragment fragment = new SessionSearchFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = (ListView) fragment.getView().findViewById(R.id.listview_fragsearchsession_sessionlist);
        ((EditText) fragment.getView().findViewById(R.id.edittext_layout_search)).setText("bo");
        // The search result arrives later: poll up to 1500 rounds of 20 ms, about 30 seconds,
        // idling the main looper each round, until the adapter has a first item.
        for (int i = 0; i < 1500 && list.getAdapter().getItem(0) == null; i++) {
            Thread.sleep(20);
            idle();
        }

        // The text bo matches the contact's nickname, giving one row with the last message and the
        // unread count 1.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.tv_sessionlist_item_name)).getText().toString());
        assertEquals("see you at six", ((TextView) row.findViewById(R.id.tv_sessionlist_item_content)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_sessionlist_item_unread)).getText().toString());

        ((EditText) fragment.getView().findViewById(R.id.edittext_layout_search)).setText("carol");
        // After one idle, a name no contact has leaves the adapter with no first item.
        idle();
        assertEquals(null, list.getAdapter().getItem(0));
    }

    @Test
    public void aFaceuIdTypedOnTheAddFriendsScreenIsSearchedOnTheServer() throws Exception {
        // The add-friends screen starts on its normal layout.
        AddFriendActivity activity = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        idle();
        AddFriendsFragment fragment = (AddFriendsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fl_content_container);
        View root = fragment.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_add_friends_normal).getVisibility());

        // The answer carries an empty data object; the test only checks that the typed id reached
        // the server.
        LocalApiServer.answer("search.php", new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\",\"data\":{}}"));
        EditText input = (EditText) root.findViewById(R.id.edittext_layout_searchuser);
        input.setText("carol_88");
        // The search is started by the keyboard's search action, not by a button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecordedRequest search = LocalApiServer.request("search.php");
        assertTrue(search.getBody().readUtf8().contains("carol_88"));
    }
}
