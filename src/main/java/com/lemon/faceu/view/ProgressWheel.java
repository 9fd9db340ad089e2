/*
 * Draws a circular countdown: a filled center disc, a ring, an arc sized by the time left in the
 * current segment, and centered text showing whole seconds. The constructor reads XML attributes
 * and then builds paints from them. onMeasure forces a square size, and onSizeChanged derives the
 * drawing rectangles from it. Callers supply times through setTimes; onDraw computes the remaining
 * time against the clock and invalidates itself until that time reaches zero. pause freezes the
 * remaining time, and resume shifts startTime so the countdown continues from the frozen value.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.R;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class ProgressWheel extends View {

   String LOG_TAG = "ProgressWheel";

   private int layout_height = 0;
   private int layout_width = 0;
   private int barLength = 60;
   private int barWidth = 20;
   private int circleStrokeWidth = 20;
   private int textSize = CommonUtils.dpToPx(18.0F);
   private int mediumTextSize = CommonUtils.dpToPx(15.0F);
   private int smallTextSize = CommonUtils.dpToPx(12.0F);
   private int tinyTextSize = CommonUtils.dpToPx(10.0F);
   private float contourWidth = 0;
   private int paddingTop = 0;
   private int paddingBottom = 0;
   private int paddingLeft = 0;
   private int paddingRight = 0;

   private int barColor = 0xFFFFFFFF;
   private int contourColor = 0xAA000000;
   private int centerColor = 0x4C000000;
   private int circleColor = 0x4C000000;
   private int textColor = 0xFFFFFFFF;

   // Paints
   private Paint barPaint = new Paint();
   private Paint centerPaint = new Paint();
   private Paint circlePaint = new Paint();
   private Paint textPaint = new Paint();
   private Paint mediumTextPaint = new Paint();
   private Paint smallTextPaint = new Paint();
   private Paint tinyTextPaint = new Paint();
   // Text paint by number of characters to draw
   private Map<Integer, Paint> textPaints = new HashMap<Integer, Paint>(){{
      put(1, textPaint);
      put(2, mediumTextPaint);
      put(3, smallTextPaint);
   }};

   // Rectangles
   private RectF outerRect = new RectF();
   private RectF innerRect = new RectF();

   // Animation
   private int spinSpeed = 2;
   // The number of milliseconds to wait inbetween each draw
   private int spinDelay = 0;
   private int progress = 0;
   boolean isSpinning = false;

   private String text;

   /**
    * Milliseconds from which the played part of the current segment is subtracted to get the
    * seconds text; the arc itself only follows lastTimeMillis.
    */
   private long totalTime;

   private long startTime;
   /**
    * Length in ms of the segment the arc counts down; zero, as after reset, makes onDraw draw
    * nothing.
    */
   private long lastTimeMillis;

   /**
    * Milliseconds left in the segment as of the last running onDraw; pause, resume and
    * getAlreadyPlayedTime all read this cached value.
    */
   private long leftTime = 0;

   private boolean paused = false;

   public void reset(){
      // Zeroing lastTimeMillis blanks the view on its next draw, since onDraw only paints when it
      // is positive.
      lastTimeMillis = totalTime = startTime = leftTime = 0;
   }
   public void setTimes(long totTimeMillis, long startTimeMillis, long lastTimeMillis){
      Logger.d(LOG_TAG, "set start time totTimeMillis:" + totTimeMillis + "" +
              "|startTimeMillis:" + startTimeMillis + "|lastTimeMillis:" + lastTimeMillis);
      this.totalTime = totTimeMillis;
      this.startTime = startTimeMillis;
      this.lastTimeMillis = lastTimeMillis;
      // New times always leave the view running, even if it was paused before.
      paused = false;
      invalidate();
   }
   public void setTotalTime(long t){
      totalTime = t;
      invalidate();
      Logger.d(LOG_TAG, "setTotalTime:" + totalTime);
   }
   /**
    * The constructor for the ProgressWheel
    * @param context
    * @param attrs
    * @param defStyle
    */
   public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // Attributes are parsed before initPaints because the paints take their colors and stroke
      // widths from these fields.
      parseAttributes(context.obtainStyledAttributes(attrs,
              R.styleable.ProgressWheel));
      initPaints();
   }

   public ProgressWheel(Context context) {
      this(context, null);
   }

   public ProgressWheel(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * Keep the view square
    */
   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      final int viewWidth = getMeasuredWidth();
      final int viewHeight = getMeasuredHeight();
      // Uses the smaller padded dimension so the content area is square; e.g. 300x200 with no
      // padding measures as 200x200.
      final int diameter = Math.min(viewWidth-getPaddingLeft()-getPaddingRight(), viewHeight-getPaddingTop()-getPaddingBottom());
      setMeasuredDimension(diameter+getPaddingLeft()+getPaddingRight(), diameter+getPaddingTop()+getPaddingBottom());
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);

      layout_width = w;
      layout_height = h;

      initBounds();

      invalidate();
   }

   /**
    * Set the properties of the paints we're using to
    * draw the progress wheel
    */
   private void initPaints() {
      barPaint.setColor(barColor);
      barPaint.setAntiAlias(true);
      barPaint.setStyle(Paint.Style.STROKE);
      barPaint.setStrokeWidth(barWidth);

      circlePaint.setColor(circleColor);
      circlePaint.setAntiAlias(true);
      circlePaint.setStyle(Paint.Style.STROKE);
      circlePaint.setStrokeWidth(circleStrokeWidth);

      centerPaint.setColor(centerColor);
      centerPaint.setAntiAlias(true);
      centerPaint.setStyle(Paint.Style.FILL);

      initTextPaints();

   }
   private void initTextPaints() {
      // Set up paint
      setupPaint(textPaint, textSize);
      setupPaint(mediumTextPaint, mediumTextSize);
      setupPaint(smallTextPaint, smallTextSize);
      setupPaint(tinyTextPaint, tinyTextSize);
   }
   private void setupPaint(Paint paint, int textSize) {
      paint.setTextSize(textSize);
      paint.setColor(textColor);
      paint.setStyle(Paint.Style.FILL);
      paint.setAntiAlias(true);
   }
   /**
    * Set the bounds of the component
    */
   private void initBounds() {
      // Width should equal to Height, find the min value to steup the circle
      int minValue = Math.min(layout_width, layout_height);

      // Calc the Offset if needed
      int xOffset = layout_width - minValue;
      int yOffset = layout_height - minValue;

      // Add the offset
      paddingTop = this.getPaddingTop() + (yOffset / 2);
      paddingBottom = this.getPaddingBottom() + (yOffset / 2);
      paddingLeft = this.getPaddingLeft() + (xOffset / 2);
      paddingRight = this.getPaddingRight() + (xOffset / 2);

      int width = getWidth();
      int height = getHeight();



      // The ring is inset by barWidth inside the padded square so the bar stroke fits; in that
      // 200x300 case with barWidth 20 this gives (20, 70, 180, 230).
      outerRect = new RectF(paddingLeft + barWidth,
              paddingTop + barWidth,
              width - paddingRight - barWidth,
              height - paddingBottom - barWidth);



      // The center disc sits inside the ring, inset on every side by half the ring stroke plus
      // half the contour width.
      innerRect = new RectF(outerRect.left  + circleStrokeWidth/2f + contourWidth/2f,
              outerRect.top + circleStrokeWidth/2f + contourWidth/2f,
              outerRect.right - circleStrokeWidth/2f - contourWidth/2f,
              outerRect.bottom - circleStrokeWidth/2f - contourWidth/2f);

   }

   /**
    * Parse the attributes passed to the view from the XML
    * @param a the attributes to parse
    */

   private void parseAttributes(TypedArray a) {
      // Each value is read by styleable index with the current field as fallback, so unset
      // attributes keep the defaults above; dimensions are truncated to int.
      barWidth = (int) a.getDimension(8, barWidth);
      circleStrokeWidth = (int) a.getDimension(3, circleStrokeWidth);
      spinSpeed = (int) a.getDimension(4, spinSpeed);
      this.spinDelay = a.getInteger(5,
              spinDelay);
      if(spinDelay < 0) spinDelay = 0;

      barColor = a.getColor(1, barColor);
      barLength = (int) a.getDimension(9, barLength);
      Logger.d(LOG_TAG, "parseAttributes, barWidth:%d", barWidth);

      circleColor = a.getColor(2, circleColor);
      centerColor = a.getColor(6, centerColor);

      contourColor = a.getColor(10, contourColor);
      contourWidth = a.getDimension(11, contourWidth);

      // Recycling must come last because the array cannot be read afterwards.
      a.recycle();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Nothing is drawn until a positive segment length has been set.
      if(lastTimeMillis > 0){
         canvas.drawArc(innerRect, 360, 360, false, centerPaint);
         canvas.drawArc(outerRect, 360, 360, false, circlePaint);
         if(!paused) {
            long now = CommonUtils.currentTimeMillis();
            // While paused this is skipped, so leftTime stays at the value from the last running
            // frame.
            leftTime = startTime + lastTimeMillis - now;
         }
         if(leftTime < 0) leftTime = 0;
         else if(leftTime > lastTimeMillis) leftTime = lastTimeMillis;
         // Maps the remaining fraction onto degrees; e.g. 2500 ms left of 10000 gives 90.
         progress = (int)(leftTime * 360 / lastTimeMillis);

         // Played time of this segment is subtracted from totalTime, then rounded up to whole
         // seconds; e.g. totalTime 15000 with 7500 ms played leaves 7500 and shows "8".
         int tPlayTime = (int) (totalTime - (lastTimeMillis - leftTime));
         text = String.valueOf((tPlayTime + 999) / 1000);

         Logger.d(LOG_TAG, "progress:" + progress + "|leftTime:" + leftTime +
                 "|lastTimeMillis:" + lastTimeMillis + "|totalTime:" + totalTime +
                 "|allLeftTime:" + tPlayTime);
         if(isSpinning) {
            canvas.drawArc(outerRect, progress - 90, barLength, false, barPaint);
         } else {
            // Sweeps counterclockwise from the top by progress degrees, so the arc shrinks as time
            // runs out.
            canvas.drawArc(outerRect, -90, -progress, false, barPaint);
         }

         int tLen = text.length();
         Paint paint = textPaints.get(tLen);
         // Texts longer than three characters are replaced by "999+" in the smallest paint.
         if(paint == null) {
            paint = tinyTextPaint;
            text = "999+";
         }
         float textHeight = paint.descent() - paint.ascent();
         // Offset from the vertical center to the baseline that centers the text box: half the
         // text height minus the descent.
         float textTopDiff = textHeight / 2.0f - paint.descent();

         float textWidth = paint.measureText(text);
         canvas.drawText(text, (float) (getWidth() / 2) - textWidth / 2, getHeight() / 2 + textTopDiff, paint);
         // Invalidating from inside onDraw keeps frames coming until the segment ends or the view
         // is paused.
         if(!paused && leftTime > 0) {
            invalidate();
            if(isSpinning) spin();
         }
      }
   }

   private void spin() {
      // Advances the spinning bar and wraps it to zero past a full turn, then schedules another
      // frame after spinDelay ms.
      progress += spinSpeed;

      if (progress > 360) {
         progress = 0;
      }

      postInvalidateDelayed(spinDelay);
   }
   private void setText(String text) {
      this.text = text;
   }
   public void pause() {
      if(!paused) {
         paused = true;
         invalidate();
         Logger.d(LOG_TAG, "paused already played" + (lastTimeMillis - leftTime));
      }
   }
   public void resume() {
      if(paused) {
         paused = false;
         Logger.d(LOG_TAG, "resume already played" + (lastTimeMillis - leftTime));
         // Backdates startTime by the time already played so onDraw resumes from the frozen
         // leftTime; e.g. 4000 ms played gives startTime = now - 4000.
         startTime = CommonUtils.currentTimeMillis() - (lastTimeMillis - leftTime);
         Logger.d(LOG_TAG, "resume startTime" + startTime);
         invalidate();
      }
   }
   public boolean isPaused() {
      return paused;
   }
   public long getAlreadyPlayedTime() {
      Logger.d(LOG_TAG, "lastTimeMillis : " + lastTimeMillis + " leftTime:" + leftTime);
      // Based on leftTime from the latest frame, not on the current clock.
      return lastTimeMillis - leftTime;
   }

}
