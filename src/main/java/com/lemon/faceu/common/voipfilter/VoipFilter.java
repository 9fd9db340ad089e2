/*
 * Draws a multi-party video layout in one GL pass, where each uid has a RenderInfo that holds its
 * vertex buffer, texture-coordinate buffer, mask-coordinate buffer and an optional uploaded
 * texture. Uid and layout changes can arrive from other threads; they are copied and queued with
 * runOnDraw, and drawSlots then rebuilds the buffers of every slot. A ConvertThread converts
 * queued native I420 frames to RGBA bytes away from the GL thread and queues the upload, using
 * busy to drop frames while an upload for that uid is still pending. Teardown needs markReleased
 * first, because onDestroy and destroy do nothing while alive is true.
 */
package com.lemon.faceu.common.voipfilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.FuMedia;
import com.lemon.faceu.sdk.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Composites one full-screen video slot for currentUid and a small slot for every other uid in
 * renderInfos. The "self" slot always draws the camera texture passed into draw, and other slots
 * draw textures uploaded from ConvertThread. All GL state changes go through runOnDraw so they run
 * on the GL thread.
 */
public class VoipFilter extends GPUImageBaseFilter {
    /**
     * GL texture of the mask bitmap that is sampled as inputImageTexture2; -1 means there is none,
     * and drawQuad then leaves texture unit 3 alone.
     */
    int blendTextureId = -1;
    int blendTextureLocation;
    int textureCoord2Location;
    int useBlendColorLocation;
    boolean initPending = true;

    /**
     * While true, every remote slot draws the dimmed mask instead of its texture; the self slot is
     * not affected.
     */
    boolean loading = false;

    //销毁逻辑分为两步，先销毁opengl资源，再销毁filter
    //控制opengl资源的销毁逻辑
    boolean alive = true;
    /**
     * Keyed by uid, including "self"; the GL thread changes it through runOnDraw tasks, while
     * convertFrame reads it and writes fields of its entries from a ConvertThread.
     */
    Map<String, RenderInfo> renderInfos = new HashMap<>();
    Map<String, ConvertThread> converterThreads = new HashMap<>();
    /**
     * The uid drawn full screen; "self" means the camera texture passed into draw.
     */
    String currentUid = "self";

    /**
     * Pixel rectangle of one user's slot: x and y are the top-left corner, drawWidth and
     * drawHeight the on-screen size, and width and height the source size; the -10000 defaults map
     * an unset slot far outside the view.
     */
    public static class UserLayout {
        public int x = -10000, y = -10000;
        public int width = 0, height = 0;
        public int drawWidth = 0, drawHeight = 0;
        public Rotation rotation;

        public UserLayout() {

        }

        /**
         * Used by updateLayouts to snapshot the caller's layouts before they are handed to the GL
         * thread.
         */
        public UserLayout(UserLayout layout) {
            x = layout.x;
            y = layout.y;
            width = layout.width;
            height = layout.height;
            drawWidth = layout.drawWidth;
            drawHeight = layout.drawHeight;
        }
    }

    /**
     * Passes both texture coordinate sets through unchanged, and position is used directly as the
     * clip-space position.
     */
    final static String vertexShader =
          "attribute vec4 position;\n"
        + "attribute vec4 inputTextureCoordinate;\n"
        + "attribute vec4 inputTextureCoordinate2;\n"
        + " \n"
        + "varying vec2 textureCoordinate;\n"
        + "varying vec2 textureCoordinate2;\n"
        + " \n"
        + "void main()\n"
        + "{\n"
        + "    gl_Position = position;\n"
        + "    textureCoordinate = inputTextureCoordinate.xy;\n"
        + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
        + "}\n";
    /**
     * When useBlendColor is nonzero the mask texture is drawn under a black layer of alpha 0.45.
     * draw picks this while loading or before a remote texture exists.
     */
    final static String fragmentShader =
          "precision mediump float;\n"
          + "varying highp vec2 textureCoordinate;\n"
          + "varying highp vec2 textureCoordinate2;\n"
          + " \n"
          + "uniform sampler2D inputImageTexture;\n"
          + "uniform sampler2D inputImageTexture2;\n"
          + "uniform int useBlendColor;\n"
          + "\n"
          + "vec4 blendNormal(vec4 c1, vec4 c2) {\n"
          + "    vec4 outputColor;\n"
          + "    outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n"
          + "    outputColor.g = c1.g + c2.g * c2.a * (1.0 - c1.a);\n"
          + "    outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n"
          + "    outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n"
          + "    return outputColor;\n"
          + "}\n"
          + "void main()\n"
          + "{\n"
          + "     if (0 == useBlendColor) {\n"
                //draw texture
          + "         gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
          + "     } else {\n"
          + "         gl_FragColor = texture2D(inputImageTexture2, textureCoordinate2);\n"
          + "         gl_FragColor = blendNormal(vec4(0.0, 0.0, 0.0, 0.45), gl_FragColor);\n"
          + "     }\n"
          + "}";

