package com.lemon.faceu.albumimport;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

/**
 * The album's decorate screen for the file the gallery hands it ("file_path"): an mp4 video gets
 * the video decorate page (with its preview and cut pages), a picture the picture decorate page.
 */
public class ActivityDecorateGalleryBase extends FuActivity {

    @Override
    protected int getContentLayoutId() {
        // No layout of its own: the page is added into fl_content_container instead.
        return 0;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return;  // the page comes back with the activity
        }
        String path = getIntent().getStringExtra("file_path");
        // Only the extension decides. A missing path, or any name not ending in .mp4 (in any
        // case), goes to the picture page.
        BaseDecorateFragment page = path != null && path.toLowerCase().endsWith(".mp4")
                ? new VideoDecorateFragment() : new PhotoDecorateFragment();
        Bundle args = new Bundle();
        args.putString("file_path", path);
        page.setArguments(args);
        page.setInScreen(true);
        page.setFragmentVisible();
        getSupportFragmentManager().beginTransaction().add(R.id.fl_content_container, page).commit();
    }
}
