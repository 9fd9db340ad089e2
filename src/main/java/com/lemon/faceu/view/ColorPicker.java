/*
 * Draws a vertical gradient through eight fixed colours and reports the colour under each touch.
 * onSizeChanged rebuilds the gradient shader for the new height, and onDraw fills the whole view
 * with it. onTouchEvent turns each down, move and up event into a colour through colorAt. colorAt
 * mixes the two nearest stops linearly, which matches the evenly spaced stops the gradient gets
 * from its null positions array.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of colours drawn top to bottom; touching or dragging on it picks the colour under the
 * finger and hands it to the listener.
 */
public class ColorPicker extends View {

    public interface ColorSelectListener {
        void onColorSelected(int selectColor);
    }

    /**
     * Stops run top to bottom, with seven equal bands between the eight colours; the shader and
     * colorAt both read this array.
     */
    static final int[] COLORS = new int[]{
            Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.BLACK};

    ColorSelectListener listener;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPicker(Context context) {
        super(context);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorPickerCallBack(ColorSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        paint.setShader(new LinearGradient(0, 0, 0, h, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Returning true for the down event keeps later move and up events coming; other actions,
        // such as cancel, go to View's handling and report no colour.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onColorSelected(colorAt(event.getY()));
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The colour of the bar at y: the two neighbouring colours mixed by where y falls between them.
     */
    int colorAt(float y) {
        int height = getHeight();
        if (height <= 0 || y <= 0) {
            return COLORS[0];
        }
        if (y >= height) {
            return COLORS[COLORS.length - 1];
        }
        // Example: height 700 and y 350 give pos 3.5, so index 3 (green) is mixed half and half
        // with cyan into rgb(0, 255, 128).
        float pos = y / height * (COLORS.length - 1);
        int index = (int) pos;
        float f = pos - index;
        int c0 = COLORS[index];
        int c1 = COLORS[Math.min(index + 1, COLORS.length - 1)];
        return Color.rgb(mix(Color.red(c0), Color.red(c1), f),
                mix(Color.green(c0), Color.green(c1), f),
                mix(Color.blue(c0), Color.blue(c1), f));
    }

    static int mix(int a, int b, float f) {
        return Math.round(a + (b - a) * f);
    }
}
