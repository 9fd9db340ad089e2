package com.lemon.faceu.openglfilter.gpuimage.base;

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
