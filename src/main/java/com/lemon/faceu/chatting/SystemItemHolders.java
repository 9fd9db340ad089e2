/*
 * Binder and holder for a blank placeholder row in the chat list, inflated from a footer layout.
 */
package com.lemon.faceu.chatting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceuoversea.R;

public class SystemItemHolders {

    public static class BlankLineItem extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup parent) {
            View item = inflater.inflate(R.layout.layout_chatting_item_foot_blankline, parent, false);
            return item;
        }

        /**
         * Skips the base bindViewHolder, so this row never shows a date line and never receives
         * tap callbacks.
         */
        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder viewHolder, MsgInfo msgInfoCur, MsgInfo msgInfoPrev) {
            BlankLineViewHolder holder = (BlankLineViewHolder) viewHolder;
            holder.bindMessage(msgInfoPrev, msgInfoCur);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View view) {
            return new BlankLineViewHolder(view);
        }
    }

    // 占位viewHolder，用于显示空白
    static class BlankLineViewHolder extends ChattingItemAdapter.ChattingItemHolder {

        public BlankLineViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Empty, so not even msgId is recorded for this row.
         */
        @Override
        public void bindMessage(MsgInfo msgInfoPrev, MsgInfo msgInfo) {
        }
    }


}
