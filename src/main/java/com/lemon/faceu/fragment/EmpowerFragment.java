/*
 * Full-screen page that asks the user to grant access, showing an image, a text label and an
 * optional icon taken from the arguments. The Allow area sets result REQUEST_CODE_ALLOW and the
 * Cancel button sets -1. Each click is reported to statistics before the page closes, and showing
 * the page is reported too. Touches that no child handles stop at the root view instead of
 * reaching views behind the page.
 */
package com.lemon.faceu.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceuoversea.R;

import java.util.HashMap;

public class EmpowerFragment extends FullScreenFragment {
    /**
     * Argument keys read in onCreate; the caller puts these values in the fragment's Bundle.
     */
    public static String EXTRA_TEXT = "empower_text";
    public static String EXTRA_IMAGE_ID = "empower_image_id";
    public static String EXTRA_ICON_BG_ID = "empower_icon_bg_id";
    /**
     * Value passed to setResult by the Allow click.
     */
    public static int REQUEST_CODE_ALLOW = 1000;
    int imageResId;
    String text;
    int iconBgResId;

    ImageView photoImage;
    TextView typeText;
    RelativeLayout completeLayout;
    Button cancelButton;
    ImageView iconImage;
    boolean allowed = false;

    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here so the fields are ready before onContentCreated builds the
        // views; getInt returns 0 for a missing image or icon id.
        imageResId = getArguments().getInt(EXTRA_IMAGE_ID);
        text = getArguments().getString(EXTRA_TEXT);
        iconBgResId = getArguments().getInt(EXTRA_ICON_BG_ID);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_empower;
    }

    @Override
    protected void onContentCreated(View rootView, Bundle savedInstanceState) {
        photoImage = (ImageView) rootView.findViewById(R.id.iv_fragment_empower_photo);
        typeText = (TextView) rootView.findViewById(R.id.tv_fragment_empower_type);
        completeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_fragment_empower_complete);
        cancelButton = (Button) rootView.findViewById(R.id.btn_fragment_empower_cancel);
        iconImage = (ImageView) rootView.findViewById(R.id.iv_fragment_empower_icon);

        Bitmap resourceBitmap = BitmapFactory.decodeResource(getResources(), imageResId);
        // The decoded image gets rounded corners with a 10dp radius before it is shown.
        Bitmap cropBitmap = BitmapUtil.roundCorners(resourceBitmap, CommonUtils.dpToPx(10.0F), 3);
        photoImage.setImageBitmap(cropBitmap);

        typeText.setText(text);

        completeLayout.setOnClickListener(allowClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // A missing or zero icon id removes the icon from the layout (GONE, not INVISIBLE).
        if (iconBgResId > 0) {
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setBackgroundResource(iconBgResId);
        } else {
            iconImage.setVisibility(View.GONE);
        }

        rootView.setOnTouchListener(touchListener);

        // Labels of exactly four characters get a 40dp left margin; other lengths keep the
        // layout's own margin.
        if (!StringUtils.isEmpty(text) && text.length() == 4) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) typeText.getLayoutParams();
            lp.leftMargin = CommonUtils.dpToPx(40.0F);
            typeText.setLayoutParams(lp);
        }

        StatisticsManager.peekInstance().reportTo("show_access_permission_page", ReportType.FACEU, ReportType.TOUTIAO);
    }

    @Override
    protected boolean shouldRegisterTips() {
        return false;
    }

    /**
     * Reports a 'cancel' option click each time this hook runs, after the base class's own work.
     */
    @Override
    public void onBeforeFinish() {
        super.onBeforeFinish();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("click", "cancel");
        StatisticsManager.peekInstance().reportTo("click_access_permission_page_option", extra, ReportType.FACEU, ReportType.TOUTIAO);
    }

    View.OnClickListener allowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> extra = new HashMap<>();
            extra.put("click", "all_open");
            StatisticsManager.peekInstance().reportTo("click_access_permission_page_option", extra, ReportType.FACEU, ReportType.TOUTIAO);
            // setResult runs before finish(), so the result is in place when the page closes.
            allowed = true;
            setResult(REQUEST_CODE_ALLOW);
            finish();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> extra = new HashMap<>();
            extra.put("click", "cancel");
            StatisticsManager.peekInstance().reportTo("click_access_permission_page_option", extra, ReportType.FACEU, ReportType.TOUTIAO);
            // -1 marks a cancel, distinct from REQUEST_CODE_ALLOW (1000).
            setResult(-1);
            finish();
        }
    };

    /**
     * Returning true consumes the touches that reach the root, so they don't fall through to views
     * behind this page.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
}
