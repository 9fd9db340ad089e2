/*
 * Settings row backed by a ToggleButton. The checked field holds the stored state. onBindView
 * pushes it into the button with the listener detached, so binding fires no callback. The internal
 * stateListener keeps the field in step with user toggles before forwarding to any outside
 * listener.
 */
package com.lemon.faceu.uimodule.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.lemon.faceu.uimodule.R2;

/**
 * 自定义样式的 preference，使用 layout_switch_preference 布局。
 */
public class SwitchPreference extends Preference {
    boolean checked;
    ToggleButton switchButton;
    CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * Always the listener attached to the button. It records the new state first, then calls the
     * caller's listener if one is set.
     */
    private final CompoundButton.OnCheckedChangeListener stateListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            checked = isChecked;
            if (null != checkedListener) {
                checkedListener.onCheckedChanged(buttonView, isChecked);
            }
        }
    };

    public SwitchPreference(Context context) {
        this(context, null);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchPreference(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        checked = false;

        setLayoutResource(R2.LayoutResources.layout_switch_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        switchButton = (ToggleButton) view.findViewById(R2.IdResources.switch_btn);
        // Detaching first means the setChecked on the next line does not report a change to
        // checkedListener.
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(checked);
        switchButton.setOnCheckedChangeListener(stateListener);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * When a button is bound, setChecked on it triggers stateListener if the value changes. So the
     * outside listener hears about changes made in code too.
     */
    public void setChecked(boolean isChecked) {
        if (null != switchButton) {
            switchButton.setChecked(isChecked);
        }
        checked = isChecked;
    }

    /**
     * The caller's listener is only stored. The button keeps stateListener, which forwards to it.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (null != switchButton) {
            switchButton.setOnCheckedChangeListener(stateListener);
        }
        checkedListener = listener;
    }
}
