/*
 * Runs a chain of GPU filters as one filter. draw passes the input texture through each filter in
 * turn, alternating between two off-screen frame buffers, and sends the last pass to the caller's
 * target. Subclasses supply the chain through getFilters(). Per-frame inputs such as face data,
 * output size, direction, parameter values and sticker timing are pushed down to every filter in
 * it. The frame buffers are made lazily on the first multi-pass draw and remade when the output
 * size changes; onDestroy frees them and stops the sound player that draw started.
 */
package com.lemon.faceu.openglfilter.gpuimage.base;

import android.net.Uri;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.param.ParamFilter;
import com.lemon.faceu.openglfilter.gpuimage.sequence.FrameSequenceRenderer;
import com.lemon.faceu.openglfilter.gpuimage.sequence.MultiPartFilter;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.openglfilter.util.UriPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A chain of filters drawn one after the other. getFilters() gives the chain as it stands now;
 * filters come in before (pre) or after (post) what the group makes itself.
 */
public abstract class GpuFilter extends GPUImageBaseFilter {

    /**
     * Told what the current effect asks of the camera: its face detect mode, tag, selected index,
     * duration, detect engine and the filter that carries its label.
     */
    public interface Listener {
        void applyEffectParams(int faceDetectMode, String effectTag, int selectedIndex, int duration,
                               String detectEngine, LabeledFilter filter);
    }

    protected Listener sceneCallback;
    /** The group draws again on frames without a new input, for animations. */
    public boolean needsUpdate;
    /** Some filter of the chain takes parameters. */
    protected boolean hasParamFilter;

    // two frame buffers the passes draw into in turn, at the output size
    private int[] frameBuffers;
    /**
     * Colour textures of frameBuffers, index for index. Pass i draws into frameBuffers[i % 2], and
     * the next pass reads frameTextures[i % 2].
     */
    private int[] frameTextures;
    /**
     * The size the frame buffers were made at. prepareFrameBuffers remakes them when this no
     * longer matches the output size.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Full-view quad used by every pass after the first. The first pass uses the cube the caller
     * gives.
     */
    private final FloatBuffer cubeBuffer = toBuffer(DebugConfig.cubeVertices);
    // frame buffer textures are read upright
    private final FloatBuffer passTextureBuffer =
            toBuffer(TextureCoordUtil.getTextureCoords(Rotation.NORMAL, false, true));

    /**
     * The chain that draw walks. It may be null or empty, and both mean there is nothing to draw.
     */
    public abstract List<GPUImageBaseFilter> getFilters();

    public abstract void addPreFilter(GPUImageBaseFilter filter);

    public abstract void addPostFilter(GPUImageBaseFilter filter);

    /**
     * Keeps the frame's detection result and hands it to every filter of the chain.
     */
    @Override
    public FaceModel[] process(FaceData data, int width, int height) {
        // Only the group's own result is returned; the chain's results are dropped. Every filter
        // sees the same data and size.
        FaceModel[] faces = super.process(data, width, height);
        List<GPUImageBaseFilter> filters = getFilters();
        if (filters != null) {
            for (GPUImageBaseFilter filter : filters) {
                filter.process(data, width, height);
            }
        }
        return faces;
    }

    /**
     * Sizes the group and every filter of the chain.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The frame buffers are not touched here. The next multi-pass draw sees the new size and
        // remakes them.
        super.onOutputSizeChanged(width, height);
        List<GPUImageBaseFilter> filters = getFilters();
        if (filters != null) {
            for (GPUImageBaseFilter filter : filters) {
                filter.onOutputSizeChanged(width, height);
            }
        }
    }

    /** The sound level of the latest audio frame, in dB, for filters that follow the sound. */
    protected double audioLevel;

    public void setAudioLevel(double audioLevel) {
        this.audioLevel = audioLevel;
    }

    /**
     * The device's direction in quarter turns (0 to 3), for the group and every filter of the chain.
     */
    public void setDirection(int direction) {
        // Only the filters that getFilters() returns at this call get the direction. Filters added
        // afterwards are not updated until this is called again.
        rotation = direction;
        List<GPUImageBaseFilter> filters = getFilters();
        if (filters != null) {
            for (GPUImageBaseFilter filter : filters) {
                filter.rotation = direction;
            }
        }
    }

    /**
     * The chain's parameters, the float uniforms of its ParamFilters (each filter's by name, the
     * filters in chain order), at most three: one seek bar each, 0..100 for 0..1.
     */
    private List<Object[]> paramSlots() {
        // Example: a chain of A (a ParamFilter with names x and y), B (plain) and C (a ParamFilter
        // with z and w) gives slots A.x, A.y and C.z, and C.w gets none. Each slot is {filter,
        // name}. The list is rebuilt on every call, so it follows changes to the chain.
        List<Object[]> slots = new ArrayList<>();
        List<GPUImageBaseFilter> filters = getFilters();
        if (filters != null) {
            for (GPUImageBaseFilter filter : filters) {
                if (filter instanceof ParamFilter) {
                    for (String name : ((ParamFilter) filter).getParamNames()) {
                        if (slots.size() < 3) {
                            slots.add(new Object[]{filter, name});
                        }
                    }
                }
            }
        }
        return slots;
    }

