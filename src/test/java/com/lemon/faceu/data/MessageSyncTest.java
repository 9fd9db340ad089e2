package com.lemon.faceu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.faceu.activity.AddFriendActivity;
import com.lemon.faceu.activity.FriendApplyActivity;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceuoversea.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import appserver.ApiRequest;
import appserver.AppServer;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Two accounts on the stand-in: the app signed up as one, the test playing the other's phone by plain requests. */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {
    /** The stand-in lives as long as the JVM: each test signs up new users. */
    static int run;
    String bob;
    String otherUid;
    String otherToken;
    Activity main;

    @Before
    public void setUp() throws Exception {
        bob = "bob" + ++run;
        main = AppStart.signUp("amy" + run + "@example.com", "secret1").get();
        AppLauncher.getInstance().startDelayedInit();  // TODO as the camera does once it runs at start
        String mail = bob + "@example.com";
        post("reg/mail/submit", "mailaddr", mail, "pwd", "secret2");
        String regToken = post("reg/mail/verify", "mailaddr", mail, "vcode", AppStart.code(mail))
                .getJSONObject("data").getString("regtoken");
        JSONObject session = post("reg/mail/set_faceid", "mailaddr", mail, "regtoken", regToken, "faceid", bob)
                .getJSONObject("data");
        otherUid = session.getString("uid");
        otherToken = session.getString("token");
    }

    /** A request of the other phone to the stand-in, with its uid and token once it has them. */
    JSONObject post(String path, Object... pairs) throws Exception {
        JSONObject body = new JSONObject().put("uid", otherUid).put("token", otherToken);
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        Request request = new Request.Builder().url("https://" + AppServer.start().hostAndPort() + "/api/v3/" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    JSONArray messages() throws Exception {
        return post("getmsg.php", "msgid", "0").getJSONObject("data").getJSONArray("msgs");
    }

    /** Lets the main looper's clock and the network run on for this long. */
    static void idle(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    static <T> T until(Callable<T> found) throws Exception {
        for (int i = 0; i < 500; i++) {
            T value = found.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            idle(20);
        }
        throw new AssertionError("never came");
    }

    /** The activity the one shown started, shown in turn. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Pulls the chat list down past its refresh height and lets go. */
    void pullToRefresh() throws Exception {
        main.findViewById(R.id.rl_layout_three_tab_left).performClick();  // the chat list
        View list = main.findViewById(R.id.listview_fragsession_sessionlist);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 110; y <= 610; y += 250) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
            idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 610, 0));
        idle(3000);  // the list stays refreshing for 2.5 s
    }

    @Test
    public void aFriendFoundByIdAndAskedAcceptsAndBecomesAContact() throws Exception {
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();  // the contacts
        main.findViewById(R.id.view_entrance_add_friend).performClick();
        Activity add = next(main, AddFriendActivity.class);
        add.findViewById(R.id.rl_search_bar).performClick();
        EditText search = (EditText) add.findViewById(R.id.edittext_layout_searchuser);
        search.setText(bob);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View action = add.findViewById(R.id.btn_searchuser_result_item_action);
        until(() -> action.getVisibility() == View.VISIBLE);
        action.performClick();
        idle(500);
        add.findViewById(R.id.btn_positive).performClick();
        JSONObject asked = until(() -> messages().optJSONObject(0));
        assertEquals(20, asked.getInt("t"));
        assertEquals(0, post("repapplyfrd.php", "fuid", asked.getString("u"), "agree", "1").getInt("ret"));

        AccountStorage account = AppContext.getInstance().getAccount();
        assertNull(account.getContactStorage().getContact(otherUid));
        pullToRefresh();
        assertEquals(bob, until(() -> account.getContactStorage().getContact(otherUid)).getNickname());
    }

    @Test
    public void aTextAndAPictureFromAFriendReachTheChatList_andAMessageFetchedTwiceCountsOnce() throws Exception {
        final AccountStorage account = AppContext.getInstance().getAccount();
        post("applyfrd.php", "fuid", account.getUid(), "srctype", "0", "msg", "hi, Bob here");
        pullToRefresh();
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        main.findViewById(R.id.view_entrance_apply_friend).performClick();
        Activity apply = next(main, FriendApplyActivity.class);
        ListView requests = (ListView) apply.findViewById(R.id.lv_layout_apply_friend);
        requests.getAdapter().getView(0, null, requests).findViewById(R.id.btn_apply_friend_accept).performClick();
        until(() -> account.getContactStorage().getContact(otherUid));  // kept once the stand-in made them friends

        long textId = post("wordchatsingle.php", "fuid", account.getUid(), "content", "see you at six")
                .getJSONObject("data").getLong("chatid");
        JSONObject token = post("uploadtoken", "filetype", "0").getJSONObject("data");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Request upload = new Request.Builder().url("https://" + AppServer.start().hostAndPort() + "/api/v3/selfdefupload.php")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("token", token.getString("qiniuToken"))
                        .addFormDataPart("key", token.getString("fileName"))
                        .addFormDataPart("file", "p.jpg", RequestBody.create(null, jpeg.toByteArray())).build()).build();
        assertEquals(200, new OkHttpClient().newCall(upload).execute().code());
        post("picchatsinglev2.php", "frdlist", new JSONArray().put(account.getUid()),
                "filename", token.getString("fileName"), "key", "", "burntime", "0");

        pullToRefresh();
        assertEquals(2, until(() -> account.getSessionStorage().getUnreadCount(otherUid) == 2 ? 2 : null).intValue());
        assertEquals(6, until(() -> account.getMsgStorage().getMsgInfo(account.getMsgStorage().getLastLocalId(otherUid)).getStatus() == 6 ? 6 : null).intValue());
        ListView sessions = (ListView) main.findViewById(R.id.listview_fragsession_sessionlist);
        View row = until(() -> sessions.getAdapter().getCount() > sessions.getHeaderViewsCount()
                ? sessions.getAdapter().getView(sessions.getHeaderViewsCount(), null, sessions) : null);
        assertEquals(bob, ((TextView) row.findViewById(R.id.tv_sessionlist_item_name)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_sessionlist_item_unread)).getText().toString());
        // fetched again with a newer one: only the newer one is handled
        AppServer.start().server().enqueue(ApiRequest.ok(new JSONObject().put("msgs", new JSONArray()
                .put(text(textId, "see you at six")).put(text(textId + 100, "or seven")))));
        pullToRefresh();
        assertEquals(3, account.getMsgStorage().getMessageCount(otherUid));
        assertEquals(3, account.getSessionStorage().getUnreadCount(otherUid));

        View content = row.findViewById(R.id.rl_sessionlist_item_content);
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(500);
        ChattingUI chat = next(main, ChattingUI.class);
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.rv_chatting_list);
        assertEquals(4, until(() -> messages.getAdapter().getItemCount() == 4 ? 4 : null).intValue());  // a head row, 3 messages
    }

    JSONObject text(long msgId, String words) throws Exception {
        return new JSONObject().put("t", 0).put("msgid", msgId).put("s", otherUid).put("d", 1).put("c", words);
    }
}
