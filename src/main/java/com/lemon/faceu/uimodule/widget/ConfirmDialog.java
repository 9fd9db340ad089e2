/*
 * A full-width confirmation dialog with an optional icon, message text, and confirm and cancel
 * buttons. Text and listeners may be set before or after show. The setters store the value and
 * also update the view once onCreate has looked it up, and onCreate applies whatever was stored.
 * Subclasses change the inflated layout through getLayoutId, which must still contain the ids
 * looked up here.
 */
package com.lemon.faceu.uimodule.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.faceu.uimodule.R2;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ConfirmDialog extends Dialog{
    ImageView iconView;
    TextView contentText;
    Button confirmButton;
    Button cancelButton;

    /**
     * 0 means no icon; any other value is shown as an image resource.
     */
    int iconRes = 0;
    String content;
    /**
     * The constructor replaces these literals with string resources, so they show only if a
     * subclass sets them again.
     */
    String confirmText = "确定";
    String cancelText = "取消";

    /**
     * Read only in onCreate, so changing it after the dialog is created does not hide or show the
     * button.
     */
    boolean showCancel = true;

    DialogInterface.OnClickListener confirmListener = null;
    DialogInterface.OnClickListener cancelListener = null;
    Context context;

    public ConfirmDialog(Context context) {
        super(context, R2.StyleResources.confirm_dialog);
        this.context = context;
        confirmText = context.getString(R2.StringResources.str_ok);
        cancelText = context.getString(R2.StringResources.str_cancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLayoutId is called here, so a subclass override chooses the layout before any view
        // lookups.
        setContentView(getLayoutId());

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Widens the dialog window to match its parent's width.
        getWindow().setAttributes(params);

        confirmButton = (Button)findViewById(R2.IdResources.btn_confirm_dialog_ok);
        cancelButton = (Button)findViewById(R2.IdResources.btn_confirm_dialog_cancel);
        contentText = (TextView)findViewById(R2.IdResources.textview_confirm_dialog_content);
        iconView = (ImageView)findViewById(R2.IdResources.imageview_confirm_dialog_content);

        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // listeners receive 0 for the confirm button and 1 for the cancel button
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // Listeners are read at click time, so one set after show still works. Nothing
                // here dismisses the dialog; the listener has to do that.
                if (confirmListener != null) {
                    confirmListener.onClick(ConfirmDialog.this, 0);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                if (cancelListener != null) {
                    cancelListener.onClick(ConfirmDialog.this, 1);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        contentText.setText(content);
        confirmButton.setText(confirmText);
        cancelButton.setText(cancelText);

        cancelButton.setVisibility(showCancel?View.VISIBLE:View.GONE);
    }

    public void setContent(String content) {
        this.content = content;
        if (contentText != null) {
            contentText.setText(this.content);
        }
    }

    public void setConfirmListener(DialogInterface.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        if (confirmButton != null){
            confirmButton.setText(this.confirmText);
        }
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
        if (cancelButton != null) {
            cancelButton.setText(this.cancelText);
        }
    }

    public int getLayoutId() {
        return R2.LayoutResources.layout_confirm_dialog;
    }

    /**
     * Works only after onCreate, because before that the button is null and the call is ignored.
     * It goes through the same click path, including the null-listener check.
     */
    public void clickConfirm() {
        if (confirmButton != null) {
            confirmButton.performClick();
        }
    }
}
