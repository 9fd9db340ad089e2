/*
 * Builds the shader parameters for one filter on a background task and hands them to a
 * FilterReadyCallback. The constructor seeds a FilterParams with the group's type, id and sort
 * order, plus an empty fragment shader and an empty uniform list. startLoad runs loadTask, which
 * reads the filter's stored record and backfills its group id and name through updateInfo. When
 * the record's downloaded state is 3 and its unzip directory is usable, loadTask then reads shader
 * sources and resource names from that directory. Each branch of loadTask ends in one
 * onFilterReady call; when the directory is missing or unreadable, or params.txt fails, saveState
 * also sets the record's downloaded state to 2.
 */
package com.lemon.faceu.filter;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.database.FilterInfo;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterDataLoader {

    FilterManager.FilterGroup group;
    int groupId;
    int filterId;
    int type;
    FilterParams filterInfo;
    FilterReadyCallback callback;

    /**
     * Seeds filterInfo so that callbacks fired before any file is read still carry the group's
     * type, id and order, with an empty fragment shader and no uniforms.
     */
    FilterDataLoader(FilterManager.FilterGroup item, int filterId, FilterReadyCallback callback) {
        this.group = item;
        this.type = item.type;
        this.groupId = this.group.groupId;
        this.filterId = filterId;
        this.callback = callback;
        this.filterInfo = new FilterParams();
        this.filterInfo.type = item.type;
        this.filterInfo.id = item.groupId;
        // FilterParams.filterId takes filterId, which is also the storage key for getFilterInfo.
        this.filterInfo.filterId = filterId;
        this.filterInfo.fragmentShader = "";
        this.filterInfo.uniforms = new String[0];
        this.filterInfo.order = item.sortOrder;
    }

    /**
     * The callback comes from the queued loadTask, not from this call.
     */
    void startLoad() {
        TaskRunner.execute(this.loadTask, "getFilterShowData");
    }

    Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            // queryById may return null; updateInfo ignores a null record, and the check below
            // then reports the seeded defaults.
            FilterInfo originInfo = AppContext.getInstance().getFilterStorage().queryById(FilterDataLoader.this.filterId);
            FilterDataLoader.this.updateInfo(originInfo);
            // Only a record whose downloaded state is exactly 3 is read from disk; a null record
            // or any other state returns the seeded params at once and leaves the stored state as
            // it is.
            if (originInfo == null || originInfo.getDownloaded() != 3) {
                FilterDataLoader.this.callback.onFilterReady(FilterDataLoader.this.groupId, FilterDataLoader.this.filterId, FilterDataLoader.this.filterInfo);
                return;
            }
            // dirPath is set before the directory checks, so the missing-directory branches also
            // deliver it.
            FilterDataLoader.this.filterInfo.dirPath = originInfo.getUnzipPath();
            FilterDataLoader.this.filterInfo.uniforms = new String[0];
            String resource = originInfo.getUnzipPath();
            File resourceDir = new File(resource);
            // A missing directory, or one whose listFiles returns null (not a directory, or an I/O
            // error), delivers the params without shaders and then downgrades the record through
            // saveState.
            if (!resourceDir.exists()) {
                FilterDataLoader.this.callback.onFilterReady(FilterDataLoader.this.groupId, FilterDataLoader.this.filterId, FilterDataLoader.this.filterInfo);
                FilterDataLoader.this.saveState(originInfo);
            } else if (resourceDir.listFiles() == null) {
                FilterDataLoader.this.callback.onFilterReady(FilterDataLoader.this.groupId, FilterDataLoader.this.filterId, FilterDataLoader.this.filterInfo);
                FilterDataLoader.this.saveState(originInfo);
            } else {
                // type 0 filters describe their shaders and resources in params.txt
                if (FilterDataLoader.this.type == 0) {
                    String prefix;
                    String fileName;
                    String[] resList;
                    try {
                        InputStream inputStream = new FileInputStream(resource + "/" + "params.txt");
                        String data = FileUtils.readString(inputStream);
                        inputStream.close();
                        JSONObject jsonObject = NBSJSONObjectInstrumentation.init(data);

                        // An absent or empty vertexShader name falls back to the built-in
                        // VERT_SHADER; otherwise the named file is read, and a missing file yields
                        // an empty string rather than the fallback.
                        fileName = jsonObject.optString("vertexShader");
                        if (StringUtils.isEmpty(fileName)) {
                            FilterDataLoader.this.filterInfo.vertexShader = FilterDataLoader.VERT_SHADER;
                        } else {
                            FilterDataLoader.this.filterInfo.vertexShader = FilterDataLoader.this.readShaderFile(originInfo.getUnzipPath(), fileName);
                        }

                        fileName = jsonObject.optString("fragmentShader");
                        if (StringUtils.isEmpty(fileName)) {
                            fileName = "glsl";
                        }
                        FilterDataLoader.this.filterInfo.fragmentShader = FilterDataLoader.this.readShaderFile(originInfo.getUnzipPath(), fileName);

                        // urlpre and res are required: getString and getJSONArray throw
                        // JSONException when either is absent, which takes the fallback branch.
                        // Each entry is prefixed, e.g. urlpre "tex/" with res ["a.png","b.png"]
                        // gives {"tex/a.png","tex/b.png"}.
                        prefix = jsonObject.getString("urlpre");
                        JSONArray array = jsonObject.getJSONArray("res");
                        resList = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resList[i] = prefix + array.getString(i);
                        }
                    } catch (JSONException e) {
                        FilterDataLoader.this.filterInfo.fragmentShader = FilterDataLoader.FRAG_SHADER;
                        FilterDataLoader.this.filterInfo.vertexShader = FilterDataLoader.VERT_SHADER;
                        FilterDataLoader.this.callback.onFilterReady(FilterDataLoader.this.groupId, FilterDataLoader.this.filterId, FilterDataLoader.this.filterInfo);
                        FilterDataLoader.this.saveState(originInfo);
                        return;
                    } catch (IOException e1) {
                        FilterDataLoader.this.filterInfo.fragmentShader = FilterDataLoader.FRAG_SHADER;
                        FilterDataLoader.this.filterInfo.vertexShader = FilterDataLoader.VERT_SHADER;
                        FilterDataLoader.this.callback.onFilterReady(FilterDataLoader.this.groupId, FilterDataLoader.this.filterId, FilterDataLoader.this.filterInfo);
                        FilterDataLoader.this.saveState(originInfo);
                        return;
                    }
                    // uniforms is assigned only after the whole res array is built, so a partial
                    // list never reaches the callback.
                    FilterDataLoader.this.filterInfo.uniforms = resList;
                } else {
                    // Other types load only the fragment shader from the file named glsl; the
                    // vertex shader is not set here.
                    FilterDataLoader.this.filterInfo.fragmentShader = FilterDataLoader.this.readShaderFile(originInfo.getUnzipPath(), "glsl");
                }

                FilterDataLoader.this.callback.onFilterReady(FilterDataLoader.this.groupId, FilterDataLoader.this.filterId, FilterDataLoader.this.filterInfo);
            }
        }
    };

    /**
     * Because loadTask reads only records in state 3, a later load of a filter saved here returns
     * the seeded defaults early.
     */
    void saveState(FilterInfo info) {
        info.setDownloaded(2);
        AppContext.getInstance().getFilterStorage().save(info);
    }

    /**
     * Backfills a stored record from the in-memory group. A group id of zero or less takes
     * filterInfo.id when that is positive, and an empty name takes the name of the group item
     * whose filterId matches. The record is saved once, and only when one of the two changed; a
     * null record or a group with no filters is left alone.
     */
    void updateInfo(FilterInfo info) {
        if (this.filterInfo == null || this.group == null || this.group.filters == null || this.group.filters.length == 0 || info == null) {
            return;
        }
        boolean needsUpdate = false;
        if (info.getGroupId() <= 0 && this.filterInfo.id > 0) {
            info.setGroupId(this.filterInfo.id);
            needsUpdate = true;
        }
        if (StringUtils.isEmpty(info.getName())) {
            FilterManager.FilterItem target = null;
            for (FilterManager.FilterItem item : this.group.filters) {
                if (item.filterId == this.filterId) {
                    target = item;
                    break;
                }
            }
            if (!(target == null || StringUtils.isEmpty(target.name))) {
                info.setName(target.name);
                needsUpdate = true;
            }
        }
        if (needsUpdate) {
            AppContext.getInstance().getFilterStorage().save(info);
        }
    }

    /**
     * Returns the file's contents, or an empty string when the file does not exist or cannot be
     * read; read errors are printed, not thrown, so callers cannot tell an empty file from a
     * failed read.
     */
    String readShaderFile(String path, String name) {
        File shaderFile = new File(path + "/" + name);
        if (!shaderFile.exists()) {
            return "";
        }
        String content = "";
        try {
            InputStream f = new FileInputStream(shaderFile);
            content = FileUtils.readString(f);
            f.close();
            return content;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return content;
        } catch (IOException e2) {
            e2.printStackTrace();
            return content;
        }
    }
    /**
     * Pass-through vertex shader that forwards position and the xy of inputTextureCoordinate to
     * the fragment stage.
     */
    private static final String VERT_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    /**
     * Pass-through fragment shader that samples inputImageTexture unchanged; loadTask uses it
     * together with VERT_SHADER only when params.txt fails.
     */
    private static final String FRAG_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * groupId and filterId echo the values this loader was built with.
     */
    interface FilterReadyCallback {
        void onFilterReady(int groupId, int filterId, FilterParams filterInfo);
    }
}
