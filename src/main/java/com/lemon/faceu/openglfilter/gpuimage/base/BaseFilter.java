package com.lemon.faceu.openglfilter.gpuimage.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A filter of an effect folder: its shaders come with images (files of the folder, app assets or
 * one extra uri) that are bound as inputImageTexture2, inputImageTexture3, ... next to the input.
 * Images are decoded by prepareResources() and uploaded on init.
 */
public class BaseFilter extends GPUImageBaseFilter {
    private static final String ASSET_PREFIX = "assets://";

    protected String folder;
    protected List<String> filePaths;
    protected Uri extraUri;
    protected final List<Bitmap> images = new ArrayList<>();
    protected int[] imageTextures = new int[0];
    /** A filter whose images this one draws with, after its own. */
    protected BaseFilter innerFilter;
    private int[] imageLocations = new int[0];

    public BaseFilter(String folder, String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        this.folder = folder;
    }

    public void addFileImage(String path) {
        if (filePaths == null) {
            filePaths = new ArrayList<>();
        }
        filePaths.add(path);
    }

    public void addAssetImage(String name) {
        addFileImage(ASSET_PREFIX + name);
    }

    public void addExtraImage(Uri uri) {
        this.extraUri = uri;
    }

    /**
     * Decodes the images in the order they were added, the extra uri last. An image that cannot be
     * read keeps its place as null and its sampler stays unbound.
     */
    public void prepareResources() {
        images.clear();
        if (filePaths != null) {
            for (String path : filePaths) {
                images.add(decode(path));
            }
        }
        if (extraUri != null) {
            images.add(decode(extraUri.toString()));
        }
    }

    Bitmap decode(String path) {
        if (path.startsWith(ASSET_PREFIX)) {
            InputStream in = BaseFilter.class.getClassLoader()
                    .getResourceAsStream("assets/" + path.substring(ASSET_PREFIX.length()));
            return in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        if (!path.startsWith("/") && folder != null) {
            String dir = folder.startsWith("file://") ? folder.substring("file://".length()) : folder;
            path = dir + "/" + path;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Lends the inner filter's images to this filter's shader, after its own, from the next init.
     */
    public void setInnerFilter(BaseFilter innerFilter) {
        this.innerFilter = innerFilter;
    }

    /**
     * Forgets the uploaded images so that the next init uploads them again.
     */
    public void reset() {
        for (int texture : imageTextures) {
            GlUtils.deleteTexture(texture);
        }
        imageTextures = new int[0];
    }

    @Override
    public void onInit() {
        super.onInit();
        List<Bitmap> all = new ArrayList<>(images);
        if (innerFilter != null) {
            all.addAll(innerFilter.images);
        }
        imageTextures = new int[all.size()];
        imageLocations = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            imageTextures[i] = GlUtils.loadBitmapTexture(all.get(i), -1, false);
            imageLocations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
        }
    }

    @Override
    public void onDestroy() {
        reset();
        super.onDestroy();
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        onDraw(textureId);
    }

    /**
     * Binds the images and sets the uniforms; subclasses add theirs after calling it.
     */
    protected void onDraw(int textureId) {
        for (int i = 0; i < imageTextures.length; i++) {
            if (imageTextures[i] > 0 && imageLocations[i] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTextures[i]);
                setInt(imageLocations[i], 1 + i);
            }
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        onSetUniforms(faceData.faceCount > 0 ? 0 : -1);
    }

    /**
     * index is the face drawn for, or -1 when no face is in view.
     */
    protected void onSetUniforms(int index) {
    }

    /**
     * Sets a vec2 uniform to a landmark of a face, in 0..1 of the output size.
     */
    protected void setFacePoint(int location, int faceIndex, int pointIndex) {
        PointF p = faceData.getLandmarks(faceIndex)[pointIndex];
        setPoint(location, new PointF(p.x / outputWidth, p.y / outputHeight));
    }
}
