/*
 * Keeps the filters added to it as a tree, since a child may itself be a NestedFilterGroup, and
 * gives GpuFilter the leaves in depth-first order. Each add rebuilds that leaf list. The lifecycle
 * calls (init, destroy, pause, resume, release) walk the leaf list, so the outermost group reaches
 * every leaf.
 */
package com.lemon.faceu.openglfilter.gpuimage.multisection;

import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 将嵌套的滤镜组展开为一个滤镜列表。
 */
public class NestedFilterGroup extends GpuFilter {

    /**
     * Direct children in add order, groups included. flatten reads this list and never changes it.
     */
    protected List<GPUImageBaseFilter> childFilters = new ArrayList<>();
    /**
     * Leaf filters, depth-first. For example, children A, G(B, C), D give A, B, C, D, and a group
     * with no leaves adds nothing.
     */
    protected List<GPUImageBaseFilter> flattenedFilters = new ArrayList<>();

    @Override
    public List<GPUImageBaseFilter> getFilters() {
        // This is always the same list object. flatten() clears and refills it in place, so an
        // identity check on it never sees a change.
        return flattenedFilters;
    }

    @Override
    public void addPreFilter(GPUImageBaseFilter filter) {
        // Null is ignored. Every add re-flattens the whole tree.
        if (filter != null) {
            childFilters.add(filter);
            flatten();
        }
    }

    @Override
    public void addPostFilter(GPUImageBaseFilter filter) {
        // Pre and post filters share one list in call order, with no separate post position.
        addPreFilter(filter);
    }

    @Override
    public void onInit() {
        // Leaves added after this call are not initialized by it.
        super.onInit();
        // Only leaf filters are initialized, not nested groups themselves.
        for (int i = 0; i < flattenedFilters.size(); i++) {
            flattenedFilters.get(i).init();
        }
    }

    @Override
    public void onDestroy() {
        // Leaves are destroyed before the group's own resources.
        for (GPUImageBaseFilter filter : flattenedFilters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRelease() {
        for (GPUImageBaseFilter filter : flattenedFilters) {
            filter.onRelease();
        }

        // Direct children, nested groups included, are released only when this flag is set.
        if (FeatureConfig.releaseChildFilters) {
            for (GPUImageBaseFilter filter : childFilters) {
                filter.onRelease();
            }
        }

        super.onRelease();
    }

    @Override
    public void onPause() {
        // Pause and resume run the group's own step first, then each leaf in chain order.
        super.onPause();
        for (GPUImageBaseFilter filter : flattenedFilters) {
            filter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (GPUImageBaseFilter filter : flattenedFilters) {
            filter.onResume();
        }
    }

    public List<GPUImageBaseFilter> getFlattenedFilters() {
        return flattenedFilters;
    }

    public void flatten() {
        // This recurses into nested groups, so a group that contains itself, directly or
        // indirectly, never terminates.
        if (childFilters != null) {
            // Cleared first so that repeated calls rebuild the list rather than append to it.
            flattenedFilters.clear();
            for (GPUImageBaseFilter filter : childFilters) {
                if (filter instanceof NestedFilterGroup) {
                    NestedFilterGroup nestedGroup = (NestedFilterGroup) filter;
                    // Nested groups are flattened again first, so their current children are
                    // picked up.
                    nestedGroup.flatten();
                    // This local shadows the field, and the field is reached through this.
                    List<GPUImageBaseFilter> flattenedFilters = nestedGroup.getFlattenedFilters();
                    if (flattenedFilters != null && !flattenedFilters.isEmpty()) {
                        this.flattenedFilters.addAll(flattenedFilters);
                    }
                } else {
                    flattenedFilters.add(filter);
                }
            }
        }
    }
}
