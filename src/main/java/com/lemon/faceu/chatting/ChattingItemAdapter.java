/*
 * Base for the per-type row binders of a chat list. Each subclass inflates a row view, builds a
 * ChattingItemHolder subclass for it, and binds a message together with the message before it. The
 * binder holds three tap callbacks, and bindViewHolder copies them into the holder on every bind.
 * The holder's listener objects read those fields and the bound msgId at the moment of the tap.
 * bindViewHolder also decides whether a date line appears above the row by comparing the two
 * messages' creation times.
 */
package com.lemon.faceu.chatting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class ChattingItemAdapter {
    ItemClickListener messageClickCallback = null;
    ItemLongClickListener longClickCallback = null;
    ItemStatusListener clickCallback = null;

    static Date lastMsgDate = new Date();
    static Calendar calendarNow = Calendar.getInstance(Locale.CHINA);
    static Calendar calendarMsg = Calendar.getInstance(Locale.CHINA);

    public interface ItemClickListener {
        void onMessageClick(long msgId);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(long msgId);
    }

    public interface ItemStatusListener {
        void onItemClick(long msgId);
    }

    static class ChattingItemHolder extends RecyclerView.ViewHolder {
        View itemView;
        ItemClickListener messageClickCallback = null;
        ItemLongClickListener longClickCallback = null;
        ItemStatusListener clickCallback = null;
        long msgId;
        View dateLineView;
        TextView dateLineText;

        /**
         * Sends a tap to the status callback, not the message callback. It reads clickCallback and
         * msgId when the tap happens, so a recycled holder reports the message from its latest
         * bind.
         */
        @NBSInstrumented
        class ItemForwardClickListener implements View.OnClickListener {
            public ItemForwardClickListener() {
            }

            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                if (clickCallback != null) {
                    clickCallback.onItemClick(msgId);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        }

        class MessageLongClickListener implements View.OnLongClickListener {

            /**
             * Returning true marks the long press as consumed, so the view does not also fire its
             * click listener afterwards.
             */
            @Override
            public boolean onLongClick(View v) {
                if (longClickCallback != null) {
                    longClickCallback.onItemLongClick(msgId);
                }
                return true;
            }
        }

        @NBSInstrumented
        class MessageClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                if (messageClickCallback != null) {
                    messageClickCallback.onMessageClick(msgId);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        }

        public ChattingItemHolder(View view) {
            super(view);
            itemView = view;
        }

        public void bindMessage(MsgInfo msgInfoPre, MsgInfo msgInfo) {
            msgId = msgInfo.getLocalId();
        }

        public void setMessageClickCallback(ItemClickListener callback) {
            this.messageClickCallback = callback;
        }

        public void setLongClickCallback(ItemLongClickListener callback) {
            this.longClickCallback = callback;
        }

        public void setClickCallback(ItemStatusListener callback) {this.clickCallback = callback;}

        public void showDateLine(MsgInfo msgInfo) {
            View view = itemView.findViewById(R.id.vs_msg_date);
            // Only the first call finds a ViewStub here. Inflating replaces the stub in the
            // layout, so later calls skip this block and reuse the views from the first inflation.
            if (view != null && view instanceof ViewStub) {
                dateLineView = ((ViewStub) view).inflate();
                dateLineText = (TextView) dateLineView.findViewById(R.id.chatting_date_line_date);
            }

            dateLineText.setText(CommonUtils.formatChatTimeFull(msgInfo.getCreateTime()));
            dateLineView.setVisibility(View.VISIBLE);
        }

        public void hideDateLine() {
            if (dateLineView != null) {
                dateLineView.setVisibility(View.GONE);
            }
        }

        public boolean isDateLineShowing() {
            return dateLineView != null && (dateLineView.getVisibility() == View.VISIBLE);
        }
    }

    public void setMessageClickCallback(ItemClickListener callback) {
        this.messageClickCallback = callback;
    }

    public void setLongClickCallback(ItemLongClickListener callback) {
        this.longClickCallback = callback;
    }

    public void setClickCallback(ItemStatusListener callback) {this.clickCallback = callback; }

    /**
     * Gap threshold of 5 * 60 = 300, in the units of MsgInfo.getCreateTime().
     */
    static final long USIT_TIME_DIVIRE = 5 * 60;

    /**
     * True only when the current time is more than the threshold past the previous one. For
     * example, 1000 against 650 gives 350, which is a gap; 1000 against 700 gives exactly 300,
     * which is not. An earlier current time gives a negative difference and no gap.
     */
    static boolean isTimeGap(long currentTime, long preTime) {
        if (currentTime - preTime  > USIT_TIME_DIVIRE) {
            return true;
        } else {
            return false;
        }
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder createViewHolder(View view);

    /**
     * The holder must be a ChattingItemHolder, or the cast fails. A subclass that calls this
     * before its holder's bindMessage lets the holder read this message's date-line state through
     * isDateLineShowing.
     */
    protected void bindViewHolder(RecyclerView.ViewHolder viewHolder, MsgInfo msgInfoCur, MsgInfo msgInfoPrev) {
        ChattingItemHolder holder = (ChattingItemHolder) viewHolder;
        // A message with no predecessor always gets a date line. Otherwise the line shows only
        // after a gap, and it is hidden explicitly because a recycled holder may still show it
        // from an earlier bind.
        if (msgInfoPrev == null || isTimeGap(msgInfoCur.getCreateTime(), msgInfoPrev.getCreateTime())) {
            holder.showDateLine(msgInfoCur);
        } else {
            holder.hideDateLine();
        }

        // The callbacks are copied on every bind, so a callback changed on the binder reaches a
        // row only when that row is bound again.
        holder.setMessageClickCallback(messageClickCallback);
        holder.setLongClickCallback(longClickCallback);
        holder.setClickCallback(clickCallback);
    }
}
