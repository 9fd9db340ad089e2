/*
 * An ImageView that wraps images and, when borders are enabled, its background in RoundedDrawable
 * so they can be drawn with per-corner radii or as an oval, with a border and tile modes. Style
 * state (radii, border width and colors, oval flag, tile modes, scale type, color filter) lives in
 * fields. Each setter changes a field, then calls applyImageDrawable and updateBorder, which push
 * the whole state into the current drawables through applyScaleAndStyle. The image setters wrap
 * the incoming drawable, bitmap or resource and style it before handing it to ImageView, so the
 * base view receives the wrapped drawable rather than the raw one.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lemon.faceu.R;

/**
 * 圆角的imageview
 */

public class RoundedImageView extends ImageView {
    /**
     * Tile mode used on both axes unless the XML attributes or setTileModeX/setTileModeY choose
     * another.
     */
    public static final Shader.TileMode defaultTileMode = Shader.TileMode.CLAMP;

    /**
     * Maps the integer scale-type attribute to a ScaleType by position, with the attribute value
     * used directly as the index; for example a value of 6 picks CENTER_CROP.
     */
    private static final ScaleType[] scaleTypes = {
            ScaleType.MATRIX, ScaleType.FIT_XY, ScaleType.FIT_START, ScaleType.FIT_CENTER,
            ScaleType.FIT_END, ScaleType.CENTER, ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE};

    /**
     * The wrapped image drawable handed to ImageView; it is null until an image is set, and the
     * styling and color-filter steps skip it while null.
     */
    private Drawable imageDrawable;
    /**
     * Current background; updateBorder(true) replaces it with a RoundedDrawable wrapper, but only
     * while borderEnabled is set.
     */
    private Drawable backgroundDrawable;
    /**
     * The scale type callers asked for, returned by getScaleType; the ImageView itself may have
     * been told FIT_XY instead (see setScaleType).
     */
    private ScaleType scaleType;

    /**
     * Corner radii in pixels. setCornerRadii stores them as top-left 0, top-right 1, bottom-right
     * 2, bottom-left 3.
     */
    private final float[] cornerRadii = new float[]{0, 0, 0, 0};
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private float borderWidth = 0f;

    /**
     * Resource ids of the last image and background loaded by id, with 0 meaning none;
     * setImageDrawable and setImageBitmap reset the image id so a later setImageResource with the
     * old id reloads.
     */
    private int imageResId;
    private int backgroundResId;

    /**
     * The last filter passed to setColorFilter; once that call has set the two flags below,
     * applyColorFilter mutates the image drawable and reapplies this filter on every restyle.
     */
    private ColorFilter colorFilter = null;
    private boolean mutateRequired = false;
    private boolean colorFilterApplied = false;

    private boolean oval = false;
    private boolean borderEnabled = false;

    private Shader.TileMode tileModeX = defaultTileMode;
    private Shader.TileMode tileModeY = defaultTileMode;

    public RoundedImageView(Context c) {
        super(c);
    }