    public int getParamCount() {
        return paramSlots().size();
    }

    /** Always three values; those past getParamCount() are 0. */
    public int[] getParamValues() {
        int[] values = new int[3];
        List<Object[]> slots = paramSlots();
        for (int i = 0; i < slots.size(); i++) {
            // Scales 0..1 to 0..100 with rounding, so 0.375 becomes 38. Values outside 0..1 are
            // not clamped and give numbers outside 0..100.
            values[i] = Math.round(((ParamFilter) slots.get(i)[0]).getParam((String) slots.get(i)[1]) * 100);
        }
        return values;
    }

    /** Sets the first parameter. */
    public void setParam(int value) {
        // The -1 values leave the second and third parameters unchanged.
        setParams(value, -1, -1);
    }

    /** Sets the first three parameters; a negative value leaves its parameter as it is. */
    public void setParams(int first, int second, int third) {
        int[] values = {first, second, third};
        List<Object[]> slots = paramSlots();
        // Only existing slots are set. With a single slot, the second and third values are
        // ignored.
        for (int i = 0; i < slots.size(); i++) {
            // Zero counts as a value and sets the parameter to 0. As an example, 50 sets 0.5f.
            if (values[i] >= 0) {
                ((ParamFilter) slots.get(i)[0]).setParam((String) slots.get(i)[1], values[i] / 100f);
            }
        }
    }

    /** The first pass reads the input upside down (y to 1 - y), as for frames read back from GL. */
    private boolean flipped;

    // the coordinates given last and their flipped copy, made again when others are given
    private FloatBuffer flippedSource;
    private FloatBuffer flippedCoords;

    public void setFlipped(boolean flipped) {
        // Takes effect on the next draw, which is where the flipped copy is made.
        this.flipped = flipped;
    }

    /**
     * How the stickers of the chain pick their frame: 1001 by the wall clock, any other mode
     * (1002 when recorded frames are drawn again) by the time given to setFrameNumber.
     */
    public void setOutputType(int timeMode) {
        // Reaches only the sticker parts in the chain at this call, so call it again after adding
        // sticker filters.
        for (FrameSequenceRenderer part : stickerParts()) {
            part.setTimeMode(timeMode);
        }
    }

    /** The time of the frame drawn next, in the unit of the stickers' frame durations. */
    public void setFrameNumber(int time) {
        // As with setOutputType, only the parts present now get the time.
        for (FrameSequenceRenderer part : stickerParts()) {
            part.setFixedTime(time);
        }
    }

    private List<FrameSequenceRenderer> stickerParts() {
        // Collects the parts of every MultiPartFilter, in chain order, into a new list. Other
        // filters add nothing, and a null chain gives an empty list.
        List<FrameSequenceRenderer> parts = new ArrayList<>();
        List<GPUImageBaseFilter> filters = getFilters();
        if (filters != null) {
            for (GPUImageBaseFilter filter : filters) {
                if (filter instanceof MultiPartFilter) {
                    parts.addAll(((MultiPartFilter) filter).getParts());
                }
            }
        }
        return parts;
    }

    public void addFilter(GPUImageBaseFilter filter) {
        // Same as addPostFilter; the subclass decides where the filter lands in the chain.
        addPostFilter(filter);
    }

    /**
     * The filters drawn before what the group makes itself; none unless the group keeps them.
     */
    public List<GPUImageBaseFilter> getBeforeFilters() {
        return Collections.emptyList();
    }

    /**
     * Whether the group switches between sections of an effect.
     */
    public boolean hasValidSection() {
        return false;
    }

    /**
     * Moves to the next section when the latest detection result asks for it.
     */
    public void updateCurrentSection() {
    }

    // a sound the effect plays from its first drawn frame, over and over when cycle is set
    private Uri extraUri;
    private boolean cycle;
    private UriPlayer extraPlayer;

