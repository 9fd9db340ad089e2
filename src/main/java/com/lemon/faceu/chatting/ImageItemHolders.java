/*
 * Draws picture chat messages in a RecyclerView. PicSendAdapter and PicRecvAdapter differ only in
 * the layout they inflate, and both build a PicMessageViewHolder. On each bind the holder first
 * clears its status widgets with reset() and lets the base ChattingItemHolder bind. It then picks
 * a bubble background and margins from how this message relates to the previous one, attaches tap
 * handlers according to the status code, and fills in the status text and icon. Official-account
 * conversations add an extra image view and show only the failure status.
 */
package com.lemon.faceu.chatting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.view.ApertureView;
import com.lemon.faceuoversea.R;

/**
 * 图片聊天Holder实现
 */

public class ImageItemHolders {

    /**
     * These pixel sizes are computed once, when the class is initialized, from AppContext's
     * context, so AppContext must already hold a context the first time this class is touched. The
     * small and large values are top gaps for alone and head bubbles; the tail values are the gaps
     * for grouped follow-up bubbles.
     */
    public static final int picMarginSmall = com.lemon.faceu.sdk.utils.StringUtils.dpToPx(AppContext.getInstance().getContext(), 10.0F);
    public static final int picMarginLarge = com.lemon.faceu.sdk.utils.StringUtils.dpToPx(AppContext.getInstance().getContext(), 28.0F);
    public static final int picTailTopMargin = com.lemon.faceu.sdk.utils.StringUtils.dpToPx(AppContext.getInstance().getContext(), 3.0F);
    public static final int picTailSideMargin = com.lemon.faceu.sdk.utils.StringUtils.dpToPx(AppContext.getInstance().getContext(), 9.0F);

    /**
     * One holder type serves both the sent and received layouts, so each of those layouts must
     * contain every id looked up in the constructor; a missing id leaves a null field that throws
     * at the first bind.
     */
    static class PicMessageViewHolder extends ChattingItemAdapter.ChattingItemHolder {

        /**
         * These listener objects are made once per holder and reattached on each bind, so
         * rebinding a recycled holder allocates no new listeners.
         */
        ChattingItemAdapter.ChattingItemHolder.MessageClickListener clickListener = new ChattingItemAdapter.ChattingItemHolder.MessageClickListener();
        ChattingItemAdapter.ChattingItemHolder.MessageLongClickListener longClickListener = new ChattingItemAdapter.ChattingItemHolder.MessageLongClickListener();
        ChattingItemAdapter.ChattingItemHolder.ItemForwardClickListener resendListener = new ChattingItemAdapter.ChattingItemHolder.ItemForwardClickListener();

        View picContainer;
        TextView contentText;
        ImageView statusImage;
        TextView statusText;
        ProgressBar statusProgress;

        ApertureView apertureStatus;

        ImageView sendContentImage;

        public PicMessageViewHolder(View itemView) {
            super(itemView);

            picContainer = itemView.findViewById(R.id.rl_pic_content);
            contentText = (TextView) itemView.findViewById(R.id.tv_chattingitem_content);
            statusImage = (ImageView) itemView.findViewById(R.id.imageview_chattingitem_status);
            statusText = (TextView) itemView.findViewById(R.id.textview_chattingitem_status);
            statusProgress = (ProgressBar) itemView.findViewById(R.id.pb_chattingitem_status);
            apertureStatus = (ApertureView) itemView.findViewById(R.id.av_chattingitem_status);
            sendContentImage = (ImageView) itemView.findViewById(R.id.iv_chattingitem_customer_send_content);
        }

        /**
         * Puts the status widgets back to their default state (only the icon visible, spinner and
         * aperture hidden, animation stopped) so a spinner or animation left on by the message
         * this recycled holder showed before does not carry over; bindMessage then turns on only
         * what the current status needs.
         */
        public void reset() {
            statusImage.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            statusProgress.setVisibility(View.GONE);
            apertureStatus.setVisibility(View.GONE);
            apertureStatus.stopAnimation();
        }

