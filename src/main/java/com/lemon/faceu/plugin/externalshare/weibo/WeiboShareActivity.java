package com.lemon.faceu.plugin.externalshare.weibo;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.lemon.faceu.plugin.externalshare.ShareResources;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.base.FuActivity;

/**
 * Screen that WeiboShareLauncher starts: reads the "type" extra (1 image, 2 video, 3 link) and the
 * payload under "filepath" or, for links, "link_key", and hands the share to Weibo. It shows the
 * loading layout; a click on it closes the screen once the share has been handed on.
 */
public class WeiboShareActivity extends FuActivity {

    boolean finishOnClick;

    @Override
    protected int getContentLayoutId() {
        return ShareResources.LayoutRes.activity_loading;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        Bundle opt = getIntent().getExtras();
        int type = opt == null ? -1 : opt.getInt("type", -1);
        // Links come under link_key; every other type comes under filepath.
        String payload = opt == null ? null : opt.getString(type == 3 ? "link_key" : "filepath");
        Logger.i("WeiboShareActivity", "share type:" + type + ", payload:" + payload);

        // The listener is set before the checks, so a rejected request has it too.
        contentContainer.setOnClickListener(new WeiboShareActivityClickListener(this));
        // A type outside 1 to 3, or a missing payload, closes the screen without sharing.
        if (type < 1 || type > 3 || payload == null) {
            finish();
            return;
        }
        WeiboShareStub.prepareShare(this, type);
        // Set only after the share is handed on, so a click before that does not close the screen.
        finishOnClick = true;
    }
}
