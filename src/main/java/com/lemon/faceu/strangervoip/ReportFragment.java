/*
 * Collects a reason from the radio group, starts a ReportRequest for the current stranger match
 * room, and handles its answer through the fragment's handler. Submit stays disabled while a
 * request is out and is re-enabled only on failure. On success, the upload URL and token from the
 * listener and the nickname argument are returned with RESULT_OK, and the screen closes. The back
 * button closes it without setting a result here.
 */
package com.lemon.faceu.strangervoip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceuoversea.R;

/**
 * Reports the stranger of the current call (arguments uid and nickname) with a picked reason. On
 * success it ends with RESULT_OK and imgName, imgToken (where the call's screenshot is uploaded)
 * and nickname; a failed report leaves it open to try again.
 */
public class ReportFragment extends FullScreenFragment {
    RadioGroup reasonGroup;
    View submitButton;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_tip_off;
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        reasonGroup = (RadioGroup) contentView.findViewById(R.id.rg_tip_off_reason);
        submitButton = contentView.findViewById(R.id.btn_tip_off_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        contentView.findViewById(R.id.btn_tip_off_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The reason sent is the picked button's place in the list, from 1.
     */
    void submit() {
        // -1 means no button is checked; the user is asked to choose and nothing is sent.
        int checked = reasonGroup.getCheckedRadioButtonId();
        if (checked == -1) {
            showTips(getString(R.string.stranger_tip_off_choose), 0x99000000, 2000, 0);
            return;
        }
        // The reason is the checked button's position among the group's children, not its id. With
        // the third child checked, indexOfChild gives 2 and "3" is sent. Any other child view
        // placed before it would shift the count.
        String reason = String.valueOf(reasonGroup.indexOfChild(reasonGroup.findViewById(checked)) + 1);
        // Disabled before sending so a second tap cannot start another request while the first is
        // out.
        submitButton.setEnabled(false);
        new ReportRequest(VoipLogic.getInstance().getStrangerMatchRoomId(), reason, new ReportRequest.ReportListener() {
            @Override
            public void onReportResult(final boolean result, final String uploadUrl, final String uploadToken) {
                // Posting through handler runs onReported on the handler's thread, where the views
                // are touched, whatever thread the listener answered on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onReported(result, uploadUrl, uploadToken);
                    }
                });
            }
        }).start();
        // The click is counted once per send, whatever the request's result turns out to be.
        StatisticsManager.peekInstance().reportTo("stranger_click_tipoff_report");
    }

    void onReported(boolean result, String uploadUrl, String uploadToken) {
        // The answer can arrive after the content view is gone; then nothing is touched and no
        // result is set.
        if (isContentDestroyed()) {
            return;
        }
        if (!result) {
            submitButton.setEnabled(true);
            showTips(getString(R.string.str_network_failed), 0x99000000, 2000, 0);
            return;
        }
        Bundle data = new Bundle();
        // The upload URL travels under the key imgName and the token under imgToken.
        data.putString("imgName", uploadUrl);
        data.putString("imgToken", uploadToken);
        data.putString("nickname", getArguments() != null ? getArguments().getString("nickname", "") : "");
        setResultWithData(Activity.RESULT_OK, data);
        finish();
    }
}
