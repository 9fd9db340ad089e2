/*
 * Draws the input, then loads the PNG of the current sequence frame, uploads it as a texture and
 * draws it over the whole output with alpha blending. frameAt derives the index from wall-clock
 * time since the trigger began to hold, and startTime is cleared when the trigger drops or on
 * release. One frame texture is kept and replaced only when the index changes; bitmapCache goes to
 * the loader, and its bitmaps are recycled in onDestroy.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.openglfilter.util.BitmapLoader;
import com.lemon.faceu.sdk.utils.ValueHolders;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Draws the input, then the current frame of its sequence over the whole output, blended. The
 * sequence plays from its first frame when the trigger starts to hold (trigger 2 always holds)
 * and stops when it goes, or at its end unless it loops.
 */
public class FullScreenFilterImpl extends GPUImageBaseFilter {
    final String folder;
    final String name;
    final int frameCount;
    final int frameDuration;
    final boolean looping;
    final int triggerType;

    // bitmaps are uploaded top row first
    static final FloatBuffer FRAME_COORDS = ByteBuffer.allocateDirect(TextureCoordUtil.TEXTURE_NORMAL.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(TextureCoordUtil.TEXTURE_NORMAL);

    /**
     * Handed to BitmapLoader on every frame load and emptied only in onDestroy.
     */
    final Map<ValueHolders.Size, Bitmap> bitmapCache = new HashMap<>();
    /**
     * -1 means no texture has been uploaded yet.
     */
    int frameTexture = -1;
    /**
     * Index of the frame now held in frameTexture; -1 forces an upload on the next shown frame.
     */
    int currentFrame = -1;
    /**
     * Time the current showing began; -1 while the trigger does not hold.
     */
    long startTime = -1;

    public FullScreenFilterImpl(String folder, FullScreenFilter config) {
        this(folder, config.name, config.frameCount, config.frameDuration, config.looping, config.triggerType);
    }

    protected FullScreenFilterImpl(String folder, String name, int frameCount, int frameDuration,
                                   boolean looping, int triggerType) {
        // The prefix is stripped so the folder works as a plain file path in the frame path
        // format.
        this.folder = folder.startsWith("file://") ? folder.substring("file://".length()) : folder;
        this.name = name;
        this.frameCount = frameCount;
        // Clamped to at least 1 so the division in frameAt cannot be by zero.
        this.frameDuration = Math.max(1, frameDuration);
        this.looping = looping;
        this.triggerType = triggerType;
    }

    boolean triggerHolds() {
        switch (triggerType) {
            // Type 2 holds on every frame, so its sequence starts on the first draw. Any type not
            // listed falls to default and never shows.
            case 2:
                return true;
            case 0:
                return faceData.hasTrigger0();
            case 17:
                return faceData.hasTrigger17();
            case 3:
                return faceData.hasTrigger3();
            case 5:
                return faceData.hasTrigger5();
            default:
                return false;
        }
    }

    /**
     * The frame to show at time now, or -1 for none.
     */
    int frameAt(long now) {
        // Clearing startTime here makes the sequence start again from frame 0 each time the
        // trigger returns.
        if (!triggerHolds() || frameCount <= 0) {
            startTime = -1;
            return -1;
        }
        if (startTime == -1) {
            startTime = now;
        }
        // With frameDuration 40, a frame at 100 ms gives index 2. With frameCount 10, a frame at
        // 420 ms gives 10: a looping sequence wraps to 0, otherwise -1 is returned and nothing
        // draws until the trigger drops and holds again.
        int index = (int) ((now - startTime) / frameDuration);
        if (index >= frameCount) {
            if (!looping) {
                return -1;
            }
            index %= frameCount;
        }
        return index;
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.draw(textureId, cubeBuffer, textureBuffer);
        int index = frameAt(System.currentTimeMillis());
        if (index == -1) {
            return;
        }
        // Decoding and upload happen only when the frame changes; otherwise the held texture is
        // drawn again.
        if (index != currentFrame) {
            Bitmap bitmap = BitmapLoader.loadBitmap(
                    String.format(Locale.US, "%s/%s_%03d.png", folder, name, index), bitmapCache);
            // A frame that fails to load is skipped and currentFrame stays unchanged, so the load
            // is tried again on the next draw.
            if (bitmap == null) {
                return;
            }
            // The old texture is deleted before its replacement, so only one frame texture exists
            // at a time.
            if (frameTexture != -1) {
                GlUtils.deleteTexture(frameTexture);
            }
            frameTexture = GlUtils.loadBitmapTexture(bitmap, -1, false);
            currentFrame = index;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // FRAME_COORDS replaces the caller's texture coordinates because bitmaps are uploaded top
        // row first.
        super.draw(frameTexture, cubeBuffer, FRAME_COORDS);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onRelease() {
        // Only the clock is reset, so the next showing starts at frame 0; the texture and cache
        // are kept for reuse.
        startTime = -1;
    }

    @Override
    public void onDestroy() {
        GlUtils.deleteTexture(frameTexture);
        frameTexture = -1;
        currentFrame = -1;
        // Each cached bitmap is recycled and the map is cleared, so none is handed out again.
        for (Bitmap bitmap : bitmapCache.values()) {
            bitmap.recycle();
        }
        bitmapCache.clear();
        super.onDestroy();
    }
}
