/*
 * A menu dialog as wide as the screen, with a delete row and a cancel button. Each forwards its
 * click to an optional DialogInterface listener, passing this dialog and 0 for delete or 1 for
 * cancel. Neither click dismisses the dialog, so the listeners must do that. Listeners are read at
 * click time, so they can be set before or after the dialog is shown.
 */
package com.lemon.faceu.uimodule.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lemon.faceu.uimodule.R2;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class LongClickMenuDialog extends Dialog {

    DialogInterface.OnClickListener deleteListener= null;
    DialogInterface.OnClickListener cancelListener= null;
    LinearLayout deleteLayout;
    Button cancelButton;
    Context context;

    public LongClickMenuDialog(Context context) {
        super(context, R2.StyleResources.longclick_menu_dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R2.LayoutResources.layout_longclick_menu_dialog);

        deleteLayout = (LinearLayout) findViewById(R2.IdResources.linearlayout_longclick_menu_delete);
        cancelButton = (Button) findViewById(R2.IdResources.btn_longclick_menu_cancel);

        deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                if (deleteListener != null) {
                    // 0 tells the listener the delete row was pressed; with no listener set, the
                    // click does nothing.
                    deleteListener.onClick(LongClickMenuDialog.this, 0);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                if (cancelListener != null) {
                    // 1 marks cancel; if no listener is set, the dialog stays open.
                    cancelListener.onClick(LongClickMenuDialog.this, 1);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // Runs after setContentView so that the window spans the full screen width.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    /**
     * Passing null turns off the delete action.
     */
    public void setDeleteListener(DialogInterface.OnClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setCancelListener (DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }


}
