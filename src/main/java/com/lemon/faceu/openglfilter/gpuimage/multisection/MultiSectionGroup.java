/*
 * Builds and runs a section-based effect: from a FilterGroup config it turns each section's list
 * of sticker names into GPU filters, then assembles a chain of before filters, the current
 * section's filters and after filters, keeping only those that report themselves active. onInit
 * must run first: it initializes the before and after filters, builds the per-section plans and
 * filters, starts on the default section and publishes render parameters through sceneCallback.
 * updateCurrentSection reads trigger flags from faceData against the section-state map to pick the
 * next section, and rebuilds the chain only when the section actually changes. Filters are cached
 * by sticker name, so sections naming the same sticker share one instance.
 */
package com.lemon.faceu.openglfilter.gpuimage.multisection;

import android.content.res.AssetManager;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.FilterParser;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionFilter;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionConfig;
import com.lemon.faceu.openglfilter.gpuimage.env.EnvFilter;
import com.lemon.faceu.openglfilter.gpuimage.sequence.FrameSequenceRenderer;
import com.lemon.faceu.openglfilter.gpuimage.sequence.MultiPartFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup.SectionInfo;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup.SectionState;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup.StickerInfo;
import com.lemon.faceu.openglfilter.gpuimage.param.ParamConfig;
import com.lemon.faceu.openglfilter.gpuimage.param.ParamFilter;
import com.lemon.faceu.openglfilter.gpuimage.pi3d.Pi3DConfig;
import com.lemon.faceu.openglfilter.gpuimage.pi3d.Pi3DFilter;
import com.lemon.faceu.openglfilter.gpuimage.shape.DefaultShapeFilter;
import com.lemon.faceu.openglfilter.gpuimage.shape.ExtendedShapeFilter;
import com.lemon.faceu.openglfilter.gpuimage.shape.ShapeConfig;
import com.lemon.faceu.openglfilter.gpuimage.shape.StandaloneShapeFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AmbienceFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AmbienceFilterImpl;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilterImpl;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilterImpl;
import com.lemon.faceu.openglfilter.gpuimage.sticker.GlslFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.GlslFilterType;
import com.lemon.faceu.openglfilter.gpuimage.sticker.GlslParams;
import com.lemon.faceu.openglfilter.gpuimage.sticker.MaskFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.MaskParams;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilterImpl;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@NBSInstrumented
public class MultiSectionGroup extends GpuFilter implements Switchable {
    private final static String TAG = "GPUImageMultiSectionGroup";

    /**
     * Section layout, sticker payloads and transitions; read throughout, and serialized to
     * params.txt on release when dumping is on.
     */
    FilterGroup config;
    /**
     * Stays -1 until onInit sets it, and is reset on each section change.
     */
    long sectionStartTime = -1;

    /**
     * Caller-supplied filters placed ahead of and behind the section filters in every rebuilt
     * chain; NestedFilterGroup entries are flattened into their children at rebuild time.
     */
    List<GPUImageBaseFilter> beforeFilters;
    List<GPUImageBaseFilter> afterFilters;
    /**
     * The chain produced by the last rebuildFilterChain, holding only filters whose isActive was
     * true after process; pushRenderParams and the effect toggles work on this list.
     */
    List<GPUImageBaseFilter> activeFilters;

    /**
     * Key into sectionInfos, sectionStates and sectionFilters; starts as config.defaultSection in
     * onInit and changes only in updateCurrentSection.
     */
    String currentSection;

    // sticker name -> cached filter; section name -> plan; section name -> pair(sticker name, filter)
    private ArrayMap<String, GPUImageBaseFilter> stickerCache = new ArrayMap<>();
    private ArrayMap<String, List<Pair<String, Object>>> sectionPlan = new ArrayMap<>();
    private ArrayMap<String, List<Pair<String, GPUImageBaseFilter>>> sectionFilters = new ArrayMap<>();

    /**
     * Passed to Pi3DFilter and used as the directory for the params.txt dump.
     */
    String cacheDir;
    AssetManager assetManager;

