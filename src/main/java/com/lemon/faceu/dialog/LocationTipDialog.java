/*
 * Shows a tip view, inflated once, inside a new AlertDialog on each show() call, with a toggle
 * button and a confirm button. The toggle flips its button's selected state. Confirm cancels the
 * dialog and passes the inverse of that state to the registered ConfirmListener. Both show() and
 * setConfirmListener must run before confirm is tapped, since the confirm handler uses the dialog
 * and the listener.
 */
package com.lemon.faceu.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class LocationTipDialog {
    Context mContext;
    Dialog dialog;
    RelativeLayout tipView;
    Button sureButton;
    Button selectedButton;

    ConfirmListener confirmListener;

    public LocationTipDialog(Context context) {
        mContext = context;
        tipView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_location_tip, null, false);
        sureButton = (Button) tipView.findViewById(R.id.btn_dialog_location_tip_sure);
        selectedButton = (Button) tipView.findViewById(R.id.btn_dialog_location_tip_selected);

        // Starts unselected, so confirming without touching the toggle calls onConfirm(true).
        selectedButton.setSelected(false);

        sureButton.setOnClickListener(confirmClickListener);
        selectedButton.setOnClickListener(toggleClickListener);
    }

    View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            selectedButton.setSelected(!selectedButton.isSelected());
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            dialog.cancel();
            // The mapping is inverse: a selected toggle yields onConfirm(false), an unselected one
            // onConfirm(true).
            confirmListener.onConfirm(!selectedButton.isSelected());
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    public void show() {
        dialog = new AlertDialog.Builder(mContext, R.style.DialogStyle).create();
        dialog.show();
        // The same tipView is reused across show() calls. Detaching it from the previous dialog's
        // container avoids the IllegalStateException Android raises when a view that already has a
        // parent is added again.
        if (tipView.getParent() != null) {
            ((ViewGroup) tipView.getParent()).removeView(tipView);
        }
        dialog.setContentView(tipView);
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public interface ConfirmListener {
        void onConfirm(boolean disableLocation);
    }
}
