/*
 * Backs a horizontal row of filter tiles in a RecyclerView. setFilterContent takes the item array,
 * then posts to the main thread to swap it in and seed two state maps: loadStates tracks each
 * tile's preview/cover bitmap load, and itemStatus holds the downloaded value read from filter
 * storage. Binding starts the asynchronous bitmap and filter-parameter loads. Their callbacks post
 * back to mainHandler, update the maps and redraw. A tap either retries a failed image load,
 * starts a download, or selects the filter. The selection is stored per filter type in the static
 * filterValues when FilterManager.getFilterEnabled() is true, and in the per-instance
 * defaultValues when it is false; the listener is then notified.
 */
package com.lemon.faceu.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.database.FilterInfo;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.effect.EffectDataManager;
import com.lemon.faceu.common.events.FilterUseEvent;
import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.ActionThrottle;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.device.LowEndDetector;
import com.lemon.faceu.filter.FilterManager.FilterGroup;
import com.lemon.faceu.filter.FilterManager.FilterItem;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.report2.EventReport;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.view.TwoFaceImageView;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.HashMap;

public class FilterAdapter extends RecyclerView.Adapter {
    private static final String TAG = FilterAdapter.class.getSimpleName();
    /**
     * Static, so all adapter instances share it. setShowEditTip changes it, and setFilterContent
     * sets it to the inverse of the effect's isModified() in edit-mode groups.
     */
    static boolean showEditTip;
    // temp caches

    HashMap<Integer, FilterParams> filterDataMap;

    // necessary data
    Context mContext;
    /**
     * Called only from the tap handler. The select branch returns early when this is null.
     */
    FilterAdapterListener listener;
    /**
     * Starts empty and is replaced only inside the runnable that setFilterContent posts, so it
     * changes only on the main thread.
     */
    FilterItem[] filterItems = new FilterItem[0];
    /**
     * Must be non-null once setFilterContent runs. Its type decides edit mode, and its groupId is
     * the key used to look up the edited effect in the caller's values map.
     */
    FilterGroup filterGroup;
    int contentWidth;
    int contentHeight;
    int itemIconSize;
    /**
     * The key into filterValues and defaultValues. Names are shown only when it equals 1.
     */
    int filterType;
    /**
     * 0 makes every bound tile a loading placeholder without reading filterItems; 1 means
     * filterItems is populated and bound normally.
     */
    int loadState;
    private boolean blockedByPermission;
    /**
     * Set by updateSelection; while true, every bound tile is made unclickable and faded.
     */
    public boolean hasActiveSticker;

    /**
     * Static, so every adapter instance shares it. setFilterContent replaces it with the caller's
     * map, or with an empty map when the caller passes null; bind checks activeValues for null.
     */
    static HashMap<Integer, Integer> filterValues = new HashMap<>();
    /**
     * Per-type selection used while the filter feature is disabled; survives setFilterContent
     * calls for this instance.
     */
    HashMap<Integer, Integer> defaultValues = new HashMap<>();

    /**
     * Reassigned at the start of each bind's status step to whichever of the two value maps is
     * active.
     */
    HashMap<Integer, Integer> activeValues;

    /**
     * Kept separate from filterItems.length because setContentSize forces 6 placeholder rows
     * before any items exist.
     */
    int itemCount = 0;

    // clue to ui
    int normalTextColor;
    int selectedTextColor;

    /**
     * Loader and download callbacks post their map updates and redraws here, so adapter state is
     * only touched on the main thread from those paths.
     */
    Handler mainHandler;
    /**
     * filterId to the downloaded value from filter storage. Values 1, 2 and 3 pick the tile
     * overlay in bind and the tap action in ItemClickListener; ids never found in storage have no
     * entry, and taps on them are ignored.
     */
    HashMap<Integer, Integer> itemStatus;
    /**
     * filterId to bitmap-pair load state: 0 not started, 1 loading, 2 loaded, 3 failed, as set by
     * bind, ImageLoadCallback and the retry tap.
     */
    HashMap<Integer, Integer> loadStates;

    // recorded data
    boolean hasEditMode = false;
    /**
     * True after a tap on an already-selected edit-mode tile other than position 0; draws the
     * selected tile in editing style.
     */
    boolean editingSelected = false;

    // path
    String resourceDir;

