package com.lemon.faceu.editor.config;

import android.view.View;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;

/**
 * Edits a face sticker of a sectioned effect: its frames, trigger and where it sits on the face.
 */
public class PointFilterEditFragment extends StickerEditFragment {
    @Override
    protected int getContentLayoutId() {
        return ResourceIds.LayoutRes.layout_multi_section_dsd_config;
    }

    @Override
    void bind(View root, Object payload) {
        // The payload must be a PointFilter. bind and read go through the same ConfigForm pair so
        // the fields round-trip.
        PointFilter filter = (PointFilter) payload;
        ConfigForm.bindPoint(root, filter);
    }

    @Override
    void read(View root, Object payload) {
        PointFilter filter = (PointFilter) payload;
        ConfigForm.readPoint(root, filter);
    }
}
