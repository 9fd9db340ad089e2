/*
 * Builds a MultiSectionGroup from hand-made FilterGroup configs and checks its chain. The current
 * section's sticker names become filters between the group's pre and post filters, names with no
 * sticker entry are dropped, and consecutive point stickers merge into one multi-part filter.
 * Processing a frame and then calling updateCurrentSection moves the group along the section state
 * map, and each section's next condition is reported to the listener together with its tag.
 */
package com.lemon.faceu.openglfilter.gpuimage.multisection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
import com.lemon.faceu.openglfilter.gpuimage.sequence.MultiPartFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A multi-section group: the chain of its current section, and moving between sections. */
@RunWith(RobolectricTestRunner.class)
public class MultiSectionGroupTest {

    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    final List<String> reportedTags = new ArrayList<>();

    static FilterGroup.StickerInfo sticker(Object payload) {
        FilterGroup.StickerInfo info = new FilterGroup.StickerInfo();
        // The file path is one that does not exist, so no sticker files are read.
        info.filePath = "/nonexistent";
        info.payload = payload;
        return info;
    }

    static FilterGroup.SectionInfo section(String tag, String... filters) {
        FilterGroup.SectionInfo info = new FilterGroup.SectionInfo();
        info.sectionTag = tag;
        info.maxIndex = -1;
        info.filterNames = Arrays.asList(filters);
        return info;
    }

    static FilterGroup.SectionState next(String section, long durationMs) {
        FilterGroup.SectionState state = new FilterGroup.SectionState();
        // Builds a state that leads to the named section after durationMs, which is 0 here.
        state.sectionName = section;
        state.durationMs = durationMs;
        return state;
    }

    MultiSectionGroup group(FilterGroup config) {
        MultiSectionGroup group = new MultiSectionGroup(null, "/tmp", config);
        // Records each report as "tag:index", so the order of reports and their conditions can be
        // compared as plain strings.
        group.setListener(new GpuFilter.Listener() {
            @Override
            public void applyEffectParams(int mode, String tag, int index, int duration, String engine, LabeledFilter f) {
                reportedTags.add(tag + ":" + index);
            }
        });
        return group;
    }

    @Test
    public void aFaceMovesTheGroupToTheNextSectionAndItsFilters() {
        FilterGroup config = new FilterGroup();
        config.defaultSection = "wait";
        config.stickerInfos = new HashMap<>();
        config.stickerInfos.put("idle", sticker(new FilterItem()));
        config.stickerInfos.put("show", sticker(new FilterItem()));
        config.sectionInfos = new HashMap<>();
        // "unknown" has no sticker entry, so the wait section yields a single ItemFilter.
        config.sectionInfos.put("wait", section("tagWait", "idle", "unknown"));
        config.sectionInfos.put("play", section("tagPlay", "show"));
        config.sectionStates = new HashMap<>();
        Map<Integer, FilterGroup.SectionState> onFace = new HashMap<>();
        // Condition key 0 leads from wait to play with no delay.
        onFace.put(0, next("play", 0));
        config.sectionStates.put("wait", onFace);
        Map<Integer, FilterGroup.SectionState> none = new HashMap<>();
        // Play has no conditions, so its report carries -1.
        config.sectionStates.put("play", none);

        MultiSectionGroup group = group(config);
        GPUImageBaseFilter before = new GPUImageBaseFilter();
        GPUImageBaseFilter after = new GPUImageBaseFilter();
        group.addPreFilter(before);
        group.addPostFilter(after);
        group.init();

        List<GPUImageBaseFilter> waiting = group.getFilters();
        assertEquals(3, waiting.size());
        assertSame(before, waiting.get(0));
        assertTrue(waiting.get(1) instanceof ItemFilter);
        assertSame(after, waiting.get(2));

        FaceData noFace = new FaceData();
        group.process(noFace, 720, 1280);
        group.updateCurrentSection();
        // A frame without faces keeps the section, and the same list instance is returned.
        assertSame(waiting, group.getFilters());

        FaceData face = new FaceData();
        face.faceCount = 1;
        group.process(face, 720, 1280);
        group.updateCurrentSection();
        List<GPUImageBaseFilter> playing = group.getFilters();
        assertEquals(3, playing.size());
        // Play builds its own ItemFilter for "show", distinct from the one wait had.
        assertTrue(playing.get(1) != waiting.get(1));
        // the next condition of the section is reported with its tag: a face (0) in wait, none in play
        assertEquals(Arrays.asList("tagWait:0", "tagPlay:-1"), reportedTags);
    }

    @Test
    public void consecutivePointStickersDrawAsOneMultiPartFilter() {
        FilterGroup config = new FilterGroup();
        config.defaultSection = "s";
        config.stickerInfos = new HashMap<>();
        config.stickerInfos.put("ear", sticker(new PointFilter()));
        config.stickerInfos.put("nose", sticker(new PointFilter()));
        config.stickerInfos.put("tint", sticker(new FilterItem()));
        config.sectionInfos = new HashMap<>();
        // ear and nose are consecutive point stickers, so they draw as one MultiPartFilter with
        // two parts; tint follows as an ItemFilter.
        config.sectionInfos.put("s", section("t", "ear", "nose", "tint"));
        config.sectionStates = new HashMap<>();
        config.sectionStates.put("s", new HashMap<Integer, FilterGroup.SectionState>());

        MultiSectionGroup group = group(config);
        group.init();
        List<GPUImageBaseFilter> chain = group.getFilters();
        // No pre or post filters were added, so the chain holds only these two filters.
        assertEquals(2, chain.size());
        assertEquals(2, ((MultiPartFilter) chain.get(0)).getParts().size());
        assertTrue(chain.get(1) instanceof ItemFilter);
    }
}
