/*
 * A TouchImageView variant that places its bitmap at preset positions (centered, at a start
 * location, or at a given height) by rewriting baseMatrix and copying it into displayMatrix. It
 * also handles one-finger drags and two-finger scale and rotate. Each move rebuilds baseMatrix
 * from savedMatrix, which was captured when the gesture or pinch began, so movement is measured
 * from that point rather than accumulated.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;

public class TextTouchView extends TouchImageView {

    /**
     * Old position minus new position of the bitmap's top-left corner, as computed by
     * setStartLocation and read back through the getters.
     */
    float distanceX = 0f;
    float distanceY = 0f;

    public TextTouchView(final Context context) {
        super(context);
        init();
    }

    public TextTouchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextTouchView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        edgeRatio = 0.6f;
    }

    public float getDistanceX() {
        return distanceX;
    }

    public float getDistanceY() {
        return distanceY;
    }

    public void setUpLayoutHeight(int height) {
        limitHeight = height;
    }

    /**
     * Centers the bitmap horizontally on the screen width and places its vertical middle at a
     * fraction of limitHeight: 0.75 when limitHeight equals limitWidth, else 0.618. For example,
     * limitHeight 1000 (not square) with a bitmap 200 high gives a top of 618 - 100 = 518. Without
     * a bitmap it uses x = 16dp and a top of limitHeight times the fraction.
     */
    public void centerBitmap() {
        float maxTotalHeight = limitHeight == limitWidth ? 0.75f : 0.618f;
        int centerX = CommonUtils.dpToPx(16);
        int centerY = 0;

        if (mBitmap != null) {
            centerX = (CommonUtils.getScreenWidth() - mBitmap.getWidth()) / 2;
            centerY = mBitmap.getHeight();
        }

        int newY = (int) (limitHeight * maxTotalHeight - centerY / 2);

        // The display matrix is replaced, and baseMatrix is reset to a pure translation, so any
        // earlier scale or rotation is dropped.
        displayMatrix = new Matrix();
        baseMatrix.setTranslate(centerX, newY);
        displayMatrix.set(baseMatrix);
        invalidate();
    }

    public void setStartLocation(int cancelHeight) {
        float newBitmapLeft = CommonUtils.dpToPx(16);
        // The target top is measured up from the screen bottom by subtracting an int read from
        // account settings under key 3 (default 0), the bitmap height and cancelHeight.
        float newBitmapTop = CommonUtils.getScreenHeight() - AppContext.getInstance().getAccount().getSettings().getInt(
                3, 0) - getBitmapHeight() - cancelHeight;
        float[] values = new float[9];
        baseMatrix.getValues(values);

        // Mapping the origin through the matrix leaves only the translation terms, values[2] and
        // values[5], so these give the bitmap's current top-left position.
        float tempLeft = values[0] * 0f + values[1] * 0f + values[2];
        float tempTop = values[3] * 0f + values[4] * 0f + values[5];

        // For example, a current left of 200 and a target of 48 give distanceX 152, and the
        // post-translate below moves by -152 while keeping any scale and rotation.
        distanceX = tempLeft - newBitmapLeft;
        distanceY = tempTop - newBitmapTop;

        baseMatrix.postTranslate(newBitmapLeft - tempLeft, newBitmapTop - tempTop);
        displayMatrix.set(baseMatrix);
        invalidate();
    }

    public void setLocation(float y) {
        // Centers horizontally within maxWidth and replaces any scale or rotation with a pure
        // translation; mBitmap must already be set.
        float x = Math.abs(maxWidth - mBitmap.getWidth()) / 2f;
        baseMatrix.setTranslate(x, y);
        displayMatrix.set(baseMatrix);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }

        // mode is 1 while one finger drags, 2 once a second finger lands, and 0 after any finger
        // lifts.
        switch (event.getAction() & (MotionEvent.ACTION_MASK)) {

            case MotionEvent.ACTION_DOWN:
                mode = 1;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                savedMatrix.set(displayMatrix);

                // A touch outside the bitmap returns false on DOWN, so the rest of that gesture is
                // not delivered to this view.
                if (containsPoint(event.getX(), event.getY())) {
                    getParent().requestDisallowInterceptTouchEvent(true);   // disallow parent touch, 禁止在上层view下发，即释放上层view
                } else {
                    return false;
                }
                break;

            // onTouchClick fires on every lift. onModeChanged(0) fires only for a tap: a
            // single-finger gesture that moved less than 2dp on both axes and ended inside the
            // bitmap.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (null != touchListener) {
                    touchListener.onTouchClick();
                }

                if (1 == mode && Math.abs(event.getX() - lastTouchX) < CommonUtils.dpToPx(2) && Math.abs(event.getY() - lastTouchY) < CommonUtils.dpToPx(2)) {
                    if (containsPoint(event.getX(), event.getY()) && null != touchListener) {
                        touchListener.onModeChanged(0);
                    }
                }
                // This is also reached when the first of two fingers lifts, so the remaining
                // finger stops moving the bitmap until a new DOWN.
                mode = 0;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mode = 2;
                lastTouchX = event.getX(0);
                lastTouchY = event.getY(0);
                // The initial finger spacing and angle are stored, and each move compares against
                // them.
                scaleFactor = getPinchDistance(event);
                rotationAngle = getRotationAngle(event);
                savedMatrix.set(displayMatrix);
                break;

            case MotionEvent.ACTION_MOVE:
                if (isOutOfBounds(lastTouchX, lastTouchY, event.getX(0), event.getY(0))) {
                    return false;
                }

                // Scale is the current spacing over the initial one, so 100px growing to 150px
                // gives 1.5; rotation is the change in angle. Both pivot on the first finger,
                // after translating by that finger's movement.
                if (mode == 2) {
                    lastPoint.set(event.getX(0), event.getY(0));
                    baseMatrix.set(savedMatrix);

                    float rotationDelta = getRotationAngle(event) - rotationAngle;
                    float scaleFactorDelta = getPinchDistance(event) / scaleFactor;

                    baseMatrix.postTranslate(event.getX(0) - lastTouchX, event.getY(0) - lastTouchY);
                    baseMatrix.postScale(scaleFactorDelta, scaleFactorDelta, lastPoint.x, lastPoint.y);
                    baseMatrix.postRotate(rotationDelta, lastPoint.x, lastPoint.y);
                    displayMatrix.set(baseMatrix);
                    invalidate();
                } else if (mode == 1) {
                    // A drag only translates, so the scale and rotation held in savedMatrix are
                    // kept.
                    baseMatrix.set(savedMatrix);

                    baseMatrix.postTranslate(event.getX() - lastTouchX, event.getY() - lastTouchY);
                    isDragging = isScaleOutOfRange();
                    displayMatrix.set(baseMatrix);
                    invalidate();
                }
                break;

            default:
                break;
        }
        return true;
    }
}
