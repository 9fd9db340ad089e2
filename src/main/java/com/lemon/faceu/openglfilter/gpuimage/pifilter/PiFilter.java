/*
 * Connects the GPU filter chain to FuPi calls. onInitialized starts FuPi and resets per-context
 * state. onOutputSizeChanged reports the surface size, loads the scene and keeps an RGBA frame
 * buffer sized to the output, and draw runs the base pass before FuPi.DrawFrame. Each process call
 * converts face, hand and segmentation results into bottom-up normalized coordinates, fills one
 * result handle and sends it; a reused landmark array, mask buffer and mask texture persist
 * between frames. onInitialized must come before process, which needs the landmark array.
 */
package com.lemon.faceu.openglfilter.gpuimage.pifilter;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;

import android.content.res.AssetManager;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Build;

import com.lemon.faceu.fupi.FuPi;
import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.detector.HandInfo;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.sdk.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Locale;

final class PiFilter extends GPUImageBaseFilter {
    private static final String VS =
            "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    " \n" +
                    "varying vec2 textureCoordinate;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";

    /**
     * Copies the input texture unchanged; this is the base pass that draw runs before
     * FuPi.DrawFrame.
     */
    private static final String FS =
            "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private final FloatBuffer flippedTexCoordBuffer;

    private AssetManager assetManager;

    private String sceneName;

    private int viewWidth;
    private int viewHeight;
    private int frameBuffer;
    private int frameTexture;

    /**
     * Reused for every face: 212 floats hold x,y pairs for up to 106 landmarks, the length passed
     * to AddFaceInfo.
     */
    private float[] landmarkBuffer;
    private boolean enabled = true;
    private int[] sceneState = new int[] {0};


    /**
     * Sizes of -1 mean no mask buffer exists, so any real mask size differs from them and triggers
     * allocation.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private ByteBuffer maskBuffer;
    /**
     * -1 means no texture exists; uploadMask creates one on first use.
     */
    private int maskTexture;

    public PiFilter(AssetManager assetManager, String sceneName) {
        super(VS, FS);

        this.assetManager = assetManager;
        this.sceneName = sceneName;

        viewWidth = 0;
        viewHeight = 0;
        // -1 marks that there is no frame buffer or texture; the size handler creates them on the
        // first positive size.
        frameBuffer = -1;
        frameTexture = -1;

        // Direct buffers in native byte order, 4 bytes per float, as GLES20 vertex pointers need;
        // position(0) rewinds them so reads start at the first value.
        vertexBuffer = ByteBuffer.allocateDirect(DebugConfig.cubeVertices.length * 4).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        vertexBuffer.put(DebugConfig.cubeVertices).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(TextureCoordUtil.TEXTURE_NORMAL.length * 4).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        texCoordBuffer.put(TextureCoordUtil.TEXTURE_NORMAL).position(0);

        final float[] coords = TextureCoordUtil.getTextureCoords(Rotation.NORMAL,
                false, true);

        flippedTexCoordBuffer = ByteBuffer.allocateDirect(coords.length * 4).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        flippedTexCoordBuffer.put(coords).position(0);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        Logger.i("PiFilter", "load scene %s %s", sceneName, toString());
        // Allocated here, so process must not run before onInitialized.
        landmarkBuffer = new float[212];
        Arrays.fill(landmarkBuffer, 0.0f);

        // Resetting the mask state makes the next mask frame allocate a new buffer and texture
        // instead of reusing earlier ids.
        bitmapHeight = -1;
        bitmapWidth = -1;

        maskBuffer = null;
        maskTexture = -1;
        sceneState[0] = 0;

        String name = String.format(Locale.getDefault(), "ID:%s DISPLAY:%s PRODUCT:%s DEVICE:%s BOARD:%s MANUFACTURER:%s BRAND:%s MODEL:%s BOOTLOADER:%s HARDWARE:%s SERIAL:%s",
                Build.ID, Build.DISPLAY, Build.PRODUCT, Build.DEVICE, Build.BOARD, Build.MANUFACTURER, Build.BRAND,
                Build.MODEL, Build.BOOTLOADER, Build.HARDWARE, Build.SERIAL);
        FuPi.InitPi(assetManager, false, Build.VERSION.SDK_INT, name);

        FuPi.OnResume(getClass());
    }

