package com.lemon.faceu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.share.IntentUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

/**
 * The share screen for a finished video. The share entry hands it the video and the key of the
 * shot's bitmap in the app's bitmap cache; share type 6 ("more") passes the video on to the
 * system's share chooser. Result 1 tells the entry that sharing is done.
 */
public class ShareActivity extends FuActivity {
    static final int SHARE_TYPE_MORE = 6;

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (null == extras) {
            finish();
            return;
        }

        String sharePath = extras.getString("share_video_path");
        if (StringUtils.isEmpty(sharePath)) {
            sharePath = extras.getString("video_path");
        }

        if (SHARE_TYPE_MORE == extras.getInt("share_type", -1)) {
            Intent shareIntent = IntentUtils.createFileShareIntent(getString(R.string.str_share), "video/*", "", sharePath);
            if (null != shareIntent) {
                startActivity(shareIntent);
            }
        }

        AppContext.getInstance().getBitmapCache().clear(extras.getInt("bitmap_key"));
        setResult(1);
        finish();
    }
}
