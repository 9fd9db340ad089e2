package com.lemon.faceu.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lemon.faceu.activity.FriendApplyActivity;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceuoversea.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.concurrent.Callable;

import appserver.AppServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Two users of the stand-in: amy, signed up on the app through its own screens, and bob, whose
 * phone the test plays with plain requests to the stand-in (its sign-up by mail, then its uid and
 * token).
 */
public class TwoPhones {
    public final Activity main;
    public String otherUid;
    String otherToken;

    public TwoPhones() throws Exception {
        this("amy", "bob");
    }

    public TwoPhones(String me, String other) throws Exception {
        // Facing 0 and 1 are Camera.CameraInfo's back and front cameras.
        for (int facing = 0; facing < 2; facing++) {  // a phone with cameras: the camera page, once open, starts the app core
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // This phone signs up through the app's screens first; main is the main page it ends on.
        main = AppStart.signUp(me + "@example.com", "secret1").get();
        // The other phone signs up by requests: submit, verify with the mailed code, then set its
        // faceid, which returns its uid and token.
        post("reg/mail/submit", "mailaddr", other + "@example.com", "pwd", "secret2");
        String regToken = post("reg/mail/verify", "mailaddr", other + "@example.com", "vcode",
                AppStart.code(other + "@example.com")).getJSONObject("data").getString("regtoken");
        JSONObject session = post("reg/mail/set_faceid", "mailaddr", other + "@example.com", "regtoken", regToken,
                "faceid", other).getJSONObject("data");
        otherUid = session.getString("uid");
        otherToken = session.getString("token");
    }

    /** A request of the other phone, with its uid and token once it has them. */
    public JSONObject post(String path, Object... pairs) throws Exception {
        // Until that sign-up ends otherUid and otherToken are null, and JSONObject.put drops a key
        // whose value is null, so the first requests go without them.
        JSONObject body = new JSONObject().put("uid", otherUid).put("token", otherToken);
        // pairs alternate key and value; keys must be Strings, and an odd count throws at the
        // missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        Request request = new Request.Builder().url("https://" + AppServer.start().hostAndPort() + "/api/v3/" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        // The response is closed once its body is read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** The messages waiting for the other phone. */
    public JSONArray messages() throws Exception {
        return post("getmsg.php", "msgid", "0").getJSONObject("data").getJSONArray("msgs");
    }

    /** The other phone asks, and the app accepts on its friend requests page; once the app has kept the contact. */
    public void befriend() throws Exception {
        post("applyfrd.php", "fuid", AppContext.getInstance().getAccount().getUid(), "srctype", "0", "msg", "hi");
        pullToRefresh();
        // The right tab holds the friend requests entry; the pager's scroll has to end before that
        // entry is clicked.
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        frames();
        main.findViewById(R.id.view_entrance_apply_friend).performClick();
        ListView requests = (ListView) next(main, FriendApplyActivity.class).findViewById(R.id.lv_layout_apply_friend);
        // The request is the list's first row.
        requests.getAdapter().getView(0, null, requests).findViewById(R.id.btn_apply_friend_accept).performClick();
        // Waits until the contact is stored, not just until the click.
        until(() -> AppContext.getInstance().getAccount().getContactStorage().getContact(otherUid));
    }

    /** On the app's chat list: pulled down past its refresh height and let go. */
    public void pullToRefresh() throws Exception {
        // The left tab is the chat list.
        main.findViewById(R.id.rl_layout_three_tab_left).performClick();
        frames();
        View list = main.findViewById(R.id.listview_fragsession_sessionlist);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Three moves, at y 110, 360 and 610: a 600 px pull from the down at 10, each move given
        // 60 ms of looper time.
        for (int y = 110; y <= 610; y += 250) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
            idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 610, 0));
        idle(3000);  // the list stays refreshing for 2.5 s
    }

    /** The main page drawn frame by frame for a second, as on a screen: the tab pager's scroll runs to its end. */
    void frames() throws InterruptedException {
        // 20 draws with idle(50) each, 60 ms apiece, so about 1.2 s of looper time.
        for (int i = 0; i < 20; i++) {
            main.getWindow().getDecorView().draw(new Canvas());
            idle(50);
        }
    }

    /** Lets the main looper's clock and the network run on for this long. */
    public static void idle(long millis) throws InterruptedException {
        // 20 ms steps rounded up: idle(50) runs 3 steps, 60 ms; the 5 ms sleeps give other threads
        // real time.
        for (long i = 0; i < millis; i += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** What comes (not null, not false) within 10 s of the app's time. */
    public static <T> T until(Callable<T> found) throws Exception {
        // 500 rounds of 20 ms looper time make the 10 s; each round also sleeps at least 25 ms in
        // real time.
        for (int i = 0; i < 500; i++) {
            T value = found.call();
            // Boolean.FALSE counts as not yet, so a condition may return a boolean as well as a
            // value.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            idle(20);
            Thread.sleep(20);  // and the network at least as long in real time
        }
        throw new AssertionError("never came");
    }

    /** The screen that this one started, shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next intent that activity started and runs the new screen through setup.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
