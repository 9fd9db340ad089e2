/*
 * Binds one TextSendAdapter holder three times to check a sent text row: the date line, the
 * sending progress at status 1, the failure icon at status 3, and that long presses and
 * failure-icon taps reach the callbacks with the message id. Each bind passes the previous
 * message; the date line shows when there is none or the gap is over 300. Worked through: 1000
 * with nothing before shows it, 1300 against 1000 is a gap of 300 and hides it, 1301 against 1000
 * shows it.
 */
package com.lemon.faceu.chatting;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A sent text row: a date line over the first message and after a gap of more than five minutes,
 * the progress while sending, the resend icon once failed, and presses reported by message id.
 */
@RunWith(RobolectricTestRunner.class)
public class TextItemHoldersTest {

    /**
     * Builds a message with the given local id, create time and status, isSend 0 and content hi
     * plus the id, so message 1 reads hi 1.
     */
    static MsgInfo text(long id, long time, int status) {
        MsgInfo msg = new MsgInfo();
        msg.setLocalId(id);
        msg.setCreateTime(time);
        msg.setStatus(status);
        msg.setIsSend(0);
        msg.setContent("hi " + id);
        return msg;
    }

    @Test
    public void sentTextRowShowsDateStatusAndReportsPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        ChattingItemAdapter adapter = new TextItemHolders.TextSendAdapter();
        // Both callbacks log into events, so the kind and the message id of each press can be
        // checked in order at the end.
        final List<String> events = new ArrayList<>();
        adapter.setLongClickCallback(new ChattingItemAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(long msgId) {
                events.add("long " + msgId);
            }
        });
        adapter.setClickCallback(new ChattingItemAdapter.ItemStatusListener() {
            @Override
            public void onItemClick(long msgId) {
                events.add("resend " + msgId);
            }
        });

        MsgInfo first = text(1, 1000, 1);
        // The holder is created once and rebound, as a recycled row would be.
        TextItemHolders.TextMessageViewHolder holder = (TextItemHolders.TextMessageViewHolder)
                adapter.createViewHolder(adapter.createView(LayoutInflater.from(activity), list));
        adapter.bindViewHolder(holder, first, null);
        assertTrue(holder.isDateLineShowing());
        assertEquals("hi 1", holder.contentText.getText().toString());
        assertEquals(View.VISIBLE, holder.sendingProgress.getVisibility());
        assertEquals(View.GONE, holder.sendFailImage.getVisibility());

        adapter.bindViewHolder(holder, text(2, 1300, 3), first);
        assertFalse("a gap of exactly 300 keeps the date line away", holder.isDateLineShowing());
        assertEquals(View.VISIBLE, holder.sendFailImage.getVisibility());
        // Both presses happen while message 2 is bound, so both report id 2.
        holder.itemView.findViewById(R.id.rl_text_content).performLongClick();
        holder.sendFailImage.performClick();

        // Message 3 is 301 after the message passed as previous, just over the limit; that
        // previous is still message 1, not message 2.
        adapter.bindViewHolder(holder, text(3, 1301, 2), first);
        assertTrue(holder.isDateLineShowing());
        assertEquals("[long 2, resend 2]", events.toString());
    }
}
