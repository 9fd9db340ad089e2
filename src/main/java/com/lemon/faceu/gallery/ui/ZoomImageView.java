/*
 * Image view that shows one bitmap and lets the user pinch, double-tap and drag to zoom and pan
 * it, drawing through a single Matrix (imageMatrix). reset fits the bitmap to the view and records
 * that fit as initialScale, which then serves as the lower limit for zooming. Pinches go through
 * onScale, double taps start a ZoomAnimation that steps the scale once per frame, and drags
 * translate the matrix in onTouch. After each change, centerImage or clampToBounds moves the image
 * so it either fills the view edge to edge or sits centered. onDraw reapplies the matrix every
 * frame and completes a reset that had to wait for the view to be measured.
 */
package com.lemon.faceu.gallery.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * 图片缩放控件
 */


public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private static final String TAG = ZoomImageView.class.getSimpleName();

    // 初始化显示使用的缩放值
    private float initialScale = 1f;

    protected Bitmap mBitmap;  //图片原始数据
    /**
     * Scratch array for getScale, reused so reading the scale does not allocate.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector = null;
    private final Matrix imageMatrix = new Matrix();

    private boolean canScrollVertical = true;
    private boolean canScrollHorizontal = true;
    /**
     * Pointer count from the previous event; when it changes, the drag origin is reset so the jump
     * in the finger centroid is not applied as movement.
     */
    private int lastPointerCount;

    private float lastX;
    private float lastY;

    private boolean isDragging;

    private GestureDetector gestureDetector;
    /**
     * True while a ZoomAnimation is running; further double taps are ignored until it ends.
     */
    private boolean isZoomAnimating;
    private View.OnClickListener clickListener;

    /**
     * 标志图片是否需要重置
     */
    private boolean pendingReset;


    /**
     * Steps the zoom toward targetScale about the tapped point, one step per 16 ms frame. Zooming
     * in from 1 to 2 multiplies by 1.07 each frame: after 11 steps the scale is about 2.105, so
     * the loop stops and a final factor of 2 / 2.105 ≈ 0.95 lands exactly on 2.
     */
    private class ZoomAnimation implements Runnable {

        private float targetScale;
        private float x, y;
        private float scaleStep = 1.07f;

        public ZoomAnimation(float targetScale, float x, float y) {
            this.targetScale = targetScale;
            this.x = x;
            this.y = y;

            if (getScale() < targetScale) {
                scaleStep = 1.07f;
            } else {
                scaleStep = 0.93f;
            }
        }

        @Override
        public void run() {
            imageMatrix.postScale(scaleStep, scaleStep, x, y);
            // Recentering after each step keeps the image from drifting out of the view during the
            // animation.
            centerImage();

            float scale = getScale();
            if ((scaleStep > 1f && scale < targetScale) || (scaleStep < 1f && targetScale  < scale)) {
                postDelayed(this, 16);
            } else {
                // Removes the overshoot of the last step so the scale ends at exactly targetScale.
                final float deltaScale = targetScale / scale;
                imageMatrix.postScale(deltaScale, deltaScale, x, y);
                centerImage();

                isZoomAnimating = false;
            }

            invalidate();
        }
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for the view to draw with imageMatrix instead of fitting the
        // drawable itself.
        super.setScaleType(ScaleType.MATRIX);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                // Taps are reported only after the detector rules out a double tap, so a double
                // tap never also fires the click listener.
                boolean consumed = false;
                if (clickListener != null) {
                    consumed = true;
                    clickListener.onClick(ZoomImageView.this);
                }
                return consumed;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                if (isZoomAnimating) {
                    return true;
                }

                float x = e.getX();
                float y = e.getY();

                Log.d(TAG, getScale() + " , " + initialScale);

                // Double taps cycle through three zoom levels. With initialScale 0.5 the levels
                // are clamped to 2 and 4, giving 0.5 → 2 → 4 → 0.5; with initialScale 1.5 they
                // become 1.5 → 3 → 6 → 1.5.
                float targetScale = initialScale * 2;
                float maxScale = initialScale * 4;
                if (initialScale <= 1f) {
                    targetScale = 2f;
                    maxScale = 4f;
                }

                if (getScale() < targetScale) {
                    targetScale = targetScale;
                } else if (getScale() >= targetScale && getScale() < maxScale) {
                    targetScale = maxScale;
                } else {
                    targetScale = initialScale;
                }

                postDelayed(new ZoomAnimation(targetScale, x, y), 16);
                isZoomAnimating = true;

                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(context, ZoomImageView.this);
        setOnTouchListener(ZoomImageView.this);
    }


    public ZoomImageView(Context context) {
        this(context, null);
    }

    /**
     * 设置Bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
        reset();
        // reset reads the size from mBitmap rather than from the drawable, so it can run before
        // the bitmap is handed to the ImageView.
        setImageBitmap(bitmap);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Completes a reset that found no size yet; by draw time the view has been laid out.
        if (pendingReset) {
            reset();
        }

        // Reapplied every frame, since the gesture code changes imageMatrix in place without
        // passing it to the view.
        setImageMatrix(imageMatrix);
        super.onDraw(canvas);
    }

    public void uninit() {
        setImageBitmap(null);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();
        // Pinches zoom in only below 4x and zoom out only above initialScale. The factor is then
        // clamped so the result stays in that range: at scale 3.8 a factor of 1.1 would give 4.18,
        // so it becomes 4 / 3.8 ≈ 1.053.
        if (getDrawable() != null
                && ((scale < 4f && scaleFactor > 1f) || (scale > initialScale && scaleFactor < 1f))) {
            if (scaleFactor * scale < initialScale) {
                scaleFactor = initialScale / scale;
            }
            // 大于4倍不再放大
            if (scaleFactor > 1f && scaleFactor * scale > 4f) {
                scaleFactor = 4f / scale;
            }
            imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            centerImage();
            invalidate();
        }
        return true;
    }

    /**
     * Per axis, an image at least as large as the view is shifted to close any gap at its edges,
     * and a smaller one is centered. The centering term is half the view size minus the rect's
     * center: view width 1000, rect 100..500 gives 500 − 500 + 200 = 200, so the rect moves to
     * 300..700.
     */
    private void centerImage() {
        RectF rect = getMatrixRectF();
        float deltaX = 0, deltaY = 0;
        int width = getWidth();
        int height = getHeight();
        // 如果宽或高大于屏幕，则控制范围
        if (rect.width() >= width) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < width) {
                deltaX = width - rect.right;
            }
        }

        if (rect.height() >= height) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }

            if (rect.bottom < height) {
                deltaY = height - rect.bottom;
            }
        }

        // 如果宽或高小于屏幕，则让其居中
        if (rect.width() < width) {
            deltaX = width * 0.5f - rect.right + 0.5f * rect.width();
        }

        if (rect.height() < height) {
            deltaY = height * 0.5f - rect.bottom + 0.5f * rect.height();
        }
        imageMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * 根据当前图片的Matrix获得图片的范围
     */
    private RectF getMatrixRectF() {
        Matrix matrix = this.imageMatrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (null != d) {
            // The drawable's intrinsic bounds mapped through the matrix give its on-screen rect;
            // with no drawable the rect stays empty.
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }


    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When the tap detector reports the event as handled, as with a double tap, scaling and
        // dragging are skipped for that event.
        if (gestureDetector.onTouchEvent(event))
            return true;

        scaleDetector.onTouchEvent(event);
        float x = 0, y = 0;
        // 拿到触摸点的个数
        final int pointerCount = event.getPointerCount();
        // 得到多个触摸点的x与y均值
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        // Using the centroid of all fingers lets a two-finger drag pan the image as smoothly as a
        // one-finger drag.
        x = x / pointerCount;
        y = y / pointerCount;

        /**
         * 每当触摸点发生变化时，重置lastX , lastY
         */
        if (pointerCount != lastPointerCount) {
            isDragging = false;
            lastX = x;
            lastY = y;
        }

        lastPointerCount = pointerCount;
        RectF rectF = getMatrixRectF();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    // An image larger than the view claims the gesture from the start, so the
                    // parent cannot intercept it for its own scrolling.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastPointerCount = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                float dx = x - lastX;
                float dy = y - lastY;

                if (!isDragging) {
                    isDragging = isMovedEnough(dx, dy);
                }

                if (isDragging) {
                    if (getDrawable() != null) {

                        // ************************************************
                        // 达到左右边界的时候不拦截事件让其传递到父控件
                        // ************************************************
                        RectF mMatrixRectF = getMatrixRectF();
                        // At the left edge, dragging right hands the gesture back to the parent;
                        // the same applies at the right edge when dragging left. This lets an
                        // enclosing scrolling parent take over once the image cannot pan further.
                        if (mMatrixRectF.left >= 0 && dx > 0) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }

                        if (getMatrixRectF().right <= getWidth() && dx < 0) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }

                        canScrollVertical = true;
                        canScrollHorizontal = true;
                        // 如果宽度小于屏幕宽度，则禁止左右移动
                        if (rectF.width() < getWidth()) {
                            dx = 0;
                            canScrollHorizontal = false;
                        }

                        // 如果高度小雨屏幕高度，则禁止上下移动
                        if (rectF.height() < getHeight()) {
                            dy = 0;
                            canScrollVertical = false;
                        }

                        imageMatrix.postTranslate(dx, dy);
                        clampToBounds();
                        invalidate();
                    }
                }

                lastX = x;
                lastY = y;
                break;
        }
        return true;
    }

    /**
     * Reads only the X scale; every scale applied here is uniform, so X and Y are equal.
     */
    public final float getScale() {
        imageMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public void reset() {
        float scale = 1.f;
        this.imageMatrix.reset();
        int width = getWidth();
        int height = getHeight();

        // Without a bitmap or a measured size no fit can be computed, so the reset is marked
        // pending and onDraw retries it.
        if (mBitmap == null || width == 0 || height == 0) {
            pendingReset = true;
            return;
        }

        pendingReset = false;

        int bWidth = mBitmap.getWidth();
        int bHeight = mBitmap.getHeight();
        // Taking a 1080×1920 view: a 400×600 bitmap is under half on both sides, so it gets 1.5.
        // An 800×1200 bitmap is smaller but not under half, so it fits at min(1.35, 1.6) = 1.35. A
        // 4000×3000 bitmap is larger, so it fits at min(0.27, 0.64) = 0.27. Only a bitmap that
        // matches the view on one side without exceeding it keeps scale 1.
        if (bWidth < width / 2 && bHeight < height / 2) {
            scale = 1.5f;
        } else if (bWidth > width || bHeight > height || (bWidth < width && bHeight < height)) {
            scale = Math.min(1.f * width / bWidth, 1.f * height / bHeight);
        } else {
            scale = 1.f;
        }

        // x y方向居中
        initialScale = scale;
        Log.d(TAG, "initScale = " +initialScale);

        // The bitmap is first centered at its natural size and then scaled about the view center,
        // which keeps it centered at the new scale.
        this.imageMatrix.postTranslate((width - bWidth) / 2, (height - bHeight) / 2);
        this.imageMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
    }

    /***
     * 边界检测
     */
    private void clampToBounds() {
        RectF rect = getMatrixRectF();
        float width = getWidth();
        float height = getHeight();
        float deltaX = 0f, deltaY = 0f;
        if (rect.top > 0 && canScrollVertical) {
            deltaY = -rect.top;
        }

        if (rect.bottom < height && canScrollVertical) {
            deltaY = height - rect.bottom;
        }

        if (rect.left > 0 && canScrollHorizontal) {
            deltaX = -rect.left;
        }

        if (rect.right < width && canScrollHorizontal) {
            deltaX = width - rect.right;
        }

        imageMatrix.postTranslate(deltaX, deltaY);
    }

    private boolean isMovedEnough(float x, float y) {
        return Math.sqrt(x * x + y * y) >= 0;
    }


    /**
     * The listener is stored instead of passed to the base class, because onTouch consumes every
     * event; it is called from onSingleTapConfirmed.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }
}
