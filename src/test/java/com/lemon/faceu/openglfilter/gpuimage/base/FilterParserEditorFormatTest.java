/*
 * Round-trips sticker configs and sectioned effect groups through FilterParser. Each test builds
 * objects in memory, serializes them to the editor's text and parses the text back. It then
 * compares fields on the parsed result. Sticker items must come back as their own subclass, in the
 * order written.
 */
package com.lemon.faceu.openglfilter.gpuimage.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/** The sticker editor's params.txt: each kind of sticker and a sectioned effect read back as written. */
@RunWith(RobolectricTestRunner.class)
public class FilterParserEditorFormatTest {

    @Test
    public void stickerConfigKeepsEachStickersKindAndFields() throws Exception {
        FilterConfig config = new FilterConfig();
        config.triggerTips = "open mouth";
        config.cycle = true;
        PointFilter point = new PointFilter();
        point.alignIndices = new int[]{43, 44};
        FullScreenFilter full = new FullScreenFilter();
        full.alignScreenTop = false;
        AnimatedFilter relative = new AnimatedFilter();
        relative.relativeItems.add(new float[]{0.1f, 0.2f});
        // Three items of different kinds, so the parse must restore each subclass at its index.
        config.items.addAll(Arrays.asList(point, full, relative));

        String text = FilterParser.serialize(config);
        // The item list is written under itemList, not under the field name items.
        assertTrue(text.contains("\"itemList\"") && !text.contains("\"items\""));
        FilterConfig read = FilterParser.parseConfig(text);
        assertEquals("open mouth", read.triggerTips);
        assertTrue(read.cycle);
        assertArrayEquals(new int[]{43, 44}, ((PointFilter) read.items.get(0)).alignIndices);
        assertFalse(((FullScreenFilter) read.items.get(1)).alignScreenTop);
        // The final argument is the float tolerance; 0 demands an exact match.
        assertArrayEquals(new float[]{0.1f, 0.2f}, ((AnimatedFilter) read.items.get(2)).relativeItems.get(0), 0f);
        // an item written without its kind is a face sticker
        assertTrue(FilterParser.parseConfig("{\"itemList\":[{\"name\":\"a\"}]}").items.get(0) instanceof PointFilter);
    }

    @Test
    public void sectionedEffectKeepsSectionsStatesAndStickerFolders() throws Exception {
        // buildGroup wraps the single config into a group rooted at /effects/old, with the sticker
        // reachable under its name star.
        FilterConfig single = new FilterConfig();
        AnimatedFilter star = new AnimatedFilter();
        star.name = "star";
        single.items.add(star);
        FilterGroup group = FilterParser.buildGroup("/effects/old", single);
        // A section state stored under key 10 in the default section's map, naming section end
        // with a duration of 3000 ms.
        FilterGroup.SectionState toEnd = new FilterGroup.SectionState();
        toEnd.sectionName = "end";
        toEnd.durationMs = 3000;
        group.sectionStates.put("default", new HashMap<Integer, FilterGroup.SectionState>());
        group.sectionStates.get("default").put(10, toEnd);
        // Empties the sticker's folder, so the parse has to fill it in.
        group.stickerInfos.get("star").filePath = "";

        // Parsed under a different root, /effects/new, so the expected path shows the folder comes
        // from the parse root and not from the written data.
        FilterGroup read = FilterParser.parseGroup("/effects/new", FilterParser.serialize(group).toString());
        // Both the default and the selected section come back as default, and that section lists
        // only the sticker star.
        assertEquals("default", read.defaultSection);
        assertEquals("default", read.selectedSection);
        assertEquals(Arrays.asList("star"), read.sectionInfos.get("default").filterNames);
        assertEquals("default", read.sectionInfos.get("default").sectionLabel);
        assertEquals(3000, read.sectionStates.get("default").get(10).durationMs);
        assertEquals("end", read.sectionStates.get("default").get(10).sectionName);
        // a sticker with no folder of its own lies in the effect's folder under its key
        assertEquals(new File("/effects/new", "star").getPath(), read.stickerInfos.get("star").filePath);
        assertTrue(read.stickerInfos.get("star").payload instanceof AnimatedFilter);
    }
}
