package com.lemon.faceu.editor.config;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.openglfilter.gpuimage.base.FilterParser;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The effects of the sticker editor. Each lies in the folder of baseDir named like it: its
 * stickers' frames in sub-folders and the editor's params.txt. The params the camera reads are
 * generated into the same-named folder of filterDir. The effect being edited (current.txt) and
 * the one chosen for the camera (selected.txt) are kept in baseDir.
 */
public class FilterConfig {
    public static final String baseDir = PathConfig.appDataPath + "/sticker_config";
    public static final String filterDir = PathConfig.appDataPath + "/sticker_filter";

    /** An effect of the editor, ordered by name. */
    public static class FilterItem implements Comparable<FilterItem> {
        public String filterName;

        FilterItem(String filterName) {
            this.filterName = filterName;
        }

        @Override
        public int compareTo(FilterItem other) {
            // Names are compared in String order, so "B" sorts before "a". A null name throws.
            return filterName.compareTo(other.filterName);
        }

        @Override
        public String toString() {
            return filterName;
        }
    }

    static String read(File file) throws IOException {
        return FileUtils.readString(new FileInputStream(file), true);
    }

    static void write(File file, String text) throws IOException {
        // Parent folders are made first. If that fails, opening the stream below throws.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The stream is closed in finally, so a failed write doesn't leave it open.
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Writes the editor's params.txt of the effect name; a failure is logged. */
    public static void saveConfig(String name, String content) {
        // An IOException is logged and not passed on to the caller.
        try {
            write(new File(baseDir, name + "/" + FilterParser.PARAMS_FILE), content);
        } catch (IOException e) {
            Logger.e("FilterConfig", "save config of " + name + " failed: " + e.getMessage());
        }
    }

    /** Makes the effect name, whose folder must exist, the one being edited. */
    public static void registerConfig(String name) throws IOException {
        // current.txt is written only when the effect's folder exists.
        if (!new File(baseDir, name).isDirectory()) {
            throw new IOException("no effect folder " + name);
        }
        write(new File(baseDir, "current.txt"), name);
    }

    /** The effect being edited: the last registered one, else "default". */
    public static String generateName() {
        try {
            // The name is trimmed, so a trailing newline in the file isn't part of it. A missing
            // or empty file gives "default".
            String name = read(new File(baseDir, "current.txt")).trim();
            return name.isEmpty() ? "default" : name;
        } catch (IOException e) {
            return "default";
        }
    }

    /** The effect name as a group of the stickers found in its folder, without sections. */
    public static FilterGroup loadEffect(String name) throws IOException {
        FilterGroup group = new FilterGroup();
        // Sections and section states stay empty. Stickers are keyed by name, so a later sticker
        // of the same name replaces an earlier one.
        group.stickerInfos = new HashMap<>();
        group.sectionInfos = new HashMap<>();
        group.sectionStates = new HashMap<>();
        for (com.lemon.faceu.openglfilter.gpuimage.sticker.FilterItem item : FilterScanner.scan(name).items) {
            FilterGroup.StickerInfo info = new FilterGroup.StickerInfo();
            info.resourceKey = item.name;
            // filePath is the sticker's sub-folder of the effect in baseDir.
            info.filePath = new File(baseDir, name + "/" + item.name).getPath();
            info.payload = item;
            group.stickerInfos.put(info.resourceKey, info);
        }
        return group;
    }

    public static List<FilterItem> loadFilterItems() {
        List<FilterItem> items = new ArrayList<>();
        // listFiles gives null when baseDir is missing or unreadable, and the list is then empty.
        // The order is as listFiles returns it and is not sorted here.
        File[] folders = new File(baseDir).listFiles();
        for (int i = 0; folders != null && i < folders.length; i++) {
            if (folders[i].isDirectory()) {
                items.add(new FilterItem(folders[i].getName()));
            }
        }
        return items;
    }

    public static FilterGroup loadFilterGroup(String name) throws IOException, JSONException {
        String dir = new File(baseDir, name).getPath();
        return FilterParser.parseGroup(dir, read(new File(dir, FilterParser.PARAMS_FILE)));
    }

    public static com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig loadStickerConfig(String name)
            throws IOException {
        try {
            return FilterParser.parseConfig(read(new File(baseDir, name + "/" + FilterParser.PARAMS_FILE)));
        } catch (JSONException e) {
            // A JSON error becomes an IOException, so the method declares only IOException.
            throw new IOException(e.getMessage());
        }
    }

    /** Writes the params the camera reads for the effect name. */
    public static void saveParams(String name, String params) throws IOException {
        // This goes to filterDir: it is the camera's copy, not the editor's params.txt in baseDir.
        write(new File(filterDir, name + "/" + FilterParser.PARAMS_FILE), params);
    }

    /** The effect chosen for the camera; null for none. */
    public static String loadSelectedFilter() {
        try {
            // An empty file gives "" rather than null.
            return read(new File(baseDir, "selected.txt")).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Chooses the effect name for the camera (StickerConfigLoader): its generated params, with
     * its frames in its folder of baseDir.
     */
    public static void saveSelectedFilter(String name) throws IOException {
        // selected.txt is written first, so it names the effect even when reading the params
        // afterwards fails.
        write(new File(baseDir, "selected.txt"), name);
        String dir = new File(filterDir, name).getPath();
        try {
            JSONObject json = new JSONObject(read(new File(dir, FilterParser.PARAMS_FILE)));
            // Params with a sectionInfos key are parsed as a sectioned group, others as a plain
            // group. The params come from filterDir, while the frames stay in baseDir.
            StickerConfigLoader.setSelected(new File(baseDir, name).getPath(), json.has("sectionInfos")
                    ? FilterParser.parseSectionGroup(dir) : FilterParser.parseGroupConfig(dir));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
}
