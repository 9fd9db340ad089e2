package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FullScreenFragment;

import java.util.List;

/**
 * A page of MultiSectionFragment that edits one entry of the state machine: the section it
 * leaves, the trigger, the section it goes to (the sections to choose from are their hints)
 * and, for the time-out trigger, the time in ms. When the page finishes a new entry from the
 * fields replaces the old one in the parent.
 */
public class StateEditFragment extends FullScreenFragment {
    ArrayStringCodec.ParamPairCallback listener;
    List<String> sectionLabels;
    MultiSectionFragment.StateEntry stateEntry;
    View rootView;

    /**
     * Must be called before the view is created for the hints and fields to be filled.
     */
    public void setStateEntry(List<String> sectionLabels, MultiSectionFragment.StateEntry stateEntry) {
        this.sectionLabels = sectionLabels;
        this.stateEntry = stateEntry;
    }

    @Override
    protected int getContentLayoutId() {
        return ResourceIds.LayoutRes.layout_state_machine_config;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement ParamPairCallback, or attaching throws
        // ClassCastException.
        listener = (ArrayStringCodec.ParamPairCallback) getParentFragment();
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        rootView = contentView;
        String hint = ArrayStringCodec.listToString(sectionLabels);
        ((TextView) contentView.findViewById(ResourceIds.ViewIdRes.et_old_section_name)).setHint(hint);
        ((TextView) contentView.findViewById(ResourceIds.ViewIdRes.et_new_section_name)).setHint(hint);
        if (null != stateEntry) {
            ConfigForm.setText(contentView, ResourceIds.ViewIdRes.et_old_section_name, stateEntry.configKey);
            ConfigForm.setText(contentView, ResourceIds.ViewIdRes.et_new_section_name, stateEntry.stateConfig.sectionName);
            ConfigForm.setText(contentView, ResourceIds.ViewIdRes.et_time_out_duration, stateEntry.stateConfig.durationMs);
            ConfigForm.checkTrigger(contentView, stateEntry.triggerType);
        }
    }

    @Override
    public void finishFragment(boolean delayed) {
        // With no view both names are "", so nothing is replaced.
        String oldSection = null == rootView ? "" : ConfigForm.text(rootView, ResourceIds.ViewIdRes.et_old_section_name);
        String newSection = null == rootView ? "" : ConfigForm.text(rootView, ResourceIds.ViewIdRes.et_new_section_name);
        // An entry needs both sections.
        if (null != stateEntry && !StringUtils.isEmpty(oldSection) && !StringUtils.isEmpty(newSection)) {
            // A new entry is built rather than editing the old one, which is passed along so the
            // parent knows which one to replace.
            MultiSectionFragment.StateEntry entry = new MultiSectionFragment.StateEntry();
            entry.configKey = oldSection;
            // The old entry's trigger is passed along with the view to ConfigForm.trigger.
            entry.triggerType = ConfigForm.trigger(rootView, stateEntry.triggerType);
            entry.stateConfig = new FilterGroup.SectionState();
            entry.stateConfig.sectionName = newSection;
            // The old duration is narrowed to int before it is passed as the second argument.
            entry.stateConfig.durationMs = StringUtils.parseInt(
                    ConfigForm.text(rootView, ResourceIds.ViewIdRes.et_time_out_duration), (int) stateEntry.stateConfig.durationMs);
            listener.replaceState(stateEntry, entry);
        }
        super.finishFragment(delayed);
    }
}
