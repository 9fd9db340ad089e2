/*
 * Draws a watermark image over each frame on the GPU. onInit looks up the shader uniforms. Once
 * the output size is known, onOutputSizeChanged loads the watermark bitmap, scales it to the
 * output width, rotates it for the chosen corner, uploads it as a texture and stores its
 * normalized size and center. onDrawArraysPre binds that texture and passes size and center to the
 * fragment shader, and onDestroy deletes the texture. onInit and onOutputSizeChanged must both run
 * before drawing, because the draw uses the locations and the texture they set.
 */
package com.lemon.faceu.common.voipfilter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.lemon.faceu.common.R;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.openglfilter.common.FilterEnvironment;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class WatermarkFilter extends GPUImageBaseFilter {
    /** Uploaded in place of a missing watermark: one transparent pixel. */
    static final Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * -1 means no watermark texture exists; deleteTexture skips it.
     */
    int watermarkTexture = -1;
    int imageTexture2Location;
    int resizeLocation;
    int targetLocation;
    String watermarkName;
    /**
     * Corner code 0 to 3; the switch in onOutputSizeChanged maps it to a center and a rotation.
     */
    int position = 0;


    //水印缩放比例，中心点坐标
    PointF watermarkSize = new PointF(1, 1);
    /**
     * Both in texture coordinates (0 to 1): size is the share of output width and height the
     * watermark covers, and center is its midpoint; the defaults cover the whole frame.
     */
    PointF watermarkCenter = new PointF(0.5f, 0.5f);

    public WatermarkFilter(String watermarkName, int postion) {
        // Inside the rectangle target ± resize/2 the fragment shader maps the pixel to 0..1
        // watermark coordinates with y flipped, scales the watermark alpha by 0.8 and combines it
        // with the frame pixel through blendNormal; outside the rectangle the frame pixel is kept.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                "precision highp float;\nvarying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\n\nuniform vec2 resize;\nuniform vec2 target;\nuniform int needFlip;\n\nvec4 blendNormal(vec4 c1, vec4 c2) {\n    vec4 outputColor;\n    outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n    outputColor.g = c1.g + c2.g * c2.a * (1.0 - c1.a);\n    outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n    outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n    return outputColor;\n}\n\nvoid main() {\n    gl_FragColor = texture2D(inputImageTexture,textureCoordinate);\n    if (textureCoordinate.x <= (target.x + resize.x * 0.5) && textureCoordinate.x > (target.x - resize.x * 0.5) &&\n        textureCoordinate.y <= (target.y + resize.y * 0.5) && textureCoordinate.y > (target.y - resize.y * 0.5)) {\n        float x_coord = (textureCoordinate.x - target.x + resize.x * 0.5) / resize.x;\n        float y_coord = 1.0 - (textureCoordinate.y - target.y + resize.y * 0.5) / resize.y;\n        vec2 coordUse = vec2( x_coord, y_coord);\n        vec4 pickSample = texture2D(inputImageTexture2, coordUse);\n        pickSample.a = pickSample.a * 0.8;\n        gl_FragColor = blendNormal(pickSample, gl_FragColor);\n   }\n}\n");
        this.watermarkName = watermarkName;
        position = postion;
    }

    @Override
    public void onInit() {
        super.onInit();
        imageTexture2Location = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        resizeLocation = GLES20.glGetUniformLocation(programId, "resize");
        targetLocation = GLES20.glGetUniformLocation(programId, "target");
    }

    @Override
    public void onOutputSizeChanged(int w, int h) {
        super.onOutputSizeChanged(w, h);

        // A zero or negative size returns early and leaves the texture as it was.
        if (!(w > 0 && h > 0)) {
            return;
        }

        Bitmap markBmp = null;
        // "default" loads the bundled drawable, "empty" uploads the blank bitmap, and any other
        // name is passed to BitmapLoader as a stream source; if that yields null, the blank bitmap
        // is used as well.
        if ("default".equals(watermarkName)) { // 默认水印
            markBmp = NBSBitmapFactoryInstrumentation.decodeResource(FilterEnvironment.getContext().getResources(), R.drawable.water_mark);
        } else if ("empty".equals(watermarkName)) { // 空水印
            markBmp = null;
        } else {
            ImageOptions imgOpts = ImageOptions.getDefault();
            markBmp = BitmapLoader.loadFromStream(imgOpts, watermarkName);
        }

        if (null != markBmp) {
            // Scaled against a 750-pixel-wide reference: for a 1080x1920 output and a 200x60 mark,
            // percent is 1.44, margin is 28.8, markWidth is 288 and markHeight is 288*60/200 = 86
            // by integer division.
            float percent = outputWidth / 750f;
            float margin = percent * 20; // 以标准分辨率的像素
            int markWidth = (int) (percent * markBmp.getWidth());
            int markHeight = markWidth * markBmp.getHeight() / markBmp.getWidth();

            float xOffset = margin * 1.0f / outputWidth;
            float yOffset = margin * 1.0f / outputHeight;

            // Positions 0 and 2 turn the bitmap a quarter turn, so width and height swap. With the
            // numbers above, position 1 gives size (0.267, 0.045) and center (0.16, 0.037). A
            // value outside 0 to 3 takes the swapped size but keeps the old center and gets no
            // rotation.
            if (1 == position || 3 == position) {
                watermarkSize.x = markWidth * 1.0f / outputWidth;
                watermarkSize.y = markHeight * 1.0f / outputHeight;
            } else {
                watermarkSize.x = markHeight * 1.0f / outputWidth;
                watermarkSize.y = markWidth * 1.0f / outputHeight;
            }

            Matrix matrix = new Matrix();
            // The scale is set first and the rotation is appended with postRotate, so the bitmap
            // is resized before it is turned.
            matrix.setScale((float) markWidth / markBmp.getWidth(), (float) markHeight / markBmp.getHeight());
            switch (position) {
                case 0:
                    watermarkCenter.x = xOffset + watermarkSize.x / 2;
                    watermarkCenter.y = 1 - watermarkSize.y / 2 - yOffset;
                    matrix.postRotate(-1 * 270);
                    break;
                case 3:
                    watermarkCenter.x = 1 - watermarkSize.x / 2 - xOffset;
                    watermarkCenter.y = 1 - watermarkSize.y / 2 - yOffset;
                    matrix.postRotate(-1 * 180);
                    break;
                case 1:
                    watermarkCenter.x = xOffset + watermarkSize.x / 2;
                    watermarkCenter.y = yOffset + watermarkSize.y / 2;
                    matrix.postRotate(-1 * 0);
                    break;
                case 2:
                    watermarkCenter.x = 1 - watermarkSize.x / 2 - xOffset;
                    watermarkCenter.y = yOffset + watermarkSize.y / 2;
                    matrix.postRotate(-1 * 90);
                    break;
            }
            markBmp = Bitmap.createBitmap(markBmp, 0, 0, markBmp.getWidth(), markBmp.getHeight(), matrix, true);
            watermarkTexture = GlUtils.loadBitmapTexture(markBmp, watermarkTexture, false);
        } else {
            watermarkTexture = GlUtils.loadBitmapTexture(blankBitmap, watermarkTexture, false);
        }
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        super.onDrawArraysPre(textureId);
        bindTexture(imageTexture2Location, watermarkTexture);
        setPoint(resizeLocation, watermarkSize);
        setPoint(targetLocation, watermarkCenter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteTexture(watermarkTexture);
        // Reset so that a second onDestroy does not delete the same id again.
        watermarkTexture = -1;
    }

    void deleteTexture(int textureId) {
        if (-1 != textureId) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    void bindTexture(int location, int textureId) {
        // The sampler uniform is set to 3, the index of the unit activated here, so the two values
        // must change together.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(3553, textureId);
        GLES20.glUniform1i(location, 3);
    }
}
