/*
 * Backs a RecyclerView list of filter groups that starts as two loading placeholders and then
 * switches to one equal-width cell per group. showFilters and selectPosition post their changes to
 * a main-thread handler before notifying. onBindViewHolder decodes each group's preview and cover
 * images from dirPath and starts a FilterThumbTask when either is missing, tracking progress per
 * group id in stateMap. ThumbLoadCallback posts results back to the main thread and redraws only
 * if the cell's thumbnail view still carries that group id as its tag. ItemClickListener saves the
 * chosen group's version, moves the selection and informs the OnItemSelectedListener.
 */
package com.lemon.faceu.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.uimodule.view.TwoFaceImageView;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.HashMap;

public class FilterTypeAdapter extends RecyclerView.Adapter {
    /**
     * Bound to the main looper; list swaps, selection changes and thumbnail results are posted
     * here before they touch adapter state or views.
     */
    Handler handler;

    Context mContext;

    /**
     * 0 shows placeholders and 1 shows items; onBindViewHolder reads items only in mode 1.
     */
    int displayMode;
    int itemWidth;
    FilterManager.FilterGroup[] items = new FilterManager.FilterGroup[0];

    int selectedPosition = 0;
    boolean clickEnabled = true;
    /**
     * Read once at construction; when false, no tip is shown.
     */
    private boolean tipEnabled = AppContext.getInstance().isNewTipEnabled();
    // thumbnail state per group id: 0 new, 1 loading, 2 loaded, 3 failed
    HashMap<Integer, Integer> stateMap;


    String dirPath;
    FilterManager filterManager;

    /**
     * Kept apart from items.length: placeholder mode reports 2 while items may still be empty.
     */
    int itemCount;

    RelativeLayout.LayoutParams itemLayoutParams;

    OnItemSelectedListener selectlistener;


    FilterTypeAdapter(Context context, OnItemSelectedListener filterChanger) {
        this.mContext = context;
        this.selectlistener = filterChanger;
        this.handler = new Handler(Looper.getMainLooper());
        // Ids are plain positions (see getItemId).
        setHasStableIds(true);
        stateMap = new HashMap<>();
    }

    public void showPlaceholders() {
        this.displayMode = 0;
        // Two placeholders, each half the screen width and the full height.
        this.itemWidth = CommonUtils.getScreenWidth() / 2;
        this.itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.itemCount = 2;
        this.notifyDataSetChanged();
    }

    public void selectPosition(final int position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Width and layout params change at once, while items, mode and count change later on the main
     * thread. items must be non-empty, because a zero length divides by zero here.
     */
    public void showFilters(FilterManager filterManager, FilterManager.FilterGroup[] items, String dirPath) {
        itemWidth = CommonUtils.getScreenWidth() / items.length;
        itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.dirPath = dirPath;
        this.filterManager = filterManager;

        // The groups are copied into a new array, so later writes to the caller's array do not
        // reach the posted swap. Existing stateMap entries are kept, so a group that already
        // loaded or failed keeps its state across refreshes; only new ids start at 0.
        final FilterManager.FilterGroup[] groupsCopy = new FilterManager.FilterGroup[items.length];
        for (int i = 0; i < groupsCopy.length; i++) {
            groupsCopy[i] = items[i];

            if (stateMap.get(groupsCopy[i].groupId) == null) {
                stateMap.put(groupsCopy[i].groupId, 0);
            }
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                FilterTypeAdapter.this.items = groupsCopy;
                displayMode = 1;
                itemCount = FilterTypeAdapter.this.items.length;
                FilterTypeAdapter.this.notifyDataSetChanged();
            }
        });
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.filter_type_item, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        // One itemLayoutParams object is shared by every cell and gives each the width computed in
        // showPlaceholders or showFilters.
        if (itemLayoutParams != null) {
            viewHolder.itemLayout.setLayoutParams(itemLayoutParams);
        }
        if (displayMode == 0) {
            viewHolder.showLoading();
            // Placeholders take no clicks; clearing the listener also removes one left on a
            // recycled item cell.
            viewHolder.itemLayout.setOnClickListener(null);

        } else {
            FilterManager.FilterGroup item = items[position];
            viewHolder.itemLayout.setOnClickListener(new ItemClickListener(position, item, viewHolder.thumbView, viewHolder.tipView));
            // The group id tag lets ThumbLoadCallback tell whether this recycled view still shows
            // the group it loaded for.
            viewHolder.thumbView.setTag(item.groupId);
            viewHolder.titleView.setText(FilterTextUtil.translateFilterName(mContext, item.groupName));

            String thumb = this.dirPath + item.previewUrl;
            String cover = this.dirPath + item.coverUrl;
            // Both images are decoded synchronously on each bind; if both decode, the group is
            // marked 2 without starting a task.
            Bitmap thumbBm = BitmapLoader.loadFromStream(ImageOptions.getDefault(), thumb);
            Bitmap coverBm = BitmapLoader.loadFromStream(ImageOptions.getDefault(), cover);
            if (thumbBm == null || coverBm == null) {
                Integer state = this.stateMap.get(item.groupId);
                // State 0 starts the first load and marks the group 1, so later binds don't start
                // another. State 2 with a missing image starts another load but keeps state 2.
                // States 1 and 3 start nothing, which leaves a failed group to the click retry.
                if (state != null && state.intValue() == 0) {
                    this.stateMap.put(item.groupId, 1);
                    new FilterThumbTask(this.dirPath, item, new ThumbLoadCallback(viewHolder.thumbView, position)).loadImages();
                }
                if (state != null && state.intValue() == 2) {
                    new FilterThumbTask(this.dirPath, item, new ThumbLoadCallback( viewHolder.thumbView, position)).loadImages();
                }
            } else {
                ((ItemViewHolder) holder).thumbView.setBitmaps(thumbBm, coverBm);
                this.stateMap.put(item.groupId, 2);
            }
            // The state, read after any update above, picks the view: 1 shows the spinner, 2 the
            // thumbnail and title, and 3 hides all three; other values leave visibility as the
            // recycled view had it.
            Integer state = this.stateMap.get(item.groupId);
            if (state != null) {
                switch (state.intValue()) {
                    case 1:
                        viewHolder.showLoading();
                        break;
                    case 2:
                        viewHolder.showContent();
                        break;
                    case 3:
                        viewHolder.showIdle();
                        break;
                    default:
                        break;
                }
            }
            viewHolder.thumbView.setSelected(this.selectedPosition == position);
            viewHolder.titleView.setSelected(this.selectedPosition == position);

            // The tip shows only when tips are enabled and filterManager reports that the group's
            // version needs a download.
            if (this.tipEnabled && this.filterManager.needsDownload(item, item.version)) {
                viewHolder.tipView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tipView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the stable id, so ids follow slots, not groups.
        return position;
    }


    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    /**
     * ItemClickListener reads this flag at click time.
     */
    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
        notifyDataSetChanged();
    }