    public RoundedImageView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    /**
     * Reads the styled attributes and turns unset values, reported as -1 or -2, into defaults. It
     * then styles the image and, if borders are on, installs the wrapped background. The
     * TypedArray is recycled last, after every value has been read.
     */
    public RoundedImageView(Context c, AttributeSet set, int defStyle) {
        super(c, set, defStyle);

        TypedArray a = c.obtainStyledAttributes(set, R.styleable.RoundedImageView, defStyle, 0);

        // A missing scale-type attribute reads as -1 and falls back to FIT_CENTER.
        int index = a.getInt(0, -1);
        if (index >= 0) {
            setScaleType(scaleTypes[index]);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        // -1 marks an unset dimension, and per-corner values win. If any corner is set, the unset
        // corners become 0 and the general radius is ignored; only when no corner is set does the
        // general radius (or 0) fill all four. For example, only the first corner at 12px gives
        // {12,0,0,0}, while no corners and a general 8px gives {8,8,8,8}.
        float defaultCornerRadius = a.getDimensionPixelSize(1, -1);
        cornerRadii[0] = a.getDimensionPixelSize(2, -1);
        cornerRadii[1] = a.getDimensionPixelSize(3, -1);
        cornerRadii[2] = a.getDimensionPixelSize(5, -1);
        cornerRadii[3] = a.getDimensionPixelSize(4, -1);

        boolean any = false;
        int bestLength = cornerRadii.length;
        for (int i = 0; i < bestLength; i++) {
            if (cornerRadii[i] < 0) {
                cornerRadii[i] = 0f;
            } else {
                any = true;
            }
        }
        if (!any) {
            if (defaultCornerRadius < 0) {
                defaultCornerRadius = 0f;
            }
            bestLength = cornerRadii.length;
            for (int i = 0; i < bestLength; i++) {
                cornerRadii[i] = defaultCornerRadius;
            }
        }

        // Border width in pixels; an unset attribute gives -1, which becomes 0.
        borderWidth = a.getDimensionPixelSize(6, -1);
        if (borderWidth < 0) {
            borderWidth = 0f;
        }

        // getColorStateList returns null when the attribute is absent, and black is used then.
        borderColors = a.getColorStateList(7);
        if (borderColors == null) {
            borderColors = ColorStateList.valueOf(Color.BLACK);
        }

        borderEnabled = a.getBoolean(8, false);
        oval = a.getBoolean(9, false);

        // -2 marks an absent attribute. The first tile attribute sets both axes, then the next two
        // override X and Y alone, so a per-axis value beats the shared one.
        int tileMode = a.getInt(10, -2);
        if (tileMode != -2) {
            setTileModeX(toTileMode(tileMode));
            setTileModeY(toTileMode(tileMode));
        }

        tileMode = a.getInt(11, -2);
        if (tileMode != -2) {
            setTileModeX(toTileMode(tileMode));
        }

        tileMode = a.getInt(12, -2);
        if (tileMode != -2) {
            setTileModeY(toTileMode(tileMode));
        }

        // updateBorder does nothing unless borders are enabled; when they are, the wrapped
        // background it builds is installed on the view just below.
        applyImageDrawable();
        updateBorder(true);

        if (borderEnabled) {
            super.setBackgroundDrawable(backgroundDrawable);
        }

        a.recycle();
    }



    /**
     * Converts the integer tile attribute: 0 is CLAMP, 1 is REPEAT, 2 is MIRROR, and any other
     * value yields null.
     */
    private static Shader.TileMode toTileMode(int tileMode) {
        switch (tileMode) {
            case 0:
                return Shader.TileMode.CLAMP;
            case 1:
                return Shader.TileMode.REPEAT;
            case 2:
                return Shader.TileMode.MIRROR;
            default:
                return null;
        }
    }

    /**
     * Requests a redraw whenever the view's drawable state changes, for example when it is
     * pressed.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Keeps the requested type in the field but tells ImageView FIT_XY for every type except
     * MATRIX, so the base view stretches the drawable to the view bounds. The requested type
     * itself is passed on to the rounded drawable by applyScaleAndStyle. Nothing happens when the
     * type is unchanged.
     */
    @Override
    public void setScaleType(ScaleType ourType) {
        assert null != ourType;

        if (this.scaleType != ourType) {
            this.scaleType = ourType;

            switch (ourType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(ourType);
                    break;
            }

            applyImageDrawable();
            updateBorder(false);
            invalidate();
        }
    }

    /**
     * Resetting imageResId lets a later setImageResource load any id again, including the previous
     * one. The drawable is wrapped and styled before ImageView sees it.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        this.imageResId = 0;
        this.imageDrawable = RoundedDrawable.fromDrawable(drawable);
        applyImageDrawable();

        super.setImageDrawable(this.imageDrawable);
    }

    /**
     * Same flow as setImageDrawable, but the bitmap itself is wrapped.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.imageResId = 0;
        this.imageDrawable = RoundedDrawable.fromBitmap(bitmap);
        applyImageDrawable();

        super.setImageDrawable(this.imageDrawable);
    }

    /**
     * Skips the reload when the id is unchanged. The id is stored first because loadImageDrawable
     * reads it from the field.
     */
    @Override
    public void setImageResource(int resId) {
        if (this.imageResId != resId) {
            this.imageResId = resId;
            this.imageDrawable = loadImageDrawable();

            applyImageDrawable();
            super.setImageDrawable(this.imageDrawable);
        }
    }

    /**
     * Lets ImageView decode the URI, then routes the resulting drawable through setImageDrawable
     * so it is wrapped and styled like any other image.
     */
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setImageDrawable(getDrawable());
    }

