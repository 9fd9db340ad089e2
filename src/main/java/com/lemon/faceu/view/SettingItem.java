/*
 * A settings row built from an inflated layout: a title, an optional subtitle, a divider, and one
 * trailing control, either a choose button, a toggle switch or an arrow. The constructor reads the
 * XML attributes once to set the text and visibility of each part. The public methods then set the
 * toggle's checked state or the button's selected state, and attach listeners to those two
 * controls.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lemon.faceuoversea.R;
import com.lemon.faceu.sdk.utils.StringUtils;

public class SettingItem extends RelativeLayout {

    private TextView titleView;
    private TextView subtitleView;

    private ToggleButton toggleSwitch;
    private Button chooseButton;

    private ImageView arrowView;
    private ImageView dividerLine;
    private ImageView tipView;

    private boolean toggleChecked;
    private boolean checkButtonSelected;

    public SettingItem(Context context) {
        this(context, null);
    }

    public SettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.item_cameara_setting, this);

        titleView = (TextView) findViewById(R.id.tv_item_title);
        subtitleView = (TextView) findViewById(R.id.tv_item_subtitle);
        toggleSwitch = (ToggleButton) findViewById(R.id.toggle_btn_switch);
        chooseButton = (Button) findViewById(R.id.btn_choose_item);
        dividerLine = (ImageView) findViewById(R.id.iv_divider_line);
        arrowView = (ImageView) findViewById(R.id.iv_item_arrow);
        tipView = (ImageView) findViewById(R.id.iv_tip);

        // The styleable comes from a different R class than the layout. The array is recycled in
        // finally, so it is released even if setting up a view throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.lemon.faceu.R.styleable.SettingItem,
                defStyleAttr, 0);
        try {
            String title = typedArray.getString(0);
            String subtitle = typedArray.getString(1);
            boolean isShowSelect = typedArray.getBoolean(2, false);
            boolean showDivider = typedArray.getBoolean(4, true);
            boolean isToggleButton = typedArray.getBoolean(3, false);

            // An empty or missing subtitle sets the view to GONE, so it takes no layout space.
            if (StringUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(GONE);
            } else {
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText(subtitle + "");
            }

            titleView.setText(title + "");

            // Exactly one trailing control is visible. The select flag wins over the toggle flag
            // when both are set, and with neither the arrow shows; for example select=true with
            // toggle=true shows only the choose button.
            if (isShowSelect) {
                chooseButton.setVisibility(VISIBLE);
                toggleSwitch.setVisibility(GONE);
                arrowView.setVisibility(GONE);
            } else if (isToggleButton) {
                chooseButton.setVisibility(GONE);
                toggleSwitch.setVisibility(VISIBLE);
                arrowView.setVisibility(GONE);
            } else {
                chooseButton.setVisibility(GONE);
                toggleSwitch.setVisibility(GONE);
                arrowView.setVisibility(VISIBLE);
            }

            // The divider defaults to visible when the attribute is absent.
            if (showDivider) {
                dividerLine.setVisibility(VISIBLE);
            } else {
                dividerLine.setVisibility(GONE);
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * ToggleButton.setChecked notifies a listener already set through
     * setOnToggleSwitchChangeListener when the state actually changes, so calling this after
     * registration triggers it.
     */
    public void setToggleChecked(boolean checked) {
        if (toggleSwitch != null) {
            toggleSwitch.setChecked(checked);
        }
        toggleChecked = checked;
    }

    /**
     * Marks the choose button selected rather than checked, and keeps the value in
     * checkButtonSelected.
     */
    public void setCheckButtonSelected(boolean selected) {
        if (chooseButton != null) {
            chooseButton.setSelected(selected);
        }
        checkButtonSelected = selected;
    }

    /**
     * The null checks cover a layout without this view, where findViewById would have returned
     * null.
     */
    public void setOnToggleSwitchChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (toggleSwitch != null) {
            toggleSwitch.setOnCheckedChangeListener(listener);
        }
    }

    public void setOnSelectCheckListener(View.OnClickListener listener) {
        if (chooseButton != null) {
            chooseButton.setOnClickListener(listener);
        }
    }

}