    /**
     * When false, applySectionFilters skips injecting the selected sticker into an EnvFilter, so
     * that sticker is left out of the chain altogether.
     */
    boolean enabled = true;

    public MultiSectionGroup(AssetManager assetManager, String cacheDir, FilterGroup group) {
        this.cacheDir = cacheDir;
        this.config = group;

        beforeFilters = new ArrayList<>();
        afterFilters = new ArrayList<>();
        activeFilters = new ArrayList<>();

        this.assetManager = assetManager;
    }

    /**
     * Only read during applySectionFilters, so a change shows up at the next rebuild (section
     * change or output size change), not immediately.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean hasValidSection() {
        // True only with a config whose selectedSection is non-empty; the field's default gives
        // false.
        return config != null && !StringUtils.isEmpty(config.selectedSection);
    }

    // consecutive point filters of a section are grouped into one "-sticker3D-" entry
    private void buildSectionPlan() {
        // Each section gets its own plan list, keyed by section name. Worked example for section
        // "s" with filterNames [A(point), B(point), C(mask), D(point)]: A and B are buffered; C
        // flushes them as "s-sticker3D-0" and is then added; D is buffered and, being the tail,
        // flushed as "s-sticker3D-2" (the suffix is the plan size at flush time) before the loop
        // breaks, giving [s-sticker3D-0, C, s-sticker3D-2].
        for (Map.Entry<String, SectionInfo> entry : config.sectionInfos.entrySet()) {
            String sectionName = entry.getKey();
            SectionInfo section = entry.getValue();

            List<Pair<String, Object>> sectionPlan = new ArrayList<>();

            this.sectionPlan.put(sectionName, sectionPlan);

            int tailIdx = section.filterNames.size();
            List<Pair<String, Object>> plansIn3DFilter = null;

            for (int i = 0; i < tailIdx; ++i) {
                boolean checkBufferTail = i == (tailIdx - 1);
                String filterName = section.filterNames.get(i);
                StickerInfo info = config.stickerInfos.get(filterName);
                // Names with no StickerInfo are dropped. A missing name in the middle does not
                // flush the buffer, so [A(point), X(missing), B(point)] yields one group holding A
                // and B; a missing name at the tail flushes whatever is buffered.
                if (info == null) {
                    if (checkBufferTail && plansIn3DFilter != null) {
                        sectionPlan.add(new Pair<String, Object>(sectionName + "-sticker3D-" + sectionPlan.size(), plansIn3DFilter));
                    }
                    continue;
                }

                final Object param = info.payload;
                // PointFilter payloads are never added as single plan entries here; they always
                // end up inside a List payload that buildSectionFilters turns into a
                // MultiPartFilter.
                boolean is3DFilter = param instanceof PointFilter;

                if (is3DFilter) {
                    if (plansIn3DFilter == null) {
                        plansIn3DFilter = new ArrayList<>();
                    }

                    plansIn3DFilter.add(new Pair<>(filterName, param));

                    // keep collecting unless it is the last element
                    if (!checkBufferTail) {
                        continue;
                    }
                }

                // handle the buffer
                if (plansIn3DFilter != null) {
                    // A non-point entry ends the run of point filters, so the run is emitted
                    // before it to keep the section's order.
                    String sectionKey = sectionName + "-sticker3D-" + sectionPlan.size();
                    sectionPlan.add(new Pair<String, Object>(sectionKey, plansIn3DFilter));

                    // the last filter is already part of the buffer
                    if (checkBufferTail && is3DFilter) {
                        break;
                    }

                    // already handled in buffer
                    plansIn3DFilter = null;
                }

                // Reached for non-point payloads, appended after any group flushed just above.
                sectionPlan.add(new Pair<>(filterName, param));

            }
        }
    }

    private void buildSectionFilters() {
        // Renderers keyed by point sticker name and shared by all groups built in this call, so a
        // point sticker appearing in several groups or sections is drawn by one
        // FrameSequenceRenderer.
        ArrayMap<String, FrameSequenceRenderer> partSet = new ArrayMap<>();
        for (Map.Entry<String, List<Pair<String, Object>>> planEntry : sectionPlan.entrySet()) {
            String key = planEntry.getKey();
            List<Pair<String, Object>> value = planEntry.getValue();

            List<Pair<String, GPUImageBaseFilter>> filters = new ArrayList<>(value.size());
            sectionFilters.put(key, filters);

            for (Pair<String, Object> plan : value) {
                // For a group entry plan.first is the "-sticker3D-" key, which is not in
                // stickerInfos, so info is null there; only the List branch handles that case and
                // it never reads info.
                StickerInfo info = config.stickerInfos.get(plan.first);
                Object param = plan.second;

                GPUImageBaseFilter filter;

                boolean validFilter = true;

                // filter already in cache
                if (stickerCache.get(plan.first) != null) {
                    // Cache hits skip construction entirely, so a sticker named in several
                    // sections maps to one filter instance shared by their lists.
                    filters.add(new Pair<>(plan.first, stickerCache.get(plan.first)));
                    continue;
                }

                // A List payload is a group from buildSectionPlan; its parts are pairs of sticker
                // name and PointFilter, and each part's folder comes from that sticker's own
                // filePath.
                if (param instanceof List) {
                    MultiPartFilter multiPartFilter = new MultiPartFilter();
                    for (Pair<String, Object> part : ((List<Pair<String, Object>>) param)) {
                        final FrameSequenceRenderer renderer = partSet.get(part.first);
                        if (renderer != null) {
                            multiPartFilter.addPart(renderer);
                        } else {
                            String folder = "file://" + config.stickerInfos.get(part.first).filePath;
                            FrameSequenceRenderer newRenderer = new FrameSequenceRenderer((PointFilter) part.second, folder);
                            multiPartFilter.addPart(newRenderer);
                            partSet.put(part.first, newRenderer);
                        }
                    }
                    // multi part filter wouldn't enter cache
                    validFilter = false;
                    filter = multiPartFilter;
                } else if (param instanceof PointFilter) {
                    PointFilter pointFilterParam = (PointFilter) param;
                    filter = new PointFilterImpl("file://" + info.filePath, pointFilterParam);
                } else if (param instanceof FullScreenFilter && !(param instanceof AnimatedFilter)) {
                    FullScreenFilter fullScreenFilterParam = (FullScreenFilter) param;
                    filter = new FullScreenFilterImpl("file://" + info.filePath, fullScreenFilterParam);
                } else if (param instanceof AnimatedFilter) {
                    AnimatedFilter animatedFilterParam = (AnimatedFilter) param;
                    filter = new AnimatedFilterImpl("file://" + info.filePath, animatedFilterParam);
                } else if (param instanceof ParamConfig) {
                    ParamConfig config = (ParamConfig) param;
                    filter = new ParamFilter("file://" + info.filePath, config);
                } else if (param instanceof MaskParams) {
                    MaskParams maskParams = (MaskParams) param;
                    filter = new MaskFilter("file://" + info.filePath, maskParams);
                } else if (param instanceof FilterItem) {
                    filter = createFilter(info, (FilterItem) param);
                } else if (param instanceof ShapeConfig) {
                    filter = createGpuFilter(info, (ShapeConfig) param);
                } else if (param instanceof Pi3DConfig) {
                    Pi3DConfig config = (Pi3DConfig) param;
                    filter = new Pi3DFilter(assetManager, cacheDir, config);
                } else if (param instanceof GlslFilterType) {
                    filter = new GlslFilter((GlslParams) param, "file://" + info.filePath, info.filePath + "/glsl");
                } else if (param instanceof AmbienceFilter) {
                    filter = new AmbienceFilterImpl("file://" + info.filePath, (AmbienceFilter) param);
                } else if (param instanceof DeformConfig) {
                    filter = new DistortionFilter("file://" + info.filePath, ((DeformConfig) param).toDistortionConfig());
                } else if (param instanceof DistortionConfig) {
                    DistortionConfig config = (DistortionConfig) param;
                    filter = new DistortionFilter("file://" + info.filePath, config);
                } else {
                    // Payloads of any other type, including null, get a plain GPUImageBaseFilter
                    // so the plan entry still has a filter.
                    filter = new GPUImageBaseFilter();
                }

                // put to section filters list
                filters.add(new Pair<>(plan.first, filter));

                // Groups are kept out of stickerCache, so each group key gets a new
                // MultiPartFilter every time this method runs, while single stickers are cached by
                // name.
                if (validFilter) {
                    stickerCache.put(plan.first, filter);
                }
            }
        }
    }

    /**
     * Picks the shape filter class from the runtime type of config.mode, defaulting to
     * DefaultShapeFilter. With loadMode 2 the filter is prepared and initialized at creation;
     * otherwise it stays uninitialized until applySectionFilters first puts it in a chain and
     * calls init.
     */
    private GPUImageBaseFilter createGpuFilter(StickerInfo info, ShapeConfig config) {
        GPUImageBaseFilter filter;
        if (config.mode instanceof ShapeConfig.StandaloneMode) {
            StandaloneShapeFilter standaloneFilter = new StandaloneShapeFilter(info.filePath, config);
            filter = standaloneFilter;

            if (2 == config.loadMode) {
                standaloneFilter.prepare();
                standaloneFilter.init();
            }
        } else if (config.mode instanceof ShapeConfig.ExtendedMode) {
            ExtendedShapeFilter extendedFilter = new ExtendedShapeFilter(info.filePath, config);
            filter = extendedFilter;

            if (2 == config.loadMode) {
                extendedFilter.prepare();
                extendedFilter.init();
            }
        } else {
            DefaultShapeFilter defaultFilter = new DefaultShapeFilter(info.filePath, config);
            filter = defaultFilter;

            if (2 == config.loadMode) {
                defaultFilter.prepare();
                defaultFilter.init();
            }
        }

        return filter;
    }

