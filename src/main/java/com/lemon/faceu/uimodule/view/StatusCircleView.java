/*
 * Draws a round status button that animates through four states: start, an optional spinning
 * processing state, then success or error. finish() and startProcessing() store the outcome and
 * whether to spin, then run the start animation. One listener on all three animators uses
 * getNextStatus() to chain start → processing → end, or start → end. stopProcessing() ends the
 * endless spin, straight away on success or after 500 ms on failure. The update listener writes
 * the shared fields innerOffset, imageAlpha, rotateAngle and the fill paint, and onDraw() reads
 * them back to draw each frame.
 */
package com.lemon.faceu.uimodule.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.R2;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 状态圆圈控件
 */

@NBSInstrumented
public class StatusCircleView extends View {

    private int normalColor;
    private int errorColor;
    /**
     * Colour used for the circle fill; it switches between normalColor and errorColor as the
     * outcome becomes known.
     */
    private int currentColor;
    private Paint fillPaint = null;
    private Paint strokePaint = null;
    private boolean succeeded;  // true - 成功， false -失败
    private boolean running = false;  // 动画是否正在运行中
    /**
     * Read by getNextStatus() when the start animation ends: true sends the view into the spinning
     * processing state, false goes straight to the end state.
     */
    private boolean needsProcessing;

    /**
     * -1 means "not measured yet"; onDraw() fills both from the width on its first call, and the
     * animators fall back to width/2 until then.
     */
    private float centerX = -1;
    private float radius = -1;

    private Bitmap startBitmap = null;
    private Bitmap errorBitmap = null;
    private Bitmap successBitmap = null;
    private Bitmap processingBitmap = null;

    /**
     * Animation lengths in milliseconds, read from attributes with defaults 200 (start), 100 (end)
     * and 500 (one full spin).
     */
    private int startDuration;
    private int endDuration;
    private int processDuration;

    private StatusCircleListener statusListener;
    private Status status = Status.start;

    // 控制中间图片相对圆边缘的内缩宽度
    private int innerOffset = 0;

    /**
     * Lowest fill alpha as a fraction of 1 (default 0.5); it sets where the start animation stops
     * and where the end animation begins.
     */
    private float minBackgroundAlpha;

    private boolean clickable = true;
    private OnClickListener clickListener;
    /**
     * Fill alpha (0–255) used while spinning; it is set by the start animation or by a retry after
     * an error.
     */
    private int imageAlpha = 0;

    public interface StatusCircleListener {
        void end(boolean succeeded);
    }

    private enum  Status {
        start,
        processing,
        endErr,
        endSus
    }

    public StatusCircleView(Context context) {
        this(context, null);
    }

