/*
 * Shows a confirm dialog on long press of a chat item and, on confirm, deletes that message row by
 * local id; cancel only closes the dialog. Unlike the dialogs in MessageClickHandler, this one
 * sets no content text.
 */
package com.lemon.faceu.chatting;

import android.content.DialogInterface;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;

public class MessageDeleteListener implements ChattingItemAdapter.ItemLongClickListener {
    FuActivity context;

    public MessageDeleteListener(FuActivity context)
    {
        this.context = context;
    }

    @Override
    public void onItemLongClick(final long msgLocalId) {
        ConfirmDialog optionDialog = new ConfirmDialog(context);
        optionDialog.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // delete message
                AppContext.getInstance().getAccount().getMsgStorage().deleteMsg(msgLocalId);
                // Dismissal follows the delete call, so the dialog stays open until deleteMsg
                // returns.
                dialogInterface.dismiss();
            }
        });
        optionDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        optionDialog.show();
    }
}
