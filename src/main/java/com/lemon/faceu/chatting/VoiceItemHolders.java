/*
 * Draws the screenshot notice row in the chat list through ScreenshotAdapter and
 * ScreenshotViewHolder. On bind the holder sets the row's top margin from the date line and the
 * previous message, then picks one of two fixed Chinese sentences depending on which side took the
 * screenshot.
 */
package com.lemon.faceu.chatting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

public class VoiceItemHolders {
    /**
     * Pixel sizes from CommonUtils.dpToPx, computed once when the class is initialized: 27dp is
     * the normal gap above the notice and 8dp is the gap after a type-500 message.
     */
    public static final int screenshotMarginLarge = CommonUtils.dpToPx(27.0F);
    public static final int screenshotMarginSmall = CommonUtils.dpToPx(8.0F);

    static class ScreenshotViewHolder extends ChattingItemAdapter.ChattingItemHolder {
        TextView screenshotText;

        public ScreenshotViewHolder(View itemView) {
            super(itemView);
            screenshotText = (TextView) itemView.findViewById(R.id.tv_chattingitem_screenshot);
        }

        @Override
        public void bindMessage(MsgInfo prevMsg, MsgInfo msg) {

            // This bind does not call super.bindMessage, so it relies only on isDateLineShowing()
            // and the layout params.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            //如果是时间，则不显示
            boolean isPrevSpecialMessage = false;
            if (prevMsg != null) {
                isPrevSpecialMessage = prevMsg.getMsgType() == 500;
            }
            // A showing date line zeroes both top and right margins; the other two cases change
            // only topMargin and keep whatever rightMargin the row already had.
            if (isDateLineShowing()) {
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
            } else if (isPrevSpecialMessage) {
                layoutParams.topMargin = screenshotMarginSmall;
            } else {
                layoutParams.topMargin = screenshotMarginLarge;
            }
            itemView.setLayoutParams(layoutParams);


            int isSend = msg.getIsSend();
            // A getIsSend() of 0 shows "You took a screenshot in the chat!", and any other value
            // shows "The other party took a screenshot in the chat!".
            if (0 == isSend) {
                screenshotText.setText("你在聊天中截屏！");
            } else {
                screenshotText.setText("对方在聊天中截屏！");
            }
        }
    }
    public static class ScreenshotAdapter extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.layout_chatting_item_screenshot, viewGroup, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View view) {
            return new ScreenshotViewHolder(view);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo prevMsg, MsgInfo msg) {
            super.bindViewHolder(holder, prevMsg, msg);
            ScreenshotViewHolder viewHolder = (ScreenshotViewHolder) holder;
            viewHolder.bindMessage(msg, prevMsg);
        }
    }

}
