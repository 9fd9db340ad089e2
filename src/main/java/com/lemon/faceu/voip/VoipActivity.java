package com.lemon.faceu.voip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

/**
 * Hosts a video call. VoipLogic.openVoipActivity passes "startStatus": 0 is the callee (the
 * refuse path of VoipLogic runs only for 0), 1 and 2 are the caller.
 */
public class VoipActivity extends FuActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_voip_activity;
    }

    @Override
    protected void initContent(FrameLayout layoutContent, Bundle savedInstanceState) {
        setStatusBarHidden();
        // After a recreate the fragment manager restores the earlier fragment into the container,
        // and adding another here would stack a second call page over it.
        if (getSupportFragmentManager().findFragmentById(R.id.fl_voip_container) != null) {
            return;
        }
        int startStatus = getIntent().getIntExtra("startStatus", 0);
        // A missing extra reads as 0, so an intent without "startStatus" opens the callee's page.
        Fragment fragment = startStatus == 0 ? new VoipReceiverFragment() : new VoipSenderFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_voip_container, fragment).commit();
    }
}
