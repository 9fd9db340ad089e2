/*
 * A FeedbackCacheSender is fed read receipts for a known contact and another talker, and the main
 * looper is run after each step. takeBatch turns each posted fbsinglechat.php body back into
 * "talker state ids" text. Comparing these sets shows both when a batch is posted and how receipts
 * are grouped.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Read receipts go out in batches through the batch sender: one request per talker and state,
 * sent when ten are waiting (the very first one at once).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackCacheSenderServerTest {
    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        // The contact "friend", with chat version 1, is stored in the logged-in account so that
        // receipts addressed to it have a known talker.
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        ContactsInfo friend = new ContactsInfo();
        friend.setUid("friend");
        friend.setChatVersion(1);
        core.getAccount().getContactStorage().addContact(friend);
    }

    /** "talker state id,id,..." of one posted batch. */
    String takeBatch() throws Exception {
        // LocalApiServer.request skips requests to other paths. The fuid, the posted state and the
        // comma-joined idlist are rendered as, for example, "friend 1 100".
        RecordedRequest request = LocalApiServer.request("fbsinglechat.php");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        JSONArray ids = body.getJSONArray("idlist");
        StringBuilder batch = new StringBuilder(body.getString("fuid") + " " + body.getString("state") + " ");
        for (int i = 0; i < ids.length(); i++) {
            batch.append(i == 0 ? "" : ",").append(ids.getString(i));
        }
        return batch.toString();
    }

    @Test
    public void feedbackIsGroupedByTalkerAndState() throws Exception {
        // Four answers: one for the first receipt's batch and one for each of the three grouped
        // batches.
        for (int i = 0; i < 4; i++) {
            LocalApiServer.answer("fbsinglechat.php", new MockResponse().setBody("{\"ret\":0}"));
        }
        FeedbackCacheSender sender = new FeedbackCacheSender();

        // The state argument is mapped before posting: 4 is posted as 1, 8 as 2 and -1 as 3, as
        // the expected batches below show.
        sender.enqueueFeedback("friend", 4, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("friend 1 100", takeBatch());

        for (long id = 101; id <= 106; id++) {
            sender.enqueueFeedback("friend", 4, id);
        }
        sender.enqueueFeedback("friend", 4, 101);  // the same receipt again is dropped
        sender.enqueueFeedback("friend", 8, 201);
        sender.enqueueFeedback("friend", 8, 202);
        sender.enqueueFeedback("10002@user", -1, 301);
        // With the repeated 101 dropped, nine receipts are waiting (six, two and one), so no
        // request may arrive within 500 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("sent before ten were waiting", server.takeRequest(500, TimeUnit.MILLISECONDS));

        // The tenth receipt triggers the send: one batch per talker and state, so three requests.
        sender.enqueueFeedback("10002@user", -1, 302);
        shadowOf(Looper.getMainLooper()).idle();
        // The batches are compared as sets because the order of the three requests is not fixed.
        Set<String> batches = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            batches.add(takeBatch());
        }
        Set<String> expected = new HashSet<>();
        expected.add("friend 1 101,102,103,104,105,106");
        expected.add("friend 2 201,202");
        expected.add("10002@user 3 301,302");
        assertEquals(expected, batches);
    }
}
