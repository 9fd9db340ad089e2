/*
 * Dims everything outside a centred circle, outlines the circle thinly and hands its bounds to
 * callers.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.common.util.CommonUtils;

public class HollowOutView extends View {
	RectF holeRect = new RectF();
	Paint holePaint = new Paint();
	Path holePath;
	public HollowOutView(Context context) {
        this(context, null);
    }
	public HollowOutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holePaint.setColor(0x4dffffff);
		holePaint.setStrokeWidth(CommonUtils.dpToPx(1));
		holePaint.setStyle(Paint.Style.STROKE);
		holePaint.setAntiAlias(true);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The diameter follows the width only. Example: 1000x1500 gives 800, left 100 and top 350.
		int diameter = (int)(w * 0.8f);
		holeRect.left = (w - diameter) / 2;
		holeRect.right = holeRect.left+diameter;
		holeRect.top = (h - diameter) / 2;
		holeRect.bottom = holeRect.top+diameter;
		
		holePath = new Path();
		holePath.addOval(holeRect, Path.Direction.CW);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// DIFFERENCE clipping leaves the circle out, so drawColor shades only its surroundings.
		// Restoring first keeps the outline unclipped.
		canvas.clipPath(holePath, Region.Op.DIFFERENCE);
		int color =  0x99000000;
        canvas.drawColor(color);
		canvas.restore();
		canvas.drawOval(holeRect, holePaint);
	}
	public RectF getHollowRect() {
		// Returns a copy, so callers cannot move the hole.
		return new RectF(holeRect);
	}
}
