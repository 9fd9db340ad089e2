package com.lemon.faceu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.common.ffmpeg.FfmpegComposer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.voipfilter.WatermarkFilter;
import com.lemon.faceu.openglfilter.compose.GlComposer;
import com.lemon.faceu.openglfilter.compose.MediaSource;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.share.IntentUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

/**
 * The share screen for a finished video. The share entry hands it the video and the key of the
 * shot's bitmap in the app's bitmap cache; share type 6 ("more") passes the video on to the
 * system's share chooser. Without a share_video_path the video shared is composed first from the
 * clip, the decorations' bitmap, the mixed-in song and the watermark, as the decorate page saves
 * it. Result 1 tells the entry that sharing is done.
 */
public class ShareActivity extends FuActivity {
    static final int SHARE_TYPE_MORE = 6;

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        final Bundle extras = getIntent().getExtras();
        // Nothing to share: closes without setting a result.
        if (null == extras) {
            finish();
            return;
        }

        String sharePath = extras.getString("share_video_path");
        if (StringUtils.isEmpty(sharePath)) {
            // A fresh unique .mp4 in the share directory. Both the success and the error path end
            // in share(), so the path is fixed before composing starts.
            final String composedPath = FileUtil.createUniqueFile(PathConfig.SHARE_IMAGE_DIR, ".mp4").getAbsolutePath();
            String videoPath = extras.getString("video_path");
            Bitmap bitmap = (Bitmap) AppContext.getInstance().getBitmapCache().get(extras.getInt("bitmap_key"));
            // "is_silent" true drops the clip's own sound; the mixed-in song is passed either way.
            boolean keepAudio = !extras.getBoolean("is_silent");
            int phoneDirection = extras.getInt("phoneDirection");
            // A missing "is_need_water_mark" counts as true. Account setting 80 then names the
            // watermark, with "default" when unset; "empty" means no watermark.
            String filterKey = extras.getBoolean("is_need_water_mark", true)
                    ? AppContext.getInstance().getAccount().getSettings().getString(80, "default") : "empty";
            // the device config picks ffmpeg or GL composition, as for the decorate page's save
            MediaSource composer = ServerDeviceInfo.recordInfo.useFFmpegComposer
                    ? new FfmpegComposer(videoPath, composedPath, bitmap, extras.getString("mix_audio"), keepAudio, true, filterKey, phoneDirection, extras.getInt("phoneOrigDegress"))
                    : new GlComposer(videoPath, bitmap, extras.getString("mix_audio"), composedPath, keepAudio, true, new WatermarkFilter(filterKey, phoneDirection), extras.getInt("phoneOrigDegress"));
            composer.setListener(new MediaSource.Listener() {
                @Override
                public void onFinished() {
                    share(extras, composedPath);
                }

                @Override
                public void onError(String message) {
                    // On error the chooser is skipped, but the cache is still cleared and result 1
                    // still returned.
                    share(extras, null);
                }
            });
            composer.start();
        } else {
            share(extras, sharePath);
        }
    }

    /** Hands the video on (none when it could not be composed) and answers done. */
    void share(final Bundle extras, final String sharePath) {
        // The composer's listener may be called off the UI thread, so startActivity and finish are
        // moved onto it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing share_type reads as -1, so no chooser opens.
                if (null != sharePath && SHARE_TYPE_MORE == extras.getInt("share_type", -1)) {
                    Intent shareIntent = IntentUtils.createFileShareIntent(getString(R.string.str_share), "video/*", "", sharePath);
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }

                // Freed on every path that ends the screen, and only after composing has finished
                // or failed.
                AppContext.getInstance().getBitmapCache().clear(extras.getInt("bitmap_key"));
                // Result 1 even when nothing was shared.
                setResult(1);
                finish();
            }
        });
    }
}
