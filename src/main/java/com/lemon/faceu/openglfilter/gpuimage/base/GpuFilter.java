package com.lemon.faceu.openglfilter.gpuimage.base;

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
                               String detectEngine, GpuFilter2 filter);
    }

    protected Listener sceneCallback;
    /** The group draws again on frames without a new input, for animations. */
    public boolean needsUpdate;

    public abstract List<GPUImageBaseFilter> getFilters();

    public abstract void addPreFilter(GPUImageBaseFilter filter);

    public abstract void addPostFilter(GPUImageBaseFilter filter);

    public void addFilter(GPUImageBaseFilter filter) {
        addPostFilter(filter);
    }

    public void setListener(Listener listener) {
        this.sceneCallback = listener;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Forgets what the group drew before, as after a camera switch.
     */
    public void onClear() {
    }
}
