/*
 * initContent binds the reason group and the submit and back buttons. submit builds the report
 * from the signed-in account, the extras and the picked reason, then sends it through the app's
 * HTTP manager and records a statistics event. The submit button is disabled while a request is
 * pending and enabled again only on failure, so one report is in flight at a time.
 */
package com.lemon.faceu.activity;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a stranger's introduction to the server (report.php) with the reason the user picks.
 * The extras name the stranger: uid, introPicUrl and introVideoUrl. The screen closes once the
 * server took the report; a failed report leaves it open to try again.
 */
public class TipOffActivity extends FuActivity {
    RadioGroup reasonGroup;
    View submitButton;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_tip_off;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        reasonGroup = (RadioGroup) contentContainer.findViewById(R.id.rg_tip_off_reason);
        submitButton = contentContainer.findViewById(R.id.btn_tip_off_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        contentContainer.findViewById(R.id.btn_tip_off_back).setOnClickListener(new View.OnClickListener() {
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
        int checked = reasonGroup.getCheckedRadioButtonId();
        // -1 is RadioGroup's value for no selection. The user is prompted and nothing is sent.
        if (checked == -1) {
            showTips(getString(R.string.stranger_tip_off_choose), 0x99000000, 2000, 0);
            return;
        }
        // indexOfChild counts every direct child of the group. The third button gives 3 only if no
        // other view sits before it, so changing the layout's child order changes the codes sent.
        int reason = reasonGroup.indexOfChild(reasonGroup.findViewById(checked)) + 1;

        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("touid", getIntent().getStringExtra("uid"));
        params.put("picurl", getIntent().getStringExtra("introPicUrl"));
        params.put("vurl", getIntent().getStringExtra("introVideoUrl"));
        params.put("reason", reason);
        // The button is disabled before sending, so a second tap cannot send a duplicate while the
        // first is pending.
        submitButton.setEnabled(false);
        // The request carries the main looper. The callbacks below touch the button and finish the
        // activity, which must happen on the UI thread.
        AppContext.getInstance().getHttpManager().send(new HttpRequest(ApiUrls.reportUrl, params, Looper.getMainLooper()),
                new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(HttpRequest scene, JSONObject response) {
                        showTips(getString(R.string.stranger_tip_off_done), 0x99000000, 2000, 0);
                        finish();
                    }

                    @Override
                    public void onFailure(HttpRequest scene, JSONObject response) {
                        submitButton.setEnabled(true);
                        showTips(getString(R.string.str_network_failed), 0x99000000, 2000, 0);
                    }
                });
        // The event is counted when the request is sent, not when it succeeds, so a failed report
        // that is retried is counted again.
        StatisticsManager.peekInstance().reportTo("stranger_click_tipoff_report");
    }
}