    /**
     * Only stores the flag; FuPi.SetFilterEnabled receives it at the next onOutputSizeChanged.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        Logger.i("PiFilter", "size changed w %d h %d ow %d od %d", width, height, outputWidth, outputHeight);
        // These three calls run on every size change, including a repeat of the same size or a
        // non-positive one, so the scene is requested again each time.
        FuPi.SurfaceChanged(width, height);
        FuPi.LoadScene(this, sceneName, sceneName);
        FuPi.SetFilterEnabled(enabled);

        // Non-positive sizes leave the frame buffer and the stored view size untouched.
        if (width > 0 && height > 0) {
            // A new size releases the old buffer first: 720x1280 followed by 1080x1920 recreates
            // it, while a second 720x1280 keeps it. If creation failed, frameBuffer is still -1
            // and the next call retries.
            if (width != viewWidth || height != viewHeight) {
                if (-1 != frameBuffer) {
                    releaseFrameBuffer();
                }
            }

            if (-1 == frameBuffer) {
                createFrameBuffer(width, height);
            }

            viewWidth = width;
            viewHeight = height;
        }
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.draw(textureId, cubeBuffer, textureBuffer);
        // Runs after the base pass, using the current output size and rotation.
        FuPi.DrawFrame(textureId, outputWidth, outputHeight, rotation, false);
    }

    @Override
    public FaceModel[] process(FaceData data, int width, int height) {
        FuPi.SetCVBitmap(data.rawBuffer, data.bufferWidth, data.bufferHeight);

        // Every Add and Set call below targets this handle, and SendCVEvent submits it near the
        // end.
        long res_ptr = FuPi.CreateCVResult(width, height);

        // At most 5 faces are sent; with 7 detected, indices 0 to 4 are used.
        int faceCount = Math.min(data.faceCount, 5);
        for (int index = 0; index < faceCount; index++) {
            // Clearing stops a face with fewer landmarks from carrying over the previous face's
            // points.
            Arrays.fill(landmarkBuffer, 0.0f);

            FaceModel face = data.faces[index];
            PointF[] landmarks = face.getLandmarks();
            for (int p = 0; p < landmarks.length; p++) {
                PointF point = landmarks[p];
                // x is divided by width and y is flipped so 0 is the bottom: on 720x1280, (360,
                // 320) becomes (0.5, 0.75).
                landmarkBuffer[p * 2] = point.x / width;
                landmarkBuffer[p * 2 + 1] = 1.0f - point.y / height;
            }

            // Angles go in as radians. The rect becomes left, bottom, width and height in the same
            // bottom-up units, so left 180, bottom 960, 360x480 on 720x1280 gives 0.25, 0.25, 0.5,
            // 0.375.
            FuPi.AddFaceInfo(res_ptr, face.getFaceId(),
                    landmarkBuffer, 212,
                    (float) Math.toRadians(face.getRoll()),
                    (float) Math.toRadians(face.getYaw()),
                    (float) Math.toRadians(face.getPitch()),
                    (1.0f * face.getRect().left / width),
                    (1.0f - 1.0f * face.getRect().bottom / height),
                    (1.0f * face.getRect().width() / width),
                    (1.0f * face.getRect().height() / height),
                    face.getScore(),
                    data.faceAction);

            float[] contour = null;
            float[] brow = null;
            float[] eye = null;
            float[] nose = null;
            float[] mouth = null;
            // Without extra info all five arrays stay null with count 0, yet AddFaceExtraInfo is
            // still called for the face index.
            if (data.hasExtraInfo) {
                contour = new float[face.contourPoints.length * 2];
                brow = new float[face.browPoints.length * 2];
                eye = new float[face.eyePoints.length * 2];
                nose = new float[face.nosePoints.length * 2];
                mouth = new float[face.mouthPoints.length * 2];

                fillLandmarks(contour, face.contourPoints, width, height);
                fillLandmarks(brow, face.browPoints, width, height);
                fillLandmarks(eye, face.eyePoints, width, height);
                fillLandmarks(nose, face.nosePoints, width, height);
                fillLandmarks(mouth, face.mouthPoints, width, height);
            }

            FuPi.AddFaceExtraInfo(res_ptr, index,
                    contour, countFloats(contour),
                    brow, countFloats(brow),
                    eye, countFloats(eye),
                    nose, countFloats(nose),
                    mouth, countFloats(mouth));
        }

        // Up to 5 hands are sent, with rects converted the same way as face rects.
        int handCount = Math.min(data.handCount, 5);
        for (int i = 0; i < handCount; i++) {
            HandInfo hand = data.handInfos[i];
            FuPi.AddHandInfo(res_ptr,
                    (1.0f * hand.rect.left / width),
                    (1.0f - 1.0f * hand.rect.bottom / height),
                    (1.0f * hand.rect.width() / width),
                    (hand.rect.height() * 1.0f / height),
                    data.handAction);
        }

        if (null != data.segImage && data.segImage.width > 0 && data.segImage.height > 0) {
            // A size change drops the old texture and allocates one byte per pixel, matching the
            // single-channel luminance upload.
            if (data.segImage.width != bitmapWidth || data.segImage.height != bitmapHeight) {
                if (-1 != maskTexture) {
                    releaseMaskTexture();
                }

                bitmapWidth = data.segImage.width;
                bitmapHeight = data.segImage.height;
                maskBuffer = ByteBuffer.allocateDirect(bitmapWidth * bitmapHeight);
                maskBuffer.order(ByteOrder.nativeOrder());
            }

            // Rewinding before the copy and again before the upload makes GL read from the first
            // byte.
            maskBuffer.position(0);
            maskBuffer.put(data.segImage.imageData);
            maskBuffer.position(0);
            uploadMask(maskBuffer);
        } else {
            // Without a usable mask the texture is released, so -1 is passed to SetBackgroundMask.
            if (-1 != maskTexture) {
                releaseMaskTexture();
            }
        }

        FuPi.SetBackgroundMask(res_ptr, maskTexture);
        FuPi.SetHairMask(res_ptr, data.hairMask, data.hairMaskWidth, data.hairMaskHeight);

        FuPi.SendCVEvent(res_ptr);
        FuPi.SetCornerInfo(res_ptr, data.cornerInfo);
        // The returned models come from the base filter; the calls above only feed FuPi.
        return super.process(data, width, height);
    }

    /**
     * Null arrays report 0, matching the null arrays sent when a face has no extra info.
     */
    private int countFloats(float[] array) {
        return null == array ? 0 : array.length;
    }

