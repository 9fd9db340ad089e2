/*
 * Edits an AnimatedFilter's shared sticker fields through ConfigForm, plus its two anchor
 * fractions. bind shows them as text, and read parses them back after the shared fields are read.
 */
package com.lemon.faceu.editor.config;

import android.view.View;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter;
import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * Edits a relative full-screen sticker of a sectioned effect: its frames, trigger and anchor
 * point (fractions of its size).
 */
public class AnimatedFilterEditFragment extends StickerEditFragment {
    @Override
    protected int getContentLayoutId() {
        return ResourceIds.LayoutRes.layout_multi_section_dsr_config;
    }

    @Override
    void bind(View root, Object payload) {
        AnimatedFilter filter = (AnimatedFilter) payload;
        ConfigForm.bindItem(root, filter);
        // The float goes through String.valueOf, so an anchor of 0.5f shows as "0.5".
        ConfigForm.setText(root, ResourceIds.ViewIdRes.et_poirtX, filter.anchorX);
        ConfigForm.setText(root, ResourceIds.ViewIdRes.et_poirtY, filter.anchorY);
    }

    @Override
    void read(View root, Object payload) {
        AnimatedFilter filter = (AnimatedFilter) payload;
        ConfigForm.readItem(root, filter);
        // Unlike the integer fields, the anchor has no fallback value: the field takes whatever
        // StringUtils.parseDouble returns for the trimmed text, cast to float.
        filter.anchorX = (float) StringUtils.parseDouble(ConfigForm.text(root, ResourceIds.ViewIdRes.et_poirtX));
        filter.anchorY = (float) StringUtils.parseDouble(ConfigForm.text(root, ResourceIds.ViewIdRes.et_poirtY));
    }
}
