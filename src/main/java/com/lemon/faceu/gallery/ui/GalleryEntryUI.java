package com.lemon.faceu.gallery.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.base.FuActivity;

/**
 * The gallery screen: the thumbnail grid of ThumbPreviewFragment, set up from the extras it is
 * started with (media type and source, folder, crop, path or import mode, selection limit). Leaving
 * the grid finishes it; a class given under "jump_intent_on_finsih" is started then.
 */
public class GalleryEntryUI extends FuActivity implements ThumbPreviewFragment.PreviewExitListener {

    ThumbPreviewFragment previewFragment;

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        // After recreation the restored fragment is found here, so it isn't added a second time.
        previewFragment = (ThumbPreviewFragment) getSupportFragmentManager().findFragmentById(contentContainer.getId());
        if (previewFragment == null) {
            previewFragment = new ThumbPreviewFragment();
            Bundle args = getIntent().getExtras();
            // All start extras go to the fragment as its arguments.
            previewFragment.setArguments(args == null ? new Bundle() : args);
            previewFragment.setInScreen(true);
            previewFragment.setFragmentVisible();
            getSupportFragmentManager().beginTransaction().add(contentContainer.getId(), previewFragment).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the key first; back finishes only when the fragment doesn't take it.
        if (previewFragment != null && previewFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPreviewExit() {
        finish();
    }

    @Override
    public void finish() {
        // Every finish, by back or by leaving the grid, starts the named class first, and only
        // when the value under "class" is a Class.
        Bundle jump = getIntent().getBundleExtra("jump_intent_on_finsih");
        if (jump != null && jump.getSerializable("class") instanceof Class) {
            startActivity(new Intent(this, (Class<?>) jump.getSerializable("class")));
        }
        super.finish();
    }
}
