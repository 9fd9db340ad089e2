/*
 * Lets the user pick one of three save directories with checkboxes that act like radio buttons. It
 * shows the chosen path and names it in the title bar, and stores the choice in account settings
 * only when the save row is clicked. Row clicks only check their box. Each box's checked-change
 * listener then records its path in currentPath, unchecks the other two boxes and refreshes the
 * display. The boxes are made unclickable, so every selection goes through the rows. The starting
 * choice comes from the current_path argument, and the third option is offered only when its
 * directory exists.
 */
package com.lemon.faceu.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.File;

public class ChangeGalleryPathFragment extends FullScreenFragment {
    /**
     * Path of the option now checked; this is what the save row writes to settings.
     */
    private String currentPath;
    private CheckBox cameraCheck;
    /**
     * Only checks the box; the box's listener does the rest, so a row tap and a programmatic check
     * behave the same.
     */
    private View.OnClickListener cameraLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            ChangeGalleryPathFragment.this.cameraCheck.setChecked(true);
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    /**
     * Acts only on becoming checked. The unchecks it issues reach the other listeners with
     * isChecked false and stop there, so the three listeners never recurse: checking camera calls
     * otherCheck.setChecked(false), whose listener returns at once.
     */
    private CompoundButton.OnCheckedChangeListener cameraCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                ChangeGalleryPathFragment.this.currentPath = PathConfig.cameraPhotoPath;
                ChangeGalleryPathFragment.this.otherCheck.setChecked(false);
                ChangeGalleryPathFragment.this.xiangjiCheck.setChecked(false);
                ChangeGalleryPathFragment.this.updatePathDisplay(ChangeGalleryPathFragment.this.currentPath);
            }
        }
    };
    private RelativeLayout cameraLayout;
    private View.OnClickListener changePathClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Nothing is persisted until this row is clicked; checking an option only changes
            // currentPath and the display.
            AppContext.getInstance().getAccount().getSettings().setString(143, ChangeGalleryPathFragment.this.currentPath);
            ChangeGalleryPathFragment.this.showTips(ChangeGalleryPathFragment.this.getString(R.string.str_success_change_save_path), -13444413, 1500, 0);
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    private RelativeLayout changePathLayout;
    private CheckBox otherCheck;
    private View.OnClickListener otherLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            ChangeGalleryPathFragment.this.otherCheck.setChecked(true);
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    private CompoundButton.OnCheckedChangeListener otherCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                ChangeGalleryPathFragment.this.currentPath = PathConfig.faceuPath;
                ChangeGalleryPathFragment.this.cameraCheck.setChecked(false);
                ChangeGalleryPathFragment.this.xiangjiCheck.setChecked(false);
                ChangeGalleryPathFragment.this.updatePathDisplay(ChangeGalleryPathFragment.this.currentPath);
            }
        }
    };
    private TextView pathText;
    private RelativeLayout otherLayout;
    private TitleBar titleBar;
    private CheckBox xiangjiCheck;
    private RelativeLayout xiangjiLayout;
    private View.OnClickListener xiangjiLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            ChangeGalleryPathFragment.this.xiangjiCheck.setChecked(true);
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    private CompoundButton.OnCheckedChangeListener xiangjiCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                ChangeGalleryPathFragment.this.currentPath = PathConfig.cameraDirPath;
                ChangeGalleryPathFragment.this.otherCheck.setChecked(false);
                ChangeGalleryPathFragment.this.cameraCheck.setChecked(false);
                ChangeGalleryPathFragment.this.updatePathDisplay(ChangeGalleryPathFragment.this.currentPath);
            }
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_change_gallery_path;
    }

    @Override
    protected void onContentCreated(View view, Bundle savedState) {
        // getArguments() must be non-null; ConfigGalleryPathFragment sets current_path before
        // opening this fragment.
        this.currentPath = getArguments().getString("current_path");
        this.titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        this.pathText = (TextView) view.findViewById(R.id.tv_save_path);
        this.cameraCheck = (CheckBox) view.findViewById(R.id.cb_choose_camera);
        this.otherCheck = (CheckBox) view.findViewById(R.id.cb_choose_other);
        this.xiangjiCheck = (CheckBox) view.findViewById(R.id.cb_choose_xiangji);
        this.changePathLayout = (RelativeLayout) view.findViewById(R.id.rl_change_save_path);
        this.xiangjiLayout = (RelativeLayout) view.findViewById(R.id.rl_choose_xiangji);
        this.otherLayout = (RelativeLayout) view.findViewById(R.id.rl_choose_other);
        this.cameraLayout = (RelativeLayout) view.findViewById(R.id.rl_choose_camera);
        // Boxes cannot be toggled directly, so tapping a checked box cannot uncheck it and leave
        // no option selected; a row tap on an already checked option changes nothing.
        this.cameraCheck.setClickable(false);
        this.otherCheck.setClickable(false);
        this.xiangjiCheck.setClickable(false);
        // The third row is shown only when its directory exists. Otherwise it is gone.
        if (new File(PathConfig.cameraDirPath).exists()) {
            this.xiangjiLayout.setVisibility(View.VISIBLE);
        } else {
            this.xiangjiLayout.setVisibility(View.GONE);
        }
        // Listeners are attached before the initial setChecked calls below, so that initial check
        // also sets currentPath and the display.
        this.cameraCheck.setOnCheckedChangeListener(this.cameraCheckListener);
        this.otherCheck.setOnCheckedChangeListener(this.otherCheckListener);
        this.xiangjiCheck.setOnCheckedChangeListener(this.xiangjiCheckListener);
        this.cameraLayout.setOnClickListener(this.cameraLayoutClickListener);
        this.otherLayout.setOnClickListener(this.otherLayoutClickListener);
        this.xiangjiLayout.setOnClickListener(this.xiangjiLayoutClickListener);
        this.changePathLayout.setOnClickListener(this.changePathClickListener);
        this.titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                ChangeGalleryPathFragment.this.finish();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // A saved path matching none of the three options, null included, falls back to the camera
        // photo path; equals on the constant returns false for null.
        if (PathConfig.faceuPath.equals(this.currentPath)) {
            this.otherCheck.setChecked(true);
        } else if (PathConfig.cameraPhotoPath.equals(this.currentPath)) {
            this.cameraCheck.setChecked(true);
        } else if (PathConfig.cameraDirPath.equals(this.currentPath)) {
            this.xiangjiCheck.setChecked(true);
        } else {
            this.currentPath = PathConfig.cameraPhotoPath;
            this.cameraCheck.setChecked(true);
            // Called directly so the display is set even if setChecked fires no change event, as
            // happens when the box is already checked.
            updatePathDisplay(this.currentPath);
        }
    }

    /**
     * A path matching none of the three constants updates the text but leaves the title as it was.
     */
    private void updatePathDisplay(String path) {
        this.pathText.setText(path);
        if (PathConfig.faceuPath.equals(path)) {
            this.titleBar.setTitle("FaceU");
        } else if (PathConfig.cameraPhotoPath.equals(path)) {
            this.titleBar.setTitle("DCIM");
        } else if (PathConfig.cameraDirPath.equals(path)) {
            this.titleBar.setTitle("相机");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = super.onKeyDown(keyCode, event);
        // Only a back key that super did not consume closes the fragment.
        // Every other key returns super's result.
        if (bRet || KeyEvent.KEYCODE_BACK != keyCode) {
            return bRet;
        }
        // finish() closes the fragment, and returning true marks the back key as handled.
        finish();
        return true;
    }
}
