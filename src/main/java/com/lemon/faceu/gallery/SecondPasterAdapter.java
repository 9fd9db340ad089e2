/*
 * Shows a list of GalleryItemInfo entries as small thumbnails, one of which is marked selected.
 * The constructor wraps each entry in a SelectableItem and selects index 0. A click on a cell's
 * container goes through selectPosition, which moves the selected flag, and then tells the
 * PageChangeListener. Thumbnails are requested with ImageDownloader on the app's work-handler
 * thread. Each result is posted back to the main thread, where it is used only if the ImageView's
 * tag still holds the requested path, and is then scaled to 33dp.
 */
package com.lemon.faceu.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.loader.LoadParams;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.emoji.GalleryLoader.GalleryItemInfo;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

public class SecondPasterAdapter extends RecyclerView.Adapter {

    /**
     * Backing list; each entry carries its own selected flag, which selectPosition clears on every
     * entry before setting the new one.
     */
    List<SelectableItem> pasters;
    /**
     * Index of the selected entry; starts at 0 and is reused by setPasters on a new list.
     */
    int selectedPosition;

    String basePath;
    Context mContext;
    PageChangeListener selectListener;

    /**
     * Posts download requests to the work thread; mainHandler brings their results back to the UI
     * thread.
     */
    Handler backgroundHandler = null;
    Handler mainHandler = null;
    /**
     * Size in pixels of a 33dp square, used both to request and to scale thumbnails.
     */
    LoadParams.ImageSize imageSize;
    int mode = 0;

