/*
 * Draws text chat messages in a RecyclerView, with TextSendAdapter and TextRecvAdapter supplying
 * the sent and received layouts around one shared TextMessageViewHolder. On each bind the holder
 * sets the text and then chooses a bubble background and margins from the previous message, using
 * the same rules as the picture holder. It then shows or hides three optional areas: the save
 * tips, the unsupported-message tip and the sending/failed status. Each area lives in a ViewStub
 * that is inflated only the first time it is needed, and its field is then replaced by the
 * inflated view.
 */
package com.lemon.faceu.chatting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

public class TextItemHolders {
    /**
     * These pixel sizes are computed once, when the class is initialized, from AppContext's
     * context, which must therefore be ready before first use. The not-support values are the
     * right offsets of the unsupported tip: 14dp beside a tail bubble and 23dp otherwise.
     */
    public static final int textMarginSmall = StringUtils.dpToPx(AppContext.getInstance().getContext(), 10.0F);
    public static final int textMarginLarge = StringUtils.dpToPx(AppContext.getInstance().getContext(), 28.0F);
    public static final int textTailTopMargin = StringUtils.dpToPx(AppContext.getInstance().getContext(), 3.0F);
    public static final int textTailSideMargin = StringUtils.dpToPx(AppContext.getInstance().getContext(), 9.0F);
    public static final int textSaveTipsMargin = StringUtils.dpToPx(AppContext.getInstance().getContext(), 8.0F);
    public static final int textNotSupportTopMargin = StringUtils.dpToPx(AppContext.getInstance().getContext(), 8.0F);
    public static final int notSupportRightMargin = StringUtils.dpToPx(AppContext.getInstance().getContext(), 23.0F);
    public static final int notSupportTailRightMargin = StringUtils.dpToPx(AppContext.getInstance().getContext(), 14.0F);

    static class TextMessageViewHolder extends ChattingItemAdapter.ChattingItemHolder {
        String TAG = "TextHolder";

        View rootView;
        View textContainer;

        /**
         * Each stub field first holds the ViewStub and, after inflate(), holds the inflated view;
         * the matching child-view fields stay null until that happens.
         */
        View savedStub;
        TextView savedTipsText;
        ImageView saveCheckImage;

        View notSupportStub;
        TextView notSupportText;

        TextView contentText;

        View statusStub;
        ImageView sendFailImage;
        ProgressBar sendingProgress;

        public TextMessageViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            textContainer = itemView.findViewById(R.id.rl_text_content);
            savedStub = itemView.findViewById(R.id.vs_text_saved);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            notSupportStub = itemView.findViewById(R.id.vs_text_notsupport);
            statusStub = itemView.findViewById(R.id.vs_text_status);


            // The click and long-click listeners are attached once here and not re-created on each
            // bind.
            textContainer.setOnClickListener(new ChattingItemAdapter.ChattingItemHolder.MessageClickListener());
            textContainer.setOnLongClickListener(new ChattingItemAdapter.ChattingItemHolder.MessageLongClickListener());
        }

        @Override
        public void bindMessage(MsgInfo prevMsg, MsgInfo msg){

            super.bindMessage(prevMsg, msg);

            // In official conversations the tap handler is removed from the bubble; the long-click
            // listener remains.
            if (OfficialAccountHelper.isOfficialConversation(msg)){
                textContainer.setOnClickListener(null);
            }

            contentText.setText(msg.getContent());


            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) rootView.getLayoutParams();

            //首先决定这条消息的类型，拖尾，倒数第二个，单独
            boolean isTailMessage = false;
            // Same classification as in the picture holder. Worked case: the previous message is a
            // received text with no date line and this one is a received text, so isTailMessage is
            // true and the bubble gets a 3dp top gap and a 9dp left margin.
            boolean isSecondLastMessage = true;
            boolean isAloneMessage = false;
            if(prevMsg != null){
                //如果这一条和上一条属于相同类型(成员变量和用户)，并且没有DataLine，则根据用户是成员，设置不同的背景图
                isTailMessage = prevMsg.getMsgType() == msg.getMsgType() && prevMsg.getIsSend() == msg.getIsSend() && !isDateLineShowing();
                isSecondLastMessage = !(prevMsg.getIsSend() == msg.getIsSend() && prevMsg.getMsgType() != 500 && !isDateLineShowing());
                isAloneMessage = !(isTailMessage||isSecondLastMessage);
            }


            if (msg.isSend()){
                //拖尾短信
                if (isTailMessage){
                    layoutParams.topMargin = textTailTopMargin;
                    layoutParams.rightMargin = textTailSideMargin;
                    textContainer.setBackgroundResource(R.drawable.chatting_ic_sendtext_tail);
                }else if (isSecondLastMessage){
                    layoutParams.topMargin = textMarginLarge;
                    layoutParams.rightMargin = 0;
                    textContainer.setBackgroundResource(R.drawable.chatting_ic_sendtext_head);
                    // The zero top margin is applied after the background, but it still replaces
                    // the 28dp head gap whenever a date line is showing.
                    if(isDateLineShowing()){
                        layoutParams.topMargin = 0;
                    }
                }else if (isAloneMessage){
                    layoutParams.topMargin = textMarginSmall;
                    layoutParams.rightMargin = 0;
                    textContainer.setBackgroundResource(R.drawable.chatting_ic_sendtext_head);
                }

            }else{

                //拖尾短信
                if (isTailMessage){
                    layoutParams.topMargin = textTailTopMargin;
                    layoutParams.leftMargin = textTailSideMargin;
                    textContainer.setBackgroundResource(R.drawable.chatting_ic_recv_tail);
                }else if (isSecondLastMessage){
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = textMarginLarge;
                    if(isDateLineShowing()){
                        layoutParams.topMargin = 0;
                    }
                    textContainer.setBackgroundResource(R.drawable.chatting_ic_recv_head);
                }else if (isAloneMessage){
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = textMarginSmall;
                    textContainer.setBackgroundResource(R.drawable.chatting_ic_recv_head);
                }
            }
            // The margins only take effect once the params are written back to the view.
            rootView.setLayoutParams(layoutParams);

