/*
 * Keeps a Bitmap copy of each image set and paints it itself through a BitmapShader; onDraw never
 * calls super, so ImageView's own drawing does not happen. The circle fits the shorter side of the
 * padded area. The image fills the inner circle left after the border width is taken off, scaled
 * to cover it, and the ring is stroked in the outer band. The border defaults to white, 2 px wide.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cropped to the largest centred circle, with a ring of the
 * border colour and width around it (none while the width is 0).
 */
public class CircleImageView extends ImageView {

    final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Matrix shaderMatrix = new Matrix();
    final RectF drawableRect = new RectF();
    Bitmap bitmap;
    int borderWidth = 2;
    int borderColor = Color.WHITE;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setScaleType(ScaleType.CENTER_CROP);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The paint is set from the field defaults here; both setters keep field and paint in step
        // afterwards.
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // onDraw reads only this copy, so it has to be rebuilt whenever the drawable changes.
        bitmap = drawable == null ? null : RoundedDrawable.drawableToBitmap(drawable);
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // A resource image gets its bitmap copy here as well.
        bitmap = getDrawable() == null ? null : RoundedDrawable.drawableToBitmap(getDrawable());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a bitmap nothing is drawn, not even the border.
        if (bitmap == null) {
            return;
        }
        // Example: a 100×80 view with 10 px padding on every side gives an 80×60 area, so size is
        // 60, and with border 2 the image radius is 28.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float imageRadius = size / 2f - borderWidth;

        drawableRect.set(cx - imageRadius, cy - imageRadius, cx + imageRadius, cy + imageRadius);
        // The larger ratio makes the bitmap cover the whole square. A 200×100 bitmap in a 56 px
        // square gives max(0.28, 0.56) = 0.56, so it is drawn 112×56 and centred, with the sides
        // cut off.
        float scale = Math.max(drawableRect.width() / bitmap.getWidth(), drawableRect.height() / bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(drawableRect.centerX() - bitmap.getWidth() * scale / 2f,
                drawableRect.centerY() - bitmap.getHeight() * scale / 2f);
        // The shader is rebuilt on every draw, so changes to size, padding, border or bitmap show
        // on the next frame; CLAMP only matters at the bitmap's edges.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);

        canvas.drawCircle(cx, cy, imageRadius, bitmapPaint);
        if (borderWidth > 0) {
            // A stroke is centred on its circle, so a radius of size/2 − width/2 fills exactly the
            // band between the image edge and the outer edge. With size 60 and width 2 it is
            // stroked at 29, covering 28 to 30.
            canvas.drawCircle(cx, cy, size / 2f - borderWidth / 2f, borderPaint);
        }
    }
}
