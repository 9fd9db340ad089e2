/*
 * Draws a tap-to-select overlay on a grid camera layout and reports a confirmed tap on one cell to
 * a listener. setup must run first: it loads the icon and paints and, for circle or triangle
 * layouts, builds masks or paths sized to the camera frame. Touch handling turns a short tap into
 * a cell index by layout type and hands it to selectIndex, which moves between no selection and
 * one highlighted cell. onDraw darkens the highlighted cell with the overlay colour and places the
 * edit icon in it.
 */
package com.lemon.faceu.gridcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

@NBSInstrumented
public class GridReEditCoverView extends View {
    GridTemplate template;
    int overlayColor;
    int transparentColor;
    List<GridCell> regions;
    Paint fillPaint;
    Paint maskPaint;

    /**
     * These hold where and when the last ACTION_DOWN landed; the up event compares its position
     * with these values to decide whether it was a tap.
     */
    float touchDownX;
    float touchDownY;
    long touchDownTime;

    Bitmap iconBitmap;
    int iconWidth;
    int iconHeight;

    // 1-区域，2-圆形头像框，3-四边三角
    int layoutType;
    /**
     * Sentinel for no highlighted cell. It equals the -1 that findRegionAt returns on a miss, so a
     * miss while nothing is selected leaves the state unchanged.
     */
    int noSelection = -1;
    int selectedIndex = noSelection;

    // 圆形头像框
    Bitmap rectMask;
    /**
     * Camera-sized bitmaps for layout 2. circleMask holds the overlay colour inside the circle
     * only; rectMask holds it everywhere except that circle.
     */
    Bitmap circleMask;
    /**
     * Circle centre and radius in camera pixels, shared by the mask, the icon placement and
     * hitCircle.
     */
    float circleCenterX;
    float circleCenterY;
    float circleRadius;

    // 四边三角
    PointF center;
    Path topTriangle;
    Path leftTriangle;
    Path rightTriangle;
    Path bottomTriangle;
    /**
     * Corners and centre of the camera frame, kept for the point-in-triangle tests in hitTriangle.
     */
    PointF topLeft;
    PointF topRight;
    PointF bottomLeft;
    PointF bottomRight;

    public interface OnItemSelectListener {
        void onItemSelected(int index);
    }

    OnItemSelectListener listener;
    boolean touchEnabled = true;

    /**
     * Turning touch off also drops any highlight, so the view is redrawn without darkening.
     */
    public void setTouchAble(boolean able) {
        touchEnabled = able;
        if (!touchEnabled) {
            selectedIndex = noSelection;
            invalidate();
        }
    }

    public GridReEditCoverView(Context context) {
        super(context);
    }

    public GridReEditCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridReEditCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The rest of the view depends on this call. With a null template it only stores the listener
     * and returns, and onDraw then draws nothing.
     */
    public void setup(Context context, GridTemplate template, OnItemSelectListener listener,
                      int cameraWidth, int cameraHeight) {
        this.template = template;
        this.listener = listener;
        if (this.template == null) {
            return;
        }
        iconBitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_reedit);
        iconWidth = iconBitmap.getWidth();
        iconHeight = iconBitmap.getHeight();
        regions = this.template.getPages();
        layoutType = this.template.getLayoutType();
        overlayColor = ContextCompat.getColor(context, R.color.black_sixty_percent);
        transparentColor = ContextCompat.getColor(context, R.color.transparent);

        // fillPaint must exist before the mask builders below run, because they draw with it.
        fillPaint = new Paint();
        fillPaint.setColor(overlayColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        if (layoutType == 2) {
            initCircleMask(cameraWidth, cameraHeight);
        }

        if (layoutType == 3) {
            initTriangleMask(cameraWidth, cameraHeight);
        }
        invalidate();
    }