    public SecondPasterAdapter(Context context, String path, GalleryItemInfo[] items) {

        mContext = context;
        basePath = path;

        pasters = new ArrayList<>();
        // A null array gives an empty adapter, and then nothing is selected.
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                SelectableItem temp = new SelectableItem(items[i]);
                pasters.add(temp);
            }
        }

        selectedPosition = 0;
        if (pasters != null && pasters.size() > 0) {
            pasters.get(selectedPosition).setSelected(true);
        }

        // Ids come from getItemId, which returns the position itself.
        setHasStableIds(true);

        imageSize = new LoadParams.ImageSize();
        imageSize.height = CommonUtils.dpToPx(33);
        imageSize.width = CommonUtils.dpToPx(33);

        // Built on the looper of the app's work handler, so runnables posted here run on that
        // background thread.
        backgroundHandler = new Handler(AppContext.getInstance().getWorkHandler().getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    void setBasePath(String path) {
        basePath = path;
    }

    /**
     * Copies the given list so later changes to the caller's list don't reach the adapter. The old
     * selectedPosition is kept and that index is flagged in the new list, so a non-empty list must
     * be longer than that index. Flags already set on the given items are not cleared.
     */
    void setPasters(List<SelectableItem> list) {
        List<SelectableItem> temp = new ArrayList<>();
        for (SelectableItem item : list) {
            temp.add(item);
        }
        pasters = temp;
        if (pasters != null && pasters.size() > 0) {
            pasters.get(selectedPosition).setSelected(true);
        }
        notifyDataSetChanged();
    }

    public int getSize() {
        return pasters != null ? pasters.size() : 0;
    }

    void setSelectListener(PageChangeListener listener) {
        selectListener = listener;
    }

    /**
     * Stores the mode and rebinds every cell.
     */
    void setMode(int i) {
        mode = i;
        notifyDataSetChanged();
    }

    /**
     * Holds the image that shows the thumbnail and its selected state, and the container that
     * receives clicks.
     */
    class ThumbnailHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        RelativeLayout container;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView)(itemView.findViewById(R.id.iv_second_paster_item));
            container = (RelativeLayout)itemView.findViewById(R.id.rl_second_paster_item);
        }
    }

    interface PageChangeListener {
        void onPasterSelected(int i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does nothing when i is already selected. Otherwise it clears every set flag, sets the flag
     * at i and rebinds all cells so each thumbnail's selected state follows its item; i must be a
     * valid index.
     */
    void selectPosition(int i) {
        if (i != selectedPosition) {
            for (SelectableItem item : pasters) {
                if (item.isSelected()) {
                    item.setSelected(false);
                }
            }
            pasters.get(i).setSelected(true);
            selectedPosition = i;
            notifyDataSetChanged();
        }

    }

    /**
     * A new listener is made on each bind and holds the position it was bound at; selection is
     * updated before the outside listener hears the same index.
     */
    @NBSInstrumented
    class PositionClickListener implements View.OnClickListener {

        int position;
        PositionClickListener(int index) {
            position = index;
        }
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            selectPosition(position);
            if (selectListener != null) {
                selectListener.onPasterSelected(position);
            }

            // 调用notifyDataSetChanged() 刷新selected item
            notifyDataSetChanged();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // Inflated without a parent, so its 48x50dp size is set by hand.
        View view = View.inflate(mContext, R.layout.second_paster_item,null);
        view.setLayoutParams(new AbsListView.LayoutParams(CommonUtils.dpToPx(48), CommonUtils.dpToPx(50)));
        return new ThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no base path nothing is requested, and a reused view keeps whatever it showed
        // before.
        if (!StringUtils.isEmpty(basePath)) {
            loadThumbnail(basePath + pasters.get(position).getPath(), ((ThumbnailHolder)holder).thumbnail);
        }

        RelativeLayout.LayoutParams params = mode == 0 ?
                new RelativeLayout.LayoutParams(CommonUtils.dpToPx(48), CommonUtils.dpToPx(50)) :
                new RelativeLayout.LayoutParams(CommonUtils.dpToPx(48), CommonUtils.dpToPx(50));

        ((ThumbnailHolder)holder).container.setLayoutParams(params);
        // Copies the item's flag onto the ImageView's selected state, which selectPosition
        // refreshes through notifyDataSetChanged.
        if (pasters.get(position).isSelected()) {
            ((ThumbnailHolder)holder).thumbnail.setSelected(true);
        } else {
            ((ThumbnailHolder)holder).thumbnail.setSelected(false);
        }
        ((ThumbnailHolder)holder).container.setOnClickListener(new PositionClickListener(position));
    }

    @Override
    public int getItemCount() {
        // Zero for a null or empty list.
        return pasters != null && pasters.size() > 0 ? pasters.size() : 0;
    }

    /**
     * Receives a downloaded bitmap for one ImageView; url is filled in by loadThumbnail after
     * construction and is compared with the view's tag.
     */
    class ThumbnailLoadCallback implements ImageLoader.BitmapListener {
        ImageView target;
        String url;

        public ThumbnailLoadCallback(ImageView imageView) {
            target = imageView;
        }

        @Override
        public void onBitmapLoaded(final String s, final Bitmap bitmap) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The view may have been rebound since the request; then its tag differs from
                    // url and the bitmap is dropped. Example: a cell asked for base+a.png and was
                    // then rebound to base+b.png, so the a.png result is ignored.
                    if (bitmap != null && url != null && url.equals(target.getTag(R.id.iv_second_paster_item))) {
                        // Scaled to the 33dp imageSize before it is shown.
                        Bitmap temp = BitmapUtil.scaleBitmap(bitmap,imageSize.width,imageSize.height);;
                        Logger.i("SecondPasterAdapter", "bitmap:" + bitmap.getWidth() + "  " + "scaleBitmap:" + temp.getWidth());
                        target.setImageBitmap(temp);
                    }
                }
            });
        }
    }

    /**
     * The tag is written on the calling thread before the post, so a later bind of the same view
     * replaces it at once and ThumbnailLoadCallback rejects the older result.
     */
    void loadThumbnail(final String s, final ImageView imageView) {
        Logger.i("loadBitmap", "url:" + s);
        imageView.setTag(R.id.iv_second_paster_item, s);
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                ThumbnailLoadCallback callback = new ThumbnailLoadCallback(imageView);
                callback.url = s;
                ImageDownloader.getInstance().loadBitmap(s, imageSize,
                       ImageOptions.getDefault(),
                        callback);
            }
        });
    }

}
