/*
 * Title bar for the add-friends step after registration: it inflates its own layout, keeps a back
 * area and a finish button, and lets the host attach a click listener to each.
 */
package com.lemon.faceu.uimodule.addfriends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lemon.faceu.uimodule.R;

public class LayoutTitleRegAddFriends extends RelativeLayout {
    /**
     * Passes no attributes to the two-argument constructor, so either constructor inflates the
     * layout and finds both views.
     */
    public LayoutTitleRegAddFriends(Context context) {
        this(context, null);
    }
    RelativeLayout backLayout;
    Button finishButton;



    public LayoutTitleRegAddFriends(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's views as children, so the
        // findViewById calls right after can reach them.
        LayoutInflater.from(context).inflate(R.layout.layout_title_regaddfriends, this);
        backLayout = (RelativeLayout)findViewById(R.id.relativelayout_layouttitle_regaddfriends_back);
        finishButton = (Button)findViewById(R.id.btn_title_regaddfriends_finish);

    }
    /**
     * Both setters need the layout and views that the two-argument constructor inflates and finds,
     * which the one-argument constructor also runs.
     */
    public void setOnClickFinishListener(View.OnClickListener onClickListener){
        finishButton.setOnClickListener(onClickListener);
    }
    public void setOnClickBackListener(View.OnClickListener onClickListener){
        backLayout.setOnClickListener(onClickListener);
    }
}
