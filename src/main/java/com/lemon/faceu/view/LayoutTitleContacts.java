/*
 * Title bar for the contacts screen: it inflates its layout and exposes two hooks, a click
 * listener for the settings button and the visibility of the tip image beside it.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceuoversea.R;

public class LayoutTitleContacts extends RelativeLayout {
    Button settingButton;
    ImageView settingTipImage;

    public LayoutTitleContacts(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.layout_title_contacts, this);
        settingButton = (Button)findViewById(R.id.btn_title_contacts_setting);
        settingTipImage = (ImageView)findViewById(R.id.iv_title_contacts_setting_tip);
    }

    public LayoutTitleContacts(Context context) {
        this(context, null);
    }

    public void setSettingClk(OnClickListener clk){
        settingButton.setOnClickListener(clk);
    }

    public void setSettingTipVisible(boolean visible){
        // Hidden uses GONE rather than INVISIBLE, so the tip takes up no space when it is off.
        settingTipImage.setVisibility(visible?View.VISIBLE:View.GONE);
    }
}
