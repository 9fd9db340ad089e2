package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lemon.faceu.editor.ResourceIds;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;
import com.lemon.faceu.uimodule.base.FullScreenFragment;

/**
 * A page of SingleFilterFragment that edits one face sticker: its frames, trigger and where it
 * sits on the face. When the page finishes the fields are written back into the sticker, which
 * is handed to the parent.
 */
public class PointFilterFragment extends FullScreenFragment {
    ArrayStringCodec.GpuEffectPairCallback listener;
    PointFilter filterData;
    View rootView;

    @Override
    protected int getContentLayoutId() {
        return ResourceIds.LayoutRes.layout_dynamic_data_dsd_config;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement GpuEffectPairCallback, or attaching throws
        // ClassCastException.
        listener = (ArrayStringCodec.GpuEffectPairCallback) getParentFragment();
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        rootView = contentView;
        // Shows a sticker that was bound before the view existed.
        bindPointFilter(filterData);
    }

    /** May run before the view exists; the sticker is then shown once it does. */
    public void bindPointFilter(PointFilter filter) {
        filterData = filter;
        if (null != rootView && null != filter) {
            ConfigForm.bindPoint(rootView, filter);
        }
    }

    @Override
    public void finishFragment(boolean delayed) {
        // Nothing is written or reported if the view was never created or no sticker was bound.
        if (null != rootView && null != filterData) {
            ConfigForm.readPoint(rootView, filterData);
            // The sticker is edited in place, so it is passed as both the old and the new value.
            listener.onFilterUpdated(filterData, filterData);
        }
        super.finishFragment(delayed);
    }
}
