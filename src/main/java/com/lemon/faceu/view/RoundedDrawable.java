/*
 * Renders a bitmap through a BitmapShader onto a rounded-rect or oval shape, with an optional
 * stroked border inset by half its width so the stroke stays inside the bounds. Whenever the
 * bounds, the border width or the scale type change, updateShaderMatrix recomputes borderRect,
 * drawableRect and shaderMatrix and marks the shader stale. draw then builds the shader lazily on
 * its next call and fills and strokes the same shape. The static factories wrap arbitrary
 * drawables, recursing into each layer of a LayerDrawable and rasterising everything else. Setters
 * return this for chaining.
 */
package com.lemon.faceu.view;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView.ScaleType;

/**
 * Draws a bitmap through a shader clipped to rounded corners (or an oval), with an optional
 * border, scaled into its bounds by the given scale type. Used by RoundedImageView.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint bitmapPaint;
    private final Paint borderPaint;
    private final int bitmapWidth;
    private final int bitmapHeight;
    /**
     * Whole bitmap in its own pixel coordinates, fixed at construction; used as the source rect
     * for every setRectToRect mapping.
     */
    private final RectF bitmapRect = new RectF();
    /**
     * Float copy of the last bounds from onBoundsChange; empty until bounds are first set, so
     * earlier matrix updates map into a zero-size rect.
     */
    private final RectF bounds = new RectF();
    /**
     * Area the bitmap fills; updateShaderMatrix always makes it equal to borderRect.
     */
    private final RectF drawableRect = new RectF();
    /**
     * Rect the border stroke is centred on, inset from the image area by half the border width.
     */
    private final RectF borderRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Reused by every draw to avoid allocating a path per frame.
     */
    private final Path path = new Path();

    /** Top-left, top-right, bottom-right, bottom-left. */
    private final float[] cornerRadii = new float[]{0, 0, 0, 0};
    private boolean oval = false;
    private float borderWidth = 0;
    private ColorStateList borderColor = ColorStateList.valueOf(Color.BLACK);
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private Shader.TileMode tileModeX = Shader.TileMode.CLAMP;
    private Shader.TileMode tileModeY = Shader.TileMode.CLAMP;
    /**
     * Set whenever the matrix or a tile mode changes; draw consumes it and builds a new shader.
     */
    private boolean rebuildShader = true;

    /**
     * The bitmap must be non-null because its size is read at once; fromBitmap is the
     * null-tolerant entry point.
     */
    public RoundedDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Resolved against the current state so a stateful colour list starts with the right
        // colour.
        borderPaint.setColor(borderColor.getColorForState(getState(), Color.BLACK));
    }

    public static RoundedDrawable fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new RoundedDrawable(bitmap);
    }

    /**
     * Wraps a drawable: layers are converted one by one, other drawables are drawn into a bitmap.
     * A drawable that cannot be drawn into a bitmap (no size) is returned unchanged.
     */
    public static Drawable fromDrawable(Drawable drawable) {
        // Null and already-wrapped drawables come back as they are, so wrapping twice changes
        // nothing.
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) drawable;
            int num = ld.getNumberOfLayers();
            for (int i = 0; i < num; i++) {
                int id = ld.getId(i);
                // setDrawableByLayerId finds a layer by id and several layers may share one, so
                // layer i briefly gets an id no other layer has; the replacement then hits only
                // that layer, and its original id is restored afterwards.
                int tmpId = unusedLayerId(ld);
                ld.setId(i, tmpId);
                ld.setDrawableByLayerId(tmpId, fromDrawable(ld.getDrawable(i)));
                ld.setId(i, id);
            }
            return ld;
        }
        // Everything that is not a layer list is rasterised and wrapped; if allocation fails the
        // original drawable is returned.
        Bitmap bm = drawableToBitmap(drawable);
        return bm != null ? new RoundedDrawable(bm) : drawable;
    }

    /**
     * Starts at Integer.MIN_VALUE and steps up on every collision, restarting the scan (j = -1
     * becomes 0 after j++) so the result differs from every layer's id. Example: ids MIN, MIN+1
     * and 5 give MIN, then MIN+1, then MIN+2, which no layer holds.
     */
    private static int unusedLayerId(LayerDrawable ld) {
        int candidate = Integer.MIN_VALUE;
        for (int j = 0; j < ld.getNumberOfLayers(); j++) {
            if (ld.getId(j) == candidate) {
                candidate++;
                j = -1;
            }
        }
        return candidate;
    }

    static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is reused directly, without copying or redrawing.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A missing intrinsic size (-1) or a tiny one is raised to 2, so the bitmap is at least
        // 2x2.
        int width = Math.max(drawable.getIntrinsicWidth(), 2);
        int height = Math.max(drawable.getIntrinsicHeight(), 2);
        try {
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bm;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    @Override
    public boolean isStateful() {
        // Only the border colour depends on state; the bitmap paint does not.
        return borderColor.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // States the colour list does not cover give 0 (transparent); true is returned only when
        // the colour actually changed, so only then is a redraw requested.
        int newColor = borderColor.getColorForState(state, 0);
        if (borderPaint.getColor() != newColor) {
            borderPaint.setColor(newColor);
            return true;
        }
        return super.onStateChange(state);
    }

    @Override
    protected void onBoundsChange(Rect b) {
        super.onBoundsChange(b);
        bounds.set(b);
        updateShaderMatrix();
    }

    private void updateShaderMatrix() {
        // A stroke is centred on its path, so insetting by half the width keeps the border's outer
        // edge on the bounds.
        float half = borderWidth / 2;
        borderRect.set(bounds);
        shaderMatrix.reset();
        switch (scaleType) {
            // No scaling: the bitmap is translated so its centre lies over the inset rect's
            // centre, rounded to whole pixels. Example: inset width 100, bitmap width 60 gives
            // (int)(20 + 0.5) = 20.
            case CENTER:
                borderRect.set(bounds);
                borderRect.inset(half, half);
                shaderMatrix.setTranslate((int) ((borderRect.width() - bitmapWidth) * 0.5f + 0.5f),
                        (int) ((borderRect.height() - bitmapHeight) * 0.5f + 0.5f));
                break;
            case CENTER_CROP: {
                borderRect.inset(half, half);
                float scale;
                float dx = 0;
                float dy = 0;
                // Compares aspect ratios by cross-multiplying. A relatively wider bitmap is fitted
                // by height and cropped at the sides. Example: a 200x100 bitmap into 100x100 gives
                // 20000 > 10000, scale 1, dx = -50, so the middle half shows.
                if (bitmapWidth * borderRect.height() > borderRect.width() * bitmapHeight) {
                    scale = borderRect.height() / (float) bitmapHeight;
                    dx = (borderRect.width() - bitmapWidth * scale) * 0.5f;
                } else {
                    scale = borderRect.width() / (float) bitmapWidth;
                    dy = (borderRect.height() - bitmapHeight * scale) * 0.5f;
                }
                shaderMatrix.setScale(scale, scale);
                // Adding half shifts the image from the bounds' origin to the inset rect's origin.
                shaderMatrix.postTranslate((int) (dx + 0.5f) + half, (int) (dy + 0.5f) + half);
                break;
            }
            case CENTER_INSIDE: {
                // Keeps scale 1 when the bitmap fits, otherwise shrinks by the smaller ratio.
                // Example: bounds 100x50 and bitmap 200x200 give min(0.5, 0.25) = 0.25, a 50x50
                // image with dx 25 and dy 0.
                float scale = (bitmapWidth <= bounds.width() && bitmapHeight <= bounds.height()) ? 1.0f
                        : Math.min(bounds.width() / (float) bitmapWidth, bounds.height() / (float) bitmapHeight);
                float dx = (int) ((bounds.width() - bitmapWidth * scale) * 0.5f + 0.5f);
                float dy = (int) ((bounds.height() - bitmapHeight * scale) * 0.5f + 0.5f);
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(dx, dy);
                // The mapped bitmap rect is where the image lands; inset, it becomes the border
                // rect, and the matrix is rebuilt to fill that rect so the image sits exactly
                // inside the border.
                borderRect.set(bitmapRect);
                shaderMatrix.mapRect(borderRect);
                borderRect.inset(half, half);
                shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
                break;
            }
            case FIT_XY:
                // Stretches to the inset bounds regardless of aspect ratio.
                borderRect.inset(half, half);
                shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
                break;
            case FIT_START:
            case FIT_END:
            case FIT_CENTER:
            default: {
                // setScaleType never stores null, so a null type always arrives here as
                // FIT_CENTER. Other unlisted types also get centre fitting.
                Matrix.ScaleToFit fit = scaleType == ScaleType.FIT_START ? Matrix.ScaleToFit.START
                        : scaleType == ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER;
                borderRect.set(bitmapRect);
                // As with CENTER_INSIDE, the fitted rect is found first, then inset and filled
                // again with FILL.
                shaderMatrix.setRectToRect(bitmapRect, bounds, fit);
                shaderMatrix.mapRect(borderRect);
                borderRect.inset(half, half);
                shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
                break;
            }
        }
        // Fill and border share one rect, so the inner half of the stroke overlaps the image's
        // edge.
        drawableRect.set(borderRect);
        rebuildShader = true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (rebuildShader) {
            BitmapShader shader = new BitmapShader(bitmap, tileModeX, tileModeY);
            // The local matrix applies only when both axes clamp; with a repeat or mirror mode the
            // bitmap tiles 1:1 from the canvas origin.
            if (tileModeX == Shader.TileMode.CLAMP && tileModeY == Shader.TileMode.CLAMP) {
                shader.setLocalMatrix(shaderMatrix);
            }
            bitmapPaint.setShader(shader);
            rebuildShader = false;
        }

        // In oval mode the corner radii are ignored and the oval is inscribed in the rect.
        if (oval) {
            canvas.drawOval(drawableRect, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawOval(borderRect, borderPaint);
            }
        } else {
            path.reset();
            // addRoundRect takes an x,y pair per corner, clockwise from top-left; each radius is
            // doubled for circular corners. The path is rebuilt on every draw, so radius changes
            // need no matrix update.
            path.addRoundRect(drawableRect, new float[]{
                    cornerRadii[0], cornerRadii[0], cornerRadii[1], cornerRadii[1],
                    cornerRadii[2], cornerRadii[2], cornerRadii[3], cornerRadii[3]}, Path.Direction.CW);
            canvas.drawPath(path, bitmapPaint);
            if (borderWidth > 0) {
                canvas.drawPath(path, borderPaint);
            }
        }
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since rounded corners and ovals leave transparent
        // pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {
        return bitmapPaint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha applies to the bitmap fill only; the border paint keeps its own colour's alpha.
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return bitmapPaint.getColorFilter();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Like alpha, the filter touches only the bitmap, not the border.
        bitmapPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        bitmapPaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        bitmapPaint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap's pixel size, whatever the border width.
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    public RoundedDrawable setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerRadii[0] = topLeft;
        cornerRadii[1] = topRight;
        cornerRadii[2] = bottomRight;
        cornerRadii[3] = bottomLeft;
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setBorderWidth(float width) {
        borderWidth = width;
        // The stroke width must match the insets computed next, or the stroke would not line up
        // with the image's edge.
        borderPaint.setStrokeWidth(borderWidth);
        updateShaderMatrix();
        return this;
    }

    public RoundedDrawable setBorderColor(ColorStateList colors) {
        // A null list becomes an all-transparent one: the border is invisible but its width still
        // insets the image.
        borderColor = colors != null ? colors : ColorStateList.valueOf(0);
        borderPaint.setColor(borderColor.getColorForState(getState(), 0));
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setOval(boolean oval) {
        this.oval = oval;
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setScaleType(ScaleType scaleType) {
        // Null is treated as FIT_CENTER, and the matrix is recomputed only on a real change.
        if (scaleType == null) {
            scaleType = ScaleType.FIT_CENTER;
        }
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateShaderMatrix();
        }
        return this;
    }

    public RoundedDrawable setTileModeX(Shader.TileMode tileModeX) {
        // Null is ignored; tile modes are fixed when a BitmapShader is created, so a change forces
        // a new shader.
        if (tileModeX != null && this.tileModeX != tileModeX) {
            this.tileModeX = tileModeX;
            rebuildShader = true;
            invalidateSelf();
        }
        return this;
    }

    public RoundedDrawable setTileModeY(Shader.TileMode tileModeY) {
        if (tileModeY != null && this.tileModeY != tileModeY) {
            this.tileModeY = tileModeY;
            rebuildShader = true;
            invalidateSelf();
        }
        return this;
    }
}
