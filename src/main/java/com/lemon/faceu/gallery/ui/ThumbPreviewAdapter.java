/*
 * Backs a RecyclerView grid of media thumbnails with optional selection, either multi-select
 * capped by maxSelectable or single-select. mediaItems holds what is shown and selectedItems holds
 * the chosen items, matched with contains and indexOf, so by equals. Selection changes come from
 * toggleSelection, selectItem and unselectItem, which the owner calls with a row view, or from the
 * check-area click listener; these report to SelectionListener with action 0 for an add and 1 for
 * a remove. onBindViewHolder wires clicks, sets checkbox and mask state, and loads the thumbnail,
 * resolving some paths first on an IO thread. Row views carry their holder as a tag, which lets
 * selection calls and setSelectionMode update rows on screen directly.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lemon.faceu.common.glide.FaceuGlide;
import com.lemon.faceu.gallery.R;
import com.lemon.faceu.gallery.cache.GalleryContext;
import com.lemon.faceu.gallery.cache.MediaDecoder;
import com.lemon.faceu.gallery.cache.MediaModel;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * thumbnail preview adapter
 */
public class ThumbPreviewAdapter extends RecyclerView.Adapter<ThumbPreviewAdapter.ItemViewHolder> {
    private static final String TAG = "ThumbPreviewAdapter";
    Context mContext;
    ArrayList<MediaModel.MediaItem> mediaItems = new ArrayList<>();

    int itemWidth;

    /**
     * Read on bind to show or hide the checkbox and its click area; setSelectionMode clears the
     * selection whenever this value changes.
     */
    boolean selectionMode;

    /**
     * Used only to walk the attached child views in setSelectionMode.
     */
    RecyclerView recyclerView;

    public static interface SelectionListener {
        /**
         * action is 0 when pos was added to the selection and 1 when it was removed.
         */
        void onSelectionChanged(int selectionNum, int pos, int action);
        void onSelectAll();
        void onClearAll();
        void onSelectionFull(int selectionNum, int pos);
    }
    SelectionListener selectionListener;

    public static interface ItemActionListener {
        void onItemClick(int pos, View view);
        void onItemLongClick(int pos, View view);
    }

    /**
     * Upper bound on selectedItems.size() for the selection methods; at the cap an add becomes an
     * onSelectionFull call instead.
     */
    int maxSelectable = 9;
    ArrayList<MediaModel.MediaItem> selectedItems = new ArrayList<>();
    /**
     * In single-select mode toggleSelection keeps the one selected row in selectedPosition and
     * selectedView, with -1 and null meaning none.
     */
    private boolean singleSelectMode = false;
    private ItemActionListener itemActionListener;
    private View selectedView;
    private int selectedPosition = -1;
    LinkedList<Object> pendingItems = new LinkedList<>();

    public void setSingleSelectMode(boolean singleSelectMode) {
        this.singleSelectMode = singleSelectMode;
    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    public void setMaxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * Appends without notifying the RecyclerView, so the caller must notify. Passing the adapter's
     * own list is a no-op rather than a duplication.
     */
    public void addItems(ArrayList<MediaModel.MediaItem> items) {
        if (items == mediaItems) {
            return;
        }
        if (items == null) {
            return;
        }
        mediaItems.addAll(items);
    }

    /**
     * The identity check must come before clear: clearing the adapter's own list first would leave
     * nothing to copy back. Null leaves the adapter empty.
     */
    public void setItems(ArrayList<MediaModel.MediaItem> items) {
        if (items == mediaItems) {
            return;
        }
        mediaItems.clear();

        if (items == null) {
            return;
        }

        mediaItems.addAll(items);
    }

    public void clear() {
        mediaItems.clear();
    }

    public ThumbPreviewAdapter(Context context, RecyclerView recyclerView, SelectionListener listener) {
        mContext = context;
        selectionListener = listener;
        this.recyclerView = recyclerView;
    }

    /**
     * Paths come out in the order the items were selected.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaModel.MediaItem item : selectedItems) {
            paths.add(item.getDisplayPath());
        }
        return paths;
    }

    /**
     * Returns the live list, so changes made by the caller change the adapter's selection.
     */
    public ArrayList<MediaModel.MediaItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Tapping a selected item unselects it; otherwise it is selected. In single-select mode with
     * row 2 selected, tapping row 5 unselects row 2 through its stored view, records 5 as current
     * and then selects it.
     */
    public void toggleSelection(int pos, View itemView) {
        if (pos < 0 || pos >= mediaItems.size()) {
            return;
        }

        MediaModel.MediaItem item = mediaItems.get(pos);
        if (item == null) {
            return;
        }
        if (selectedItems == null) {
            return;
        }
        if (selectedItems.contains(item)) {
            unselectItem(pos, itemView);

            if (singleSelectMode) {
                selectedView = null;
                selectedPosition = -1;
            }
        } else {
            if (selectedPosition >= 0 && selectedView != null && singleSelectMode) {
                unselectItem(selectedPosition, selectedView);
            }

            if (singleSelectMode) {
                selectedPosition = pos;
                selectedView = itemView;

                Logger.d(TAG, "set current selection position = %d", selectedPosition);
            }

            selectItem(pos, itemView);
        }
    }

    /**
     * setSelectionMode(true) runs first, even for an invalid pos; if selection mode was off, that
     * also clears the selection before this item is added.
     */
    public void selectItem(int pos, View itemView) {
        setSelectionMode(true);
        if (pos < 0 || pos >= mediaItems.size()) {
            return;
        }

        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }

        // With the default cap and 9 items already selected, the listener gets onSelectionFull(9,
        // pos) and nothing is added.
        if (selectedItems.size() >= maxSelectable) {
            if (selectionListener != null) {
                selectionListener.onSelectionFull(getSelectedCount(), pos);
            }
            return;
        }

        if (selectedItems.contains(mediaItems.get(pos))) {
            return;
        }

        selectedItems.add(mediaItems.get(pos));
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(getSelectedCount(), pos, 0);

            // When the selection now holds as many items as the list, onSelectAll fires as well.
            if (getSelectedCount() == mediaItems.size()) {
                selectionListener.onSelectAll();
            }
        }

