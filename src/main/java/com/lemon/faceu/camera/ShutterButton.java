/*
 * Draws a fixed-size circular capture button and turns presses into capture events for three
 * modes: a segmented timeline, a tap-or-hold mode, and a short-video mode. onDraw picks a draw
 * routine from shutterType, and all of them share one set of arc bounds, paints and animated
 * radii. Touches, and the public onPressDown/onPressUp calls, go through toggleSegment or
 * handlePressDown/handlePressUp, which change the recording and segment state and call the two
 * listener interfaces. Two CountdownTimer tickers on the main looper advance the progress angles
 * from elapsed uptime and then invalidate, so the arcs follow real time rather than the number of
 * ticks.
 */
package com.lemon.faceu.camera;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented public class ShutterButton extends View {

    /**
     * The type constants are matched in onDraw, onTouchEvent, onPressDown, onPressUp,
     * setShutterType and reset; any other value draws nothing and falls back to the default View
     * touch handling.
     */
    public static final int SHUTTER_BUTTON_TYPE_SEGMENT = 1001;  //分段拍摄模式
    public static final int SHUTTER_BUTTON_TYPE_NORMAL = 1002;  //照片拍摄 视频拍摄
    public static final int SHUTTER_BUTTON_TYPE_VIDEO = 1003;   //short视频拍摄
    //按钮尺寸
    private static final int buttonSize = CommonUtils.dpToPx(96);
    //圆环阴影半径
    private static final int shadowRadius = CommonUtils.dpToPx(3);

    /**
     * One stroke width serves the ring, the progress arcs and the segment end marks, so they all
     * overlap on the same circle.
     */
    private static final int strokeWidth = CommonUtils.dpToPx(5);

    private Paint backgroundPaint;  //圆按钮背景画笔
    private Paint fillPaint;        //圆按钮内圆画笔
    /**
     * Used only in normal mode, to draw the shrinking center disc left over after switching away
     * from video mode.
     */
    private Paint yellowPaint;
    private Paint ringPaint;        //圆环画笔
    private Paint progressPaint;    //长视频拍摄中的进度条画笔
    private Paint iconPaint;        //分段拍摄中的暂停图标画笔
    /**
     * Draws the 2-degree mark at the end of each finished segment; setRingWhiteMode,
     * resetRingColor and setRingWhiteLocked keep its color matched to the ring.
     */
    private Paint progressEndPaint;

    private Context mContext;
    /**
     * 相关颜色和圆半径定义
     */
    private int whiteColor;
    private int blackColor;
    private int appColor;
    private int yellowColor;
    private int translucentWhiteColor;
    private int translucentBlackColor;
    private int shallowTranslucentColor;
    private int deepTranslucentColor;
    //中心实心圆半径
    private int outerRadius = CommonUtils.dpToPx(20);
    //外圆及圆环半径
    private int innerRadius = CommonUtils.dpToPx(37.5f);
    //录制时中心圆半径
    private int recordRadius = 0;

    /**
     * Advanced by progressUpdater at 360/recordDuration degrees per millisecond and drawn
     * clockwise from the top (270 degrees) in normal and video modes.
     */
    private float progressSweep = 0;    //录制进度条角度（0度～360度）

    private float scale = 1.0f;    //整体缩放比例

    /**
     * The center is half the fixed measured size (48dp), so the 37.5dp oval plus half the stroke
     * and the shadow, about 43dp in all, fits inside the view.
     */
    private int centerX = buttonSize / 2;    //圆心坐标
    private int centerY = buttonSize / 2;

    /**
     * Only setShutterType changes this; it also stores the old value in previousShutterType.
     */
    private int shutterType = SHUTTER_BUTTON_TYPE_NORMAL;  //选择按钮的类型，默认是拍摄模式

    /**
     * Animated between 0 and 1 by animateInnerScale and multiplied into the center disc radius, so
     * mode changes grow or shrink the disc rather than switching it at once.
     */
    private float innerScale;    //内部内圆缩放因子

    /**
     * Absolute canvas angle, so it can exceed 360; it starts at 270 (the top) and a full timeline
     * ends at 630.
     */
    private float startAngle;    //分段时间轴当前段开始角度(初始270度)

    /**
     * Degrees of the segment being recorded now; the segment ticker grows it, and toggleSegment
     * moves it into segmentsAngle and zeroes it.
     */
    private float currentSweep;   //时间轴当前进度

    private boolean isSegmenting; //是否正在分段拍摄

    /**
     * Stepped by 60 per segment tick between 0 and 255 and applied to the last finished segment
     * while lastSegmentFading is set.
     */
    private int blinkAlpha;   //最后一段闪烁时的透明度

    private boolean lastSegmentFading;  //最后一段来回闪烁参数

    private boolean isRecording;  //是否在视频拍摄

    /**
     * Together with ringEnabled this picks the ring color: ringWhite is the requested color, and
     * ringEnabled=false keeps the ring white whatever is requested.
     */
    private boolean ringWhite = true;

    private boolean ringEnabled = true;

    /**
     * When false, both handlePressDown and toggleSegment ignore presses; releases are still
     * handled.
     */
    private boolean clickable = true;

    private boolean alphaDecreasing;  //最后一段闪烁动画：是否减小

    /**
     * Set from outside: 1 sends a click on press, 2 starts recording on press, 3 ignores presses,
     * and any other value uses the 300 ms hold test. Values 1 and 2 also make handlePressUp ignore
     * releases.
     */
    private int buttonStatus;

    /**
     * Milliseconds for a full progress circle; setShutterType sets 6000 for video and 10000 for
     * normal, and setRecordDuration can override it.
     */
    private float recordDuration = 10000;

    private RectF incredibleOval;    //按钮基准圆形区域

    private Bitmap pauseIcon;     //暂停图标Bitmap

    /**
     * The two lists are parallel: a start angle is added when a segment starts and its sweep when
     * it stops, so while segmenting the start list is one longer.
     */
    private List<Float> segmentsStartAngle;  //时间轴段开始角度集合

    private List<Float> segmentsAngle;  //时间轴段角度集合

    /**
     * Uptime of the last segment tick; the next tick measures elapsed time from it.
     */
    private long lastProgressTime;

    /**
     * Lets drawNormalButton draw the outgoing mode's center disc while innerScale shrinks it.
     */
    private int previousShutterType = SHUTTER_BUTTON_TYPE_NORMAL;

    private long pressTime;
    /**
     * Cleared by each press that uses the hold test and set by each release; the delayed runnable
     * in handlePressDown checks it to tell a hold from a tap.
     */
    private boolean released;

    /**
     * Uptime of the last record tick; the press handlers set it before starting recordTicker so
     * the first tick adds no backlog.
     */
    private long lastTickTime;

    private ShutterButtonEventListener shutterButtonListener;
    private ShutterNormalVideoEventListener normalVideoListener;

    /**
     * Drives the segment sweep and the blink animation of the last segment, and runs only between
     * a segment start and reset or a full timeline.
     */
    private CountdownTimer segmentTicker;      //分段计时器
    private CountdownTimer recordTicker;

    /**
     * Holds the latest record-radius animator; resetClickTimer needs it to be non-null before it
     * does anything.
     */
    private ValueAnimator progressAnimator;

    /**
     * Shared debounce stamp for both press paths: 500 ms in handlePressDown and 700 ms in
     * toggleSegment.
     */
    private long lastClickTime;

    public ShutterButton(Context context) {

        super(context);
        mContext = context;
        init();
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public ShutterButton(Context context, AttributeSet attrs) {

        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Resolves colors, builds all paints and the base oval, and creates both tickers; every draw
     * and touch path expects these to exist, so all three constructors call it.
     */
    private void init() {

        // Software rendering is needed so the shadow layer on ringPaint shows, since hardware
        // acceleration does not draw shadow layers on shapes on older API levels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        appColor = ContextCompat.getColor(mContext, R.color.app_color);
        whiteColor = ContextCompat.getColor(mContext, R.color.white);
        blackColor = ContextCompat.getColor(mContext, R.color.black);
        yellowColor = ContextCompat.getColor(mContext, R.color.gif_yellow);
        translucentWhiteColor =
            ContextCompat.getColor(mContext, R.color.white_thirty_percent);
        translucentBlackColor =
            ContextCompat.getColor(mContext, R.color.black_thirty_percent);

        //相关颜色值获取
        shallowTranslucentColor =
            ContextCompat.getColor(mContext, R.color.circle_shallow_translucent_bg);

        deepTranslucentColor =
            ContextCompat.getColor(mContext, R.color.circle_deep_translucent_bg);

        //设置内圆画笔属性
        fillPaint = new Paint();
        fillPaint.setColor(appColor);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(translucentWhiteColor);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setAntiAlias(true);
        yellowPaint = new Paint();
        yellowPaint.setColor(yellowColor);
        yellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        yellowPaint.setAntiAlias(true);

        //设置外环画笔属性
        ringPaint = new Paint();
        ringPaint.setColor(whiteColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setAntiAlias(true);
        // The soft dark shadow keeps the white ring visible on light camera frames;
        // setRingWhiteMode removes it when the ring turns black.
        ringPaint.setShadowLayer(shadowRadius, 0, 0, translucentBlackColor);

        //设置时间轴画笔属性
        progressPaint = new Paint();
        progressPaint.setColor(appColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        // Round caps give the single progress arc rounded ends; setShutterType switches to flat
        // caps in segment mode.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setAntiAlias(true);

        progressEndPaint = new Paint();
        progressEndPaint.setColor(whiteColor);
        progressEndPaint.setStyle(Paint.Style.STROKE);
        progressEndPaint.setStrokeWidth(strokeWidth);
        progressEndPaint.setAntiAlias(true);

        //设置暂停图标画笔属性
        iconPaint = new Paint();

        // Drawn centered in place of the inner disc while a segment is being recorded.
        pauseIcon = NBSBitmapFactoryInstrumentation.decodeResource(mContext.getResources(),
            R.drawable.camera_ic_suspend);

        //内部基准圆形 椭圆：宽和高相等就是圆
        incredibleOval = new RectF(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius,
            centerY + innerRadius);
        // Filled on every onDraw from incredibleOval and scale, so it is created here once rather
        // than on each frame.
        arcBounds = new RectF();

        segmentsStartAngle = new ArrayList<>();

        segmentsAngle = new ArrayList<>();

        //第1段时间轴开始角度
        startAngle = 270;

        //用于分段拍摄中的进度动画，计时器
        segmentTicker = new CountdownTimer(mContext.getMainLooper(), new CountdownTimer.TimerListener() {

            // Each tick first grows the current segment, then moves the blink alpha, then redraws.
            @Override
            public void onTick() {

                //如果当前处于分段拍摄中，
                //按经过的时间增加扇形（时间轴）角度
                if (isSegmenting) {

                    // Growth is based on elapsed uptime, not tick count: 500 ms since the last
                    // tick adds 500 × 0.006 = 3 degrees.
                    currentSweep += getProgressDelta(SystemClock.uptimeMillis() - lastProgressTime);
                    lastProgressTime = SystemClock.uptimeMillis();

                    //时间轴走满一圈
                    if ((startAngle + currentSweep - 270) >= 360) {

                        // The timeline has reached startAngle + currentSweep ≥ 630, one full turn
                        // from the top, so ticking stops and the segment is closed as if pressed
                        // again.
                        segmentTicker.stop();
                        //停止分段拍摄
                        toggleSegment();

                        //停止分段拍摄，监听不为空就回调
                        if (shutterButtonListener != null) {
                            shutterButtonListener.onSegmentFinished();
                        }
                    }
                }

                //最后一段进度闪烁动画
                if (alphaDecreasing) {
                    // Blink trace: 0, 60, …, 240, then 300 is clamped to 255 and the direction
                    // flips, then 195, 135, 75, 15, then −45 is clamped to 0 and it rises again.
                    blinkAlpha -= 60;
                    if (blinkAlpha <= 0) {
                        blinkAlpha = 0;
                        alphaDecreasing = false;
                    }
                } else {
                    blinkAlpha += 60;
                    if (blinkAlpha >= 255) {
                        blinkAlpha = 255;
                        alphaDecreasing = true;
                    }
                }

                invalidate();
            }
        });

        // The record ticker only advances progressSweep; the press handlers start it and
        // resetClickTimer stops it.
        recordTicker = new CountdownTimer(mContext.getMainLooper(), progressUpdater);
    }

    /**
     * 0.006 degrees per millisecond makes the full 360-degree timeline take 60 000 ms of recorded
     * segment time.
     */
    private float getProgressDelta(long timeDelta) {
        return timeDelta * 0.006f;
    }

    /**
     * Record progress example: with recordDuration 10000, 100 ms adds 3.6 degrees, so the circle
     * fills in 10 s; with 6000 it fills in 6 s.
     */
    private CountdownTimer.TimerListener progressUpdater = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {

            progressSweep +=
                (360.0f / recordDuration) * (SystemClock.uptimeMillis() - lastTickTime);
            lastTickTime = SystemClock.uptimeMillis();
            invalidate();

            // When the circle fills during a recording, it ends the recording just as a long-press
            // release would; later ticks do nothing, because isRecording is already false.
            if (progressSweep >= 360f) {
                if (isRecording) {
                    Logger.i("ShutterButton",
                        "animation is end, duration is " + recordDuration);
                    isRecording = false;
                    // This stops the ticker and zeroes progressSweep before onRecordEnd is called,
                    // so the listener sees an empty arc.
                    resetClickTimer();
                    if (normalVideoListener != null) {
                        normalVideoListener.onRecordEnd();
                    }
                }
            }
        }
    };

    //设置按钮模式
    public void setShutterType(int type) {

        // The old type is kept so normal mode can draw the previous center disc as it shrinks.
        previousShutterType = shutterType;
        shutterType = type;

        if (shutterType == SHUTTER_BUTTON_TYPE_VIDEO) {
            ringPaint.setColor(blackColor);
            backgroundPaint.setColor(yellowColor);
            fillPaint.setColor(yellowColor);
            progressPaint.setColor(yellowColor);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            // In video mode the whole button is yellow on a black ring, and the circle fills in 6
            // s.
            recordDuration = 6000;
            // innerScale runs from 0 to 1, growing the video or segment center disc in.
            animateInnerScale(false);
        } else if (type == SHUTTER_BUTTON_TYPE_SEGMENT) {
            ringPaint.setColor(whiteColor);
            fillPaint.setColor(appColor);
            backgroundPaint.setColor(translucentWhiteColor);
            progressPaint.setColor(appColor);
            // Flat caps let each segment arc end exactly at its 2-degree end mark, without rounded
            // ends running over the neighbor.
            progressPaint.setStrokeCap(Paint.Cap.BUTT);
            animateInnerScale(false);
        } else if (type == SHUTTER_BUTTON_TYPE_NORMAL) {
            ringPaint.setColor(whiteColor);
            fillPaint.setColor(appColor);
            backgroundPaint.setColor(translucentWhiteColor);
            progressPaint.setColor(appColor);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            recordDuration = 10000;
            // Here innerScale runs from 1 to 0, shrinking the previous mode's center disc away.
            animateInnerScale(true);
        }

        Logger.i("ShutterButton", "shutter button type is " + shutterType);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The measure specs are ignored: the view is always 96dp square, matching the fixed
        // center.
        setMeasuredDimension(buttonSize, buttonSize);
    }

    /**
     * Reused each frame; init sets it before any draw can happen.
     */
    private RectF arcBounds;

    /**
     * arcBounds is incredibleOval shrunk around its center by scale: at scale 0.8 the 75dp-wide
     * oval is inset by 75 × 0.2 / 2 = 7.5dp on each side.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        //设置扇形基准位置
        arcBounds.set(incredibleOval.left + incredibleOval.width() * (1 - scale) / 2,
            incredibleOval.top + incredibleOval.height() * (1 - scale) / 2,
            incredibleOval.right - incredibleOval.width() * (1 - scale) / 2,
            incredibleOval.bottom - incredibleOval.height() * (1 - scale) / 2);

        switch (shutterType) {
            case SHUTTER_BUTTON_TYPE_SEGMENT:
                drawSegmentButton(canvas);
                break;
            case SHUTTER_BUTTON_TYPE_NORMAL:
                drawNormalButton(canvas);
                break;
            case SHUTTER_BUTTON_TYPE_VIDEO:
                drawRecordButton(canvas);
                break;
            default:
                break;
        }
        super.onDraw(canvas);
    }

    //绘制分段拍摄按钮
    private void drawSegmentButton(Canvas canvas) {
        //绘制外圆
        canvas.drawCircle(centerX, centerY, innerRadius * scale, backgroundPaint);
        //绘制外圆环
        canvas.drawArc(arcBounds, 0, 360, false, ringPaint);

        // The pause icon and the center disc are exclusive, so the icon shows only while a segment
        // runs.
        if (isSegmenting) {
            //如果处于分段拍摄中，绘制暂停图标
            canvas.drawBitmap(pauseIcon, centerX - pauseIcon.getWidth() / 2,
                centerY - pauseIcon.getHeight() / 2, iconPaint);
        } else {
            //绘制内圆
            canvas.drawCircle(centerX, centerY, outerRadius * scale * innerScale, fillPaint);
        }

        if (!segmentsStartAngle.isEmpty() && !segmentsAngle.isEmpty()) {

            // Only finished segments are drawn here; the running segment has a start but no sweep
            // yet and is drawn after the loop.
            for (int i = 0; i < segmentsAngle.size(); i++) {

                //最后一段闪烁
                if (lastSegmentFading && i == segmentsStartAngle.size() - 1) {
                    //闪烁透明度动画
                    progressPaint.setAlpha(blinkAlpha);
                } else {
                    progressPaint.setAlpha(255);
                }

                // Each arc starts 2 degrees late, and a 2-degree end mark is drawn at its end,
                // leaving a visible separator between neighboring segments.
                canvas.drawArc(arcBounds, segmentsStartAngle.get(i) + 2,
                    segmentsAngle.get(i),
                    false, progressPaint);
                canvas.drawArc(arcBounds, segmentsStartAngle.get(i) + segmentsAngle.get(i),
                    2,
                    false, progressEndPaint);
            }
        }

        //只有在分段拍摄状态，才绘制
        //正在拍摄的一段进度条
        if (isSegmenting) {
            progressPaint.setAlpha(255);
            // Alpha is reset because the loop may have left the paint at the blink alpha.
            canvas.drawArc(arcBounds, startAngle + 2, currentSweep, false, progressPaint);
        }
    }

    //绘制普通视频拍摄按钮
    private void drawNormalButton(Canvas canvas) {

        //画不带阴影的外环背景
        canvas.drawCircle(centerX, centerY, innerRadius * scale, backgroundPaint);

        //画外圆环
        canvas.drawArc(arcBounds, 0, 360, false, ringPaint);

        //画颜色部分进度
        canvas.drawArc(arcBounds, 270, progressSweep, false, progressPaint);

        // recordRadius grows from 10dp to 35dp while recording, filling the ring's inside.
        if (isRecording) {
            canvas.drawCircle(centerX, centerY, recordRadius, fillPaint);
        }

        //画圆心
        if(previousShutterType == SHUTTER_BUTTON_TYPE_SEGMENT){
            // Only the previous type's disc is drawn, scaled by innerScale, which animates toward
            // 0 after the switch to normal mode.
            canvas.drawCircle(centerX, centerY, outerRadius * scale * innerScale, fillPaint);
        }else if(previousShutterType == SHUTTER_BUTTON_TYPE_VIDEO){
            canvas.drawCircle(centerX, centerY, (innerRadius - strokeWidth) * scale * innerScale, yellowPaint);
        }
    }

    //绘制Short视频按钮
    private void drawRecordButton(Canvas canvas) {

        // While recording, the growing filled disc takes the place of the full background disc.
        if(isRecording) {
            canvas.drawCircle(centerX, centerY, recordRadius, fillPaint);
        } else {
            canvas.drawCircle(centerX, centerY, innerRadius * scale * innerScale, backgroundPaint);
        }
        canvas.drawArc(arcBounds, 0, 360, false, ringPaint);
        // The same top-anchored progress arc as normal mode, drawn in yellow.
        canvas.drawArc(arcBounds, 270, progressSweep, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A press that starts outside the inner square is consumed with no action, so the view
        // underneath does not get it.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !isTouchInside(event.getX(), event.getY())) {
            return true;
        } else {
            switch (shutterType) {
                case SHUTTER_BUTTON_TYPE_SEGMENT:
                    //处理分段拍摄手指触摸
                    return handleSegmentTouch(event);
                case SHUTTER_BUTTON_TYPE_NORMAL:
                case SHUTTER_BUTTON_TYPE_VIDEO:
                    return handleRecordTouch(event);
                default:
                    return super.onTouchEvent(event);
            }
        }
    }

    /**
     * The hit test is a square of half-size innerRadius, so the corners outside the circle still
     * count.
     */
    private boolean isTouchInside(float x, float y) {

        return Math.abs(x - centerX) < innerRadius && Math.abs(y - centerY) < innerRadius;
    }

    //处理分段拍摄手指触摸
    private boolean handleSegmentTouch(MotionEvent event) {

        // Only a press acts: each press starts or pauses a segment; releases go to releaseSegment,
        // which does nothing.
        int action = event.getAction();
        switch (action) {
            // 按下
            case MotionEvent.ACTION_DOWN:
                toggleSegment();
                break;
            // 移动, 不作处理
            case MotionEvent.ACTION_MOVE:

                break;
            // 弹起
            case MotionEvent.ACTION_UP:
                releaseSegment();
                break;
            // 取消, 不作处理
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                break;
        }

        return true;
    }

    //视频拍摄触控事件
    private boolean handleRecordTouch(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            // 按下
            case MotionEvent.ACTION_DOWN:
                handlePressDown();
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            // 抬起
            case MotionEvent.ACTION_UP:
            // A cancel is treated like a release, so a gesture taken by a parent still ends the
            // recording.
            case MotionEvent.ACTION_CANCEL:
                handlePressUp();
                break;
            default:
                break;
        }
        return true;
    }

    //按下事件
    public void onPressDown() {

        // These two methods let outside callers send presses through the same paths as touches,
        // without the hit test.
        switch (shutterType) {
            case SHUTTER_BUTTON_TYPE_SEGMENT:
                toggleSegment();
                break;
            case SHUTTER_BUTTON_TYPE_NORMAL:
            case SHUTTER_BUTTON_TYPE_VIDEO:
                handlePressDown();
                break;
            default:
                break;
        }
    }

    //抬起事件
    public void onPressUp() {

        switch (shutterType) {
            case SHUTTER_BUTTON_TYPE_SEGMENT:
                releaseSegment();
                break;
            case SHUTTER_BUTTON_TYPE_NORMAL:
            case SHUTTER_BUTTON_TYPE_VIDEO:
                handlePressUp();
                break;
            default:
                break;
        }
    }

    //处理抬起事件
    private void handlePressUp() {

        // Releases in status 1 and 2 are skipped; otherwise a press that used the hold test and
        // was let go in under 300 ms is a click, and anything else ends an active recording.
        Logger.i("ShutterButton", "shutter button normal action up");

        // The old flag is read before it is set, so only the first release after a press can count
        // as a click.
        boolean wasReleased = released;
        released = true;
        // 按钮状态为1或2时不处理抬起
        if (buttonStatus == 1
            || buttonStatus == 2) {
            return;
        }

        // 按下的时间小于300毫秒视为点击
        if (!wasReleased && SystemClock.uptimeMillis() - pressTime < 300) {
            // 处理点击
            if (normalVideoListener != null) {
                normalVideoListener.onClick();
            }
            // 拍摄状态
        } else {
            // 结束拍摄状态
            if (isRecording) {
                // isRecording is cleared before the callback, so progressUpdater will not send a
                // second onRecordEnd.
                isRecording = false;
                resetClickTimer();
                // 拍摄结束，监听不为空就回调
                if (normalVideoListener != null) {
                    normalVideoListener.onRecordEnd();
                }
            }
        }
    }

    //分段拍摄抬起时不作处理
    private void releaseSegment() {
    }

    //处理按钮按下事件
    private void handlePressDown() {
        // Presses within 500 ms of the last accepted one are dropped before any other check, and
        // the stamp is updated even if a later check then rejects the press.
        Logger.i("ShutterButton", "shutter button normal action down");
        if (SystemClock.uptimeMillis() - lastClickTime < 500) {
            // 防止手机不小心抖出拍摄/点击状态
            return;
        }
        lastClickTime = SystemClock.uptimeMillis();

        if (normalVideoListener != null && normalVideoListener.isIntercepted()) {
            return;
        }

        if (isRecording) {
            return;
        }

        // 按钮状态为3时不响应按下
        if (buttonStatus == 3) {
            return;
        }

        if (!clickable) {
            return;
        }

        // Status 1 clicks on press and status 2 starts recording on press at once; only other
        // statuses wait 300 ms to tell a tap from a hold.
        if (buttonStatus == 1) {
            if (normalVideoListener != null) {
                normalVideoListener.onClick();
            }
        } else if (buttonStatus == 2) {
            isRecording = true;
            lastTickTime = SystemClock.uptimeMillis();
            // lastTickTime was just set, so the first record tick adds only the time since this
            // press.
            recordTicker.start(0, 50);
            startRecordRadiusAnimation(1000);
            if (normalVideoListener != null) {
                normalVideoListener.onRecordStart();
            }
        } else {
            pressTime = SystemClock.uptimeMillis();

            // The runnable below reads this; a release within 300 ms sets it to true and so
            // cancels the recording start.
            released = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        // Recording from a hold needs API 18 (JELLY_BEAN_MR2) or higher; on older
                        // devices a hold only shows a message.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                            Toast.makeText(mContext, R.string.str_api_low, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        isRecording = true;
                        lastTickTime = SystemClock.uptimeMillis();
                        recordTicker.start(0, 50);
                        startRecordRadiusAnimation(1000);
                        if (normalVideoListener != null) {
                            normalVideoListener.onRecordStart();
                        }
                    }
                }
            }, 300);
        }
    }

    //开始或者暂停分段拍摄
    private void toggleSegment() {

        // The checks run in order (API level, listener intercept, clickable, full timeline, 700 ms
        // debounce), and only a press that passes all of them changes state or notifies the
        // listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Toast.makeText(mContext, R.string.str_api_low, Toast.LENGTH_SHORT).show();
            return;
        }

        if (shutterButtonListener != null && shutterButtonListener.isIntercepted()) {
            return;
        }

        if (!clickable) {
            return;
        }

        // startAngle goes above 630 only once the timeline has gone past a full turn from 270, so
        // no further segments can start.
        if (startAngle > 360 + 270) {
            //时间轴已满一圈，不再响应
            return;
        }

        if (SystemClock.uptimeMillis() - lastClickTime < 700) {
            return;
        }

        lastClickTime = SystemClock.uptimeMillis();

        // Any new press ends the blinking of the previous last segment.
        lastSegmentFading = false;

        if (isSegmenting) {

            // Stop example: start 270 and sweep 30 give segmentsAngle [30] and startAngle 300,
            // where the next segment will begin.
            isSegmenting = false;

            //设置下回的开始角度
            startAngle = segmentsStartAngle.get(segmentsStartAngle.size() - 1) + currentSweep;

            //设置本回角度
            segmentsAngle.add(currentSweep);

            //恢复角度
            currentSweep = 0;
            invalidate();
        } else {
            // Starting resets the elapsed-time base so the first tick does not count the pause.
            lastProgressTime = SystemClock.uptimeMillis();
            segmentTicker.start(0, 50);
            isSegmenting = true;

            // currentSweep is normally 0 here, so this usually leaves startAngle at the previous
            // segment's end.
            startAngle += currentSweep;

            segmentsStartAngle.add(startAngle);
        }

        // 开始暂停监听不为空就回调
        if (shutterButtonListener != null) {
            // Called after the state change, so the argument is the new state: true when a segment
            // has just started.
            shutterButtonListener.onSegmentToggled(isSegmenting);
        }
    }

    //更新时间轴段
    public void updateSegments(boolean isDelete) {

        //删除一段并恢复上一段状态
        if (isDelete) {

            // Delete example: starts [270, 300] and sweeps [30, 45] become [270] and [30], and
            // startAngle becomes 270 + 30 = 300.
            if (segmentsStartAngle.isEmpty() || segmentsAngle.isEmpty()) {
                return;
            }

            //删除最后一段
            segmentsStartAngle.remove(segmentsStartAngle.size() - 1);

            //删除最后一段
            segmentsAngle.remove(segmentsAngle.size() - 1);

            //定位到上一段开始角度
            if (segmentsStartAngle.isEmpty() || segmentsAngle.isEmpty()) {

                //不存在，则是第1段
                startAngle = 270;
            } else {
                //存在，则是第n段
                float lastAngle = segmentsStartAngle.get(segmentsStartAngle.size() - 1);
                startAngle = lastAngle + segmentsAngle.get(segmentsAngle.size() - 1);
            }

            //恢复角度
            currentSweep = 0;

            // Without this, the next segment back in the list would inherit the blink.
            lastSegmentFading = false;

            invalidate();

        } else {
            //保存并保持最后一段闪烁
            lastSegmentFading = true;
        }

        // The ticker is restarted only if it is running, with 100 instead of the 50 used at
        // segment start.
        if (!segmentTicker.isStopped()) {
            segmentTicker.start(0, 100);
        }
    }

    /**
     * Stops the last-segment blink without changing any segment data.
     */
    public void clearSegmentFade() {
        lastSegmentFading = false;
        invalidate();
    }

    //重置状态
    public void reset(int type) {
        // Normal and video reset only the progress arc; segment mode clears every list, angle and
        // blink flag and stops the segment ticker.
        switch (type) {
            case SHUTTER_BUTTON_TYPE_NORMAL:
            case SHUTTER_BUTTON_TYPE_VIDEO:
                progressSweep = 0;
                break;
            case SHUTTER_BUTTON_TYPE_SEGMENT:

                segmentsAngle.clear();
                segmentsStartAngle.clear();

                //第1段时间轴开始角度
                startAngle = 270;

                //时间轴当前进度
                currentSweep = 0;

                //最后一个闪烁动画：透明度
                blinkAlpha = 0;

                //最后一个闪烁动画：是否启用
                lastSegmentFading = false;

                isSegmenting = false;

                // The ticker is stopped so a tick left pending cannot grow a sweep on the cleared
                // timeline.
                segmentTicker.stop();

                break;
            default:
                break;
        }
        invalidate();
    }

   //开始或者暂停分段拍摄监听器
    public interface ShutterButtonEventListener {
        /**
         * Receives true when a segment starts and false when it pauses.
         */
        void onSegmentToggled(boolean isStart);

        void onSegmentFinished();

        /**
         * Checked on each segment press; true makes the press do nothing at all.
         */
        boolean isIntercepted();
    }

    //开始拍摄或者结束拍摄监听器
    public interface ShutterNormalVideoEventListener {
        void onRecordStart();

        void onRecordEnd();

        void onClick();

        /**
         * Checked after the debounce, so an intercepted press still restarts the 500 ms window.
         */
        boolean isIntercepted();
    }

    public void setShutterButtonEventListener(ShutterButtonEventListener listener) {
        shutterButtonListener = listener;
    }

    public void setShutterNormalVideoEventListener(ShutterNormalVideoEventListener listener) {
        normalVideoListener = listener;
    }

    //设置圆环背景属性
    public void setRingWhiteMode(boolean ringWhiteEnabled) {

        // In video mode only the flag is saved; the color is applied by a later setRingWhiteMode
        // or resetRingColor.
        ringWhite = ringWhiteEnabled;

        switch (shutterType) {
            case SHUTTER_BUTTON_TYPE_SEGMENT:
            case SHUTTER_BUTTON_TYPE_NORMAL:
                if (ringWhiteEnabled) {
                    ringPaint.setColor(whiteColor);
                    progressEndPaint.setColor(whiteColor);
                    ringPaint.setShadowLayer(shadowRadius, 0, 0, translucentBlackColor);
                } else if (ringEnabled) {
                    ringPaint.setColor(blackColor);
                    progressEndPaint.setColor(blackColor);
                    ringPaint.setShadowLayer(0, 0, 0, translucentBlackColor);
                }
                break;
            default:
                break;
        }
        invalidate();
    }

    @Keep public void setScale(float scaleFactor) {
        scale = scaleFactor;
        invalidate();
    }

    /**
     * Ends the lock and applies the stored request, but leaves the shadow layer as it is.
     */
    public void resetRingColor() {
        ringEnabled = true;
        if (ringWhite) {
            ringPaint.setColor(whiteColor);
            progressEndPaint.setColor(whiteColor);
        } else {
            ringPaint.setColor(blackColor);
            progressEndPaint.setColor(blackColor);
        }
        invalidate();
    }

    /**
     * Forces a white ring and makes setRingWhiteMode ignore black requests until resetRingColor.
     */
    public void setRingWhiteLocked() {
        ringEnabled = false;
        ringPaint.setColor(whiteColor);
        progressEndPaint.setColor(whiteColor);
        invalidate();
    }

    public void setUpClickAble(boolean clickable) {
        this.clickable = clickable;
    }

    private void startRecordRadiusAnimation(int duration) {
        // Each call makes a new animator and keeps only the latest; the ValueAnimator factory is
        // called through ObjectAnimator.
        progressAnimator =
            ObjectAnimator.ofInt(CommonUtils.dpToPx(10), CommonUtils.dpToPx(35));
        progressAnimator.setDuration(duration);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                recordRadius = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        progressAnimator.start();
    }

    private void animateInnerScale(final boolean isIncrease) {
        ValueAnimator scaleAnimator =
                ObjectAnimator.ofFloat(0, 1);
        scaleAnimator.setDuration(200);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The value v runs from 0 to 1, and innerScale is 1 − v when isIncrease is true
                // and v otherwise.
                innerScale = isIncrease ? 1-(float)animation.getAnimatedValue() : (float)animation.getAnimatedValue();
                invalidate();
            }
        });
        scaleAnimator.start();
    }

    void resetClickTimer() {
        // It does nothing until the first recording has created progressAnimator.
        if (recordTicker != null && progressAnimator != null) {
            recordTicker.stop();
            progressSweep = 0;
            progressAnimator.cancel();
        }
    }

    //重置时间戳
    public void resetClickTime() {
        // Lets the very next press pass both debounce checks.
        lastClickTime = 0;
    }

    public void setButtonStatus(int status) {
        buttonStatus = status;
    }

    /**
     * The next record tick uses the new value, so a change during recording changes the fill speed
     * from then on.
     */
    public void setRecordDuration(float duration){
        recordDuration = duration;
    }
}