    /**
     * Same eager rule as createGpuFilter: initMode 2 prepares and initializes now, any other value
     * leaves init to applySectionFilters.
     */
    private GPUImageBaseFilter createFilter(StickerInfo info, FilterItem item) {
        ItemFilter newFilter = new ItemFilter(info.filePath, item);

        if (2 == item.initMode) {
            newFilter.prepare();
            newFilter.init();
        }

        return newFilter;
    }

    @Override
    public void onInit() {
        // Order matters: rebuildFilterChain processes the before and after filters and reads
        // sectionFilters for currentSection, so both must be ready first, and pushRenderParams
        // reads the activeFilters that rebuildFilterChain fills. The timer for the duration
        // trigger starts here.
        super.onInit();

        for (int i = 0; i < beforeFilters.size(); ++i) {
            beforeFilters.get(i).init();
        }

        for (int i = 0; i < afterFilters.size(); ++i) {
            afterFilters.get(i).init();
        }

        buildSectionPlan();
        buildSectionFilters();

        currentSection = config.defaultSection;
        sectionStartTime = System.currentTimeMillis();

        rebuildFilterChain();
        pushRenderParams();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        rebuildFilterChain();
    }

    void rebuildFilterChain() {
        // Builds the candidate list as before filters, current section filters, after filters,
        // then keeps the active ones. Release happens only after the new list is known, so a
        // filter present in both old and new chains keeps running.
        List<GPUImageBaseFilter> filters = new ArrayList<>();

        for (GPUImageBaseFilter filter : beforeFilters) {
            if (filter instanceof NestedFilterGroup) {
                ((NestedFilterGroup)filter).flatten();

                List<GPUImageBaseFilter> childFilters = ((NestedFilterGroup) filter).getFlattenedFilters();
                if (childFilters != null && !childFilters.isEmpty()) {
                    filters.addAll(childFilters);
                }
            } else {
                filters.add(filter);
            }
        }

        // section filters go between the before and after filters
        applySectionFilters(filters);

        for (GPUImageBaseFilter filter : afterFilters) {
            if (filter instanceof NestedFilterGroup) {
                ((NestedFilterGroup)filter).flatten();
                List<GPUImageBaseFilter> childFilters = ((NestedFilterGroup) filter).getFlattenedFilters();
                if (childFilters != null && !childFilters.isEmpty()) {
                    filters.addAll(childFilters);
                }
            } else {
                filters.add(filter);
            }
        }

        // Recomputed on every rebuild; set only when an active filter is a ParamFilter.
        hasParamFilter = false;

        List<GPUImageBaseFilter> newActiveFilters = new ArrayList<>();
        HashSet<FrameSequenceRenderer> activeRenderers = new HashSet<>();

        // Each candidate is resized and processed against the current faceData before isActive is
        // asked, so activity reflects the present face data and size.
        for (GPUImageBaseFilter filter : filters) {
            filter.onOutputSizeChanged(outputWidth, outputHeight);
            filter.process(faceData, outputWidth, outputHeight);

            if (filter.isActive()) {
                if (filter instanceof ParamFilter) {
                    hasParamFilter = true;
                }

                newActiveFilters.add(filter);

                if (filter instanceof MultiPartFilter) {
                    activeRenderers.addAll(((MultiPartFilter) filter).getParts());
                }
            }
        }

        // release filters that are no longer active, keeping renderers still used by active filters
        for (GPUImageBaseFilter filter : activeFilters) {
            // Filters of the old chain missing from the new one receive onRelease; filters that
            // stay active are left alone.
            if (!newActiveFilters.contains(filter)) {
                if (filter instanceof MultiPartFilter) {
                    ((MultiPartFilter) filter).removeParts(activeRenderers);
                }

                filter.onRelease();
            }
        }

        // The list is replaced, not cleared, so a reference returned earlier by getFilters
        // keeps the old chain.
        activeFilters = newActiveFilters;
    }

