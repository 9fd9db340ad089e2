/*
 * Sets up a signed-in account, a friend, a stored video record already marked uploaded with its
 * server paths, and a message linked to that record. It then resends the message through
 * VideoSendProcessor against a canned videochatsingle.php answer. The test checks the commit
 * request's fields and waits for the processor's finish callback. Finally it reads the message
 * back from storage to see the status and time the answer set, and checks that the local cover
 * file is gone.
 */
package com.lemon.faceu.videosend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VideoMsgInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A video whose files are already composed and uploaded is sent again: the processor skips the
 * done steps, commits the message to the server and stores the server's send time.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSendProcessorTest {

    @Test
    public void resendCommitsTheUploadedVideo() throws Exception {
        LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);

        // The friend is stored with chat version 0 before the send; the message's talker id is
        // this uid, which the commit must list in frdlist.
        ContactsInfo friend = new ContactsInfo();
        friend.setUid("f1@user");
        friend.setChatVersion(0);
        core.getAccount().getContactStorage().addContact(friend);

        // A real file is created for the cover so that its removal after the send can be observed.
        File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
        cover.createNewFile();
        VideoMsgInfo video = new VideoMsgInfo();
        // With an empty video path, a compose path, both server URLs and the uploaded flag set,
        // the record describes finished work, so the commit is built from these URLs and the
        // filter id.
        video.setVideoPath("");
        video.setCompressPath("/composed.mp4");
        video.setCoverPath(cover.getAbsolutePath());
        video.setCoverUrl("covers/c1.jpg");
        video.setVideoUrl("videos/v1.mp4");
        video.setVideoKey("k1");
        video.setVideoUploaded(true);
        video.setFilterId("10000");
        long videoId = core.getAccount().getVideoInfoStorage().insert(video);

        MsgInfo msg = new MsgInfo();
        msg.setTalkerId("f1@user");
        msg.setMsgType(700);
        msg.setBurnTime(5500);
        // The message links to the video through the id that insert returned; its burn time of
        // 5500 must reach the server as videotime 6, that is 5.5 brought to the whole number 6.
        msg.setExtInfoId(videoId);
        long localId = core.getAccount().getMsgStorage().insert(msg);

        LocalApiServer.answer("videochatsingle.php", new MockResponse().setBody(
                "{\"ret\":0,\"data\":{\"chattime\":1234,\"chatid\":[{\"uid\":\"f1@user\",\"chatid\":77}]}}"));
        final AtomicBoolean finished = new AtomicBoolean();
        VideoSendProcessor processor = new VideoSendProcessor();
        processor.setCallback(new VideoSendProcessor.Callback() {
            @Override
            public void onFinish() {
                finished.set(true);
            }
        });
        // The message is read back from storage so the processor gets the stored row with its
        // local id.
        processor.resendMessage(core.getAccount().getMsgStorage().getMsgInfo(localId));

        RecordedRequest request = LocalApiServer.request("videochatsingle.php");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("videos/v1.mp4 covers/c1.jpg 10000 6 [\"f1@user\"]",
                body.getString("vfile") + " " + body.getString("pfile") + " " + body.getString("filterid") + " "
                        + body.getString("videotime") + " " + body.get("frdlist"));
        // Polls up to 100 rounds of 20 ms, about two seconds, idling the main looper so a finish
        // posted there can run.
        for (int i = 0; i < 100 && !finished.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished.get());
        MsgInfo sent = core.getAccount().getMsgStorage().getMsgInfo(localId);
        // Reading the row again from storage shows what the processor persisted: status 2, and the
        // answer's chattime 1234 as the status time.
        assertEquals(2, sent.getStatus());
        assertEquals(1234, sent.getStatusTime());
        assertFalse("local copies are removed after the send", cover.exists());
    }
}
