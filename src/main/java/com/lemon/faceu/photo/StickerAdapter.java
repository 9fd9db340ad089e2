/*
 * Shows a grid of choices for the photo editor: a clear-all item at position 0, then the effect
 * stickers passed to setEffects, then the saved photos read from photo storage, then one loading
 * slot while face detection has not finished, then any footer views. Photo storage events and
 * PhotoManager detection callbacks are all posted to the main-thread handler, where they rebuild
 * the photo list, recompute photoCount and notify the RecyclerView. Selection lives in
 * noneSelected, selectedEffectId and selectedPhotoId; the click listeners change these fields and
 * report the result through StickerListener. The constructor registers listeners with photo
 * storage and PhotoManager, so unregisterListeners and release must both be called to detach the
 * adapter. For example, with 3 effects, 4 photos and detection unfinished, positions are 0
 * clear-all, 1 to 3 effects, 4 to 7 photos and 8 the loading slot.
 */
package com.lemon.faceu.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.glide.FaceuGlide;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.loader.LoadParams;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.filter.EffectDownloader;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter {
    /**
     * Item cell width, used as the width of every non-footer cell so that five cells span the
     * screen.
     */
    public static final int itemWidth = CommonUtils.getScreenWidth()/5;

    /**
     * View types returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static int typeNormal = 0;
    private static int typeFooter = 1;

    Context mContext;

    String dirPath;
    int groupId;
    /**
     * Starts as an empty array so updateItemCount and onBindViewHolder can run before setEffects
     * is first called.
     */
    CameraEffectData.EffectItem[] effects = new CameraEffectData.EffectItem[0];
    /**
     * Maps effect id to the download state code from storage. Binding and clicks read it: 0 shows
     * the download icon, 1 a spinner, 2 the failed icon, and 3 a ready effect that can be
     * selected.
     */
    HashMap<Integer, Integer> effectStates;
    List<EffectInfo> photos;
    /**
     * Null until setEffects runs; updateEffectState ignores ids that are not in this set.
     */
    HashSet<Long> effectIds;
    LoadParams.ImageSize photoLoadOptions;
    LoadParams.ImageSize effectLoadOptions;

    com.bumptech.glide.request.RequestOptions loadingPlaceholder;

    StickerListener listener;

    RelativeLayout.LayoutParams smallParams;
    RelativeLayout.LayoutParams largeParams;

    Handler mainHandler;

    private WeakStateListener stateListener;
    /**
     * Set to true once by WeakStateListener.finish. While it is false, updateItemCount reserves
     * one extra trailing slot for the loading indicator.
     */
    boolean loadingFinished;
    /**
     * True while detection is running; decides whether the loading slot shows a spinner or stays
     * empty.
     */
    boolean loading;

    /**
     * Set only by the clear-all click; draws the selected background on position 0.
     */
    boolean noneSelected;
    int selectedEffectId = -1;
    long selectedPhotoId = -1;

    int lastPosition;
    /**
     * Number of non-footer rows: clear-all item, effects, photos and, while unfinished, the
     * loading slot. It is recomputed by updateItemCount.
     */
    int photoCount;

    /**
     * addFooter keeps at most one view here, and onCreateViewHolder always wraps footers.get(0).
     */
    List<View> footers;

    public StickerAdapter(Context context, StickerListener listener) {
        mContext = context;
        lastPosition = -1;
        smallParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(50.0f), CommonUtils.dpToPx(50.0f));
        smallParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        largeParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(58.0f), CommonUtils.dpToPx(58.0f));
        largeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainHandler = new Handler(Looper.getMainLooper());
        // Photos must be loaded before updateItemCount below, which reads photos.size().
        photos = AppContext.getInstance().getPhotoStorage().getAllPhotos();
        this.listener = listener;
        AppContext.getInstance().getPhotoStorage().addListener(0, photoAddListener);
        AppContext.getInstance().getPhotoStorage().addListener(1, photoReloadListener);
        loadingFinished = false;

        updateItemCount();

        effectStates = new HashMap<>();
        photoLoadOptions = new LoadParams.ImageSize();
        photoLoadOptions.width = CommonUtils.dpToPx(50.0f);
        photoLoadOptions.height = CommonUtils.dpToPx(50.0f);
        effectLoadOptions = new LoadParams.ImageSize();
        effectLoadOptions.width = CommonUtils.dpToPx(50.0f);
        effectLoadOptions.height = CommonUtils.dpToPx(50.0f);

        // Seeds the flag from a detection that may already be running, so the loading slot shows
        // the right state before the first callback arrives.
        loading = PhotoManager.getInstance().isDetecting();
        // The listener holds only weak references, so registering it with PhotoManager does not
        // keep this adapter alive; release removes it.
        stateListener = new WeakStateListener(mainHandler, this);
        PhotoManager.getInstance().addListener(stateListener);

        footers = new ArrayList<>();
        loadingPlaceholder = new com.bumptech.glide.request.RequestOptions()
                .placeholder(R.drawable.drawable_pb_loading);
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
    }

    private boolean isLoading() {
        return loading;
    }

    /**
     * After this call, every click handler skips its listener callbacks because each one checks
     * for null.
     */
    public void clearListener() {
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Removes the two photo storage listeners added in the constructor; the PhotoManager listener
     * is removed separately by release.
     */
    public void unregisterListeners() {
        if (photoAddListener != null) AppContext.getInstance().getPhotoStorage().removeListener(0, photoAddListener);
        if (photoReloadListener != null) AppContext.getInstance().getPhotoStorage().removeListener(1, photoReloadListener);
    }

    /**
     * Asks PhotoManager to stop a running detection of type 1, the type that requestUpdate starts.
     */
    public void restoreState() {
        if (PhotoManager.getInstance().isDetecting() && PhotoManager.getInstance().getDetectType() == 1) {
            PhotoManager.getInstance().setForceStop(true);
        }
    }

    /**
     * Runs on the main thread because it touches effectStates and notifies the view. Adapter
     * positions are array index plus one because of the clear-all item, so the effect at index 2
     * refreshes position 3.
     */
    public void updateEffectState(final long effectId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (effectIds == null || !effectIds.contains(effectId)) {
                    return;
                }
                InterEffectInfo effectInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(effectId);
                if (effectInfo == null) return;
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i].effectId == effectId) {
                        effectStates.put(effects[i].effectId, effectInfo.getDownloaded());
                        notifyItemChanged(i + 1);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Clears any photo selection and redraws everything. The id is narrowed to int because
     * selectedEffectId is an int.
     */
    public void setSelectedEffect(final int groupId, final long effectId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                noneSelected = false;
                selectedEffectId = (int) effectId;
                selectedPhotoId = -1;
                if (effectId == -1 && groupId != StickerAdapter.this.groupId) {
                    noneSelected = false;
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the shown effects, seeds each effect's state from effect storage with 0 (show the
     * download icon) when storage has no record, and recomputes the item count before notifying.
     */
    public void setEffects(String dirPath, int groupId, CameraEffectData.EffectItem[] effects) {
        this.dirPath = dirPath;
        effectIds = new HashSet<>();
        this.groupId = groupId;

        CameraEffectData.EffectItem[] effectsCopy = new CameraEffectData.EffectItem[effects.length];
        for (int i = 0; i < effects.length; i++) {
            effectsCopy[i] = effects[i];
            InterEffectInfo effectInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(effects[i].effectId);
            if (effectInfo != null) {
                int state = effectInfo.getDownloaded();
                effectStates.put(effects[i].effectId, state);
            } else {
                effectStates.put(effects[i].effectId, 0);
            }
            // Stored as long because updateEffectState checks a boxed Long, and a HashSet<Long>
            // would never match an Integer.
            effectIds.add((long)effects[i].effectId);
        }
        this.effects = effectsCopy;
        updateItemCount();
        notifyDataSetChanged();
        PhotoManager.getInstance().init();
    }

    /**
     * Starts a type 1 detection on a background task only while loading has not finished; progress
     * comes back through WeakStateListener.
     */
    public void requestUpdate() {
        if (!loadingFinished) {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    PhotoManager.getInstance().detectFaces(1);
                }
            }, "try update photo");
        }
    }

    /**
     * Footer rows wrap the single stored footer view. Every other row inflates face_item at
     * itemWidth by 58dp.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder handler;
        if (viewType == typeFooter) {
            handler = new FooterViewHolder(footers.get(0));
        } else {
            View view = View.inflate(mContext, R.layout.face_item, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth,
                    CommonUtils.dpToPxWithContext(mContext, 58.0f)));
            handler = new ItemViewHolder(view);
        }
        return handler;
    }

    /**
     * Footer holders are skipped by the instanceof check. Other positions split into the clear-all
     * item at 0, effects at 1 to effects.length, photos after them, and the loading slot at
     * photoCount - 1 while detection is unfinished.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ItemViewHolder)) return;
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        if (position == 0) {
            // The clear-all item uses the smaller 50dp thumbnail; effect and photo rows use 58dp.
            itemHolder.thumbView.setLayoutParams(smallParams);
            itemHolder.loadingView.setVisibility(View.GONE);
            itemHolder.thumbView.setVisibility(View.VISIBLE);
            itemHolder.thumbView.setAlpha(1.0f);
            itemHolder.downloadView.setVisibility(View.GONE);


            if (noneSelected) {
                itemHolder.contentLayout.setBackgroundResource(R.drawable.effect_item_selected_bg);
            } else {
                itemHolder.contentLayout.setBackgroundResource(0);
            }
            FaceuGlide.getRequestManager(mContext)
                    .load(R.drawable.ic_delete_all)
                    .into(itemHolder.thumbView);
            itemHolder.contentLayout.setOnClickListener(new DeleteAllClickListener());
        } else {
            itemHolder.thumbView.setLayoutParams(largeParams);
            if (position - 1 < effects.length)  {
                // effect item
                CameraEffectData.EffectItem item = effects[position - 1];
                int effectPosition = position - 1;
                if (item == null) {
                    itemHolder.showEffectLoadFailed();
                    Logger.e("PhotoAdapter", "effectItem is null, groupId: %d, effectPosition: %d", groupId, effectPosition);
                    return;
                }
                itemHolder.contentLayout.setOnClickListener(new EffectClickListener(item.effectId, item.name, position));

                com.bumptech.glide.Glide.with(mContext)
                        .load(dirPath + item.path)
                        .apply(loadingPlaceholder)
                        .into(itemHolder.thumbView);

                // A missing state leaves the status icons as the recycled view last had them.
                Integer state = effectStates.get(item.effectId);
                if (state != null) {
                    switch (state) {
                        case 0:
                            // show download icon
                            itemHolder.showDownload();
                            itemHolder.contentLayout.setBackgroundResource(0);
                            break;
                        case 1:
                            // show loading spinner
                            itemHolder.showLoading();
                            break;
                        case 2:
                            itemHolder.showLoadFailed();
                            break;
                        case 3:
                            itemHolder.showNormal();
                            if (selectedEffectId == item.effectId) {
                                itemHolder.contentLayout.setBackgroundResource(R.drawable.effect_item_selected_bg);
                            } else {
                                itemHolder.contentLayout.setBackgroundResource(0);
                            }
                            break;
                    }
                }
                // The selected background is cleared for any effect that is not the selected one,
                // whatever its download state.
                if (selectedEffectId != item.effectId) itemHolder.contentLayout.setBackgroundResource(0);
            } else {
                // Photo index is position minus the effects and the clear-all item. With 3
                // effects, position 4 maps to photos.get(0).
                if (position < photos.size() + effects.length + 1) {
                    // photo item
                    EffectInfo info = photos.get(position - effects.length - 1);
                    if (info == null) {
                        Logger.e("PhotoAdapter", "photo info is null");
                        return;
                    }
                    itemHolder.showNormal();
                    // The tag records which photo this view should show, so ImageLoadCallback can
                    // drop a bitmap that arrives after the holder was rebound.
                    itemHolder.thumbView.setTag(R.id.photo_path_key, "file://" + info.getFileIconPath());
                    // Tries the in-memory cache first and falls back to an asynchronous load.
                    Bitmap bitmap = AppContext.getCache().get("file://" + info.getFileIconPath(), ImageOptions.getDefault(), photoLoadOptions);
                    if (bitmap != null) {
                        itemHolder.thumbView.setImageBitmap(bitmap);
                    } else {
                        ImageDownloader.getInstance().loadBitmap("file://" + info.getFileIconPath(), photoLoadOptions, new ImageLoadCallback(itemHolder.thumbView));
                    }

                    if (selectedPhotoId == info.getLocalId()) {
                        itemHolder.contentLayout.setBackgroundResource(R.drawable.effect_item_selected_bg);
                    } else {
                        itemHolder.contentLayout.setBackgroundResource(0);
                    }
                    itemHolder.contentLayout.setOnClickListener(new PhotoClickListener(info));
                }
                // While unfinished, photoCount - 1 lies past the photo range, so only this block
                // binds the loading slot. For example, with 3 effects and 4 photos it binds
                // position 8.
                if (!loadingFinished && position == photoCount - 1) {
                    // last item, loading
                    if (loading) {
                        itemHolder.showFooterLoading();
                    } else {
                        itemHolder.hideFooter();
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Footers come after every counted row.
        return photoCount + footers.size();
    }

    @Override
    public long getItemId(int position) {
        // Every footer reports the same id, -2; other rows use their position.
        return isFooter(position) ? -2 : position;
    }



    /**
     * onItemSelected with effect id -1 and an empty name reports a deselected effect; clear
     * reports that the photo selection was removed or that clear-all was tapped.
     */
    public interface StickerListener {
        void onItemSelected(int groupId, long effectId, String effectName, int position);
        void onPhotoSelected(EffectInfo selectedPhoto);
        void clear();
    }

    /**
     * Storage events may arrive off the main thread, so the lookup is posted. addPhoto posts
     * again, so the insertion runs on a later pass of the main loop.
     */
    LongKeyCache.LongEventListener photoAddListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int eventId, final long localId, int type) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EffectInfo info = AppContext.getInstance().getPhotoStorage().getPhoto(localId);
                    addPhoto(info);
                }
            });
        }
    };

    /**
     * Any reload event replaces the whole photo list and redraws every item.
     */
    LongKeyCache.LongEventListener photoReloadListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int eventId, long localId, int type) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    photos = AppContext.getInstance().getPhotoStorage().getAllPhotos();
                    updateItemCount();
                    notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * With 4 photos and 3 effects this gives 8 once finished and 9 before, the extra slot being
     * the loading indicator.
     */
    void updateItemCount() {
        if (loadingFinished) {
            // 1 for the clear-all item
            photoCount = photos.size() + 1 + effects.length;
        } else {
            photoCount = photos.size() + 1 + 1 + effects.length; // one more for the loading item
        }
    }

    /**
     * Keeps photos ordered from newest to oldest save time. The new photo goes before the first
     * entry it is newer than, or at the end if none is older. For example, with save times [50,
     * 30, 10], a photo saved at 40 goes to index 1, and with 3 effects it is announced at adapter
     * position 5.
     */
    void addPhoto(final EffectInfo info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (photos.size() == 0) {
                    photos.add(info);
                    updateItemCount();
                    notifyDataSetChanged();
                    return;
                }
                int size = photos.size();
                for (int i = 0; i < size; i++) {
                    EffectInfo compareInfo = photos.get(i);
                    if (info.getSaveTime() > compareInfo.getSaveTime()) {
                        // Only the entry at the insertion point is compared for a matching local
                        // id; a match is logged and the photo is not added.
                        if (info.getLocalId() != compareInfo.getLocalId()) {
                            photos.add(i, info);
                            updateItemCount();
                            notifyItemInserted(i + (effects.length + 1)); // offset none icon
                        } else {
                            Logger.e("PhotoAdapter", "add photo info exist");
                            return;
                        }
                        break;
                    }
                    // Reached only when no entry is older. The announced position size +
                    // effects.length + 1 is the new last photo's adapter position.
                    if (i == size - 1) {
                        photos.add(info);
                        updateItemCount();
                        notifyItemInserted(i + (effects.length + 1) + 1);
                    }
                }
            }
        });
    }

    /**
     * Toggles a photo. Tapping the selected photo deselects it and calls clear; tapping another
     * photo selects it and clears any effect selection.
     */
    @NBSInstrumented
    class PhotoClickListener implements View.OnClickListener {
        EffectInfo photo;

        public PhotoClickListener(EffectInfo info) {
            photo = info;
        }

        @Override
        public void onClick(View view) {
            // Each onClick is wrapped by these enter and exit calls, and every early return also
            // calls exit.
            NBSEventTraceEngine.onClickEventEnter(view, this);
            noneSelected = false;
            selectedEffectId = -1;
            if (selectedPhotoId == photo.getLocalId()) {
                selectedPhotoId = -1;
                if (listener != null) {
                    listener.clear();
                }
                notifyDataSetChanged();
            } else {
                selectedPhotoId = photo.getLocalId();
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onPhotoSelected(photo);
                }
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Captures the effect's id, name and adapter position at bind time for use in onClick.
     */
    @NBSInstrumented
    class EffectClickListener implements View.OnClickListener {
        int position;
        int effectId;
        String effectName;

        EffectClickListener(int effectId, String effectName, int position) {
            this.effectId = effectId;
            this.position = position;
            this.effectName = effectName;
        }

        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            // Checked before the switch, because switching on a null Integer would throw while
            // unboxing.
            if (effectStates.get(effectId) == null) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            InterEffectInfo effectInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(effectId);
            if (effectInfo == null) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            switch (effectStates.get(effectId)) {
                // Already downloading, so the tap does nothing.
                case 1:
                    break;
                case 2:
                // Marks the effect as downloading and starts the download. The row refreshes again
                // when updateEffectState is called for this id.
                case 0: {
                    effectStates.put(effectId, 1);
                    notifyItemChanged(position);
                    EffectDownloader downloader = new EffectDownloader(null);
                    downloader.download(dirPath, effectInfo);
                    break;
                }
                case 3:
                    // Tapping the selected effect deselects it; the listener gets -1 and position
                    // 0.
                    if (selectedEffectId == effectId) {
                        // unselect
                        selectedEffectId = -1;
                        notifyItemChanged(position);
                        if (listener != null) {
                            listener.onItemSelected(groupId, -1, "", 0);
                        }
                    } else {
                        selectedEffectId = effectId;
                        selectedPhotoId = -1;
                        noneSelected = false;
                        if (listener != null) {
                            // The use time is recorded only when a listener is attached.
                            InterEffectInfo info = AppContext.getInstance().getEffectStorage().getEffectInfo(effectId);
                            info.setUseTime(System.currentTimeMillis());
                            AppContext.getInstance().getEffectStorage().save(info);
                            listener.onItemSelected(groupId, effectId, effectName, position);
                        }
                        notifyDataSetChanged();
                    }
                    break;
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Marks the clear-all item selected, clears both effect and photo selections, and tells the
     * listener.
     */
    @NBSInstrumented
    class DeleteAllClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            noneSelected = true;
            selectedEffectId = -1;
            selectedPhotoId = -1;
            notifyDataSetChanged();
            if (listener != null) {
                listener.clear();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Only the trailing footer positions get the footer type.
     */
    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? typeFooter : typeNormal;
    }

    /**
     * Can be called more than once: the listener reference is nulled after the first removal.
     */
    public void release() {
        if (stateListener != null) {
            PhotoManager.getInstance().removeListener(stateListener);
            stateListener = null;
        }
    }

    /**
     * Receives bitmaps from ImageDownloader and applies them on the main thread.
     */
    class ImageLoadCallback implements ImageLoader.BitmapListener {
        ImageView imageView;

        public ImageLoadCallback(ImageView view) {
            imageView = view;
        }


        @Override
        public void onBitmapLoaded(final String url, final Bitmap bitmap) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The view may have been rebound to another photo while loading, so the bitmap
                    // is set only when the view's tag still equals the url the loader reports.
                    if (imageView.getTag(R.id.photo_path_key) != null
                            && imageView.getTag(R.id.photo_path_key).equals(url)) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Holds the views of one face_item cell. The show and hide methods each set one combination of
     * spinner, thumbnail, alpha and status icon for a row state.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        ProgressBar loadingView;
        ImageView downloadView;
        RelativeLayout contentLayout;

        public ItemViewHolder(View view) {
            super(view);
            contentLayout = (RelativeLayout) view.findViewById(R.id.rl_face_item_content);
            thumbView = (ImageView) view.findViewById(R.id.iv_face_item_content);
            loadingView = (ProgressBar) view.findViewById(R.id.pb_face_item_loading);
            downloadView = (ImageView) view.findViewById(R.id.iv_face_item_download);
        }

        void showDownload() {
            loadingView.setVisibility(View.GONE);
            thumbView.setVisibility(View.VISIBLE);
            thumbView.setAlpha(1.0f);
            downloadView.setVisibility(View.VISIBLE);
            downloadView.setImageResource(R.drawable.ic_download);
        }

        /**
         * Dims the thumbnail to half opacity under the spinner while an effect downloads.
         */
        void showLoading() {
            loadingView.setVisibility(View.VISIBLE);
            thumbView.setVisibility(View.VISIBLE);
            thumbView.setAlpha(0.5f);
            downloadView.setVisibility(View.GONE);
            contentLayout.setBackgroundResource(0);
        }

        void showLoadFailed() {
            loadingView.setVisibility(View.GONE);
            thumbView.setVisibility(View.VISIBLE);
            thumbView.setAlpha(1.0f);
            downloadView.setVisibility(View.VISIBLE);
            downloadView.setImageResource(R.drawable.ic_load_failed);
            contentLayout.setBackgroundResource(0);
        }

        void showNormal() {
            loadingView.setVisibility(View.GONE);
            thumbView.setVisibility(View.VISIBLE);
            thumbView.setAlpha(1.0f);
            downloadView.setVisibility(View.GONE);
        }

        /**
         * Used for the loading slot: hides the thumbnail and removes the click handler so the slot
         * cannot be tapped.
         */
        void showFooterLoading() {
            loadingView.setVisibility(View.VISIBLE);
            downloadView.setVisibility(View.GONE);
            thumbView.setVisibility(View.GONE);
            contentLayout.setOnClickListener(null);
            contentLayout.setBackgroundResource(0);
        }

        void hideFooter() {
            loadingView.setVisibility(View.GONE);
            thumbView.setVisibility(View.GONE);
            downloadView.setVisibility(View.GONE);
            contentLayout.setOnClickListener(null);
            contentLayout.setBackgroundResource(0);
        }

        /**
         * Used when the effects array holds a null entry; shows only the failed icon and disables
         * clicks.
         */
        void showEffectLoadFailed() {
            loadingView.setVisibility(View.GONE);
            thumbView.setVisibility(View.GONE);
            contentLayout.setBackgroundResource(0);
            thumbView.setAlpha(1.0f);
            downloadView.setVisibility(View.VISIBLE);
            downloadView.setImageResource(R.drawable.ic_load_failed);
            contentLayout.setOnClickListener(null);
        }
    }

    /**
     * In a grid layout, footers span the full row while every other item takes one column.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isFooter(position) ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Does the same for staggered grids, where span is set on each footer view's layout params.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null && params instanceof StaggeredGridLayoutManager.LayoutParams) {
            if (isFooter(holder.getLayoutPosition())) {
                ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
            }
        }
    }

    /**
     * True for the last footers.size() positions. With 10 items and one footer, only position 9 is
     * a footer.
     */
    boolean isFooter(int position) {
        return position < getItemCount() && position >= getItemCount() - footers.size();
    }

    /**
     * Clearing first keeps at most one footer: a full-width row 85dp tall.
     */
    public void addFooter() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(new RecyclerView.LayoutParams(-1,
                CommonUtils.dpToPxWithContext(mContext, 85.0f)));
        footers.clear();
        footers.add(layout);
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Forwards PhotoManager detection callbacks to the adapter on its handler, using weak
     * references so registration does not keep the handler or adapter alive.
     */
    private static class WeakStateListener implements PhotoManager.DetectListener {
        private WeakReference<Handler> handlerRef = null;
        private WeakReference<StickerAdapter> adapterRef;

        public WeakStateListener(Handler mHandler, StickerAdapter adapter) {
            handlerRef = new WeakReference<>(mHandler);
            adapterRef = new WeakReference<>(adapter);
        }

        /**
         * Checked when a callback arrives, before the work is posted.
         */
        private boolean isAlive() {
            return handlerRef.get() != null && adapterRef.get() != null;
        }

        @Override
        public void onDetectStart() {
            if (isAlive()) {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        adapterRef.get().setLoading(true);
                        adapterRef.get().notifyItemChanged(adapterRef.get().photoCount - 1);
                    }
                });
            }
        }

        @Override
        public void onDetectProgress() {
            if (isAlive()) {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        adapterRef.get().setLoading(false);
                        adapterRef.get().notifyItemChanged(adapterRef.get().photoCount - 1);
                    }
                });
            }
        }

        @Override
        public void finish() {
            if (isAlive()) {
                handlerRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!adapterRef.get().loadingFinished) {
                            adapterRef.get().loadingFinished = true;
                            adapterRef.get().setLoading(false);
                            adapterRef.get().updateItemCount();
                            adapterRef.get().notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
