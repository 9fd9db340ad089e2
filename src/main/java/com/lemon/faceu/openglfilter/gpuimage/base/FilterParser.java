package com.lemon.faceu.openglfilter.gpuimage.base;

import android.content.res.AssetManager;
import android.graphics.PointF;

import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionConfig;
import com.lemon.faceu.openglfilter.gpuimage.effect.FilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.env.EnvFilter;
import com.lemon.faceu.openglfilter.gpuimage.lookup.LookupConfig;
import com.lemon.faceu.openglfilter.gpuimage.lut.LutConfig;
import com.lemon.faceu.openglfilter.gpuimage.makeup.MakeupConfig;
import com.lemon.faceu.openglfilter.gpuimage.model.ModelFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiConfig;
import com.lemon.faceu.openglfilter.gpuimage.point.PointConfig;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes effect configurations (a filter group with its sections and sticker payloads) as JSON:
 * every public field by its name, nested configurations as objects that name their class in
 * "_type"; and reads the filters of an unpacked effect folder.
 */
public class FilterParser {
    public static final String TYPE_KEY = "_type";
    public static final String PARAMS_FILE = "params.txt";

    /** The filters of an effect folder by the name of the sub-folder each lies in. */
    public static class ParseFilterData {
        public Map<String, FilterGroup.FilterItem> filterMap = new TreeMap<>();
    }

