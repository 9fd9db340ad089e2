/*
 * Joins two filter chains into one list, so both run on the same frame and see the same face data.
 * getFilters() appends the second chain's filters after the first's. It rebuilds only when either
 * child returns a different list object, and it initialises any filter not yet set up. Lifecycle
 * and resize calls are forwarded to both children, while extra pre- or post-filters are refused.
 */
package com.lemon.faceu.openglfilter.gpuimage.multisection;

import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于合并两个滤镜组为一个滤镜组。
 */
public class MergedFilterGroup extends GpuFilter {

    GpuFilter first;
    GpuFilter second;

    /**
     * Cached result and the child lists it came from, compared by reference.
     */
    List<GPUImageBaseFilter> combinedFilters;
    List<GPUImageBaseFilter> lastFirstList;
    List<GPUImageBaseFilter> lastSecondList;

    public MergedFilterGroup(GpuFilter first, GpuFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public List<GPUImageBaseFilter> getFilters() {
        List<GPUImageBaseFilter> firstList = this.first.getFilters();
        List<GPUImageBaseFilter> secondList = this.second.getFilters();

        if (firstList != lastFirstList || secondList != lastSecondList) {
            combinedFilters = new ArrayList<>();
            for (int i = 0; i < firstList.size(); i++) {
                combinedFilters.add(firstList.get(i));
            }

            for (int i = 0; i < secondList.size(); i++) {
                combinedFilters.add(secondList.get(i));
            }

            lastFirstList = firstList;
            lastSecondList = secondList;

            for (GPUImageBaseFilter filter : combinedFilters) {
                // Filters not yet set up are initialised and sized to this group's current output
                // size.
                if (!filter.isInitialized()) {
                    filter.init();
                    filter.onOutputSizeChanged(outputWidth, outputHeight);
                }
            }
        }
        return combinedFilters;
    }

    @Override
    public void onInit() {
        this.first.init();
        this.second.init();
        super.onInit();
        // Computed after both children are initialised; true when either child's flag is true.
        needsUpdate = this.first.needsUpdate || this.second.needsUpdate;
    }

    @Override
    public void onDestroy() {
        this.first.destroy();
        this.second.destroy();
        super.onDestroy();
    }

    @Override
    public void onRelease() {
        this.first.onRelease();
        this.second.onRelease();
        super.onRelease();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.first.onPause();
        this.second.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.first.onResume();
        this.second.onResume();
    }

    @Override
    public FaceModel[] process(FaceData facesData, int width, int height) {
        // Both children get the full, unsplit face data, and the caller's face array is returned
        // unchanged.
        this.first.process(facesData, width, height);
        this.second.process(facesData, width, height);
        return facesData.faces;
    }

    @Override
    public void onClear() {
        super.onClear();
        this.first.onClear();
        this.second.onClear();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        this.first.onOutputSizeChanged(width, height);
        this.second.onOutputSizeChanged(width, height);
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void addPreFilter(GPUImageBaseFilter filter) {
        // Any call fails with a RuntimeException, so this group never holds pre- or post-filters.
        throw new RuntimeException("this method should not been call!");
    }

    @Override
    public void addPostFilter(GPUImageBaseFilter filter) {
        throw new RuntimeException("this method should not been call!");
    }
}