    private void applySectionFilters(List<GPUImageBaseFilter> filters) {
        // Filters are appended in the section's plan order. At this point the list holds only the
        // before filters, so the EnvFilter search below can match only a before filter.
        List<Pair<String, GPUImageBaseFilter>> filterPairList = sectionFilters.get(currentSection);
        for (Pair<String, GPUImageBaseFilter> filterPair : filterPairList) {
            String sticker = filterPair.first;
            if (sticker.equals(config.selectedSection)) {
                // the selected sticker becomes the inner filter of the first full intensity env filter
                for (GPUImageBaseFilter filter : filters) {
                    if (!enabled) {
                        break;
                    }
                    if (filter instanceof EnvFilter) {
                        EnvFilter envFilter = (EnvFilter) filter;
                        // Only an EnvFilter at intensity exactly 1 qualifies; it is destroyed,
                        // given the cached sticker filter as its inner filter, reset and
                        // initialized again, and the search stops at the first match.
                        if (envFilter.intensity == 1) {
                            envFilter.destroy();
                            BaseFilter createdFilter = (BaseFilter) stickerCache.get(sticker);
                            envFilter.setInnerFilter(createdFilter);
                            envFilter.reset();
                            envFilter.init();
                            break;
                        }
                    }
                }
                continue;
            }

            // Every other sticker is appended as is; init and the first size update happen only
            // while the filter is uninitialized, whereas the effect state and display mode are
            // reapplied on every rebuild.
            GPUImageBaseFilter filter = filterPair.second;
            StickerInfo stickerInfo = config.stickerInfos.get(sticker);

            filters.add(filter);

            if (!filter.isInitialized()) {
                filter.init();
                filter.onOutputSizeChanged(outputWidth, outputHeight);
            }

            // needsPostProcess comes from the sticker's StickerInfo; group entries have none and
            // never enable post-processing.
            if (stickerInfo != null && stickerInfo.needsPostProcess) {
                filter.enablePostProcess();
            }

            if (effectsEnabled) {
                filter.onEnableEffects();
            } else {
                filter.onDisableEffects();
            }

            filter.setDisplayMode(displayMode);
        }
    }