    public VoipFilter() {
        super(vertexShader, fragmentShader);
    }

    /**
     * Per-uid slot state: offsetX, offsetY and the draw ratios are fractions of the output size,
     * width and height are the source size (1x1 until known), and the three float buffers are
     * filled by prepareFullScreen or prepareSmall and read by drawQuad.
     */
    static class RenderInfo {
        int textureId = -1;
        ByteBuffer rgbBuffer;
        boolean busy = false;

        float offsetX = 0f;
        float offsetY = 0f;
        float drawWidthRatio = 1f;
        float drawHeightRatio = 1f;

        int width = 1, height = 1;
        Rotation rotation = Rotation.NORMAL;
        FloatBuffer cubeBuffer;
        FloatBuffer textureBuffer;
        FloatBuffer displayBuffer;

        public RenderInfo() {
            // Each buffer is sized at four bytes per float and uses direct native-order storage so
            // that glVertexAttribPointer can read it.
            cubeBuffer = ByteBuffer.allocateDirect(DebugConfig.cubeVertices.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            textureBuffer = ByteBuffer.allocateDirect(TextureCoordUtil.TEXTURE_NORMAL.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            displayBuffer = ByteBuffer.allocateDirect(TextureCoordUtil.TEXTURE_NORMAL.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looks up the mask sampler, the second coordinate attribute and the mode flag that
        // drawQuad and draw set for each slot.
        blendTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        textureCoord2Location = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        useBlendColorLocation = GLES20.glGetUniformLocation(programId, "useBlendColor");
        initPending = false;
        Logger.d("GPUImageFilterVoip", "onInit");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        Logger.d("GPUImageFilterVoip", "onOutputSizeChanged width: %d, height: %d", width, height);
        // The "self" slot is created here if absent, so draw always finds it once the output
        // size is known.
        RenderInfo currentInfo = renderInfos.get("self");
        if (null == currentInfo) {
            currentInfo = new RenderInfo();
            renderInfos.put("self", currentInfo);
        }

        // The self slot takes the output size as its source size.
        currentInfo.width = width;
        currentInfo.height = height;

        // Every uploaded texture is dropped on resize, so remote slots show the mask until their
        // next upload.
        for (Map.Entry<String, RenderInfo> entry : renderInfos.entrySet()) {
            RenderInfo renderInfo = entry.getValue();
            if (-1 != renderInfo.textureId) {
                GlUtils.deleteTexture(renderInfo.textureId);
                Logger.d("GPUImageFilterVoip", "delete texture id: " + renderInfo.textureId);
            }
            renderInfo.textureId = -1;
        }

        if (-1 != blendTextureId) {
            GlUtils.deleteTexture(blendTextureId);
        }

        //当屏幕大小改变时重新生成蒙板的纹理
        blendTextureId = GlUtils.loadBitmapTexture(GPUImageBaseFilter.maskBitmap, -1, false);
        // Rebuilds the buffers of every slot against the new output size.
        drawSlots();
    }

    /**
     * Changes which uid fills the screen, creating an empty slot for an unknown uid so that draw
     * can look it up.
     */
    public void switchUid(final String uid) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                currentUid = uid;
                if (!renderInfos.containsKey(currentUid)) {
                    renderInfos.put(currentUid, new RenderInfo());
                }
                drawSlots();
            }
        });
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Must be called before GL teardown so that onDestroy and destroy actually release resources.
     */
    public void markReleased() {
        alive = false;
    }

