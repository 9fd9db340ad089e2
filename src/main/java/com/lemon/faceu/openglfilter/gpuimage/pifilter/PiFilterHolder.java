/*
 * Wraps one PiFilter in a NestedFilterGroup configured by a PiConfig. isEnabled reports the
 * config's enabled flag, while setEnabled keeps a separate flag and forwards it to the PiFilter.
 * onInit adds the PiFilter, may re-initialize an EnvFilter, runs the group init and then reports
 * effect parameters to the scene callback.
 */
package com.lemon.faceu.openglfilter.gpuimage.pifilter;

import android.content.res.AssetManager;

import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
import com.lemon.faceu.openglfilter.gpuimage.env.EnvFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.NestedFilterGroup;
import com.lemon.faceu.sdk.utils.StringUtils;

public final class PiFilterHolder extends NestedFilterGroup {
    private PiFilter piFilter;
    private PiConfig config;
    private String sceneName;
    private boolean filterEnabled;

    public PiFilterHolder(AssetManager assetManager, String resourcePath, PiConfig config) {
        this.sceneName = config.sceneName;
        this.piFilter = new PiFilter(assetManager, resourcePath);
        this.config = config;
    }

    /**
     * filterEnabled starts false, so the EnvFilter step in onInit is skipped unless this is called
     * with true beforehand.
     */
    public void setEnabled(boolean enabled) {
        filterEnabled = enabled;
        piFilter.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return config.enabled;
    }

    @Override
    public void onInit() {
        addFilter(piFilter);

        // Needs both the config flag and the setEnabled flag. Only the first EnvFilter whose
        // intensity is exactly 1 is reset and re-initialized, and this happens before the group's
        // own init.
        if (this.isEnabled() && filterEnabled) {
            for (GPUImageBaseFilter f : flattenedFilters) {
                if (f instanceof EnvFilter) {
                    EnvFilter filter = (EnvFilter) f;
                    if (filter.intensity == 1) {
                        filter.reset();
                        filter.init();
                        break;
                    }
                }
            }
        }
        super.onInit();
        if (this.sceneCallback != null) {
            // Reports the largest angle count over all filters and the last LabeledFilter with a
            // non-empty label; 0 and null when none qualify.
            int angleCount = 0;
            LabeledFilter labeledFilter = null;
            for (GPUImageBaseFilter base : flattenedFilters) {
                angleCount = (base.getAngleCount() > angleCount) ? base.getAngleCount() : angleCount;
                if (base instanceof LabeledFilter && !StringUtils.isEmpty(((LabeledFilter) base).getLabel())) {
                    labeledFilter = (LabeledFilter) base;
                }
            }
            this.sceneCallback.applyEffectParams(angleCount, "", -1, 0xffff, sceneName, labeledFilter);
        }
    }
}