    @SuppressWarnings("deprecation")
    private Drawable loadImageDrawable() {
        Drawable resDrawable = null;

        Resources r = getResources();
        if (r == null) {
            return null;
        }

        try {
            if (this.imageResId != 0) {
                resDrawable = r.getDrawable(this.imageResId);
            }
        } catch (Exception e) {
            Log.w("RoundedImageView", "Unable to find resource: " + imageResId, e);
            this.imageResId = 0;
        }

        resDrawable = RoundedDrawable.fromDrawable(resDrawable);
        return resDrawable;
    }

    /**
     * Routed to setBackgroundDrawable so this path also goes through the border wrapping.
     */
    @Override
    public void setBackground(Drawable background) {
        setBackgroundDrawable(background);
    }

    /**
     * Same id caching as setImageResource; the loaded drawable then goes through
     * setBackgroundDrawable like any other background.
     */
    @Override
    public void setBackgroundResource(int resId) {
        if (backgroundResId != resId) {
            backgroundResId = resId;
            backgroundDrawable = loadBackgroundDrawable();
            setBackgroundDrawable(backgroundDrawable);
        }
    }

    /**
     * A plain color background also passes through setBackgroundDrawable, so it is wrapped when
     * borders are on.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundDrawable = new ColorDrawable(color);
        setBackgroundDrawable(backgroundDrawable);
    }

    @SuppressWarnings("deprecation")
    private Drawable loadBackgroundDrawable() {
        Drawable resDrawable = null;

        Resources r = getResources();
        if (r == null) {
            return null;
        }

        try {
            if (backgroundResId != 0) {
                resDrawable = r.getDrawable(backgroundResId);
            }
        } catch (Exception e) {
            Log.w("RoundedImageView", "Unable to find resource: " + backgroundResId, e);
            backgroundResId = 0;
        }

        resDrawable = RoundedDrawable.fromDrawable(resDrawable);
        return resDrawable;
    }

    /**
     * The image always gets the requested scale type, unlike the background.
     */
    private void applyImageDrawable() {
        applyScaleAndStyle(imageDrawable, scaleType);
    }

    /**
     * Acts only while borderEnabled, and always styles the background as FIT_XY. Pass true when
     * backgroundDrawable was just replaced so it gets wrapped; false only restyles the existing
     * drawable.
     */
    private void updateBorder(boolean forceDrawableRebuild) {
        if (borderEnabled) {
            if (forceDrawableRebuild) {
                backgroundDrawable = RoundedDrawable.fromDrawable(backgroundDrawable);
            }
            applyScaleAndStyle(backgroundDrawable, ScaleType.FIT_XY);
        }
    }

    /**
     * A new filter sets both flags, so from then on every restyle mutates the image and reapplies
     * the filter. Passing the same instance again does nothing.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        if (colorFilter != cf) {
            colorFilter = cf;
            colorFilterApplied = true;
            mutateRequired = true;

            applyColorFilter();
            invalidate();
        }
    }

    /**
     * mutate() gives the drawable its own state, so the filter does not reach other drawables that
     * share the same constant state.
     */
    private void applyColorFilter() {
        if (imageDrawable != null && mutateRequired) {
            imageDrawable = imageDrawable.mutate();
            if (colorFilterApplied) {
                imageDrawable.setColorFilter(colorFilter);
            }
        }
    }

