/*
 * Horizontal strip of grid option buttons, built once from icon groups in ascending key order,
 * with a divider between groups. Tapping an enabled button reports its group and id to
 * SelectCallback, stores ids 1 to 3 in config storage, and calls selectButton. clickEnabled is
 * shared by the buttons and the scroll touch listener, so disabling the view also stops scrolling.
 * The buttons and dividers lists keep creation order, and the index-based methods below rely on
 * that order.
 */
package com.lemon.faceu.gridcamera;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MultiGridView extends FrameLayout {
    HorizontalScrollView scrollView;
    View divideView;

    /**
     * The number of 40dp items the margin formula fits on screen.
     */
    final float itemSizeRatio = 6.5f;
    private Context mContext;

    List<EffectsButton> buttons;
    List<ImageView> dividers;

    private SelectCallback selectCallback;
    boolean clickEnabled;

    private int tagKey = 65670;

    public MultiGridView(Context context) {
        this(context, null, 0);
    }

    public MultiGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        inflate(context, R.layout.layout_multi_grid, this);
        buttons = new ArrayList<>();
        dividers = new ArrayList<>();
    }

    boolean firstItem = true;

    public void bindGroups(TreeMap<Integer, List<GridIcon>> groups, int selectedId, final boolean clickAble) {

        // A non-null scrollView means the strip was already built, so later calls do nothing.
        if (groups == null || groups.isEmpty() || scrollView != null) {
            return;
        }

        /*每个margin = (屏幕宽度 - padding(20dp) - 6.5个item(40dp) - 7) / 13*/
        int sizeMargin = (int) (((int) (CommonUtils.getScreenWidth() - CommonUtils.dpToPx(20)
                - CommonUtils.dpToPx(40) * itemSizeRatio) - 7) / 13f);

        clickEnabled = clickAble;

        scrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view);
        divideView = findViewById(R.id.view_divide);
        if (AppContext.getInstance().getAccount().getSettings().getInt(188, 1) == 2) {
            divideView.setVisibility(GONE);
        }
        // Touches on the scroll view go to touchListener, which blocks scrolling while clicks are
        // disabled.
        scrollView.setOnTouchListener(touchListener);

        LinearLayout multiGrid = (LinearLayout) findViewById(R.id.ll_gridcamera_mutilgrid);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(40),
                CommonUtils.dpToPx(40));
        layoutParams.setMargins(sizeMargin, 0, sizeMargin, 0);

        LinearLayout.LayoutParams firstButtonParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(40),
                CommonUtils.dpToPx(40));
        firstButtonParams.setMargins(sizeMargin, 0, sizeMargin, 0);

        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        dividerParams.setMargins(0, CommonUtils.dpToPx(15), 0, CommonUtils.dpToPx(15));

        // Iterating the TreeMap gives groups in ascending key order.
        Iterator<Map.Entry<Integer, List<GridIcon>>> iterator = groups.entrySet().iterator();

        while (iterator.hasNext()) {
            final Integer groupKey = iterator.next().getKey();
            final List<GridIcon> gridButtonIcons = groups.get(groupKey);

            // One divider is created and listed for each group, empty groups included, so alpha
            // changes reach it even if it is never shown.
            ImageView sep = new ImageView(mContext);
            dividers.add(sep);
            sep.setAlpha(clickAble ? 1f : 0.3f);

            // An empty group skips the divider placement below as well, so no divider follows it
            // even when more groups come after.
            if (gridButtonIcons == null || gridButtonIcons.isEmpty()) {
                continue;
            }

            for (final GridIcon icon : gridButtonIcons) {

                EffectsButton eb = new EffectsButton(mContext);

                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{android.R.attr.state_selected},
                        getResources().getDrawable(icon.getSelectedResId()));
                stateListDrawable.addState(new int[]{},
                        getResources().getDrawable(icon.getNormalResId()));

                // The icon matching selectedId starts selected and carries the tagKey tag.
                if (icon.getId() == selectedId)  {
                    eb.setSelected(true);
                    eb.setTag(tagKey);
                } else {
                    eb.setSelected(false);
                }

                eb.setBackgroundDrawable(stateListDrawable);

                // firstItem is a field that is never reset. Only the first button ever added gets
                // firstButtonParams.
                if (firstItem) {
                    multiGrid.addView(eb, firstButtonParams);
                    firstItem = false;
                } else {
                    multiGrid.addView(eb, layoutParams);
                }

                eb.setAlpha(clickAble ? 1f : 0.3f);
                eb.setClickable(clickAble);

                if (clickAble) {
                    eb.setOnClickEffectButtonListener(new EffectsButton.EffectsButtonListener() {
                        @Override
                        public void onEffectFinished() {
                            // Nothing happens on a tap, not even selection, until a SelectCallback
                            // is set.
                            if (selectCallback != null) {
                                selectCallback.onItemSelected(groupKey, icon.getId());

                                if (isRecordable(icon.getId())) {
                                    Logger.i("MultiGridView", "needRecorded:" + icon.getId());
                                    AppContext.getInstance().getConfigStorage().setInt(159,
                                            icon.getId());
                                }

                                selectButton(icon.getId());
                            }
                        }
                    });
                }

                buttons.add(eb);
            }

            // 最后一组后面不加分割线
            if (iterator.hasNext()) {
                sep.setBackgroundResource(R.color.white_twenty_percent);
                multiGrid.addView(sep, dividerParams);
            }
        }

    }

    /**
     * True only for ids 1, 2 and 3.
     */
    private boolean isRecordable(int id) {
        boolean needRecorded = false;
        switch (id) {
            case 1:
                 needRecorded = true;
                break;
            case 2:
                needRecorded = true;
                break;
            case 3:
                needRecorded = true;
                break;
            default:
                break;
        }
        return needRecorded;
    }

    /**
     * Also updates clickEnabled, so disabling here blocks scrolling through touchListener.
     */
    public void setUpClickAble(boolean clickAble) {
        clickEnabled = clickAble;
        for (EffectsButton button : buttons) {
            button.setAlpha(clickAble ? 1f : 0.3f);
            button.setClickable(clickAble);
        }

        for (ImageView divider : dividers) {
            divider.setAlpha(clickAble ? 1f : 0.3f);
        }
    }

    public void setMultiGridClickAble(boolean clickAble) {
        // Leaves the first four buttons and the first divider unchanged, and does not touch
        // clickEnabled, so scrolling still works.
        for (int i=4; i < buttons.size(); i++) {
            buttons.get(i).setAlpha(clickAble ? 1f : 0.3f);
            buttons.get(i).setClickable(clickAble);
        }
        for (int i=1; i < dividers.size(); i++) {
            dividers.get(i).setAlpha(clickAble ? 1f : 0.3f);
        }
    }

    public void selectButton(int id) {
        // Selects by position in buttons, not by GridIcon id: id 2 selects the third button added
        // and clears the others.
        for (int i=0; i < buttons.size(); i++ ) {
            if (i == id) {
                buttons.get(i).setSelected(true);
            } else {
                buttons.get(i).setSelected(false);
            }
        }
    }

    public void setMultiGridSelectCallback(SelectCallback callback) {
        this.selectCallback = callback;
    }

    public interface SelectCallback {
        void onItemSelected(int groupKey, int id);
    }

    OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the scroll view does not scroll while
                // disabled.
                if (!clickEnabled) {
                    return true;
                }
                return false;
            }
    };

}
