/*
 * Screen that plays the signed-in account's own introduction and lets the user delete or replace
 * it. Each button click logs a statistics event and opens a confirm dialog tagged with a request
 * code; onFragmentResult acts on that code once the user confirms. Deleting sends a status update
 * to the server and, on success, clears the intro from both the in-memory account and the stored
 * login record before closing. Replacing opens RecordIntroduceActivity.
 */
package com.lemon.faceu.stranger.misc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.stranger.recordintro.RecordIntroduceActivity;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.video.WatchVideoBase;
import com.lemon.faceuoversea.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WatchSelfActivity extends WatchVideoBase {
    /**
     * Handles the reply to the status update that onFragmentResult sends for request 256.
     */
    class RequestCallback implements HttpRequest.HttpCallback {
        @Override
        public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
            AlertDialogParams params = new AlertDialogParams();

            params.setPositiveText(getString(R.string.str_ok));
            params.setNegativeText(getString(R.string.str_cancel));

            params.setContent(getString(R.string.str_network_failed));

            // Request code 0 matches neither branch of this screen's onFragmentResult, so the
            // result of this dialog is not acted on.
            startFragment(0, params);
        }

        @Override
        public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
            // The intro is cleared in the live account first and then in the persisted login
            // record, so the removal also holds when the account is later loaded from storage. The
            // record is skipped when none is stored for this uid.
            AppContext.getInstance().getAccount().setIntroPicUrl("");
            AppContext.getInstance().getAccount().setIntroVideoUrl("");
            AppContext.getInstance().getAccount().setIntroStatus(1);

            LoginInfo info = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
            if (info != null) {
                info.setIntroPic("");
                info.setIntroVideo("");
                info.setIntroStatus(1);
                LoginHelper.saveLoginInfo(info);
            }

            // Only success closes the screen; a failed delete leaves it open with the old media.
            finish();
        }
    }

    Button replaceButton;
    Button downButton;
    Button deleteButton;

    public WatchSelfActivity(){
        super(ImageOptions.getDefault());
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_self_introduce;
    }

    @Override
    protected void initContent(FrameLayout flParent, Bundle savedInstanceState) {
        super.initContent(flParent, savedInstanceState);

        replaceButton = (Button)flParent.findViewById(R.id.btn_replace);
        downButton = (Button)flParent.findViewById(R.id.btn_down);
        deleteButton = (Button)flParent.findViewById(R.id.btn_delete);

        deleteButton.setOnClickListener(new DeleteClickListener());
        replaceButton.setOnClickListener(new ReplaceClickListener());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume rather than once in initContent, so returning from
        // RecordIntroduceActivity shows whatever URLs the account holds at that point.
        setMediaUrls(AppContext.getInstance().getAccount().getIntroPicUrl(), AppContext.getInstance().getAccount().getIntroVideoUrl());
    }

    @Override
    protected void onFragmentResult(int request, int result, Bundle b) {
        super.onFragmentResult(request, result, b);

        // 256 comes from DeleteClickListener and 257 from ReplaceClickListener. Any other code, or
        // a result other than RESULT_OK, does nothing.
        if (256 == request && RESULT_OK == result) {
            Map<String, Object> params = new HashMap<>();
            params.put("uid", AppContext.getInstance().getAccount().getUid());
            params.put("token", AppContext.getInstance().getAccount().getToken());
            // The status is sent as the string "1", the same value onSuccess then stores as
            // introStatus.
            params.put("status", String.valueOf(1));

            HttpRequest httpRequest = new HttpRequest(ApiUrls.setUserInfoUrl, params, Looper.getMainLooper());
            AppContext.getInstance().getHttpManager().send(httpRequest, new RequestCallback());
        } else if (257 == request && RESULT_OK == result) {
            // This screen stays open beneath the recorder, and onResume refreshes its media when
            // the user comes back.
            startActivity(new Intent(this, RecordIntroduceActivity.class));
        }
    }

    @Override
    protected void onTitleBackClick() {
        finish();
    }

    class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            StatisticsManager.peekInstance().reportTo("stranger_click_edit_delete");

            AlertDialogParams params = new AlertDialogParams();
            params.setContent(getString(R.string.str_stranger_delete_intro_confirm));

            params.setPositiveText(getString(R.string.str_ok));
            params.setNegativeText(getString(R.string.str_cancel));

            startFragment(256, params);
        }
    }

    class ReplaceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            StatisticsManager.peekInstance().reportTo("stranger_click_edit_replace");

            AlertDialogParams params = new AlertDialogParams();

            params.setContent(getString(R.string.str_stranger_replace_intro_confirm));

            params.setPositiveText(getString(R.string.str_ok));
            params.setNegativeText(getString(R.string.str_cancel));

            startFragment(257, params);
        }
    }
}
