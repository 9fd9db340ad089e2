/*
 * Draws a horizontal progress bar on one vertically centered line inside the padding: a rounded
 * "reached" segment, a percentage label and a rounded "unreached" segment. The constructor reads
 * styled attributes, then initPaints builds the four paints, and the color and size setters later
 * update those paints in place. On each onDraw, one of two layout passes rebuilds the rectangles
 * and sets the two draw flags from the current width, height, progress and max. onDraw then paints
 * whatever those flags allow. Colors, sizes, max, progress, prefix, suffix and label visibility
 * round-trip through a Bundle in onSaveInstanceState and onRestoreInstanceState.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.R;
import com.lemon.faceu.common.util.CommonUtils;

public class NumberProgressBar extends View {
    /**
     * Corner radius in pixels, used as both the x and y radius when drawRoundRect paints either
     * bar; the constructor starts it at 20.
     */
    private int angle;
    private Paint reachedBarPaint;
    private Paint unreachedBarPaint;
    private Paint textPaint;
    private Paint textBackgroundPaint;
    private String text;
    /**
     * The measured width and drawing position of the label, which calculateBarRectsWithText
     * recomputes on every draw; textY is the text baseline, not the top of the glyphs.
     */
    private float textWidth;
    private float textX, textY;
    private int max;
    private int progress;
    private String suffix;
    private String prefix;
    private int textColor;
    private float textSize;
    private float reachedBarHeight;
    private float unreachedBarHeight;
    private int reachedBarColor;
    private int unreachedBarColor;
    private final int defaultTextColor;
    private final int defaultReachedBarColor;
    private final int defaultUnreachedBarColor;
    private RectF reachedBarRect;
    private RectF unreachedBarRect;
    private RectF textBackgroundRect;
    /**
     * Callers never set these; the layout passes do. calculateBarRectsWithText clears them when
     * progress is 0 or when the label leaves no room for the unreached bar.
     */
    private boolean drawUnreachedBar;
    private boolean drawReachedBar;
    private boolean textVisible;

    private final float defaultReachedBarHeight;
    private final float defaultUnreachedBarHeight;
    private final float defaultTextSize;
    private final float defaultTextOffset;

    private float textOffset;

    private OnProgressBarListener listener;

    public enum TextVisibility {
        Visible,
        Invisible
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.max = 100;
        this.progress = 0;
        this.suffix = "%";
        this.prefix = "";

        this.defaultTextColor = Color.rgb(66, 145, 241);
        this.defaultReachedBarColor = Color.rgb(66, 145, 241);
        this.defaultUnreachedBarColor = Color.rgb(204, 204, 204);

        this.reachedBarRect = new RectF(0, 0, 0, 0);
        this.unreachedBarRect = new RectF(0, 0, 0, 0);
        this.textBackgroundRect = new RectF(0, 0, 0, 0);
        this.drawUnreachedBar = true;
        this.drawReachedBar = true;

        this.textVisible = true;
        this.angle = 20;

        this.defaultReachedBarHeight = dp2px(1.5f);
        this.defaultUnreachedBarHeight = dp2px(1.0f);
        this.defaultTextSize = sp2px(10);
        this.defaultTextOffset = dp2px(3);

        // Attributes are read by index into the NumberProgressBar styleable array. Each getter
        // falls back to the matching default when the attribute is absent, and the array is
        // recycled once everything has been read.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.NumberProgressBar, defStyleAttr, 0);

        this.reachedBarColor = attributes.getColor(
                3, this.defaultReachedBarColor);
        this.unreachedBarColor = attributes.getColor(
                2, this.defaultUnreachedBarColor);
        this.textColor = attributes.getColor(
                7, this.defaultTextColor);
        this.textSize = attributes.getDimension(
                6, this.defaultTextSize);
        this.reachedBarHeight = attributes.getDimension(
                4, this.defaultReachedBarHeight);
        this.unreachedBarHeight = attributes.getDimension(
                5, this.defaultUnreachedBarHeight);
        this.textOffset = attributes.getDimension(
                8, this.defaultTextOffset);

        // Any nonzero value for this integer attribute hides the label; 0, or no attribute at all,
        // keeps it shown.
        int textVisible = attributes.getInt(9, 0);
        if (textVisible != 0) {
            this.textVisible = false;
        }

        setProgress(attributes.getInt(0, 0));
        setMax(attributes.getInt(1, 100));

        attributes.recycle();
        // Paints are built last so they pick up the colors and text size just read from the
        // attributes.
        initPaints();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // The minimum width is just the text size in pixels; measureDimension adds the horizontal
        // padding afterwards.
        return (int) textSize;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // The minimum height is the largest of the text size and the two bar heights, each
        // truncated to an int.
        return Math.max((int) textSize, Math.max((int) reachedBarHeight, (int) unreachedBarHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                measureDimension(widthMeasureSpec, true),
                measureDimension(heightMeasureSpec, false));
    }

    /**
     * With EXACTLY, the parent's size is used as is. Otherwise the result is the suggested minimum
     * plus the padding on that axis. Under AT_MOST that sum is then combined with the offered
     * size: the width takes the larger of the two and the height the smaller. For example, a 10sp
     * label at scaled density 3 with 4px top and bottom padding asks for 30 + 8 = 38px of height.
     */
    private int measureDimension(int measureSpec, boolean isWidth) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding = isWidth ? getPaddingLeft() + getPaddingRight()
                : getPaddingTop() + getPaddingBottom();
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = isWidth ? getSuggestedMinimumWidth() : getSuggestedMinimumHeight();
            result += padding;
            if (mode == MeasureSpec.AT_MOST) {
                if (isWidth) {
                    result = Math.max(result, size);
                } else {
                    result = Math.min(result, size);
                }
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangles are rebuilt on every draw from the current size and progress, so setters
        // only need to invalidate. Each pass also decides drawReachedBar and drawUnreachedBar.
        if (this.textVisible) {
            calculateBarRectsWithText();
        } else {
            calculateBarRectsWithoutText();
        }

        if (this.drawReachedBar) {
            canvas.drawRoundRect(reachedBarRect, angle, angle, reachedBarPaint);
        }

        if (this.drawUnreachedBar) {
            canvas.drawRoundRect(unreachedBarRect, angle, angle, unreachedBarPaint);
        }

        // The white background rectangle is painted after both bars so it covers bar segments
        // lying under the label, and the label text is drawn on top of it.
        if (this.textVisible) {
            canvas.drawRect(textBackgroundRect, textBackgroundPaint);
            canvas.drawText(text, textX, textY, textPaint);
        }
    }

    /**
     * Builds fresh anti-aliased paints from the current color and text-size fields;
     * onRestoreInstanceState calls this again after restoring those fields. The label background
     * paint is always white.
     */
    private void initPaints() {
        reachedBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        reachedBarPaint.setColor(reachedBarColor);

        unreachedBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unreachedBarPaint.setColor(unreachedBarColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        textBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBackgroundPaint.setColor(Color.WHITE);
    }

    /**
     * Without a label the two bars meet. The reached bar spans the usable width scaled by
     * progress/max, and the unreached bar starts where it ends. With 200px usable width, 10px left
     * padding, max 100 and progress 25, the reached bar runs from 10 to 60. Both flags are forced
     * on, so at progress 0 a zero-width reached bar is still drawn.
     */
    private void calculateBarRectsWithoutText() {
        drawReachedBar = true;
        drawUnreachedBar = true;
        reachedBarRect.left = getPaddingLeft();
        reachedBarRect.top = getHeight() / 2.0f - reachedBarHeight / 2.0f;
        reachedBarRect.right = (getWidth() - getPaddingLeft() - getPaddingRight())
                / (getMax() * 1.0f) * getProgress() + getPaddingLeft();
        reachedBarRect.bottom = getHeight() / 2.0f + reachedBarHeight / 2.0f;

        unreachedBarRect.left = reachedBarRect.right;
        unreachedBarRect.right = getWidth() - getPaddingRight();
        unreachedBarRect.top = getHeight() / 2.0f + -unreachedBarHeight / 2.0f;
        unreachedBarRect.bottom = getHeight() / 2.0f + unreachedBarHeight / 2.0f;
    }

    private void calculateBarRectsWithText() {

        // The label is an integer percentage, multiplied before dividing so small ratios survive:
        // progress 37 with max 200 gives 3700 / 200 = 18, which is then wrapped in the prefix and
        // suffix.
        text = String.format("%d", getProgress() * 100 / getMax());
        text = prefix + text + suffix;

        textWidth = textPaint.measureText(text);
        // At progress 0 no reached bar is drawn and the label starts at the left padding;
        // reachedBarRect keeps its old values but is not painted.
        if (getProgress() == 0) {
            drawReachedBar = false;
            textX = getPaddingLeft();
        } else {
            drawReachedBar = true;
            reachedBarRect.left = getPaddingLeft();
            reachedBarRect.top = getHeight() / 2.0f - reachedBarHeight / 2.0f;
            // The reached bar stops textOffset short of the progress point, and the label starts
            // at that point. With 300px usable width, no padding, max 100, progress 50 and a 6px
            // offset, the bar ends at 144 and the label starts at 150.
            reachedBarRect.right = (getWidth() - getPaddingLeft() - getPaddingRight())
                    / (getMax() * 1.0f) * getProgress() - textOffset + getPaddingLeft();
            reachedBarRect.bottom = getHeight() / 2.0f + reachedBarHeight / 2.0f;

            textX = reachedBarRect.right + textOffset;
        }
        // Centers the label vertically. Because ascent is negative, subtracting the mean of
        // descent and ascent places the baseline below the middle by about half the glyph height.
        textY = (int) ((getHeight() / 2.0f) - ((textPaint.descent() + textPaint.ascent()) / 2.0f));

        // Near 100% the label would run past the right padding. It is pinned flush to that edge
        // instead, and the reached bar is shortened to end textOffset before it.
        if ((textX + textWidth) >= getWidth() - getPaddingRight()) {
            textX = getWidth() - getPaddingRight() - textWidth;
            reachedBarRect.right = textX - textOffset;
        }

        // The unreached bar would begin textOffset after the label, and it is skipped if that
        // point is at or past the right edge. Otherwise its left edge is pulled 12dp back under
        // the label, where the label background is painted over it afterwards.
        float unreachedBarStart = textX + textWidth + textOffset;
        if (unreachedBarStart >= getWidth() - getPaddingRight()) {
            drawUnreachedBar = false;
        } else {
            drawUnreachedBar = true;
            unreachedBarRect.left = unreachedBarStart - CommonUtils.dpToPx(12);
            unreachedBarRect.right = getWidth() - getPaddingRight();
            unreachedBarRect.top = getHeight() / 2.0f + -unreachedBarHeight / 2.0f;
            unreachedBarRect.bottom = getHeight() / 2.0f + unreachedBarHeight / 2.0f;
        }

        // The background runs from textOffset before the label to 4px past its end, with the
        // reached bar's height.
        textBackgroundRect.left = textX - textOffset;
        textBackgroundRect.right = (textX + textWidth + 4.0f);
        textBackgroundRect.top = getHeight() / 2.0f - reachedBarHeight / 2.0f;
        textBackgroundRect.bottom = getHeight() / 2.0f + reachedBarHeight / 2.0f;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getProgressTextSize() {
        return textSize;
    }

    public int getUnreachedBarColor() {
        return unreachedBarColor;
    }

    public int getReachedBarColor() {
        return reachedBarColor;
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    public float getReachedBarHeight() {
        return reachedBarHeight;
    }

    public float getUnreachedBarHeight() {
        return unreachedBarHeight;
    }

    /**
     * The color and text-size setters update the live paint as well as the field, because
     * initPaints runs only at construction and on restore.
     */
    public void setProgressTextSize(float textSize) {
        this.textSize = textSize;
        this.textPaint.setTextSize(this.textSize);
        invalidate();
    }

    public void setProgressTextColor(int textColor) {
        this.textColor = textColor;
        this.textPaint.setColor(this.textColor);
        invalidate();
    }

    public void setUnreachedBarColor(int barColor) {
        this.unreachedBarColor = barColor;
        this.unreachedBarPaint.setColor(this.unreachedBarColor);
        invalidate();
    }

    public void setReachedBarColor(int progressColor) {
        this.reachedBarColor = progressColor;
        this.reachedBarPaint.setColor(this.reachedBarColor);
        invalidate();
    }

    /**
     * Only stores the height; the layout passes read it on the next draw.
     */
    public void setReachedBarHeight(float height) {
        this.reachedBarHeight = height;
    }

    public void setUnreachedBarHeight(float height) {
        this.unreachedBarHeight = height;
    }

    /**
     * Zero and negative values are ignored, so the progress/max divisions in the layout passes
     * never divide by zero.
     */
    public void setMax(int maxProgress) {
        if (maxProgress > 0) {
            this.max = maxProgress;
            invalidate();
        }
    }

    /**
     * A null value becomes an empty string, so the label concatenation never prints "null". The
     * new suffix appears on the next draw, since this setter does not invalidate.
     */
    public void setSuffix(String suffix) {
        if (suffix == null) {
            this.suffix = "";
        } else {
            this.suffix = suffix;
        }
    }

    public String getSuffix() {
        return suffix;
    }

    public void setPrefix(String prefix) {
        if (prefix == null) {
            this.prefix = "";
        } else {
            this.prefix = prefix;
        }
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Values outside 0..max are ignored and the previous progress stays, so a larger max must be
     * set before a progress above the current max.
     */
    public void setProgress(int progress) {
        if (progress <= getMax() && progress >= 0) {
            this.progress = progress;
            invalidate();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        bundle.putInt("text_color", getTextColor());
        bundle.putFloat("text_size", getProgressTextSize());
        bundle.putFloat("reached_bar_height", getReachedBarHeight());
        bundle.putFloat("unreached_bar_height", getUnreachedBarHeight());
        bundle.putInt("reached_bar_color", getReachedBarColor());
        bundle.putInt("unreached_bar_color", getUnreachedBarColor());
        bundle.putInt("max", getMax());
        bundle.putInt("progress", getProgress());
        bundle.putString("suffix", getSuffix());
        bundle.putString("prefix", getPrefix());
        bundle.putBoolean("text_visibility", getProgressTextVisibility());
        return bundle;
    }

    /**
     * A state that is not a Bundle goes straight to View. For a Bundle, the paints are rebuilt
     * after the colors and size are restored. Max is applied before progress: with a saved max of
     * 500 and progress of 300, setting max first lets 300 pass the 0..max check.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            textColor = bundle.getInt("text_color");
            textSize = bundle.getFloat("text_size");
            reachedBarHeight = bundle.getFloat("reached_bar_height");
            unreachedBarHeight = bundle.getFloat("unreached_bar_height");
            reachedBarColor = bundle.getInt("reached_bar_color");
            unreachedBarColor = bundle.getInt("unreached_bar_color");
            initPaints();
            setMax(bundle.getInt("max"));
            setProgress(bundle.getInt("progress"));
            setPrefix(bundle.getString("prefix"));
            setSuffix(bundle.getString("suffix"));
            setProgressTextVisibility(bundle.getBoolean("text_visibility") ? NumberProgressBar.TextVisibility.Visible : NumberProgressBar.TextVisibility.Invisible);
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Converts using the screen density and adds 0.5, but returns the float without truncating it:
     * 1.5dp at density 2 gives 3.5.
     */
    public float dp2px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }

    /**
     * Uses scaledDensity, so the default text size follows the user's font scale as well as the
     * screen density; no 0.5 is added here.
     */
    public float sp2px(float sp) {
        final float scale = this.getResources().getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * Any value other than Visible hides the label and makes onDraw use the layout pass without
     * text.
     */
    public void setProgressTextVisibility(TextVisibility visibility) {
        this.textVisible = visibility == TextVisibility.Visible;
        invalidate();
    }

    public boolean getProgressTextVisibility() {
        return this.textVisible;
    }

    public interface OnProgressBarListener {
    }

    public void setOnProgressBarListener(OnProgressBarListener listener) {
        this.listener = listener;
    }
}
