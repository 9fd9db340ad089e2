/*
 * Builds a full-width menu dialog from layout_menu_dialog and looks up its title, subtitle, two
 * content rows and cancel button. Row and button clicks go to DialogInterface listeners. Each
 * listener field is read at click time, so it can be set at any point, and a null listener makes
 * the click do nothing. None of the click handlers dismiss the dialog; that is left to the
 * listeners. Texts set before creation live only in the fields until onCreate copies them into the
 * views.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * Menu with a title, a subtitle, up to two content rows and cancel. Setters may run before or
 * after onCreate: values are kept in fields and applied in onCreate, and once the views exist,
 * setters also update them directly.
 */
public class TwoRowMenuDialog extends Dialog{

    TextView titleText;
    TextView subTitleText;
    RelativeLayout contentLayout;
    TextView contentText;
    RelativeLayout secondContentLayout;
    TextView secondContentText;
    Button cancelButton;

    View titleLayout;

    String title;
    String subTitle;
    String content;
    String secondContent;

    DialogInterface.OnClickListener contentListener = null;
    DialogInterface.OnClickListener cancelListener = null;
    DialogInterface.OnClickListener secondContentListener = null;

    public TwoRowMenuDialog(Context context) {
        // Uses the confirm_dialog style as the dialog's theme.
        super(context, R2.StyleResources.confirm_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.LayoutResources.layout_menu_dialog);

        // Changed after setContentView and written back with setAttributes so the window spans the
        // screen's width; the height stays as the theme sets it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        titleLayout = findViewById(R2.IdResources.rl_menu_dialog_title);
        titleText = (TextView) findViewById(R2.IdResources.tv_menu_dialog_title);
        subTitleText = (TextView) findViewById(R2.IdResources.tv_menu_dialog_subtitle);
        contentLayout = (RelativeLayout) findViewById(R2.IdResources.rl_menu_dialog_content);
        secondContentLayout = (RelativeLayout) findViewById(R2.IdResources.rl_menu_dialog_content_second);
        contentText = (TextView) findViewById(R2.IdResources.tv_menu_dialog_content);
        secondContentText = (TextView) findViewById(R2.IdResources.tv_menu_dialog_content_second);
        cancelButton = (Button) findViewById(R2.IdResources.btn_menu_dialog_cancel);

        // Each handler is wrapped in NBSEventTraceEngine enter and exit calls; any early return
        // added inside must still reach the exit call.
        contentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Read on each click, so a listener set after show still takes effect.
                if (contentListener != null) {
                    contentListener.onClick(TwoRowMenuDialog.this, 0);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        secondContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                if (secondContentListener != null) {
                    // Both content rows report which = 0, so callers tell them apart by listener,
                    // not by which. Cancel reports 1.
                    secondContentListener.onClick(TwoRowMenuDialog.this, 0);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                if (cancelListener != null) {
                    cancelListener.onClick(TwoRowMenuDialog.this, 1);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });


        // Applies values given to the setters before the dialog was created.
        titleText.setText(title);
        subTitleText.setText(subTitle);
        contentText.setText(content);
        secondContentText.setText(secondContent);
        // Here the second row is only hidden, never shown; a non-empty value keeps the layout's
        // own visibility.
        if (StringUtils.isEmpty(secondContent)) {
            secondContentLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Overloads Dialog.setTitle. A String argument picks this one, which sets the custom title
     * view and not the window title.
     */
    public void setTitle(String title) {
        this.title = title;
        // Before onCreate the views are null, so only the field is kept, and onCreate applies it
        // later.
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        if (subTitleText != null) {
            subTitleText.setText(subTitle);
        }
    }

    public void setContent(String content) {
        this.content = content;
        // Tests contentLayout but writes contentText. onCreate assigns both together, so when one
        // is non-null the other is set too.
        if (contentLayout != null) {
            contentText.setText(content);
        }
    }

    public void setSecondContent(String secondContent) {
        this.secondContent = secondContent;
        // Before onCreate the value is only stored, and onCreate's hide-only rule applies to it
        // then.
        if (secondContentLayout!= null) {
            // After onCreate, the second row follows the value: empty hides it, non-empty shows
            // both the row and its text.
            if (StringUtils.isEmpty(this.secondContent)) {
                secondContentLayout.setVisibility(View.GONE);
            } else {
                secondContentLayout.setVisibility(View.VISIBLE);
                // The text view is made visible as well, so the text shows even if the layout had
                // hidden that view.
                secondContentText.setVisibility(View.VISIBLE);
                secondContentText.setText(this.secondContent);
            }
        }
    }

    /**
     * Replaces any earlier listener; null turns the first row's click into a no-op.
     */
    public void setContentListener(DialogInterface.OnClickListener contentListener) {
        this.contentListener = contentListener;
    }

    /**
     * Called with which = 1 when the cancel button is pressed. A null listener leaves the press
     * doing nothing, because the handler never dismisses the dialog.
     */
    public void setCancelListener (DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Gets which = 0 like the first row, so one listener shared by both rows cannot tell them
     * apart.
     */
    public void setSecondContentListener(DialogInterface.OnClickListener secondContentListener) {
        this.secondContentListener = secondContentListener;
    }
}
