package com.lemon.faceu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.lemon.faceu.settings.WaterMarkSettingAdapter;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;

/**
 * The watermark choice opened from settings: a grid of the watermarks the account can put on its
 * pictures; a tap keeps the choice in the user's config.
 */
public class WaterMarkActivity extends FuActivity {
    GridView waterMarkGrid;
    WaterMarkSettingAdapter adapter;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_water_mark;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        // The back arrow behaves like the system back key.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        waterMarkGrid = (GridView) findViewById(R.id.gv_water_mark);
        // No item click listener is set here; the grid's behaviour comes entirely from the
        // adapter.
        adapter = new WaterMarkSettingAdapter(this);
        waterMarkGrid.setAdapter(adapter);
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }
}
