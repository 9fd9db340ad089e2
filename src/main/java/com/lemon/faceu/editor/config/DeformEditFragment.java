/*
 * Edits a DeformConfig on its page, field by field instead of through ConfigForm.bindItem, since a
 * deformation is not handled as a FilterItem here. Strengths and landmark indices round-trip as
 * comma lists through ArrayStringCodec. pointItems is converted between its list form and an int
 * array. The trigger uses the shared radio mapping.
 */
package com.lemon.faceu.editor.config;

import android.view.View;

import com.lemon.faceu.editor.R;
import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.multisection.DeformConfig;

import java.util.ArrayList;

/**
 * Edits a face deformation of a sectioned effect: its name, folder, trigger, faces, the
 * landmarks it moves and its eight strengths (comma lists).
 */
public class DeformEditFragment extends StickerEditFragment {
    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_multi_section_deform_config;
    }

    @Override
    void bind(View root, Object payload) {
        DeformConfig filter = (DeformConfig) payload;
        ConfigForm.setText(root, ResourceIds.ViewIdRes.et_name, filter.name);
        ConfigForm.setText(root, ResourceIds.ViewIdRes.et_res_list, filter.resourcePath);
        ConfigForm.setText(root, ResourceIds.ViewIdRes.et_max_face_count, filter.maxCount);
        ConfigForm.setText(root, ResourceIds.ViewIdRes.et_eight_param, ArrayStringCodec.floatArrayToString(filter.strengths));
        // A null list is shown as an empty array, so the field is filled rather than failing.
        int[] points = new int[null == filter.pointItems ? 0 : filter.pointItems.size()];
        for (int i = 0; i < points.length; i++) {
            // Each boxed index is unboxed into the array that the codec encodes.
            points[i] = filter.pointItems.get(i);
        }
        ConfigForm.setText(root, ResourceIds.ViewIdRes.et_index_list, ArrayStringCodec.intArrayToString(points));
        ConfigForm.checkTrigger(root, filter.triggerType);
    }

    @Override
    void read(View root, Object payload) {
        DeformConfig filter = (DeformConfig) payload;
        filter.name = ConfigForm.text(root, ResourceIds.ViewIdRes.et_name);
        filter.resourcePath = ConfigForm.text(root, ResourceIds.ViewIdRes.et_res_list);
        // Face count text that doesn't parse keeps the previous count.
        filter.maxCount = ConfigForm.number(root, ResourceIds.ViewIdRes.et_max_face_count, filter.maxCount);
        String strengths = ConfigForm.text(root, ResourceIds.ViewIdRes.et_eight_param);
        // Empty text gives an empty array directly, so the codec never sees an empty string.
        filter.strengths = strengths.isEmpty() ? new float[0] : ArrayStringCodec.stringToFloatArray(strengths);
        // A new list is built on each read, so indices removed from the text are dropped from the
        // config.
        filter.pointItems = new ArrayList<>();
        for (int index : ArrayStringCodec.stringToIntArray(ConfigForm.text(root, ResourceIds.ViewIdRes.et_index_list))) {
            filter.pointItems.add(index);
        }
        // The trigger is read last. With no button checked the old code stays.
        filter.triggerType = ConfigForm.trigger(root, filter.triggerType);
    }
}
