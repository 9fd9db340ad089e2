/*
 * Sticker view built on TouchImageView. It shows either a bitmap scaled to stickerSize or a
 * Picture, and lets the user drag it with one finger or scale and rotate it with two. Each gesture
 * rebuilds baseMatrix and copies it into displayMatrix for drawing. animateToEditing saves the
 * current scale, rotation and offset from an anchor at (maxWidth / 2, baseY), strips the scale and
 * rotation, and slides the sticker to the anchor. animateBack slides it back by that offset and
 * restores them, so the two calls pair up in that order. On finger lifts, touch handling notifies
 * touchListener and downMoveListener, keyed by listIndex.
 */
package com.lemon.faceu.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

public class ViewConstants extends TouchImageView {

    /**
     * Longest side, in pixels, that setBitmap scales a bitmap to.
     */
    public static final int stickerSize = CommonUtils.dpToPx(140.0f);
    public static final int bottomMargin = CommonUtils.dpToPx(380.0f);
    /**
     * Height of the decorating tool bar the sticker panel opens under.
     */
    public static final int barHeight = CommonUtils.dpToPx(40.0f);

    /**
     * Y of the sticker centre on first placement, and the vertical anchor that animateToEditing
     * slides the sticker to.
     */
    int baseY;

    TouchMoveListener touchMoveListener;
    DownMoveListener downMoveListener;

    /*
    Animation
    */
    float offsetX = 0;
    /**
     * Together with offsetX, the sticker centre's distance from the anchor (maxWidth / 2, baseY);
     * animateToEditing writes it and animateBack replays it.
     */
    float offsetY = 0;

    /*
    Self property 
     */
    int listIndex = -1;
    long emojiId;
    /**
     * Scale and rotation captured when editing starts. The animation listeners strip and then
     * reapply them, and the end of animateBack resets them to 1 and 0.
     */
    float savedScale = 1f;
    float savedRotation = 0f;
    boolean editing = false;

    /*
    Touch Condition
     */
    int pendingTouchAction = 0;

    // 0: bitmap content, 1: picture content
    int contentType;

    /**
     * Destination rectangle for drawPicture in the picture branch of onDraw, in displayMatrix
     * coordinates.
     */
    Rect pictureBounds;

    /*
    Listener
     */
    Animator.AnimatorListener animateInListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            touchEnabled = false;
            // Undoes the saved rotation and then the saved scale about the current centre, so the
            // sticker is upright at unit scale before the first slide frame. Touch stays off until
            // the animation ends.
            baseMatrix.postRotate(- savedRotation, getCentrePointX(), getCentrePointY());
            baseMatrix.postScale(1f / savedScale, 1f / savedScale, getCentrePointX(), getCentrePointY());
            displayMatrix.set(baseMatrix);
            invalidate();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            touchEnabled = true;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    Animator.AnimatorListener animateBackListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            touchEnabled = false;
            float cX = getCentrePointX();
            float cY = getCentrePointY();
            // Reapplies the saved rotation and scale about the current centre before the slide
            // back, so the sticker regains its pre-editing look as it moves.
            baseMatrix.postRotate(savedRotation, cX, cY);
            baseMatrix.postScale(savedScale, savedScale, cX, cY);
            displayMatrix.set(baseMatrix);
            invalidate();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            touchEnabled = true;
            // Resetting to identity leaves no stale transform for the next editing round.
            savedRotation = 0f;
            savedScale = 1f;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    public interface TouchMoveListener {
        void onTouchMove();
    }

    public interface DownMoveListener {
        void onDownMove(int listIndex);
    }

    public ViewConstants(Context context, boolean midPos, int bottomPadding, int layoutHeight) {
        super(context);
        limitHeight = layoutHeight;
        if (midPos) {
            baseY = limitHeight / 2;
        } else {
            // With midPos off, for example screen height 2000, bottomMargin 1140, stickerSize 420
            // and bottomPadding 60 give baseY = 2000 - 1140 - 210 - 60 = 590.
            baseY = CommonUtils.getScreenHeight() - bottomMargin - stickerSize / 2 - bottomPadding;
        }
        edgeRatio = 0.75f;
    }

    public void setTouchMoveLsn(TouchMoveListener listener) {
        touchMoveListener = listener;
    }

    public void setDownMoveLsn(DownMoveListener listener) {
        downMoveListener = listener;
    }

    public void setEmojiId(long id) {
        emojiId = id;
    }

