/*
 * Lays out a list of TagItem chips left to right and wraps them onto new rows when the measured
 * width runs out. relayout throws away every child and inflates a fresh view for each tag. Each
 * new view is placed with RelativeLayout rules: beside the previous chip on the same row, or below
 * the first chip of the row above. Nothing is built until the first global layout pass. After
 * that, onDraw, addTag and selectTag rebuild the views. A tap toggles only that tag and repaints
 * it in place, then reports it to the optional listener.
 */
package com.lemon.faceu.editor.tag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.editor.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class TagView extends RelativeLayout {

    private int horizontalSpacing;
    private int verticalSpacing;
    /**
     * Width used for line wrapping; onSizeChanged and onMeasure keep it current.
     */
    private int viewWidth;
    private List<TagItem> tags = new ArrayList<TagItem>();
    private int tagMarginLeft;
    private int tagMarginTop;
    private int tagMarginRight;
    private int tagMarginBottom;
    /**
     * Stays false until the first global layout pass, and relayout returns early until then. Tags
     * added before that pass are therefore only shown once it runs.
     */
    private boolean laidOut = false;
    private OnTagClickListener tagClickListener;
    private LayoutInflater inflater;
    private ViewTreeObserver treeObserver;

    public TagView(Context context) {
        super(context, null);
        initView(context, null, 0);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        horizontalSpacing = CommonUtils.dpToPx(16f);
        verticalSpacing = CommonUtils.dpToPx(16f);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        treeObserver = getViewTreeObserver();
        // This listener fires on every global layout, but the flag lets only the first one call
        // relayout.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!laidOut) {
                    laidOut = true;
                    relayout();
                }
            }
        });
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A zero measured width is ignored, so the last known width keeps being used for wrapping.
        if (getMeasuredWidth() > 0) {
            viewWidth = getMeasuredWidth();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilds every child on each draw once laid out, so colors match the current TagItem
        // state at draw time.
        relayout();
    }

    /**
     * Tags are compared by reference. Every tag other than target is cleared and target is set, so
     * at most target stays selected. A null target leaves all tags unselected.
     */
    public void selectTag(TagItem target) {
        for (TagItem tag : tags) {
            if (target != tag) {
                tag.setSelected(false);
            }
        }

        if (target != null) {
            target.setSelected(true);
        }

        relayout();
    }

    /**
     * A new drawable is built on each call, because createBackground bakes the selection state
     * into it.
     */
    private void applyBackground(View parent, TagItem tag, boolean selected) {
        // setBackground is only available from API 16
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            parent.setBackgroundDrawable(createBackground(tag, selected));
        } else {
            parent.setBackground(createBackground(tag, selected));
        }
    }

    private void relayout() {
        if (!laidOut) {
            return;
        }

        removeAllViews();

        // Running width of the current row: the horizontal padding plus each placed tag's width
        // and the spacing before it.
        float lineWidth = getPaddingLeft() + getPaddingRight();
        // Child ids start at 1, so each id is the tag's position plus 1. anchorId is the first
        // chip of the current row. preAnchorId is the first chip of the row above, which a wrapped
        // chip is placed below.
        int preAnchorId = 1;
        int anchorId = 1;
        int id = 1;
        TagItem pre = null;

        for (final TagItem tag : tags) {
            // Zero-based position reported to the listener.
            final int idx = id - 1;
            final View parent = inflater.inflate(R.layout.tagview_item, null);
            parent.setId(id);

            applyBackground(parent, tag, tag.isSelected());
            final TextView textView = (TextView) parent.findViewById(R.id.tv_tag_item_contain);
            textView.setText(tag.text);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.setMargins(tagMarginLeft, tagMarginTop, tagMarginRight, tagMarginBottom);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(tag.isSelected() ? tag.selectedTextColor : tag.textColor);

            // Toggles only this tag and repaints this view without a relayout, so other tags keep
            // their selection, unlike selectTag.
            parent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    tag.setSelected(!tag.isSelected());
                    applyBackground(v, tag, tag.isSelected());
                    textView.setTextColor(tag.isSelected() ? tag.selectedTextColor : tag.textColor);

                    if (tagClickListener != null) {
                        tagClickListener.onTagClick(tag, idx);
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            });

            // Measured with AT_MOST of the view's current size, so the text's natural width is
            // known before the view is attached.
            textView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));

            float tagWidth = textView.getMeasuredWidth() + tagMarginLeft + tagMarginRight;

            LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The bottom margin gives the vertical gap between rows.
            layoutParam.bottomMargin = verticalSpacing;

            // Wraps when the row cannot hold this tag plus horizontalSpacing and a 2dp slack.
            // Example with viewWidth 1000, no padding, spacing 48 and slack 6: tags of 400 and 300
            // leave lineWidth at 400+48+300=748. A 250-wide tag then gives 748+250+6+48=1052,
            // which is at least 1000, so it starts a new row.
            if (viewWidth <= lineWidth + tagWidth + CommonUtils.dpToPx(2.0f) + horizontalSpacing) { // LineFeed
                // The first tag has no row above it, so it gets no BELOW rule. lineWidth is reset
                // so the tag's own width starts the new row.
                if (pre != null) {
                    layoutParam.addRule(RelativeLayout.BELOW, preAnchorId);
                }
                lineWidth = getPaddingLeft() + getPaddingRight();
                anchorId = id;
                preAnchorId = id;
            } else {
                // Same row: top-aligned with the row's first chip and placed right of the previous
                // child, id-1. The left margin is also added to lineWidth.
                layoutParam.addRule(RelativeLayout.ALIGN_TOP, anchorId);
                if (id != anchorId) {
                    layoutParam.addRule(RelativeLayout.RIGHT_OF, id - 1);
                    layoutParam.leftMargin = horizontalSpacing;
                    lineWidth += horizontalSpacing;
                }
            }

            lineWidth += tagWidth;
            addView(parent, layoutParam);
            id++;
            pre = tag;
        }
    }

    private Drawable createBackground(TagItem tag, boolean isTagSelected) {
        StateListDrawable sld = new StateListDrawable();

        // normal
        GradientDrawable normalGd = new GradientDrawable();
        // The selection is fixed when the drawable is built, so it must be rebuilt whenever the
        // selection changes.
        normalGd.setColor(isTagSelected ? tag.selectedBackground : tag.normalBackground);

        // pressed
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(tag.pressedBackground);

        // The pressed entry goes first because StateListDrawable uses the first matching entry,
        // and the empty state set below matches every state.
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{}, normalGd);

        return sld;
    }

    /**
     * Every add rebuilds all child views. Before the first layout pass, only the list grows.
     */
    public void addTag(TagItem tag) {
        tags.add(tag);
        relayout();
    }

    /**
     * Returns the field itself, not a copy. Changes made through it show at the next relayout.
     */
    public List<TagItem> getTags() {
        return tags;
    }

    public void setOnTagClickListener(OnTagClickListener tagClickListener) {
        this.tagClickListener = tagClickListener;
    }

    public interface OnTagClickListener {
        /**
         * Called after a tap has already toggled the tag's selection, with its zero-based
         * position.
         */
        void onTagClick(TagItem tag, int position);
    }
}
