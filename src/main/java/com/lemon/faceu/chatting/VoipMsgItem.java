/*
 * Renders call-record rows in the chat list through two adapters, one for the sent layout and one
 * for the received layout, which share VoipMsgHolder. Each bind sets margins and a bubble
 * background from the row's place in a run of messages and from its send side. It then reads a
 * call action number from the message content and, together with the status, picks the label, text
 * colour and icon. Content that is not a number parses to -1, which matches no case.
 */
package com.lemon.faceu.chatting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

public class VoipMsgItem {

    /**
     * These are computed once at class load from the application context and shared by all
     * holders.
     */
    public static final int HEAD_GAP_SMALL = StringUtils.dpToPx(AppContext.getInstance().getContext(), 10.f);
    public static final int HEAD_GAP_LARGE = StringUtils.dpToPx(AppContext.getInstance().getContext(), 28.f);
    public static final int TAIL_GAP_TOP = StringUtils.dpToPx(AppContext.getInstance().getContext(), 3.f);
    public static final int TAIL_GAP_SIDE = StringUtils.dpToPx(AppContext.getInstance().getContext(), 9.f);

    /**
     * The long-click listener is attached once in the constructor and stays for the holder's life.
     * The click listener is also created once, but it is reattached on each bind.
     */
    static class VoipMsgHolder extends ChattingItemAdapter.ChattingItemHolder {
        View voipContent;
        ImageView voipIcon;
        TextView contentText;
        MessageClickListener clickListener;

        public VoipMsgHolder(View itemView) {
            super(itemView);
            voipContent = itemView.findViewById(R.id.rl_voip_content);
            voipIcon = (ImageView) itemView.findViewById(R.id.voip_icon);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            voipContent.setOnLongClickListener(new MessageLongClickListener());

            clickListener = new MessageClickListener();
        }

