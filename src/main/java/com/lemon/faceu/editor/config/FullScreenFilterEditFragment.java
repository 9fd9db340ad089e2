package com.lemon.faceu.editor.config;

import android.view.View;
import android.widget.RadioGroup;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilter;

/**
 * Edits a full-screen sticker of a sectioned effect: its frames, trigger, and whether it sits at
 * the top of the screen or at its bottom.
 */
public class FullScreenFilterEditFragment extends StickerEditFragment {
    @Override
    protected int getContentLayoutId() {
        return ResourceIds.LayoutRes.layout_multi_section_dsv_config;
    }

    @Override
    void bind(View root, Object payload) {
        // The payload must be a FullScreenFilter; any other type fails here with
        // ClassCastException.
        FullScreenFilter filter = (FullScreenFilter) payload;
        ConfigForm.bindItem(root, filter);
        ((RadioGroup) root.findViewById(ResourceIds.ViewIdRes.rg_screen_pos)).check(filter.alignScreenTop
                ? ResourceIds.ViewIdRes.rb_screen_top : ResourceIds.ViewIdRes.rb_screen_bottom);
    }

    @Override
    void read(View root, Object payload) {
        FullScreenFilter filter = (FullScreenFilter) payload;
        ConfigForm.readItem(root, filter);
        // Only a checked bottom button means bottom; no selection (-1) reads as top.
        filter.alignScreenTop = ((RadioGroup) root.findViewById(ResourceIds.ViewIdRes.rg_screen_pos))
                .getCheckedRadioButtonId() != ResourceIds.ViewIdRes.rb_screen_bottom;
    }
}
