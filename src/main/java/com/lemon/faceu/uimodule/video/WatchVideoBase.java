/*
 * Shows a cover image and plays a video on a TextureView, with progress kept in playState: -1 when
 * nothing is shown or the cover failed, 0 while the cover loads or after a failed video download,
 * and 1 once playback is requested. setMediaUrls loads the cover through ImageDownloader. The play
 * button calls startPlayback, and loadVideo then gets the file from the DiskCache or from
 * DownloadManager before videoLoadCallback opens it in a fresh MediaPlayer. Playback needs both
 * the cached file and the texture's Surface, so whichever of the two arrives second starts it.
 * onStop releases the player, onResume resumes according to playState, and the retry dialogs
 * return through onFragmentResult.
 */
package com.lemon.faceu.uimodule.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.download2.DownloadManager;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.f.SilentMediaPlayer;
import com.lemon.faceu.sdk.image.DiskCache;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.FileInputStream;
import java.io.IOException;

public abstract class WatchVideoBase extends FuActivity {
    FrameLayout loadingLayout;
    /**
     * Disk cache passed to every cover load, video download and cached-file lookup; the subclass
     * constructor supplies it.
     */
    DiskCache requester;
    /**
     * A cover bitmap wider or taller than this many pixels is scaled down before it is shown.
     */
    int maxBitmapSize = 2560;
    RelativeLayout titleBackLayout;
    /**
     * Root layout size, captured once after the first layout; onPrepared uses it to compute the
     * video transform.
     */
    Point viewSize = new Point();
    FrameLayout rootLayout;
    TextureView videoTexture;
    ImageView coverImage;
    Button playButton;
    String videoUrl;
    String imageUrl;
    /**
     * Key of the file most recently passed to openVideo; a PreparedListener only starts playback
     * while its own key still matches this one.
     */
    protected String openedVideoKey;
    MediaPlayer mediaPlayer;
    Bitmap coverBitmap;
    boolean destroyed;
    /**
     * Starts at -1, so onResume does nothing until setMediaUrls or startPlayback has moved it to 0
     * or 1.
     */
    int playState = -1;
    /**
     * Set only while the texture is available; openVideo gives up while it is null.
     */
    Surface surface;
    /**
     * URL of the download in flight, so repeated loadVideo calls for the same URL don't start a
     * second download; both download callbacks clear it.
     */
    String loadingVideoUrl = null;
    public WatchVideoBase(DiskCache requester) {
        this.requester = requester;
    }

