package com.lemon.faceu.common.ffmpeg;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.lemon.faceu.common.FaceuResources;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.openglfilter.common.FilterEnvironment;
import com.lemon.faceu.openglfilter.compose.MediaSource;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;

@NBSInstrumented
final public class FfmpegComposer implements MediaSource{

	/**
	 * If this is null when the task is submitted, no completion callback is passed to
	 * FfmpegHelper.
	 */
	Listener callback = null;
    String videoPath;
    String outputPath;

    Bitmap overlayBitmap;
    String taskId;
    String mixAudioPath;
    boolean keepAudio;
	boolean useAutoBitrate;

    String watermark;
    /**
     * Passed to BitmapUtil.overlayAtCorner together with the watermark.
     */
    int overlayAlpha;
    /**
     * Passed through to FfmpegHelper.compose; it stays 0 when the shorter constructor is used.
     */
    int orientation;

	Thread composeThread;

    public FfmpegComposer(String videoPath, String outputPath, Bitmap overlayBitmap, String mixAudioPath, boolean keepAudio,
                          boolean useAutoBitrate, String watermark, int overlayAlpha) {
        this.videoPath = videoPath;
        this.outputPath = outputPath;
        this.overlayBitmap = overlayBitmap;
        this.mixAudioPath = mixAudioPath;
        this.keepAudio = keepAudio;
		this.useAutoBitrate = useAutoBitrate;
        this.watermark = watermark;
        this.overlayAlpha = overlayAlpha;
    }

    public FfmpegComposer(String videoPath, String outputPath, Bitmap overlayBitmap, String mixAudioPath, boolean keepAudio,
                          boolean useAutoBitrate, String watermark, int overlayAlpha, int orientation) {
        this(videoPath, outputPath, overlayBitmap, mixAudioPath, keepAudio, useAutoBitrate, watermark, overlayAlpha);
        this.orientation = orientation;
    }

	@Override
	public synchronized void start() {
        // The thread body runs under this object's monitor. A stop() from another thread waits
        // until setup and the compose call return, then cancels the task by id, even while the
        // thread is still ending.
        stop();
		composeThread = new Thread("FFmpegVideoEffectComposer_BitmapIOThread") {
			@Override
			public void run() {
				synchronized (FfmpegComposer.this) {
					// An asset is copied to a fixed temp file in the cache directory, replacing
					// any earlier copy, because compose is given a file path. If the copy fails,
					// the mix path becomes empty.
					if (mixAudioPath != null && mixAudioPath.startsWith("assets://")) {
						File tmpAudioFile = new File(PathConfig.volatileCachePath+"/tmpAudio.mp3");

						if (tmpAudioFile.exists()) tmpAudioFile.delete();

						String assetPath = mixAudioPath.substring("assets://".length());
						if (FileUtil.copyAsset(AppContext.getInstance().getContext(), assetPath, tmpAudioFile.getAbsolutePath())) {
							mixAudioPath = tmpAudioFile.getAbsolutePath();
						} else {
							Logger.e("FFmpegVideoEffectComposer", "copy mix audio to sdcard failed %s %s", mixAudioPath, tmpAudioFile.getAbsolutePath());
							mixAudioPath = "";
						}
					}

                    int[] videoSize = new int[2];
                    long[] bitRate = new long[1];
                    probeVideoInfo(videoSize, bitRate);

                    // The overlay is sized from the probe, so it can only be built after
                    // probeVideoInfo fills both arrays.
                    Bitmap overlay = createOverlayBitmap(videoSize[0], videoSize[1]);
					File bitmapFile = FileUtil.createUniqueFile(PathConfig.volatileCachePath, ".png");
					boolean success = BitmapUtil.saveAsFormatFile(overlay, bitmapFile, Bitmap.CompressFormat.PNG);
					if (success) {
                        startCompose(bitmapFile.getAbsolutePath(), bitRate[0]);
						// If stop ran before this thread took the monitor, its interrupt is still
						// pending here, and the newly submitted task is cancelled by its new id.
						if (isInterrupted()) {
							FfmpegHelper.getInstance().cancelTask(taskId);
						}
					} else {
						Logger.e("FFmpegVideoEffectComposer", "save bitmap to file error");
					}
				}
			}
		};
        
        composeThread.setPriority(Thread.MAX_PRIORITY);
		composeThread.start();
	}
	
