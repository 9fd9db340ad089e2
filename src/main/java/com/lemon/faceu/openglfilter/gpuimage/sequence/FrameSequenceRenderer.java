/*
 * Draws an animated sticker as one textured quad that is anchored to face landmarks and turned
 * with the head pose. On each draw call, the configured trigger decides whether the sequence
 * plays. A frame index is then taken from the elapsed wall-clock time or from a fixed time, that
 * frame's bitmap is uploaded into one reused GL texture, and the quad's vertices and model matrix
 * are rebuilt. Frames come from a merged resource pair when one is found under the resource path,
 * and otherwise from numbered PNG files, while a single-thread executor prefetches the next frame.
 * An optional audio player starts and stops with the sequence, and destroy releases the texture,
 * executor, cached bitmaps and player.
 */
package com.lemon.faceu.openglfilter.gpuimage.sequence;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Pair;

import com.lemon.faceu.openglfilter.util.BitmapLoader;
import com.lemon.faceu.openglfilter.util.GeometryUtil;
import com.lemon.faceu.openglfilter.util.UriPlayer;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.gpuimage.resource.MergeResReader;
import com.lemon.faceu.openglfilter.gpuimage.resource.MergeResUtils;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.sdk.utils.ValueHolders;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class FrameSequenceRenderer {
    private static final String TAG = FrameSequenceRenderer.class.getSimpleName();

    private PointFilter config = null;
    /**
     * -1 means no texture is uploaded; draw skips rendering and updateFrame allocates a new
     * texture while it holds -1.
     */
    private int textureId = -1;
    private int positionAttr = -1;
    private int texCoordAttr = -1;
    private int textureUniform = -1;
    private int mvpUniform = -1;
    /**
     * Size of the sticker coordinate space; updateTransform subtracts half of each value to move
     * landmark positions from a top-left origin to a centred one.
     */
    private float stickerWidth = 1.0f;
    private float stickerHeight = 1.0f;
    /**
     * Landmark positions and sizes are divided by scale first and multiplied by alignScale
     * afterwards.
     */
    private float scale = 1.0f;
    private float depth = 1.0f;
    private float alignScale = 1.0f;


    private String resourcePath = null;
    private MergeResReader mergeResReader = null;
    /**
     * Size of the last uploaded bitmap; a frame of another size forces a fresh texture instead of
     * reuse of the old storage.
     */
    private ValueHolders.Size frameSize = new ValueHolders.Size(0, 0);
    /**
     * Passed to the merged-resource reader and to BitmapLoader from both the render thread and the
     * prefetch thread; destroy recycles every bitmap held here.
     */
    private Map<ValueHolders.Size, Bitmap> bitmapCache = new HashMap<>();
    private UriPlayer player = null;

    private float vertexCoords[];
    private FloatBuffer vertexBuffer;
    private float texCoords[];
    private FloatBuffer texCoordBuffer;
    private float[] modelMatrix;
    private float[] mvpMatrix;
    /**
     * -1 until the first played frame; in wall-clock mode the frame index is measured from this
     * moment.
     */
    private long startTime = -1;
    // 1 while the sequence is playing, 0 otherwise
    private int playState = 0;
    private boolean paused = false;

    // 1001: frame index follows the wall clock; any other mode uses fixedTime
    private int timeMode = 1001;
    /**
     * Read in the same unit as frameDuration: with fixedTime 250 and frameDuration 40 the index is
     * 6.
     */
    private int fixedTime = -1;
    /**
     * Index of the frame now in the texture, or -1 when there is none; a new bitmap is loaded only
     * when the computed index differs from it.
     */
    private int currentFrame = -1;

    public FrameSequenceRenderer(PointFilter config, String resPath) {
        this.config = config;
        resourcePath = resPath;
        // The first seven characters are dropped whatever they are, so resPath must be at least
        // that long; the rest is the directory searched for merged resource files.
        String path = resourcePath.substring("file://".length());
        Pair<String, String> pair = MergeResUtils.findMergeResFiles(path);
        if (pair != null) {
            mergeResReader = new MergeResReader(path + "/" + pair.first, path + "/" + pair.second);
            try {
                // If init fails the reader is discarded, and each frame is then loaded from its
                // own PNG file.
                mergeResReader.init();
            } catch (IOException e) {
                Logger.e(TAG, "init merge res reader failed", e);
                mergeResReader = null;
            }
        }
        if (!StringUtils.isEmpty(this.config.audioName) && this.resourcePath.startsWith("file://")) {
            Uri uri = Uri.parse(this.resourcePath.substring("file://".length()) + "/" + this.config.audioName);
            player = new UriPlayer(uri, this.config.looping);
        }
        vertexCoords = new float[12];
        // Holds four vertices of x, y and z; it is direct and in native order because
        // glVertexAttribPointer reads the client buffer as it is.
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer).position(0);

        // Matches the vertex order set in updateTransform: the two lower-y corners take v = 1 and
        // the two upper corners take v = 0, so the bitmap's top row is drawn at the top of the
        // quad when y grows upward.
        texCoords = new float[]{
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };
        texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(texCoords);
        ((Buffer) texCoordBuffer).position(0);

        modelMatrix = new float[16];
        mvpMatrix = new float[16];

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);

        // With one thread, at most one prefetch runs at a time.
        mExecutor = Executors.newSingleThreadExecutor();
        // This loader is reused for every prefetch, and its index is changed before each submit.
        frameLoader = new FrameLoader(this, 0);
    }

    /**
     * The shader handles must be set before the first draw, because they stay -1 until then.
     */
    public void setLocations(int positionAttr, int texCoordAttr, int textureUniform, int mvpUniform) {
        this.positionAttr = positionAttr;
        this.texCoordAttr = texCoordAttr;
        this.textureUniform = textureUniform;
        this.mvpUniform = mvpUniform;
    }

    public void setParams(float sw, float sh, float scale, float depth, float alignScale) {
        stickerWidth = sw;
        stickerHeight = sh;
        this.scale = scale;
        this.depth = depth;
        this.alignScale = alignScale;
    }

    /**
     * The next played draw starts from frame 0 and reloads it; the audio is paused here, not
     * stopped.
     */
    public void restart() {
        startTime = -1;
        currentFrame = -1;
        pausePlayer();
    }

    /**
     * When updateFrame leaves no texture, nothing is drawn and no GL state is changed; otherwise
     * the caller's projection is combined with the model matrix on every call, and the texture is
     * unbound afterwards.
     */
    public void draw(FaceData faceData, FaceModel faceModel, float[] projMatrix) {
        updateState(faceData);
        updateFrame();
        if (textureId != -1) {
            updateTransform(faceModel);
            GLES20.glVertexAttribPointer(positionAttr, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glVertexAttribPointer(texCoordAttr, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
            Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureUniform, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    private void updateState(FaceData faceData) {
        boolean meetTrigger = false;
        // trigger type 2 always fires; the others depend on the detected face state
        if (config.triggerType == 2
                || (config.triggerType == 17 && faceData.hasTrigger17())
                || (config.triggerType == 0 && faceData.hasTrigger0())
                || (config.triggerType == 3 && faceData.hasTrigger3())
                || (config.triggerType == 10 && faceData.hasTrigger10())
                || (config.triggerType == 14 && faceData.hasTrigger14())
                || (config.triggerType == 13 && faceData.hasTrigger13())
                || (config.triggerType == 15 && faceData.hasTrigger15())
                || (config.triggerType == 11 && faceData.hasTrigger11())
                || (config.triggerType == 12 && faceData.hasTrigger12())
                || (config.triggerType == 5 && faceData.hasTrigger17())) {
            meetTrigger = true;
        }

        // Trigger met: play. Trigger not met without keepPlaying: stop, and clear startTime so the
        // next play starts at frame 0. Trigger not met with keepPlaying: keep playing if already
        // playing, otherwise stay stopped.
        if (!meetTrigger && !config.keepPlaying) {
            playState = 0;
            stop();
            startTime = -1;
        } else if (!meetTrigger && playState == 1) {
            playState = 1;
            start();
        } else if (meetTrigger){
            playState = 1;
            start();
        } else {
            playState = 0;
            stop();
        }
    }

    /**
     * Audio is held back while rendering is disabled, but stop still reaches the player.
     */
    private void start() {
        if (player != null && !renderDisabled) {
            player.start();
        }
    }

    private void stop() {
        if (player != null) {
            player.stop();
        }
    }

    private void reset() {
        if (player != null) {
            player.reset();
        }
    }

    private boolean renderDisabled = false;
    public void setRenderDisabled(boolean disabled) {
        renderDisabled = disabled;
    }

    /**
     * When not playing, the texture is released so that a later play uploads frame data again.
     * Example: frameDuration 40 and 130 ms since startTime give index 3.
     */
    private void updateFrame() {
        if (playState != 1) {
            GlUtils.deleteTexture(textureId);
            textureId = -1;
            currentFrame = -1;
            return;
        }
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }
        int index = 0;
        // While paused the index stays 0, so the first frame is shown instead of the current one
        // being held.
        if (!paused) {
            if (timeMode == 1001) {
                index = (int) ((System.currentTimeMillis() - startTime) / config.frameDuration);
            } else {
                index = fixedTime / config.frameDuration;
            }
        }
        // Without looping, reaching the end clears playState, and updateState restarts from frame
        // 0 on the next draw if the trigger still holds. With looping and frameCount 10,
        // wall-clock mode resets the clock to frame 0, while fixed-time mode takes the remainder,
        // so fixedTime 520 at duration 40 gives 13 % 10 = 3.
        if (index >= config.frameCount) {
            if (!config.looping) {
                startTime = -1;
                currentFrame = -1;
                GlUtils.deleteTexture(textureId);
                textureId = -1;
                playState = 0;
                return;
            } else {
                if (timeMode == 1001) {
                    startTime = System.currentTimeMillis();
                    index = 0;
                } else {
                    index = index % config.frameCount;
                }
            }
        }
        // A clock reading earlier than startTime gives a negative index, which is clamped to frame
        // 0.
        if (index < 0) {
            Logger.e(TAG, "currentTimeMills: %d, mStartTimes: %d", System.currentTimeMillis(), startTime);
            index = 0;
        }
        if (currentFrame != index) {
            // The audio is rewound only when the sequence comes back to frame 0 and the config
            // asks for it.
            if (index == 0 && config.resetPlayerOnFirstFrame) {
                reset();
            }
            // use the frame prefetched in the background, or load it now
            Bitmap bitmap = null;
            // The prefetched result is used only when it was requested for this exact index; get
            // blocks until it is ready.
            if (pendingFrame != null && frameLoader.index == index) {
                try {
                    bitmap = pendingFrame.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Any outstanding prefetch is waited for before this thread loads the frame,
                    // so the two loads never run at the same time.
                    if (pendingFrame != null) {
                        pendingFrame.get();
                    }
                    bitmap = new FrameLoader(this, index).loadFrame();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A new size deletes the texture so that loadBitmapTexture allocates storage of the
            // right dimensions.
            if (bitmap != null && (bitmap.getWidth() != frameSize.width
                    || bitmap.getHeight() != frameSize.height)) {
                GlUtils.deleteTexture(textureId);
                textureId = -1;
                frameSize.width = bitmap.getWidth();
                frameSize.height = bitmap.getHeight();
            }
            if (bitmap != null) {
                textureId = GlUtils.loadBitmapTexture(bitmap, textureId, false);
                currentFrame = index;
            } else {
                GlUtils.deleteTexture(textureId);
                textureId = -1;
                currentFrame = -1;
            }
            // prefetch the next frame
            if (mExecutor != null && frameLoader != null) {
                // The next index wraps modulo frameCount, so after the last frame the prefetch
                // asks for frame 0 even when looping is off.
                frameLoader.setIndex((index + 1) % config.frameCount);
                pendingFrame = mExecutor.submit(frameLoader);
            }
        }
    }

    /**
     * Width scales with the landmark distance: distance 200, scaleWidth 100 and width 300 give
     * renderWidth 600, and height 150 keeps the aspect ratio at 300. The trans values turn the
     * offset from the alignment point to the sticker centre into render units: width 300 and
     * alignX 100 give 50, then 50 / 300 * 600 = 100.
     */
    private void updateTransform(FaceModel faceModel) {
        PointF[] landmarks = faceModel.getLandmarks();
        float renderWidth = (float) GeometryUtil.distance(landmarks[config.scaleStartIndex], landmarks[config.scaleEndIndex]) / config.scaleWidth * config.width;
        float renderHeight = config.height * renderWidth / config.width;
        float posX = 0.0f, posY = 0.0f;
        for (int i = 0; i < config.alignIndices.length; i ++) {
            posX += landmarks[config.alignIndices[i]].x;
            posY += landmarks[config.alignIndices[i]].y;
        }
        // The anchor is the mean of the alignment landmarks, so alignIndices needs at least one
        // entry.
        posX /= config.alignIndices.length;
        posY /= config.alignIndices.length;
        float transX = config.width / 2.0f - config.alignX;
        float transY = config.height / 2.0f - config.alignY;
        transX = transX / config.width * renderWidth;
        transY = transY / config.height * renderHeight;
        posX /= scale;
        posY /= scale;
        renderWidth /= scale;
        renderHeight /= scale;
        transX /= scale;
        transY /= scale;
        posX = posX + transX - stickerWidth * 0.5f;
        // Y is flipped: landmark y grows downward from the top, while the output y grows upward
        // from the centre.
        posY = stickerHeight * 0.5f - (posY + transY);
        // tmpX and tmpY are the anchor point itself, without the centre offset, in final
        // coordinates; they become the pivot of the head rotation.
        float tmpX = (posX - transX) * alignScale;
        float tmpY = (posY + transY) * alignScale;
        posX *= alignScale;
        posY *= alignScale;
        renderWidth *= alignScale;
        renderHeight *= alignScale;

        // The corners are written as bottom-left, bottom-right, top-left, top-right for the
        // triangle strip, all at z = depth.
        vertexCoords[0] = vertexCoords[6] = posX - renderWidth / 2;
        vertexCoords[3] = vertexCoords[9] = posX + renderWidth / 2;
        vertexCoords[1] = vertexCoords[4] = posY - renderHeight / 2;
        vertexCoords[7] = vertexCoords[10] = posY + renderHeight / 2;
        vertexCoords[2] = vertexCoords[5] = vertexCoords[8] = vertexCoords[11] = depth;

        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(vertexCoords);
        ((Buffer) vertexBuffer).position(0);

        // rotate around the anchor point with the head pose
        Matrix.setIdentityM(modelMatrix, 0);
        // Translating to the pivot, rotating, then translating back turns the quad around the
        // anchor and not around the origin.
        Matrix.translateM(modelMatrix, 0, tmpX, tmpY, depth);
        float yaw = faceModel.getYaw();
        float pitch = faceModel.getPitch();
        // Pitch is capped at 3 degrees; when |yaw| exceeds 12, a third of the capped excess is
        // added back. Example: pitch 9 and yaw 20 give 3 + 6 / 3 = 5, and pitch values below 3
        // pass through unchanged.
        final float PITCH_MAX = 3f;
        if (PITCH_MAX < pitch) {
            pitch = PITCH_MAX;
        }
        float realPitch;
        if (12.0f < yaw || -12.0f > yaw) {
            realPitch = pitch + (faceModel.getPitch() - pitch) / 3;
        } else {
            realPitch = pitch;
        }
        Matrix.rotateM(modelMatrix, 0, faceModel.getRoll(), 0, 0, 1);
        Matrix.rotateM(modelMatrix, 0, -yaw, 0, 1, 0);
        Matrix.rotateM(modelMatrix, 0, realPitch, 1, 0, 0);
        Matrix.translateM(modelMatrix, 0, -tmpX, -tmpY, -depth);
    }

    /**
     * Future of the latest prefetch; it is null before the first one and after destroy.
     */
    Future<Bitmap> pendingFrame = null;
    FrameLoader frameLoader = null;
    /**
     * The weak reference keeps a queued loader from holding the renderer alive; once the renderer
     * is collected, loading returns null.
     */
    public static class FrameLoader implements Callable {
        WeakReference<FrameSequenceRenderer> owner;
        int index;

        @Override
        public Object call() throws Exception {
            return loadFrame();
        }

        FrameLoader(FrameSequenceRenderer owner, int index) {
            this.owner = new WeakReference<>(owner);
            this.index = index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public Bitmap loadFrame() throws Exception {
            Bitmap bitmap = null;
            FrameSequenceRenderer renderer = owner.get();
            if (renderer != null) {
                String fileName;
                if (renderer.mergeResReader != null) {
                    bitmap = renderer.mergeResReader.readFrame(index, renderer.bitmapCache);
                } else {
                    bitmap = null;
                }
                // fall back to a single image file per frame
                if (bitmap == null) {
                    fileName = String.format(renderer.config.name + "_%03d.png", index);
                    if (renderer.resourcePath.startsWith("file://")) {
                        bitmap = BitmapLoader.loadBitmap(renderer.resourcePath.substring("file://".length()) + "/" + fileName, renderer.bitmapCache);
                    }
                }
            }
            return bitmap;
        }
    }

    ExecutorService mExecutor = null;

    /**
     * The executor is stopped and drained before the cached bitmaps are recycled, so a prefetch
     * does not read a bitmap that has already been freed.
     */
    public void destroy() {
        if (textureId != -1) {
            GlUtils.deleteTexture(textureId);
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            try {
                // Waits for a running prefetch before its bitmaps are recycled below. A prefetch
                // still queued is dropped by shutdownNow and never completes, so its future is
                // not waited on.
                mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mExecutor = null;
            pendingFrame = null;
        }
        // Each cached bitmap is recycled while its own lock is held, and one that is already
        // recycled is skipped.
        if (bitmapCache != null && bitmapCache.size() > 0) {
            for (Map.Entry<ValueHolders.Size, Bitmap> entry : bitmapCache.entrySet()) {
                Bitmap bitmap = entry.getValue();
                if (bitmap != null) {
                    synchronized (bitmap) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }
            bitmapCache.clear();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        ((Buffer) vertexBuffer).clear();
        ((Buffer) texCoordBuffer).clear();
    }

    public PointFilter getConfig() {
        return config;
    }

    /**
     * Affects frame selection only; the audio is paused separately through pausePlayer.
     */
    public void pause() { paused = true; }

    public void resume() { paused = false; }

    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    public void resumePlayer() {
        if (player != null) {
            player.resume();
        }
    }

    public void stopPlayback() {
        stop();
    }

    /**
     * Any value other than 1001 makes updateFrame compute the index from fixedTime.
     */
    public void setTimeMode(int mode) {
        timeMode = mode;
    }

    public void setFixedTime(int time) {
        fixedTime = time;
    }
}
