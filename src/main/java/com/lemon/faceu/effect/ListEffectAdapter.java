/*
 * Feeds a RecyclerView with effect thumbnails from two sources: onEffectsLoaded shows a group's
 * effects, and onGroupsLoaded shows the recently used effects from storage that still exist in the
 * loaded groups. showLoading switches to five spinner cells until data arrives. Redraws go through
 * refreshItems, which posts notifyDataSetChanged to mainHandler; onEffectsLoaded also posts its
 * field updates there. The inherited selectedEffectId is the shared selection, set by a cell click
 * or by onEffectStateChanged, and each bind compares it with the cell's effectId to choose the
 * highlight background.
 */
package com.lemon.faceu.effect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.loader.LoadParams;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Horizontal list of effect thumbnails. It shows placeholder cells while loading, then one cell
 * per effect, and marks the cell whose effectId equals selectedEffectId as selected.
 */
public class ListEffectAdapter extends EffectContentAdapter {

    final String TAG = "InterEffectAdapter";
    /**
     * Reported to the listener on every click; onGroupsLoaded sets it to -1 for the recent-use
     * list.
     */
    int groupIndex;

    // 0 while loading placeholders are shown, 1 once effect data is available
    int dataState;
    /**
     * What getItemCount returns. showLoading sets it to 5 while items keeps its old contents,
     * which is why binding checks dataState before reading items.
     */
    int itemCount = 0;

    CameraEffectData.EffectItem[] items = new CameraEffectData.EffectItem[0];
    String baseUrl;
    LoadParams.ImageSize thumbConfig = new LoadParams.ImageSize();

    static final int spacing = CommonUtils.dpToPx(8);
    /**
     * Sized so five and a half cells span the screen. For example, a 1080 px screen with spacing
     * of 24 px gives (1080 - 24) / 5.5 = 192 px, and cellWidth is then the larger of 192 and
     * tabWidth.
     */
    static final int itemWidth = (int) ((CommonUtils.getScreenWidth() - spacing) / 5.5f);
    static final int tabWidth = CommonUtils.dpToPx(62);
    static final int itemHeight = CommonUtils.dpToPx(100);
    static final int cellWidth = Math.max(itemWidth, tabWidth);

    RelativeLayout.LayoutParams firstItemParams;
    RelativeLayout.LayoutParams itemParams;
    RelativeLayout.LayoutParams extraParams;

    public ListEffectAdapter(Context context, EffectActionListener listener) {
        super(context, listener);
        thumbConfig.width = CommonUtils.dpToPx(50);
        thumbConfig.height = CommonUtils.dpToPx(50);

        // The first cell is wider by spacing so its leading spacer, sized by extraParams, fits
        // beside a full cell. Each of these three params objects is shared by every cell that uses
        // it.
        firstItemParams = new RelativeLayout.LayoutParams(cellWidth + spacing, itemHeight);
        itemParams = new RelativeLayout.LayoutParams(cellWidth, itemHeight);
        extraParams = new RelativeLayout.LayoutParams(spacing, itemHeight);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating without a parent drops the root's layout attributes, so the next line gives it
        // wrap-content params before binding sets the real size.
        View itemView = View.inflate(mContext, R.layout.inter_effect_item, null);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvViewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) rvViewHolder;

        // the first cell carries an extra leading spacer
        if (position == 0) {
            holder.itemRoot.setLayoutParams(firstItemParams);
            holder.extraLayout.setLayoutParams(extraParams);
            holder.extraLayout.setVisibility(View.VISIBLE);
        } else {
            holder.itemRoot.setLayoutParams(itemParams);
            holder.extraLayout.setVisibility(View.GONE);
        }

