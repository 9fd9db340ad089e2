/*
 * Renders video message rows in the chat list. One adapter serves sent videos and one serves
 * received videos, and both share VideoMsgHolder. On each bind the holder first clears indicator
 * state left by a recycled row. It then picks margins and a bubble background from the row's place
 * in a run and its send side, and attaches click and long-click listeners. Finally it maps the
 * message's send flag, status and screenshot flag to a label, an icon, a spinner or an aperture
 * animation. nextMsgInfo is the message shown, and msgInfo is only the neighbour it is compared
 * with.
 */
package com.lemon.faceu.chatting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.view.ApertureView;
import com.lemon.faceuoversea.R;

public class VideoMsgItem {
    /**
     * These are computed once at class load from the application context and shared by every
     * holder, so AppContext must be ready before this class is first used.
     */
    public static final int HEAD_GAP_SMALL = StringUtils.dpToPx(AppContext.getInstance().getContext(), 10.f);
    public static final int HEAD_GAP_LARGE = StringUtils.dpToPx(AppContext.getInstance().getContext(), 28.f);
    public static final int TAIL_GAP_TOP = StringUtils.dpToPx(AppContext.getInstance().getContext(), 3.f);
    public static final int TAIL_GAP_SIDE = StringUtils.dpToPx(AppContext.getInstance().getContext(), 9.f);

    /**
     * The three listeners are created once per holder and reattached on every bind. Which click
     * listener handles a tap depends on the bound message's status.
     */
    static class VideoMsgHolder extends ChattingItemAdapter.ChattingItemHolder {
        View videoContent;
        TextView contentText;
        ImageView statusIcon;
        TextView statusText;
        ProgressBar progressBar;
        ApertureView apertureView;

        MessageClickListener clickListener = new MessageClickListener();
        ItemForwardClickListener forwardClickListener = new ItemForwardClickListener();
        MessageLongClickListener longClickListener = new MessageLongClickListener();

        public VideoMsgHolder(View itemView) {
            super(itemView);
            videoContent = itemView.findViewById(R.id.rl_video_content);
            contentText = (TextView) itemView.findViewById(R.id.tv_chattingitem_content);
            statusIcon = (ImageView) itemView.findViewById(R.id.imageview_chattingitem_status);
            statusText = (TextView) itemView.findViewById(R.id.textview_chattingitem_status);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_chattingitem_status);
            apertureView = (ApertureView) itemView.findViewById(R.id.av_chattingitem_status);
        }

        /**
         * Restores the default indicators: only the icon is visible, the spinner and aperture are
         * hidden, and the aperture animation is stopped so a recycled row does not keep animating.
         * The label text and the icon image are not reset here.
         */
        public void reset() {
            statusIcon.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            apertureView.setVisibility(View.GONE);
            apertureView.stopAnimation();
        }

