/*
 * Lets a user edit one multi-section effect (a FilterGroup) in a single scrolling list with three
 * blocks: stickers, sections, and state transitions. The user can add or delete entries in each
 * block, or open a child editor for one. Every change is written straight into the group's maps.
 * bindEffect then calls rebuildLists, which turns those maps into three sorted lists, and
 * refreshes the adapter. The adapter, the click listeners and the delete dialog all turn a row
 * position back into a list index with the same offsets, so those lists must be rebuilt after
 * every map change and before the adapter is notified. bindEffect must supply a non-null group
 * before any listener or rebuild runs, and collectConfig hands the edited group back.
 */
package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionConfig;
import com.lemon.faceu.openglfilter.gpuimage.makeup.MakeupConfig;
import com.lemon.faceu.openglfilter.gpuimage.multisection.DeformConfig;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.base.FilterParser;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AmbienceFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;
import com.lemon.faceu.openglfilter.gpuimage.pi3d.Pi3DConfig;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the three replace callbacks, which take an old and a new sticker, section or state
 * entry. Each one rewrites the matching map in effectConfig and then rebinds, so the list shows
 * the edit.
 */
public class MultiSectionFragment extends FullScreenFragment
        implements ArrayStringCodec.GpuFilterSettingsPairCallback, ArrayStringCodec.GpuFilterPairCallback, ArrayStringCodec.ParamPairCallback {

    /**
     * One flattened row of the nested sectionStates map: configKey is the outer key, triggerType
     * the inner key, and stateConfig the value. replaceState uses the old entry's two keys to find
     * and remove the slot it replaces.
     */
    public static class StateEntry {
        String configKey;
        int triggerType;
        FilterGroup.SectionState stateConfig;
    }

    /**
     * Shown in the header view and passed to FilterConfig.loadEffect when the directory is
     * scanned; starts empty until bindEffect sets it.
     */
    String effectName = "";
    TextView nameView;
    EditText initSectionEdit;
    /**
     * Set in onAttach by casting the host activity, and invoked when the option-menu icon is
     * tapped.
     */
    ArrayStringCodec.CompletionCallback activityCallback;
    /**
     * The group being edited. It is mutated in place, so the caller of collectConfig gets back the
     * same object it passed to bindEffect.
     */
    FilterGroup effectConfig;
    /**
     * These three lists are sorted snapshots of effectConfig's maps, rebuilt only by rebuildLists.
     * Adapter positions index into them, so they go stale after any direct map change until the
     * next rebuild.
     */
    List<StateEntry> stateItems = new ArrayList<>();
    List<FilterGroup.StickerInfo> filterItems = new ArrayList<>();
    List<FilterGroup.SectionInfo> sectionItems = new ArrayList<>();

    RecyclerView recyclerView = null;
    MultiSectionAdapter adapter = null;

    /**
     * Raised by FilterViewHolder.bind around its setChecked call. Without it, a checkbox changed
     * by code during binding would toggle the editing filter as if the user had tapped it.
     */
    boolean suppressCheckEvents = false;

    /**
     * Writes every edit of the default-section field into effectConfig.defaultSection, untrimmed.
     * bindEffect's setText also fires it, which writes the same value straight back.
     */
    TextWatcher initSectionWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            effectConfig.defaultSection = s.toString();
        }
    };

    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Both tags are written by onBindViewHolder for each bound row, so they always match
            // the row's current position and type.
            int viewType = (Integer)v.getTag(ResourceIds.ViewIdRes.viewtype);
            int position = (Integer)v.getTag(ResourceIds.ViewIdRes.viewposition);
            // Add rows return false so the long press is not consumed and nothing is deleted.
            // Every other row opens a confirmation dialog.
            if(MultiSectionAdapter.VIEW_TYPE_ADD == viewType ||
                    MultiSectionAdapter.VIEW_TYPE_DIVIDER == viewType) {
                return false;
            }

            ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setContent("是否删除？");
            confirmDialog.setConfirmText(getString(ResourceIds.StringRes.str_ok));
            confirmDialog.setCancelText(getString(ResourceIds.StringRes.str_cancel));

            // The type and position are captured now, when the long press happens, and are used
            // later when Confirm is pressed.
            confirmDialog.setConfirmListener(new DeleteDialogListener(viewType, position));
            confirmDialog.setCanceledOnTouchOutside(true);

            confirmDialog.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            confirmDialog.show();
            return true;
        }
    };

    /**
     * Turns the captured adapter position back into a list index with the adapter's offsets:
     * filters at position - 1, sections at position - F - 3, states at position - F - S - 5, where
     * F and S are the filter and section counts. For example, with F = 2 and S = 1, a section at
     * position 5 is index 0 and a state at position 8 is index 0.
     */
    class DeleteDialogListener implements DialogInterface.OnClickListener {
        int type;
        int position;

        public DeleteDialogListener(int type, int position) {
            this.type = type;
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if(MultiSectionAdapter.VIEW_TYPE_FILTER == type) {
                FilterGroup.StickerInfo sticker = filterItems.get(position - 1);
                // The entry is removed from the map by its resourceKey; the list row disappears
                // only after the rebuild below.
                effectConfig.stickerInfos.remove(sticker.resourceKey);
            } else if(MultiSectionAdapter.VIEW_TYPE_SECTION == type) {
                FilterGroup.SectionInfo sectionInfo = sectionItems.get(position - filterItems.size() - 3);
                effectConfig.sectionInfos.remove(sectionInfo.sectionLabel);
            } else if(MultiSectionAdapter.VIEW_TYPE_STATE == type) {
                StateEntry entry = stateItems.get(position - filterItems.size() - sectionItems.size() - 5);
                // Only the inner trigger entry is removed. The outer map for configKey stays even
                // when it becomes empty, and an empty inner map simply adds no rows.
                Map<Integer, FilterGroup.SectionState> stateMap = effectConfig.sectionStates.get(entry.configKey);
                stateMap.remove(entry.triggerType);
            }

            // The rebuild must come before notifyDataSetChanged so that getItemCount and the
            // position offsets match the shrunken maps.
            rebuildLists();
            adapter.notifyDataSetChanged();
            dialogInterface.dismiss();
        }
    }


    /**
     * Shows a menu of five sticker actions under request code 0. onFragmentResult maps the chosen
     * item id to the matching add or scan method.
     */
    View.OnClickListener addSectionMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            MenuDialog menuDialog = new MenuDialog();
            menuDialog.addItem(0, "添加对点动态贴纸");
            menuDialog.addItem(1, "添加全屏动态贴纸");
            menuDialog.addItem(2, "添加形变特效");
            menuDialog.addItem(3, "扫描目录中新增特效");
            menuDialog.addItem(4, "添加全屏动态贴纸-Relative");

            menuDialog.setNegativeButton(getString(ResourceIds.StringRes.str_cancel),
                    true, 0xff11ca9d);

            startFragmentForResult(0, menuDialog.build());
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener addSectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // A new section gets the label "z" plus the current time in milliseconds, an empty
            // tag, maxIndex -1 and a single "__empty__" filter name. Since the label is the map
            // key, two taps within the same millisecond would share one entry.
            FilterGroup.SectionInfo sectionInfo = new FilterGroup.SectionInfo();
            sectionInfo.sectionLabel = "z" + System.currentTimeMillis();
            sectionInfo.sectionTag = "";
            sectionInfo.maxIndex = -1;
            sectionInfo.filterNames = new ArrayList<>();
            sectionInfo.filterNames.add("__empty__");
            effectConfig.sectionInfos.put(sectionInfo.sectionLabel, sectionInfo);
            bindEffect(effectName, effectConfig);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Adds a state under the fixed config key "configadd" with trigger type 4, which
     * StateViewHolder labels "一定时间后", and a 10000 ms duration. A second tap overwrites the same
     * ("configadd", 4) slot, so this adds at most one such row until the first one is edited to
     * other keys.
     */
    View.OnClickListener addStateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            FilterGroup.SectionState sectionState = new FilterGroup.SectionState();
            sectionState.sectionName = "r" + System.currentTimeMillis();
            sectionState.durationMs = 10000L;
            Map<Integer, FilterGroup.SectionState> configStates = effectConfig.sectionStates.get("configadd");
            // Creates the inner map on first use, because sectionStates has no entry for
            // "configadd" until a state is added under it.
            if(null == configStates) {
                configStates = new HashMap<>();
                effectConfig.sectionStates.put("configadd", configStates);
            }

            configStates.put(4, sectionState);
            bindEffect(effectName, effectConfig);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener filterEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Filter rows sit at positions 1 to F, so position - 1 is the index into filterItems.
            int position = (Integer)v.getTag(ResourceIds.ViewIdRes.viewposition);
            FilterGroup.StickerInfo stickerInfo = filterItems.get(position - 1);
            PointFilterEditFragment fragment = new PointFilterEditFragment();
            // The fragment receives the same StickerInfo object that the map holds, not a copy.
            fragment.setStickerInfo(stickerInfo);

            startChildFragment(fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener ambienceFilterEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            int position = (Integer)v.getTag(ResourceIds.ViewIdRes.viewposition);
            // Same position-to-index mapping as the point-sticker editor, but opens the ambience
            // editor.
            FilterGroup.StickerInfo stickerInfo = filterItems.get(position - 1);
            AmbienceFilterEditFragment fragment = new AmbienceFilterEditFragment();
            fragment.setStickerInfo(stickerInfo);

            startChildFragment(fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener animatedFilterEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            int position = (Integer)v.getTag(ResourceIds.ViewIdRes.viewposition);
            // Same mapping, used for AnimatedFilter payloads, which the adapter routes here.
            FilterGroup.StickerInfo stickerInfo = filterItems.get(position - 1);
            AnimatedFilterEditFragment fragment = new AnimatedFilterEditFragment();
            fragment.setStickerInfo(stickerInfo);

            startChildFragment(fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    CompoundButton.OnCheckedChangeListener filterCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // Skips changes made by code while a row is being bound; see suppressCheckEvents.
            if(suppressCheckEvents) {
                return;
            }

            int position = (Integer)compoundButton.getTag(ResourceIds.ViewIdRes.viewposition);
            // A sticker whose payload type has no name branch in getFilterName yields null, so
            // tapping its checkbox does nothing.
            String sticker = getFilterName(filterItems.get(position - 1));
            if(StringUtils.isEmpty(sticker)) {
                return;
            }

            // FeatureConfig holds a single editing filter name. Tapping the checked sticker clears
            // it to null; tapping any other sticker makes that one the editing filter, replacing
            // the previous one.
            if(sticker.equals(FeatureConfig.editingFilterName)) {
                FeatureConfig.setEditingFilterName(null);
            } else {
                FeatureConfig.setEditingFilterName(sticker);
            }

            // Rebinds every row so that the previously checked box is unchecked and only the
            // current editing filter shows checked.
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener fullScreenFilterEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            int position = (Integer)v.getTag(ResourceIds.ViewIdRes.viewposition);
            // Same position-to-index mapping; the adapter routes FullScreenFilter payloads that
            // are not AnimatedFilter here.
            FilterGroup.StickerInfo stickerInfo = filterItems.get(position - 1);
            FullScreenFilterEditFragment fragment = new FullScreenFilterEditFragment();
            fragment.setStickerInfo(stickerInfo);

            startChildFragment(fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener deformEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            int position = (Integer)v.getTag(ResourceIds.ViewIdRes.viewposition);
            // Same position-to-index mapping, used for DeformConfig payloads.
            FilterGroup.StickerInfo stickerInfo = filterItems.get(position - 1);
            DeformEditFragment fragment = new DeformEditFragment();
            fragment.setStickerInfo(stickerInfo);

            startChildFragment(fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener sectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            int position = (Integer)v.getTag(ResourceIds.ViewIdRes.viewposition);
            // Section rows start at F + 3, where F is the filter count. The editor is given a
            // fresh list of all sticker keys to choose filters from, along with the section
            // itself.
            FilterGroup.SectionInfo section = sectionItems.get(position - filterItems.size() - 3);
            SectionEditFragment fragment = new SectionEditFragment();
            fragment.setSectionInfo(new ArrayList<>(effectConfig.stickerInfos.keySet()), section);
            startChildFragment(fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener stateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            int position = (Integer)v.getTag(ResourceIds.ViewIdRes.viewposition);
            // State rows start at F + S + 5. For example, with F = 2 and S = 1, position 8 gives
            // stateIndex 0. The editor is given a fresh list of all section labels as possible
            // targets.
            int stateIndex = position - filterItems.size() - sectionItems.size() - 5;
            StateEntry stateEntry = stateItems.get(stateIndex);
            StateEditFragment fragment = new StateEditFragment();
            fragment.setStateEntry(new ArrayList<>(effectConfig.sectionInfos.keySet()), stateEntry);
            startChildFragment(fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    @Override
    protected int getContentLayoutId() {
        return ResourceIds.LayoutRes.layout_multi_section_config;
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        // Turns full-screen mode off for this page.
        setFullScreen(false);

        recyclerView = (RecyclerView)contentView.findViewById(ResourceIds.ViewIdRes.rv_multi_section_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MultiSectionAdapter();
        recyclerView.setAdapter(adapter);

        nameView = (TextView)contentView.findViewById(ResourceIds.ViewIdRes.tv_effect_name);
        nameView.setText(effectName);

        initSectionEdit = (EditText)contentView.findViewById(ResourceIds.ViewIdRes.et_init_section);
        // Fills the field only if bindEffect has already run. The watcher is attached after this
        // setText, so this first fill is not written back into the group.
        if(null != effectConfig) {
            initSectionEdit.setText(effectConfig.defaultSection);
        }

        initSectionEdit.addTextChangedListener(initSectionWatcher);

        ImageView optionMenuView = (ImageView)contentView.findViewById(ResourceIds.ViewIdRes.iv_option_menu);
        optionMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // Tells the host activity that editing is finished; the activity is expected to
                // read the result through collectConfig.
                activityCallback.onComplete();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CompletionCallback; any other activity makes this cast
        // throw ClassCastException.
        this.activityCallback = (ArrayStringCodec.CompletionCallback)activity;
    }

    @Override
    public void replaceFilter(FilterGroup.StickerInfo oldSticker, FilterGroup.StickerInfo newSticker) {
        // Removing the old key before putting the new one lets the editor rename a sticker. If
        // both keys are equal, the entry is simply replaced.
        effectConfig.stickerInfos.remove(oldSticker.resourceKey);
        effectConfig.stickerInfos.put(newSticker.resourceKey, newSticker);
        bindEffect(effectName, effectConfig);
    }

    @Override
    public void replaceSection(FilterGroup.SectionInfo oldSection, FilterGroup.SectionInfo newSection) {
        // The old entry is removed only when the label changed. A new label that equals another
        // existing section's label overwrites that section.
        if(!(newSection.sectionLabel.equals(oldSection.sectionLabel))) {
            effectConfig.sectionInfos.remove(oldSection.sectionLabel);
        }

        effectConfig.sectionInfos.put(newSection.sectionLabel, newSection);
        bindEffect(effectName, effectConfig);
    }

    @Override
    public void replaceState(StateEntry oldEntry, StateEntry newEntry) {
        // The old slot is removed first, then the new one is written, possibly under a different
        // config key. For example, moving from ("a", 2) to ("b", 5) deletes a's trigger-2 entry
        // and creates b's map if it is missing.
        Map<Integer, FilterGroup.SectionState> sectionStates = effectConfig.sectionStates.get(oldEntry.configKey);
        if(null != sectionStates) {
            sectionStates.remove(oldEntry.triggerType);
        }

        sectionStates = effectConfig.sectionStates.get(newEntry.configKey);
        if(null == sectionStates) {
            sectionStates = new HashMap<>();
            effectConfig.sectionStates.put(newEntry.configKey, sectionStates);
        }

        sectionStates.put(newEntry.triggerType, newEntry.stateConfig);
        bindEffect(effectName, effectConfig);
    }

    /**
     * Safe to call before the view exists, since each view is touched only when it is non-null.
     * effectConfig must be non-null, because rebuildLists iterates its maps.
     */
    public void bindEffect(String effectName, FilterGroup effectConfig) {
        this.effectConfig = effectConfig;
        this.effectName = effectName;

        rebuildLists();

        if(null != adapter) {
            adapter.notifyDataSetChanged();
        }

        if(null != nameView) {
            nameView.setText(this.effectName);
        }

        if(null != initSectionEdit) {
            // When the field exists, this setText fires initSectionWatcher, which writes the same
            // text back into defaultSection.
            initSectionEdit.setText(effectConfig.defaultSection);
        }
    }

    public FilterGroup collectConfig() {
        if(null != initSectionEdit) {
            // Trimming happens only here, because the watcher stores raw text. For example, " s1 "
            // typed into the field becomes "s1" in the returned group.
            effectConfig.defaultSection = initSectionEdit.getText().toString().trim();
        }

        return this.effectConfig;
    }

    void rebuildLists() {
        stateItems.clear();
        // Flattens the two-level map into one StateEntry per inner entry. For example, {"a": {2:
        // x, 5: y}} gives two rows: ("a", 2) and ("a", 5).
        for(Map.Entry<String, Map<Integer, FilterGroup.SectionState>> entry0 : effectConfig.sectionStates.entrySet()) {
            for(Map.Entry<Integer, FilterGroup.SectionState> entry1 : entry0.getValue().entrySet()) {
                StateEntry stateEntry = new StateEntry();
                stateEntry.configKey = entry0.getKey();
                stateEntry.triggerType = entry1.getKey();
                stateEntry.stateConfig = entry1.getValue();

                stateItems.add(stateEntry);
            }
        }

        // by configKey => by triggerType => by sectionName
        Collections.sort(stateItems, new Comparator<StateEntry>() {
            @Override
            public int compare(StateEntry lhs, StateEntry rhs) {
                // For example, ("a", 2, "p"), ("a", 5, "m") and ("b", 0, "z") sort in that order,
                // because configKey decides first, then triggerType, and sectionName is compared
                // only when both keys match.
                if(lhs.configKey.equals(rhs.configKey) && lhs.triggerType == rhs.triggerType) {
                    return lhs.stateConfig.sectionName.compareTo(rhs.stateConfig.sectionName);
                }

                if(lhs.configKey.equals(rhs.configKey)) {
                    return lhs.triggerType - rhs.triggerType;
                }

                return lhs.configKey.compareTo(rhs.configKey);
            }
        });

        filterItems.clear();
        // Map iteration order is not relied on; sorting by resourceKey keeps filter positions
        // stable between rebuilds.
        for(Map.Entry<String, FilterGroup.StickerInfo> e : effectConfig.stickerInfos.entrySet()) {
            filterItems.add(e.getValue());
        }

        Collections.sort(filterItems, new Comparator<FilterGroup.StickerInfo>() {
            @Override
            public int compare(FilterGroup.StickerInfo lhs, FilterGroup.StickerInfo rhs) {
                return lhs.resourceKey.compareTo(rhs.resourceKey);
            }
        });

        sectionItems.clear();
        // Sections are sorted by label for the same reason: every position offset assumes a fixed
        // order.
        for(Map.Entry<String, FilterGroup.SectionInfo> e : effectConfig.sectionInfos.entrySet()) {
            sectionItems.add(e.getValue());
        }

        Collections.sort(sectionItems, new Comparator<FilterGroup.SectionInfo>() {
            @Override
            public int compare(FilterGroup.SectionInfo lhs, FilterGroup.SectionInfo rhs) {
                return lhs.sectionLabel.compareTo(rhs.sectionLabel);
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundle, Bundle resultBundle) {
        // requestCode 0 matches the startFragmentForResult call in addSectionMenuListener. Item ids
        // 0 to 4 are the ones passed to addItem there. Other ids do nothing.
        if(0 == requestCode) {
            // A cancelled or dismissed menu returns a code other than RESULT_OK and adds nothing.
            // The chosen item id is read from the "menufragment:result" key.
            if(Activity.RESULT_OK == resultCode) {
                int menuItemId = resultBundle.getInt("menufragment:result");
                switch(menuItemId) {
                    case 0: {
                        addPointSticker();
                        break;
                    }

                    case 1: {
                        addFullScreenSticker();
                        break;
                    }

                    case 2: {
                        addDeformEffect();
                        break;
                    }

                    case 3: {
                        scanDirectory();
                        break;
                    }

                    case 4: {
                        addFullScreenRelativeSticker();
                        break;
                    }
                }
            }
        }

        // The superclass always receives the result, whatever the request code.
        super.onFragmentResult(requestCode, resultCode, bundle, resultBundle);
    }

    void addFullScreenSticker() {
        FilterGroup.StickerInfo stickerInfo = new FilterGroup.StickerInfo();
        // The filter's name is set equal to its key, so getFilterName returns the resourceKey for
        // stickers added this way. filePath stays empty until an editor sets it.
        stickerInfo.resourceKey = "f" + System.currentTimeMillis();
        stickerInfo.filePath = "";
        stickerInfo.needsPostProcess = true;

        FullScreenFilter config = new FullScreenFilter();
        config.maxFaceCount = 5;
        config.width = 1;
        config.height = 1;
        config.frameCount = 10;
        config.name = stickerInfo.resourceKey;
        config.frameDuration = 50;
        config.triggerType = 2;
        config.looping = true;
        config.showUntilFinish = true;
        config.audioName = "";
        config.audioLooping = false;
        config.alignScreenTop = true;

        stickerInfo.payload = config;
        effectConfig.stickerInfos.put(stickerInfo.resourceKey, stickerInfo);
        bindEffect(effectName, effectConfig);
    }

    void addPointSticker() {
        FilterGroup.StickerInfo stickerInfo = new FilterGroup.StickerInfo();
        stickerInfo.resourceKey = "f" + System.currentTimeMillis();
        stickerInfo.filePath = "";
        stickerInfo.needsPostProcess = true;

        // A one-frame point sticker with preset alignment and scale values. Like the other add
        // methods, it goes into the map under a time-based key.
        PointFilter config = new PointFilter();
        config.maxFaceCount = 5;
        config.width = 1;
        config.height = 1;
        config.frameCount = 1;
        config.name = stickerInfo.resourceKey;
        config.frameDuration = 50;
        config.triggerType = 2;
        config.looping = true;
        config.showUntilFinish = true;
        config.audioName = "";
        config.audioLooping = false;
        config.alignIndices = new int[] { 43 };
        config.alignX = 5;
        config.alignY = 5;
        config.scaleWidth = 200;
        config.scaleStartIndex = 0;
        config.scaleEndIndex = 32;

        stickerInfo.payload = config;
        effectConfig.stickerInfos.put(stickerInfo.resourceKey, stickerInfo);
        bindEffect(effectName, effectConfig);
    }

    void addFullScreenRelativeSticker() {
        FilterGroup.StickerInfo stickerInfo = new FilterGroup.StickerInfo();
        stickerInfo.resourceKey = "f" + System.currentTimeMillis();
        stickerInfo.filePath = "";
        stickerInfo.needsPostProcess = true;

        AnimatedFilter config = new AnimatedFilter();
        config.maxFaceCount = 5;
        config.width = 1;
        config.height = 1;
        config.frameCount = 10;
        // The name comes from its own clock read, so it can differ from resourceKey by a
        // millisecond; getFilterName returns this name, not the key.
        config.name = "f" + System.currentTimeMillis();
        config.frameDuration = 50;
        config.triggerType = 2;
        config.looping = true;
        config.showUntilFinish = true;
        config.audioName = "";
        config.audioLooping = false;
        config.alignType = 4;
        config.followType = 1;
        config.anchorX = 0.5f;
        config.anchorY = 0.5f;
        config.relativeItems = new ArrayList<>();

        stickerInfo.payload = config;
        effectConfig.stickerInfos.put(stickerInfo.resourceKey, stickerInfo);
        bindEffect(effectName, effectConfig);
    }

    void addDeformEffect() {
        FilterGroup.StickerInfo stickerInfo = new FilterGroup.StickerInfo();
        stickerInfo.resourceKey = "f" + System.currentTimeMillis();
        stickerInfo.filePath = "";
        stickerInfo.needsPostProcess = true;

        DeformConfig config = new DeformConfig();
        // The deform name uses its own "s" prefix and clock read, and strengths starts with eight
        // entries of 1.
        config.name = "s" + System.currentTimeMillis();
        config.resourcePath = "";
        config.triggerType = 0;
        config.maxCount = 5;
        config.distortionItems = new ArrayList<>();
        config.pointItems = new ArrayList<>();
        config.detectMode = 2;
        config.strengths = new float[] { 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f};
        config.audioPath = "";
        config.blendMode = 0;

        stickerInfo.payload = config;
        effectConfig.stickerInfos.put(stickerInfo.resourceKey, stickerInfo);
        bindEffect(effectName, effectConfig);
    }

    void scanDirectory() {
        FilterGroup scanedConfig = null;
        try {
            // If the load throws any exception, a failure toast is shown and the group is left
            // untouched.
            scanedConfig = FilterConfig.loadEffect(effectName);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "扫描失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only stickers whose key is not already present are added, so entries already being
        // edited keep their current settings. Sections and states from the scan are ignored.
        for(FilterGroup.StickerInfo info : scanedConfig.stickerInfos.values()) {
            if(!effectConfig.stickerInfos.containsKey(info.resourceKey)) {
                effectConfig.stickerInfos.put(info.resourceKey, info);
            }
        }

        bindEffect(effectName, effectConfig);
    }

    /**
     * Returns the display name used for the editing-filter checkbox. The first matching instanceof
     * branch wins. Pi3DConfig has no name field read here, so its resourceKey is used instead, and
     * payload types not listed return null.
     */
    static String getFilterName(FilterGroup.StickerInfo sticker) {
        String filterName = null;

        if(sticker.payload instanceof PointFilter) {
            PointFilter pta = (PointFilter)sticker.payload;
            filterName = pta.name;
        } else if(sticker.payload instanceof FullScreenFilter) {
            FullScreenFilter fsf = (FullScreenFilter)sticker.payload;
            filterName = fsf.name;
        } else if(sticker.payload instanceof DeformConfig) {
            DeformConfig dc = (DeformConfig)sticker.payload;
            filterName = dc.name;
        } else if(sticker.payload instanceof MakeupConfig) {
            MakeupConfig colour = (MakeupConfig)sticker.payload;
            filterName = colour.name;
        } else if(sticker.payload instanceof AmbienceFilter) {
            AmbienceFilter fs = (AmbienceFilter)sticker.payload;
            filterName = fs.name;
        } else if(sticker.payload instanceof Pi3DConfig) {
            filterName = sticker.resourceKey;
        } else if(sticker.payload instanceof AnimatedFilter) {
            AnimatedFilter af = (AnimatedFilter)sticker.payload;
            filterName = af.name;
        } else if(sticker.payload instanceof DistortionConfig) {
            DistortionConfig fc = (DistortionConfig)sticker.payload;
            filterName = fc.name;
        }

        return filterName;
    }

    /**
     * Row layout for F filters, S sections and T states: 0 is a divider; 1..F are filters; F+1
     * adds a sticker; F+2 is a divider; F+3..F+S+2 are sections; F+S+3 adds a section; F+S+4 is a
     * divider; F+S+5..F+S+T+4 are states; and the last row adds a state. For example, with F = 2,
     * S = 1 and T = 2: rows 3, 6 and 10 are add rows, rows 0, 4 and 7 are dividers, and rows 8 and
     * 9 are states.
     */
    class MultiSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final static int VIEW_TYPE_DIVIDER = 0;
        final static int VIEW_TYPE_FILTER = 1;
        final static int VIEW_TYPE_SECTION = 2;
        final static int VIEW_TYPE_STATE = 3;
        final static int VIEW_TYPE_ADD = 4;

        /**
         * Created along with the adapter in onContentCreated, when getActivity is available.
         */
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An unknown viewType falls through and returns a null holder.
            RecyclerView.ViewHolder holder = null;
            View itemView = null;

            switch(viewType) {
                case VIEW_TYPE_DIVIDER: {
                    itemView = inflater.inflate(ResourceIds.LayoutRes.layout_multi_section_data_divider, parent, false);
                    holder = new DividerViewHolder(itemView);
                    break;
                }

                case VIEW_TYPE_FILTER: {
                    itemView = inflater.inflate(ResourceIds.LayoutRes.layout_multi_section_config_filter_item, parent, false);
                    holder = new FilterViewHolder(itemView);
                    break;
                }

                case VIEW_TYPE_SECTION: {
                    itemView = inflater.inflate(ResourceIds.LayoutRes.layout_multi_section_config_section_item, parent, false);
                    holder = new SectionViewHolder(itemView);
                    break;
                }

                case VIEW_TYPE_STATE: {
                    itemView = inflater.inflate(ResourceIds.LayoutRes.layout_multi_section_config_state_item, parent, false);
                    holder = new StateViewHolder(itemView);
                    break;
                }

                case VIEW_TYPE_ADD: {
                    itemView = inflater.inflate(ResourceIds.LayoutRes.layout_add_item, parent, false);
                    // Add rows need no fields of their own; onBindViewHolder gives them their
                    // click listener.
                    holder = new RecyclerView.ViewHolder(itemView) {};
                    break;
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // The three add rows are tested first. The final add row must be matched before the
            // state branch below, because position < getItemCount() would also catch it.
            if(position == filterItems.size() + 1) {
                holder.itemView.setOnClickListener(addSectionMenuListener);

            } else if(position == filterItems.size() + sectionItems.size() + 3) {
                holder.itemView.setOnClickListener(addSectionListener);
            } else if(position == getItemCount() - 1) {
                holder.itemView.setOnClickListener(addStateListener);
            } else if(position == 0) {
                DividerViewHolder divider = (DividerViewHolder)holder;
                divider.dividerNameView.setText("滤镜列表");
            } else if(position < filterItems.size() + 1) {
                FilterGroup.StickerInfo sticker = filterItems.get(position - 1);
                FilterViewHolder filterHolder = (FilterViewHolder)holder;
                filterHolder.bind(filterItems.get(position - 1));
                // The listener and tag are set on every bind because holders are recycled. bind
                // runs before the listener is replaced, so the previous listener is still attached
                // during setChecked, and suppressCheckEvents is what keeps it quiet.
                filterHolder.filterCheckBox.setOnCheckedChangeListener(filterCheckListener);
                filterHolder.filterCheckBox.setTag(ResourceIds.ViewIdRes.viewposition, position);

                if(sticker.payload instanceof PointFilter) {
                    holder.itemView.setOnClickListener(filterEditListener);
                } else if(sticker.payload instanceof FullScreenFilter && !(sticker.payload instanceof AnimatedFilter)) {
                    holder.itemView.setOnClickListener(fullScreenFilterEditListener);
                } else if(sticker.payload instanceof DeformConfig) {
                    holder.itemView.setOnClickListener(deformEditListener);
                } else if(sticker.payload instanceof MakeupConfig) {
                    holder.itemView.setOnClickListener(null);
                } else if(sticker.payload instanceof AmbienceFilter) {
                    holder.itemView.setOnClickListener(ambienceFilterEditListener);
                } else if(sticker.payload instanceof AnimatedFilter) {
                    holder.itemView.setOnClickListener(animatedFilterEditListener);
                } else {
                    holder.itemView.setOnClickListener(null);
                }
            } else if(position == filterItems.size() + 2) {
                DividerViewHolder divider = (DividerViewHolder)holder;
                divider.dividerNameView.setText("阶段列表");
            } else if(position < filterItems.size() + sectionItems.size() + 3) {
                SectionViewHolder sectionHolder = (SectionViewHolder)holder;
                sectionHolder.bind(sectionItems.get(position - filterItems.size() - 3));
                holder.itemView.setOnClickListener(sectionClickListener);
            } else if(position == filterItems.size() + sectionItems.size() + 4) {
                DividerViewHolder divider = (DividerViewHolder)holder;
                divider.dividerNameView.setText("状态机");
            } else if(position < getItemCount()) {
                int stateIndex = position - filterItems.size() - sectionItems.size() - 5;
                StateViewHolder stateHolder = (StateViewHolder)holder;
                stateHolder.bind(stateItems.get(stateIndex));
                holder.itemView.setOnClickListener(stateClickListener);
            }

            if(!(holder instanceof DividerViewHolder)) {
                // Non-divider rows alternate between two backgrounds by position parity and accept
                // long presses for deletion. Divider rows get a fixed tint and no long-press
                // listener.
                if(0 == position % 2) {
                    holder.itemView.setBackgroundColor(0xffeeeeee);
                } else {
                    holder.itemView.setBackgroundColor(0xffffffff);
                }

                holder.itemView.setOnLongClickListener(itemLongClickListener);
            } else {
                holder.itemView.setBackgroundColor(0xa0bfdefd);
            }

            // Read back by the long-click listener and the delete dialog; the position must match
            // the offsets used when the lists were last rebuilt.
            holder.itemView.setTag(ResourceIds.ViewIdRes.viewtype, viewType);
            holder.itemView.setTag(ResourceIds.ViewIdRes.viewposition, position);
        }

        // Three sections (filters, sections, states), each with a divider row before and an add row after
        @Override
        public int getItemCount() {
            // For example, with 2 filters, 1 section and 2 states, this returns 11, covering rows
            // 0 to 10.
            return filterItems.size() + sectionItems.size() + stateItems.size() + 6;
        }

        @Override
        public int getItemViewType(int position) {
            // Must give the same row types as onBindViewHolder's branches, because the holder
            // casts there depend on it.
            if(position == filterItems.size() + 1 ||
                    position == filterItems.size() + sectionItems.size() + 3 ||
                    position == this.getItemCount() - 1) {
                return VIEW_TYPE_ADD;
            }

            if(position == 0
                    || position == filterItems.size() + 2
                    || position == filterItems.size() + sectionItems.size() + 4) {
                return VIEW_TYPE_DIVIDER;
            }

            if(position < filterItems.size() + 1) {
                return VIEW_TYPE_FILTER;
            }

            if(position < filterItems.size() + sectionItems.size() + 3) {
                return VIEW_TYPE_SECTION;
            }

            if(position < this.getItemCount()) {
                return VIEW_TYPE_STATE;
            }

            // Reached only for positions outside 0 to getItemCount() - 1.
            return VIEW_TYPE_DIVIDER;
        }
    }

    static class DividerViewHolder extends RecyclerView.ViewHolder {
        TextView dividerNameView;

        public DividerViewHolder(View itemView) {
            super(itemView);

            // Looks up the single label that onBindViewHolder sets to each block's title.
            dividerNameView = (TextView)itemView.findViewById(ResourceIds.ViewIdRes.tv_divider_name);
        }
    }

    @NBSInstrumented
    class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView filterNameView;
        TextView filterTypeView;
        ImageView reloadButton;
        FilterGroup.StickerInfo filter;
        CheckBox filterCheckBox;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterNameView = (TextView)itemView.findViewById(ResourceIds.ViewIdRes.tv_filter_name);
            filterTypeView = (TextView)itemView.findViewById(ResourceIds.ViewIdRes.tv_filter_type);
            filterCheckBox = (CheckBox) itemView.findViewById(ResourceIds.ViewIdRes.cb_edit_filter_mark);
            reloadButton = (ImageView)itemView.findViewById(ResourceIds.ViewIdRes.iv_reload);
            reloadButton.setOnClickListener(this);
        }

        /**
         * Shows the payload type and the sticker key. Only DeformConfig and MakeupConfig show the
         * reload icon, matching the two types that onClick re-parses.
         */
        void bind(FilterGroup.StickerInfo filter) {
            this.filter = filter;
            filterNameView.setText(filter.resourceKey);

            if(filter.payload instanceof DeformConfig) {
                filterTypeView.setText("形变");
                reloadButton.setVisibility(View.VISIBLE);
            } else if(filter.payload instanceof PointFilter) {
                filterTypeView.setText("动态贴纸 - 对点");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if(filter.payload instanceof FullScreenFilter && !(filter.payload instanceof AnimatedFilter)) {
                filterTypeView.setText("动态贴纸 - 全屏");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if(filter.payload instanceof MakeupConfig) {
                filterTypeView.setText("美妆");
                reloadButton.setVisibility(View.VISIBLE);
            } else if(filter.payload instanceof AmbienceFilter) {
                filterTypeView.setText("动态贴纸 - 氛围");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if(filter.payload instanceof Pi3DConfig) {
                filterTypeView.setText("3D贴纸");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if(filter.payload instanceof AnimatedFilter) {
                filterTypeView.setText("动态贴纸 - 全屏 Relative");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if(filter.payload instanceof DistortionConfig) {
                filterTypeView.setText("新形变");
                reloadButton.setVisibility(View.INVISIBLE);
            }

            String filterName = getFilterName(filter);
            // The box is checked only for the sticker whose name equals FeatureConfig's current
            // editing filter name.
            boolean filterOn = filterName.equals(FeatureConfig.editingFilterName);

            // Raised and lowered around the programmatic setChecked so that filterCheckListener
            // ignores this change.
            suppressCheckEvents = true;
            filterCheckBox.setChecked(filterOn);
            suppressCheckEvents = false;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // The config file sits inside filePath. Empty or missing content returns early, and
            // the trace exit is still called so each enter/exit pair stays matched.
            String jsonString = FileUtil.readStringFromFile(filter.filePath + "/config.txt");
            if(StringUtils.isEmpty(jsonString)) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }

            try {
                if(filter.payload instanceof DeformConfig) {
                    // A deform config is parsed with the parent directory of filePath, while a
                    // makeup config below uses filePath itself. The new payload replaces the old
                    // one in the same StickerInfo object that the map holds.
                    filter.payload = FilterParser.parseDeformConfig(
                            (new File(filter.filePath)).getParent(), NBSJSONObjectInstrumentation.init(jsonString));
                } else if(filter.payload instanceof MakeupConfig) {
                    filter.payload = FilterParser.parseMakeupConfig(
                            filter.filePath, NBSJSONObjectInstrumentation.init(jsonString));
                }
                Toast.makeText(getActivity(), "刷新成功！", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any parse exception is logged with its message and reported by toast, and the
                // old payload is kept.
                Logger.e("MultiSectionDataFragment", "parse failed, errMsg: " + e.getMessage());
                Toast.makeText(getActivity(), "刷新失败！", Toast.LENGTH_SHORT).show();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView sectionNameView;
        TextView sectionTipsView;

        public SectionViewHolder(View itemView) {
            super(itemView);

            sectionNameView = (TextView)itemView.findViewById(ResourceIds.ViewIdRes.tv_section_name);
            sectionTipsView = (TextView)itemView.findViewById(ResourceIds.ViewIdRes.tv_section_tips);
        }

        /**
         * Shows the section label as its name and the section tag as its hint.
         */
        void bind(FilterGroup.SectionInfo sectionInfo) {
            sectionNameView.setText(sectionInfo.sectionLabel);
            sectionTipsView.setText(sectionInfo.sectionTag);
        }
    }

    static class StateViewHolder extends RecyclerView.ViewHolder {
        TextView oldStateView;
        TextView triggerTypeView;
        TextView newStateView;

        public StateViewHolder(View itemView) {
            super(itemView);

            oldStateView = (TextView)itemView.findViewById(ResourceIds.ViewIdRes.tv_old_state);
            triggerTypeView = (TextView)itemView.findViewById(ResourceIds.ViewIdRes.tv_trigger_type);
            newStateView = (TextView)itemView.findViewById(ResourceIds.ViewIdRes.tv_new_state);
        }

        /**
         * Shows the config key as the source state, the target section name as the new state, and
         * a label for the trigger type.
         */
        void bind(StateEntry entry) {
            oldStateView.setText(entry.configKey);
            newStateView.setText(entry.stateConfig.sectionName);

            String label = "";
            // Only trigger codes 0, 2, 3, 4, 5 and 17 have labels: mouth open, face appears, kiss,
            // after a set time, blink and eyebrow raise. Any other code shows an empty label.
            switch(entry.triggerType) {
                case 5: {
                    label = "眨眼";
                    break;
                }

                case 3: {
                    label = "亲嘴";
                    break;
                }

                case 2: {
                    label = "脸出现";
                    break;
                }

                case 4: {
                    label = "一定时间后";
                    break;
                }

                case 17: {
                    label = "挑眉";
                    break;
                }

                case 0: {
                    label = "张嘴";
                    break;
                }
            }

            triggerTypeView.setText(label);
        }
    }
}
