/*
 * Shows one bitmap that can be moved, hit-tested and measured in view coordinates. onDraw paints
 * the bitmap through displayMatrix, while the geometry helpers map the bitmap's corners through
 * baseMatrix, so the two matrices must agree for a hit test to match what is on screen;
 * translateBy keeps them in step by copying baseMatrix into displayMatrix. Until setBitmap runs,
 * imageWidth and imageHeight are 0, so the helpers treat the image as a single point, and
 * getBitmapHeight dereferences mBitmap directly. containsPoint and isOutOfBounds work on the four
 * mapped corners, so they follow rotation as well as scale and translation.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TouchImageView extends ImageView {
    Bitmap mBitmap;
    int maxWidth = CommonUtils.getScreenWidth();
    int imageWidth = 0;
    int imageHeight = 0;
    float lastTouchX = 0.0F;
    float lastTouchY = 0.0F;
    PointF lastPoint = new PointF();
    float scaleFactor = 1.0F;
    float rotationAngle = 0.0F;
    /**
     * Transform used only for painting and as the base of the enlarged hit-test shape; translateBy
     * overwrites it with baseMatrix.
     */
    Matrix displayMatrix = new Matrix();
    /**
     * Committed transform that every corner calculation reads; it maps bitmap pixel (x, y) to view
     * coordinates.
     */
    Matrix baseMatrix = new Matrix();
    Picture picture;
    Matrix savedMatrix = new Matrix();
    int mode = 0;
    boolean isDragging = false;
    boolean touchEnabled = false;

    /**
     * Right-hand limit for isOutOfBounds: a rightward move is refused once the image's left corner
     * passes limitWidth minus (1 - edgeRatio) of its width.
     */
    int limitWidth = CommonUtils.getScreenWidth();
    /**
     * Bottom limit for isOutOfBounds; setLimit compares it with the full screen height.
     */
    int limitHeight;
    /**
     * Space reserved at the bottom by setLimit, either 90 dp or 0, subtracted from limitHeight.
     */
    int limitOffset;
    /**
     * Share of the image allowed past an edge: with 0.75, three quarters may pass the top or left
     * edge, and past the bottom or right edge a move stops once only a quarter would remain
     * inside.
     */
    float edgeRatio = 0.75F;
    TouchListener touchListener;

    public TouchImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public TouchImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TouchImageView(Context context) {
        super(context);
    }

    /**
     * Euclidean distance between the first two pointers; pointers at (0, 0) and (3, 4) give 5. The
     * event must hold at least two pointers.
     */
    float getPinchDistance(MotionEvent event) {
        float deltaX = event.getX(0) - event.getX(1);
        float deltaY = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Angle of the vector from pointer 1 to pointer 0 in degrees, in the range (-180, 180] from
     * atan2; a delta of (1, 1) gives 45. A null event logs and yields 0.
     */
    float getRotationAngle(MotionEvent event) {
        if (event == null) {
            Logger.e("TouchImageView", "MotionEvent is null");
            return 0.0F;
        }
        double deltaX = event.getX(0) - event.getX(1);
        double deltaY = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
    }

    public int getBitmapHeight() {
        return this.mBitmap.getHeight();
    }

    /**
     * Midpoint of the mapped top-left and bottom-right corners, which is the centre of the
     * transformed rectangle under any affine matrix. A 100x50 bitmap translated by (10, 20) with
     * no scale gives corners (10, 20) and (110, 70), so the centre is (60, 45).
     */
    public PointF getCentrePoint() {
        float[] values = new float[9];
        this.baseMatrix.getValues(values);
        float topLeftX = 0.0F * values[0] + 0.0F * values[1] + values[2];
        float topLeftY = 0.0F * values[3] + 0.0F * values[4] + values[5];
        float bottomRightX = values[0] * this.imageWidth + this.imageHeight * values[1] + values[2];
        float bottomRightY = values[3] * this.imageWidth + values[4] * this.imageHeight + values[5];
        return new PointF((topLeftX + bottomRightX) / 2.0F, (topLeftY + bottomRightY) / 2.0F);
    }

    /**
     * Same value as getCentrePoint().x, without building the point.
     */
    public float getCentrePointX()
    {
        float[] values = new float[9];
        this.baseMatrix.getValues(values);
        float topLeftX = 0.0F * values[0] + 0.0F * values[1] + values[2];
        float bottomRightX = values[0] * this.imageWidth + this.imageHeight * values[1] + values[2];
        return (topLeftX + bottomRightX) / 2.0F;
    }

    /**
     * Same value as getCentrePoint().y, without building the point.
     */
    public float getCentrePointY()
    {
        float[] values = new float[9];
        this.baseMatrix.getValues(values);
        float topLeftY = 0.0F * values[3] + 0.0F * values[4] + values[5];
        float bottomRightY = values[3] * this.imageWidth + this.imageHeight * values[4] + values[5];
        return (topLeftY + bottomRightY) / 2.0F;
    }

    /**
     * Mapped top-left corner, with y clamped to 0 so a corner above the view reports the top edge;
     * x is left unclamped.
     */
    public PointF getLeftPoint() {
        float[] values = new float[9];
        this.baseMatrix.getValues(values);
        float topLeftX = 0.0F * values[0] + 0.0F * values[1] + values[2];
        float topLeftY = 0.0F * values[3] + 0.0F * values[4] + values[5];
        if (topLeftY < 0.0F) {
            topLeftY = 0.0F;
        }
        return new PointF(topLeftX, topLeftY);

    }

    /**
     * Paints only mBitmap through displayMatrix; super.onDraw is not called, so the ImageView
     * drawable is not drawn, and nothing appears until setBitmap runs.
     */
    protected void onDraw(Canvas canvas) {

        canvas.save();
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, displayMatrix, null);
        }
        canvas.restore();
    }

    /**
     * Hit test with a margin: it measures the mapped width and height from baseMatrix, scales
     * displayMatrix about the image centre so each grows by 50 dp in total, then casts a
     * horizontal ray rightward from the touch point. A 200 px wide image with 50 dp equal to 150
     * px gets a factor of 350 / 200 = 1.75.
     */
    boolean containsPoint(float touchX, float touchY) {

        float sclex = StringUtils.dpToPx(getContext(), 50.0F);

        float[] values = new float[9];
        baseMatrix.getValues(values);

        //矩形左上角坐标
        float rectMinX = (0 * values[0] + 0 * values[1] + values[2]);
        float rectMinY = (0 * values[3] + 0 * values[4] + values[5]);

        //矩形右上角坐标
        float rectMaxX = (imageWidth * values[0] + 0 * values[1] + values[2]);
        float rectMaxY =  (imageWidth * values[3] + 0 * values[4] + values[5]);

        //矩形左下角坐标
        float rectMinX2 =  (0 * values[0] + imageHeight * values[1] + values[2]);
        float rectMinY2 =  (0 * values[3] + imageHeight * values[4] + values[5]);

        //宽
        float width = (float) Math.sqrt((rectMinX - rectMaxX) * (rectMinX - rectMaxX) + (rectMinY - rectMaxY) * (rectMinY - rectMaxY));
        //高
        float height = (float) Math.sqrt((rectMinY - rectMinY2) * (rectMinY - rectMinY2) + (rectMinX - rectMinX2) * (rectMinX - rectMinX2));

        //宽/旧宽=放大到的倍数
        float matrixScleX = (width + sclex) / width;

        //高/旧高=放大到的倍数
        float matrixScleY =  (height + sclex)/ height;

        Matrix m = new Matrix();
        m.set(displayMatrix);
        m.postScale(matrixScleX, matrixScleY, getCentrePoint().x, getCentrePoint().y);
        float[] v = new float[9];
        m.getValues(v);

        int icount = 0;

        float x0 = 0 * v[0] + 0 * v[1] + v[2];
        float y0 = 0 * v[3] + 0 * v[4] + v[5];
        float x1 = imageWidth * v[0] + 0 * v[1] + v[2];
        float y1 = imageWidth * v[3] + 0 * v[4] + v[5];
        float x2 = 0 * v[0] + imageHeight * v[1] + v[2];
        float y2 = 0 * v[3] + imageHeight * v[4] + v[5];
        float x3 = imageWidth * v[0] + imageHeight * v[1] + v[2];
        float y3 = imageWidth * v[3] + imageHeight * v[4] + v[5];


        Point currentPoint = new Point();
        currentPoint.set((int) touchX, (int) touchY);

        List<Point> pList = new ArrayList<>();
        Point p0 = new Point();
        p0.set((int) x0, (int) y0);
        Point p1 = new Point();
        p1.set((int) x1, (int) y1);
        Point p2 = new Point();
        p2.set((int) x2, (int) y2);
        Point p3 = new Point();
        p3.set((int) x3, (int) y3);

        // Order is top-left, top-right, bottom-right, bottom-left, so consecutive points form the
        // quad's edges rather than its diagonals.
        pList.add(p0);
        pList.add(p1);
        pList.add(p3);
        pList.add(p2);

        int m_nPointCount = pList.size();

        //射线法：统计向右的水平射线与各边的交点数，奇数则点在四边形内
        for (int i = 0; i < m_nPointCount; i++)
        {
            Point p = pList.get(i);
            Point p_next = pList.get((i + 1) % m_nPointCount);

            // A horizontal edge cannot cross a horizontal ray, and skipping it also avoids
            // dividing by zero below.
            if (p.y == p_next.y)
            {
                continue;
            }

            if (currentPoint.y < Math.min(p.y, p_next.y))
            {
                continue;
            }

            // The half-open range [min, max) counts a shared vertex only once, keeping the
            // odd/even count right when the ray passes exactly through a corner.
            if (currentPoint.y >= Math.max(p.y, p_next.y))
            {
                continue;
            }

            // X at which this edge crosses the touch row, found by linear interpolation along the
            // edge.
            double x = (double) (currentPoint.y - p.y) * (double) (p_next.x - p.x) / (double) (p_next.y - p.y) + (double) p.x;

            if (x > currentPoint.x)
            {
                icount++;
            }
        }

        if (icount % 2 == 1)
            return true;
        else
            return false;

    }

    boolean isScaleOutOfRange() {
        float[] values = new float[9];
        this.baseMatrix.getValues(values);
        float topLeftX = 0.0F * values[0] + 0.0F * values[1] + values[2];
        float topLeftY = 0.0F * values[3] + 0.0F * values[4] + values[5];
        float topRightX = values[0] * this.imageWidth + 0.0F * values[1] + values[2];
        float topRightY = values[3] * this.imageWidth + 0.0F * values[4] + values[5];
        double width = Math.sqrt((topLeftY - topRightY) * (topLeftY - topRightY) + (topLeftX - topRightX) * (topLeftX - topRightX));
        double quarterWidth = width / 4.0D;
        boolean outOfRange;
        if ((width <= quarterWidth) || (width >= 3.0D * width)) {
            outOfRange = true;
        } else {
            return false;
        }
        return outOfRange;
    }

    /**
     * A positive x - curTouchX or y - curTouchY is treated as a move left or up. Returns true when
     * the image already lies past the limit in that direction, comparing the mapped top-left
     * corner with the mapped width and height. A 400 px tall image moving up is refused once its
     * top is above -300. Vertical and horizontal limits are both checked, and any one hit returns
     * true.
     */
    boolean isOutOfBounds(float x, float y, float curTouchX, float curTouchY) {

        float[] values = new float[9];
        baseMatrix.getValues(values);

        //矩形左上角坐标
        float rectMinX = (0 * values[0] + 0 * values[1] + values[2]);
        float rectMinY = (0 * values[3] + 0 * values[4] + values[5]);

        //矩形右上角坐标
        float rectMaxX = (imageWidth * values[0] + 0 * values[1] + values[2]);
        float rectMaxY = (imageWidth * values[3] + 0 * values[4] + values[5]);

        //矩形左下角坐标
        float rectMinX2 = (0 * values[0] + imageHeight * values[1] + values[2]);
        float rectMinY2 = (0 * values[3] + imageHeight * values[4] + values[5]);

        PointF rectMinPoint = new PointF(rectMinX, rectMinY);

        PointF rectMaxPoint = new PointF(rectMaxX, rectMaxY);

        PointF rectPoint2 = new PointF(rectMinX2, rectMinY2);

        //宽
        double width = Math.sqrt(Math.pow(rectMinPoint.x - rectMaxPoint.x, 2)
                + Math.pow(rectMinPoint.y - rectMaxPoint.y, 2));
        //高
        double height = Math.sqrt(Math.pow(rectMinPoint.x - rectPoint2.x, 2)
                + Math.pow(rectMinPoint.y - rectPoint2.y, 2));

        //手指移动方向值
        float x_sign = x - curTouchX;
        float y_sign = y - curTouchY;

        //向上移动
        if (y_sign > 0 &&
                rectMinPoint.y < -height * edgeRatio) {
            return true;
        } else if (y_sign < 0 &&
                rectMinPoint.y > limitHeight - limitOffset - height * (1-edgeRatio)  ) {
            return true;
        }

        //向左移动
        else if (x_sign > 0 &&
                rectMinPoint.x < -width * edgeRatio) {
            return true;
        } else if (x_sign < 0 &&
                rectMinPoint.x > limitWidth - width *(1-edgeRatio) ) {
            return true;
        }

        return false;
    }

    /**
     * Caches the size for the geometry helpers and redraws; a null bitmap throws on getWidth. Both
     * transform matrices are left as they were.
     */
    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
        this.imageWidth = this.mBitmap.getWidth();
        this.imageHeight = this.mBitmap.getHeight();
        invalidate();
    }

    /**
     * Reserves 90 dp at the bottom only when limiting is requested and limitHeight equals the full
     * screen height; otherwise the reserve is cleared.
     */
    public void setLimit(boolean limit) {
        if (limit && limitHeight == CommonUtils.getScreenHeight()) {
            limitOffset = CommonUtils.dpToPx(90.0F);
        } else {
            limitOffset = 0;
        }
    }

    public void setTouchAble(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
        this.invalidate();
    }

    public void setTouchOnClk(TouchListener l) {
        this.touchListener = l;
    }

    /**
     * Moves the committed transform and copies it into displayMatrix, discarding any separate
     * display change, so drawing and hit testing agree.
     */
    public void translateBy(float dx, float dy) {
        this.baseMatrix.postTranslate(dx, dy);
        this.displayMatrix.set(this.baseMatrix);
        this.invalidate();
    }

    public interface TouchListener {
        void onModeChanged(int mode);

        void onTouchClick();
    }
}
