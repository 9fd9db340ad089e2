/*
 * Renders chat rows for messages this client cannot show. Each row has a fixed bubble with a
 * no-picture icon and placeholder text, a tips line held in a ViewStub that is inflated when first
 * needed, and a tap handler that can open an upgrade dialog. The adapter inflates the row layout,
 * creates UnsupportedMsgHolder, and on each bind passes innerMsg as msgInfo and listMsg as
 * nextMsgInfo. Margins and background depend on whether the row heads, continues or trails a run
 * of messages. The dialog's text and link are read from account storage at click time, not at bind
 * time.
 */
package com.lemon.faceu.chatting;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ChatMessageUtils;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

public class UnsupportedMsgItem {
    /**
     * These pixel sizes are computed once, when the class is first loaded, from the application
     * context, so AppContext must already hold a context by then. Every holder shares them.
     */
    public static final int HEAD_GAP_SMALL = StringUtils.dpToPx(AppContext.getInstance().getContext(), 10.f);
    public static final int HEAD_GAP_LARGE = StringUtils.dpToPx(AppContext.getInstance().getContext(), 28.f);
    public static final int TAIL_GAP_TOP = StringUtils.dpToPx(AppContext.getInstance().getContext(), 3.f);
    public static final int TAIL_GAP_LEFT = StringUtils.dpToPx(AppContext.getInstance().getContext(), 9.f);
    public static final int NOT_SUPPORT_MARGIN = StringUtils.dpToPx(AppContext.getInstance().getContext(), 23.f);
    public static final int NOT_SUPPORT_MARGIN_SEND = StringUtils.dpToPx(AppContext.getInstance().getContext(), 14.f);

    /**
     * Caches the row's child views. notSupportStub starts as the ViewStub and is replaced by the
     * inflated view on the first bind. From then on notSupportTips is non-null, which sends later
     * binds down the other branch.
     */
    static class UnsupportedMsgHolder extends ChattingItemAdapter.ChattingItemHolder {
        TextView contentText;
        ImageView statusIcon;
        View contentLayout;
        View notSupportStub;
        TextView notSupportTips;

        public UnsupportedMsgHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            contentLayout = itemView.findViewById(R.id.rl_unsupportmsg_content);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            statusIcon = (ImageView) itemView.findViewById(R.id.iv_status);
            notSupportStub = itemView.findViewById(R.id.vs_unsupport_notsupport);
            notSupportTips = (TextView) itemView.findViewById(R.id.tv_text_notsupport_tips);
        }

        /**
         * msgInfo is only compared against to choose the layout; the tap target comes from
         * nextMsgInfo. Backgrounds and left margins are always the receive-side ones, whichever
         * side the message is on.
         */
        @Override
        public void bindMessage(MsgInfo msgInfo, MsgInfo nextMsgInfo) {

            // Icon and label are fixed, so no field of the message changes them.
            statusIcon.setImageResource(R.drawable.chat_ic_nopic);
            contentText.setText("未知消息");

            // The item's own params are edited in place and set back below so RecyclerView lays
            // the row out with the new margins. Every branch writes both leftMargin and topMargin
            // because a recycled holder still carries the previous row's values.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();

            // With no neighbour (msgInfo null) these defaults make the row a head, which gets a
            // large top gap and a zero left margin.
            boolean isTail = false;
            boolean isHead = true;
            boolean isCore = false;
            if (msgInfo!= null) {
                // A row is a tail when it matches its neighbour's sender flag and type and no date
                // line shows. It is a head when the sender flags differ, the neighbour's type is
                // 500, or a date line shows. Both can be true only with the same sender, both
                // types 500 and no date line; the tail branch then wins because it is tested
                // first.
                isTail = (msgInfo.isSend() == nextMsgInfo.isSend()) && msgInfo.getMsgType() == nextMsgInfo.getMsgType() && !isDateLineShowing();
                isHead = (msgInfo.getIsSend() != nextMsgInfo.getIsSend() || msgInfo.getMsgType() == 500 || isDateLineShowing());
                // Core means same sender, different type, neighbour type not 500 and no date line.
                isCore = !isTail && !isHead;
            }

            if (isTail) {
                lp.leftMargin = TAIL_GAP_LEFT;
                lp.topMargin = TAIL_GAP_TOP;
                contentLayout.setBackgroundResource(R.drawable.chatting_ic_recv_tail_normal);
            } else if (isHead) {
                lp.leftMargin = 0;
                lp.topMargin = HEAD_GAP_LARGE;

                // A showing date line already separates this row, so the large gap is dropped to
                // zero.
                if (isDateLineShowing())
                    lp.topMargin = 0;

                contentLayout.setBackgroundResource(R.drawable.chatting_ic_recv_head_normal);
            } else if (isCore) {
                lp.leftMargin = 0;
                lp.topMargin = HEAD_GAP_SMALL;

                contentLayout.setBackgroundResource(R.drawable.chatting_ic_recv_head_normal);
            }
            itemView.setLayoutParams(lp);

            // A new listener is created on each bind and captures this row's message, so a
            // recycled holder never opens the previous row's payload.
            contentLayout.setOnClickListener(new ShowUpgradeClickListener(nextMsgInfo));

            // the tips view lives in a ViewStub that is inflated on first bind
            if (notSupportTips == null) {
                notSupportStub = ((ViewStub) notSupportStub).inflate();
                notSupportTips = (TextView) notSupportStub.findViewById(R.id.tv_text_notsupport_tips);
                notSupportTips.setText("你的版本过低，暂时无法查看");
            } else
                notSupportStub.setVisibility(View.VISIBLE);

            // Tail rows are already shifted right by TAIL_GAP_LEFT (9dp), so their tips get 14dp
            // instead of 23dp. Since 9 + 14 = 23, the tips keep the same offset as on head and
            // core rows.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) notSupportStub.getLayoutParams();
            rlp.leftMargin = isTail ? NOT_SUPPORT_MARGIN_SEND : NOT_SUPPORT_MARGIN;
            notSupportStub.setLayoutParams(rlp);
        }