        // Placeholder mode: every cell shows the spinner and loses its click listener, whatever
        // items still holds.
        if (dataState == 0) {
            holder.loadingBar.setVisibility(View.VISIBLE);
            holder.contentImage.setVisibility(View.GONE);
            holder.contentLayout.setOnClickListener(null);

        } else if (position >= 0 && position < items.length) {
            CameraEffectData.EffectItem item = items[position];
            String url = baseUrl + item.path;

            holder.loadingBar.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.VISIBLE);
            com.bumptech.glide.Glide.with(mContext).load(url).apply(requestOptions).into(holder.contentImage);
            // The listener captures this cell's url, id, name and position at bind time.
            holder.contentLayout.setOnClickListener(new ItemClickListener(url, item.effectId, item.name, position));
            // Setting resource 0 removes the background, so a recycled cell does not keep an old
            // highlight.
            if (selectedEffectId != item.effectId) {
                holder.contentLayout.setBackgroundResource(0);
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.effect_item_selected_bg);
            }
        } else {
            Logger.e(TAG, "position unavailable");
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onEffectsLoaded(String baseUrl, int group, String groupName, CameraEffectData.EffectItem[] effects, int cursor, boolean more) {
        // Copied into finals for the posted runnable. The fields change only when that runnable
        // runs on mainHandler, and its refreshItems call posts one more message before the list
        // redraws.
        final String url = baseUrl;
        final CameraEffectData.EffectItem[] items = effects;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dataState = 1;
                ListEffectAdapter.this.baseUrl = url;
                ListEffectAdapter.this.items = items;
                itemCount = items.length;

                refreshItems();
            }
        });
    }

    @Override
    public void showLoading() {
        dataState = 0;
        // Unlike onEffectsLoaded, this changes the fields on the calling thread and only posts the
        // redraw.
        itemCount = 5;
        refreshItems();
    }

    @Override
    public void onEffectUpdated(long id) {

    }

    @Override
    public void onEffectStateChanged(int errcode, long effect) {
        // Whatever effect id the state change reports becomes the selection, and every cell
        // rebinds to move the highlight.
        selectedEffectId = effect;
        refreshItems();
    }

    @Override
    public void onGroupsLoaded(String baseUrl, CameraEffectData.EffectGroup[] groups) {
        dataState = 1;
        this.baseUrl = baseUrl;
        groupIndex = -1;

        List<InterEffectInfo> temp = AppContext.getInstance()
                .getInterEffectStorage()
                .getRecentlyUsed();

        // Index of every effect in every group by effectId; if two groups hold the same id, the
        // later group's item wins.
        HashMap<Integer, CameraEffectData.EffectItem> map = new HashMap<Integer, CameraEffectData.EffectItem>();
        for (CameraEffectData.EffectGroup g : groups) {
            for (CameraEffectData.EffectItem item : g.items) {
                map.put(item.effectId, item);
            }
        }

        // keep only recorded effects that still exist; drop stale records
        List<CameraEffectData.EffectItem> validItems = new ArrayList<>();
        int index = 0;
        for (; index < temp.size(); ++index) {
            InterEffectInfo effectInfo = temp.get(index);
            // The id is cast so the boxed key is an Integer like the map's keys; a Long key would
            // never equal them.
            CameraEffectData.EffectItem effectItem = map.get((int) effectInfo.getId());
            // For example, records for ids 3, 7 and 9 with only 3 and 9 loaded give items [3, 9]
            // in record order and delete the record for 7.
            if (effectItem != null) {
                validItems.add(effectItem);
            } else {
                AppContext.getInstance()
                        .getInterEffectStorage()
                        .deleteUseRecord((int) effectInfo.getId());
                Logger.i(TAG, "record effect item is delete: %d", effectInfo.getId());
            }
        }

        items = new CameraEffectData.EffectItem[validItems.size()];
        for (index = 0; index < validItems.size(); ++index) {
            items[index] = validItems.get(index);
        }
        itemCount = items.length;
        refreshItems();
    }

    @Override
    public void onGroupSelected(int group) {

    }

    /**
     * Posts even when already on the main thread, so the redraw always runs on a later turn of
     * mainHandler's loop.
     */
    void refreshItems() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemRoot;
        public RelativeLayout extraLayout;
        public RelativeLayout contentLayout;
        public ImageView contentImage;
        public ImageView failedImage;
        public ProgressBar loadingBar;

        public ItemViewHolder(View rootView) {
            super(rootView);
            itemRoot = (RelativeLayout) rootView.findViewById(R.id.rl_effect_item);
            extraLayout = (RelativeLayout) rootView.findViewById(R.id.rl_effect_item_extra);
            contentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_effect_item_content);
            contentImage = (ImageView) rootView.findViewById(R.id.iv_effect_item_content);
            failedImage = (ImageView) rootView.findViewById(R.id.iv_effect_item_failed);
            loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_effect_item_loading);
        }
    }

    /**
     * Handles a tap on a loaded cell. It publishes HideSettingContentEvent and makes this effect
     * the selection. It then tells the listener, passing groupIndex as it is at click time and the
     * bound position. Finally it redraws at once rather than through refreshItems.
     */
    @NBSInstrumented
    class ItemClickListener implements View.OnClickListener {
        String url;
        int effectId;
        int position;
        String effectName;
        ItemClickListener(String url, int id, String name, int pos) {
            this.url = url;
            this.effectId = id;
            this.position = pos;
            this.effectName = name;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            EventPool.getInstance().publish(new HideSettingContentEvent());
            selectedEffectId = effectId;

            if (ListEffectAdapter.this.listener != null) {
                ListEffectAdapter.this.listener.onEffectSelected(groupIndex, effectId, effectName, position);
            }
            notifyDataSetChanged();
            NBSEventTraceEngine.onClickEventExit();
        }
    }
}
