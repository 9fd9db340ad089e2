/*
 * Binds picture-message rows in the chat list. CustomerPicItem runs the base binding first, which
 * settles the date line, and then the holder's bindMessage. bindMessage loads the picture for
 * official conversations and sets the row's margins and bubble from how the message relates to the
 * one before it. It also shows a sending or failure indicator by status, using views kept in a
 * ViewStub that is inflated the first time a status needs them.
 */
package com.lemon.faceu.chatting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.view.RoundedImageView;
import com.lemon.faceuoversea.R;

public class TimeItemHolders {

    /**
     * The dp values are converted to pixels once, when the class loads, so AppContext must be able
     * to supply a context by then.
     */
    public static final int SEND_MARGIN_TOP_NORMAL = StringUtils.dpToPx(AppContext.getInstance().getContext(), 10.0F);
    public static final int SEND_MARGIN_TOP_HEAD = StringUtils.dpToPx(AppContext.getInstance().getContext(), 28.0F);
    public static final int SEND_MARGIN_TOP_SAME = StringUtils.dpToPx(AppContext.getInstance().getContext(), 3.0F);
    public static final int SEND_MARGIN_RIGHT = StringUtils.dpToPx(AppContext.getInstance().getContext(), 9.0F);

    public static class CustomerPicItem extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup parent) {
            View item = inflater.inflate(R.layout.layout_chatting_item_customer_pic_send, parent, false);
            return item;
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder viewHolder, MsgInfo msgInfoCur, MsgInfo msgInfoPrev) {
            // The base call comes first so that isDateLineShowing, read in bindMessage, reflects
            // this message and not the row's previous one.
            super.bindViewHolder(viewHolder, msgInfoCur, msgInfoPrev);
            CustomerPicViewHolder holder = (CustomerPicViewHolder) viewHolder;
            holder.bindMessage(msgInfoPrev, msgInfoCur);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View view) {
            return new CustomerPicViewHolder(view);
        }
    }

    static class CustomerPicViewHolder extends ChattingItemAdapter.ChattingItemHolder {

        View contentContainer;
        RoundedImageView picView;
        View statusStub;
        ImageView sendFailIcon;
        ProgressBar sendingProgress;

        MessageClickListener contentClickListener = new MessageClickListener();
        MessageLongClickListener contentLongClickListener = new MessageLongClickListener();
        ItemForwardClickListener sendFailClickListener = new ItemForwardClickListener();

        /**
         * The icon and progress bar are null here while they still sit inside the uninflated
         * status stub, since a ViewStub has no child views to find.
         */
        public CustomerPicViewHolder(View itemView) {
            super(itemView);
            statusStub = itemView.findViewById(R.id.vs_text_status);
            contentContainer = itemView.findViewById(R.id.rl_cstm_pic_content);
            sendFailIcon = (ImageView) itemView.findViewById(R.id.iv_text_sendfail);
            sendingProgress = (ProgressBar) itemView.findViewById(R.id.pb_text_sending);
            picView = (RoundedImageView) itemView.findViewById(R.id.tv_chattingitem_customer_send_content);
        }

        public void reset() {
            // 重置发送状态控件为隐藏
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
            if (sendFailIcon != null) {
                sendFailIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void bindMessage(MsgInfo msgInfoPrev, MsgInfo msgInfo) {
            boolean bShowImage = OfficialAccountHelper.isOfficialConversation(msgInfo);

            picView.setVisibility(View.VISIBLE);
            reset();

            super.bindMessage(msgInfoPrev, msgInfo);
            RecyclerView.LayoutParams paramLayout = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            if (bShowImage) {
                OfficialAccountHelper.showImage(msgInfo, picView);
            }

            // 消息图片位置选择
            boolean isTypeSame = false;
            boolean isSenderChanged = false;
            boolean isSameGroup = false;
            // A missing predecessor, a visible date line, a different isSend, or a predecessor of
            // type 500 gives isSenderChanged. The same type and same isSend without a date line
            // gives isTypeSame. When both hold, as with two type-500 messages, the tail branch
            // below wins.
            if (msgInfoPrev != null) {
                isTypeSame = msgInfoPrev.getMsgType() == msgInfo.getMsgType() && msgInfoPrev.getIsSend() == msgInfo.getIsSend() && !isDateLineShowing();
                isSenderChanged = !(msgInfoPrev.getIsSend() == msgInfo.getIsSend() && msgInfoPrev.getMsgType() != 500 && !isDateLineShowing());
                isSameGroup = !isTypeSame && !isSenderChanged;
            } else {
                isSenderChanged = true;
            }
            // Only sent messages get new margins. A same-type follower gets 3dp top, 9dp right and
            // the tail bubble. A new run gets 28dp top and the head bubble, or 0 top under a date
            // line. A same-isSend follower of another type gets 10dp top.
            if (msgInfo.isSend()) {
                if (isTypeSame) {
                    paramLayout.topMargin = SEND_MARGIN_TOP_SAME;
                    paramLayout.rightMargin = SEND_MARGIN_RIGHT;
                    contentContainer.setBackgroundResource(R.drawable.chatting_ic_sendpic_tail);
                } else if (isSenderChanged) {
                    paramLayout.topMargin = SEND_MARGIN_TOP_HEAD;
                    paramLayout.rightMargin = 0;
                    if (isDateLineShowing()) {
                        paramLayout.topMargin = 0;
                    }
                    contentContainer.setBackgroundResource(R.drawable.chatting_ic_sendpic_head);
                } else if (isSameGroup) {
                    paramLayout.topMargin = SEND_MARGIN_TOP_NORMAL;
                    paramLayout.rightMargin = 0;
                    contentContainer.setBackgroundResource(R.drawable.chatting_ic_sendpic_head);
                }
            }
            // The params object was changed in place, and setting it again makes the row lay out
            // with the new margins.
            itemView.setLayoutParams(paramLayout);

            contentContainer.setOnClickListener(contentClickListener);
            contentContainer.setOnLongClickListener(contentLongClickListener);

            // Statuses 0, 1 and 3 need the indicator views, so the stub is inflated on first need.
            // statusStub then points at the inflated view, and the null check keeps the cast from
            // running twice.
            if(msgInfo.getStatus() == 0 || 1 == msgInfo.getStatus() || 3 == msgInfo.getStatus()) {
                if (sendFailIcon == null || sendingProgress == null) {
                    statusStub = ((ViewStub) statusStub).inflate();

                    sendFailIcon = (ImageView) statusStub.findViewById(R.id.iv_text_sendfail);
                    sendingProgress = (ProgressBar) statusStub.findViewById(R.id.pb_text_sending);

                    // Tapping the failure icon sends msgId to the status callback set in
                    // bindViewHolder.
                    sendFailIcon.setOnClickListener(new ItemForwardClickListener());
                }
                if (msgInfo.getStatus() == 0 || 1 == msgInfo.getStatus()) {
                    statusStub.setVisibility(View.VISIBLE);
                    sendFailIcon.setVisibility(View.GONE);
                    sendingProgress.setVisibility(View.VISIBLE);
                } else if(3 == msgInfo.getStatus()) {
                    statusStub.setVisibility(View.VISIBLE);
                    sendFailIcon.setVisibility(View.VISIBLE);
                    sendingProgress.setVisibility(View.GONE);
                }
            } else {
                // Any other status hides the indicator area, whether it is still the stub or
                // already the inflated view.
                statusStub.setVisibility(View.GONE);
            }
        }
    }
}
