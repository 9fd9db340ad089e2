/*
 * Checks that MessageDeleteListener asks before deleting: a long press on a stored message shows a
 * ConfirmDialog, the message stays until confirm, and afterwards it is gone from the store.
 * HostActivity is a bare FuActivity with no content layout and an empty initContent, just enough
 * to host the dialog; TextSenderTest reuses it.
 */
package com.lemon.faceu.chatting;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MessageInfoStorage;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A long press on a chat row asks first and deletes the stored message on confirm. */
@RunWith(RobolectricTestRunner.class)
public class MessageDeleteListenerTest {

    public static class HostActivity extends FuActivity {
        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        }
    }

    @Test
    public void longPressDeletesAfterConfirm() {
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        MessageInfoStorage messages = AppContext.getInstance().getAccount().getMsgStorage();
        MsgInfo msg = new MsgInfo();
        msg.setTalkerId("friend");
        msg.setContent("bye");
        // insert returns the local id that the long press and the lookups use.
        long id = messages.insert(msg);

        // Only create runs on the host activity before the long press is sent.
        new MessageDeleteListener(Robolectric.buildActivity(HostActivity.class).create().get()).onItemLongClick(id);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull("kept until confirmed", messages.getMsgInfo(id));

        dialog.clickConfirm();
        // The delete is checked after idling the main looper, so work the confirm posted has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(messages.getMsgInfo(id));
    }
}