    /**
     * Same normalization as the main landmarks; buffer must hold two floats per point.
     */
    private void fillLandmarks(float[] buffer, PointF[] points, int width, int height) {
        for (int i = 0; i < points.length; i++) {
            PointF point = points[i];
            buffer[i * 2] = point.x / width;
            buffer[i * 2 + 1] = 1.0f - point.y / height;
        }
    }

    @Override
    public void onDestroy() {
        // The scene unload and OnPause happen only after a completed init, while the GL objects
        // are freed whenever their ids are set.
        if (isInitialized()) {
            Logger.i("PiFilter", "unload scene %s %s", sceneName, toString());
            FuPi.UnloadScene(sceneName);
            FuPi.OnPause();
        }

        if (-1 != frameBuffer) {
            releaseFrameBuffer();
        }

        if (-1 != maskTexture) {
            releaseMaskTexture();
        }

        super.onDestroy();
    }

    /**
     * Creates an empty RGBA texture at the output size with linear filtering and edge clamping,
     * attaches it as color attachment 0 and checks completeness. On failure both objects are
     * released, leaving frameBuffer at -1. In either case framebuffer 0 is bound again at the end.
     */
    private void createFrameBuffer(int width, int height) {
        int[] values = new int[1];
        GLES20.glGenTextures(1, values, 0);
        frameTexture = values[0];
        GLES20.glBindTexture(GL_TEXTURE_2D, frameTexture);
        GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GL_TEXTURE_2D, 0);

        GLES20.glGenFramebuffers(1, values, 0);
        frameBuffer = values[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, frameTexture, 0);
        int code = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (GLES20.GL_FRAMEBUFFER_COMPLETE != code) {
            releaseFrameBuffer();
            Logger.e("PiFilter", "flip frame buffer error %d", code);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Both ids share one array: the framebuffer is read from index 0 and the texture from index 1.
     * Zeroing the view size makes the next positive size count as a change.
     */
    private void releaseFrameBuffer() {
        int[] values = new int[] {
                frameBuffer,
                frameTexture,
        };

        GLES20.glDeleteFramebuffers(1, values, 0);
        GLES20.glDeleteTextures(1, values, 1);

        viewWidth = 0;
        viewHeight = 0;

        frameBuffer = -1;
        frameTexture = -1;
    }

    /**
     * The first upload allocates the texture at the mask size with glTexImage2D. Later frames
     * overwrite it in place with glTexSubImage2D, which relies on process releasing the texture
     * whenever the mask size changes.
     */
    private void uploadMask(ByteBuffer maskBuffer) {
        if (-1 == maskTexture) {
            int[] values = new int[1];
            values[0] = 0;
            GLES20.glGenTextures(1, values, 0);
            maskTexture = values[0];
            GLES20.glBindTexture(GL_TEXTURE_2D, maskTexture);
            GLES20.glTexParameterf(GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Rows of one-byte pixels need alignment 1: a row 321 pixels wide is 321 bytes, while
            // alignment 4 would make GL expect 324. Both settings go back to the GL default of 4
            // afterwards.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, bitmapWidth, bitmapHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, maskBuffer);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
            GLES20.glBindTexture(GL_TEXTURE_2D, 0);
        } else {
            GLES20.glBindTexture(GL_TEXTURE_2D, maskTexture);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
            GLES20.glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, bitmapWidth, bitmapHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, maskBuffer);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
            GLES20.glBindTexture(GL_TEXTURE_2D, 0);
        }
    }

    /**
     * Also drops the buffer and the stored size, so the next mask frame reallocates both.
     */
    private void releaseMaskTexture() {
        int[] textures = new int[] {
                maskTexture,
        };

        GLES20.glDeleteTextures(1, textures, 0);

        bitmapHeight = -1;
        bitmapWidth = -1;
        maskBuffer = null;
        maskTexture = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Audio follows pause and resume, and setAudioMuted drives the same switch inverted.
        FuPi.SetAudioEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        FuPi.SetAudioEnabled(true);
    }

    @Override
    public void setAudioMuted(boolean muted) {
        FuPi.SetAudioEnabled(!muted);
    }
}
