package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.uimodule.base.FullScreenFragment;

/**
 * A page of MultiSectionFragment that edits the payload of one sticker. The fields are filled
 * from it when the page shows; when the page finishes they are written back into it and the
 * sticker is handed to the parent, which stores it and shows the list again.
 */
abstract class StickerEditFragment extends FullScreenFragment {
    FilterGroup.StickerInfo stickerInfo;
    ArrayStringCodec.GpuFilterSettingsPairCallback listener;
    View rootView;

    /**
     * Must be called before the view is created for the fields to be filled.
     */
    public void setStickerInfo(FilterGroup.StickerInfo stickerInfo) {
        this.stickerInfo = stickerInfo;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement GpuFilterSettingsPairCallback, or attaching throws
        // ClassCastException.
        listener = (ArrayStringCodec.GpuFilterSettingsPairCallback) getParentFragment();
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        rootView = contentView;
        if (null != stickerInfo) {
            bind(contentView, stickerInfo.payload);
        }
    }

    @Override
    public void finishFragment(boolean delayed) {
        if (null != rootView && null != stickerInfo) {
            // read writes into the same payload, so the sticker is passed as both the old and the
            // new value.
            read(rootView, stickerInfo.payload);
            listener.replaceFilter(stickerInfo, stickerInfo);
        }
        super.finishFragment(delayed);
    }

    /**
     * Subclasses cast the payload to their sticker type; bind fills the fields and read writes
     * them back.
     */
    abstract void bind(View root, Object payload);

    abstract void read(View root, Object payload);
}
