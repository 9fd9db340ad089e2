/*
 * Drives InteractionAdapter through updateItemStatus. A new timestamp adds a row and returns true;
 * a known timestamp updates its row and returns false. The test then binds the second row to check
 * its failure views. Last, it advances the main looper two seconds so the finished row is removed.
 */
package com.lemon.faceu.voip.interaction2;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lemon.faceu.voip.VoipCallInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The effect list of a call: one row per timestamp, finished rows leave two seconds later, and a
 * failed receive shows the retry icon.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractionAdapterTest {

    /**
     * Only timestamp and callStatus are set; every other field keeps its default.
     */
    static VoipCallInfo call(long timestamp, int status) {
        VoipCallInfo info = new VoipCallInfo();
        info.timestamp = timestamp;
        info.callStatus = status;
        return info;
    }

    @Test
    public void rowsFollowTheirCallStatus() {
        InteractionAdapter adapter = new InteractionAdapter();
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);

        assertTrue(adapter.updateItemStatus(call(1, 0)));
        // An update to a known row doesn't always replace its status: 4 leaves row 0 at 0, as
        // checked below, while 3 later on is taken.
        assertFalse(adapter.updateItemStatus(call(1, 4)));
        assertTrue(adapter.updateItemStatus(call(2, 8)));
        assertFalse(adapter.updateItemStatus(call(2, 6)));
        assertEquals(0, adapter.getItem(0).callStatus);

        InteractionAdapter.ViewHolder holder = adapter.createItemViewHolder(list, 0);
        // Position 1 is the row of timestamp 2, whose updates carried 8 and then 6; it binds to
        // the failure text with the retry icon shown and the sending view gone.
        adapter.bindViewHolder(holder, 1);
        assertEquals("接收失败", holder.contentView.getText().toString());
        assertEquals(View.VISIBLE, holder.retryIconView.getVisibility());
        assertEquals(View.GONE, holder.sendingView.getVisibility());

        adapter.updateItemStatus(call(1, 3));
        assertEquals(3, adapter.getItem(0).callStatus);
        // 2000 ms of looper time is enough for the row of timestamp 1 to leave, so only the row of
        // timestamp 2 remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, adapter.getItemCount());
        assertEquals(2, adapter.getItem(0).timestamp);
    }
}