    /**
     * Deferred to the GL thread through runOnDraw; the -1 check makes a second queued delete of
     * the same slot do nothing.
     */
    void deleteTexture(final RenderInfo info) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (-1 != info.textureId) {
                    Logger.d("GPUImageFilterVoip", "destroy textureId: " + info.textureId);
                    GlUtils.deleteTexture(info.textureId);
                    info.textureId = -1;
                }
            }
        });
    }

    /**
     * Turns pixel layouts into fractions of the passed width and height. Example: with 720x1280
     * and a layout of x=480, y=40, drawWidth=200, drawHeight=360, this gives offsetX≈0.667,
     * offsetY=0.03125, drawWidthRatio≈0.278 and drawHeightRatio=0.28125.
     */
    public void updateLayouts(final int width, final int height, Map<String, UserLayout> layouts, final String uid) {
        // Snapshot, so later changes to the caller's map or layouts do not reach the queued task.
        final Map<String, UserLayout> backup = new HashMap<>();
        for (Map.Entry<String, UserLayout> entry : layouts.entrySet()) {
            backup.put(entry.getKey(), new UserLayout(entry.getValue()));
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                currentUid = uid;
                if (!renderInfos.containsKey(currentUid)) {
                    renderInfos.put(currentUid, new RenderInfo());
                }

                // Uids missing from renderInfos get a new slot here, and existing slots absent
                // from layouts keep their old placement.
                for (Map.Entry<String, UserLayout> entry : backup.entrySet()) {
                    UserLayout layout = entry.getValue();
                    RenderInfo info = renderInfos.get(entry.getKey());
                    if (null == info) {
                        info = new RenderInfo();
                        renderInfos.put(entry.getKey(), info);
                    }

                    info.offsetX = 1f * layout.x / width;
                    info.offsetY = 1f * layout.y / height;
                    info.drawWidthRatio = 1f * layout.drawWidth / width;
                    info.drawHeightRatio = 1f * layout.drawHeight / height;

                    info.width = layout.width;
                    info.height = layout.height;

                    Logger.i("GPUImageFilterVoip", "uid: %s, width: %d, height: %d, fpx: %f, fpy: %f, drawWidthRatio: %f, drawHeightRatio: %f",
                            entry.getKey(), info.width, info.height,
                            info.offsetX, info.offsetY, info.drawWidthRatio, info.drawHeightRatio);

                    // Runs once per layout entry, and each run rebuilds all slots.
                    drawSlots();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Gated on alive so that GL resources are released only after markReleased.
        if (!alive) {
            super.onDestroy();
            Logger.d("GPUImageFilterVoip", "onDestroy");
            for (Map.Entry<String, RenderInfo> entry : renderInfos.entrySet()) {
                GlUtils.deleteTexture(entry.getValue().textureId);
                Logger.d("GPUImageFilterVoip", "delete texture id: " + entry.getValue().textureId);
            }
            renderInfos.clear();

            if (-1 != blendTextureId) {
                GlUtils.deleteTexture(blendTextureId);
                blendTextureId = -1;
            }
        }
    }

    /**
     * Second teardown step: stops every ConvertThread and forgets them, again only after
     * markReleased.
     */
    @Override
    public void destroy() {
        if (!alive) {
            initPending = true;
            super.destroy();
            //filter destroyed
            for (Map.Entry<String, ConvertThread> entry : converterThreads.entrySet()) {
                entry.getValue().stopLoop();
            }
            converterThreads.clear();
        }
    }

    /**
     * One queued frame for a uid; the thread frees the frame after handling it.
     */
    static class FrameRequest {
        String uid;
        NativeFrame frame;
    }

    /**
     * Worker that drains its queue under lock, waits on lock while the queue is empty, and
     * converts each frame into the filter's slot for that uid.
     */
    class ConvertThread extends Thread {
        boolean running;
        Object lock;
        Queue<FrameRequest> queue;
        VoipFilter filter;

        /**
         * running is cleared before notifyAll, so a waiting thread wakes up, checks the loop
         * condition again and exits.
         */
        public void stopLoop() {
            running = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            Logger.d("GPUImageFilterVoip", "thread start");
            FrameRequest request;
            while (running) {
                synchronized (lock) {
                    // Polls under lock but converts outside it, so whoever queues frames is not
                    // blocked during a conversion.
                    request = queue.poll();
                }
                if (null == request) {
                    synchronized (lock) {
                        try {
                            // Any wakeup, including an interrupt, just loops back to poll again.
                            lock.wait();
                        } catch (InterruptedException e) {
                            Logger.e("GPUImageFilterVoip", "interrupt on wait");
                        }
                    }
                    continue;
                }
                convertFrame(request.uid, request.frame.getNativeHandle(),
                                request.frame.getWidth(), request.frame.getHeight(),
                                    request.frame.getRotation());
                // The native frame is freed right after convertFrame returns, whether or not the
                // frame was used.
                request.frame.destroy();
            }
            Logger.d("GPUImageFilterVoip", "thread exit");
        }

        /**
         * Drops frames for unknown uids, and also while a previous upload for that uid is still
         * queued (busy).
         */
        void convertFrame(String uid, long nvData, int width, int height, Rotation rotation) {
            final RenderInfo info = filter.renderInfos.get(uid);
            if (null == info || info.busy) {
                return ;
            }
            // A change of size or rotation invalidates both the texture and the slot geometry;
            // both are handled later on the GL thread, with the texture delete queued before
            // drawSlots.
            if (info.width != width || info.height != height ||
                    info.rotation != rotation) {
                info.width = width;
                info.height = height;
                info.rotation = rotation;
                if (-1 != info.textureId) {
                    filter.deleteTexture(info);
                }

                filter.runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        filter.drawSlots();
                    }
                });
            }

            // Holds four bytes per pixel, so 640x480 needs 1,228,800 bytes; the buffer is
            // reallocated only when that size changes.
            if (null == info.rgbBuffer || info.rgbBuffer.capacity() != (info.width * info.height * 4)) {
                info.rgbBuffer = ByteBuffer.allocateDirect(info.width * info.height * 4);
                Logger.w("GPUImageFilterVoip", "allocate rgb buffer for convert");
            }

            FuMedia.I420toRGBAUseHandle(nvData, width, width, width, width, height,
                    info.rgbBuffer.array(), width);

            // busy stays set until the upload runs on the GL thread, so later frames cannot
            // overwrite the buffer while the upload is queued.
            info.busy = true;
            filter.runOnDraw(new Runnable() {
                @Override
                public void run() {
                    uploadRgb(info);
                    info.busy = false;
                }
            });
        }

        /**
         * Runs on the GL thread; it passes the current textureId (or -1) to loadRgbaBufferTexture
         * and stores the id that comes back.
         */
        void uploadRgb(RenderInfo info) {
            if (null == info.rgbBuffer) {
                return ;
            }
            // Rewinds the buffer so the upload reads from its first byte.
            info.rgbBuffer.position(0);
            info.textureId = GlUtils.loadRgbaBufferTexture(info.rgbBuffer, info.width, info.height, info.textureId);
            info.rgbBuffer.clear();
        }
    }

    /**
     * currentUid gets full-screen geometry and every other slot gets its small rectangle.
     */
    void drawSlots() {
        for (Map.Entry<String, RenderInfo> entry : renderInfos.entrySet()) {
            if (entry.getKey().equals(currentUid)) {
                prepareFullScreen(entry.getValue());
            } else {
                prepareSmall(entry.getValue());
            }
        }
    }

    /**
     * Logging helper that prints only 8-float arrays (four 2D vertices); any other input gives an
     * empty string.
     */
    String formatVertices(float[] vertices) {
        String result = "";
        if (null != vertices && vertices.length == 8) {
            StringBuilder builder = new StringBuilder();
            for (int i=0; i<vertices.length; ++i) {
                builder.append(vertices[i]).append(" ");
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * For 90 or 270 rotations the sides of the view are swapped before cropping, so the crop is
     * worked out in the source's own orientation.
     */
    void prepareFullScreen(RenderInfo info) {
        float[] cube = DebugConfig.cubeVertices;
        float viewWidth = outputWidth;
        float viewHeight = outputHeight;
        if (info.rotation == Rotation.ROTATION_270
                || info.rotation == Rotation.ROTATION_90) {
            viewWidth = outputHeight;
            viewHeight = outputWidth;
        }

        float[] textureBackup = computeTextureCoords(info.width, info.height, viewWidth, viewHeight, info.rotation);

        info.cubeBuffer.clear();
        info.cubeBuffer.put(cube).position(0);
        info.textureBuffer.clear();
        info.textureBuffer.put(textureBackup).position(0);

        float adjustedWidth = outputWidth;
        float adjustedHeight = outputHeight;
        // Mask coordinates are cropped from a fixed 750x1334 source with no rotation.
        float[] textureCoord2 = computeTextureCoords(750f, 1334f, adjustedWidth, adjustedHeight, Rotation.NORMAL);
        info.displayBuffer.clear();
        info.displayBuffer.put(textureCoord2).position(0);

        Logger.i("GPUImageFilterVoip", "fullScreen cube: " + formatVertices(cube));
        Logger.i("GPUImageFilterVoip", "fullScreen texture: " + formatVertices(textureBackup));
    }

    // crops the texture coordinates so that the scaled source fills the view, centered
    float[] computeTextureCoords(float sourceWidth, float sourceHeight, float viewWidth, float viewHeight, Rotation rotation) {
        // Example: a 640x480 source in a 720x1280 view gives scaleRate 2.667, a zoomed size of
        // 1707x1280, widthSpace≈0.289 and heightSpace 0, so x coordinates become 0.289 or 0.711
        // and y stays 0 or 1.
        float scaleRate = Math.max(viewWidth / sourceWidth, viewHeight / sourceHeight);
        int afterZoomWidth = Math.round(sourceWidth * scaleRate);
        int afterZoomHeight = Math.round(sourceHeight * scaleRate);
        float[] textureCoords = TextureCoordUtil.getTextureCoords(rotation, false, false);
        float widthScale = afterZoomWidth / viewWidth;
        float heightScale = afterZoomHeight / viewHeight;
        float widthSpace = (1 - 1.0f / widthScale) / 2;
        float heightSpace = (1 - 1.0f / heightScale) / 2;
        float[] offsetCoords = new float[] {
                flipIfNeeded(textureCoords[0], widthSpace),   flipIfNeeded(textureCoords[1], heightSpace),
                flipIfNeeded(textureCoords[2], widthSpace),   flipIfNeeded(textureCoords[3], heightSpace),
                flipIfNeeded(textureCoords[4], widthSpace),   flipIfNeeded(textureCoords[5], heightSpace),
                flipIfNeeded(textureCoords[6], widthSpace),   flipIfNeeded(textureCoords[7], heightSpace)
        };
        return offsetCoords;
    }

    /**
     * Converts the fractional layout to clip space as x = -1 + 2*offset, with y flipped. Example:
     * offsetX 0.5, offsetY 0 and both ratios 0.25 give x from 0 to 0.5 and y from 0.5 to 1, which
     * is the top-right area.
     */
    void prepareSmall(RenderInfo info) {
        float[] cube = new float[] {
                -1f + info.offsetX * 2,                                        1f - info.offsetY * 2 - info.drawHeightRatio * 2,
                -1f + info.offsetX * 2 + info.drawWidthRatio * 2,            1f - info.offsetY * 2 - info.drawHeightRatio * 2,
                -1f + info.offsetX * 2,                                        1f - info.offsetY * 2,
                -1f + info.offsetX * 2 + info.drawWidthRatio * 2,            1f - info.offsetY * 2
        };
        // Remote textures in small slots are only rotated, not cropped.
        float[] textureBackup = TextureCoordUtil.getTextureCoords(info.rotation, false, false);
        info.cubeBuffer.clear();
        info.cubeBuffer.put(cube).position(0);
        info.textureBuffer.clear();
        info.textureBuffer.put(textureBackup).position(0);
        // The mask crop here is worked out against the source size of the slot.
        float[] textureCoord2 = computeTextureCoords(750f, 1334f, info.width, info.height, Rotation.NORMAL);
        info.displayBuffer.clear();
        info.displayBuffer.put(textureCoord2).position(0);
        Logger.i("GPUImageFilterVoip", "small cube: " + formatVertices(cube));
        Logger.i("GPUImageFilterVoip", "small texture: " + formatVertices(textureBackup));
    }

    /**
     * Maps a base coordinate of 0 to the inset xSpace and any other value to 1 - xSpace, so it
     * relies on the base coordinates being 0 or 1.
     */
    private float flipIfNeeded(float textureCoord, float xSpace) {
        return textureCoord != 0 ? 1 - xSpace : xSpace;
    }

    /**
     * Binds the three coordinate buffers, the slot texture on unit 0 and the mask on unit 3, then
     * draws four vertices as a triangle strip; with textureId -1, whatever is already bound on
     * unit 0 stays in place.
     */
    void drawQuad(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, FloatBuffer texture2Buffer) {
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);
        texture2Buffer.position(0);
        GLES20.glVertexAttribPointer(textureCoord2Location, 2, GLES20.GL_FLOAT, false, 0, texture2Buffer);
        GLES20.glEnableVertexAttribArray(textureCoord2Location);

        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(glUniformTexture, 0);
        }

        if (blendTextureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(getTextureTarget(), blendTextureId);
            GLES20.glUniform1i(blendTextureLocation, 3);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void draw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // Queued runOnDraw tasks run after glUseProgram and before any slot is read, so layout and
        // texture changes queued since the last frame take effect in this frame.
        beforeDraw();
        GLES20.glUseProgram(programId);
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return ;
        }

        // The current slot is drawn first, so the small slots are composited over it.
        RenderInfo current = renderInfos.get(currentUid);
        // The self slot uses the camera texture and the caller's textureBuffer instead of an
        // uploaded texture.
        if (currentUid.equals("self")) {
            setInt(useBlendColorLocation, 0);
            drawQuad(textureId, current.cubeBuffer, textureBuffer, current.displayBuffer);
        } else {
            // A remote slot shows the dimmed mask while loading is set or before its first upload.
            setInt(useBlendColorLocation, loading || -1 == current.textureId ? 1 : 0);
            drawQuad(current.textureId, current.cubeBuffer, current.textureBuffer, current.displayBuffer);
        }

        for (Map.Entry<String, RenderInfo> entry : renderInfos.entrySet()) {
            if (entry.getKey().equals(currentUid)) {
                continue;
            }
            RenderInfo info = entry.getValue();

            if (entry.getKey().equals("self")) {
                setInt(useBlendColorLocation, 0);
                drawQuad(textureId, info.cubeBuffer, textureBuffer, info.displayBuffer);
            } else {
                setInt(useBlendColorLocation, loading || -1 == info.textureId ? 1 : 0);
                drawQuad(info.textureId, info.cubeBuffer, info.textureBuffer, info.displayBuffer);
            }
        }

        // Resets attribute and texture binding state after all slots are drawn.
        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glBindTexture(getTextureTarget(), 0);
    }

    /**
     * Replaces the mask texture with a loaded bitmap on the GL thread; a null bitmap leaves the
     * current mask as it is.
     */
    ImageLoader.BitmapListener bitmapListener = new ImageLoader.BitmapListener() {
        @Override
        public void onBitmapLoaded(String url, final Bitmap bitmap) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        blendTextureId = GlUtils.loadBitmapTexture(bitmap, -1, false);
                    }
                }
            });
        }
    };
}