        /**
         * Holds the message captured at bind time. Each click goes to showUpgradeDialog between
         * the trace engine's enter and exit calls.
         */
        @NBSInstrumented
        class ShowUpgradeClickListener implements View.OnClickListener {
            MsgInfo message;
            public ShowUpgradeClickListener(MsgInfo msgInfo){
                message = msgInfo;
            }

            @Override
            public void onClick(View view) {
                // Any new click work belongs between the enter and exit calls so that it stays
                // inside the traced event.
                NBSEventTraceEngine.onClickEventEnter(view, this);
                showUpgradeDialog(view);
                NBSEventTraceEngine.onClickEventExit();
            }

            void showUpgradeDialog(final View view){

                // The payload is looked up by the message's ext info id on every click. When
                // nothing is stored, the tap does nothing.
                final ChatMessageUtils.MinorityExtPayload payload = AppContext.getInstance().getAccount().getMinorityExtStorage()
                        .loadPayload(message.getExtInfoId());

                if(null != payload){

                    ConfirmDialog confirmDialog = new ConfirmDialog(view.getContext());
                    confirmDialog.setConfirmText("确认");
                    confirmDialog.setCancelText("我知道了");
                    confirmDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // payload.key is parsed as the target URI. Clearing component and
                            // selector leaves the system to pick a handler from the action, the
                            // data and the BROWSABLE category alone.
                            Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse(payload.key));
                            marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            marketIntent.setComponent(null);
                            marketIntent.setSelector(null);
                            view.getContext().startActivity(marketIntent);

                            dialog.dismiss();
                        }
                    });
                    confirmDialog.setCancelListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // payload.value becomes the dialog body; the two button labels are fixed
                    // strings.
                    confirmDialog.setContent(payload.value);
                    confirmDialog.show();

                    // The width is changed after show(), through the dialog's live window
                    // attributes, to stretch the dialog to full width.
                    WindowManager.LayoutParams lp = confirmDialog.getWindow().getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    confirmDialog.getWindow().setAttributes(lp);

                }

            }
        }
    }



    /**
     * Inflates the unsupported-message row and binds it through UnsupportedMsgHolder.
     */
    public static class UnsupportedMsgAdapter extends ChattingItemAdapter {

        String TAG = "ChattingItemUnsupportmsgTips";

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup vg) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            return inflater.inflate(R.layout.layout_chatting_item_unsupportmsg, vg, false);
        }

        @Override
        protected void bindViewHolder(RecyclerView.ViewHolder holder, MsgInfo listMsg, MsgInfo innerMsg) {
            super.bindViewHolder(holder, listMsg, innerMsg);

            UnsupportedMsgHolder textMsgHolder = (UnsupportedMsgHolder) holder;
            // innerMsg becomes the neighbour compared for layout, and listMsg becomes the message
            // whose payload a tap opens.
            textMsgHolder.bindMessage( innerMsg, listMsg);

        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(View itemView) {
            return new UnsupportedMsgHolder(itemView);
        }
    }
}
