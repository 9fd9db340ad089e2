/*
 * A TextView that remembers an integer state and, on setState, shows the text registered for that
 * state with putStateText; a state with no registered text keeps the current text.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

public class StateView extends TextView {
    HashMap<Integer, String> textByState;
    /**
     * Stays -1 until setState is first called.
     */
    int state = -1;

    public StateView(Context context) {
        super(context);
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void putStateText(int state, String txt) {
        if (null == textByState) {
            textByState = new HashMap<>();
        }

        textByState.put(state, txt);
    }

    public void setState(int state) {
        this.state = state;
        if (null != textByState) {
            if (textByState.containsKey(state)) {
                setText(textByState.get(state));
            }
        }
    }

    public int getState() {
        return state;
    }
}
