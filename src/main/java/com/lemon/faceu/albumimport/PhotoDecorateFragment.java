/*
 * Shows one album picture under the decorate tools and saves it, with what was drawn on it, as a
 * JPEG. onViewReady reads the path, decodes the picture and wires the back and capture buttons.
 * onResumeFragment then finds the child DecorateToolFragment, or adds one sized to the picture's
 * aspect ratio. The capture button does two jobs: a tap runs save, and once save has succeeded the
 * next tap leaves. While the effect bar or the decorate canvas is shown, it hides the buttons or
 * the bottom bar it would cover.
 */
package com.lemon.faceu.albumimport;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.decorate.DecorateToolFragment;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceuoversea.R;

import java.io.File;

/**
 * The album's picture decorate page: the picture at "file_path" under the decorate tools (text,
 * paint, stickers) and the filter and effect bars. Save writes the picture with what was put on
 * it into the gallery folder as a JPEG; a second tap, or back, closes the screen. The chosen filter
 * is kept but not drawn on the picture: the app has no renderer of filters over a still picture.
 */
public class PhotoDecorateFragment extends BaseDecorateFragment {
    String filePath;
    Bitmap picture;

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_decorate_gallery_picture;
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        // Saved state is checked before the arguments, so after recreation the path comes from
        // onSaveInstanceState, which writes it under the same key.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        filePath = args == null ? null : args.getString("file_path");
        // A missing path leaves picture null, and the view then shows nothing. In that case save
        // reports failure without writing.
        picture = filePath == null ? null : BitmapLoader.loadFile(filePath, null);
        ((ImageView) contentRoot.findViewById(R.id.iv_decorate_picture)).setImageBitmap(picture);

        bottomLeftButton.setOnClickEffectButtonListener(new EffectsButton.EffectsButtonListener() {
            @Override
            public void onEffectFinished() {
                // If there are decorations, the user is asked before leaving; with none, the
                // screen just goes back.
                if (hasDecorateChanges()) {
                    showAbortEditDialog();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful save, the button's succeeded state turns the next tap into
                // leaving. onContentReset puts the button back, so the tap after that saves again.
                if (captureButton.isSucceeded()) {
                    getActivity().onBackPressed();
                } else {
                    save();
                }
            }
        });
        bindFilterViews();
    }

    void save() {
        reportClick("save");
        captureButton.startProcessing();
        String dir = FileUtil.getSaveDir(true);
        // The folder is created before the file is named, so the JPEG write has a directory to go
        // into.
        StringUtils.makeDirs(dir);
        File file = new File(dir, FileUtil.createTimestampFileName() + ".jpg");
        // composeBitmap puts the decorations onto the picture. A null picture short-circuits here,
        // and the save counts as failed without touching the disk.
        boolean saved = picture != null && BitmapUtil.saveAsJpegFile(composeBitmap(picture), file);
        if (saved) {
            // Only a file that was actually written is handed to the media scanner, so it appears
            // in the gallery.
            FileUtil.scanFileToMediaStore(getContext(), file.getAbsolutePath());
        }
        captureButton.stopProcessing(saved);
        // On success, the tip names the save folder in black; on failure, it shows the save-failed
        // text in red. Either tip is shown for 1000.
        showTipsWithView(saved ? FileUtil.getSaveDirDisplayName(true) : getString(R.string.str_save_failed),
                getResources().getColor(saved ? R.color.black : R.color.red), 1000, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("file_path", filePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResumeFragment() {
        // The child fragment outlives recreation in the child fragment manager, so it is looked up
        // first and only created when absent. setMediaType still runs on every resume.
        decorateController = (DecorateToolFragment) getChildFragmentManager().findFragmentById(R.id.fl_frag_decorate_tool);
        if (decorateController == null) {
            decorateController = new DecorateToolFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("decorate_type", 0);
            // The ratio is width over height; for example, 1080 x 1920 gives 0.5625. Casting to
            // float before dividing keeps the fraction, and with no picture a square ratio of 1 is
            // sent.
            bundle.putFloat("content_ratio", picture == null ? 1f : (float) picture.getWidth() / picture.getHeight());
            decorateController.setArguments(bundle);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_frag_decorate_tool, decorateController);
            transaction.commit();
        }
        decorateController.setMediaType(1);
    }

    @Override
    protected void onNoFriendSelected() {
        // The flag is cleared along with hiding the bar, so the base class state matches what is
        // on screen.
        chooseBarShown = false;
        chooseBar.setVisibility(View.GONE);
    }

    @Override
    void showEffectBarContent() {
        // The back and capture buttons stay hidden while the effect bar is open;
        // hideEffectBarContent restores them.
        bottomLeftButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.GONE);
    }

    @Override
    void hideEffectBarContent() {
        bottomLeftButton.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPanelDismiss() {
    }

    @Override
    public void onToolbarToggle(boolean isVisible) {
        galleryBottomBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCanvasToggle(boolean isVisible) {
        // The bottom bar is shown exactly when the canvas is not, which is the reverse of
        // onToolbarToggle.
        onToolbarToggle(!isVisible);
    }

    @Override
    public void onContentReset() {
        // A save in progress is left running; otherwise the capture button returns to its first
        // state, so the next tap saves again.
        if (!captureButton.isRunning()) {
            captureButton.reset();
        }
    }

    @Override
    public void onGridChange(int index) {
    }

    @Override
    void applyFilter(GpuFilter filter, int filterIndex, String filterDesc, int filterType) {
        // The filter is only recorded into the base class fields; nothing here redraws the picture
        // with it.
        decorateMode = filterType;
        currentFilter = filter;
    }
}
