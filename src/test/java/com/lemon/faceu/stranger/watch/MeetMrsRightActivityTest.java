/*
 * Checks the nearby-strangers screen end to end against a local mock server. setUp replaces the
 * server's dispatcher so every request is logged as "path body" in asked, saves an account with an
 * intro picture, and feeds a GPS fix to the shadow location manager. The test builds the activity
 * and polls until the like button shows. It then reads the first logged request as the page query
 * and checks its place and sex. A click on like must then produce a like request that names the
 * one stranger served.
 */
package com.lemon.faceu.stranger.watch;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Meeting strangers nearby: the page asked for at the user's place, and liking the one shown. */
@RunWith(RobolectricTestRunner.class)
public class MeetMrsRightActivityTest {
    MockWebServer server;
    /**
     * Synchronized because the server's dispatcher thread appends while the test thread reads and
     * iterates.
     */
    final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Path and body are joined by one space, and the test later splits at the first
                // space to parse the body as JSON.
                asked.add(request.getPath() + " " + request.getBody().readUtf8());
                // Only the strangers endpoint gets a page, holding the one stranger s1; any other
                // path, the like call included, gets an empty success.
                if (request.getPath().endsWith("strangers.php")) {
                    return new MockResponse().setBody("{\"ret\":0,\"data\":{\"picurlpre\":\"\",\"vurlpre\":\"\","
                            + "\"strangers\":[{\"uid\":\"s1\",\"lat\":31.3,\"lng\":121.6,\"ftype\":0,\"picfile\":\"\",\"vfile\":\"\",\"sex\":2}]}}");
                }
                return new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\",\"data\":{}}");
            }
        });
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        core.getAccount().setIntroPicUrl("me.jpg");  // only users with an intro may like
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        here.setTime(System.currentTimeMillis());
        // The fix is set on the shadow service, so the activity sees 31.25, 121.5 when it asks
        // where the user is.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each
     * round so posted callbacks run; it returns quietly on timeout and leaves failure to the
     * asserts.
     */
    void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void strangersNearbyAreAskedForThenTheOneShownCanBeLiked() throws Exception {
        final MeetMrsRightActivity activity = Robolectric.buildActivity(MeetMrsRightActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.btn_i_like).getVisibility() == View.VISIBLE);
        // The first logged request must be the page query, and everything after its first space is
        // the JSON body.
        JSONObject page = new JSONObject(asked.get(0).substring(asked.get(0).indexOf(' ') + 1));
        assertEquals("/api/v3/strangers.php", asked.get(0).substring(0, asked.get(0).indexOf(' ')));
        assertEquals("31.25", page.getString("lat"));
        assertEquals("121.5", page.getString("lng"));
        // The account was saved with sex 2, so the page is expected to ask for sex 1.
        assertEquals("the other sex of the user", "1", page.getString("seesex"));

        activity.findViewById(R.id.btn_i_like).performClick();
        waitFor(() -> asked.toString().contains("/api/v3/like.php"));
        String like = null;
        // Keeps the last logged like request, since other requests leave like unchanged; with
        // none, like stays null.
        for (String request : asked) {
            like = request.startsWith("/api/v3/like.php") ? request : like;
        }
        assertEquals("s1", new JSONObject(like.substring(like.indexOf(' ') + 1)).getJSONArray("uidlist").getString(0));
    }
}
