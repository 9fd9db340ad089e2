/*
 * initContent turns the launching intent's extras into a QQ share bundle: req_type carries the
 * type number unchanged, and the other values are copied under the key names QQ reads. An unknown
 * or missing type closes the screen before any Tencent instance is made. Once shareToQQ is called,
 * the screen stays on the loading layout until shareListener hears back, and every outcome,
 * whether done, error or cancel, finishes it.
 */
package com.lemon.faceu.plugin.externalshare.qq;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.lemon.faceu.plugin.externalshare.ShareResources;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Screen that QQShareHelper starts: reads the "type" extra (1 webpage, 2 file, 3 image, 4 file
 * with a target url, 5 music) and the keys that type carries, hands them to QQ and closes when QQ
 * answers.
 */
public class QQShareActivity extends FuActivity {

    IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            Logger.i("QQShareActivity", "share complete");
            finish();
        }

        @Override
        public void onError(UiError error) {
            Logger.e("QQShareActivity", "share failed, " + error);
            finish();
        }

        @Override
        public void onCancel() {
            finish();
        }
    };

    @Override
    protected int getContentLayoutId() {
        return ShareResources.LayoutRes.activity_loading;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        Bundle opt = getIntent().getExtras();
        // Missing extras give type -1, which lands in the default branch, so the getString calls
        // below never run on a null bundle.
        int type = opt == null ? -1 : opt.getInt("type", -1);
        Bundle params = new Bundle();
        params.putInt("req_type", type);
        switch (type) {
            case 1:
                // Webpage shares map the caller's jumpurl, title and subtitle keys onto QQ's
                // targetUrl, title and summary.
                params.putString("targetUrl", opt.getString("jumpurl"));
                params.putString("title", opt.getString("title"));
                params.putString("summary", opt.getString("subtitle"));
                break;
            case 4:
                params.putString("targetUrl", opt.getString("targeturl"));
                params.putString("imageLocalUrl", opt.getString("filepath"));
                break;
            case 2:
            case 3:
            case 5:
                // File, image and music shares all pass only the local file path.
                params.putString("imageLocalUrl", opt.getString("filepath"));
                break;
            default:
                finish();
                return;
        }
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        tencent.shareToQQ(this, params, shareListener);
    }
}
