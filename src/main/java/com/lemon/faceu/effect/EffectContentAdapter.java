/*
 * Abstract base for the effect list adapters. It holds the listener that receives effect
 * selections, the context, the selected effect id, a handler on the main looper and shared Glide
 * request options. Subclasses implement the abstract callbacks: show loading, switch group,
 * receive loaded groups or effects, and track each effect's load state and updates.
 * releaseListener drops the listener, so later selections reach no one.
 */
package com.lemon.faceu.effect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceuoversea.R;

public abstract class EffectContentAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    EffectActionListener listener;
    Context mContext;
    long selectedEffectId;
    Handler mainHandler;

    public com.bumptech.glide.request.RequestOptions requestOptions;

    /**
     * After this, subclass code that reads listener has to handle null.
     */
    public void releaseListener() {
        if (listener != null) {
            listener = null;
        }
    }

    public EffectContentAdapter(Context context, EffectActionListener listener) {
        // Starts at -1 when filtering is disabled, otherwise at the effect id last stored with
        // CommonUtils.setLastEffectId; after that it holds the id of the selected effect.
        this.selectedEffectId =
                FilterManager.getFilterEnabled() ?
                        CommonUtils.getLastEffectId() :
                        -1;
        this.mContext = context;
        this.listener = listener;
        // Work posted to this handler runs on the UI thread, where views may be touched.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Glide shows the loading drawable while an image is fetched and the empty drawable if the
        // request fails.
        this.requestOptions =
                new com.bumptech.glide.request.RequestOptions()
                        .placeholder(R.drawable.drawable_pb_loading)
                        .error(R.drawable.drawable_empty);
    }

    public abstract void showLoading();

    public abstract void onGroupSelected(int groupId);

    public abstract void onEffectsLoaded(String dirPath, int selectedId,
                                 String groupName, CameraEffectData.EffectItem[] effects, int size, boolean showEffectTypeId);

    public abstract void onGroupsLoaded(String dirPath, CameraEffectData.EffectGroup[] groups);

    public abstract void onEffectStateChanged(int loadState, long resId);

    public abstract void onEffectUpdated(long resId);

}