        @Override
        public void bindMessage(MsgInfo msgInfo, MsgInfo nextMsgInfo) {
            // reset must run before the status branch below, because that branch only turns
            // indicators on and never hides them again.
            reset();
            super.bindMessage(msgInfo, nextMsgInfo);

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();


            boolean isTail = false;
            boolean isHead = true;
            boolean isCore = false;
            if (msgInfo != null) {
                // Uses the same tail, head and core rule as the other chat rows. A null neighbour
                // leaves the row a head; if both tail and head are true, tail wins because it is
                // tested first.
                isTail = (msgInfo.getMsgType() == nextMsgInfo.getMsgType())
                        && (msgInfo.getIsSend() == nextMsgInfo.getIsSend()) && !isDateLineShowing();
                isHead = (msgInfo.getIsSend() != nextMsgInfo.getIsSend() || msgInfo.getMsgType() == 500 || isDateLineShowing());
                isCore = !isTail && !isHead;
            }

            // The shown message's send side picks either send drawables with right margins or
            // receive drawables with left margins. Only the margin on that side is written, so the
            // opposite margin keeps whatever the params already held.
            if (nextMsgInfo.isSend()) {
                if (isTail) {
                    lp.topMargin = TAIL_GAP_TOP;
                    lp.rightMargin = TAIL_GAP_SIDE;
                    videoContent.setBackgroundResource(R.drawable.chatting_ic_sendpic_tail);
                } else if (isHead) {
                    lp.topMargin = HEAD_GAP_LARGE;
                    lp.rightMargin = 0;

                    // When a date line shows, it provides the separation, so the head's top gap
                    // becomes zero.
                    if (isDateLineShowing())
                        lp.topMargin = 0;

                    videoContent.setBackgroundResource(R.drawable.chatting_ic_sendpic_head);
                } else if (isCore) {
                    lp.topMargin = HEAD_GAP_SMALL;
                    lp.rightMargin = 0;

                    videoContent.setBackgroundResource(R.drawable.chatting_ic_sendpic_head);
                }
            } else {
                if (isTail) {
                    lp.topMargin = TAIL_GAP_TOP;
                    lp.leftMargin = TAIL_GAP_SIDE;
                    videoContent.setBackgroundResource(R.drawable.chatting_ic_recv_tail);
                } else if (isHead) {
                    lp.leftMargin = 0;
                    lp.topMargin = HEAD_GAP_LARGE;

                    if (isDateLineShowing())
                        lp.topMargin = 0;

                    videoContent.setBackgroundResource(R.drawable.chatting_ic_recv_head);
                } else if (isCore) {
                    lp.leftMargin = 0;
                    lp.topMargin = HEAD_GAP_SMALL;

                    videoContent.setBackgroundResource(R.drawable.chatting_ic_recv_head);
                }
            }
            itemView.setLayoutParams(lp);

            // The touch and click listeners are cleared before exactly one click listener is
            // attached, so nothing from an earlier binding stays on a recycled view.
            videoContent.setOnTouchListener(null);
            videoContent.setOnClickListener(null);
            // status 3 (send failed) and 7 (receive failed) use the forward listener
            if (nextMsgInfo.getStatus() == 3 || nextMsgInfo.getStatus() == 7) {
                videoContent.setOnClickListener(forwardClickListener);
            } else {
                videoContent.setOnClickListener(clickListener);
            }
            videoContent.setOnLongClickListener(longClickListener);

            // getIsSend is compared as an int: 0 selects the send-side labels and 1 the
            // receive-side ones. Any other value, or a status not listed in its branch, changes
            // neither the label nor the icon image, so they keep the previous binding's values.
            int bIsSend = nextMsgInfo.getIsSend();
            int uStatus = nextMsgInfo.getStatus();
            int uReaded = nextMsgInfo.getScreenShot();
            if (bIsSend == 0) {
                // A non-zero screenshot flag overrides status. For example, flag 1 with status 2
                // shows the screenshot text and icon rather than the sent-success pair.
                if (uReaded != 0) {
                    contentText.setText(R.string.str_burnchat_other_screenshot);
                    statusIcon.setImageResource(R.drawable.chat_ic_shoot);
                } else if (uStatus == 0) {
                    contentText.setText(R.string.str_burnchat_sending);
                    statusIcon.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                } else if (uStatus == 1) {
                    contentText.setText(R.string.str_burnchat_sending);
                    statusIcon.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }else if (uStatus == 2) {
                    // Statuses 2 and 4 show the same sent-success label and icon; status 10 keeps
                    // the sent icon but uses its own label.
                    contentText.setText(R.string.str_burnchat_sendsucc);
                    statusIcon.setImageResource(R.drawable.chat_ic_send);
                } else if (uStatus == 3) {
                    contentText.setText(R.string.str_burnchat_sendfail);
                    statusIcon.setImageResource(R.drawable.chat_ic_failure);
                } else if (uStatus == 4) {
                    contentText.setText(R.string.str_burnchat_sendsucc);
                    statusIcon.setImageResource(R.drawable.chat_ic_send);
                } else if (uStatus == 8) {
                    contentText.setText(R.string.str_burnchat_otherread);
                    statusIcon.setImageResource(R.drawable.chat_ic_other_read);
                } else if (uStatus == 10) {
                    contentText.setText(R.string.str_burnchat_sendsucc_unsupoort);
                    statusIcon.setImageResource(R.drawable.chat_ic_send);
                }
            } else if (bIsSend == 1) {
                // Statuses 4 and 5 both show the receiving label with the spinner in place of the
                // icon.
                if (uStatus == 4) {
                    contentText.setText(R.string.str_burnchat_recving);
                    statusIcon.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                } else if (uStatus == 5) {
                    contentText.setText(R.string.str_burnchat_recving);
                    statusIcon.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                } else if (uStatus == 6) {
                    contentText.setText(R.string.str_burnchat_recvsucc);
                    statusIcon.setVisibility(View.INVISIBLE);
                    // Status 6 starts the aperture animation, and the next reset() call stops it.
                    apertureView.setVisibility(View.VISIBLE);
                    apertureView.startAnimation();
                } else if (uStatus == 7) {
                    contentText.setText(R.string.str_burnchat_recvfail);
                    statusIcon.setImageResource(R.drawable.chat_ic_failure);
                } else if (uStatus == 8) {
                    contentText.setText(R.string.str_burnchat_reading);
                    statusIcon.setImageResource(R.drawable.chat_ic_read);
                } else if (uStatus == 9) {
                    contentText.setText(R.string.str_burnchat_readend);
                    statusIcon.setImageResource(R.drawable.chat_ic_read);
                }
            }
        }
    }

    /**
     * Sent and received adapters differ only in the layout they inflate. Both bind through
     * VideoMsgHolder, with innerMsg as the compared neighbour and listMsg as the shown message.
     */
    public static class VideoSendAdapter extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup vg) {
            return inflater.inflate(R.layout.layout_chatting_item_video_send, vg, false);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo listMsg, MsgInfo innerMsg) {
            super.bindViewHolder(holder, listMsg, innerMsg);
            VideoMsgHolder msgHolder = (VideoMsgHolder) holder;
            msgHolder.bindMessage(innerMsg, listMsg);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View itemView) {
            return new VideoMsgHolder(itemView);
        }

    }


    /**
     * Receive-side counterpart of VideoSendAdapter; it inflates the received-video layout and uses
     * the same holder and argument order.
     */
    public static class VideoRecvAdapter extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup vg) {
            return inflater.inflate(R.layout.layout_chatting_item_video_recv, vg, false);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo listMsg, MsgInfo innerMsg) {
            super.bindViewHolder(holder, listMsg, innerMsg);

            VideoMsgHolder msgHolder = (VideoMsgHolder) holder;
            msgHolder.bindMessage(innerMsg, listMsg);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View itemView) {
            return new VideoMsgHolder(itemView);
        }

    }
}
