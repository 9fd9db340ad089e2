/*
 * Shows the match tip. The nickname and faceuId fill one formatted string, the stranger's picture
 * is fetched by URL and set on the main thread, and the OK button closes the screen. Missing
 * extras fall back to an empty Bundle, so each lookup gets its default.
 */
package com.lemon.faceu.stranger.introduction;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

/**
 * Tells the user that a stranger they liked liked them back. The extras name the stranger:
 * nickname, uid, faceuId and pic_url (the picture of the stranger's introduction).
 */
public class StrangerPairTipsActivity extends FuActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_stranger_pair_tips;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        // getExtras is null when the intent carries no extras; the empty Bundle lets the getString
        // calls below return their defaults instead of throwing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        TextView nameText = (TextView) contentContainer.findViewById(R.id.tv_stranger_pair_name);
        nameText.setText(getString(R.string.stranger_pair_tips, extras.getString("nickname", ""),
                extras.getString("faceuId", "")));
        final ImageView picView = (ImageView) contentContainer.findViewById(R.id.iv_stranger_pair_pic);
        // The bitmap listener is not assumed to run on the main thread, so the result is posted
        // back through this handler before the view is touched.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // pic_url is read with no default, so a missing extra passes null to the downloader.
        ImageDownloader.getInstance().loadBitmap(extras.getString("pic_url"), ImageOptions.getDefault(),
                new ImageLoader.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(String url, final Bitmap bitmap) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null bitmap leaves the image empty, and a finishing activity
                                // skips the update so a late load does not touch a closing screen.
                                if (bitmap != null && !isFinishing()) {
                                    picView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
        contentContainer.findViewById(R.id.btn_stranger_pair_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
