/*
 * Backs the preview pager with its own copy of the media list, turning each position into a page
 * view that shows the item's bitmap and, for type 2 items, a play button. Each page is wrapped in
 * a PageHolder that serves as the pager's page key; destroyed holders go onto a stack and are
 * reused by the next instantiateItem. Bitmaps load through MediaManager's loader on the io
 * scheduler. removeItem briefly sets a dirty flag so that, during the refresh, getItemPosition
 * reports each surviving page's new index and POSITION_NONE for the removed one.
 */
package com.lemon.faceu.gallery.ui;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lemon.faceu.gallery.GalleryResource;
import com.lemon.faceu.gallery.cache.MediaManager;
import com.lemon.faceu.gallery.cache.MediaModel;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class MediaPagerAdapter extends PagerAdapter {

    /**
     * The adapter's own copy of the caller's list; removals here leave the list passed in
     * unchanged.
     */
    List<MediaModel.MediaItem> mediaItems = new ArrayList<MediaModel.MediaItem>();
    /**
     * Holders whose views were taken out of the pager; push and pop make reuse newest-first.
     */
    LinkedList<PageHolder> recycledHolders;
    PreviewListener listener;
    /**
     * True only while removeItem's notifyDataSetChanged runs; otherwise getItemPosition leaves
     * every page where it is.
     */
    boolean mDirty;

    public MediaPagerAdapter(List<MediaModel.MediaItem> mediaItems, PreviewListener listener) {
        this.mediaItems.addAll(mediaItems);
        this.listener = listener;
        recycledHolders = new LinkedList<>();
    }


    public static interface PreviewListener {
        void onVideoClicked(MediaModel.MediaItem mediaItem);

        void onImageClicked(MediaModel.MediaItem mediaItem);
    }

    @Override
    public int getCount() {
        return mediaItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares the view with the holder returned by instantiateItem; a null key, returned for
        // a missing item, matches no view.
        PageHolder holder = (PageHolder) object;
        if (null == holder) {
            return false;
        }

        return view == holder.view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns null without adding a view when the position is past the end or its item is
        // null.
        if (position >= mediaItems.size() || null == mediaItems.get(position)) {
            return null;
        }

        View view;
        PageHolder holder = null;

        // Reuses a holder when one is free; its cached child views are kept and only the data is
        // rebound.
        if (recycledHolders.size() > 0) {
            holder = recycledHolders.pop();
            view = holder.view;
        } else {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            view = inflater.inflate(GalleryResource.Layout.media_pager_item, null);
            holder = new PageHolder(view);
        }

        holder.setPosition(position);
        // The holder keeps a copy of the item, and getItemPosition later looks that copy up with
        // contains and indexOf, so MediaItem equality decides whether a page survives a removal.
        holder.mediaItem = mediaItems.get(position).copy();
        bindHolder(position, holder);
        // The image source is an observable that loads the bitmap; listeners and the play button
        // are already bound before it is set.
        holder.cropImageView.setSource(loadBitmapObservable(position));
        container.addView(view);
        return holder;
    }

    // releases the page and keeps its holder for reuse
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (null != object && object instanceof PageHolder) {
            PageHolder holder = (PageHolder) object;
            // The holder is reset, with its image view uninitialised and its position set to -1,
            // before going onto the stack that instantiateItem pops from.
            holder.cropImageView.uninit();
            holder.setPosition(-1);
            container.removeView(holder.view);

            recycledHolders.push(holder);
        }
    }

    /**
     * Returns the live list, not a copy; the fragment reads it to pick the item to share or
     * delete.
     */
    public List<MediaModel.MediaItem> getMediaItems() {
        return mediaItems;
    }

    @Override
    public int getItemPosition(Object object) {
        int index = POSITION_UNCHANGED;
        // Example: with items A, B and C and B removed, A's page reports 0, C's page reports 1 and
        // B's page reports POSITION_NONE, so the pager destroys B's page.
        if (mDirty && object != null && object instanceof PageHolder) {
            MediaModel.MediaItem item = ((PageHolder) object).mediaItem;
            if (item != null && mediaItems.contains(item)) {
                index = mediaItems.indexOf(item);
            } else {
                index = POSITION_NONE;
            }
        }

        return index;
    }

    /**
     * The dirty flag wraps the notifyDataSetChanged call, so getItemPosition re-indexes pages only
     * during this refresh.
     */
    public void removeItem(int index, MediaModel.MediaItem item) {
        mDirty = true;
        mediaItems.remove(item);
        notifyDataSetChanged();
        mDirty = false;
    }

    /**
     * The work runs on the io scheduler once the image view subscribes; a failed load ends the
     * stream with no bitmap instead of passing the error on.
     */
    private Observable loadBitmapObservable(int position) {
        // The passed functions map the position to the item in the list when they run, load its
        // bitmap, and on failure log the error and complete without a bitmap.
        return Observable.just(position).
                map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return toMediaItem((Integer) o);
                    }

                    public MediaModel.MediaItem toMediaItem(Integer integer) {
                        return mediaItems.get(integer);
                    }
                }).flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return loadBitmap((MediaModel.MediaItem) o);
                    }

                    public Observable<Bitmap> loadBitmap(MediaModel.MediaItem mediaItem) {
                        return MediaManager.getLoader().loadBitmap(mediaItem);
                    }
                }).onErrorResumeNext(new Function() {

                    @Override
                    public Object apply(Object o) throws Exception {
                        toBitmapOrNull((Throwable) o);
                        return Observable.empty();
                    }

                    public Bitmap toBitmapOrNull(Throwable e) {
                        Logger.e("BigPicPreviewAdaptor", "failed to get bitmap, with error:", e);
                        return null;
                    }
                }).subscribeOn(Schedulers.io());
    }


    /**
     * Clears the play button and the click listener first because holders are reused; a null item
     * leaves the page with neither.
     */
    private void bindHolder(int position, PageHolder holder) {
        GalleryZoomSafeImageView cropImageView = holder.getCropImageView();
        ImageView playButton = holder.getPlayButton();
        playButton.setVisibility(View.GONE);
        cropImageView.setOnClickListener(null);
        final MediaModel.MediaItem item = mediaItems.get(position);
        if (item == null) {
            return;
        }

        if (null != listener) {
            cropImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    if (null != listener) {
                        listener.onImageClicked(item);
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
        }


        // Type 2 items get the play button, which forwards to onVideoClicked; taps on the image
        // itself go to onImageClicked whatever the type.
        if (item.getType() == 2) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    if (null != listener) {
                        listener.onVideoClicked(item);
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
        } else {
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * Bounds-checked lookup that returns null for a negative or past-the-end position.
     */
    public MediaModel.MediaItem getMediaItem(int position) {
        if (mediaItems != null && position >= 0 && position < mediaItems.size()) {
            return mediaItems.get(position);
        }

        return null;
    }

    /**
     * Page key handed to the pager; the child views are looked up on first access and cached while
     * the holder is reused.
     */
    static class PageHolder {
        int position;
        View view;
        GalleryZoomSafeImageView cropImageView;
        ImageView playButton;
        MediaModel.MediaItem mediaItem;

        public PageHolder(View contentView) {
            view = contentView;
        }

        public GalleryZoomSafeImageView getCropImageView() {
            if (null == cropImageView) {
                cropImageView = (GalleryZoomSafeImageView) view.findViewById(GalleryResource.Id.civ_crop_image_view);
            }

            return cropImageView;
        }

        public ImageView getPlayButton() {
            if (playButton == null) {
                playButton = (ImageView) view.findViewById(GalleryResource.Id.iv_video_play_btn);
            }

            return playButton;
        }

        public void setPosition(int position) {
            this.position = position;
        }

    }


}
