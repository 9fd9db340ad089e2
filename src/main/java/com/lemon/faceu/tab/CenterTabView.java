/*
 * Draws a fixed-size circular tab button and moves its look between a centered resting state and a
 * lowered, smaller state as a pager scrolls, reporting taps inside a small square. init computes
 * the geometry and paints once. After that, onPageScrolled rewrites centerY, the radii, arcBounds
 * and the paint colors, and onDraw only reads them. setUpArcPaintColor sets the theme, which
 * decides whether the filled circle is drawn and which arc color the scroll blends from. Taps
 * reach the listener only after setTouchAble(true), and only on ACTION_UP inside the touch
 * rectangle.
 */
package com.lemon.faceu.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

public class CenterTabView extends View {

  /**
   * Measured width and height in pixels; onMeasure uses this and ignores the parent's specs.
   */
  static final int size = com.lemon.faceu.common.util.CommonUtils.dpToPx(164.0f);
  static final int strokeWidth = com.lemon.faceu.common.util.CommonUtils.dpToPx(5.0f);
  /**
   * How far centerY moves down in the lowered state; the touch rectangle is also placed this far
   * below the center.
   */
  static final int offsetY = com.lemon.faceu.common.util.CommonUtils.dpToPx(44.0f);
  static final int arcShrink = com.lemon.faceu.common.util.CommonUtils.dpToPx(10.5f);
  static final int ringShrink = com.lemon.faceu.common.util.CommonUtils.dpToPx(13.5f);
  /**
   * Set only by onPageScrolled: true when the pager has settled on a position other than 1.
   */
  boolean drawSelected = false;
  boolean isLightTheme;
  int arcColor;
  int grayColor;
  int whiteThirtyColor;
  int whiteColor;
  int transparentColor;
  int borderColor;
  int transparentBlackColor;
  float centerX;
  float centerY;
  float baseCircleRadius;
  float circleRadius;
  float innerRadius;
  float radius;
  float ringRadius;
  float touchOffset;
  float touchLeft, touchRight, touchTop, touchBottom;
  /**
   * Rebuilt whenever centerY or the arc radius changes, because drawArc takes bounds rather than a
   * center.
   */
  RectF arcBounds;
  Paint arcPaint;
  Paint circlePaint;
  Paint selectedPaint;
  Paint ringPaint;

  OnCenterTabClickListener clickListener;
  boolean touchAble = false;

  Context mContext;

  public interface OnCenterTabClickListener {
    void onTabClick();
  }

  public CenterTabView(Context context) {
    super(context);
    mContext = context;
    init();
  }