    /**
     * Cells are matched by the view's group id tag rather than by position.
     */
    class ThumbLoadCallback implements FilterThumbTask.ThumbTaskCallback {
        TwoFaceImageView thumbView;
        int position;

        ThumbLoadCallback(TwoFaceImageView view, int position) {
            this.thumbView = view;
            this.position = position;
        }

        @Override
        public void onBothLoaded(final int groupId, final Bitmap thumbBitmap, final Bitmap coverBitmap) {
            FilterTypeAdapter.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Object obj = ThumbLoadCallback.this.thumbView.getTag();
                    FilterTypeAdapter.this.stateMap.put(groupId, 2);
                    if (obj != null && groupId == ((Integer) obj).intValue()) {
                        ThumbLoadCallback.this.thumbView.setBitmaps(thumbBitmap, coverBitmap);
                        FilterTypeAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onLoadFailed(final int groupId) {
            FilterTypeAdapter.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    FilterTypeAdapter.this.stateMap.put(groupId, 3);
                    Object obj = ThumbLoadCallback.this.thumbView.getTag();
                    if (obj != null && groupId == ((Integer) obj).intValue()) {
                        ThumbLoadCallback.this.thumbView.setBitmaps(null, null);
                        FilterTypeAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @NBSInstrumented
    class ItemClickListener implements View.OnClickListener {
        int position;
        FilterManager.FilterGroup group;
        TwoFaceImageView thumbView;
        ImageView tipView;

        ItemClickListener(int position, FilterManager.FilterGroup item, TwoFaceImageView thumbView, ImageView tipView) {
            this.position = position;
            this.group = item;
            this.thumbView = thumbView;
            this.tipView = tipView;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Clicks on the selected cell, or while clicks are disabled, change nothing here but
            // still publish HideSettingContentEvent below.
            if (FilterTypeAdapter.this.selectedPosition != this.position && FilterTypeAdapter.this.clickEnabled) {
                // retry thumbnails that failed to load
                if (stateMap.get(group.groupId) != null && FilterTypeAdapter.this.stateMap.get(Integer.valueOf(this.group.groupId)).intValue() == 3) {
                    FilterTypeAdapter.this.stateMap.put(this.group.groupId, 1);
                    new FilterThumbTask(FilterTypeAdapter.this.dirPath, this.group, new ThumbLoadCallback(this.thumbView, this.position)).loadImages();
                }
                // Saves the group's version with filterManager before the selection moves and the
                // listener is told.
                FilterTypeAdapter.this.filterManager.saveLoadedVersion(items[this.position]);
                FilterTypeAdapter.this.selectedPosition = this.position;
                // hasTip is true when the tip view was VISIBLE at click time, before the saved
                // version can hide it on rebind.
                FilterTypeAdapter.this.selectlistener.onItemSelected(this.position, this.tipView.getVisibility() == View.VISIBLE);
                FilterTypeAdapter.this.notifyDataSetChanged();
            }
            // Published on every click, whether or not the selection changed.
            EventPool.getInstance().publish(new HideSettingContentEvent());
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        ProgressBar loadingBar;
        TwoFaceImageView thumbView;
        TextView titleView;
        ImageView tipView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.thumbView = (TwoFaceImageView) itemView.findViewById(R.id.iv_filter_type_item);
            this.itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_filter_type_item);
            this.tipView = (ImageView) itemView.findViewById(R.id.iv_filter_type_item_tip);
            this.loadingBar = (ProgressBar) itemView.findViewById(R.id.pb_filter_type_item_loading);
            this.titleView = (TextView) itemView.findViewById(R.id.tv_filter_type_title);
        }

        /**
         * INVISIBLE keeps the thumbnail and title taking up space, so the cell size does not
         * change while the spinner shows.
         */
        void showLoading() {
            this.thumbView.setVisibility(View.INVISIBLE);
            this.titleView.setVisibility(View.INVISIBLE);
            this.loadingBar.setVisibility(View.VISIBLE);
        }

        void showContent() {
            this.thumbView.setVisibility(View.VISIBLE);
            this.titleView.setVisibility(View.VISIBLE);
            this.loadingBar.setVisibility(View.GONE);
        }

        /**
         * Used for failed groups: thumbnail and title stay hidden and no spinner shows.
         */
        void showIdle() {
            this.thumbView.setVisibility(View.INVISIBLE);
            this.titleView.setVisibility(View.INVISIBLE);
            this.loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * position is the adapter slot, an index into the groups passed to showFilters.
     */
    interface OnItemSelectedListener {
        void onItemSelected(int position, boolean hasTip);
    }
}
