/*
 * Draws outlined text by keeping a second, hidden TextView whose paint strokes the glyphs in the
 * stroke colour. measure, layout and draw each copy this view's text, pixel text size, layout
 * params and gravity to that copy. onDraw paints the stroked copy first and the normal text over
 * it, so the outline shows around each glyph.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemon.faceu.uimodule.R2;

/**
 * 文字描边
 */
public class StrokeTextView extends TextView {

    /**
     * Never added to the view tree; it is only measured, laid out and drawn by hand from this
     * view's own callbacks.
     */
    private TextView textView = null;
    private float strokeWidth;
    private int strokeColor;

    public StrokeTextView(Context context) {
        super(context);
        textView = new TextView(context);
        applyAttributes(null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context, attrs);
        applyAttributes(attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textView = new TextView(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    /**
     * A stroke is set up only if strokeColor is given; the width then defaults to 1 px and the
     * colour to opaque black. Without it, the copy keeps its default fill paint.
     */
    public void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R2.Styleable.StrokeTextView);
            if (a.hasValue(R2.Styleable.StrokeTextView_strokeColor)) {
                this.setStroke(a.getDimensionPixelSize(R2.Styleable.StrokeTextView_strokeWidth, 1), a.getColor(R2.Styleable.StrokeTextView_strokeColor, 0xFF000000));
            }
            a.recycle();
        }
    }

    public void setStroke(float strokeWidth, int strokeColor) {
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
        updateStroke();
    }

    private void updateStroke() {
        // Paint changes apply to the copy only, so this view's own text stays filled.
        final TextPaint tp = textView.getPaint();
        tp.setStrokeWidth(strokeWidth);
        tp.setStyle(Paint.Style.STROKE);
        textView.setTextColor(strokeColor);
        // Gravity is copied here and again on every draw, so later setGravity calls reach the outline view.
        textView.setGravity(getGravity());
        invalidate();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        textView.setLayoutParams(params);
    }

    /**
     * The copy's text is replaced only when it differs, and its size is set in raw pixels so that
     * both views measure the same glyphs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        CharSequence outlineText = textView.getText();
        CharSequence ownText = getText();
        if (outlineText == null || !outlineText.equals(ownText)) {
            textView.setText(getText());
            postInvalidate();
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        textView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The copy takes the same bounds, so its text lines up with this view's text.
        textView.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        textView.setText(getText());
        textView.setGravity(getGravity());
        textView.draw(canvas);
        super.onDraw(canvas);
    }
}