    @Override
    protected void initContent(FrameLayout superContainer, Bundle savedInstanceState) {
        rootLayout = superContainer;
        loadingLayout = (FrameLayout) rootLayout.findViewById(R2.IdResources.fl_other_container);
        titleBackLayout = (RelativeLayout) rootLayout.findViewById(R2.IdResources.rl_layout_title_back);
        videoTexture = (TextureView) rootLayout.findViewById(R2.IdResources.tv_video_texture_view);
        coverImage = (ImageView) rootLayout.findViewById(R2.IdResources.iv_cover);
        playButton = (Button) rootLayout.findViewById(R2.IdResources.btn_play);

        titleBackLayout.setOnClickListener(backClickListener);
        playButton.setOnClickListener(new PlayClickListener());
        videoTexture.setSurfaceTextureListener(surfaceTextureListener);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    protected boolean isPageDestroyed() {
        return destroyed;
    }

    protected void setMediaUrls(String imgUrl, String url) {
        // A pending cover load for a different URL is cancelled so its result can't land on the
        // new cover; a load for the same URL keeps running.
        if(!StringUtils.isEmpty(imageUrl) && !imageUrl.equals(imgUrl)) {
            ImageDownloader.getInstance().cancelLoad(imageUrl, requester, imageLoadCallback);
        }

        if(!StringUtils.isEmpty(videoUrl) && !videoUrl.equals(url)) {
            // download(url, listener) without a target is the downloader's cancel of that listener
            DownloadManager.getInstance().download(videoUrl, videoLoadCallback);
        }

        imageUrl = imgUrl;
        videoUrl = url;

        // With both URLs empty, playState goes to -1; with only a video URL, the views and
        // playState are left as they were.
        if(StringUtils.isEmpty(imageUrl) && StringUtils.isEmpty(url)) {
            playState = -1;
        }
        else if(!StringUtils.isEmpty(imageUrl)) {
            coverImage.setImageBitmap(null);
            // The tag records which URL the view is waiting for; imageLoadCallback ignores results
            // whose URL doesn't match it.
            coverImage.setTag(imgUrl);
            coverImage.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            videoTexture.setVisibility(View.GONE);

            ImageDownloader.getInstance().loadBitmap(imgUrl, null, requester, imageLoadCallback);
            // playState 0 lets onResume restart this load if the activity is stopped before it
            // finishes.
            playState = 0;
            showLoading(true);
            setStatusBarHidden();
        }
    }


    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.d("WatchVideoBaseActivity", "onSurfaceTextureAvailable");
            // Wraps the new texture in a Surface for the player. If play was already pressed
            // (playState 1) while no surface existed, the load is repeated now so the video can
            // open on this surface.
            WatchVideoBase.this.surface = new Surface(surface);
            if(1 == playState) {
                loadVideo(videoUrl, videoLoadCallback);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Clearing the reference makes any later openVideo return early until the texture is
            // available again.
            WatchVideoBase.this.surface = null;
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    protected void openVideo(String videoKey) {
        Logger.d("WatchVideoBaseActivity", "openVideo cacheKey: " + videoKey);
        if(surface == null) {
            Logger.d("WatchVideoBaseActivity", "surface is null");
            return;
        }

        // Any previous player is stopped and released before a new one is built, so only one
        // player draws to the surface.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        mediaPlayer = new SilentMediaPlayer(new SilentMediaPlayer.PlayerListener() {
            @Override
            public void onPauseRequested(boolean canceled) {
                // Pauses only when canceled is true, and shows the play button again if a video
                // URL is set.
                if(canceled) {
                    mediaPlayer.pause();
                    playButton.setVisibility(StringUtils.isEmpty(videoUrl) ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onPlayStarted() {

            }

            @Override
            public void onPlayStopped() {

            }
        });


        FileInputStream fileStream = null;
        try {
            // Set before opening, so a prepare callback from an earlier player sees a different
            // key and does nothing.
            openedVideoKey = videoKey;
            fileStream = (FileInputStream) ImageOptions.openStream(requester, videoKey, null);
            if(fileStream == null) {
                // A cache miss becomes an IOException so the catch below logs it; the new player
                // is then never prepared.
                throw new IOException("can't find video: " + videoKey);
            }

            mediaPlayer.setDataSource(fileStream.getFD());
            mediaPlayer.setSurface(surface);
            mediaPlayer.setOnPreparedListener(new PreparedListener(videoKey));
            // On API 18 and above the cover is hidden at the first rendered frame (InfoListener).
            // On 17 and below it is hidden at prepare instead.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mediaPlayer.setOnInfoListener(new InfoListener());
            }
            mediaPlayer.setOnCompletionListener(new CompletionListener());
            // Preparation runs asynchronously, and PreparedListener starts playback when it
            // finishes.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            Logger.e("WatchVideoBaseActivity", "can't find video: " + videoKey);
        }
        finally {
            // The stream is closed once the data source is set, and also when opening failed.
            StringUtils.closeQuietly(fileStream);
        }
    }

    class CompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // When the video ends, the player is released and the screen goes back to the cover
            // and play button; pressing play again goes through loadVideo, which now finds the
            // file in the cache.
            releasePlayer();
            videoTexture.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.VISIBLE);
        }
    }

    class InfoListener implements MediaPlayer.OnInfoListener {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if(3 == what) {
                //第一帧开始播放
                coverImage.setVisibility(View.GONE);
            }

            return false;
        }
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        String expectedKey;

        public PreparedListener(String videoKey) {
            expectedKey = videoKey;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores a prepare that belongs to a file that is no longer the one opened last.
            if(!expectedKey.equals(openedVideoKey)) {
                return;
            }
            showLoading(false);
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                coverImage.setVisibility(View.GONE);
            }

            // With a 1080x1920 view and a 1920x1080 video, the scale is about (3413.3, 1920). The
            // matrix then scales x by about 3.16 and y by 1 around the view centre, so the video
            // keeps its shape, fills the height and is cropped at the sides.
            PointF scale = calcVideoScale(viewSize.x, viewSize.y, mp.getVideoWidth(), mp.getVideoHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale.x / viewSize.x, scale.y / viewSize.y, viewSize.x / 2, viewSize.y / 2);

            videoTexture.setTransform(matrix);
            // Starts the player held in the field, which is the one whose key matched.
            mediaPlayer.start();
        }
    }

    ImageLoader.BitmapListener imageLoadCallback = new ImageLoader.BitmapListener() {
        @Override
        public void onBitmapLoaded(final String requestUrl, final Bitmap bitmap) {
            // A cover larger than maxBitmapSize in either dimension is reduced with
            // BitmapUtil.scaleToFit; a null bitmap from a failed load stays null.
            if(bitmap != null && (bitmap.getWidth() > maxBitmapSize || bitmap.getHeight() > maxBitmapSize)) {
                coverBitmap = BitmapUtil.scaleToFit(bitmap, maxBitmapSize);
            }
            else {
                coverBitmap = bitmap;
            }

            // View changes must run on the UI thread, and the loader may call back on another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String tag = (String) coverImage.getTag();
                    // Only the result for the URL the cover view still waits for is applied, so a
                    // late result for a replaced URL is dropped.
                    if(requestUrl.equals(tag)) {
                        showLoading(false);

                        if(bitmap == null) {
                            // 图片加载失败
                            playState = -1;
                            // playState -1 keeps onResume from retrying on its own; dialog 3 lets
                            // the user retry through onFragmentResult.
                            AlertDialogParams alertParam = new AlertDialogParams();
                            alertParam.setContent("加载图片失败,请重试！");
                            alertParam.setPositiveText(getString(R2.StringResources.str_retry));
                            alertParam.setNegativeText(getString(R2.StringResources.str_cancel));
                            startFragment(3, alertParam);
                        }
                        else {
                            // Clearing the tag makes any later result for the same URL be ignored.
                            coverImage.setTag(null);
                            coverImage.setImageBitmap(coverBitmap);
                            playButton.setVisibility(StringUtils.isEmpty(videoUrl) ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            });
        }
    };

    /**
     * Compares aspect ratios by cross-multiplying. When the view is relatively taller than the
     * video, the height is matched and the width grows past the view; otherwise the width is
     * matched. It returns target pixel sizes, not factors. For example, a 1080x1920 view and a
     * 1920x1080 video give 1920*1920 > 1080*1080, so y = 1920 and x = 1920*1920/1080 ≈ 3413.3.
     */
    PointF calcVideoScale(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        PointF scale = new PointF();
        if(viewHeight * videoWidth > videoHeight * viewWidth){
            scale.y = viewHeight;
            scale.x = 1.0f * videoWidth * viewHeight / videoHeight;
        }
        else {
            scale.x = viewWidth;
            scale.y = 1.0f * videoHeight * viewWidth / videoWidth;
        }

        return scale;
    }

    @NBSInstrumented
    class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Wraps the handler in NBSEventTraceEngine enter and exit calls so the click is
            // traced.
            NBSEventTraceEngine.onClickEventEnter(v,this);
            startPlayback();
            NBSEventTraceEngine.onClickEventExit();
        }
    }


    class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // The listener is removed on its first call, so viewSize keeps the size from the first
            // layout and doesn't follow later layout changes.
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            viewSize.x = rootLayout.getWidth();
            viewSize.y = rootLayout.getHeight();
        }
    }


    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view,this);
            onTitleBackClick();
            NBSEventTraceEngine.onClickEventExit();
        }
    };


    /**
     * Subclasses decide what a tap on the title back area does.
     */
    protected abstract void onTitleBackClick();

    void startPlayback() {
        playButton.setVisibility(View.GONE);
        showLoading(true);
        videoTexture.setVisibility(View.VISIBLE);

        loadVideo(videoUrl, videoLoadCallback);
        // Set after loadVideo, so a cached file opens at once. If the surface is missing at that
        // moment, the surface listener later sees 1 and loads again.
        playState = 1;
    }

    protected void releasePlayer() {
        // Nulling the field lets openVideo and pausePlayback tell that no player exists.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(videoTexture != null) {
            videoTexture.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        // The player is released while the activity is hidden; onResume starts it again according
        // to playState.
        releasePlayer();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(0 == playState) {
            // A cover load that was pending when the activity stopped is cancelled and started
            // again.
            ImageDownloader.getInstance().cancelLoad(imageUrl, requester, imageLoadCallback);
            ImageDownloader.getInstance().loadBitmap(imageUrl, null, requester, imageLoadCallback);
            playState = 0;
        }
        else if(1 == playState) {
            // A requested video restarts through loadVideo, because onStop released the player.
            startPlayback();
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle bundle) {
        super.onFragmentResult(requestCode, resultCode, bundle);
        // A RESULT_OK from dialog 2 retries the video download, and from dialog 3 reloads the
        // cover.
        if(2 == requestCode && Activity.RESULT_OK == resultCode) {
            startPlayback();
        }
        else if(3 == requestCode && Activity.RESULT_OK == resultCode) {
            ImageDownloader.getInstance().cancelLoad(imageUrl, requester, imageLoadCallback);
            ImageDownloader.getInstance().loadBitmap(imageUrl, null, requester, imageLoadCallback);
            playState = 0;
        }
    }

    protected void showLoading(boolean show) {
        if(show) {
            LayoutInflater inflater = LayoutInflater.from(WatchVideoBase.this);
            // Each show call inflates another copy of the loading layout into the container, and
            // hiding removes every child, so one hide clears several shows.
            inflater.inflate(R2.LayoutResources.layout_meet_loading_data, loadingLayout, true);
            loadingLayout.setVisibility(View.VISIBLE);
        }
        else {
            loadingLayout.removeAllViews();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    DownloadListener videoLoadCallback = new DownloadListener() {
        @Override
        public void onSuccess(final String url, final String cacheKey) {
            // A result for any URL other than the current videoUrl is ignored, and loadingVideoUrl
            // stays set in that case.
            if(!url.equals(videoUrl)) {
                return;
            }

            // Cleared so a later loadVideo for this URL checks the cache again and isn't skipped.
            loadingVideoUrl = null;
            Logger.d("WatchVideoBaseActivity", "video load success, url: " + url);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                    // openVideo touches views and the player, so it runs inside this UI-thread
                    // runnable.
                    openVideo(cacheKey);
                }
            });
        }

        @Override
        public void onProgress(float progress) {

        }

        @Override
        public void onFailure(final String url) {
            // Failure is not checked against videoUrl, so any failed download clears the in-flight
            // marker and shows the retry dialog.
            loadingVideoUrl = null;
            Logger.i("WatchVideoBaseActivity", "load video failed, " + url);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                    playButton.setVisibility(View.VISIBLE);
                    // playState 0 makes onResume reload the cover and not retry the video; dialog
                    // 2 offers the video retry.
                    playState = 0;
                    AlertDialogParams alertParam = new AlertDialogParams();
                    alertParam.setContent("下载视频失败,请重试！");
                    alertParam.setPositiveText(getString(R2.StringResources.str_retry));
                    alertParam.setNegativeText(getString(R2.StringResources.str_cancel));
                    startFragment(2, alertParam);
                }
            });
        }
    };


    void loadVideo(String url, DownloadListener callback) {
        // The cache key is the hashed URL, which is also the key later given to openVideo. If the
        // file is missing, a download starts unless this URL is already in flight; if it is
        // cached, onSuccess is called directly on the calling thread.
        if(ImageOptions.openStream(requester, FileUtil.hashFileName(url), null) == null) {
            if(!url.equals(loadingVideoUrl)) {
                DownloadManager.getInstance().download(url, requester, callback);
                loadingVideoUrl = url;
            }
        }
        else {
            callback.onSuccess(url, FileUtil.hashFileName(url));
        }
    }

    /**
     * Pauses but keeps the player, and hides the video, cover and play button together, whereas
     * completion brings the cover and play button back.
     */
    protected void pausePlayback() {
        if(mediaPlayer != null) {
            mediaPlayer.pause();
        }

        videoTexture.setVisibility(View.GONE);
        coverImage.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
    }

    /**
     * Null until a cover loads or after a failed load; a large cover is returned in its
     * scaled-down form.
     */
    protected Bitmap getCoverBitmap() {
        return coverBitmap;
    }
}
