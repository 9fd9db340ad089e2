package com.lemon.faceu.openglfilter.gpuimage.base;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A filter pass: compiles its shaders on init and draws an input texture through them onto the
 * quad it is given. Without shaders it copies the input unchanged.
 */
public class GPUImageBaseFilter {
    /**
     * The vertex and fragment shaders given to the constructor must use the names position,
     * inputTextureCoordinate and inputImageTexture, because onInit looks those names up.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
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

    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /** A mask image blended over video calls; null when there is none. */
    public static Bitmap maskBitmap;

    /**
     * Tasks queued from any thread, run in order on the next draw. The list itself is the lock.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    protected String vertexShader;
    protected String fragmentShader;
    protected int programId;
    protected int glAttribPosition;
    protected int glUniformTexture;
    protected int glAttribTextureCoordinate;
    protected int outputWidth;
    protected int outputHeight;
    /** Rotation of the frame in quarter turns, 0 to 3. */
    protected int rotation;
    /** The detection result of the latest process(). */
    protected FaceData faceData = new FaceData();
    /** Texture coordinate transform of an input from a SurfaceTexture; null for none. */
    protected float[] transformMatrix;
    /** GL_TEXTURE_2D, or GL_TEXTURE_EXTERNAL_OES for a filter reading camera frames. */
    protected int textureTarget = GLES20.GL_TEXTURE_2D;
    /**
     * Set only after onInit returns, so draw() draws nothing while the program is being built.
     */
    private boolean initialized;
    protected boolean effectsEnabled = true;
    protected int displayMode;
    /** The filter's output goes on through the post-processing passes. */
    protected boolean postProcess;

    public GPUImageBaseFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageBaseFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * onInit builds the program before initialized is set. onInitialized then runs with the
     * program ready, for setup that needs its locations.
     */
    public final void init() {
        onInit();
        initialized = true;
        onInitialized();
    }

    public void onInit() {
        programId = GlUtils.loadProgram(vertexShader, fragmentShader);
        glAttribPosition = GLES20.glGetAttribLocation(programId, "position");
        glUniformTexture = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
    }

    public void onInitialized() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The program is deleted before onDestroy runs, so onDestroy sees programId as 0.
     */
    public void destroy() {
        initialized = false;
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
        onDestroy();
    }

    public void onDestroy() {
    }

    /**
     * Frees what the filter holds besides its programId, for a filter that leaves the chain.
     */
    public void onRelease() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void setAudioMuted(boolean muted) {
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Takes the frame's detection result; the faces go on to the next filter.
     */
    public FaceModel[] process(FaceData data, int width, int height) {
        // Keeps a reference to data rather than a copy, and hands its faces back unchanged.
        this.faceData = data;
        return data.faces;
    }

    /**
     * How many face angles the filter needs; 0 for a filter that needs none.
     */
    public int getAngleCount() {
        return 0;
    }

    /**
     * Whether the filter has something to draw now; inactive filters leave the chain.
     */
    public boolean isActive() {
        return true;
    }

    public void enablePostProcess() {
        postProcess = true;
    }

    public void onEnableEffects() {
        effectsEnabled = true;
    }

    public void onDisableEffects() {
        effectsEnabled = false;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Returns 0 before init() and after destroy().
     */
    public int getProgram() {
        return programId;
    }

    /**
     * The program is put in use before the queued tasks run, so their uniform calls reach this
     * program. The tasks run even when the filter is not initialized, but nothing is then drawn.
     */
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(programId);
        runPendingOnDrawTasks();
        if (!initialized) {
            return;
        }

        cubeBuffer.position(0);
        // Each vertex has two floats, and the quad is four vertices drawn as a triangle strip.
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);
        // A textureId of -1 binds no input, so unit 0 keeps whatever was bound before.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(textureTarget, textureId);
            GLES20.glUniform1i(glUniformTexture, 0);
        }
        onDrawArraysPre(textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glBindTexture(textureTarget, 0);
    }

    public int getTextureTarget() {
        return textureTarget;
    }

    public void setTransformMatrix(float[] matrix) {
        this.transformMatrix = matrix;
    }

    /**
     * Runs with the programId in use and the input bound, just before the quad is drawn.
     */
    protected void onDrawArraysPre(int textureId) {
    }

    /**
     * Called by a filter's own draw before it binds its program; does nothing here.
     */
    protected void beforeDraw() {
    }

    /**
     * The lock is reentrant, so a task that queues another adds it to this same loop, and the new
     * task runs in this draw.
     */
    protected void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    protected void setInt(final int location, final int value) {
        GLES20.glUniform1i(location, value);
    }

    protected void setFloat(final int location, final float value) {
        GLES20.glUniform1f(location, value);
    }

    /**
     * Like setInt and setFloat, this sets the uniform on the program in use. Call it from draw, a
     * queued task or onDrawArraysPre.
     */
    protected void setPoint(final int location, final PointF point) {
        GLES20.glUniform2fv(location, 1, new float[]{point.x, point.y}, 0);
    }
}
