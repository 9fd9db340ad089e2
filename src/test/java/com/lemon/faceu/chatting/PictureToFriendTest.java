/*
 * End-to-end check with two phones: once they are friends, the chat's picture button opens
 * CameraActivity, and a shutter tap followed by the decorate screen's next button sends the photo.
 * The friend's message list is then read. Its second entry must be a picture, with t equal to 1,
 * whose u URL serves bytes that, decoded with the key in k, begin like a JPEG.
 */
package com.lemon.faceu.chatting;

import static com.lemon.faceu.data.TwoPhones.next;
import static com.lemon.faceu.data.TwoPhones.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.camera.CameraActivity;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** A picture taken with a chat's camera button goes to that friend. */
@RunWith(RobolectricTestRunner.class)
public class PictureToFriendTest {

    /**
     * Sends a full touch, down then up 50 ms later at the view's centre, rather than performClick,
     * then calls TwoPhones.idle(1000).
     */
    static void tap(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        TwoPhones.idle(1000);
    }

    @Test
    public void aPictureFromTheChatsCameraReachesTheFriend() throws Exception {
        TwoPhones phones = new TwoPhones();
        phones.befriend();
        ChattingUI chat = Robolectric.buildActivity(ChattingUI.class, new Intent(phones.main, ChattingUI.class)
                .putExtra("talkerId", phones.otherUid)).setup().get();
        CameraManager.getInstance().release();  // the main page's camera, for the chat's
        chat.findViewById(R.id.btn_picchat).performClick();
        CameraActivity camera = next(chat, CameraActivity.class);
        // The shutter is only tapped once until sees the camera opened.
        until(CameraManager.getInstance()::isCameraOpened);
        tap(camera.findViewById(R.id.btn_shutter));
        // The next button appears only after the shot reaches the decorate screen, so it is looked
        // up inside until.
        View next = until(() -> camera.findViewById(R.id.btn_frag_decorate_next));
        tap(next);

        JSONObject picture = until(() -> phones.messages().optJSONObject(1));  // after the friend request's answer
        assertEquals(1, picture.getInt("t"));
        // The picture is fetched from its u URL with a plain OkHttp client, then decoded in place.
        byte[] sent = new OkHttpClient().newCall(new Request.Builder().url(picture.getString("u")).build()).execute().body().bytes();
        StringUtils.decodeBytes(sent, StringUtils.decodeKey(picture.getString("k")));  // sent with a key of its own
        assertEquals((byte) 0xFF, sent[0]);  // a JPEG
        assertEquals((byte) 0xD8, sent[1]);
    }
}
