/*
 * One test plays the friend's side with plain HTTP to the local server. It sends a text, uploads a
 * small JPEG with a token the server issues and sends it as a picture, then has the app pull to
 * refresh and checks the chat list row and its unread count. It then sets the server's getmsg.php
 * answer to the known text plus a new one and checks that only the new one is added. Finally it
 * taps the row to open the chat and counts its rows. TwoPhones' until, idle and next advance the
 * main looper and real time together.
 */
package com.lemon.faceu.data;

import static com.lemon.faceu.data.TwoPhones.idle;
import static com.lemon.faceu.data.TwoPhones.next;
import static com.lemon.faceu.data.TwoPhones.until;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceuoversea.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import appserver.ApiRequest;
import appserver.AppServer;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Messages from a friend's phone reach the app's chat list and chat after a pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {

    @Test
    public void aTextAndAPictureFromAFriendReachTheChatListAndChat_andAMessageFetchedTwiceCountsOnce() throws Exception {
        TwoPhones phones = new TwoPhones();
        AccountStorage account = AppContext.getInstance().getAccount();
        phones.befriend();

        // The chatid returned for the text is kept so that the later getmsg.php answer can repeat
        // the same id.
        long textId = phones.post("wordchatsingle.php", "fuid", account.getUid(), "content", "see you at six")
                .getJSONObject("data").getLong("chatid");
        // The token's qiniuToken and fileName become form fields of the multipart upload, and
        // fileName is sent again with the picture message.
        JSONObject token = phones.post("uploadtoken", "filetype", "0").getJSONObject("data");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed to JPEG at quality 90 gives a small but valid image file for
        // the upload.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Request upload = new Request.Builder().url("https://" + AppServer.start().hostAndPort() + "/api/v3/selfdefupload.php")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("token", token.getString("qiniuToken"))
                        .addFormDataPart("key", token.getString("fileName"))
                        .addFormDataPart("file", "p.jpg", RequestBody.create(null, jpeg.toByteArray())).build()).build();
        // The upload must answer 200 before the picture message refers to the stored file.
        assertEquals(200, new OkHttpClient().newCall(upload).execute().code());
        // frdlist is a JSON array of recipients, holding only this account's uid; key is sent
        // empty.
        phones.post("picchatsinglev2.php", "frdlist", new JSONArray().put(account.getUid()),
                "filename", token.getString("fileName"), "key", "", "burntime", "0");

        phones.pullToRefresh();
        // Polls the friend's latest local message, the picture, until its status is 6.
        until(() -> account.getMsgStorage().getMsgInfo(account.getMsgStorage().getLastLocalId(phones.otherUid)).getStatus() == 6);  // the picture downloaded
        ListView sessions = (ListView) phones.main.findViewById(R.id.listview_fragsession_sessionlist);
        // The session list has header rows, so the first session is at index
        // getHeaderViewsCount(); until gets null and retries while the adapter holds only headers.
        View row = until(() -> sessions.getAdapter().getCount() > sessions.getHeaderViewsCount()
                ? sessions.getAdapter().getView(sessions.getHeaderViewsCount(), null, sessions) : null);
        assertEquals("bob", ((TextView) row.findViewById(R.id.tv_sessionlist_item_name)).getText().toString());
        // The unread count of 2 covers the text and the picture.
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_sessionlist_item_unread)).getText().toString());

        // fetched again with a newer one: only the newer one is handled
        LocalApiServer.answer("getmsg.php", ApiRequest.ok(new JSONObject().put("msgs", new JSONArray()
                .put(text(phones, textId, "see you at six")).put(text(phones, textId + 100, "or seven")))));
        // The answer repeats textId and adds textId + 100; the 2 stored messages plus the one new
        // message give 3, while storing the repeat again would give 4.
        phones.pullToRefresh();
        assertEquals(3, account.getMsgStorage().getMessageCount(phones.otherUid));
        assertEquals(3, account.getSessionStorage().getUnreadCount(phones.otherUid));

        View content = row.findViewById(R.id.rl_sessionlist_item_content);
        // DOWN and UP at the same point, 50 ms apart, make one tap on the row's content.
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(500);  // a single tap, not a double one
        // next builds the ChattingUI from the intent that the main page started last.
        RecyclerView messages = (RecyclerView) next(phones.main, ChattingUI.class).findViewById(R.id.rv_chatting_list);
        // The callable returns null until there are 4 items, so intValue reads 4 once the head row
        // and the three messages are in.
        assertEquals(4, until(() -> messages.getAdapter().getItemCount() == 4 ? 4 : null).intValue());  // a head row, 3 messages
    }

    /**
     * Builds one message in the shape that the getmsg.php answer holds, sent from the other uid
     * with the given id and words.
     */
    static JSONObject text(TwoPhones phones, long msgId, String words) throws Exception {
        return new JSONObject().put("t", 0).put("msgid", msgId).put("s", phones.otherUid).put("d", 1).put("c", words);
    }
}
