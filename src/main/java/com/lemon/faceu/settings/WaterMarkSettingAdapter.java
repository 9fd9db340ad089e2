/*
 * Supplies watermark choices to an adapter view: two built-in entries, "empty" and "default",
 * followed by those a WaterMarkManager loads. The constructor reads the saved selection url from
 * the account settings and asks the manager to load from file. The load listener either fetches
 * again on failure or appends the manager's items on the main thread, then finds the selected
 * position by matching url. getView draws built-ins from drawables and the others from the app
 * cache or an async download. A click stores the chosen url and id in settings and redraws.
 */
package com.lemon.faceu.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.decorate.WaterMarkManager;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

@NBSInstrumented
public class WaterMarkSettingAdapter extends BaseAdapter {
    /**
     * Sets a downloaded bitmap only if the ImageView still shows the row that requested it,
     * because recycled rows get a new position tag in getView.
     */
    class ImageLoadCallback implements ImageLoader.BitmapListener {
        ImageView imageView;

        ImageLoadCallback(ImageView target) {
            this.imageView = target;
        }

        @Override
        public void onBitmapLoaded(final String imageUrl, final Bitmap bmp) {
            // Example: a view requests url A at position 5 and is then reused for position 9 with
            // url B. When A arrives, items[9].url is B, so the bitmap is dropped.
            int position = ((Integer) this.imageView.getTag()).intValue();
            WaterMarkItem item = WaterMarkSettingAdapter.this.items.get(position);
            if (item.url != null && item.url.equals(imageUrl) && bmp != null) {
                // The bitmap is set through the main-thread handler, because the load callback is
                // not assumed to run on the UI thread.
                WaterMarkSettingAdapter.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoadCallback.this.imageView.setImageBitmap(bmp);
                    }
                });
            }
        }
    }

    @NBSInstrumented
    class WaterMarkClickListener implements View.OnClickListener {
        int position;

        WaterMarkClickListener(int idx) {
            this.position = idx;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // selectedPosition and selectedUrl are changed together so the marked row and the
            // saved url agree.
            WaterMarkSettingAdapter.this.selectedPosition = this.position;
            WaterMarkItem item = WaterMarkSettingAdapter.this.items.get(this.position);
            WaterMarkSettingAdapter.this.selectedUrl = item.url;
            // keys 80 and 81 hold the selected watermark's url and id
            AppContext.getInstance().getAccount().getSettings().setString(80, WaterMarkSettingAdapter.this.selectedUrl);
            AppContext.getInstance().getAccount().getSettings().setInt(81, item.id);
            // Redrawing moves the selected icon to the clicked row.
            WaterMarkSettingAdapter.this.notifyDataSetChanged();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    class ViewHolder {
        ImageView image;
        ImageView selectedIcon;

        ViewHolder() {
        }
    }

    /**
     * Bound to the main looper. Item appends and bitmap updates go through it.
     */
    Handler handler;
    ArrayList<WaterMarkItem> items;
    Context mContext;
    String selectedUrl;
    /**
     * Starts at 0, the "empty" entry, until updateSelectedIndex runs after a successful load.
     */
    int selectedPosition;

    /**
     * On failure it asks the manager to fetch again. On success it appends the loaded items.
     */
    WaterMarkManager.LoadListener loadCallback = new WaterMarkManager.LoadListener() {
        @Override
        public void onLoaded(boolean bSuccess) {
            if (!bSuccess) {
                Logger.d("WaterMarkSettingAdapter", "load water mark failed");
                WaterMarkSettingAdapter.this.waterMarkManager.fetchWaterMark();
            } else {
                WaterMarkSettingAdapter.this.loadWaterMarks();
            }
        }
    };

    WaterMarkManager waterMarkManager;
    WaterMarkManager.WaterMarkData waterMarkResult;

    public WaterMarkSettingAdapter(Context context) {
        this.mContext = context;
        this.handler = new Handler(Looper.getMainLooper());

        // Falls back to "default", the built-in entry at index 1, when nothing is saved.
        this.selectedUrl = AppContext.getInstance().getAccount().getSettings().getString(80, "default");

        this.items = new ArrayList();
        // The built-ins use ids -2 and -1. Their urls are compared in getView to pick a drawable
        // instead of a download.
        this.items.add(new WaterMarkItem(-2, "empty"));
        this.items.add(new WaterMarkItem(-1, "default"));

        this.waterMarkManager = new WaterMarkManager(null, this.loadCallback);
        this.waterMarkManager.loadFromFile();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Always null; rows are reached only through the items list.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row id is just its position.
        return (long) i;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        Bitmap bitmap = null;
        WaterMarkItem item = this.items.get(position);

        if (contentView == null) {
            contentView = LayoutInflater.from(this.mContext).inflate(R.layout.effect_res_manager_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) contentView.findViewById(R.id.res_img);
            holder.selectedIcon = (ImageView) contentView.findViewById(R.id.selected_icon);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        if (position == this.selectedPosition) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }

        // The tag is reset on every bind so ImageLoadCallback reads the row's current position.
        holder.image.setTag(Integer.valueOf(position));
        holder.image.setOnClickListener(new WaterMarkClickListener(position));

        if ("empty".equals(item.url)) {
            bitmap = NBSBitmapFactoryInstrumentation.decodeResource(this.mContext.getResources(), R.drawable.ic_water_mark_empty);
            holder.image.setImageBitmap(bitmap);
        } else if ("default".equals(item.url)) {
            bitmap = NBSBitmapFactoryInstrumentation.decodeResource(this.mContext.getResources(), R.drawable.water_mark);
            holder.image.setImageBitmap(bitmap);
        } else {
            // On a cache miss, the image is cleared first so a recycled row does not show the
            // previous item's bitmap while the download runs.
            bitmap = AppContext.getCache().get(item.url, ImageOptions.getDefault(), null);
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
            } else {
                holder.image.setImageBitmap(null);
                ImageDownloader.getInstance().loadBitmap(item.url, ImageOptions.getDefault(), new ImageLoadCallback(holder.image));
            }
        }

        return contentView;
    }

    void loadWaterMarks() {
        // Posted to the main thread so the items list changes and notifyDataSetChanged happen on
        // the UI thread, as adapter views need.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                WaterMarkSettingAdapter.this.waterMarkResult = WaterMarkSettingAdapter.this.waterMarkManager.getData();
                int itemCount = WaterMarkSettingAdapter.this.waterMarkResult.items.length;

                // The manager's items are appended after the existing entries, so the two
                // built-ins stay at indexes 0 and 1.
                for (int i = 0; i < itemCount; i++) {
                    String url = WaterMarkSettingAdapter.this.waterMarkResult.items[i].url;
                    int id = WaterMarkSettingAdapter.this.waterMarkResult.items[i].id;
                    WaterMarkSettingAdapter.this.items.add(new WaterMarkItem(id, url));
                }

                // The selection is recomputed after appending, because the saved url may only now
                // be in the list.
                WaterMarkSettingAdapter.this.updateSelectedIndex();
                WaterMarkSettingAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * The first url match wins. If nothing matches, selectedPosition keeps its previous value.
     * Example: the saved url "default" gives index 1.
     */
    void updateSelectedIndex() {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).url.equals(this.selectedUrl)) {
                this.selectedPosition = i;
                return;
            }
        }
    }

    /**
     * One row: the id saved under key 81 and the url used for display, matching and key 80.
     */
    class WaterMarkItem {
        int id;
        String url;

        public WaterMarkItem(int iId, String iUrl) {
            this.id = iId;
            this.url = iUrl;
        }
    }
}
