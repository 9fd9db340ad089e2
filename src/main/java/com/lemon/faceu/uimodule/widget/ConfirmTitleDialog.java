/*
 * Confirmation dialog that inflates a layout with a title line and fills it from setTitle.
 */
package com.lemon.faceu.uimodule.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;

public class ConfirmTitleDialog extends ConfirmDialog {

    private String title;
    private TextView titleView;

    public ConfirmTitleDialog(Context context) {
        super(context);
        // Runs after the parent constructor loaded the resource text, so this dialog's confirm
        // button uses this literal instead.
        confirmText = "确认";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate, which has already set the content view from the
        // overridden getLayoutId.
        titleView = (TextView) findViewById(R2.IdResources.textview_confirm_dialog_title);
        if (!StringUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    /**
     * Only stores the value, which is applied in onCreate, so a call made after the dialog is
     * created does not change the shown title. For String arguments, this overload is chosen over
     * Dialog's CharSequence version.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getLayoutId() {
        return R2.LayoutResources.layout_contains_title_confirm_dialog;
    }
}