    public StatusCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * If reading any attribute throws, the exception is only logged, and every field not yet read
     * keeps its Java default (0 or null) for initView().
     */
    public StatusCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R2.Styleable.StatusCircleView, defStyleAttr, 0);

        try {
            Drawable startDrawable = a.getDrawable(R2.Styleable.StatusCircleView_imageStartResource);
            if (startDrawable != null) {
                startBitmap = CommonUtils.drawableToBitmap(startDrawable);
            }

            Drawable processingDrawable = a.getDrawable(R2.Styleable.StatusCircleView_imageProccessingResource);
            if (processingDrawable != null) {
                processingBitmap = CommonUtils.drawableToBitmap(processingDrawable);
            }

            Drawable errDrawable = a.getDrawable(R2.Styleable.StatusCircleView_imageEndErrorResource);
            if (errDrawable != null) {
                errorBitmap = CommonUtils.drawableToBitmap(errDrawable);
            }

            Drawable succDrawable = a.getDrawable(R2.Styleable.StatusCircleView_imageEndSuccessResource);
            if (succDrawable != null) {
                successBitmap = CommonUtils.drawableToBitmap(succDrawable);
            }

            normalColor = a.getColor(R2.Styleable.StatusCircleView_normalBackgroundColor, getResources().getColor(R2.ColorResources.app_color));
            errorColor = a.getColor(R2.Styleable.StatusCircleView_errorBackgroundColor, getResources().getColor(R2.ColorResources.app_loading_error));

            startDuration = a.getInt(R2.Styleable.StatusCircleView_startDuration, 200);
            endDuration = a.getInt(R2.Styleable.StatusCircleView_endDuration, 100);
            processDuration = a.getInt(R2.Styleable.StatusCircleView_processDuration, 500);

            minBackgroundAlpha = a.getFloat(R2.Styleable.StatusCircleView_minBackgroundAlpha, 0.5f);

        } catch (Exception e) {
            Logger.logException("StatusCircleView", e);
        } finally {
            a.recycle();
        }
        // Must run after the attributes are read, because the animators take their durations and
        // ranges from them; the listener fields are already set by their initializers at this
        // point.
        initView();
    }

    private void initView() {
        currentColor = normalColor;
        fillPaint = new Paint();
        strokePaint = new Paint();

        fillPaint.setColor(currentColor);
        strokePaint.setColor(currentColor);

        imageBounds = new RectF(0,0,0,0);

        // Ends at 1 - minBackgroundAlpha; with the default 0.5 the last frame gives alpha 127 and
        // shrinks the image by half the radius.
        startAnimator = ValueAnimator.ofFloat(1-minBackgroundAlpha);
        startAnimator.setDuration(startDuration);
        startAnimator.addUpdateListener(updateListener);
        startAnimator.addListener(animatorListener);

        // Runs from minBackgroundAlpha to 1, bringing the fill to full opacity and the image back
        // to full size.
        endAnimator = ValueAnimator.ofFloat(minBackgroundAlpha,1);
        endAnimator.setDuration(endDuration);
        endAnimator.addUpdateListener(updateListener);
        endAnimator.addListener(animatorListener);

        // Runs 0→1 linearly and repeats forever, so it only ends through cancel() in
        // stopProcessing(); that cancel is what makes the listener move on to the end state.
        processingAnimator = ValueAnimator.ofFloat(1);
        processingAnimator.setDuration(processDuration);
        processingAnimator.setInterpolator(new LinearInterpolator());
        processingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        processingAnimator.addUpdateListener(updateListener);
        processingAnimator.addListener(animatorListener);
    }

    public void finish(boolean succeeded) {
        startAnimation(succeeded, false);
    }

    public void startProcessing() {
        startAnimation(true, true);
    }

    /**
     * Ignored while a sequence is running. From the error state it skips the start animation: it
     * either spins again or replays the end animation. From any other state it begins at
     * Status.start.
     */
    private void startAnimation(boolean succeeded, boolean needsProceess) {
        if (running) {
            return;
        }

        this.succeeded = succeeded;
        this.needsProcessing = needsProceess;

        // Retry after a failure: for processing, the fill goes back to normal colour with alpha
        // 255 × minBackgroundAlpha (127 by default) and the spin starts at once.
        if ( status == Status.endErr ) {
            if (needsProceess) {
                currentColor = normalColor;
                imageAlpha = (int) (255 * minBackgroundAlpha);
                status = Status.processing;

                if (processingAnimator != null) {
                    processingAnimator.start();
                }

            } else {
                // A failed retry without processing stays in endErr and only replays the end
                // animation in the error colour.
                if (succeeded) {
                    currentColor = normalColor;
                    status = Status.endSus;
                }

                if (endAnimator != null) {
                    endAnimator.start();
                }
            }
            return;
        }

        if (startAnimator != null) {
            running = true;
            status = Status.start;
            startAnimator.start();
        }
    }

    /**
     * If the spin has not started yet, for example during the start animation, clearing
     * needsProcessing makes the start animation go straight to the end state.
     */
    public void stopProcessing(boolean succeeded) {
        if (processingAnimator != null && !processingAnimator.isRunning()) {
            // 如果processingAnimator还没有运行, 那么把needsPrcessing置为false即可
            this.needsProcessing = false;
            this.succeeded = succeeded;
            return;
        }
        this.succeeded = succeeded;
        if (this.succeeded) {
            if (processingAnimator != null) {
                processingAnimator.cancel();
            }
        } else {
            // The error colour is set now, but the spin keeps going for another 500 ms before the
            // cancel moves the view to endErr.
            currentColor = errorColor;

            // The Handler is bound to the main looper, so the delayed cancel runs on the UI
            // thread.
            new Handler(Looper.getMainLooper()) {  // 延时500ms
                @Override
                public void handleMessage(Message msg) {
                    removeMessages(1);
                    if (processingAnimator != null) {
                        processingAnimator.cancel();
                    }
                }
            }.sendEmptyMessageDelayed(1, 500);
        }
    }

    /**
     * The listener is kept here and never passed to View, so clicks are raised only by
     * onTouchEvent() below.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * When clickable, every event is consumed and the click fires on ACTION_UP; otherwise false is
     * returned so the events go on to other views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.clickable) {
            int action = event.getAction();
            if ( action == MotionEvent.ACTION_UP && clickListener != null ) {
                clickListener.onClick(this);
            }
        } else {
            return false;
        }

        return true;
    }

    private RectF imageBounds;  // 图片的边界
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The circle is centred at (width/2, width/2) using integer division, so the height is not
        // used. Example: width 101 → radius 50, centre 50.
        if (radius < 0) {
            radius = getWidth()/2;
            centerX = getWidth()/2;
        }
        if (fillPaint == null) {
            fillPaint = new Paint();
        }
        if (strokePaint == null) {
            strokePaint = new Paint();
        }

        // Start state: a filled circle with the start image inset by innerOffset on every side.
        if (status == Status.start) {
            if (startBitmap == null) {
                startBitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R2.DrawableResources.edit_ic_down);
            }

            fillPaint.setColor(currentColor);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            canvas.drawCircle(centerX, centerX, radius, fillPaint);

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            // Half-size of the image. Example: radius 50, innerOffset 25 → bounds 25..75, an image
            // half the circle's width.
            int offset = (int) (radius - innerOffset);

            if (imageBounds == null) {
                imageBounds = new RectF(centerX - offset, centerX - offset, centerX + offset, centerX + offset);
            } else {
                imageBounds.set(centerX - offset, centerX - offset, centerX + offset, centerX + offset);
            }

            canvas.drawBitmap(startBitmap, null, imageBounds, strokePaint);

        } else if (status == Status.processing) {
            if (processingBitmap == null) {
                processingBitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R2.DrawableResources.edit_ic_loading);
            }
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(currentColor);
            fillPaint.setAlpha(imageAlpha);
            canvas.drawCircle(centerX, centerX, radius, fillPaint);

            // The rotation stays on the canvas for the rest of this draw call; only the processing
            // image is drawn after it.
            canvas.rotate(rotateAngle, centerX, centerX);
            if (imageBounds == null) {
                imageBounds = new RectF(centerX - radius, centerX - radius, centerX + radius, centerX + radius);
            } else {
                imageBounds.set(centerX - radius, centerX - radius, centerX + radius, centerX + radius);
            }
            canvas.drawBitmap(processingBitmap, null, imageBounds, strokePaint);

        } else {
            if (!succeeded && errorBitmap == null) {
                errorBitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R2.DrawableResources.edit_ic_again);
            }
            if (succeeded && successBitmap == null) {
                successBitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R2.DrawableResources.edit_ic_succeed);
            }

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            canvas.drawCircle(centerX, centerX, radius, fillPaint);

            int offset = (int) (radius - innerOffset);
            if (imageBounds == null) {
                imageBounds = new RectF(centerX - offset, centerX - offset, centerX + offset, centerX + offset);
            } else {
                imageBounds.set(centerX - offset, centerX - offset, centerX + offset, centerX + offset);
            }
            if (succeeded) {
                canvas.drawBitmap(successBitmap, null, imageBounds, fillPaint);
            } else {
                canvas.drawBitmap(errorBitmap, null, imageBounds, fillPaint);
            }
        }
    }

    ValueAnimator startAnimator;
    ValueAnimator endAnimator;
    ValueAnimator processingAnimator;

    private int rotateAngle;
    /**
     * Maps each animated value onto the drawing fields for the current status, then redraws.
     */
    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            if (status == Status.start) {
                float startValue = (float) animation.getAnimatedValue();
                fillPaint.setColor(Color.BLACK);
                // Example with the default 0.5: value 0 → alpha 255, value 0.5 → alpha 127.
                int alpha = (int) (255 * (1 - startValue));
                fillPaint.setAlpha(alpha);

                // 尚未绘制过时先用控件宽度的一半计算, radius留给onDraw
                float r = radius < 0 ? getWidth() / 2 : radius;
                imageAlpha = alpha;
                // The inset grows with the value; at 0.5 and radius 50 it is 25, so the image
                // shrinks to half size.
                innerOffset = (int) (r * startValue);

            } else if (status == Status.processing) {
                float processingValue = (float) animation.getAnimatedValue();
                rotateAngle = (int) (360 * processingValue);
            } else {
                float endValue = (float) animation.getAnimatedValue();
                // Keeps the end fill from ever dropping below the minimum alpha.
                if (endValue < minBackgroundAlpha) {
                    endValue = minBackgroundAlpha;
                }
                fillPaint.setColor(currentColor);
                fillPaint.setAlpha((int) (255 * endValue));

                float r = radius < 0 ? getWidth() / 2 : radius;
                // The inset shrinks to 0 as the value reaches 1; at 0.5 and radius 50 it is 25.
                innerOffset = (int) (r * (1 - endValue));
            }
            invalidate();
        }
    };

    /**
     * Ends a sequence (clears running and reports the outcome) when an end animation finishes;
     * otherwise it moves to the next status and starts that status's animator.
     */
    AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if ( status == Status.endErr || status == Status.endSus) {
                running = false;
                if (statusListener != null) {
                    statusListener.end(succeeded);
                }
                return;
            }

            status = getNextStatus();
            if (status == Status.processing) {
                if (processingAnimator != null) {
                    processingAnimator.start();
                }
            } else if (status == Status.endErr || status == Status.endSus) {
                if (!succeeded) {
                    currentColor = errorColor;
                } else {
                    currentColor = normalColor;
                }

                if (endAnimator != null) {
                    endAnimator.start();
                }
            }
        }
    };

    /**
     * Example: status start with needsProcessing → processing; status processing (after a cancel)
     * → endSus if succeeded, else endErr.
     */
    private Status getNextStatus() {
        return status == Status.start && needsProcessing ?
                Status.processing : succeeded ? Status.endSus : Status.endErr;
    }

    public void setStautsLinstener(StatusCircleListener listener) {
        statusListener = listener;
    }

    /**
     * True only once the success end state is reached; it is false during the animations.
     */
    public boolean isSucceeded() {
        return status == Status.endSus;
    }

    /**
     * Only the status and colour are restored; animators, running and the last inset and alpha
     * values are left as they are.
     */
    public void reset() {
        status = Status.start;
        currentColor = normalColor;
        postInvalidate();
    }

    public boolean isRunning() {
        return running;
    }

    public void setStartInnerImageResource(int drawbleId) {
        startBitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), drawbleId);
        invalidate();
    }
}