        // Only rows bound by this adapter carry an ItemViewHolder tag; other views skip the visual
        // update.
        if (itemView == null || !(itemView.getTag() instanceof ItemViewHolder)) {
            return;
        }

        ItemViewHolder holder = (ItemViewHolder) itemView.getTag();
        if (holder == null) {
            return;
        }
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkClickArea.setVisibility(View.VISIBLE);
        holder.maskView.setVisibility(View.VISIBLE);
        holder.checkBox.setChecked(true);
    }

    /**
     * The listener is told of a removal with action 1 whether or not remove found the item in the
     * selection.
     */
    public void unselectItem(int pos, View itemView) {
        if (pos < 0 || pos >= mediaItems.size()) {
            return;
        }

        if (selectedItems != null) {
            boolean r = selectedItems.remove(mediaItems.get(pos));
            Logger.d(TAG, "unselectMediaItem remove item size = %d,result=" + r, selectedItems.size());
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged(getSelectedCount(), pos, 1);
        }

        if (itemView == null || !(itemView.getTag() instanceof ItemViewHolder)) {
            return;
        }

        ItemViewHolder holder = (ItemViewHolder) itemView.getTag();
        if (holder == null) {
            return;
        }
        // The checkbox stays visible while unchecked, because the adapter is still in selection
        // mode; only the mask is hidden.
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkClickArea.setVisibility(View.VISIBLE);
        holder.maskView.setVisibility(View.GONE);
        holder.checkBox.setChecked(false);
    }

    public ArrayList<MediaModel.MediaItem> getItems() {
        return mediaItems;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Shared by every row's check area, which gets its item, checkbox and mask through tags set in
     * onBindViewHolder. pos comes from indexOf and is -1 if the item is no longer in mediaItems.
     */
    View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaModel.MediaItem item = (MediaModel.MediaItem) v.getTag(R.id.media_cbx_clickarea);
            if (item == null) {
                return;
            }

            int pos = mediaItems.indexOf(item);
            Logger.i(TAG, "click Image path:" + item.getDisplayPath());
            // Three outcomes: a selected item is removed, an unselected one is added if below the
            // cap, and otherwise onSelectionFull fires and the row is shown unchecked.
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
                if (selectionListener != null) {
                    if (getSelectedCount() == mediaItems.size()) {
                        selectionListener.onSelectAll();
                    }
                    selectionListener.onSelectionChanged(getSelectedCount(), pos, 1);
                }

                ((CheckBox) v.getTag(R.id.media_cbx)).setChecked(false);
                ((View) v.getTag(R.id.media_mask)).setVisibility(View.GONE);
            } else if (selectedItems.size() < maxSelectable) {
                selectedItems.add(item);
                if (selectionListener != null) {
                    if (getSelectedCount() == mediaItems.size()) {
                        selectionListener.onSelectAll();
                    }
                    selectionListener.onSelectionChanged(getSelectedCount(), pos, 0);
                }
                ((CheckBox) v.getTag(R.id.media_cbx)).setChecked(true);
                ((View) v.getTag(R.id.media_mask)).setVisibility(View.VISIBLE);
            } else {
                if (selectionListener != null) {
                    selectionListener.onSelectionFull(getSelectedCount(), pos);
                }
                ((CheckBox) v.getTag(R.id.media_cbx)).setChecked(false);
                ((View) v.getTag(R.id.media_mask)).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Inflates with the parent for layout params but does not attach; the RecyclerView adds the
     * view itself.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.media_folder_preview_item, viewGroup, false);
        return new ItemViewHolder(itemView);
    }

    /**
     * Each bind redoes every listener, tag and visibility, because a recycled holder still carries
     * the previous item's state. The click handlers look up the position with indexOf(holder.item)
     * at click time, so they follow later list changes; indexOf uses equals, so the stored copy
     * must compare equal to the list entry.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int i) {
        if (i >= mediaItems.size() || i < 0) {
            return;
        }
        MediaModel.MediaItem item = mediaItems.get(i);
        holder.item = item.copy();
        // In single-select mode the check area gets no listener from this bind.
        if (!singleSelectMode) {
            holder.checkClickArea.setOnClickListener(checkClickListener);
        }

        // These tags let the shared checkClickListener reach this row's checkbox and mask.
        holder.checkClickArea.setTag(R.id.media_cbx, holder.checkBox);
        holder.checkClickArea.setTag(R.id.media_mask, holder.maskView);

        // The holder tag on the row view is what selectItem, unselectItem and setSelectionMode
        // read to find the row's child views.
        holder.container.setTag(holder);
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemActionListener != null) {
                    itemActionListener.onItemLongClick(mediaItems.indexOf(holder.item), holder.container);
                    return true;
                }
                return true;
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemActionListener != null) {
                    itemActionListener.onItemClick(mediaItems.indexOf(holder.item), holder.container);
                }
            }
        });

        // The overlay shows only when the type equals 2, while the test below checks the 2 bit of
        // the type.
        holder.videoMaskView.setVisibility(item.getType() == 2 ? View.VISIBLE : View.GONE);

        String coverPath = item.getCoverPath();
        String path = item.getPath();
        // Async resolution applies when the type has the 2 bit set and isPathMatch holds. For
        // example, type 2 with an empty cover path resolves, unless an earlier load already set
        // thumbResolved.
        boolean isResolvePath = (item.getType() & 2) != 0 && isPathMatch(path, coverPath);
        // Tagging the view with the item lets the async result check that this view still shows
        // the same item after recycling.
        holder.thumbView.setTag(R.id.media_thumb, item);
        if (isResolvePath && !item.thumbResolved) {
            loadThumbnail(item, holder.thumbView);
        } else {
            // With both paths empty only the placeholder drawable is loaded; otherwise the cover
            // path is preferred and the plain path is the fallback.
            if (StringUtils.isEmpty(coverPath) && StringUtils.isEmpty(path)) {
                FaceuGlide.getRequestManager(mContext)
                        .loadObject(R.drawable.pic_thumb_bg)
                        .into(holder.thumbView);
            } else {
                FaceuGlide.getRequestManager(mContext)
                        .loadObject(!StringUtils.isEmpty(coverPath) ? coverPath : path)
                        .placeholderResource(R.drawable.pic_thumb_bg)
                        .fitCenter()
                        .into(holder.thumbView);
            }
        }

        if (!selectionMode) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkClickArea.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkClickArea.setVisibility(View.VISIBLE);
        }
        holder.checkClickArea.setTag(R.id.media_cbx_clickarea, item);
        // Check and mask state always come from selectedItems, so a recycled row never keeps
        // another item's check.
        if (selectedItems.contains(item)) {
            holder.checkBox.setChecked(true);
            holder.maskView.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setChecked(false);
            holder.maskView.setVisibility(View.GONE);
        }
    }

    /**
     * True when either path is empty or both are equal, meaning no separate cover exists.
     */
    boolean isPathMatch(String path, String coverPath) {
        return StringUtils.isEmpty(coverPath) || StringUtils.isEmpty(path) || coverPath.equals(path);
    }

    /**
     * The map step runs on an IO thread. It uses the decoder's cached path when the cache has a
     * key for the item's path, and otherwise asks the decoder for the path by media id. A path
     * whose file does not exist becomes an empty string. The result is handled on the main thread.
     */
    void loadThumbnail(final MediaModel.MediaItem item, final ImageView thumbView) {
        if (item == null) {
            Logger.e(TAG, "item is null");
            return;
        }

        Observable.just(item.mediaId)
                .subscribeOn(Schedulers.io())
                .map(new Function<Long, String>() {
                    @Override
                    public String apply(Long mediaId) throws Exception {
                        String filePath;

                        if (MediaDecoder.isCached(MediaDecoder.toCacheKey(item.getPath()))) {
                            filePath = MediaDecoder.getCachedPath(item.getPath());
                        }  else {
                            filePath = MediaDecoder.getMediaPath(GalleryContext.getContext(), mediaId);
                        }

                        // A null path would make this constructor throw, and the error consumer
                        // would then log the failure.
                        File file = new File(filePath);
                        if (!file.exists()) {
                            filePath = "";
                        }

                        return filePath;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // A found path is stored, and thumbResolved is set even when none was
                        // found, so later binds skip resolution and load directly. After an error
                        // it stays false and the next bind tries again.
                        if (!StringUtils.isEmpty(s)) {
                            item.thumbPath = s;
                        }

                        item.thumbResolved = true;
                        // The view was rebound to another item while the work ran, so loading now
                        // would show the wrong thumbnail.
                        if (thumbView.getTag(R.id.media_thumb) != item) {
                            return;
                        }
                        // An empty result falls back to the item's display path.
                        FaceuGlide.getRequestManager(mContext)
                                .loadObject(StringUtils.isEmpty(s) ? item.getDisplayPath(): s)
                                .placeholderResource(R.drawable.pic_thumb_bg)
                                .fitCenter()
                                .into(thumbView);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.e(TAG, "load thumbnail failed: " + throwable);
                    }
                });
    }

    /**
     * Delegates to recycleItem, which also clears any animation left on the row view.
     */
    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        recycleItem(holder);

    }

    @Override
    public int getItemCount() {
        return mediaItems != null ? mediaItems.size() : 0;
    }

    /**
     * Runs only when the mode changes. It then clears the selection and updates the rows laid out
     * now; rows bound later pick up the mode from selectionMode.
     */
    public void setSelectionMode(boolean selection) {
        boolean changed = this.selectionMode != selection;
        selectionMode = selection;

        if (!changed) {
            return;
        }

        if (selectedItems != null) {
            selectedItems.clear();
        }

        // getChildCount covers only the child views currently held by the layout manager, not
        // every item.
        for (int i = 0; i < recyclerView.getLayoutManager().getChildCount(); i++) {
            View view = recyclerView.getLayoutManager().getChildAt(i);
            if (view == null) {
                continue;
            }
            if (!(view.getTag() instanceof ItemViewHolder)) {
                continue;
            }
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            if (holder == null) {
                continue;
            }

            holder.checkBox.setVisibility(selection ? View.VISIBLE : View.INVISIBLE);
            holder.checkClickArea.setVisibility(selection ? View.VISIBLE : View.INVISIBLE);
            holder.maskView.setVisibility(View.INVISIBLE);
            holder.checkBox.setChecked(false);
        }
    }

    /**
     * Replaces the selection with every item, with no maxSelectable check, then rebinds all rows
     * so the checks appear.
     */
    public void selectAll() {
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }

        selectedItems.clear();
        selectedItems.addAll(mediaItems);

        if (selectionListener != null) {
            selectionListener.onSelectAll();
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinding after the clear unchecks every visible row.
     */
    public void clearSelection() {
        if (selectedItems != null) {
            selectedItems.clear();
        }

        if (selectionListener != null) {
            selectionListener.onClearAll();
        }
        notifyDataSetChanged();
    }

    /**
     * container is the item view itself; the fields are looked up once when the holder is created.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView thumbView;

        public FoursquareRelativeLayout rootLayout;
        public ImageView videoMaskView;

        public CheckBox checkBox;
        public View checkClickArea;
        public ImageView maskView;

        /**
         * A copy of the bound item, made on each bind; used only to find the row's position by
         * equals.
         */
        public MediaModel.MediaItem item;

        public ItemViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            rootLayout = (FoursquareRelativeLayout) itemView.findViewById(R.id.root_view);
            thumbView = (ImageView) itemView.findViewById(R.id.media_thumb);
            videoMaskView = (ImageView) itemView.findViewById(R.id.video_mask);
            checkBox = (CheckBox) itemView.findViewById(R.id.media_cbx);
            checkClickArea = itemView.findViewById(R.id.media_cbx_clickarea);
            maskView = (ImageView) itemView.findViewById(R.id.media_mask);
        }
    }

    /**
     * Each found item is removed and its current index notified at once, so indexes stay right as
     * the list shrinks; items not in the list are skipped. They are also dropped from the
     * selection, without a listener call.
     */
    public void removeItems(List<MediaModel.MediaItem> items) {
        for (MediaModel.MediaItem item : items) {
            int index = mediaItems.indexOf(item);
            if (index >= 0) {
                mediaItems.remove(index);
                notifyItemRemoved(index);
            }
        }

        if (selectedItems != null) {
            selectedItems.removeAll(items);
        }
    }

    public void recycleItem(ItemViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.itemView != null) {
            holder.itemView.clearAnimation();
        }
    }
}
