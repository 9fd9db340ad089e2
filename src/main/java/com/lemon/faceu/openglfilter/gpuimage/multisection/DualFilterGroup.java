/*
 * Combines two filter chains into one, sending the first detected face to the first chain and the
 * second face to the second. process() splits the incoming faces into two reused single-face
 * inputs. getFilters() builds one flat render list from pre-filters, the second chain, the first
 * chain and post-filters, and rebuilds it only when either child returns a different list object.
 * Init, destroy, release, pause, resume, clear and resize reach both children, but only init,
 * destroy, release and resize also reach the pre- and post-filters.
 */
package com.lemon.faceu.openglfilter.gpuimage.multisection;

import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 双人滤镜生成器，支持组合2个单人滤镜。
 */
public class DualFilterGroup extends GpuFilter {

    GpuFilter first;
    GpuFilter second;

    /**
     * Reused on every frame; only faces[0] of each is filled, though each array holds
     * MAX_FACE_COUNT slots.
     */
    FaceData firstInput;
    FaceData secondInput;

    /**
     * Cached flat list and the two child lists it was built from, compared by reference.
     */
    List<GPUImageBaseFilter> combinedFilters;
    List<GPUImageBaseFilter> lastFirstList;
    List<GPUImageBaseFilter> lastSecondList;

    /**
     * Filters run before and after both chains, filled by addPreFilter and addPostFilter.
     */
    List<GPUImageBaseFilter> preFilters;
    List<GPUImageBaseFilter> postFilters;

    public DualFilterGroup(GpuFilter first, GpuFilter second) {
        this.first = first;
        this.second = second;
        firstInput = new FaceData();
        firstInput.faces = new FaceModel[FaceData.MAX_FACE_COUNT];
        secondInput = new FaceData();
        secondInput.faces = new FaceModel[FaceData.MAX_FACE_COUNT];
        preFilters = new ArrayList<>();
        postFilters = new ArrayList<>();
    }

    /**
     * Each NestedFilterGroup in the list is re-flattened and replaced by its leaf filters, and an empty
     * group adds nothing. Other filters are appended as they are.
     */
    void flattenInto(List<GPUImageBaseFilter> in, List<GPUImageBaseFilter> out) {
        for (GPUImageBaseFilter filter : in) {
            if (filter instanceof NestedFilterGroup) {
                NestedFilterGroup nestedGroup = (NestedFilterGroup) filter;
                // flatten() runs before the result is read on each pass; a null result is skipped
                // like an empty one.
                nestedGroup.flatten();
                List<GPUImageBaseFilter> flattenedFilters = nestedGroup.getFlattenedFilters();
                if (flattenedFilters != null && !flattenedFilters.isEmpty()) {
                    out.addAll(flattenedFilters);
                }
            } else {
                out.add(filter);
            }
        }
    }

    @Override
    public List<GPUImageBaseFilter> getFilters() {
        List<GPUImageBaseFilter> firstList = this.first.getFilters();
        List<GPUImageBaseFilter> secondList = this.second.getFilters();

        // Only the identity of the child lists is compared, so adding to preFilters or postFilters
        // alone does not rebuild a list already cached.
        if (firstList != lastFirstList || secondList != lastSecondList) {
            combinedFilters = new ArrayList<>();
            flattenInto(preFilters, combinedFilters);
            flattenInto(secondList, combinedFilters);
            // The second chain is placed before the first in render order.
            flattenInto(firstList, combinedFilters);
            flattenInto(postFilters, combinedFilters);

            lastFirstList = firstList;
            lastSecondList = secondList;

            // Filters not yet initialised, such as ones newly returned by a child, are set up and
            // sized to this group's current output size.
            for (GPUImageBaseFilter filter : combinedFilters) {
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
        // Children and extra filters are initialised before this group's own onInit().
        this.first.init();
        this.second.init();
        for (int i = 0; i < preFilters.size(); i++) {
            preFilters.get(i).init();
        }
        for (int i = 0; i < postFilters.size(); i++) {
            postFilters.get(i).init();
        }
        super.onInit();
    }

    @Override
    public void onDestroy() {
        for (GPUImageBaseFilter filter : preFilters) {
            filter.destroy();
        }

        for (GPUImageBaseFilter filter : postFilters) {
            filter.destroy();
        }

        this.first.destroy();
        this.second.destroy();
        super.onDestroy();
    }

    @Override
    public void onRelease() {
        for (GPUImageBaseFilter filter : preFilters) {
            filter.onRelease();
        }

        for (GPUImageBaseFilter filter : postFilters) {
            filter.onRelease();
        }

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
        // Example: with faceCount 1, the first input gets faces[0] and count 1 while the second
        // gets faces[1] and count 0; with faceCount 2 or more each gets count 1 and any later
        // faces are dropped.
        firstInput.faces[0] = facesData.faces[0];
        firstInput.faceCount = facesData.faceCount > 0 ? 1 : 0;
        this.first.process(firstInput, width, height);
        secondInput.faces[0] = facesData.faces[1];
        secondInput.faceCount = facesData.faceCount > 1 ? 1 : 0;
        this.second.process(secondInput, width, height);
        // The caller's face array is returned unchanged; the children's results are ignored.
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
        for (GPUImageBaseFilter filter : preFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        for (GPUImageBaseFilter filter : postFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void addPreFilter(GPUImageBaseFilter filter) {
        preFilters.add(filter);
    }

    @Override
    public void addPostFilter(GPUImageBaseFilter filter) {
        postFilters.add(filter);
    }

    @Override
    public void setListener(Listener listener) {
        // Only the first chain receives the listener.
        this.first.setListener(listener);
    }
}