    /**
     * One LayoutParams object shared by every bound content layout; null until the first posted
     * item swap.
     */
    RelativeLayout.LayoutParams itemLayoutParams;
    private WidthProvider sizeProvider;

    public FilterAdapter(Context mContext, FilterAdapterListener listener, int width, int height,
                         WidthProvider sizeProvider) {
        this.mContext = mContext;
        this.sizeProvider = sizeProvider;
        this.contentWidth = width;
        this.contentHeight = height;
        // Stable ids are on, but getItemId returns the position, so ids follow rows, not filters.
        setHasStableIds(true);
        this.listener = listener;
        this.itemStatus = new HashMap<>();
        this.filterDataMap = new HashMap<>();

        loadStates = new HashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());

        // Both colours are resolved once here and reused for every bind.
        normalTextColor = ContextCompat.getColor(mContext, R.color.filter_text_color);
        selectedTextColor = ContextCompat.getColor(mContext, R.color.app_color);
    }

    public void setShowEditTip(boolean showEditTip) {
        // Redraws only on an actual change and only when this adapter is in edit mode, because the
        // tip is drawn only in edit mode.
        if (FilterAdapter.showEditTip != showEditTip) {
            FilterAdapter.showEditTip = showEditTip;
            if (hasEditMode) {
                notifyDataSetChanged();
            }
        }
    }

    public void setContentSize(int w, int h) {
        // Returns the adapter to the placeholder state: 6 loading tiles and cleared click
        // listeners until setFilterContent's posted runnable sets loadState back to 1.
        loadState = 0;
        this.contentWidth = w;
        this.contentHeight = h;
        itemCount = 6;
        notifyDataSetChanged();
    }

    /**
     * Square icon side: contentWidth minus 5dp on each side. For example, with dpToPx(5) = 15 and
     * contentWidth 150, the result is 120.
     */
    private int getIconSize() {
        return contentWidth - 2 * CommonUtils.dpToPx(5);
    }

    public void setFilterContent(final String resourceDir, final int type,
                                 FilterItem[] items, final FilterGroup filterGroup,
                                 final HashMap<Integer, Integer> values) {
        // The value, group and width fields change immediately on the calling thread, but the item
        // array is swapped in only later on the main thread. When items is null nothing is posted
        // and the previous items stay.
        Logger.d(TAG, "setFilterContent :" + type);
        this.resourceDir = resourceDir;
        // Replaces the static map for all instances; the caller's map is kept, not copied, so
        // later writes go into it.
        filterValues = values != null ? values : new HashMap<Integer, Integer>();
        this.filterType = type;
        this.filterGroup = filterGroup;
        // Overrides any width set by the constructor or setContentSize with the width for this
        // type.
        this.contentWidth = sizeProvider.getContentWidth(type);
        this.hasEditMode = filterGroup.type == 1;

        if (items != null) {
            // translate into adapter items
            final FilterItem[] copy = new FilterItem[items.length];
            for (int i = 0; i < items.length; ++i) {
                copy[i] = items[i];
            }

            // try keep default filter values
            if (!FilterManager.getFilterEnabled()) {
                // With the feature disabled, the first item becomes the default selection for this
                // type, but only the first time the type is seen.
                if (defaultValues.get(type) == null && items.length > 0) {
                    defaultValues.put(type, items[0].filterId);
                }
            }

            // set up edit mode parameters
            if (hasEditMode) {
                // The tip shows only when the caller's values hold an effect for this group and
                // that effect is unmodified.
                if (values != null && values.get(this.filterGroup.groupId) != null) {
                    if (FilterManager.getFilterEnabled()) {
                        showEditTip = !EffectDataManager.getEffectData(values.get(this.filterGroup.groupId)).isModified();
                    }
                }
            }

            // Posted so that filterItems, itemCount and notifyDataSetChanged change together on
            // the main thread, as RecyclerView requires.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FilterAdapter.this.filterItems = copy;
                    itemCount = filterItems.length;
                    FilterAdapter.this.loadState = 1;

                    for (FilterItem item : filterItems) {
                        FilterInfo localInfo = AppContext.getInstance().getFilterStorage().queryById
                                (item.filterId);

                        // Seeds 0 only for new ids, so a load already in flight or finished for a
                        // filter keeps its state across content changes.
                        if (loadStates.get(item.filterId) == null) {
                            loadStates.put(item.filterId, 0);
                        }

                        // Filters missing from storage get no itemStatus entry, so bind shows no
                        // ready overlay for them and taps on them are ignored.
                        if (localInfo != null) {
                            itemStatus.put((int) localInfo.getId(), localInfo.getDownloaded());
                        }
                    }

                    // With 1 to 6 items the tiles widen to fill six slots. For example,
                    // contentWidth 100 with 3 items gives itemIconSize 100*6/3 = 200 and params
                    // 200 wide by 100 tall. With 0 or more than 6 items the params are
                    // contentWidth square, and itemIconSize keeps its previous value.
                    if (itemCount <= 6 && itemCount != 0) {
                        itemIconSize = FilterAdapter.this.contentWidth * 6 / itemCount;
                        itemLayoutParams = new RelativeLayout.LayoutParams(itemIconSize,
                                FilterAdapter.this.contentWidth);
                    } else {
                        itemLayoutParams = new RelativeLayout.LayoutParams(FilterAdapter.this
                                .contentWidth, FilterAdapter.this.contentWidth);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Looks up the index on the IO scheduler and hands it to the main thread; a result of -1 is
     * dropped. Only that row is redrawn, and the selection maps are not changed here.
     */
    void selectFilterById(long id) {
        io.reactivex.Observable.just(id).subscribeOn(io.reactivex.schedulers.Schedulers.io()).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return findIndex((Long) o);
            }

            public Integer findIndex(Long id) {
                return FilterAdapter.this.findFilterIndex(id);
            }
        }).observeOn(AndroidSchedulers.mainThread()).filter(new Predicate() {
            @Override
            public boolean test(Object o) throws Exception {
                return isValidIndex((Integer) o);
            }

            public boolean isValidIndex(Integer id) {
                return id != -1;
            }
        }).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                selectFilter((Integer) o);
            }

            public void selectFilter(Integer id) {
                FilterAdapter.this.notifyItemChanged(id);
            }
        });
    }

    /**
     * Returns -1 when there are no items, the id is not in storage, or no item has that id. On a
     * match it also refreshes that item's itemStatus from storage.
     */
    int findFilterIndex(long id) {
        if (filterItems == null || filterItems.length == 0) {
            return -1;
        }

        FilterInfo localInfo = AppContext.getInstance().getFilterStorage().queryById(id);
        if (localInfo == null) {
            return -1;
        }
        for (int i = 0; i < filterItems.length; ++i) {
            if (filterItems[i].filterId == id) {
                itemStatus.put(filterItems[i].filterId, localInfo.getDownloaded());
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts the download; FilterStatusCallback rereads the stored state whether it succeeds or
     * fails.
     */
    void applyFilter(String filterPath, final FilterInfo filterInfo) {
        new FilterDownloader(new FilterStatusCallback(filterInfo.getId()))
                .start(filterPath, filterInfo);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Holder sizes are fixed here from the current fields; recycled holders keep them unless
        // bind overrides them through itemLayoutParams.
        View itemView = View.inflate(mContext, R.layout.filter_item, null);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, (int) mContext
                .getResources().getDimension(R.dimen.choose_filter_content_height)));
        ItemViewHolder viewHolder = new ItemViewHolder(itemView);

        // item layout params
        RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams(itemIconSize, itemIconSize);
        viewHolder.contentLayout.setLayoutParams(itemLayoutParams);

        // name text layout params
        RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) viewHolder.nameText.getLayoutParams();
        nameLayoutParams.height = contentHeight;
        viewHolder.nameText.setLayoutParams(nameLayoutParams);

        // icon image params
        RelativeLayout.LayoutParams iconImageParams = (RelativeLayout.LayoutParams) viewHolder
                .filterIcon.getLayoutParams();
        iconImageParams.width = contentWidth;
        iconImageParams.height = contentWidth;
        viewHolder.filterIcon.setLayoutParams(iconImageParams);

        // editing tip layout params
        RelativeLayout.LayoutParams editParams = (RelativeLayout.LayoutParams) viewHolder
                .editingTip.getLayoutParams();
        // Places the editing tip midway within half of the space left below the icon in a 90dp
        // tile. For example, with dpToPx(90) = 270, contentWidth 150, tip height 20 and offset 4:
        // bottomMargin = 4 + (60 - 20) / 2 = 24.
        int triangleHeight = CommonUtils.dpToPx(90) - contentWidth;
        int offset = CommonUtils.dpToPx(1.5f);
        editParams.bottomMargin = offset + (triangleHeight / 2 - editParams.height) / 2;
        viewHolder.editingTip.setLayoutParams(editParams);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
        // Order matters: layout, click listener, bitmaps, selection, parameter data and overlays
        // come first, and the blocked-state step runs last so it overrides selection and the tip.
        final ItemViewHolder holder = (ItemViewHolder) v;

        // update item layout params
        if (itemLayoutParams != null) {
            holder.contentLayout.setLayoutParams(itemLayoutParams);
            RelativeLayout.LayoutParams itemParams =
                    (RelativeLayout.LayoutParams) holder.filterIcon.getLayoutParams();
            // Centres the icon and shrinks it to getIconSize inside the shared content params.
            itemParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            itemParams.height = getIconSize();
            itemParams.width = getIconSize();
            Logger.d(TAG, "filter image width:" + getIconSize());
            holder.filterIcon.setLayoutParams(itemParams);
        }

        // Placeholder rows don't index filterItems, so 6 forced rows are bound without touching
        // the array.
        if (loadState == 0) {
            holder.showLoading();
            holder.contentLayout.setOnClickListener(null);
        } else {
            final FilterItem item = filterItems[i];
            final int id = item.filterId;
            final String name = item.name;
            if (!StringUtils.isEmpty(name) && filterType == 1) {
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(FilterTextUtil.translateFilterName(mContext, name));
            } else {
                holder.nameText.setVisibility(View.GONE);
            }
            holder.contentLayout.setOnClickListener(new ItemClickListener(holder, i, item));

            // bitmap loading handling
            holder.filterIcon.setTag(R.id.filter_id_key, id);
            String previewPair = resourceDir + item.previewUrl;
            String coverPair = resourceDir + item.coverUrl;

            // Tries a synchronous load first; when both bitmaps decode, the tile is marked loaded
            // and drawn without a background load.
            Bitmap previewBitmap = BitmapLoader.loadFromStream(ImageOptions.getDefault(), previewPair);
            Bitmap coverBitmap = BitmapLoader.loadFromStream(ImageOptions.getDefault(), coverPair);
            if (previewBitmap != null && coverBitmap != null) {
                loadStates.put(id, 2);
                holder.filterIcon.setBitmaps(previewBitmap, coverBitmap);
            } else {
                // Starts a background load only from state 0 (first bind) or 2 (marked loaded
                // earlier but not decodable now). State 1 is already loading, and state 3 waits
                // for a tap to retry.
                Integer loadState = loadStates.get(id);
                if (loadState != null && loadState == 0) {
                    loadStates.put(id, 1);
                    new BitmapPairLoader(id, previewPair, coverPair, new ImageLoadCallback(id,
                            holder)).start();
                }
                if (loadState != null && loadState == 2) {
                    new BitmapPairLoader(id, previewPair, coverPair, new ImageLoadCallback(id,
                            holder)).start();
                }
            }

            // status handling
            activeValues = FilterManager.getFilterEnabled() ? filterValues : defaultValues;
            if (activeValues != null) {
                // Compares the stored Integer with the int id, which unboxes it and compares
                // values.
                if (activeValues.get(filterType) != null && activeValues.get(
                        filterType) == id) {
                    holder.filterIcon.setSelected(true);
                    holder.nameText.setTextColor(selectedTextColor);


                    // Editing style and the tip are drawn only on the selected tile, and only in
                    // edit-mode groups.
                    if (hasEditMode && editingSelected) {
                        holder.filterIcon.setIsEditing(true);
                    } else {
                        holder.filterIcon.setIsEditing(false);
                    }

                    if (hasEditMode && showEditTip) {
                        holder.editingTip.setVisibility(View.VISIBLE);
                    } else {
                        holder.editingTip.setVisibility(View.GONE);
                    }
                } else {
                    holder.filterIcon.setSelected(false);
                    holder.nameText.setTextColor(normalTextColor);

                    holder.filterIcon.setIsEditing(false);
                    holder.editingTip.setVisibility(View.GONE);
                }
            } else {
                holder.filterIcon.setSelected(false);
            }

            // data loading
            if (filterDataMap.get(id) == null) {
                FilterInfo localInfo = AppContext.getInstance().getFilterStorage().queryById(id);
                if (localInfo != null && localInfo.getDownloaded() == 3) {
                    new FilterDataLoader(filterGroup, id, new FilterDataCallback(holder.filterIcon)).startLoad();
                }
            } else {
                holder.filterIcon.setTag(R.id.filter_data_key, filterDataMap.get(id));
            }

            // loading state handling
            if (loadStates.get(id) != null) {
                // Image states 1 and 3 decide the overlay directly. Once the images are loaded
                // (2), the overlay comes from the itemStatus value instead.
                switch (loadStates.get(id)) {
                    case 1:
                        holder.showLoading();
                        break;
                    case 3:
                        holder.showRefresh();
                        break;
                    case 2:
                        if (itemStatus.get(id) != null) {
                            switch (itemStatus.get(id)) {
                                case 1:
                                    holder.showDimmedLoading();
                                    break;
                                case 2:
                                    holder.showReadyWithRefresh();
                                    break;
                                case 3:
                                    holder.showReady();
                                    break;
                            }
                        }
                        break;
                }
            }

            // update clickable state
            if (hasActiveSticker || blockedByPermission) {
                holder.contentLayout.setClickable(false);
                holder.filterIcon.setSelected(false);
                holder.editingTip.setVisibility(View.GONE);
                holder.contentLayout.setAlpha(0.27f);
            } else {
                holder.contentLayout.setClickable(true);
                holder.contentLayout.setAlpha(1.0f);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * The item name is stored in the event's filterPath field.
     */
    void postSelectedEvent(int id, String name) {
        FilterUseEvent event = new FilterUseEvent();
        event.filterId = id;
        event.filterPath = name;
        EventPool.getInstance().publish(event);
    }

    /**
     * When no sticker is active, the id to check comes from CommonUtils.getLastEffectId(). Only
     * edit-mode groups can be blocked, and an effect of type 2 never blocks. The redraw is posted
     * so this can be called off the main thread.
     */
    public void updateSelection(boolean hasActiveStk, long stkId) {
        // Cleared first, so the flag is true only when the effect check below succeeds on this
        // call.
        hasActiveSticker = false;

        if (!hasActiveStk) {
            stkId = CommonUtils.getLastEffectId();
        }

        // -1 skips the lookup. Outside edit mode the flag always stays false.
        if (stkId != -1 && hasEditMode) {
            InterEffectInfo interEffectInfo = AppContext.getInstance().getInterEffectStorage().getEffectInfo(stkId);
            if (interEffectInfo != null && interEffectInfo.getType() != 2) {
                hasActiveSticker = true;
            }
        }

        // The flag itself is set on the calling thread; only the redraw is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Blocks only on low-end devices when permission is 2. It does not redraw, so the change shows
     * on the next bind.
     */
    public void refreshBlockedState(boolean editing, int permission) {
        blockedByPermission = false;
        if (mContext != null && LowEndDetector.isLowEndDevice(mContext)) {
            if (permission == 2) {
                blockedByPermission = true;
            }
        }
    }

    public void putFilterValue(int type, int value) {
        // Writes to the same map the tap handler and bind use, then posts a redraw of every row.
        if (FilterManager.getFilterEnabled()) {
            filterValues.put(type, value);
        } else {
            defaultValues.put(type, value);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Static, so it works without an adapter instance. It changes only the shared map, is ignored
     * while the feature is disabled, and triggers no redraw.
     */
    public static void putGlobalFilterValue(int type, int value) {
        if (FilterManager.getFilterEnabled()) {
            filterValues.put(type, value);
        }
    }

    /**
     * Only takes effect while the feature is disabled, and does not redraw.
     */
    public void putDefaultFilterValue(int type, int value) {
        if (!FilterManager.getFilterEnabled()) {
            defaultValues.put(type, value);
        }
    }

    /**
     * Success and failure do the same work: reread the stored downloaded value, so the tile
     * reflects whatever state storage now holds.
     */
    class FilterStatusCallback implements FilterDownloader.DownloadCallback {
        long filterId;

        FilterStatusCallback(long id) {
            this.filterId = id;
        }

        @Override
        public void onDownloadSuccess() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FilterInfo localInfo = AppContext.getInstance().getFilterStorage().queryById
                            (filterId);
                    if (localInfo != null) {
                        // itemStatus is keyed by int, so the long id is narrowed to match the keys
                        // written from filterItems.
                        itemStatus.put((int) filterId, localInfo.getDownloaded());
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onDownloadFailed() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FilterInfo localInfo = AppContext.getInstance().getFilterStorage().queryById
                            (filterId);
                    if (localInfo != null) {
                        itemStatus.put((int) filterId, localInfo.getDownloaded());
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * The filterId field is shadowed in both callbacks by the id the loader passes in, and that
     * passed id is what gets used.
     */
    class ImageLoadCallback implements BitmapPairLoader.PairLoadCallback {
        int filterId;
        FilterAdapter.ItemViewHolder holder;

        ImageLoadCallback(int filterId, FilterAdapter.ItemViewHolder holder) {
            this.filterId = filterId;
            this.holder = holder;
        }

        @Override
        public void onPairLoaded(final int filterId, final Bitmap previewBitmap, final Bitmap coverBitmap) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The state is recorded even when the holder was recycled, so a later bind of
                    // this id sees it as loaded.
                    loadStates.put(filterId, 2);
                    Object idKey = holder.filterIcon.getTag(R.id.filter_id_key);
                    if (idKey != null && filterId == (int) idKey) {
                        holder.filterIcon.setBitmaps(previewBitmap, coverBitmap);
                        // A full redraw is needed because other rows' overlays and the loaded
                        // state of this id may also change.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onPairFailed(final int filterId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Failure makes the tile show the refresh icon, and the next tap on it retries
                    // the load.
                    loadStates.put(filterId, 3);
                    Object idKey = holder.filterIcon.getTag(R.id.filter_id_key);
                    if (idKey != null && filterId == (int) idKey) {
                        holder.filterIcon.setBitmaps(null, null);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Carries the icon, not the holder, so the result can be matched against the icon's current id
     * tag.
     */
    class FilterDataCallback implements FilterDataLoader.FilterReadyCallback {

        TwoFaceImageView icon;

        FilterDataCallback(TwoFaceImageView imageView) {
            this.icon = imageView;
        }

        @Override
        public void onFilterReady(final int groupId, final int filterId, final FilterParams params) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Object filterIdTag = icon.getTag(R.id.filter_id_key);

                    // Params with an empty dirPath are never cached, so bind will request them
                    // again for that id.
                    if (!StringUtils.isEmpty(params.dirPath)) {
                        filterDataMap.put(filterId, params);
                    }
                    // The tag is attached when the icon still shows this filter or has no id tag
                    // at all; otherwise only the cache is updated.
                    if (filterIdTag != null && (int) filterIdTag == filterId) {
                        icon.setTag(R.id.filter_data_key, params);
                    } else if (filterIdTag == null) {
                        icon.setTag(R.id.filter_data_key, params);
                    }
                }
            });
        }
    }


    /**
     * Position and item are captured at bind time; the row is redrawn when data changes, so a new
     * listener replaces this one.
     */
    @NBSInstrumented
    class ItemClickListener implements View.OnClickListener {
        int position;
        int filterId;
        ItemViewHolder holder;
        FilterItem item;

        ItemClickListener(ItemViewHolder itemViewHolder, int position, FilterItem item) {
            this.position = position;
            this.holder = itemViewHolder;

            this.item = item;
            this.filterId = item.filterId;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Taps within 500 ms of a previous accepted action are dropped.
            if (ActionThrottle.isWithinInterval(500)) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }

            // Published before the validity checks, so even ignored taps close the settings
            // content.
            EventPool.getInstance().publish(new HideSettingContentEvent());

            // ignore invalid item
            if (itemStatus.get(filterId) == null) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }

            // ignore if loading
            if (loadStates.get(filterId) == null) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            int state = loadStates.get(filterId);
            // No action while the bitmaps are unloaded or still loading.
            if (state == 0 || state == 1) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            // retry loading if pair fails
            if (state == 3) {
                // After a retry, the local state stays 3, so the select or download branch below
                // is skipped on this tap.
                loadStates.put(filterId, 1);
                new BitmapPairLoader(filterId, resourceDir + item.previewUrl,
                        resourceDir + item.coverUrl, new ImageLoadCallback(filterId, holder))
                        .start();
                notifyItemChanged(position);
            }

            // handle by download & ready
            if (state == 2) {
                // itemStatus is known to be non-null here because of the earlier check. Values
                // other than 2 and 3 do nothing.
                switch (itemStatus.get(filterId)) {
                    case 2:
                        // Set to 1 before the download starts so the redrawn tile shows the dimmed
                        // loading overlay right away.
                        itemStatus.put(filterId, 1);
                        FilterInfo localInfo = AppContext.getInstance().getFilterStorage().queryById(filterId);
                        if (localInfo != null) {
                            applyFilter(resourceDir, localInfo);
                        }
                        notifyItemChanged(position);
                        break;
                    case 3:
                        if (listener == null) {
                            NBSEventTraceEngine.onClickEventExit();
                            return;
                        }

                        // Without loaded params the selection is not stored and the listener's
                        // onItemSelected is not called, but the edit-mode update and the use event
                        // still run.
                        Object filterTag = holder.filterIcon.getTag(R.id.filter_data_key);
                        if (filterTag != null) {
                            boolean sameValue;

                            if (FilterManager.getFilterEnabled()) {
                                // sameValue is read before the overwrite, so re-tapping the
                                // current filter does not report the effect again.
                                sameValue = filterValues.containsKey(filterType) && filterValues.get(filterType) == filterId;
                                filterValues.put(filterType, filterId);
                            } else {
                                sameValue = defaultValues.containsKey(filterType) && defaultValues.get(filterType) == filterId;
                                defaultValues.put(filterType, filterId);
                            }

                            FilterParams params = (FilterParams) filterTag;
                            listener.onItemSelected(position, filterType, params, filterItems[position]);
                            if (!sameValue) {
                                EventReport.reportSpecialEffect(params);
                            }
                        }
                        if (hasEditMode) {
                            // isSelected still holds the state from the last bind. Tapping an
                            // unselected tile gives false, and tapping the already-selected one
                            // gives true, except at position 0.
                            editingSelected = holder.filterIcon.isSelected() && position != 0;
                            listener.onEditModeChanged(editingSelected, filterId);
                        }

                        // A full redraw moves the highlight from the old selected tile to the new
                        // one.
                        notifyDataSetChanged();
                        postSelectedEvent(filterId, item.name);
                        break;
                }
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Each show method sets the icon, progress bar and refresh icon together. showLoading and
     * showRefresh don't reset the icon's alpha, so it keeps the last value set.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout contentLayout;
        ProgressBar loadingProgress;
        TwoFaceImageView filterIcon;
        ImageView refreshIcon;
        TextView nameText;
        ImageView editingTip;

        public ItemViewHolder(View itemView) {
            super(itemView);

            contentLayout = (RelativeLayout) itemView.findViewById(R.id.rl_filter_item_content);
            filterIcon = (TwoFaceImageView) itemView.findViewById(R.id.iv_filter_item_icon);
            refreshIcon = (ImageView) itemView.findViewById(R.id.iv_filter_item_icon_refresh);
            nameText = (TextView) itemView.findViewById(R.id.tv_filter_item_name);
            loadingProgress = (ProgressBar) itemView.findViewById(R.id.pb_filter_item_loading);
            editingTip = (ImageView) itemView.findViewById(R.id.iv_editing_tip);
        }

        void showLoading() {
            filterIcon.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            refreshIcon.setVisibility(View.GONE);
        }

        void showRefresh() {
            // INVISIBLE keeps the icon's space in the layout, unlike the GONE used by showLoading.
            filterIcon.setVisibility(View.INVISIBLE);
            loadingProgress.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.VISIBLE);
        }

        void showDimmedLoading() {
            filterIcon.setVisibility(View.VISIBLE);
            filterIcon.setAlpha(0.5f);
            loadingProgress.setVisibility(View.VISIBLE);
            refreshIcon.setVisibility(View.GONE);
        }

        void showReady() {
            filterIcon.setVisibility(View.VISIBLE);
            filterIcon.setAlpha(1.0f);
            loadingProgress.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.GONE);
        }

        void showReadyWithRefresh() {
            filterIcon.setVisibility(View.VISIBLE);
            filterIcon.setAlpha(1.0f);
            loadingProgress.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the tap handler calls it: onItemSelected when a ready filter with loaded params is
     * chosen, and onEditModeChanged on every ready tap in edit mode.
     */
    interface FilterAdapterListener {
        void onItemSelected(int position, int filterType, FilterParams filterParams, FilterItem
                item);

        void onEditModeChanged(boolean editMode, long id);
    }

    /**
     * setFilterContent asks it for the width for each filter type.
     */
    interface WidthProvider {
        int getContentWidth(int category);
    }
}
