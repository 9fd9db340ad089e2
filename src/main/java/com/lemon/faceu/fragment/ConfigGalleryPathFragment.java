/*
 * Shows the directory photos are saved to and opens ChangeGalleryPathFragment as a child fragment
 * to change it. The displayed path is read again from FileUtil.getSaveDir each time
 * onFragmentVisible runs, and the same call supplies the child's current_path argument when the
 * change row is tapped.
 */
package com.lemon.faceu.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ConfigGalleryPathFragment extends FullScreenFragment {
    private RelativeLayout changePathLayout;
    View.OnClickListener changePathClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            Bundle argument = new Bundle();
            // The child uses this value to decide which option starts checked; a value matching
            // none of its options makes it start on the camera photo path.
            argument.putString("current_path", FileUtil.getSaveDir(false));
            ChangeGalleryPathFragment fragment = new ChangeGalleryPathFragment();
            fragment.setArguments(argument);
            ConfigGalleryPathFragment.this.startChildFragment(fragment);
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    private TextView pathText;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_config_gallery_path;
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // Each time the fragment becomes visible, the status bar is shown and the path label is
        // re-read.
        FuActivity.showStatusBar((FuActivity) getActivity());
        this.pathText.setText(FileUtil.getSaveDir(false));
    }

    protected boolean usesTitleBar() {
        return true;
    }

    @Override
    protected void onContentCreated(View view, Bundle savedState) {
        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        this.pathText = (TextView) view.findViewById(R.id.tv_save_path);
        this.changePathLayout = (RelativeLayout) view.findViewById(R.id.rl_change_save_path);
        this.changePathLayout.setOnClickListener(this.changePathClickListener);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Back navigation goes through the activity's back handling rather than finishing
                // this fragment directly.
                ConfigGalleryPathFragment.this.getActivity().onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }
}
