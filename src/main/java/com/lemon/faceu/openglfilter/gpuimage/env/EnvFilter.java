/*
 * Builds a shader filter from a resource folder and drives two optional int uniforms from
 * per-frame face data. When no vertex shader is given, it uses a pass-through one. process()
 * decides, after the base processing, whether beautify is switched off, and onSetUniforms() writes
 * that choice. onSetUniforms() also writes a disableEffect value that depends on the pass index
 * and on the type set by setFilterType(). Both uniform locations start at -1 and are skipped while
 * -1, so onInit() must look them up first.
 */
package com.lemon.faceu.openglfilter.gpuimage.env;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.common.FilterManager;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;

public class EnvFilter extends BaseFilter {
    public int intensity;
    int disableEffectLocation = -1;
    public boolean hasFilterType = false;
    public int filterType = -1;
    int unuseBeautifyLocation = -1;
    int beautifyUnused = 0;

    /**
     * When StringUtils.isEmpty reports the vertex shader empty, a default is used that passes
     * position through and hands the xy of the texture coordinate on as textureCoordinate.
     */
    public EnvFilter(String unzipFolderPath, String vsSwgShader, String fsShader, String[] callerFiles) {
        super(
                unzipFolderPath,
                StringUtils.isEmpty(vsSwgShader) ?
                        "attribute vec4 position;\n" +
                                "attribute vec4 inputTextureCoordinate;\n" +
                                " \n" +
                                "varying vec2 textureCoordinate;\n" +
                                " \n" +
                                "void main()\n" +
                                "{\n" +
                                "    gl_Position = position;\n" +
                                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                                "}"
                        :
                        vsSwgShader
                ,
                fsShader);

        // An empty folder path is only logged; construction goes on.
        if (StringUtils.isEmpty(unzipFolderPath)) {
            Logger.w("EnvFilterNet", "unzip path is null or nil");
        }

        // Extra files are queued before prepareResources() runs at the end of the constructor; a
        // null array adds none.
        if (callerFiles != null) {
            for (int i = 0; i < callerFiles.length; ++i) {
                addFilePath(callerFiles[i]);
            }
        }
        prepareResources();
    }

    void addFilePath(String path) {
        if (this.filePaths == null) {
            this.filePaths = new ArrayList();
        }
        this.filePaths.add(path);
    }

    public void setFilterType(int filterType) {
        this.hasFilterType = true;
        this.filterType = filterType;
    }

    @Override
    public void onInit() {
        super.onInit();
        this.disableEffectLocation = GLES20.glGetUniformLocation(this.getProgram(), "disableEffect");
        this.unuseBeautifyLocation = GLES20.glGetUniformLocation(this.getProgram(), "unuseBeautify");
    }

    @Override
    protected void onSetUniforms(int index) {
        super.onSetUniforms(index);
        // Values written: 2 when index is -1, 1 when a filter type is set and its trigger fires,
        // else 0; e.g. filterType 17 with hasTrigger17() true on index 0 writes 1.
        if (-1 != this.disableEffectLocation) {
            if (index == -1) {
                setInt(this.disableEffectLocation, 2);
            } else {
                if (this.hasFilterType && isFilterTypeActive()) {
                    setInt(this.disableEffectLocation, 1);
                } else {
                    setInt(this.disableEffectLocation, 0);
                }
            }
        }

        if (-1 != this.unuseBeautifyLocation) {
            setInt(this.unuseBeautifyLocation, beautifyUnused);
        }
    }

    @Override
    public FaceModel[] process(FaceData facesData, int width, int height) {
        FaceModel[] facesModelArray = super.process(facesData, width, height);
        // Beautify gets 0 when faceData.faceCount is above zero or FilterManager forces it on,
        // else 1; the value reaches the shader on the next onSetUniforms().
        if (faceData.faceCount > 0 || FilterManager.getInstance().isBeautifyAlwaysOn()) {
            this.beautifyUnused = 0;
        } else {
            this.beautifyUnused = 1;
        }

        return facesModelArray;
    }

    /**
     * Only types 0, 17 and 5 can be active, each paired with its own trigger check; any other type
     * gives false.
     */
    boolean isFilterTypeActive() {
        if (this.filterType == 0 && faceData.hasTrigger0()) {
            return true;
        } else if (this.filterType == 17 && faceData.hasTrigger17()) {
            return true;
        } else {
            return this.filterType == 5 && faceData.hasTrigger5();
        }
    }
}
