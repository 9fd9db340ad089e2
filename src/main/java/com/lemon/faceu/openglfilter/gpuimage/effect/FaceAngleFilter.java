/*
 * Draws the configured fragment shader over the frame and feeds it per-face uniforms. The
 * constructor registers the config's images under the resource directory and then calls
 * prepareResources. onInit looks up one uniform per configured face point and one per angle slot,
 * and onDraw fills them from faceData along with an orientation code derived from rotation. onInit
 * must run before onDraw because it creates the location arrays.
 */
package com.lemon.faceu.openglfilter.gpuimage.effect;

import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseFilter;
import com.lemon.faceu.sdk.utils.StringUtils;

public class FaceAngleFilter extends BaseFilter {
    FilterConfig config;
    int[] positionLocations;
    int[] angleLocations;
    int orientationLocation;
    PointF originPoint = new PointF(0, 0);
    String resourceDir;
    public FaceAngleFilter(String dir, FilterConfig c){
        super(dir, "" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    " \n" +
                    "varying vec2 textureCoordinate;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}", c.fragmentShader
                );
        this.config = c;
        this.resourceDir = dir;
        for(int i = 0; i < this.config.imageFiles.length; ++i){
            addFileImage(this.resourceDir + "/" + this.config.imageFiles[i]);
        }

        // The extra image is added only when extraUri is non-empty; like each image file, it is
        // joined to the resource directory with a slash.
        if(!StringUtils.isEmpty(this.config.extraUri)) {
            addExtraImage(Uri.parse(this.resourceDir + "/" + this.config.extraUri));
        }
        prepareResources();
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniforms are named location0, location1, … and angle0, angle1, …; a name the shader
        // lacks yields -1.
        this.positionLocations = new int[this.config.points.size()];
        for(int i = 0; i < this.config.points.size(); ++i){
            this.positionLocations[i] =
                    GLES20.glGetUniformLocation(this.getProgram(), "location" + i);
        }
        this.angleLocations = new int[this.config.angleCount];
        for(int i = 0; i < this.config.angleCount; ++i){
            this.angleLocations[i] =
                    GLES20.glGetUniformLocation(this.getProgram(), "angle" + i);
        }
        this.orientationLocation = GLES20.glGetUniformLocation(this.getProgram(), "m_orientation");
    }

    @Override
    protected void onDraw(int textureId) {
        super.onDraw(textureId);
        int orientation = 0;
        // Maps rotation 0, 1, 2, 3 to codes 3, 1, 4, 2; any other rotation leaves 0.
        switch(this.rotation){
            case 0:
                orientation = 3;
                break;
            case 1:
                orientation = 1;
                break;
            case 2:
                orientation = 4;
                break;
            case 3:
                orientation = 2;
                break;
        }

        // Skipped when the shader has no m_orientation uniform.
        if(-1 != this.orientationLocation) {
            this.setInt(this.orientationLocation, orientation);
        }

        for(int i = 0; i < this.positionLocations.length; ++i) {
            FilterConfig.FacePoint point = this.config.points.get(i);
            // Points that refer to a face not currently detected are sent as (0, 0).
            if(point.faceIndex >= this.faceData.faceCount) {
                this.setPoint(this.positionLocations[i], originPoint);
            } else {
                this.setFacePoint(this.positionLocations[i], point.faceIndex, point.pointIndex);
            }
        }
        for(int i = 0; i < this.angleLocations.length; ++i){
            // Angle slots past the detected faces get (0, 0).
            if(i >= this.faceData.faceCount){
                this.setPoint(this.angleLocations[i], new PointF(0, 0));
            } else {
                PointF[] p = this.faceData.getLandmarks(i);
                // signed angle between the vector from landmark 46 to 43 and (0, -1)
                float vx1 = 1*(p[43].x - p[46].x) +  0*(p[43].y - p[46].y);
                float vy1 = 0*(p[43].x - p[46].x) + -1*(p[43].y - p[46].y);
                double len = Math.sqrt(1*1+0*0) * Math.sqrt((p[43].x - p[46].x) * (p[43].x - p[46].x) + (p[43].y - p[46].y) * (p[43].y - p[46].y));
                // acos returns 0 to π, so negating when the x difference is negative extends the
                // angle to −π..π.
                float angle = (float)Math.acos(vy1/ len);
                if(0 > vx1){
                    angle = -angle;
                }
                // sin(π/2 − a) = cos a and cos(π/2 − a) = sin a, so the uniform is the unit vector
                // (cos a, sin a). For example, landmark 43 at (100,150) and 46 at (100,200) give a
                // = 0 and (1, 0), while 43 at (150,200) gives a = π/2 and (0, 1).
                float ox = (float)(Math.sin(Math.PI / 2 + -angle));
                float oy = (float)(Math.cos(Math.PI / 2 + -angle));
                this.setPoint(this.angleLocations[i], new PointF(ox, oy));
            }
        }
    }
}
