/*
 * Session-screen title bar holding two overlaid sets of title widgets (the white set and a second
 * set whose alpha is controlled) plus a divider. Showing or hiding loading swaps the title image
 * for a loading row in both sets at once. setGreenTitleAlpha fades only the second set.
 * setTitleBackgroudState switches between an opaque white background with the divider and a
 * transparent one without it. Both setters skip all work when the value is unchanged.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.view.AppDividerBar;
import com.lemon.faceuoversea.R;

public class LayoutTitleSesion extends RelativeLayout {
    String TAG = "LayoutTitleSesion";

    RelativeLayout rootLayout;

    ImageView whiteTitleImage;
    LinearLayout whiteLoadingLayout;
    TextView whiteTitleText;
    ProgressBar whiteProgressBar;

    ImageView titleImage;
    LinearLayout loadingLayout;
    TextView titleText;
    ProgressBar progressBar;
    AppDividerBar divider;

    int titleBackgroundState;  //1: white background, otherwise transparent
    /**
     * The last alpha applied to titleImage, titleText and progressBar, compared in
     * setGreenTitleAlpha to skip repeated calls.
     */
    private float greenTitleAlpha;
    int sessionFlag = 0;

    public LayoutTitleSesion(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.layout_title_session, this);

        rootLayout = (RelativeLayout)findViewById(R.id.rl_layouttitlesession);

        whiteTitleImage = (ImageView)findViewById(R.id.imageview_layouttitlesession_title_white);
        whiteLoadingLayout = (LinearLayout)findViewById(R.id.relativelayout_layouttitlesession_title_loading_white);
        whiteTitleText = (TextView)findViewById(R.id.textview_layouttitlesession_title_white);
        whiteProgressBar = (ProgressBar)findViewById(R.id.progressbar_layouttitlesession_title_white);

        titleImage = (ImageView)findViewById(R.id.imageview_layouttitlesession_title);
        loadingLayout = (LinearLayout)findViewById(R.id.relativelayout_layouttitlesession_title_loading);
        titleText = (TextView)findViewById(R.id.textview_layouttitlesession_title);
        progressBar = (ProgressBar)findViewById(R.id.progressbar_layouttitlesession_title);

        whiteLoadingLayout.setVisibility(GONE);
        loadingLayout.setVisibility(GONE);

        divider = (AppDividerBar) findViewById(R.id.session_title_divider);
        // Starting from 0 lets the call with 1 below pass the change check, so the white
        // background and divider are applied at construction.
        titleBackgroundState = 0;
        greenTitleAlpha = 0;
        setTitleBackgroudState(1);
        // This matches the stored 0, so the call changes nothing; the second set keeps its
        // inflated alpha until a different value is passed.
        setGreenTitleAlpha(0);
        setOnClickListener(null);

        Logger.d(TAG, "LayoutTitleSesion");
    }

    /**
     * Both sets switch together, so the loading row appears in whichever set is visible.
     */
    public void showLoading(){
        loadingLayout.setVisibility(VISIBLE);
        titleImage.setVisibility(GONE);

        whiteLoadingLayout.setVisibility(VISIBLE);
        whiteTitleImage.setVisibility(GONE);
    }

    public void hideLoading(){
        loadingLayout.setVisibility(GONE);
        titleImage.setVisibility(VISIBLE);

        whiteLoadingLayout.setVisibility(GONE);
        whiteTitleImage.setVisibility(VISIBLE);
    }

    /**
     * For example, 0.5 dims the second set's image, text and spinner to half; loadingLayout and
     * the white set are left as they are.
     */
    public void setGreenTitleAlpha(float alpha){
        if (greenTitleAlpha != alpha){
            greenTitleAlpha = alpha;

            titleImage.setAlpha(greenTitleAlpha);
            titleText.setAlpha(greenTitleAlpha);
            progressBar.setAlpha(greenTitleAlpha);
            Logger.d(TAG, "setGreenTitleAlpha, titleAlpha:"+greenTitleAlpha);
        }
    }

    /**
     * Any state other than 1 gives the transparent look. #00ffffff has zero alpha, so the
     * background is fully see-through.
     */
    public void setTitleBackgroudState(int state){
        if (state != titleBackgroundState){
            titleBackgroundState = state;
            if (titleBackgroundState == 1){
                setBackgroundColor(Color.parseColor("#ffffffff"));
                setDividerVisible(true);
            } else {
                setBackgroundColor(Color.parseColor("#00ffffff"));
                setDividerVisible(false);
            }
        }
    }

    private void setDividerVisible(boolean visible) {
        if (visible) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }
    }

    public LayoutTitleSesion(Context context) {
        this(context, null);
    }
}
