/*
 * Draws three concentric stroked rings of 100, 162.5 and 225 dp around a fixed centre, in a view
 * sized to the screen width by 500 dp whatever its layout asks for. The colours and the three
 * paints are created once in init, so onDraw only issues drawCircle calls. Separately,
 * tickListener steps currentRadius between waveStartRadius and waveEndRadius and requests a redraw
 * on each tick.
 */
package com.lemon.faceu.stranger.watch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceuoversea.R;

public class RadarWaveView extends View {

    Context mContext;

    /**
     * Wave radii run from 30 to 210 dp in ringGap (60 dp) steps: 30, 90, 150, 210.
     */
    public static final float waveStartRadius = CommonUtils.dpToPx(30);
    public static final float secondRingRadius = CommonUtils.dpToPx(90);
    public static final float thirdRingRadius = CommonUtils.dpToPx(150);
    public static final float waveEndRadius = CommonUtils.dpToPx(210);

    public static final int ringGap = CommonUtils.dpToPx(60);

    /**
     * Static fields are evaluated once, when the class is first loaded, so the screen width is
     * captured at that moment.
     */
    public static final int viewWidth = CommonUtils.getScreenWidth(), viewHeight = CommonUtils.dpToPx(500);

    public static final int midCircleRadius = CommonUtils.dpToPx(162.5f);
    public static final int innerCircleRadius = CommonUtils.dpToPx(100);
    public static final int outerCircleRadius = CommonUtils.dpToPx(225);

    float currentRadius;

    PointF center;

    int outsideLineColor;
    int insideLineColor;
    Paint outsidePaint;
    Paint midPaint;
    Paint innerPaint;

    public RadarWaveView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public RadarWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    /**
     * Needs mContext, which each constructor sets before calling this.
     */
    void init() {
        currentRadius = waveStartRadius;

        // The centre comes from the fixed size constants, not from getWidth() or getHeight().
        // onMeasure forces those same sizes, so the two agree.
        center = new PointF(viewWidth / 2.0f, viewHeight / 2.0f);
        insideLineColor = mContext.getResources().getColor(R.color.radar_inside_line_color);
        outsideLineColor = mContext.getResources().getColor(R.color.radar_outside_line_color);

        // 构造外层 paint
        outsidePaint = new Paint();
        outsidePaint.setColor(outsideLineColor);
        outsidePaint.setAntiAlias(true);
        outsidePaint.setStyle(Paint.Style.STROKE);
        // The outer ring gets the thinnest stroke (0.5 dp), the middle ring 1 dp and the inner
        // ring 1.5 dp.
        outsidePaint.setStrokeWidth(CommonUtils.dpToPx(0.5f));

        // 构造外圆 paint
        midPaint = new Paint();
        midPaint.setColor(insideLineColor);
        midPaint.setAntiAlias(true);
        midPaint.setStyle(Paint.Style.STROKE);
        midPaint.setStrokeWidth(CommonUtils.dpToPx(1));

        // 构造中间的 paint
        innerPaint = new Paint();
        innerPaint.setColor(insideLineColor);
        innerPaint.setAntiAlias(true);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeWidth(CommonUtils.dpToPx(1.5f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画中间圆
        canvas.drawCircle(center.x, center.y, innerCircleRadius, innerPaint);

        //画外圆
        canvas.drawCircle(center.x, center.y, midCircleRadius, midPaint);

        //画边界
        canvas.drawCircle(center.x, center.y, outerCircleRadius, outsidePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored. When super is not called, onMeasure is required to call
        // setMeasuredDimension itself.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    CountdownTimer.TimerListener tickListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Grows by 1 dp per tick and wraps: once the radius passes 210 dp it jumps back to 30
            // dp before the redraw.
            currentRadius += CommonUtils.dpToPx(1);
            if( currentRadius > waveEndRadius ) {
                currentRadius = waveStartRadius;
            }
            invalidate();
        }
    };
}
