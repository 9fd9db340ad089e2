package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.uimodule.base.FullScreenFragment;

import java.util.List;

/**
 * A page of MultiSectionFragment that edits one section: its name, tips and the stickers it
 * shows (a comma list; the stickers to choose from are its hint). When the page finishes a new
 * section from the fields replaces the old one in the parent.
 */
public class SectionEditFragment extends FullScreenFragment {
    ArrayStringCodec.GpuFilterPairCallback listener;
    List<String> stickerKeys;
    FilterGroup.SectionInfo sectionInfo;
    View rootView;

    /**
     * Must be called before the view is created for the fields and the hint to be filled.
     */
    public void setSectionInfo(List<String> stickerKeys, FilterGroup.SectionInfo sectionInfo) {
        this.stickerKeys = stickerKeys;
        this.sectionInfo = sectionInfo;
    }

    @Override
    protected int getContentLayoutId() {
        return ResourceIds.LayoutRes.layout_section_config;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement GpuFilterPairCallback, or attaching throws
        // ClassCastException.
        listener = (ArrayStringCodec.GpuFilterPairCallback) getParentFragment();
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        rootView = contentView;
        ((TextView) contentView.findViewById(ResourceIds.ViewIdRes.et_section_filter_list))
                .setHint(ArrayStringCodec.listToString(stickerKeys));
        if (null != sectionInfo) {
            ConfigForm.setText(contentView, ResourceIds.ViewIdRes.et_section_name, sectionInfo.sectionLabel);
            ConfigForm.setText(contentView, ResourceIds.ViewIdRes.et_section_tips, sectionInfo.sectionTag);
            ConfigForm.setText(contentView, ResourceIds.ViewIdRes.et_section_filter_list,
                    ArrayStringCodec.listToString(sectionInfo.filterNames));
        }
    }

    @Override
    public void finishFragment(boolean delayed) {
        // With no view the label is "", so nothing is replaced.
        String label = null == rootView ? "" : ConfigForm.text(rootView, ResourceIds.ViewIdRes.et_section_name);
        // A section needs a name, the key it is stored under.
        if (null != sectionInfo && !label.isEmpty()) {
            // A new section is built rather than editing the old one, which is passed along so the
            // parent knows which one to replace.
            FilterGroup.SectionInfo section = new FilterGroup.SectionInfo();
            section.sectionLabel = label;
            section.sectionTag = ConfigForm.text(rootView, ResourceIds.ViewIdRes.et_section_tips);
            // There is no field for maxIndex, so it is carried over unchanged.
            section.maxIndex = sectionInfo.maxIndex;
            section.filterNames = ArrayStringCodec.stringToList(
                    ConfigForm.text(rootView, ResourceIds.ViewIdRes.et_section_filter_list));
            listener.replaceSection(sectionInfo, section);
        }
        super.finishFragment(delayed);
    }
}
