/*
 * Shows a bitmap through one transform matrix that the user can drag with one finger, or drag and
 * pinch-scale with two. imageMatrix is the shared state. onDraw fits it to the view, the touch
 * handlers rebuild it on every move, and the getters read the image's mapped corners back out of
 * it. A gesture starts in handleDown or handlePointerDown, which snapshot the matrix and the
 * finger position. handleMove then applies the total offset from that start, so per-event deltas
 * never add up.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CropOperateImageView extends ImageView {
    Bitmap mBitmap;
    int imageWidth = 0;
    int imageHeight = 0;
    /**
     * Size the matrix was last fitted for. Starting at 0 forces a fit on the first draw that has a
     * bitmap.
     */
    int viewWidth = 0;
    int viewHeight = 0;
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    /**
     * 0 is no gesture, 1 a one-finger drag, 2 a two-finger drag and pinch.
     */
    int touchMode = 0;
    float startX = 0;
    float startY = 0;
    float startDistance = 1;
    float startRotation = 0;

    public CropOperateImageView(Context context) {
        super(context);
    }

    public CropOperateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropOperateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
        imageWidth = mBitmap.getWidth();
        imageHeight = mBitmap.getHeight();
        this.setLayerType(LAYER_TYPE_NONE, null);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null && (viewWidth != getWidth() || viewHeight != getHeight())) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            int scaleWidth, scaleHeight;
            // Compares aspect ratios by cross-multiplying. Example: a 1080x1920 view and a
            // 1000x500 image give 1,920,000 > 540,000, so the width limits and the image fits at
            // 1080x540, offset (0, 690) below.
            if (viewHeight * imageWidth > viewWidth * imageHeight) {
                scaleWidth = viewWidth;
                scaleHeight = (scaleWidth * imageHeight) / imageWidth;
            } else {
                scaleHeight = viewHeight;
                scaleWidth = (scaleHeight * imageWidth) / imageHeight;
            }
            imageMatrix.reset();
            imageMatrix.postScale(scaleWidth * 1.0f / imageWidth, scaleHeight * 1.0f / imageHeight);
            imageMatrix.postTranslate((viewWidth - scaleWidth) / 2, (viewHeight - scaleHeight) / 2);
        }
        canvas.save();
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap,imageMatrix,null);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {

        boolean bRet = true;

        switch (event.getAction() & MotionEvent.ACTION_MASK ) {
            case MotionEvent.ACTION_DOWN: {
                // If the touch misses the image this returns false, and Android then delivers no
                // more events of this gesture to the view.
                bRet = handleDown(event);
            } break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting any one finger ends the whole gesture, and a remaining finger does not
                // keep dragging.
                touchMode = 0;
            } break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                bRet = handlePointerDown(event);
            } break;
            case MotionEvent.ACTION_MOVE: {
                bRet = handleMove(event);
            } break;
        }

        return bRet;
    }

    boolean handleMove(MotionEvent event) {

        if (touchMode == 2) {
            imageMatrix.set(savedMatrix);
            float scale = getFingerSpacing(event) / startDistance;
            // The translation moves the point first under finger 0 to that finger's current
            // position, and the scale pivots there, so that point stays under the finger while
            // pinching. A spacing going from 200 to 300 px gives a scale of 1.5.
            imageMatrix.postTranslate(event.getX(0) - startX, event.getY(0) - startY);
            imageMatrix.postScale(scale, scale, event.getX(0), event.getY(0));
            invalidate();

        } else if (touchMode == 1) {
            imageMatrix.set(savedMatrix);
            imageMatrix.postTranslate(event.getX() - startX, event.getY() - startY);
            invalidate();
        }

        return true;
    }

    boolean handlePointerDown(MotionEvent event) {
        touchMode = 2;
        startX = event.getX(0);
        startY = event.getY(0);
        startDistance = getFingerSpacing(event);
        startRotation = getFingerRotation(event);
        savedMatrix.set(imageMatrix);

        return true;
    }

    boolean handleDown(MotionEvent event) {

        touchMode = 1;
        startX = event.getX();
        startY = event.getY();

        savedMatrix.set(imageMatrix);
        return isPointInImage(event.getX(), event.getY());
    }

    /**
     * Overrides View.getRotation to report the image's rotation within the matrix. It takes the
     * angle from the mapped top-right corner to the top-left corner and adds 180 to get the top
     * edge's direction, in 0 to under 360. Unrotated: atan2(0, negative) is 180, and (180 + 180) %
     * 360 gives 0.
     */
    @Override
    public float getRotation() {
        float[] m = new float[9];
        imageMatrix.getValues(m);
        float x1 = m[0] * 0 + m[1] * 0 + m[2];
        float y1 = m[3] * 0 + m[4] * 0 + m[5];
        float x2 = m[0] * imageWidth + m[1] * 0 + m[2];
        float y2 = m[3] * imageWidth + m[4] * 0 + m[5];
        float rotation = (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
        rotation = (rotation + 180) % 360;
        return rotation;
    }

    public float getScale() {
        float[] m = new float[9];
        imageMatrix.getValues(m);
        float x1 = m[0] * 0 + m[1] * 0 + m[2];
        float y1 = m[3] * 0 + m[4] * 0 + m[5];
        float x2 = m[0] * imageWidth + m[1] * 0 + m[2];
        float y2 = m[3] * imageWidth + m[4] * 0 + m[5];
        float scale = (float) Math.sqrt((y1 - y2) * (y1 - y2) + (x1 - x2) * (x1 - x2)) / (float) imageWidth;
        return scale;
    }

    boolean isPointInImage(float x, float y) {

        float addWidth = CommonUtils.dpToPx(50);

        float[] m = new float[9];
        imageMatrix.getValues(m);
        float x1 = m[0] * 0 + m[1] * 0 + m[2];
        float y1 = m[3] * 0 + m[4] * 0 + m[5];
        float x2 = m[0] * imageWidth + m[1] * 0 + m[2];
        float y2 = m[3] * imageWidth + m[4] * 0 + m[5];
        float x3 = m[0] * 0 + m[1] * imageHeight + m[2];
        float y3 = m[3] * 0 + m[4] * imageHeight + m[5];

        float lengthWidth =  (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        float lengthHeight = (float) Math.sqrt((y1 - y3) * (y1 - y3) + (x1 - x3) * (x1 - x3));
        //放大一些
        Matrix addmatrix = new Matrix();
        addmatrix.set(imageMatrix);
        // Scaling about the centre by (len + add) / len widens each screen axis by addWidth in
        // total, half per side. For example 800 px and a 150 px margin give 950/800. The growth is
        // along screen axes.
        addmatrix.postScale((lengthWidth + addWidth) / lengthWidth, (lengthHeight + addWidth) / lengthHeight, getCentrePoint().x, getCentrePoint().y);

        m = new float[9];
        addmatrix.getValues(m);
        x1 = m[0] * 0 + m[1] * 0 + m[2];
        y1 = m[3] * 0 + m[4] * 0 + m[5];
        x2 = m[0] * imageWidth + m[1] * 0 + m[2];
        y2 = m[3] * imageWidth + m[4] * 0 + m[5];
        x3 = m[0] * 0 + m[1] * imageHeight + m[2];
        y3 = m[3] * 0 + m[4] * imageHeight + m[5];
        float x4 = m[0] * imageWidth + m[1] * imageHeight + m[2];
        float y4 = m[3] * imageWidth + m[4] * imageHeight + m[5];

        Point touchpt = new Point();
        touchpt.set((int)x, (int)y);
        List<Point> points = new ArrayList();
        Point p1 = new Point();
        p1.set((int)x1, (int)y1);
        Point p2 = new Point();
        p2.set((int)x2, (int)y2);
        Point p3 = new Point();
        p3.set((int)x3, (int)y3);
        Point p4 = new Point();
        p4.set((int)x4, (int)y4);
        // Corner order top-left, top-right, bottom-right, bottom-left makes consecutive entries,
        // wrapping around, the four edges. The order p1, p2, p3, p4 would trace a crossed shape.
        points.add(p1);
        points.add(p2);
        points.add(p4);
        points.add(p3);
        // 交点个数
        int intersectNumber = 0;
        // Even-odd ray casting: a ray from the touch toward +x is tested against each edge, and an
        // odd crossing count means inside.
        for (int i = 0; i < 4; i++) {
            Point pi = points.get(i);
            Point pj = points.get((i + 1) % 4);
            // 平行
            if (pi.y == pj.y) {
                continue;
            }
            // 边在射线下方
            if (touchpt.y < Math.min(pi.y, pj.y)) {
                continue;
            }
            // 边在射线上方(考虑点在端点位置，此处只统计上方端点情况，下方端点在下条边切点处理)
            if (touchpt.y >= Math.max(pi.y, pj.y)) {
                continue;
            }
            // 相交
            double crossX = (double) (touchpt.y - pi.y) * (double) (pj.x - pi.x) / (double) (pj.y - pi.y)
                    + (double) pi.x;
            // crossX interpolates where the edge meets the touch row. Example: edge
            // (0,0)-(100,200) and touch (30,100) give crossX = 50 > 30, so it counts.
            if (crossX > touchpt.x) {
                intersectNumber++;
            }
        }
        return (intersectNumber % 2 == 1);
    }

    float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the mapped top-left and bottom-right corners, the image centre under any scale,
     * translation or rotation.
     */
    public PointF getCentrePoint() {
        float[] m = new float[9];
        imageMatrix.getValues(m);
        float x1 = m[0] * 0 + m[1] * 0 + m[2];
        float y1 = m[3] * 0 + m[4] * 0 + m[5];
        float x2 = m[0] * imageWidth + m[1] * imageHeight + m[2];
        float y2 = m[3] * imageWidth + m[4] * imageHeight + m[5];
        return new PointF((x1 + x2) / 2, (y1 + y2) / 2);
    }

    float getFingerRotation(MotionEvent event) {
        if (event == null) {
            Logger.e("EmojiTouchView", "MotionEvent is null");
            return 0;
        }
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float)Math.toDegrees(radians);
    }

    /**
     * Returns the live matrix, so caller changes affect drawing, hit testing and the getters.
     */
    public Matrix getBitmapScaleMatrix() {
        return imageMatrix;
    }
}