        /**
         * msgInfo is only the neighbour compared for layout. Content, status and burn time all
         * come from nextMsgInfo.
         */
        @Override
        public void bindMessage(MsgInfo msgInfo, MsgInfo nextMsgInfo) {
            super.bindMessage(msgInfo, nextMsgInfo);

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            boolean isTail = false;
            boolean isHead = true;
            boolean isCore = false;
            // A row is a tail on the same type and sender with no date line, and a head on a
            // different sender, a neighbour of type 500 or a showing date line. Core covers
            // everything else; tail wins when both tail and head hold.
            if (msgInfo != null) {
                isTail = (msgInfo.getMsgType() == nextMsgInfo.getMsgType())
                        && (msgInfo.getIsSend() == nextMsgInfo.getIsSend()) && !isDateLineShowing();
                isHead = (msgInfo.getIsSend() != nextMsgInfo.getIsSend() || msgInfo.getMsgType() == 500 || isDateLineShowing());
                isCore = !isTail && !isHead;
            }

            // The send side picks the drawables and whether the right or the left margin is
            // written. The margin on the other side is left as it was.
            if (nextMsgInfo.isSend()) {
                if (isTail) {
                    lp.topMargin = TAIL_GAP_TOP;
                    lp.rightMargin = TAIL_GAP_SIDE;
                    voipContent.setBackgroundResource(R.drawable.chatting_ic_sendpic_tail);
                } else if (isHead) {
                    lp.topMargin = HEAD_GAP_LARGE;
                    lp.rightMargin = 0;

                    if (isDateLineShowing())
                        lp.topMargin = 0;

                    voipContent.setBackgroundResource(R.drawable.chatting_ic_sendpic_head);
                } else if (isCore) {
                    lp.topMargin = HEAD_GAP_SMALL;
                    lp.rightMargin = 0;

                    voipContent.setBackgroundResource(R.drawable.chatting_ic_sendpic_head);
                }
            } else {
                if (isTail) {
                    lp.topMargin = TAIL_GAP_TOP;
                    lp.leftMargin = TAIL_GAP_SIDE;
                    voipContent.setBackgroundResource(R.drawable.chatting_ic_recv_tail);
                } else if (isHead) {
                    lp.leftMargin = 0;
                    lp.topMargin = HEAD_GAP_LARGE;

                    if (isDateLineShowing())
                        lp.topMargin = 0;

                    voipContent.setBackgroundResource(R.drawable.chatting_ic_recv_head);
                } else if (isCore) {
                    lp.leftMargin = 0;
                    lp.topMargin = HEAD_GAP_SMALL;

                    voipContent.setBackgroundResource(R.drawable.chatting_ic_recv_head);
                }
            }
            itemView.setLayoutParams(lp);

            voipContent.setOnClickListener(clickListener);
            // The colour is reset to the normal app colour on every bind, because action 10
            // switches it to the error colour and a recycled holder would otherwise keep that
            // colour.
            contentText.setTextColor(AppContext.getInstance().getContext().getResources().getColor(R.color.app_color));
            // the call action is stored as a number in the message content
            int uType = StringUtils.parseInt(nextMsgInfo.getContent(), -1);
            int uStatus = nextMsgInfo.getStatus();
            switch (uType) {
                case 0:
                    contentText.setText("等待对方接听…");
                    voipIcon.setImageResource(R.drawable.call_ic_accept);
                    break;
                case 1:
                    // For actions 1, 2, 4 and 5, status 8 selects the answer icon and any other
                    // status selects the accept icon. Only action 1 also changes its label along
                    // with the icon.
                    if (uStatus == 8) {
                        voipIcon.setImageResource(R.drawable.call_ic_answer);
                        contentText.setText("对方版本已支持");
                    } else {
                        voipIcon.setImageResource(R.drawable.call_ic_accept);
                        contentText.setText("对方版本不支持");
                    }
                    break;
                case 2:
                    contentText.setText("对方无应答");

                    if (uStatus == 8) {
                        voipIcon.setImageResource(R.drawable.call_ic_answer);
                    } else {
                        voipIcon.setImageResource(R.drawable.call_ic_accept);
                    }
                    break;
                case 3:
                    contentText.setText("对方已拒绝");
                    voipIcon.setImageResource(R.drawable.call_ic_answer);
                    break;
                case 4:
                    contentText.setText("对方忙线中");

                    if (uStatus == 8) {
                        voipIcon.setImageResource(R.drawable.call_ic_answer);
                    } else {
                        voipIcon.setImageResource(R.drawable.call_ic_accept);
                    }
                    break;
                case 5:
                    contentText.setText("已取消");
                    if (uStatus == 8) {
                        voipIcon.setImageResource(R.drawable.call_ic_answer);
                    } else {
                        voipIcon.setImageResource(R.drawable.call_ic_accept);
                    }
                    break;
                case 6:
                    contentText.setText("视频通话中…");
                    voipIcon.setImageResource(R.drawable.call_ic_answer);
                    break;
                case 7:
                    // Action 7 shows the call length, taken from the message's burn time and cast
                    // to int before formatting.
                    contentText.setText("通话时长 " + StringUtils.formatDuration((int) nextMsgInfo.getBurnTime()));
                    voipIcon.setImageResource(R.drawable.call_ic_answer);
                    break;
                case 8:
                    contentText.setText("通话中断");
                    voipIcon.setImageResource(R.drawable.call_ic_answer);
                    break;
                case 9:
                    contentText.setText("对方邀请您视频通话…");
                    voipIcon.setImageResource(R.drawable.call_ic_accept);
                    break;
                case 10:
                    contentText.setText("未接通电话");
                    // Only action 10 switches the label to the error colour and uses its own icon.
                    contentText.setTextColor(AppContext.getInstance().getContext().getResources().getColor(R.color.app_text_error));
                    voipIcon.setImageResource(R.drawable.call_not_answer_read);
                    break;
                case 11:
                    contentText.setText("已拒绝");
                    voipIcon.setImageResource(R.drawable.call_ic_answer);
                    break;
            }
        }
    }

    /**
     * Inflates the sent call-record layout. It binds through VoipMsgHolder, with innerMsg as the
     * compared neighbour and listMsg as the shown message.
     */
    public static class VoipSendAdapter extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup vg) {
            return inflater.inflate(R.layout.layout_chatting_item_voip_send, vg, false);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo listMsg, MsgInfo innerMsg) {
            super.bindViewHolder(holder, listMsg, innerMsg);
            VoipMsgHolder msgHolder = (VoipMsgHolder) holder;
            msgHolder.bindMessage(innerMsg, listMsg);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View itemView) {
            return new VoipMsgHolder(itemView);
        }

    }


    /**
     * Receive-side counterpart of VoipSendAdapter; it differs only in the layout it inflates.
     */
    public static class VoipRecvAdapter extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup vg) {
            return inflater.inflate(R.layout.layout_chatting_item_voip_rec, vg, false);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo listMsg, MsgInfo innerMsg) {
            super.bindViewHolder(holder, listMsg, innerMsg);

            VoipMsgHolder msgHolder = (VoipMsgHolder) holder;
            msgHolder.bindMessage(innerMsg, listMsg);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View itemView) {
            return new VoipMsgHolder(itemView);
        }

    }
}