    /**
     * Pushes every style field into a RoundedDrawable, or recursively into each layer of a
     * LayerDrawable. Any other drawable is left as it is, and null is ignored. After styling a
     * RoundedDrawable it reapplies the color filter to the image drawable, whichever drawable was
     * passed in.
     */
    private void applyScaleAndStyle(Drawable drawable, ScaleType ourType) {
        if (drawable == null) {
            return;
        }

        if (drawable instanceof RoundedDrawable) {
            ((RoundedDrawable) drawable)
                    .setScaleType(ourType)
                    .setBorderWidth(borderWidth)
                    .setBorderColor(borderColors)
                    .setOval(oval)
                    .setTileModeX(tileModeX)
                    .setTileModeY(tileModeY);

            if (cornerRadii != null) {
                ((RoundedDrawable) drawable)
                        .setCornerRadii(cornerRadii[0], cornerRadii[1], cornerRadii[2], cornerRadii[3]);
            }

            applyColorFilter();
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) drawable;
            // Each layer gets the same scale type, and nested layer drawables recurse again.
            int bestLength = ld.getNumberOfLayers();
            for (int i = 0; i < bestLength; i++) {
                applyScaleAndStyle(ld.getDrawable(i), ourType);
            }
        }
    }

    /**
     * Stores the background, wraps it when borders are on, and installs it. The wrapper replaces
     * the field, so later restyles reach it.
     */
    @Override
    @SuppressWarnings("deprecation")
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        backgroundDrawable = background;
        updateBorder(true);

        super.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Returns the largest of the four radii, since the corners may differ.
     */
    public float getCornerRadius() {
        return getMaxCornerRadius();
    }

    /**
     * For example, radii {4,8,0,2} give 8, and all zero gives 0.
     */
    public float getMaxCornerRadius() {
        float maxRadius = 0;
        float[] radii = cornerRadii;

        for (float r : radii) {
            maxRadius = Math.max(r, maxRadius);
        }
        return maxRadius;
    }

    /**
     * Resolves a dimension resource to pixels and uses it for all four corners.
     */
    public void setCornerRadiusDimen(int resId) {
        float radius = getResources().getDimension(resId);
        setCornerRadii(radius, radius, radius, radius);
    }

    public void setCornerRadius(float radius) {
        setCornerRadii(radius, radius, radius, radius);
    }

    /**
     * Restyling and redraw happen only when at least one stored value differs from its argument.
     */
    public void setCornerRadii(float topLeftRadius, float topRightRadius, float bottomLeftRadius, float bottomRightRadius) {
        if (cornerRadii[0] != topLeftRadius || cornerRadii[1] != topRightRadius || cornerRadii[2] != bottomRightRadius || cornerRadii[3] != bottomLeftRadius) {
            cornerRadii[0] = topLeftRadius;
            cornerRadii[1] = topRightRadius;
            cornerRadii[3] = bottomLeftRadius;
            cornerRadii[2] = bottomRightRadius;

            applyImageDrawable();
            updateBorder(false);
            invalidate();
        }
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * This int overload takes a dimension resource id, not a pixel width, and resolves it to
     * pixels.
     */
    public void setBorderWidth(int resId) {
        setBorderWidth(getResources().getDimension(resId));
    }

    public void setBorderWidth(float width) {
        if (borderWidth != width) {
            borderWidth = width;
            applyImageDrawable();
            updateBorder(false);
            invalidate();
        }
    }

    /**
     * Returns the state list's default color, not the color for the current state.
     */
    public int getBorderColor() {
        return borderColors.getDefaultColor();
    }

    public void setBorderColor(int color) {
        setBorderColor(ColorStateList.valueOf(color));
    }

    public ColorStateList getBorderColors() {
        return borderColors;
    }

    /**
     * A null list becomes black, and because equals(null) is false a null argument always passes
     * the check. The drawables are restyled either way, but invalidate is skipped when the width
     * is 0 or less.
     */
    public void setBorderColor(ColorStateList colors) {
        if (!borderColors.equals(colors)) {
            borderColors = (colors != null ? colors : ColorStateList.valueOf(Color.BLACK));

            applyImageDrawable();
            updateBorder(false);

            if (borderWidth > 0) {
                invalidate();
            }
        }
    }

    /**
     * Unlike the other setters, this restyles and redraws even when the flag is unchanged.
     */
    public void setOval(boolean oval) {
        this.oval = oval;
        applyImageDrawable();
        updateBorder(false);
        invalidate();
    }

    public Shader.TileMode getTileModeX() {
        return tileModeX;
    }

    /**
     * A change restyles both the image and the background; a null from toTileMode is stored as it
     * is.
     */
    public void setTileModeX(Shader.TileMode tileModeX) {
        if (this.tileModeX != tileModeX) {
            this.tileModeX = tileModeX;
            applyImageDrawable();
            updateBorder(false);
            invalidate();
        }
    }

    public Shader.TileMode getTileModeY() {
        return tileModeY;
    }

    public void setTileModeY(Shader.TileMode tileModeY) {
        if (this.tileModeY != tileModeY) {
            this.tileModeY = tileModeY;
            applyImageDrawable();
            updateBorder(false);
            invalidate();
        }
    }
}
