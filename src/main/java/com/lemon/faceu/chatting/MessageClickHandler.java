/*
 * Handles taps on chat items. The message is reloaded by local id: a resend dialog appears when
 * isSentOk is true, otherwise a receive dialog appears when isReceivedDone is true, and any other
 * row ignores the tap. On confirm, the message is resent or fetched again through the sender or
 * processor that matches its type and conversation. Official-account conversations go to the
 * customer senders, others to the regular ones.
 */
package com.lemon.faceu.chatting;

import android.content.DialogInterface;

import com.lemon.faceu.common.download.SinglePicRecvProcessor;
import com.lemon.faceu.common.download.SinglePicSendProcessor;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceu.videosend.VideoRecvProcessor;
import com.lemon.faceu.videosend.VideoSendProcessor;

public class MessageClickHandler implements ChattingItemAdapter.ItemStatusListener {
    /**
     * Used only as the parent of the ConfirmDialog instances.
     */
    FuActivity context;

    public MessageClickHandler(FuActivity context)
    {
        this.context = context;
    }

    @Override
    public void onItemClick(long msgLocalId) {
        // A missing row, for example one deleted meanwhile, ignores the tap.
        MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(msgLocalId);
        if (msgInfo == null)
        {
            return;
        }

        if (msgInfo.isSentOk())
        {
            showResendDialog(msgLocalId);
        }
        else if (msgInfo.isReceivedDone())
        {
            showReceiveDialog(msgLocalId);
        }
    }

    void showResendDialog(final long msgLocalId)
    {
        ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resendMessage(msgLocalId);
                dialogInterface.dismiss();
            }
        });
        confirmDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        confirmDialog.setContent("重发这条消息?");
        confirmDialog.show();
    }

    void resendMessage(long localId)
    {
        // Each branch builds a new sender instance, so no lastMessage state is shared with the
        // instance that made the first attempt.
        MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(localId);
        if (msgInfo == null)
        {
            return;
        }

        // Type 1 is image, 0 is text and 700 is video. An image is resent only while its image row
        // still exists, and the video branch makes no conversation check. Any other type does
        // nothing.
        if (msgInfo.getMsgType() == 1) {
            if (AppContext.getInstance().getAccount()
                    .getImgMsgStorage().getImageInfo(msgInfo.getExtInfoId()) != null) {
                if (OfficialAccountHelper.isOfficialConversation(msgInfo)) {
                    new CustomerImageSender().retryImageUpload(localId);
                } else {
                    new SinglePicSendProcessor().resend(msgInfo);
                }
            }
        } else if (msgInfo.getMsgType() == 0) {
            if (OfficialAccountHelper.isOfficialConversation(msgInfo)) {
                new CustomerTextSender().retryText(localId);
            } else {
                new TextSender().resendText(localId);
            }
        } else if (msgInfo.getMsgType() == 700) {
            new VideoSendProcessor().resendMessage(msgInfo);
        }
    }

    /**
     * Only types 1 and 700 can be fetched again; the row is reloaded so a deleted message does
     * nothing.
     */
    void receiveMessage(long localId) {
        MsgInfo msgInfo = AppContext.getInstance().getAccount()
                .getMsgStorage().getMsgInfo(localId);
        if (msgInfo == null) {
            return;
        }

        if (msgInfo.getMsgType() == 1) {
            new SinglePicRecvProcessor().start(localId);
        } else if (msgInfo.getMsgType() == 700) {
            new VideoRecvProcessor().startProcessing(localId);
        }
    }

    void showReceiveDialog(final long msgLocalId) {
        ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                receiveMessage(msgLocalId);
                dialogInterface.dismiss();
            }
        });
        confirmDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        confirmDialog.setContent("重新收取这条消息?");
        confirmDialog.show();
    }
}