    public void setExtraUri(Uri extraUri) {
        this.extraUri = extraUri;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setListener(Listener listener) {
        this.sceneCallback = listener;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Draws the chain: the input through the first filter, each result through the next, the
     * last into frameBuffer (-1 for the default one). The first filter reads the input with the
     * given coordinates and the transform matrix; later ones read the frame buffers upright.
     */
    public void draw(int textureId, int frameBuffer, FloatBuffer cube, FloatBuffer texture) {
        List<GPUImageBaseFilter> filters = getFilters();
        // An empty chain draws nothing, not even the input, and the sound is not started.
        if (filters == null || filters.isEmpty()) {
            return;
        }
        // The player is made once, on the first draw with a non-empty chain. Calling setExtraUri
        // or setCycle after that does not change it until onDestroy drops it.
        if (extraUri != null && extraPlayer == null) {
            extraPlayer = new UriPlayer(extraUri, cycle);
            extraPlayer.start();
        }
        int count = filters.size();
        // A single filter draws straight from the input to the target, so no frame buffers are
        // needed.
        if (count > 1) {
            prepareFrameBuffers();
        }
        int input = textureId;
        for (int i = 0; i < count; i++) {
            GPUImageBaseFilter filter = filters.get(i);
            boolean last = i == count - 1;
            // Passes alternate between the two frame buffers. With three filters, pass 0 writes
            // buffer 0, pass 1 reads texture 0 and writes buffer 1, and pass 2 reads texture 1 and
            // writes the target, so no pass reads the texture it writes.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
                    last ? (frameBuffer == -1 ? 0 : frameBuffer) : frameBuffers[i % 2]);
            if (!last) {
                GLES20.glViewport(0, 0, frameWidth, frameHeight);
                // Intermediate buffers are cleared to transparent so nothing from the previous
                // frame shows where a filter leaves pixels undrawn. The last pass draws over
                // whatever the target already holds.
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else {
                GLES20.glViewport(0, 0, outputWidth, outputHeight);
            }
            if (i == 0) {
                // Only the first pass gets the transform matrix. Later passes read their own frame
                // buffers with fixed upright coordinates.
                filter.setTransformMatrix(transformMatrix);
                // The flipped copy is remade only when a different buffer object is passed in.
                // Changing the contents of the same buffer keeps the old copy.
                if (flipped && flippedSource != texture) {
                    flippedSource = texture;
                    flippedCoords = flipY(texture);
                }
                filter.draw(input, cube, flipped ? flippedCoords : texture);
            } else {
                filter.draw(input, cubeBuffer, passTextureBuffer);
            }
            if (!last) {
                input = frameTextures[i % 2];
            }
        }
        // The default frame buffer is rebound after drawing into the caller's buffer, so later GL
        // calls do not write into it. With -1 it is already bound.
        if (frameBuffer != -1) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    private void prepareFrameBuffers() {
        // The buffers are reused while the output size is unchanged. Otherwise both are freed and
        // made again at the new size.
        if (frameBuffers != null && frameWidth == outputWidth && frameHeight == outputHeight) {
            return;
        }
        releaseFrameBuffers();
        frameWidth = outputWidth;
        frameHeight = outputHeight;
        frameBuffers = new int[2];
        frameTextures = new int[2];
        GLES20.glGenFramebuffers(2, frameBuffers, 0);
        GLES20.glGenTextures(2, frameTextures, 0);
        for (int i = 0; i < 2; i++) {
            // bindTexture sets linear filtering and edge clamping, which OpenGL ES 2.0 requires
            // for a texture whose sides may not be powers of two.
            GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, frameTextures[i]);
            // Null data allocates storage of the output size without uploading any pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameWidth, frameHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameTextures[i], 0);
        }
        // Leaves texture 0 and frame buffer 0 bound so that later GL calls do not touch these
        // buffers.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void releaseFrameBuffers() {
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(2, frameBuffers, 0);
            GLES20.glDeleteTextures(2, frameTextures, 0);
            // Set to null so that a second call does nothing and the next prepareFrameBuffers
            // makes new buffers.
            frameBuffers = null;
            frameTextures = null;
        }
    }

    private static FloatBuffer flipY(FloatBuffer coords) {
        // Reads the whole buffer up to its limit, then puts its position back to 0 so the caller's
        // buffer is left ready for GL.
        float[] values = new float[coords.limit()];
        coords.position(0);
        coords.get(values);
        coords.position(0);
        // Odd indices are the y of each (x, y) pair. For example, 0,0, 1,0, 0,1, 1,1 becomes 0,1,
        // 1,1, 0,0, 1,0.
        for (int i = 1; i < values.length; i += 2) {
            values[i] = 1f - values[i];
        }
        return toBuffer(values);
    }

    private static FloatBuffer toBuffer(float[] values) {
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order, at four bytes per float. Position 0 lets GL read from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    @Override
    public void onDestroy() {
        // Stops the sound first, then frees the frame buffers, then lets the base class clean up.
        // A later draw would start a new player.
        if (extraPlayer != null) {
            extraPlayer.release();
            extraPlayer = null;
        }
        releaseFrameBuffers();
        super.onDestroy();
    }

    /**
     * Forgets what the group drew before, as after a camera switch.
     */
    public void onClear() {
    }
}
