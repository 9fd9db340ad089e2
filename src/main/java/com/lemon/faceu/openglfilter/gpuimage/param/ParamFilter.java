package com.lemon.faceu.openglfilter.gpuimage.param;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Draws through the shader of its config and sets the config's float uniforms on every draw; a
 * parameter can be changed while it runs.
 */
public class ParamFilter extends BaseFilter {
    // by name, so that the seek bars of the sticker config tool show them in a fixed order
    final Map<String, Float> params = new TreeMap<>();
    /**
     * Per-name uniform locations, -1 included for names the shader lacks, so each name is looked
     * up once per program.
     */
    final Map<String, Integer> locations = new HashMap<>();

    public ParamFilter(String folder, ParamConfig config) {
        super(folder, NO_FILTER_VERTEX_SHADER, config.fragmentShader);
        if (config.imageFiles != null) {
            for (String file : config.imageFiles) {
                addFileImage(file);
            }
        }
        if (config.params != null) {
            params.putAll(config.params);
        }
        prepareResources();
    }

    /**
     * Synchronized with onSetUniforms, so a change never lands while a draw is iterating params.
     */
    public synchronized void setParam(String name, float value) {
        params.put(name, value);
    }

    public synchronized float getParam(String name) {
        Float value = params.get(name);
        // An unknown name reads as 0.
        return value == null ? 0f : value;
    }

    public synchronized List<String> getParamNames() {
        return new ArrayList<>(params.keySet());
    }

    @Override
    public void onInit() {
        super.onInit();
        // A new program makes the old locations stale; they are looked up again on the next draw.
        locations.clear();
    }

    @Override
    protected synchronized void onSetUniforms(int index) {
        super.onSetUniforms(index);
        for (Map.Entry<String, Float> param : params.entrySet()) {
            Integer location = locations.get(param.getKey());
            if (location == null) {
                location = GLES20.glGetUniformLocation(getProgram(), param.getKey());
                locations.put(param.getKey(), location);
            }
            if (location != -1) {
                setFloat(location, param.getValue());
            }
        }
    }
}