    void initCircleMask(int cameraWidth, int cameraHeight) {
        // The circle is derived from the second cell, using the x of its second point as a
        // fraction of the camera width.
        List<PointF> region = regions.get(1).getPoints();
        // Padding is half a percent of the camera width, for example 5 px for a width of 1000.
        int padding = Math.round(cameraWidth * 0.005f);
        Point picSize = GridSizeCalculator.calcSize(template, 0,
                CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext()));
        Point totalSize = GridSizeCalculator.calcSize(template, 1,
                CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext()));
        // The ratio of the two calculated sizes scales the camera width into the circle's
        // diameter, with int arithmetic. With totalSize.x 300, picSize.x 1000 and cameraWidth
        // 1000, the diameter is 300 and the radius is 150 - 5 = 145.
        int width = Math.round(totalSize.x * cameraWidth / picSize.x);
        circleRadius = width / 2 - padding;
        // The same margin applies on both axes, so the circle sits that far in from the right and
        // bottom edges. With x 0.95 the margin is about 55, and centerX is 1000 - 55 - 145 = 800.
        float bottom = (1 - region.get(1).x) * cameraWidth + padding;
        circleCenterX = cameraWidth - bottom - circleRadius;
        circleCenterY = cameraHeight - bottom - circleRadius;


        // create circle mask
        circleMask = Bitmap.createBitmap(cameraWidth, cameraHeight, Bitmap.Config.ARGB_4444);
        Canvas circleCanvas = new Canvas(circleMask);
        circleCanvas.drawCircle(circleCenterX, circleCenterY, circleRadius, fillPaint);

        Bitmap mask = circleMask;

        // create rect mask
        rectMask = Bitmap.createBitmap(cameraWidth, cameraHeight, Bitmap.Config.ARGB_4444);
        Canvas maskCanvas = new Canvas(rectMask);
        maskCanvas.drawRect(0, 0, cameraWidth, cameraHeight, fillPaint);

        // round mask
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // DST_OUT removes the overlay wherever circleMask is opaque, leaving a transparent hole
        // the size of the circle.
        maskCanvas.drawBitmap(mask, 0, 0, paint);
    }

    void initTriangleMask(int cameraWidth, int cameraHeight) {
        // These are integer halves, so an odd width of 1081 puts the centre at 540.
        float centerX = cameraWidth / 2;
        float centerY = cameraHeight / 2;

        topLeft = new PointF(0, 0);
        topRight = new PointF(cameraWidth, 0);
        bottomRight = new PointF(cameraWidth, cameraHeight);
        bottomLeft = new PointF(0, cameraHeight);
        center = new PointF(centerX, centerY);

        // Each path joins one edge of the frame to the centre, so the four triangles together tile
        // the whole frame.
        topTriangle = new Path();
        topTriangle.moveTo(0, 0);
        topTriangle.lineTo(cameraWidth, 0);
        topTriangle.lineTo(centerX, centerY);
        topTriangle.lineTo(0, 0);
        topTriangle.close();

        leftTriangle = new Path();
        leftTriangle.moveTo(0, 0);
        leftTriangle.lineTo(0, cameraHeight);
        leftTriangle.lineTo(centerX, centerY);
        leftTriangle.lineTo(0, 0);
        leftTriangle.close();

        bottomTriangle = new Path();
        bottomTriangle.moveTo(0, cameraHeight);
        bottomTriangle.lineTo(cameraWidth, cameraHeight);
        bottomTriangle.lineTo(centerX, centerY);
        bottomTriangle.lineTo(0, cameraHeight);
        bottomTriangle.close();

        rightTriangle = new Path();
        rightTriangle.moveTo(cameraWidth, 0);
        rightTriangle.lineTo(cameraWidth, cameraHeight);
        rightTriangle.lineTo(centerX, centerY);
        rightTriangle.lineTo(cameraWidth, 0);
        rightTriangle.close();
    }

    /**
     * Indices match hitTriangle: 0 is left, 1 top, 2 right and 3 bottom. Any other index falls
     * back to the top triangle.
     */
    Path getPath(int index) {
        switch (index) {
            case 0:
                return leftTriangle;
            case 1:
                return topTriangle;
            case 2:
                return rightTriangle;
            case 3:
                return bottomTriangle;
            default:
                return topTriangle;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setup has a template and a cell is highlighted.
        if (template == null || selectedIndex == noSelection) {
            return;
        }

        float iconLeft = 0;
        float iconRight = 0;
        switch (layoutType) {
            case 1:
                // Cell points are fractions of the view size, with index 0 the top-left corner and
                // index 2 the bottom-right corner.
                GridCell region = regions.get(selectedIndex);
                PointF topLeft = region.getPoints().get(0);
                PointF bottomRight = region.getPoints().get(2);
                // Shape 2 is drawn as a circle whose diameter is the cell's width.
                if (region.getShape() == 2) {
                    float centerX = ((bottomRight.x - topLeft.x) / 2 + topLeft.x)
                            * getWidth();
                    float centerY = ((bottomRight.x - topLeft.x) / 2 + topLeft.y)
                            * getWidth();
                    float radius = getWidth() * (bottomRight.x - topLeft.x) / 2;
                    canvas.drawCircle(centerX, centerY, radius, fillPaint);
                } else {
                    canvas.drawRect(topLeft.x * getWidth(), topLeft.y * getHeight(),
                            bottomRight.x * getWidth(), bottomRight.y * getHeight(), fillPaint);
                }
                // The icon is centred in the cell, and iconRight carries the icon's top edge. For
                // a cell from x 0.5 to 1.0 in a 1080-wide view and an 80 px icon, iconLeft is 540
                // + (540 - 80) / 2 = 770.
                iconLeft = topLeft.x * getWidth()
                        + ((bottomRight.x - topLeft.x) * getWidth() - iconBitmap.getWidth()) / 2;
                iconRight = topLeft.y * getHeight()
                        + ((bottomRight.y - topLeft.y) * getHeight() - iconBitmap.getHeight()) / 2;
                break;
            case 2:
                // Index 0 is the outer picture, darkened everywhere except the circle; index 1
                // darkens only the circle.
                if (selectedIndex == 0) {
                    // rect image
                    canvas.drawBitmap(rectMask, 0, 0, null);
                    // The icon's top-left corner goes a quarter of the way in on each axis.
                    iconLeft = getWidth() * 0.25f;
                    iconRight = getHeight() * 0.25f;
                } else if (selectedIndex == 1) {
                    // circle image
                    canvas.drawBitmap(circleMask, 0, 0, null);
                    iconLeft = circleCenterX - iconBitmap.getWidth() / 2;
                    iconRight = circleCenterY - iconBitmap.getHeight() / 2;
                }
                break;
            case 3:
                Path path = getPath(selectedIndex);
                canvas.drawPath(path, fillPaint);

                // Left and right icons are centred at a quarter and three quarters of the width.
                // Top and bottom icons are centred in the upper and lower halves.
                if (selectedIndex == 0) {
                    // left
                    iconLeft = getWidth() / 4 - iconWidth / 2;
                    iconRight = (getHeight() - iconHeight) / 2;
                } else if (selectedIndex == 1) {
                    // top
                    iconLeft = (getWidth() - iconWidth) / 2;
                    iconRight = (getHeight() / 2 - iconHeight) / 2;
                } else if (selectedIndex == 2) {
                    // right
                    iconLeft = getWidth() - getWidth() / 4 - iconWidth / 2;
                    iconRight = (getHeight() - iconHeight) / 2;
                } else if (selectedIndex == 3) {
                    // bottom
                    iconLeft = (getWidth() - iconWidth) / 2;
                    // This mirrors the top case. With height 1600 and an 80 px icon, the top icon
                    // starts at (800 - 80) / 2 = 360, and this one at 1600 - 360 - 80 = 1160,
                    // which is 360 from the bottom.
                    iconRight = getHeight() - (getHeight() / 2 - iconHeight) / 2 - iconHeight;
                }
                break;
        }
        canvas.drawBitmap(iconBitmap, iconLeft, iconRight, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed even when touch is off, so views beneath never receive them.
        if (touchEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    touchDownTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // Only an up within 4 dp of the down on both axes counts as a tap; drags
                    // change nothing.
                    if (isTapNear(touchDownX, touchDownY, event.getX(), event.getY())) {
                        int touchIndex = noSelection;
                        if (layoutType == 1) {
                            touchIndex = findRegionAt(event);
                        } else if (layoutType == 2) {
                            touchIndex = hitCircle(event);
                        } else if (layoutType == 3) {
                            touchIndex = hitTriangle(event);
                        }
                        // A miss in layout 1 gives -1. Layouts 2 and 3 always give a cell, because
                        // their hit tests fall back to index 0.
                        selectIndex(touchIndex);
                    }
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Confirming a cell takes two taps on it: the first highlights it, and the second notifies the
     * listener and clears the highlight. Tapping a different cell only clears the highlight.
     */
    void selectIndex(int index) {
        if (selectedIndex == noSelection) {
            // 选中状态
            selectedIndex = index;
            invalidate();
        } else if (selectedIndex != index) {
            // 点击非选中的区域，取消选中
            selectedIndex = noSelection;
            invalidate();
        } else {
            // 选中区域响应点击
            notifySelected(index);
            // 恢复状态
            selectedIndex = noSelection;
            invalidate();
        }
    }

    // 返回点击区域对应的索引，-1表示未找到
    int findRegionAt(MotionEvent event) {
        float x = event.getX() / getWidth();
        float y = event.getY() / getHeight();
        for (int i = 0; i < regions.size(); i++) {
            GridCell region = regions.get(i);
            final List<PointF> bounds = region.getPoints();
            // Only shapes 0 and 2 are hit-tested, in list order, so where cells overlap the
            // earlier one wins.
            if (region.getShape() == 0
                    || region.getShape() == 2) {
                if (isPointInRegion(x, y, bounds)) {
                    return i;
                }
            }
        }
        return -1;
    }

    int hitCircle(MotionEvent event) {
        // Comparing squared distance with the squared radius avoids a square root. The test is
        // strict: with centre 100,100 and radius 50, a tap at 130,140 gives 900 + 1600 = 2500,
        // which is not below 2500, so it returns 0.
        double distance = Math.pow(event.getX() - circleCenterX, 2) + Math.pow(event.getY() - circleCenterY, 2);
        if (distance < Math.pow(circleRadius, 2)) {
            return 1;
        } else {
            return 0;
        }
    }

    int hitTriangle(MotionEvent event) {
        PointF pt = new PointF(event.getX(), event.getY());
        // A point not strictly inside the top, right or bottom triangle, including one on a
        // diagonal, goes to the left triangle, index 0.
        if (isPointInTriangle(topLeft, topRight, center, pt)) {
            return 1;
        } else if (isPointInTriangle(topRight, bottomRight, center, pt)) {
            return 2;
        } else if (isPointInTriangle(bottomRight, bottomLeft, center, pt)) {
            return 3;
        } else {
            return 0;
        }
    }

    boolean isPointInRegion(float x, float y, List<PointF> bounds) {
        PointF topLeft = bounds.get(0);
        PointF bottomRight = bounds.get(2);
        // The bounds are inclusive, so a tap on an edge shared by two cells matches the earlier
        // cell in the list.
        return x >= topLeft.x && x <= bottomRight.x
                && y >= topLeft.y && y <= bottomRight.y;
    }

    // 如果点击有效返回true，否则false
    boolean isTapNear(float downX, float downY, float upX, float upY) {
        // 4 dp is converted to pixels on every call.
        return Math.abs(downX - upX) <= CommonUtils.dpToPx(4.0f)
                && Math.abs(downY - upY) <= CommonUtils.dpToPx(4.0f);
    }


    // 如果p点在triangular三个点围成的三角形内，返回true，否则false
    boolean isPointInTriangle(PointF a, PointF b, PointF c, PointF p) {
        // u and v are p's barycentric weights for corners a and b, and 1 - u - v is its weight for
        // c. All three must be positive for p to be strictly inside; a zero-area triangle makes
        // every comparison fail.
        float u = ((b.y - c.y) * (p.x - c.x) + (c.x - b.x) * (p.y - c.y))
                / ((b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y));
        float v = ((c.y - a.y) * (p.x - c.x) + (a.x - c.x) * (p.y - c.y))
                / ((b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y));
        return u > 0 && v > 0 && (1 - u - v) > 0;
    }

    void notifySelected(int index) {
        // With no listener, a confirming tap only clears the highlight.
        if (listener != null) {
            listener.onItemSelected(index);
        }
    }
}