  public CenterTabView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    init();
  }

  public CenterTabView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mContext = context;
    init();
  }

  public void setClkCenterTabLsn(OnCenterTabClickListener listener) {
    clickListener = listener;
  }

  void init() {

    arcColor = ContextCompat.getColor(mContext, R.color.white);
    whiteColor = ContextCompat.getColor(mContext, R.color.white);
    grayColor = ContextCompat.getColor(mContext, R.color.app_gray);
    whiteThirtyColor = ContextCompat.getColor(mContext, R.color.white_thirty_percent);
    transparentColor = ContextCompat.getColor(mContext, R.color.transparent);
    borderColor = ContextCompat.getColor(mContext, R.color.black_thirty_percent);
    transparentBlackColor = ContextCompat.getColor(mContext, R.color.transparent_black);

    arcPaint = new Paint();
    arcPaint.setColor(arcColor);
    arcPaint.setAntiAlias(true);
    arcPaint.setStrokeWidth(strokeWidth);
    arcPaint.setStyle(Paint.Style.STROKE);

    selectedPaint = new Paint();
    selectedPaint.setColor(arcColor);
    selectedPaint.setAntiAlias(true);
    selectedPaint.setStyle(Paint.Style.FILL);

    circlePaint = new Paint();
    circlePaint.setColor(whiteThirtyColor);
    circlePaint.setAntiAlias(true);
    circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);


    ringPaint = new Paint();
    ringPaint.setColor(borderColor);
    ringPaint.setAntiAlias(true);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(1);

    // Integer division: an odd pixel size is truncated before it is stored as a float.
    centerX = size / 2;
    centerY = size / 2;
    radius = com.lemon.faceu.common.util.CommonUtils.dpToPx(37.5f);
    touchOffset = com.lemon.faceu.common.util.CommonUtils.dpToPx(28.0f);
    baseCircleRadius = com.lemon.faceu.common.util.CommonUtils.dpToPx(35.0f);
    innerRadius = com.lemon.faceu.common.util.CommonUtils.dpToPx(26.0f);

    circleRadius = baseCircleRadius;
    arcBounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

    // The touch rectangle is a square of side 2 * touchOffset centered at centerY + offsetY, the
    // lowered center. It is computed only here, so it does not follow centerY during scrolling.
    touchLeft = centerX - touchOffset;
    touchRight = centerX + touchOffset;
    touchTop = centerY + offsetY - touchOffset;
    touchBottom = centerY + offsetY + touchOffset;

    // Puts the 1px ring on the outer edge of the arc's stroke: the arc radius plus half the stroke
    // width.
    ringRadius = radius + strokeWidth / 2f;
  }

  public void setUpArcPaintColor(boolean isLightTheme) {
    this.isLightTheme = isLightTheme;
    // Stores the color in arcColor as well, so later scroll updates blend from it and restore it
    // at position 1.
    arcColor = ContextCompat.getColor(mContext, isLightTheme ? R.color.white : R.color.black);
    arcPaint.setColor(arcColor);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (drawSelected) {
      canvas.drawCircle(centerX, centerY, radius - ringShrink, selectedPaint);
    }

    // isLightTheme stays false until setUpArcPaintColor is called, so the filled circle is hidden
    // by default.
    if(isLightTheme) {
      canvas.drawCircle(centerX, centerY, circleRadius, circlePaint);
    }

    // A 360-degree sweep strokes a complete circle inside arcBounds.
    canvas.drawArc(arcBounds, 0, 360, false, arcPaint);

    canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(size, size);
  }

  /**
   * @param position 页面位置
   * @param offset   页面偏移量
   */
  public void onPageScrolled(int position, float offset) {
    // The filled center appears only once scrolling has stopped on a position other than 1.
    drawSelected = offset == 0 && position != 1;
    // 改变view的显示
    if (offset == 0) {
      // Settled on position 1: restores the geometry and colors that init set up.
      if (position == 1) {
        centerY = size / 2;
        circleRadius = baseCircleRadius;
        circlePaint.setColor(whiteThirtyColor);

        arcBounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        arcPaint.setColor(arcColor);

        ringPaint.setColor(borderColor);
        ringRadius = radius + strokeWidth / 2f;
      } else {
        // Settled elsewhere: lowered by offsetY, with every radius shrunk by ringShrink, and the
        // ring hidden.
        centerY = size / 2 + offsetY;
        circleRadius = baseCircleRadius - arcShrink;
        circlePaint.setColor(transparentColor);

        float offsetRadius = radius - ringShrink;
        arcBounds = new RectF(centerX - offsetRadius, centerY - offsetRadius, centerX + offsetRadius, centerY + offsetRadius);
        arcPaint.setColor(grayColor);

        ringPaint.setColor(transparentColor);
        ringRadius = radius - ringShrink + strokeWidth / 2f;
      }
      invalidate();
    } else {
      // 状态转换过程中
      float realOffset = position == 0 ? 1 - offset : offset;

      // 图标相关：
      centerY = size / 2 + offsetY * realOffset;
      // realOffset is 0 for the look of position 1 and 1 for the lowered look; position 0 uses 1 -
      // offset, so the look runs the other way. Example: position 0 with offset 0.25 gives
      // realOffset 0.75, centerY = size/2 + 0.75 * offsetY, and circleRadius = base - 0.75 *
      // arcShrink.
      circleRadius = baseCircleRadius - arcShrink * realOffset;

      int circleColor;
      // Two-step fade: the first half goes from 30% white to transparent, the second from
      // transparent to white. At realOffset 0.75 the call is blend(transparent, white, 0.5).
      if (realOffset <= .5f) {
        circleColor = CommonUtils
            .blendColors(whiteThirtyColor, transparentColor, realOffset * 2);
      } else {
        circleColor = CommonUtils.blendColors(transparentColor, whiteColor, (realOffset - .5f) * 2);
      }
      circlePaint.setColor(circleColor);

      // 边框相关：
      int ringColor = CommonUtils.blendColors(borderColor, transparentBlackColor, realOffset);
      ringPaint.setColor(ringColor);
      // At realOffset 1 this equals the settled lowered radius, so the animation joins the settled
      // state without a jump.
      float offsetRadius = radius - ringShrink * realOffset;
      ringRadius = offsetRadius + strokeWidth / 2f;

      // 外圈相关：
      arcBounds = new RectF(centerX - offsetRadius, centerY - offsetRadius, centerX + offsetRadius, centerY + offsetRadius);
      // Fades from the theme's arc color toward gray, matching the settled colors at each end.
      int arcColorRes = CommonUtils.blendColors(arcColor, grayColor, realOffset);
      arcPaint.setColor(arcColorRes);
      invalidate();
    }
  }

  /**
   * Until this is set to true, onTouchEvent declines every event.
   */
  public void setTouchAble(boolean able) {
    touchAble = able;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning true for any event inside the rectangle keeps the gesture, so the later ACTION_UP
    // is delivered here. Events outside the rectangle, or while disabled, return false.
    if (touchAble && isTouchInside(event)) {
      //inside and touch release 判断是否处于inside区域，如果是，则调用点击事件方法
      if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
        clickListener.onTabClick();
      }
    } else {
      return false;
    }
    return true;
  }

  boolean isTouchInside(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    // Strict comparisons leave points exactly on the edge outside.
    return x > touchLeft && x < touchRight && y > touchTop && y < touchBottom;
  }
}