        @Override
        public void bindMessage(MsgInfo prevMsg, MsgInfo msg) {
            // Computed once and reused three times: for the text/image swap, for loading the
            // official image, and for the reduced status display.
            boolean isOfficial = OfficialAccountHelper.isOfficialConversation(msg);

            // An official message sent by this side shows sendContentImage in place of the status
            // text; the image itself is loaded further down by OfficialAccountHelper.showImage.
            if (isOfficial && msg.isSend()) {
                contentText.setVisibility(View.GONE);
                sendContentImage.setVisibility(View.VISIBLE);
            }

            reset();

            super.bindMessage(prevMsg, msg);

            // The item's own layout params are edited in place and written back after the margin
            // block below; the cast assumes the item view is a direct child of a RecyclerView.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            if (isOfficial) {
                OfficialAccountHelper.showImage(msg, sendContentImage);
            }

            //首先决定这条消息的类型，拖尾，倒数第二个，单独
            boolean isTailMessage = false;
            // With no previous message this defaults to a head bubble. Worked case: if the
            // previous message has the same type and the same isSend value and no date line is
            // showing, isTailMessage becomes true and the item is drawn as a tail bubble pinned
            // close to the one above.
            boolean isSecondLastMessage = true;
            boolean isAloneMessage = false;
            if (prevMsg != null) {
                //如果这一条和上一条属于相同类型(成员变量和用户)，并且没有DataLine，则根据用户是成员，设置不同的背景图
                isTailMessage = prevMsg.getMsgType() == msg.getMsgType() && prevMsg.getIsSend() == msg.getIsSend() && !isDateLineShowing();
                // This is false only when the previous message is on the same side, its type is
                // not 500, and no date line is showing. Examples: a previous message from the
                // other side makes this a head bubble; a same-side message of a different type
                // with no date line makes both flags false, so isAloneMessage is true and a small
                // top gap is used.
                isSecondLastMessage = !(prevMsg.getIsSend() == msg.getIsSend() && prevMsg.getMsgType() != 500 && !isDateLineShowing());
                isAloneMessage = !(isTailMessage || isSecondLastMessage);
            }


            // Sent bubbles set their side offset through rightMargin and received ones through
            // leftMargin. Tail is tested first, so it wins when both flags are true (a same-side
            // pair whose previous type is 500).
            if (msg.isSend()) {
                //拖尾图片
                if (isTailMessage) {
                    // A tail bubble sits 3dp below the previous one and is shifted 9dp in from the
                    // side, the offset its tail background needs.
                    layoutParams.topMargin = picTailTopMargin;
                    layoutParams.rightMargin = picTailSideMargin;
                    picContainer.setBackgroundResource(R.drawable.chatting_ic_sendpic_tail);
                } else if (isSecondLastMessage) {
                    layoutParams.topMargin = picMarginLarge;
                    layoutParams.rightMargin = 0;
                    // A date line above the bubble already provides the spacing, so the 28dp head
                    // gap is dropped to zero.
                    if (isDateLineShowing()) {
                        layoutParams.topMargin = 0;
                    }
                    picContainer.setBackgroundResource(R.drawable.chatting_ic_sendpic_head);
                } else if (isAloneMessage) {
                    layoutParams.topMargin = picMarginSmall;
                    layoutParams.rightMargin = 0;
                    picContainer.setBackgroundResource(R.drawable.chatting_ic_sendpic_head);
                }

            } else {
                //拖尾图片
                if (isTailMessage) {
                    layoutParams.topMargin = picTailTopMargin;
                    layoutParams.leftMargin = picTailSideMargin;
                    picContainer.setBackgroundResource(R.drawable.chatting_ic_recv_tail);
                } else if (isSecondLastMessage) {
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = picMarginLarge;
                    if (isDateLineShowing()) {
                        layoutParams.topMargin = 0;
                    }
                    picContainer.setBackgroundResource(R.drawable.chatting_ic_recv_head);
                } else if (isAloneMessage) {
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = picMarginSmall;
                    picContainer.setBackgroundResource(R.drawable.chatting_ic_recv_head);
                }
            }
            // Writing the params back is what makes the changed margins take effect in the next
            // layout pass.
            itemView.setLayoutParams(layoutParams);

            picContainer.setOnClickListener(null);

            int isSend = msg.getIsSend();
            int status = msg.getStatus();
            int screenShot = msg.getScreenShot();

            // Status 3 and 7 turn a tap into ItemForwardClickListener (the resend path); every
            // other status opens the message through the normal click listener.
            if (3 == status || 7 == status) {
                picContainer.setOnClickListener(resendListener);
            } else {
                picContainer.setOnClickListener(clickListener);
            }
            picContainer.setOnLongClickListener(longClickListener);