            int saveState = msg.getSaveState();

            // A null savedTipsText means the stub has not been inflated yet. ViewStub.inflate()
            // can run only once, because the stub removes itself from its parent, so this check is
            // what keeps it from running a second time.
            if (null == savedTipsText){
                if (0 != saveState){
                    savedStub = ((ViewStub) savedStub).inflate();
                    savedTipsText = (TextView) savedStub.findViewById(R.id.tv_text_save_tips);
                    saveCheckImage = (ImageView) savedStub.findViewById(R.id.iv_save_send_check_double);
                }
            }else{
                if (0 == saveState){
                    // This is reached only after inflation, so GONE hides the inflated tips
                    // instead of the stub.
                    savedStub.setVisibility(View.GONE);
                }
            }

            if (0 != saveState){
                int savedTips = 0;
                // saveState 3 shows the double-check icon with the both-saved text; 2 shows the
                // other-saved text; any other nonzero value, for example 1, shows the self-saved
                // text. The icon uses INVISIBLE, so the text position does not move.
                if (3 == saveState){
                    saveCheckImage.setVisibility(View.VISIBLE);
                    savedTips = R.string.str_both_saved;
                }else if(2 == saveState){
                    saveCheckImage.setVisibility(View.INVISIBLE);
                    savedTips = R.string.str_other_saved;
                }else{
                    saveCheckImage.setVisibility(View.INVISIBLE);
                    savedTips = R.string.str_self_saved;
                }
                savedTipsText.setText(savedTips);
                savedStub.setVisibility(View.VISIBLE);
            }


            //该版本不支持该消息
            if (null == notSupportText){
                // Status 10 inflates the unsupported tip the first time; later binds only toggle
                // the visibility of the inflated view.
                if (10 == msg.getStatus()){
                    notSupportStub = ((ViewStub)notSupportStub).inflate();
                    notSupportText = (TextView) notSupportStub.findViewById(R.id.tv_text_notsupport_tips);
                    notSupportText.setText(R.string.str_text_notsupport);
                }
            }else {
                if (10 != msg.getStatus()){
                    notSupportStub.setVisibility(View.GONE);
                }else{
                    notSupportStub.setVisibility(View.VISIBLE);
                }
            }

            if (10 == msg.getStatus()){
                // The inflated view takes over the stub's layout params, which are RelativeLayout
                // params here. Its right margin follows the bubble shape, for example 14dp when
                // this message is a tail.
                RelativeLayout.LayoutParams notSupportParams = (RelativeLayout.LayoutParams) notSupportStub.getLayoutParams();
                notSupportParams.rightMargin = isTailMessage?notSupportTailRightMargin:notSupportRightMargin;
                notSupportStub.setLayoutParams(notSupportParams);
            }

            //短信发送失败，重新发送图标
            if (msg.getStatus() == 0 || msg.getStatus() == 1 || msg.getStatus() == 3) {
                if(null == sendFailImage || null == sendingProgress){
                    statusStub = ((ViewStub) statusStub).inflate();
                    sendFailImage = (ImageView) statusStub.findViewById(R.id.iv_text_sendfail);
                    sendingProgress = (ProgressBar) statusStub.findViewById(R.id.pb_text_sending);
                    // Tapping the failed icon goes to ItemForwardClickListener, the same resend
                    // path the picture bubble uses for failures.
                    sendFailImage.setOnClickListener(new ChattingItemAdapter.ChattingItemHolder.ItemForwardClickListener());
                }

                if(msg.getStatus() == 0 || msg.getStatus() == 1){
                    statusStub.setVisibility(View.VISIBLE);
                    sendFailImage.setVisibility(View.GONE);
                    sendingProgress.setVisibility(View.VISIBLE);
                } else if(msg.getStatus() == 3){
                    statusStub.setVisibility(View.VISIBLE);
                    sendFailImage.setVisibility(View.VISIBLE);
                    sendingProgress.setVisibility(View.GONE);
                }

            }else {
                // Setting GONE on a stub that has not been inflated does not inflate it, whereas
                // VISIBLE or INVISIBLE would; so rows that never needed a status area never
                // inflate one.
                statusStub.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the sent-text layout; the received adapter below differs only in its layout.
     */
    public static class TextSendAdapter extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.layout_chatting_item_text_send, viewGroup, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View view) {
            return new TextMessageViewHolder(view);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo prevMsg, MsgInfo msg) {
            super.bindViewHolder(holder, prevMsg, msg);

            // The cast holds because createViewHolder in this adapter only returns
            // TextMessageViewHolder.
            TextMessageViewHolder viewHolder = (TextMessageViewHolder) holder;
            viewHolder.bindMessage(msg, prevMsg);
        }
    }

    public static class TextRecvAdapter extends ChattingItemAdapter {

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.layout_chatting_item_text_recv, viewGroup, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View view) {
            return new TextMessageViewHolder(view);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo prevMsg, MsgInfo msg) {
            super.bindViewHolder(holder, prevMsg, msg);

            TextMessageViewHolder viewHolder = (TextMessageViewHolder) holder;
            viewHolder.bindMessage(msg, prevMsg);
        }
    }
}