	@Override
	public void setListener(Listener listener) {
		this.callback = listener;
	}
	
	@Override
	public synchronized void stop() {
		if (composeThread != null) {
            if (composeThread.isAlive()) {
                composeThread.interrupt();
            }
            // taskId holds the most recently submitted task, or null if none has been submitted
            // yet.
            FfmpegHelper.getInstance().cancelTask(taskId);
		}
	}

	private void startCompose(String bitmapPath, long bitRate) {
        FfmpegHelper ffmegHelper = FfmpegHelper.getInstance();
        FfmpegHelper.FfmpegCallback callback = null;
        // Without a listener, compose gets a null callback. On failure, onError receives
        // outputPath.
        if (FfmpegComposer.this.callback != null) {
            callback = new FfmpegHelper.FfmpegCallback() {
                @Override
                public void onFailed() {
                    FfmpegComposer.this.callback.onError(outputPath);
                }

                @Override
                public void onSuccess() {
                    FfmpegComposer.this.callback.onFinished();
                }
            };
        }

        // The returned id is stored for stop and for the interrupt check in the compose thread.
        taskId = ffmegHelper.compose(videoPath, orientation, bitmapPath,
                mixAudioPath, keepAudio, outputPath, bitRate, callback);
    }

    private Bitmap createOverlayBitmap(int videoWidth, int videoHeight) {
        Bitmap overlay;

        // the overlay must match the probed video size
        if (overlayBitmap == null) {
            overlay = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        } else if (overlayBitmap.getWidth() != videoWidth || overlayBitmap.getHeight() != videoHeight) {
            overlay = Bitmap.createScaledBitmap(overlayBitmap, videoWidth, videoHeight, true);
        } else {
            overlay= overlayBitmap;
        }

        Bitmap watermarkBitmap;
        // "default" uses the bundled watermark drawable; null, empty or "empty" means no
        // watermark; any other value is loaded as an image source through BitmapLoader.
        if ("default".equals(watermark)) {
            watermarkBitmap = NBSBitmapFactoryInstrumentation.decodeResource(FilterEnvironment.getContext().getResources(), FaceuResources.DrawableIds.water_mark);
        } else if (watermark == null || watermark.isEmpty() || "empty".equals(watermark)) {
            watermarkBitmap = null;
        } else {
            watermarkBitmap = BitmapLoader.loadFromStream(ImageOptions.getDefault(), watermark);
        }

        // Only a watermark that was obtained is drawn, at a corner, with overlayAlpha.
        if (watermarkBitmap != null) {
            overlay = BitmapUtil.overlayAtCorner(overlay, watermarkBitmap, overlayAlpha);
        }

        return overlay;
    }

    private void probeVideoInfo(int[] videoSize, long[] bitRate) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // The device flag picks the parse fallbacks: 480x864 when the check fails, otherwise
            // 720x1280.
            boolean lowDevice = !CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext());
            int videoWidth = StringUtils.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), lowDevice ? 480 : 720);
            int videoHeight = StringUtils.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), lowDevice ? 864 : 1280);

            long videoBitRate;
            // Auto mode copies the source bit rate, with a fallback of 5 MiB (5,242,880).
            // Otherwise a fixed 1 MiB (1,048,576) is used.
            if (useAutoBitrate) {
                videoBitRate = StringUtils.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE), 5*1024*1024);
            } else {
                videoBitRate = 1*1024*1024;
            }

            videoSize[0] = videoWidth;
            videoSize[1] = videoHeight;
            bitRate[0] = videoBitRate;
            Logger.i("FFmpegVideoEffectComposer", "compose mask videoWidth %d videoHeight %d bitRate %d", videoWidth, videoHeight, videoBitRate);
        } catch (Exception ex) {
            // Any probe failure still fills both arrays, with the device-dependent size and
            // 5,242,880, so the caller always has a size for the overlay.
            Logger.e("FFmpegVideoEffectComposer", "compose mask error ", ex);
            boolean lowDevice = !CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext());
            videoSize[0] = lowDevice ? 480 : 720;
            videoSize[1] = lowDevice ? 864 : 1280;
            bitRate[0] = 5*1024*1024;
        }
    }
}