    public String getEmojiId() {
        // The numeric id is returned as its decimal string.
        return String.valueOf(emojiId);
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public int getListIndex() {
        return listIndex;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // Scales the longest side to stickerSize and keeps the aspect ratio. With stickerSize 420,
        // a 400x200 bitmap becomes 420x210 and a 200x400 bitmap becomes 210x420.
        if (mBitmap.getWidth() >= mBitmap.getHeight()) {
            imageWidth = stickerSize;
            imageHeight = (int) ((float) stickerSize / mBitmap.getWidth() * mBitmap.getHeight());
        } else {
            imageHeight = stickerSize;
            imageWidth = (int) ((float) (stickerSize * mBitmap.getWidth()) / mBitmap.getHeight());
        }
        mBitmap = BitmapUtil.scaleBitmap(mBitmap, imageWidth, imageHeight);
        setLayerType(View.LAYER_TYPE_NONE, null);
        // Switching to bitmap content drops any picture and sets contentType to 0, so onDraw takes
        // the bitmap branch.
        picture = null;
        contentType = 0;
        invalidate();
    }

    public void setFirstLocation(Bitmap bitmap) {
        // Centres the sticker horizontally in maxWidth and vertically on baseY. With maxWidth
        // 1080, imageWidth 420, baseY 600 and imageHeight 210, the translate is (330, 495).
        float x = ((float) maxWidth - imageWidth) / 2;
        float y = baseY - imageHeight / 2;
        baseMatrix.setTranslate(x, y);
        displayMatrix.set(baseMatrix);
        invalidate();
    }

    public void setFirstLocation(Picture picture) {
        // Same placement as the bitmap overload; imageWidth and imageHeight must already be set.
        float x = ((float) maxWidth - imageWidth) / 2;
        float y = baseY - imageHeight / 2;
        baseMatrix.setTranslate(x, y);
        displayMatrix.set(baseMatrix);
        invalidate();
    }

    public void animateToEditing() {
        savedScale = getScale();
        savedRotation = getRotation();
        float startX = getCentrePointX();
        float startY = getCentrePointY();
        // With the centre at (500, 900), maxWidth 1080 and baseY 600, the offset is (-40, 300),
        // and halfway through the slide the target centre is (520, 750).
        offsetX = startX - maxWidth / 2.0f;
        offsetY = startY - baseY;
        float deltaX = - offsetX;
        float deltaY = - offsetY;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setTarget(this);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                // Each update moves by the gap between the interpolated point and the current
                // centre rather than by a per-frame step, so the slide ends exactly on the target
                // even when frames are skipped.
                float tx = startX + offset * deltaX - getCentrePointX();
                float ty = startY + offset * deltaY - getCentrePointY();
                translateBy(tx, ty);
            }
        });
        // The start listener runs before the first update, so scale and rotation are already
        // stripped when sliding begins.
        animator.addListener(animateInListener);
        animator.setDuration(300).start();
    }

    public void animateBack() {
        float startX = getCentrePointX();
        float startY = getCentrePointY();
        // Slides from the current centre by the saved offset, which brings the sticker back to
        // where editing began if it was not moved in between.
        float deltaX = offsetX;
        float deltaY = offsetY;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setTarget(this);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                float tx = startX + offset * deltaX - getCentrePointX();
                float ty = startY + offset * deltaY - getCentrePointY();
                translateBy(tx, ty);
            }
        });
        animator.addListener(animateBackListener);
        animator.setDuration(300).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (contentType == 0) {
            if (editing) {
                // In editing mode the editing_background colour fills the whole canvas behind the
                // sticker.
                canvas.drawColor(getResources().getColor(R.color.editing_background));
            }
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, displayMatrix, null);
            }
        } else if (contentType == 1) {
            if (editing) {
                canvas.drawColor(getResources().getColor(R.color.editing_background));
            }
            if (picture != null) {
                // setMatrix replaces the canvas matrix with displayMatrix; the save/restore pair
                // puts the original matrix back afterwards.
                canvas.setMatrix(displayMatrix);
                canvas.drawPicture(picture, pictureBounds);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While an enter or back animation runs, events are refused so gestures cannot fight the
        // slide.
        if (!touchEnabled) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mode = 1;
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            savedMatrix.set(displayMatrix);
            // pendingTouchAction records how this gesture relates to editing: 2 when it starts in
            // editing, 1 once a move ends editing, and 0 otherwise. ACTION_UP acts on it.
            if (editing) {
                pendingTouchAction = 2;
            } else {
                pendingTouchAction = 0;
            }
            // A down outside the sticker returns false and declines the rest of the gesture;
            // inside the sticker, the parent is told not to intercept, so it cannot take over the
            // drag.
            if (containsPoint(event.getX(), event.getY())) {
                //  true为禁止父空间拦截本控件的事件
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                //  本控件禁止拦截事件
                return false;
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            mode = 2;
            lastTouchX = event.getX(0);
            lastTouchY = event.getY(0);
            // Baselines for the pinch: finger spacing and angle at the moment the second finger
            // lands. Later moves scale and rotate relative to them.
            scaleFactor = getPinchDistance(event);
            rotationAngle = getRotationAngle(event);
            savedMatrix.set(displayMatrix);
            break;
        case MotionEvent.ACTION_MOVE:
            // When isOutOfBounds flags the move, the event is declined and the matrix is left as
            // it was.
            if (isOutOfBounds(lastTouchX, lastTouchY, event.getX(0), event.getY(0))) {
                return false;
            }
            // The first move during editing leaves editing, notifies touchMoveListener and marks
            // the gesture with 1.
            if (editing && touchMoveListener != null) {
                editing = false;
                touchMoveListener.onTouchMove();
                pendingTouchAction = 1;
            }
            if (mode == 2) {
                lastPoint.set(event.getX(0), event.getY(0));
                // The matrix is rebuilt from savedMatrix on each move, so the transform is
                // measured from the gesture start. If the fingers started 200 px apart and are now
                // 300 px apart, scale is 1.5. It is applied with the angle change around the first
                // finger's current position, after following that finger's movement.
                baseMatrix.set(savedMatrix);
                float angle = getRotationAngle(event) - rotationAngle;
                float scale = getPinchDistance(event) / scaleFactor;
                baseMatrix.postTranslate(event.getX(0) - lastTouchX, event.getY(0) - lastTouchY);
                baseMatrix.postScale(scale, scale, lastPoint.x, lastPoint.y);
                baseMatrix.postRotate(angle, lastPoint.x, lastPoint.y);
                displayMatrix.set(baseMatrix);
                invalidate();
            } else if (mode == 1){
                baseMatrix.set(savedMatrix);
                // Single-finger drag by the offset from the down point; isDragging mirrors the
                // result of isScaleOutOfRange.
                baseMatrix.postTranslate(event.getX() - lastTouchX, event.getY() - lastTouchY);
                if (isScaleOutOfRange()) {
                    isDragging = true;
                } else {
                    isDragging = false;
                }
                displayMatrix.set(baseMatrix);
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // onTouchClick fires on every lift, including a second finger's.
            if (touchListener != null) {
                touchListener.onTouchClick();
            }
            // A single-finger lift within 2dp of the down point, on the sticker, counts as a tap.
            // It calls onModeChanged only when the gesture had no editing link.
            if (mode == 1
                    && Math.abs(event.getX() - lastTouchX) < CommonUtils.dpToPx(2.0f)
                    && Math.abs(event.getY() - lastTouchY) < CommonUtils.dpToPx(2.0f)) {
                if (containsPoint(event.getX(), event.getY()) && touchListener != null) {
                    if (pendingTouchAction == 0) {
                        touchListener.onModeChanged(getListIndex());
                    }
                }
            }
            // A 2 that survived without a move means a tap during editing, so downMoveListener
            // receives -1. A 1 with a lift within 2dp undoes that small drag and reports
            // listIndex. downMoveListener is called without a null check, so it must be set
            // whenever editing can be on.
            if (pendingTouchAction != 0) {
                if (pendingTouchAction == 2) {
                    downMoveListener.onDownMove(-1);
                } else if (pendingTouchAction == 1){
                    if (Math.abs(event.getX() - lastTouchX) < CommonUtils.dpToPx(2.0f)
                            && Math.abs(event.getY() - lastTouchY) < CommonUtils.dpToPx(2.0f)) {
                        baseMatrix.postTranslate(-(event.getX() - lastTouchX), - (event.getY() - lastTouchY));
                        displayMatrix.set(baseMatrix);
                        invalidate();
                        downMoveListener.onDownMove(listIndex);
                    }
                }
                pendingTouchAction = 0;
            }
            // Mode drops to 0 even on POINTER_UP, so moves from the remaining finger change
            // nothing until the next down.
            mode = 0;
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public float getRotation() {
        // Maps the top edge (0,0)-(imageWidth,0) through baseMatrix and returns its angle in [0,
        // 360). Adding 180 to the atan2 of the reversed vector gives the forward direction, so
        // identity yields (180 + 180) % 360 = 0 and a 90 degree turn yields -90 + 180 = 90.
        float[] values = new float[9];
        baseMatrix.getValues(values);
        float x1 = values[0] * 0f + values[1] * 0 + values[2];
        float y1 = values[3] * 0f + values[4] * 0f + values[5];
        float x2 = values[0] * imageWidth + values[1] * 0 + values[2];
        float y2 = values[3] * imageWidth + values[4] * 0f + values[5];
        float dy = y1 - y2;
        float dx = x1 - x2;
        return ((float) Math.toDegrees(Math.atan2(dy, dx)) + 180f) % 360f;
    }

    public float getScale() {
        // Length of the mapped top edge divided by imageWidth: an edge mapped to 840 px with
        // imageWidth 420 gives 2. imageWidth must be non-zero, so call this after setBitmap.
        float[] values = new float[9];
        baseMatrix.getValues(values);
        float x1 = values[0] * 0f + values[1] * 0 + values[2];
        float y1 = values[3] * 0f + values[4] * 0f + values[5];
        float x2 = values[0] * imageWidth + values[1] * 0 + values[2];
        float y2 = values[3] * imageWidth + values[4] * 0f + values[5];
        return (float) Math.sqrt((y1 - y2) * (y1 - y2) + (x1 - x2) * (x1 - x2)) / imageWidth;
    }
}