            // For official conversations only status 3 changes the text and icon; every other
            // status leaves them as they already are.
            if (3 == status && isOfficial) {
                contentText.setText(R.string.str_burnchat_sendfail);
                statusImage.setImageResource(R.drawable.chat_ic_failure);
            } else if (!isOfficial) {
                // A getIsSend() value of 0 selects the str_burnchat_send* family of texts. A
                // nonzero screenshot flag is checked before the status code, so it overrides any
                // status.
                if (0 == isSend) {
                    if (0 != screenShot) {
                        contentText.setText(R.string.str_burnchat_other_screenshot);
                        statusImage.setImageResource(R.drawable.chat_ic_shoot);
                    } else if (0 == status) {
                        contentText.setText(R.string.str_burnchat_sending);
                        statusImage.setVisibility(View.INVISIBLE);
                        statusProgress.setVisibility(View.VISIBLE);
                    } else if (1 == status) {
                        contentText.setText(R.string.str_burnchat_sending);
                        statusImage.setVisibility(View.INVISIBLE);
                        statusProgress.setVisibility(View.VISIBLE);
                    } else if (2 == status) {
                        contentText.setText(R.string.str_burnchat_sendsucc);
                        statusImage.setImageResource(R.drawable.chat_ic_send);
                    } else if (3 == status) {
                        contentText.setText(R.string.str_burnchat_sendfail);
                        statusImage.setImageResource(R.drawable.chat_ic_failure);
                    } else if (4 == status) {
                        contentText.setText(R.string.str_burnchat_sendsucc);
                        statusImage.setImageResource(R.drawable.chat_ic_send);
                    } else if (8 == status) {//对方已读
                        contentText.setText(R.string.str_burnchat_otherread);
                        statusImage.setImageResource(R.drawable.chat_ic_other_read);
                    } else if (status == 10) {
                        contentText.setText(R.string.str_burnchat_sendsucc_unsupoort);
                        statusImage.setImageResource(R.drawable.chat_ic_send);
                    }
                } else if (1 == isSend) {
                    if (4 == status) {
                        contentText.setText(R.string.str_burnchat_recving);
                        statusImage.setVisibility(View.INVISIBLE);
                        statusProgress.setVisibility(View.VISIBLE);
                    } else if (5 == status) {
                        contentText.setText(R.string.str_burnchat_recving);
                        statusImage.setVisibility(View.INVISIBLE);
                        statusProgress.setVisibility(View.VISIBLE);
                    } else if (6 == status) {
                        contentText.setText(R.string.str_burnchat_recvsucc);
                        statusImage.setVisibility(View.INVISIBLE);
                        // The aperture replaces the icon and is animated; reset() stops the
                        // animation on the next bind of this holder.
                        apertureStatus.setVisibility(View.VISIBLE);
                        apertureStatus.restartAnimation();
                    } else if (7 == status) {
                        contentText.setText(R.string.str_burnchat_recvfail);
                        statusImage.setImageResource(R.drawable.chat_ic_failure);
                    } else if (8 == status) {
                        contentText.setText(R.string.str_burnchat_reading);
                        statusImage.setImageResource(R.drawable.chat_ic_read);
                    } else if (9 == status) {
                        contentText.setText(R.string.str_burnchat_readend);
                        statusImage.setImageResource(R.drawable.chat_ic_read);
                    }
                }
            }
        }
    }


    /**
     * Inflates the sent-picture layout; the base adapter calls these three hooks to create and
     * bind rows.
     */
    public static class PicSendAdapter extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.layout_chatting_item_pic_send, viewGroup, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View view) {
            return new PicMessageViewHolder(view);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo prevMsg, MsgInfo msg) {
            super.bindViewHolder(holder, prevMsg, msg);
            // The cast holds because createViewHolder in this adapter only returns
            // PicMessageViewHolder.
            PicMessageViewHolder viewHolder = (PicMessageViewHolder) holder;
            viewHolder.bindMessage(msg, prevMsg);
        }
    }

    /**
     * Same as PicSendAdapter but with the received-picture layout.
     */
    public static class PicRecvAdapter extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.layout_chatting_item_pic_recv, viewGroup, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View view) {
            return new PicMessageViewHolder(view);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo prevMsg, MsgInfo msg) {
            super.bindViewHolder(holder, prevMsg, msg);
            PicMessageViewHolder viewHolder = (PicMessageViewHolder) holder;
            viewHolder.bindMessage(msg, prevMsg);
        }
    }

}
