/*
 * Shows an AmbienceFilter's shared sticker fields on its page and writes them back through
 * ConfigForm.bindItem and readItem, so only name, frame size, frame count, frame time and trigger
 * are edited.
 */
package com.lemon.faceu.editor.config;

import android.view.View;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AmbienceFilter;

/**
 * Edits an ambience sticker of a sectioned effect: its frames and trigger.
 */
public class AmbienceFilterEditFragment extends StickerEditFragment {
    @Override
    protected int getContentLayoutId() {
        return ResourceIds.LayoutRes.layout_multi_section_dsc_config;
    }

    @Override
    void bind(View root, Object payload) {
        // The payload must be an AmbienceFilter, or the cast throws.
        AmbienceFilter filter = (AmbienceFilter) payload;
        ConfigForm.bindItem(root, filter);
    }

    @Override
    void read(View root, Object payload) {
        AmbienceFilter filter = (AmbienceFilter) payload;
        ConfigForm.readItem(root, filter);
    }
}