    static JSONObject readParams(String dir) throws IOException, JSONException {
        File params = new File(dir, PARAMS_FILE);
        if (!params.isFile()) {
            throw new IOException("no " + PARAMS_FILE + " in " + dir);
        }
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(params.toPath()), "UTF-8"));
    }

    static void readLookup(JSONObject json, LookupConfig config) {
        config.lookupImage = json.optString("lookup", null);
        config.intensity = (float) json.optDouble("intensity", 1.0);
        config.mirrorBlend = json.optBoolean("mirrorBlend", false);
        config.filterType = json.optInt("filterType", -1);
        config.filterDesc = json.optString("filterDesc", "");
        config.filterCode = json.optInt("filterCode", 0);
    }

    /**
     * The lookup effect of the folder dir, from its params.txt.
     */
    public static LookupConfig parseLookupConfig(String dir) throws IOException, JSONException {
        LookupConfig config = new LookupConfig();
        readLookup(readParams(dir), config);
        return config;
    }

    /**
     * The lookup effect of the effect list in the folder dir, with its label and level.
     */
    public static LutConfig parseLut(String dir) throws IOException, JSONException {
        JSONObject json = readParams(dir);
        LutConfig config = new LutConfig();
        readLookup(json, config);
        config.label = json.optString("label", "");
        config.level = json.optInt("level", 100);
        return config;
    }

    /**
     * The make-up sticker described by json; its image is a file of the sticker's folder dir.
     */
    public static MakeupConfig parseMakeupConfig(String dir, JSONObject json) {
        MakeupConfig config = new MakeupConfig();
        config.name = json.optString("name", new File(dir).getName());
        String image = json.optString("image", null);
        config.image = image == null ? null : new File(dir, image).getPath();
        config.facePart = json.optString("facePart", null);
        config.blendMode = json.optInt("blendMode", 0);
        config.intensity = (float) json.optDouble("intensity", 1.0);
        return config;
    }

    /**
     * Whether a downloaded fragment shader can't run here: an empty one, or one that needs GLSL ES
     * 3 ("#version 300 es") where the filters are drawn with OpenGL ES 2.
     */
    public static boolean isUnsupportedShader(String fragmentShader) {
        return fragmentShader == null || fragmentShader.trim().isEmpty()
                || fragmentShader.contains("#version 300");
    }

    /**
     * Reads the filters of the effect folder dir: each sub-folder with a params.txt is one filter,
     * its "type" naming the kind ("model" for a 3D model); other kinds keep their parameters as
     * read.
     * @throws IOException when dir is no folder or a params.txt can't be read
     */
    public static ParseFilterData parse(String dir) throws IOException, JSONException {
        File[] folders = new File(dir).listFiles();
        if (folders == null) {
            throw new IOException("no effect folder " + dir);
        }
        ParseFilterData data = new ParseFilterData();
        for (File folder : folders) {
            File params = new File(folder, PARAMS_FILE);
            if (!folder.isDirectory() || !params.isFile()) {
                continue;
            }
            JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(params.toPath()), "UTF-8"));
            FilterGroup.FilterItem item = new FilterGroup.FilterItem();
            item.folder = folder.getAbsolutePath();
            item.filter = "model".equals(json.optString("type")) ? new ModelFilter(item.folder, json) : json;
            data.filterMap.put(folder.getName(), item);
        }
        return data;
    }

    public static JSONObject toJson(Object config) throws JSONException {
        JSONObject json = new JSONObject();
        for (Class<?> c = config.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || json.has(field.getName())) {
                    continue;
                }
                try {
                    json.put(field.getName(), toJsonValue(field.get(config)));
                } catch (IllegalAccessException e) {
                    throw new JSONException("cannot read " + field.getName());
                }
            }
        }
        return json;
    }

    static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String
                || value instanceof Character) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return object;
        }
        JSONObject object = toJson(value);
        object.put(TYPE_KEY, value.getClass().getSimpleName());
        return object;
    }

    /**
     * The sticker effect of the folder dir: its stickers under "items", each in the sub-folder
     * named like it, with tag, layerOrder, extraUri and cycle.
     */
    public static com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig parseGroupConfig(String dir)
            throws IOException, JSONException {
        com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig config =
                new com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig();
        fromJson(readParams(dir), config);
        return config;
    }

    /**
     * A group of one section that shows every sticker of config; each sticker's frames lie in
     * the sub-folder of dir named like it.
     */
    public static FilterGroup buildGroup(String dir,
                                         com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig config) {
        FilterGroup group = new FilterGroup();
        group.defaultSection = "default";
        group.selectedSection = group.defaultSection;
        group.stickerInfos = new HashMap<>();
        FilterGroup.SectionInfo section = new FilterGroup.SectionInfo();
        section.sectionTag = config.tag;
        section.filterNames = new ArrayList<>();
        for (com.lemon.faceu.openglfilter.gpuimage.sticker.FilterItem item : config.items) {
            FilterGroup.StickerInfo info = new FilterGroup.StickerInfo();
            info.resourceKey = item.name;
            info.filePath = new File(dir, item.name).getPath();
            info.payload = item;
            group.stickerInfos.put(item.name, info);
            section.filterNames.add(item.name);
        }
        group.sectionInfos = new HashMap<>();
        group.sectionInfos.put(group.defaultSection, section);
        group.sectionStates = new HashMap<>();
        return group;
    }

    /** The face angle effect of the folder dir. */
    public static FilterConfig parseAngleConfig(String dir) throws IOException, JSONException {
        FilterConfig config = new FilterConfig();
        fromJson(readParams(dir), config);
        return config;
    }

    /** The sectioned effect of the folder dir: its sections, states and stickers. */
    public static FilterGroup parseSectionGroup(String dir) throws IOException, JSONException {
        FilterGroup group = new FilterGroup();
        fromJson(readParams(dir), group);
        if (group.stickerInfos != null) {
            for (Map.Entry<String, FilterGroup.StickerInfo> entry : group.stickerInfos.entrySet()) {
                FilterGroup.StickerInfo info = entry.getValue();
                if (info.filePath == null) {
                    info.filePath = new File(dir, entry.getKey()).getPath();
                }
                if (info.payload instanceof JSONObject) {
                    PointFilter sticker = new PointFilter();
                    fromJson((JSONObject) info.payload, sticker);
                    info.payload = sticker;
                }
            }
        }
        if (group.selectedSection.isEmpty() && group.defaultSection != null) {
            group.selectedSection = group.defaultSection;
        }
        return group;
    }

    /** The face sticker effect of the folder dir. */
    public static PointConfig parsePointConfig(String dir) throws IOException, JSONException {
        PointConfig config = new PointConfig();
        fromJson(readParams(dir), config);
        config.folder = dir;
        return config;
    }

    /**
     * The face sticker material of the folder dir, its stickers put at points: the first point
     * (in pixels of the sticker image) is laid on the face instead of the sticker's own align
     * point. No points leave the stickers as they are; a folder that can't be read gives no
     * stickers.
     */
    public static PointConfig parsePointConfig(String dir, PointF[] points) {
        PointConfig config;
        try {
            config = parsePointConfig(dir);
        } catch (IOException | JSONException e) {
            config = new PointConfig();
            config.folder = dir;
        }
        if (points != null && points.length > 0) {
            for (PointFilter item : config.items) {
                item.alignX = (int) points[0].x;
                item.alignY = (int) points[0].y;
            }
        }
        return config;
    }

    /**
     * The environment effect of the folder dir: "vertexShader" and "fragmentShader" name its
     * shader files, read from the folder or, when not there, from the app's assets; "images"
     * its textures.
     */
    public static GPUImageBaseFilter parseAssetFilter(String dir, AssetManager assetManager)
            throws IOException, JSONException {
        JSONObject json = readParams(dir);
        String vertex = readShader(dir, json.optString("vertexShader", ""), assetManager);
        String fragment = readShader(dir, json.optString("fragmentShader", ""), assetManager);
        JSONArray images = json.optJSONArray("images");
        String[] files = new String[images == null ? 0 : images.length()];
        for (int i = 0; i < files.length; i++) {
            files[i] = images.getString(i);
        }
        return new EnvFilter(dir, vertex, fragment, files);
    }

    static String readShader(String dir, String name, AssetManager assetManager) throws IOException {
        if (name.isEmpty()) {
            return "";
        }
        File file = new File(dir, name);
        if (file.isFile()) {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        }
        java.io.InputStream in = assetManager.open(name);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The scene effect of the folder dir. */
    public static PiConfig parsePiConfig(String dir) throws IOException, JSONException {
        PiConfig config = new PiConfig();
        fromJson(readParams(dir), config);
        if (config.resourcePath == null) {
            config.resourcePath = dir;
        }
        return config;
    }

    /**
     * The face distortion described by data (a decoration of the folder dir). Mali T4 GPUs
     * draw it with the same items; the flag is taken for the callers that tell it.
     */
    public static DistortionConfig parseDistortion(String dir, JSONObject data, boolean maliT4)
            throws JSONException {
        DistortionConfig config = new DistortionConfig();
        fromJson(data, config);
        if (config.name == null) {
            config.name = new File(dir).getName();
        }
        if (config.items == null) {
            config.items = new ArrayList<>();
        }
        return config;
    }

    /**
     * Fills the public fields of target from the keys of json named like them: numbers, flags,
     * strings, arrays, lists and maps of them, and nested configurations.
     */
    static void fromJson(JSONObject json, Object target) throws JSONException {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                        || !json.has(field.getName()) || json.isNull(field.getName())) {
                    continue;
                }
                try {
                    field.set(target, fromJsonValue(json.get(field.getName()), field.getGenericType()));
                } catch (IllegalAccessException | InstantiationException e) {
                    throw new JSONException("cannot set " + field.getName());
                }
            }
        }
    }

    static Object fromJsonValue(Object value, Type type) throws JSONException, IllegalAccessException,
            InstantiationException {
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (raw == int.class || raw == Integer.class) return ((Number) value).intValue();
        if (raw == long.class || raw == Long.class) return ((Number) value).longValue();
        if (raw == float.class || raw == Float.class) return ((Number) value).floatValue();
        if (raw == double.class || raw == Double.class) return ((Number) value).doubleValue();
        if (raw == boolean.class || raw == Boolean.class) return value;
        if (raw == String.class) return String.valueOf(value);
        if (value instanceof JSONObject && ((JSONObject) value).has(TYPE_KEY)) {
            Class<?> typed = typeClass(((JSONObject) value).getString(TYPE_KEY));
            raw = typed != null && raw.isAssignableFrom(typed) ? typed : raw;
        }
        if (raw == com.lemon.faceu.openglfilter.gpuimage.sticker.FilterItem.class) raw = PointFilter.class;
        if (raw == Object.class) return value;
        if (raw.isArray()) {
            JSONArray array = (JSONArray) value;
            Object result = Array.newInstance(raw.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, fromJsonValue(array.get(i), raw.getComponentType()));
            }
            return result;
        }
        Type[] args = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[]{Object.class, Object.class};
        if (List.class.isAssignableFrom(raw)) {
            JSONArray array = (JSONArray) value;
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(fromJsonValue(array.get(i), args[0]));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(raw)) {
            JSONObject object = (JSONObject) value;
            Map<Object, Object> result = new HashMap<>();
            for (String key : Collections.list(Collections.enumeration(toKeys(object)))) {
                Object mapKey = args[0] == Integer.class ? (Object) Integer.valueOf(key) : key;
                result.put(mapKey, fromJsonValue(object.get(key), args[1]));
            }
            return result;
        }
        Object result = raw.newInstance();
        fromJson((JSONObject) value, result);
        return result;
    }

    /** The configurations that toJson names in "_type", by that name; null for others. */
    static Class<?> typeClass(String name) {
        for (Class<?> c : TYPES) {
            if (c.getSimpleName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    static final Class<?>[] TYPES = {PointFilter.class,
            com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilter.class,
            com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter.class,
            com.lemon.faceu.openglfilter.gpuimage.sticker.AmbienceFilter.class,
            com.lemon.faceu.openglfilter.gpuimage.sticker.MaskParams.class,
            com.lemon.faceu.openglfilter.gpuimage.sticker.GlslParams.class,
            com.lemon.faceu.openglfilter.gpuimage.multisection.DeformConfig.class,
            com.lemon.faceu.openglfilter.gpuimage.multisection.FilterItem.class,
            com.lemon.faceu.openglfilter.gpuimage.pi3d.Pi3DConfig.class,
            DistortionConfig.class, MakeupConfig.class};

    /**
     * The sticker config the sticker editor keeps: config fields, its stickers under "itemList".
     */
    public static com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig parseConfig(String text)
            throws JSONException {
        JSONObject json = new JSONObject(text);
        if (json.has("itemList")) {
            json.put("items", json.get("itemList"));
        }
        com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig config =
                new com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig();
        fromJson(json, config);
        return config;
    }

    public static String serialize(com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig config)
            throws JSONException {
        JSONObject json = toJson(config);
        json.put("itemList", json.remove("items"));
        return json.toString();
    }

    /**
     * The sectioned effect the sticker editor keeps for the folder dir: stickers under
     * "filterlist", the first section "initsection", "sections" (name, tips, sticker names) and
     * the "statemachine" (old section, trigger, new section, duration in ms).
     */
    public static FilterGroup parseGroup(String dir, String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        FilterGroup group = new FilterGroup();
        group.defaultSection = json.optString("initsection", "");
        group.selectedSection = group.defaultSection;
        group.stickerInfos = new HashMap<>();
        group.sectionInfos = new HashMap<>();
        group.sectionStates = new HashMap<>();
        JSONArray array = json.optJSONArray("filterlist");
        for (int i = 0; array != null && i < array.length(); i++) {
            FilterGroup.StickerInfo info = new FilterGroup.StickerInfo();
            fromJson(array.getJSONObject(i), info);
            if (info.filePath == null || info.filePath.isEmpty()) {
                info.filePath = new File(dir, info.resourceKey).getPath();
            }
            group.stickerInfos.put(info.resourceKey, info);
        }
        array = json.optJSONArray("sections");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            FilterGroup.SectionInfo section = new FilterGroup.SectionInfo();
            section.sectionLabel = item.getString("sectionname");
            section.sectionTag = item.optString("tips", "");
            section.maxIndex = item.optInt("maxindex", -1);
            section.filterNames = new ArrayList<>();
            JSONArray names = item.optJSONArray("filterlist");
            for (int j = 0; names != null && j < names.length(); j++) {
                section.filterNames.add(names.getString(j));
            }
            group.sectionInfos.put(section.sectionLabel, section);
        }
        array = json.optJSONArray("statemachine");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            FilterGroup.SectionState state = new FilterGroup.SectionState();
            state.sectionName = item.getString("newsection");
            state.durationMs = item.optLong("duration", 0);
            String old = item.getString("oldsection");
            if (!group.sectionStates.containsKey(old)) {
                group.sectionStates.put(old, new HashMap<Integer, FilterGroup.SectionState>());
            }
            group.sectionStates.get(old).put(item.getInt("triggerType"), state);
        }
        return group;
    }

    public static JSONObject serialize(FilterGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("initsection", group.defaultSection);
        JSONArray array = new JSONArray();
        for (FilterGroup.StickerInfo info : group.stickerInfos.values()) {
            array.put(toJson(info));
        }
        json.put("filterlist", array);
        array = new JSONArray();
        for (Map.Entry<String, FilterGroup.SectionInfo> entry : group.sectionInfos.entrySet()) {
            FilterGroup.SectionInfo section = entry.getValue();
            array.put(new JSONObject().put("sectionname", entry.getKey()).put("tips", section.sectionTag)
                    .put("maxindex", section.maxIndex).put("filterlist", new JSONArray(section.filterNames)));
        }
        json.put("sections", array);
        array = new JSONArray();
        for (Map.Entry<String, Map<Integer, FilterGroup.SectionState>> states : group.sectionStates.entrySet()) {
            for (Map.Entry<Integer, FilterGroup.SectionState> state : states.getValue().entrySet()) {
                array.put(new JSONObject().put("oldsection", states.getKey()).put("triggerType", state.getKey())
                        .put("newsection", state.getValue().sectionName).put("duration", state.getValue().durationMs));
            }
        }
        json.put("statemachine", array);
        return json;
    }

    /** The deformation of a sticker of the effect folder dir, read from its config.txt. */
    public static com.lemon.faceu.openglfilter.gpuimage.multisection.DeformConfig parseDeformConfig(String dir,
            JSONObject json) throws JSONException {
        com.lemon.faceu.openglfilter.gpuimage.multisection.DeformConfig config =
                new com.lemon.faceu.openglfilter.gpuimage.multisection.DeformConfig();
        fromJson(json, config);
        if (config.resourcePath == null) {
            config.resourcePath = dir;
        }
        return config;
    }

    static List<String> toKeys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        java.util.Iterator<String> it = object.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }
}
