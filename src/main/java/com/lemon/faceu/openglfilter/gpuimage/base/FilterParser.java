package com.lemon.faceu.openglfilter.gpuimage.base;

import com.lemon.faceu.openglfilter.gpuimage.lookup.LookupConfig;
import com.lemon.faceu.openglfilter.gpuimage.lut.LutConfig;
import com.lemon.faceu.openglfilter.gpuimage.makeup.MakeupConfig;
import com.lemon.faceu.openglfilter.gpuimage.model.ModelFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
}
