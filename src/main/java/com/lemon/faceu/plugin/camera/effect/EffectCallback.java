package com.lemon.faceu.plugin.camera.effect;

import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.openglfilter.compose.Recorder;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.plugin.camera.misc.FilterParams;

/**
 * What the effect and filter panels ask of the camera: the effect and filters to use, a sticker
 * or extra filter to add, and the camera state to report.
 */
public interface EffectCallback {
    void onEffectSelected(long effectId);

    void onFilterDataChanged(FilterParams[] filterData, int separateStartIndex);

    void onUseEffect(long effectId);

    void onMaterialSelected(EffectInfo info);

    void onAddFilter(GPUImageBaseFilter filter);

    void onAddEffect(Recorder faceEffect);

    void onClearFilters();

    void setCameraListener(CuteCameraFragment.CameraStateListener listener);

    void onNoFaceChanged(boolean found);

    void setSkipTips(boolean ignore);

    long getEffectId();

    FilterParams[] getFilterDataList();

    void onDistortionSize(int width, int height);
}
