package com.lemon.faceu.chatting;

import static com.lemon.faceu.data.TwoPhones.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

/** A text that a restart cut off while it was sending is sent once the app has started again. */
@RunWith(RobolectricTestRunner.class)
public class InterruptedSendTest {

    @Test
    public void aTextLeftSendingBeforeARestartIsSentAfterTheNextStart() throws Exception {
        // The two names are the users of the two phones; the friendship is needed for the chat
        // screen.
        TwoPhones phones = new TwoPhones("tia", "ted");
        phones.befriend();
        LocalApiServer.answer("wordchatsingle.php", new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));  // the app ends before the answer
        ActivityController<ChattingUI> screen = Robolectric.buildActivity(ChattingUI.class, new Intent(phones.main, ChattingUI.class)
                .putExtra("talkerId", phones.otherUid)).setup();
        ChattingUI chat = screen.get();
        ((EditText) chat.findViewById(R.id.et_text_chat_content)).setText("still there?");
        chat.findViewById(R.id.btn_send).performClick();
        // The post has reached the server before the app ends, so the stored text is left sending.
        LocalApiServer.request("wordchatsingle.php");
        screen.pause().stop().destroy();  // the chat ends with the app, its queued reloads run
        // Drains the work handler so whatever the chat queued is written before the restart.
        shadowOf(AppContext.getInstance().getWorkHandler().getLooper()).idle();

        AppStart.restart();  // the next start, with the login kept: the camera page starts the app core
        CameraPage.reopen();
        // Polls the friend's side until the text arrives, which only the next start can have sent.
        until(() -> phones.messages().toString().contains("still there?"));
    }
}
