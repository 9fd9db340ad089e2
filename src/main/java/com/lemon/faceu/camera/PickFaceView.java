/*
 * Draws a horizontal row of face bitmaps as circles and lets the user drag, tap or long-press to
 * pick one. The item at currentPos is drawn largest, and its neighbours shrink by a bell-shaped
 * size function of their distance from centerX. onDraw places up to three items on each side of
 * index, and when a neighbour comes out larger than the centered item it rebinds index and
 * currentPos to it, so dragging changes the selection while drawing. Three main-looper
 * CountdownTimers animate a snap back to centerX, a fling toward a tapped item and the growth of
 * the center circle during a long press. gestureListener and chooseFaceListener are called without
 * null checks, so both must be set before touches arrive.
 */
package com.lemon.faceu.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class PickFaceView extends View implements View.OnTouchListener {

    /**
     * One decoded bitmap per resource id, in display order; index is the position of the centered
     * item in this list.
     */
    List<Bitmap> bitmaps = new ArrayList<>();
    public int index;
    float faceSize;
    float centerX;
    float minGap;
    Paint circlePaint;
    Paint bitmapPaint;
    /**
     * X of the centered item: drags shift it, and the snap and fling timers bring it back to
     * centerX.
     */
    float currentPos;
    IndexCounter indexCounter = new IndexCounter();
    boolean touchEnabled = true;
    boolean showOthers = true;

    /**
     * Extra radius added only to the center circle during a long press, from 0 up to growLimit.
     */
    float growProgress;
    float growStep;

    boolean hasMoved = false;

    boolean videoAble = true;

    /**
     * Clamps the walk to [0, bitmaps.size()]; the upper bound is the size itself, and drawItem
     * skips any index outside the list.
     */
    private class IndexCounter {
        int value;

        public void setValue(int val) {
            value = val;
        }

        public int decrement() {
            value--;
            if (value < 0) {
                value = 0;
            }
            return value;
        }

        public int increment() {
            value++;
            if (value > bitmaps.size()) {
                value = bitmaps.size();
            }
            return value;
        }

        public int getValue() {
            return value;
        }
    }

    Bitmap currentBitmap;
    float imageHalfSize;

    CountdownTimer scrollTimer;
    CountdownTimer flingTimer;
    CountdownTimer growTimer;

    float downX;
    float downY;
    long downTime;

    CountdownTimer.TimerListener snapAnimTask = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Linear move from animStartPos to centerX over 200 ms, e.g. start 300, center 540,
            // 100 ms elapsed gives 420; it stops once currentPos reaches or passes centerX in the
            // direction of travel, then reports index.
            currentPos = animStartPos + (centerX - animStartPos) * (System.currentTimeMillis() - animStartTime) / 200;
            if ((animStartPos <= centerX && currentPos >= centerX) || (animStartPos > centerX && currentPos < centerX)) {
                scrollTimer.stop();
                animating = false;
                currentPos = centerX;
                chooseFaceListener.onFaceChosen(index);
            }
            invalidate();
        }
    };

    CountdownTimer.TimerListener flingAnimTask = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Each tick moves 1/15 of flingDistance; the stop test requires both that onDraw has
            // already rebound index to targetIndex and that currentPos is within one step plus 1
            // px of centerX.
            float delta = flingDistance / 15;
            currentPos -= delta;
            if (index == targetIndex && currentPos < centerX + Math.abs(delta) + 1 && currentPos > centerX - Math.abs(delta) - 1) {
                flingTimer.stop();
                currentPos = centerX;
                chooseFaceListener.onFaceChosen(index);
            }
            invalidate();
        }
    };

    CountdownTimer.TimerListener growAnimTask = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // With growStep at growLimit / 50, it takes 50 ticks to reach full growth, which is
            // then held until reset clears growProgress.
            growProgress += growStep;
            if (growProgress >= growLimit) {
                growProgress = growLimit;
                invalidate();
                growTimer.stop();
            } else {
                invalidate();
            }
        }
    };

    float density;

    /**
     * Horizontal distance that separates a drag from a tap or long press.
     */
    static final int touchSlop = CommonUtils.dpToPx(4);
    static final float growLimit = CommonUtils.dpToPx(3);

    Rect srcRect;
    Rect dstRect;
    Handler handler;

    public PickFaceView(Context context) {
        this(context, null);
    }

    public PickFaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setChooseFaceLsn(ChooseFaceListener lsn) {
        this.chooseFaceListener = lsn;
    }

    public PickFaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;

        scrollTimer = new CountdownTimer(Looper.getMainLooper(), snapAnimTask);
        flingTimer = new CountdownTimer(Looper.getMainLooper(), flingAnimTask);
        growTimer = new CountdownTimer(Looper.getMainLooper(), growAnimTask);

        // The layout assumes the view spans the full screen width, which onMeasure enforces.
        centerX = CommonUtils.getScreenWidth() / 2;
        faceSize = CommonUtils.dpToPx(32);
        minGap = CommonUtils.dpToPx(26);
        growProgress = 0;
        growStep = growLimit / 100 * 2;
        currentPos = centerX;
        index = 0;

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAlpha(100);
        circlePaint.setColor(0xffffffff);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        srcRect = new Rect();
        dstRect = new Rect();

        handler = new Handler(Looper.getMainLooper());

        setOnTouchListener(this);
    }

    /**
     * Replaces every bitmap; index and currentPos are left unchanged, so callers should keep index
     * within the new list.
     */
    public void setResIdList(int[] resId) {
        bitmaps.clear();
        for (int i = 0; i < resId.length; ++i) {
            bitmaps.add(NBSBitmapFactoryInstrumentation.decodeResource(getResources(), resId[i]));
        }
    }

    public void setShowOthers(boolean show) {
        showOthers = show;
        invalidate();
    }

    public void setVideoAble(boolean able) {
        videoAble = able;
    }

    public void setGesActionLsn(GestureActionListener lsn) {
        gestureListener = lsn;
    }

    public void setFaceMoveLsn(FaceMoveListener lsn) {
        faceMoveListener = lsn;
    }

    /**
     * Draws a circle of radius size at x, vertically centered, then fits the bitmap into a square
     * of half side 0.7727 × size; e.g. size 32 dp gives a half side of about 24.7 dp. A null
     * bitmap gets only the circle.
     */
    void drawItem(Canvas canvas, int index, float x, float size) {
        if (index < 0 || index >= bitmaps.size()) {
            return;
        }
        currentBitmap = bitmaps.get(index);
        canvas.drawCircle(x, getHeight() / 2.0f, size, circlePaint);
        if (currentBitmap == null) {
            return;
        }
        srcRect = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
        // scale is size / faceSize, so faceSize × scale is just size.
        scale = size / faceSize;
        imageHalfSize = 0.77272727272f * faceSize * scale;
        dstRect = new Rect((int)(x - imageHalfSize), (int)(getHeight() / 2 - imageHalfSize), (int)(x + imageHalfSize), (int)(getHeight() / 2 + imageHalfSize));
        canvas.drawBitmap(currentBitmap, srcRect, dstRect, bitmapPaint);
    }

    float scale;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float startPos = currentPos;
        float pos = startPos;
        float size;

        int lastIndex = index;
        indexCounter.setValue(lastIndex);
        // The center item uses the size at currentPos, plus the long-press growth.
        float centerSize = getSizeAt(pos) + growProgress;
        drawItem(canvas, indexCounter.getValue(), pos, centerSize);

        size = getSizeAt(pos);
        indexCounter.setValue(lastIndex);
        // At most three neighbours per side, and fewer near the ends of the list.
        int leftCount = lastIndex > 3 ? 3 : lastIndex;
        for (int i = 0; i < leftCount; ++i) {
            indexCounter.decrement();
            if (i == 0) {
                float prevPos = pos;
                // The first neighbour starts 1.5 center sizes away; findLeftIndex then moves it to
                // where its own circle just reaches that point, and that gap becomes its size. If
                // the gap is under minGap − 3, fixed spacing is used instead.
                pos = pos - size - size * 0.5f;
                float originalPos = pos;
                pos = findLeftIndex(pos);
                size = originalPos - pos;
                if (size < minGap - 3) {
                    size = minGap;
                    pos = prevPos - size - size * 0.5f - minGap;
                }
            } else {
                // Later neighbours step by 1.5 × the previous size plus minGap and always use
                // minGap as their size.
                pos = pos - size - size * 0.5f - minGap;
                size = minGap;
            }
            // an item larger than the centered one becomes the new center
            if (size > centerSize + 1) {
                // This takes effect on the next frame; the rest of this frame still counts from
                // lastIndex.
                currentPos = pos;
                index = indexCounter.getValue();
            }
            if (showOthers) {
                drawItem(canvas, indexCounter.getValue(), pos, size);
            }
        }

        size = getSizeAt(startPos);
        pos = startPos;
        indexCounter.setValue(lastIndex);
        // min(3, number of items to the right of lastIndex).
        int rightCount = bitmaps.size() - lastIndex - 1 > 3 ? 3 : bitmaps.size() - lastIndex - 1;
        for (int i = 0; i < rightCount; ++i) {
            indexCounter.increment();
            if (i == 0) {
                float prevPos = pos;
                pos = pos + size + size * 0.5f;
                float originalPos = pos;
                pos = findRightIndex(pos, CommonUtils.getScreenWidth());
                size = pos - originalPos;
                if (size < minGap - 3) {
                    size = minGap;
                    pos = prevPos + size + size * 0.5f + minGap;
                }
            } else {
                pos = pos + size + size * 0.5f + minGap;
                size = minGap;
            }
            if (size > centerSize + 1) {
                currentPos = pos;
                index = indexCounter.getValue();
            }
            if (showOthers) {
                drawItem(canvas, indexCounter.getValue(), pos, size);
            }
        }
    }

    /**
     * Binary search over integer x in [−pos, pos] for the point where a circle centered at x with
     * radius getSizeAt(x) just reaches pos. The right bound keeps size > distance and the left
     * bound keeps size ≤ distance, and the bound with the smaller mismatch is returned.
     */
    int findLeftIndex(float pos) {
        int left = (int)-pos;
        int right = (int)pos;
        while (right - left > 1) {
            int mid = (left + right) / 2;
            if (getSizeAt(mid) > (pos - mid)) {
                right = mid;
            } else {
                left = mid;
            }
        }

        float dl = Math.abs(pos - left - getSizeAt(left));
        float dr = Math.abs(pos - right - getSizeAt(right));
        if (dl > dr) {
            return right;
        } else {
            return left;
        }
    }

    /**
     * Mirror of findLeftIndex over [pos, screenWidth]: the right bound keeps size < distance. Both
     * final mismatches are measured from the last probed midpoint.
     */
    int findRightIndex(float pos, float screenWidth) {
        int left = (int)pos;
        int right = (int)screenWidth;
        int mid = right;
        while (right - left > 1) {
            mid = (left + right) / 2;
            if (getSizeAt(mid) < (mid - pos)) {
                right = mid;
            } else {
                left = mid;
            }
        }

        float dl = Math.abs(mid - pos - getSizeAt(left));
        float dr = Math.abs(mid - pos - getSizeAt(right));
        if (dl > dr) {
            return right;
        } else {
            return left;
        }
    }

    // Gaussian falloff of the item size by distance from the center, never below minGap
    float getSizeAt(float pos) {
        // At pos = centerX the result is faceSize. The 26/32 ratio is reached when ((pos −
        // centerX)/centerX)² ≈ 0.086, i.e. at about 29% of the half-width, and beyond that minGap
        // is returned.
        float result = (float)(faceSize * Math.pow(2.71828, (-4.830918f * (pos - centerX) * (pos - centerX) / centerX / centerX / 2)));
        if (result <= minGap) {
            return minGap;
        }
        return result;
    }

    /**
     * Receives index when a snap or fling settles on centerX.
     */
    public interface ChooseFaceListener {
        void onFaceChosen(int index);
    }

    ChooseFaceListener chooseFaceListener;

    /**
     * Set when a snap starts on release and cleared when it lands; taps are ignored while it is
     * true.
     */
    boolean animating;
    float animStartPos;
    long animStartTime;

    /**
     * onPress fires on every down and onRelease on every up. onLongPress fires after a 200 ms
     * hold, and onQuickRelease on an up after a long press within 10 s. onItemClick fires on a tap
     * on the centered item.
     */
    public interface GestureActionListener {
        void onPress();
        void onRelease();
        void onQuickRelease();
        void onLongPress();
        void onItemClick();
    }

    GestureActionListener gestureListener;

    public interface FaceMoveListener {
    }

    /**
     * 1 after down, 3 once the long press fires, 4 after a quick release; moves are ignored in
     * state 3.
     */
    int touchState;
    FaceMoveListener faceMoveListener;

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (!touchEnabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                gestureListener.onPress();

                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();
                // Stopping the timers freezes any snap or fling where it is, so the drag continues
                // from the drawn position.
                scrollTimer.stop();
                flingTimer.stop();
                touchState = 1;
                hasMoved = false;

                // The long press fires after 200 ms unless a move past touchSlop or an up/cancel
                // removes it first.
                handler.postDelayed(longPressTask, 200);
                break;

            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    handler.removeCallbacks(longPressTask);
                    hasMoved = true;
                }
                // downX is re-anchored at each applied step, so the row follows the finger in
                // jumps of just over touchSlop.
                if (touchState != 3 && Math.abs(event.getX() - downX) > touchSlop) {
                    currentPos += event.getX() - downX;
                    downX = event.getX();
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressTask);
                gestureListener.onRelease();

                if (touchState == 1) { //点击状态
                    // A tap must stay within 2 dp on both axes, and it only counts while
                    // neighbours are shown.
                    if (Math.abs(event.getX() - downX) < CommonUtils.dpToPx(2) && Math.abs(event.getY() - downY) < CommonUtils.dpToPx(2) && showOthers) {
                        //点击某个比脸
                        int offset = getIndexOffset(downX);
                        // getIndexOffset maps the tap x to an offset between −3 and 3.
                        targetIndex = index + offset;
                        if (targetIndex < bitmaps.size() && targetIndex >= 0 && targetIndex != index && !hasMoved && !animating) {
                            // The distance comes from the fixed-spacing position in getItemCenter,
                            // not the drawn one; the fling then runs until onDraw has rebound
                            // index to targetIndex.
                            flingDistance = getItemCenter(offset) - centerX;
                            if (Math.abs(flingDistance) > 0) {
                                flingTimer.start(0, 5);
                            }
                        }

                        if (targetIndex < bitmaps.size() && targetIndex >= 0 && targetIndex == index && !hasMoved && !animating) {
                            gestureListener.onItemClick();
                            currentPos = centerX;
                            invalidate();
                        }
                    }
                    // A snap is started on every release in state 1, including right after a fling
                    // has been started.
                    animStartPos = currentPos;
                    animStartTime = System.currentTimeMillis();
                    scrollTimer.start(0, 16);
                    animating = true;
                } else if (touchState == 3 && System.currentTimeMillis() - downTime <= 10000) {
                    gestureListener.onQuickRelease();
                    reset();
                    touchState = 4;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressTask);
                break;
        }
        return true;
    }

    Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // Acts only if the press is still undisturbed and video is allowed; it recenters the
            // row and starts the grow animation.
            if (touchState == 1 && !hasMoved && videoAble) {
                currentPos = centerX;
                invalidate();
                gestureListener.onLongPress();
                growTimer.start(0, 10);
                touchState = 3;
            }
        }
    };

    float flingDistance;
    int targetIndex;

    /**
     * Stops all three timers, recenters the row and clears the growth; index is kept.
     */
    public void reset() {
        scrollTimer.stop();
        flingTimer.stop();
        growTimer.stop();
        currentPos = centerX;
        growProgress = 0;
        invalidate();
    }

    public int getIndex() {
        return index;
    }

    /**
     * With faceSize 32 dp and minGap 26 dp, the bands are 1.5 × faceSize + 65 dp × seg: 48–113 dp
     * gives ±1, 113–178 gives ±2 and 178–243 gives ±3. Distances under 48 dp or over 243 dp give
     * 0.
     */
    private int getIndexOffset(float x) {
        x = x - currentPos;
        float dist = Math.abs(x);
        if (dist < faceSize) {
            return 0;
        }
        for (int seg = 0; seg < 3; ++seg) {
            if (dist > faceSize + faceSize * 0.5f + minGap * 2 * seg + minGap * 0.5f * seg) {
                if (dist < faceSize + faceSize * 0.5f + minGap * 2 * (seg + 1) + minGap * 0.5f * (seg + 1)) {
                    return x > 0 ? seg + 1 : -seg - 1;
                }
            }
        }
        return 0;
    }

    private float getItemCenter(int offset) {
        if (offset == 0) {
            return centerX;
        }
        // 1.5 × faceSize + minGap + 2.5 × minGap × (|offset| − 1): with default sizes, offsets 1,
        // 2 and 3 land 74, 139 and 204 dp from the center.
        float absSum = faceSize + 0.5f * faceSize + minGap + 2 * minGap * (Math.abs(offset) - 1) + minGap * 0.5f * (Math.abs(offset) - 1);
        if (offset > 0) {
            return absSum + centerX;
        } else if (offset < 0){
            return centerX - absSum;
        } else {
            return 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are ignored: the width is the screen width, and the height is twice (32 dp +
        // growLimit) so the fully grown center circle fits.
        setMeasuredDimension(CommonUtils.getScreenWidth(), (CommonUtils.dpToPx(32) + (int)growLimit) * 2);
    }
}
