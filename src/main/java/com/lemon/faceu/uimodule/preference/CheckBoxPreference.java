/*
 * Settings row whose selectable button acts as a checkbox. The checked flag and click listener are
 * kept in fields so they can be set before the row view exists. onBindView then applies both to
 * the button.
 */
package com.lemon.faceu.uimodule.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lemon.faceu.uimodule.R2;

/**
 * 自定义样式的 preference，使用 layout_checkbox_preference 布局。
 */
public class CheckBoxPreference extends Preference {
    private boolean checked;
    private Button checkButton;
    private View.OnClickListener selectListener;

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxPreference(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R2.LayoutResources.layout_checkbox_preference);
    }

    /**
     * Binding re-applies the stored state and listener, because each bind may hand over a
     * different row view.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        checkButton = (Button) view.findViewById(R2.IdResources.btn_choose_item);
        checkButton.setSelected(checked);
        checkButton.setOnClickListener(selectListener);
        view.setVisibility(View.VISIBLE);
    }

    public void setCheckButtonSelected(boolean isSelected) {
        if (null != checkButton) {
            checkButton.setSelected(isSelected);
        }
        checked = isSelected;
    }

    /**
     * While a button is bound, its selected state is treated as the truth and copied back into the
     * field. This way, changes made to the button directly are seen here.
     */
    public boolean isChecked() {
        if (null != checkButton) {
            checked = checkButton.isSelected();
        }
        return checked;
    }

    public void setOnSelectCheckListener(View.OnClickListener listener) {
        if (null != checkButton) {
            checkButton.setOnClickListener(listener);
        }
        selectListener = listener;
    }
}
