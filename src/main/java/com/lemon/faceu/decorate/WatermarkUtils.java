/*
 * Lists watermark choices in a RecyclerView and loads watermark bitmaps. The url values "empty"
 * and "default" map to bundled drawables. Other urls come from the shared image cache or are
 * downloaded, and a download is shown only if the holder still shows that url. loadSavedWaterMark
 * resolves the stored setting 80 through loadWaterMark, where "empty" yields null.
 */
package com.lemon.faceu.decorate;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

@NBSInstrumented
public class WatermarkUtils extends RecyclerView.Adapter {
    Context mContext;
    ArrayList<WaterMarkItem> items;
    View.OnClickListener itemClickListener;
    /**
     * Used to post downloaded bitmaps to the view. It must be set before any download completes.
     */
    Handler handler;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.water_mark_item_layout, null);
        // One listener serves every item. The position tag set in onBindViewHolder tells the items
        // apart.
        view.setOnClickListener(itemClickListener);

        return new WaterMarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final WaterMarkViewHolder vh = ((WaterMarkViewHolder) holder);
        WaterMarkItem item = items.get(position);
        vh.bottomDivider.setVisibility(item.visible ? View.VISIBLE : View.GONE);
        // The position tag is read back in the download callback to find which item this view
        // shows now.
        vh.root.setTag(position);
        if ("empty".equals(item.url)) {
            applyBitmap(NBSBitmapFactoryInstrumentation.decodeResource(mContext.getResources(), R.drawable.ic_water_mark_empty), vh.icon);
        } else if ("default".equals(item.url)) {
            applyBitmap(NBSBitmapFactoryInstrumentation.decodeResource(mContext.getResources(), R.drawable.water_mark), vh.icon);
        } else {
            final Bitmap bitmap = AppContext.getCache().get(item.url, ImageOptions.getDefault(), null);
            if (bitmap != null) {
                WatermarkUtils.applyBitmap(bitmap, vh.icon);
            } else {
                // Clears a recycled view's old image while the download runs.
                vh.icon.setImageBitmap(null);
                ImageDownloader.getInstance().loadBitmap(item.url, ImageOptions.getDefault(), new ImageLoader.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(final String url, final Bitmap loaded) {
                        // the holder may have been rebound to another item meanwhile
                        int taggedPosition = (int) vh.root.getTag();
                        WaterMarkItem taggedItem = items.get(taggedPosition);
                        String urlTag = taggedItem.url;
                        // Applies the bitmap only if the item now bound still has the downloaded
                        // url.
                        if (urlTag != null && urlTag.equals(url)) {
                            if (loaded != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyBitmap(loaded, vh.icon);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sizes the view to half the bitmap's pixel size, taken as dp. For example, a 120×60 bitmap
     * gives 60×30 dp, with odd sizes rounded down. A null bitmap leaves the view unchanged.
     */
    public static void applyBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            lp.width = CommonUtils.dpToPx(bitmap.getWidth() / 2);
            lp.height = CommonUtils.dpToPx(bitmap.getHeight() / 2);
            imageView.setLayoutParams(lp);
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class WaterMarkViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public View root, bottomDivider;

        public WaterMarkViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            icon = (ImageView) itemView.findViewById(R.id.water_mark_item_icon);
            bottomDivider = itemView.findViewById(R.id.wm_bottom_d);
        }
    }

    static class WaterMarkItem {
        String url;
        boolean visible;
    }

    /**
     * A null or empty url means "default", the bundled drawable. "empty" returns null, meaning no
     * watermark. Any other value is loaded through BitmapLoader.loadFromStream.
     */
    public static Bitmap loadWaterMark(String waterMarkUrl) {
        if (StringUtils.isEmpty(waterMarkUrl)) {
            waterMarkUrl = "default";
        }
        Bitmap waterMaker = null;
        if ("default".equals(waterMarkUrl)) {
            waterMaker = NBSBitmapFactoryInstrumentation.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.water_mark);
        } else if ("empty".equals(waterMarkUrl)) {
            waterMaker = null;
        } else {
            waterMaker = BitmapLoader.loadFromStream(ImageOptions.getDefault(), waterMarkUrl);
        }
        return waterMaker;
    }

    public static Bitmap loadSavedWaterMark() {
        // Setting 80 holds the chosen url and falls back to "default" when unset.
        String waterMarkUrl = AppContext.getInstance().getAccount().getSettings().getString(80, "default");
        return loadWaterMark(waterMarkUrl);
    }
}
