/*
 * initContent builds one ConfirmDialog from the extras, with its buttons set by dialog_type, and
 * shows it. The dismiss listener finishes the activity, so any button, or any other dismiss,
 * closes the screen. For type 0, each button's label is also the text settingsAction maps to a
 * system settings action. The label the sender picks therefore decides which settings screen the
 * button opens.
 */
package com.lemon.faceu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;

/**
 * Shown by VoipStartReceiver before a call. "dialog_type" 0: no usable network, the two buttons
 * open the settings named by "voip_dialog_content" and "voip_dialog_content_second". 1: mobile
 * data, confirming starts the call with "start_status" and "voip_fuids".
 */
public class VoipDialogActivity extends FuActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_voip_activity;
    }

    @Override
    protected void initContent(FrameLayout layoutContent, Bundle savedInstanceState) {
        // Missing extras become an empty bundle. That falls into type 0 with null texts instead of
        // failing.
        final Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        ConfirmDialog dialog = new ConfirmDialog(this);
        // Any dialog_type other than 0, not just 1, takes the mobile-data branch.
        if (bundle.getInt("dialog_type", 0) == 0) {
            dialog.setContent(bundle.getString("voip_dialog_sub_title"));
            dialog.setConfirmText(bundle.getString("voip_dialog_content"));
            dialog.setCancelText(bundle.getString("voip_dialog_content_second"));
            dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    startActivity(new Intent(settingsAction(bundle.getString("voip_dialog_content"))));
                    dialogInterface.dismiss();
                }
            });
            dialog.setCancelListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    startActivity(new Intent(settingsAction(bundle.getString("voip_dialog_content_second"))));
                    dialogInterface.dismiss();
                }
            });
        } else {
            dialog.setContent(getString(R.string.str_use_network));
            dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    ArrayList<String> names = bundle.getStringArrayList("voip_fuids");
                    // voip_fuids may be null if the sender left it out; it is passed to startVoip
                    // as is, together with the two nulls and true.
                    VoipLogic.getInstance().startVoip(bundle.getInt("start_status"), null, null, names, true);
                    dialogInterface.dismiss();
                }
            });
            dialog.setCancelListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Cancel only dismisses, which closes the activity through the dismiss
                    // listener without starting a call.
                    dialogInterface.dismiss();
                }
            });
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * The label is compared with the localized button strings. The airplane-mode text opens
     * airplane mode settings and the Wi-Fi text opens Wi-Fi settings. Any other label, null
     * included, opens data roaming settings.
     */
    String settingsAction(String label) {
        if (getString(R.string.str_airplane_mode_setting).equals(label)) {
            return Settings.ACTION_AIRPLANE_MODE_SETTINGS;
        }
        return getString(R.string.str_wifi_network_setting).equals(label) ? Settings.ACTION_WIFI_SETTINGS : Settings.ACTION_DATA_ROAMING_SETTINGS;
    }
}