    void pushRenderParams() {
        // maxTargetSize ends as the largest getAngleCount among active filters (0 if none), and
        // labeledFilter as the last active LabeledFilter whose label is non-empty.
        int maxTargetSize = 0;

        LabeledFilter labeledFilter = null;
        for (GPUImageBaseFilter filter : activeFilters) {
            maxTargetSize = (filter.getAngleCount() > maxTargetSize ? filter.getAngleCount() : maxTargetSize);
            if (filter instanceof LabeledFilter) {
                if (!StringUtils.isEmpty(((LabeledFilter) filter).getLabel())) {
                    labeledFilter = (LabeledFilter)filter;
                }
            }
        }

        if (sceneCallback != null) {
            SectionInfo info = config.sectionInfos.get(currentSection);
            Map<Integer, SectionState> state = config.sectionStates.get(currentSection);

            // nextConditionType is the first key in the section's state map iteration order, or -1
            // when the section has no state map.
            int nextConditionType = -1;
            if (state != null) {
                for (Map.Entry<Integer, SectionState> entry : state.entrySet()) {
                    nextConditionType = entry.getKey();
                    break;
                }
            }

            // A maxIndex of -1 is sent as 0xFFFF (65535); any other value, such as 3, is passed
            // unchanged.
            sceneCallback.applyEffectParams(maxTargetSize, info.sectionTag, nextConditionType, -1 == info.maxIndex ? 0xFFFF : info.maxIndex, config.configKey, labeledFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Destroys before, after and every section's filters, not only the active ones. A cached
        // sticker shared by several sections sits in each of their lists, so it is visited once
        // per list.
        for (GPUImageBaseFilter filter : beforeFilters) {
            filter.destroy();
        }

        for (GPUImageBaseFilter filter : afterFilters) {
            filter.destroy();
        }

        for (List<Pair<String, GPUImageBaseFilter>> filterList : sectionFilters.values()) {
            for (Pair<String, GPUImageBaseFilter> pair : filterList) {
                pair.second.destroy();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onRelease() {
        for (GPUImageBaseFilter filter : beforeFilters) {
            filter.onRelease();
        }

        for (GPUImageBaseFilter filter : afterFilters) {
            filter.onRelease();
        }

        for (List<Pair<String, GPUImageBaseFilter>> filterList : sectionFilters.values()) {
            for (Pair<String, GPUImageBaseFilter> pair : filterList) {
                pair.second.onRelease();
            }
        }

        // With FeatureConfig.dumpParams set, the config is written as JSON to params.txt in
        // cacheDir; any exception is only logged and does not stop the release.
        if (FeatureConfig.dumpParams) {
            try {
                JSONObject json = FilterParser.toJson(config);
                // json is declared as JSONObject, so a non-null result always goes through
                // NBSJSONObjectInstrumentation.toString.
                String joString = !(json instanceof JSONObject) ? json.toString() : NBSJSONObjectInstrumentation.toString(json);
                List<String> contents = new ArrayList<>();
                contents.add(joString);
                FileUtil.writeLines(this.cacheDir, "params.txt", contents);
            } catch (Exception e) {
                Logger.e(TAG, "save failed");
            }
        }

        super.onRelease();
    }

    @Override
    public void updateCurrentSection() {
        super.updateCurrentSection();

        Map<Integer, SectionState> nextStates = this.config.sectionStates.get(this.currentSection);
        // A section with no state map throws unless FeatureConfig.allowMissingState is set; when
        // allowed, that section never changes.
        if (!FeatureConfig.allowMissingState && nextStates == null) {
            throw new RuntimeException("section state is null");
        }

        if (nextStates != null) {
            String nextSection = null;

            // Only the first matching branch is taken, in this priority of keys: 0, 17, 3, 5, 2
            // (any face present), 14, 15, 11, 13, 12, 10, 1, 16. A firing trigger whose key is
            // absent falls through to the next. Example: trigger 3 firing with a face present and
            // both keys 3 and 2 in the map picks key 3.
            if (faceData.hasTrigger0() && nextStates.containsKey(0)) {
                SectionState nextState = nextStates.get(0);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger17() && nextStates.containsKey(17)) {
                SectionState nextState = nextStates.get(17);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger3() && nextStates.containsKey(3)) {
                SectionState nextState = nextStates.get(3);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger5() && nextStates.containsKey(5)) {
                SectionState nextState = nextStates.get(5);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.faceCount > 0 && nextStates.containsKey(2)) {
                SectionState nextState = nextStates.get(2);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger14() && nextStates.containsKey(14)) {
                SectionState nextState = nextStates.get(14);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger15() && nextStates.containsKey(15)) {
                SectionState nextState = nextStates.get(15);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger11() && nextStates.containsKey(11)) {
                SectionState nextState = nextStates.get(11);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger13() && nextStates.containsKey(13)) {
                SectionState nextState = nextStates.get(13);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger12() && nextStates.containsKey(12)) {
                SectionState nextState = nextStates.get(12);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger10() && nextStates.containsKey(10)) {
                SectionState nextState = nextStates.get(10);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger1() && nextStates.containsKey(1)) {
                SectionState nextState = nextStates.get(1);
                nextSection = nextState == null ? null : nextState.sectionName;
            } else if (faceData.hasTrigger16() && nextStates.containsKey(16)) {
                SectionState nextState = nextStates.get(16);
                nextSection = nextState == null ? null : nextState.sectionName;
            }

            // the timer trigger is checked last and overrides the others
            if (nextStates.containsKey(4)) {
                SectionState nextState = nextStates.get(4);
                // Elapsed time is measured from sectionStartTime. Example: durationMs 3000
                // switches once more than 3000 ms have passed since the section began, even if a
                // trigger above already chose another section.
                if (System.currentTimeMillis() - sectionStartTime > nextState.durationMs) {
                    nextSection = nextState.sectionName;
                }
            }

            // Null, empty or unchanged targets do nothing; a real change restarts the timer and
            // rebuilds the chain and render params.
            if (!StringUtils.isEmpty(nextSection) && !nextSection.equals(currentSection)) {
                currentSection = nextSection;
                sectionStartTime = System.currentTimeMillis();
                Logger.d(TAG, "new section: " + currentSection);

                rebuildFilterChain();
                pushRenderParams();
            }
        }
    }

    @Override
    public List<GPUImageBaseFilter> getFilters() {
        // Callers that keep the result should fetch it again after a section change to see the
        // current chain.
        return activeFilters;
    }

    @Override
    public List<GPUImageBaseFilter> getBeforeFilters() {
        return beforeFilters;
    }

    /**
     * Takes effect on the next rebuildFilterChain. This class initializes before and after filters
     * only in onInit, so a filter added later is not initialized here.
     */
    @Override
    public void addPreFilter(GPUImageBaseFilter filter) {
        // No duplicate check: adding the same filter twice puts it in the chain twice.
        beforeFilters.add(filter);
    }

    @Override
    public void addPostFilter(GPUImageBaseFilter filter) {
        // Same rules as addPreFilter, but the filter lands after the section filters.
        afterFilters.add(filter);
    }

    @Override
    public void onEnableEffects() {
        super.onEnableEffects();
        // Only filters in the active chain are notified; section filters brought in by a later
        // rebuild get onEnableEffects or onDisableEffects there according to effectsEnabled.
        for (GPUImageBaseFilter filter : activeFilters) {
            filter.onEnableEffects();
        }
    }

    @Override
    public void onDisableEffects() {
        super.onDisableEffects();
        for (GPUImageBaseFilter filter : activeFilters) {
            filter.onDisableEffects();
        }
    }
}
