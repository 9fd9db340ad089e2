/*
 * Dialog body for the forced update. It reads an image URL, a download URL and button labels from
 * its arguments. It then asks the image downloader for the picture and shows it, or shows a
 * failure text when the bitmap is null. The positive button just finishes. The negative button
 * opens the download URL with a VIEW intent and then finishes. Back is disabled for this prompt.
 */
package com.lemon.faceu.uimodule.forceupdate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.widget.PromptFragment;

public class ForceUpdateFragment extends PromptFragment {
    String picUrl;
    String jumpUrl;

    ImageView contentImage;
    TextView failedText;

    /**
     * The post moves setBitmap onto the main thread, whatever thread delivers the bitmap. The uri
     * name passed in is not used.
     */
    ImageLoader.BitmapListener bitmapCallback = new ImageLoader.BitmapListener() {
        @Override
        public void onBitmapLoaded(final String uriName, final Bitmap loadedBitmap) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setBitmap(loadedBitmap);
                }
            });
        }
    };

    @Override
    protected int getContentLayoutRes() {
        return R2.LayoutResources.layout_update_version;
    }

    @Override
    protected void initContent(FrameLayout contentLayout) {
        setBackEnabled(false);
        contentImage = (ImageView) contentLayout.findViewById(R2.IdResources.iv_update_ver_content);
        failedText = (TextView) contentLayout.findViewById(R2.IdResources.tv_update_ver_failed);

        Bundle params = getArguments();
        if (params != null) {
            picUrl = params.getString("updateversion:picurl");
            jumpUrl = params.getString("updateversion:jumpurl");

            // Each button is added only when its label is non-empty. The negative one is drawn
            // non-bold in the app text colour.
            if (!StringUtils.isEmpty(params.getString("updateversion:caneltext"))) {
                setNegativeButton(params.getString("updateversion:caneltext"), false, getResources().getColor(R2.ColorResources.app_text));
            }

            if (!StringUtils.isEmpty(params.getString("updateversion:oktext"))) {
                setPositiveButton(params.getString("updateversion:oktext"));
            }
        }

        // The load starts only after both views are found, because the callback writes into
        // contentImage and failedText.
        ImageDownloader.getInstance().loadBitmap(picUrl, ImageOptions.getDefault(), bitmapCallback);
    }

    @Override
    protected void onPositiveClick() {
        finish();
    }

    @Override
    protected void onNegativeClick() {
        // The download URL is opened with ACTION_VIEW before this fragment finishes.
        Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl));
        startActivity(data);
        finish();
    }

    /**
     * A null bitmap hides the image but keeps its space (INVISIBLE) and reveals the failure text.
     * A real bitmap is shown in the image view.
     */
    void setBitmap(Bitmap bitmap) {
        if (null != bitmap) {
            contentImage.setImageBitmap(bitmap);
            contentImage.setVisibility(View.VISIBLE);
        } else {
            contentImage.setVisibility(View.INVISIBLE);
            failedText.setVisibility(View.VISIBLE);
        }
    }
}
