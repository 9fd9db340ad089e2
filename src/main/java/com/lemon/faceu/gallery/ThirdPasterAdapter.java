/*
 * Lays out groups of pasters as one flat list. Each PasterGroup takes getItemCount rows: the first
 * is a title row and the rest are rows of four thumbnail cells. Positions are mapped to a group
 * and an index inside it by adding up group counts in order, and totalCount, rebuilt by
 * recountItems, is the item count. Thumbnails load on the work thread through ImageDownloader, and
 * their callbacks sit in an LRU cache that cancels a load when its entry leaves. A cell click
 * flags its paster, cancels the pending download and starts a large-size download whose result
 * goes to ItemClickListener, or on failure to NetworkErrorListener, with pendingPath,
 * pendingPaster and pendingPosition linking these steps.
 */
package com.lemon.faceu.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.loader.LoadParams;
import com.lemon.faceu.common.storage.EmojiInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

public class ThirdPasterAdapter extends RecyclerView.Adapter {

    /**
     * Read by every position lookup; setGroups replaces it on the main thread together with
     * totalCount.
     */
    List<PasterGroup> groups;
    /**
     * Sum of getItemCount over all groups and the value getItemCount returns; it must be recounted
     * whenever groups changes.
     */
    int totalCount;

    String basePath;
    Context mContext;

    // 贴纸下载完成回调
    ItemClickListener loadListener;
    /**
     * Told when a paster download ends without a bitmap, or when no load listener is set.
     */
    NetworkErrorListener callback;

    /**
     * Last thumbnail callback created on the work thread; each loadThumbnail overwrites it.
     */
    GroupThumbnailCallback thumbCallback;

    Handler workHandler;
    Handler mainHandler;

    // 缩略图尺寸
    LoadParams.ImageSize imageSize;
    // 大图尺寸
    LoadParams.ImageSize largeImageSize;

    // 布局模式，影响分组标题的边距
    int mode;

    /**
     * One holder class serves three layouts. The int type chooses which views are looked up and
     * the views of the other types stay null, so a holder must only be bound as its own type.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        LinearLayout pasterContainer;
        ImageView[] thumbs;
        ProgressBar[] progressBars;
        RelativeLayout[] thumbContainers;
        RelativeLayout moreContainer;

        RelativeLayout titleContainer;
        TextView titleView;

        public GroupViewHolder(View view, int type) {
            super(view);
            // Four cells per paster row, matching the four-step loop in onBindViewHolder.
            thumbs = new ImageView[4];
            thumbContainers = new RelativeLayout[4];
            progressBars = new ProgressBar[4];

            // 图片
            if (type == 0) {
                pasterContainer = (LinearLayout)view.findViewById(R.id.ll_gallery_item_paster);
                thumbs[0] = (ImageView)view.findViewById(R.id.iv_gallery_item_one);
                thumbs[1] = (ImageView)view.findViewById(R.id.iv_gallery_item_two);
                thumbs[2] = (ImageView)view.findViewById(R.id.iv_gallery_item_three);
                thumbs[3] = (ImageView)view.findViewById(R.id.iv_gallery_item_four);
                thumbContainers[0] = (RelativeLayout)view.findViewById(R.id.rl_gallery_item_one);
                thumbContainers[1] = (RelativeLayout)view.findViewById(R.id.rl_gallery_item_two);
                thumbContainers[2] = (RelativeLayout)view.findViewById(R.id.rl_gallery_item_three);
                thumbContainers[3] = (RelativeLayout)view.findViewById(R.id.rl_gallery_item_four);
                progressBars[0] = (ProgressBar)view.findViewById(R.id.pb_gallery_item_one);
                progressBars[1] = (ProgressBar)view.findViewById(R.id.pb_gallery_item_two);
                progressBars[2] = (ProgressBar)view.findViewById(R.id.pb_gallery_item_three);
                progressBars[3] = (ProgressBar)view.findViewById(R.id.pb_gallery_item_four);
            } else if (type == 1) {
                moreContainer = (RelativeLayout)view.findViewById(R.id.ll_gallery_click_more);
            } else if (type == 2) {
                titleView = (TextView)view.findViewById(R.id.tv_gallery_paster_title);
                titleContainer = (RelativeLayout)view.findViewById(R.id.rl_gallery_paster_title);
            }

        }
    }

    /**
     * Keeps the first callback stored for a URL and ignores later ones for the same URL, so on
     * eviction it is that first callback whose load is cancelled.
     */
    void putThumbCallback(String url, GroupThumbnailCallback target) {
        if (cache.get(url) == null) {
            cache.put(url, target);
        }
    }

    /**
     * Holds at most 50 entries; when one leaves, entryRemoved cancels its load using the stored
     * callback as the listener.
     */
    LruCache<String, GroupThumbnailCallback> cache;

    /**
     * Paster whose full-size download is running; loadPaster sets it on the work thread, and it is
     * cleared when the download reports back or by cancelPending.
     */
    EmojiInfo pendingPaster;
    String pendingPath;
    int pendingPosition;

    /**
     * Listener of the latest .png download, needed to cancel that download by URL and listener.
     */
    PasterDownloadCallback pngCallback;

    public ThirdPasterAdapter(Context context, List<PasterGroup> items, String path, NetworkErrorListener result) {
        mode = 0;
        mContext = context;
        groups = items;
        // Requests run on the app's work looper, while mainHandler applies results and list swaps
        // on the UI thread.
        workHandler = new Handler(AppContext.getInstance().getWorkHandler().getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        basePath = path;
        // Runs after groups is assigned, because it adds up their counts.
        recountItems();

        setHasStableIds(true);

        imageSize = new LoadParams.ImageSize();
        // Thumbnails are requested at 51dp square, while full paster downloads use the 140dp
        // largeImageSize.
        imageSize.height = CommonUtils.dpToPx(51);
        imageSize.width = CommonUtils.dpToPx(51);

        largeImageSize = new LoadParams.ImageSize();
        largeImageSize.height = CommonUtils.dpToPx(140);
        largeImageSize.width = CommonUtils.dpToPx(140);

        callback = result;

        cache = new LruCache<String, GroupThumbnailCallback>(50) {

            @Override
            protected void entryRemoved(boolean evicted, String key, GroupThumbnailCallback oldValue, GroupThumbnailCallback newValue) {

                // Runs on eviction and also on remove or replace, cancelling the load for key with
                // the stored callback.
                ImageDownloader.getInstance().cancelLoad(key,
                        ImageOptions.getDefault(), oldValue);
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };

    }

    public void setMode(int i) {
        mode = i;
        notifyDataSetChanged();
    }

    int scrollState = 0;
    public void setScrollState(int i) {
        scrollState = i;
        if (scrollState == 0) {

        }
    }

    /**
     * When true, onBindViewHolder removes every cell's listener; PasterDownloadCallback sets it
     * back to false.
     */
    boolean clickDisabled = false;

    /**
     * Unflags the pending paster, forgets its path and rebinds its row when pendingPosition is 0
     * or more. pendingPosition is -1 after a finished download, so that row is not rebound again.
     */
    public void cancelPending() {
        if (pendingPaster != null) {
            pendingPaster.setFlagged(false);
            pendingPaster = null;
        }
        pendingPath = null;
        if (pendingPosition >= 0) {
            notifyItemChanged(pendingPosition);
        }
        // Cancels every load in ImageDownloader, thumbnails included, not only the pending paster.
        ImageDownloader.getInstance().cancelAll();
    }

    public void setBasePath(String path) {
        basePath = path;
    }

    /**
     * The copy is made on the caller's thread, but groups, totalCount and the notify change
     * together in one main-thread step, so the count and the list stay matched.
     */
    public void setGroups(List<PasterGroup> list) {
        final List<PasterGroup> temp = new ArrayList<>();
        for (PasterGroup item : list) {
            temp.add(item);
        }

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                groups = temp;
                recountItems();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Example: groups with counts 3 and 4 give totalCount 7; a null or empty list gives 0.
     */
    void recountItems() {
        totalCount = 0;
        if (groups != null && groups.size() > 0) {
            for (PasterGroup outer : groups) {
                totalCount += outer.getItemCount();
            }
        }
    }

    void setLoadListener(ItemClickListener listenr) {
        loadListener = listenr;
    }

    /**
     * Bound per cell with the cell's name, its EmojiInfo and the row's adapter position, which is
     * the position that gets rebound.
     */
    @NBSInstrumented
    class PasterClickListener implements View.OnClickListener {

        String path;
        EmojiInfo paster;
        int position;
        PasterClickListener(String url, EmojiInfo info, int pst) {
            path = url;
            paster = info;
            position = pst;
        }
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // A download is still pending, so it is unflagged and its row rebound; only .png paths
            // have a download to cancel.
            if (!StringUtils.isEmpty(pendingPath) && pendingPaster != null) {
                // 取消下载
                pendingPaster.setFlagged(false);
                if (pendingPath.contains(".png")) {
                    ImageDownloader.getInstance().cancelLoad(pendingPath,
                            ImageOptions.getDefault(), pngCallback);
                }
                notifyItemChanged(pendingPosition);
            }

            // 加载选择的贴纸
            if (paster != null) {
                paster.setFlagged(true);
                notifyItemChanged(position);
                loadPaster(paster, position);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Puts a loaded thumbnail into its ImageView on the main thread. The view's tag holds the name
     * without basePath, so the loaded URL is compared with basePath + tag.
     */
    class GroupThumbnailCallback implements ImageLoader.BitmapListener {

        String url;
        ImageView thumbnail;
        RelativeLayout container;

        public GroupThumbnailCallback(String path, ImageView imageView, RelativeLayout layout) {
            url = path;
            thumbnail = imageView;
            container = layout;
        }

        @Override
        public void onBitmapLoaded(final String s,final Bitmap bitmap) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 视图可能已被复用，只在tag仍对应该url时设置图片
                    if (bitmap != null && s.equals(basePath + thumbnail.getTag().toString())) {
                        thumbnail.setImageBitmap(bitmap);
                        // Removes the loading background that onBindViewHolder set when the
                        // request was made.
                        container.setBackgroundResource(0);
                    }

                }
            });
        }
    }

    /**
     * Callback creation, cache entry and request all happen on the work thread, in that order.
     */
    void loadThumbnail(final String s, final ImageView imageView, final RelativeLayout parent) {

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                thumbCallback = new GroupThumbnailCallback(s, imageView, parent);
                putThumbCallback(s, thumbCallback);
                ImageDownloader.getInstance().loadBitmap(s, imageSize,
                        ImageOptions.getDefault(), thumbCallback);
            }
        });
    }

    /**
     * Reports the end of one full-size download on the main thread and clears the pending state
     * whatever the outcome.
     */
    class PasterDownloadCallback implements ImageLoader.BitmapListener {

        EmojiInfo paster;
        int position;

        public PasterDownloadCallback(EmojiInfo info, int postion) {
            paster = info;
            this.position = postion;
        }

        @Override
        public void onBitmapLoaded(final String s, final Bitmap bitmap) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The flag is cleared before the rebind so the row hides its progress bar.
                    paster.setFlagged(false);
                    clickDisabled = false;
                    notifyItemChanged(position);
                    // The bitmap goes to the load listener only if both the listener and the
                    // bitmap exist; otherwise, a missing listener included, NetworkErrorListener
                    // is told.
                    if (loadListener != null && bitmap != null) {
                        loadListener.onPasterLoaded(paster, bitmap);
                    } else {
                        callback.onLoadFailed();
                    }
                    pendingPath = null;
                    pendingPaster = null;
                    // -1 makes cancelPending skip its row rebind.
                    pendingPosition = -1;
                }
            });
        }
    }

    interface ItemClickListener {
        void onPasterLoaded(EmojiInfo paster, Bitmap bitmap);
    }

    interface NetworkErrorListener {
        void onLoadFailed();
    }

    /**
     * Pending fields are set on the work thread, so a click that arrives before this runs still
     * sees the previous download. Only short URLs containing .png start a download; for other URLs
     * the pending fields are set and no load is started.
     */
    void loadPaster(final EmojiInfo paster, final int position) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // 记录当前下载信息， 点击其它贴纸时先取消下载
                pendingPath = basePath + paster.getShortUrl();
                pendingPaster = paster;
                pendingPosition = position;

                if (paster.getShortUrl().contains(".png")) {
                    pngCallback = new PasterDownloadCallback(paster, position);
                    ImageDownloader.getInstance().loadBitmap(basePath + paster.getShortUrl(), largeImageSize,
                            ImageOptions.getDefault(), pngCallback);
                }
            }
        });
    }

    /**
     * Ids equal positions, which setHasStableIds relies on.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * getPositionType returns only 2 for a title, 0 for a paster row, or -1 when there are no
     * groups.
     */
    @Override
    public int getItemViewType(int position) {
        return getPositionType(position);
    }

    /**
     * The int is the view type from getItemViewType, not a position. Types 0, 1 and 2 give
     * full-width layouts 70dp, 60dp and 50dp tall; any other value gives null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {

        View view = null;
        if (position == 0) {
            view = View.inflate(mContext, R.layout.gallery_item_paster, null);
            view.setLayoutParams(new LinearLayout.LayoutParams(-1, CommonUtils.dpToPx(70)));
            return new GroupViewHolder(view, 0);
        } else if (position == 1){
            view = View.inflate(mContext, R.layout.gallery_click_more, null);
            view.setLayoutParams(new RelativeLayout.LayoutParams(-1, CommonUtils.dpToPx(60)));
            return new GroupViewHolder(view, 1);
        } else if (position == 2) {
            view = View.inflate(mContext, R.layout.gallery_paster_title, null );
            view.setLayoutParams(new RelativeLayout.LayoutParams(-1, CommonUtils.dpToPx(50)));
            return new GroupViewHolder(view, 2);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Null only when position is at or past the sum of group counts.
        PasterGroup group = getGroupAt(position);
        if (getPositionType(position) == 0) { // 贴纸
            // Index of this row inside its group; index 0 is the title, so paster rows start at 1.
            int pos = getPositionInGroup(position);
            for (int i = 0; i < 4; ++i) {
                ((GroupViewHolder)holder).thumbContainers[i].setBackgroundResource(0);
                String url = group.getImageName(pos, i, true);
                EmojiInfo info = group.getImage(pos, i);
                // A flagged paster is downloading, so its progress bar shows and its image dims to
                // 0.1. Otherwise both are reset, since the holder may be reused.
                if (info != null && info.isFlagged()) {
                    ((GroupViewHolder)holder).progressBars[i].setVisibility(View.VISIBLE);
                    ((GroupViewHolder)holder).thumbs[i].setAlpha(0.1f);
                } else {
                    ((GroupViewHolder)holder).progressBars[i].setVisibility(View.GONE);
                    ((GroupViewHolder)holder).thumbs[i].setAlpha(1.0f);
                }
                ((GroupViewHolder)holder).thumbs[i].setTag(url);

                // Cells named image_white_background.png get no listener here and are not loaded
                // below.
                if (clickDisabled) {
                    ((GroupViewHolder)holder).thumbContainers[i].setOnClickListener(null);
                } else if (url.equals("image_white_background.png")) {
                    ((GroupViewHolder)holder).thumbContainers[i].setOnClickListener(null);
                } else {
                    ((GroupViewHolder)holder).thumbContainers[i].setOnClickListener(new PasterClickListener(url, info, position));
                }

                // A bitmap already cached for basePath + name at thumbnail size is shown at once.
                // Otherwise the image is cleared so a reused cell does not keep the previous row's
                // picture, and a load is started.
                Bitmap bitmap = AppContext.getCache().get(basePath + url,
                        ImageOptions.getDefault(), imageSize);
                if (bitmap != null) {
                    ((GroupViewHolder)holder).thumbs[i].setImageBitmap(bitmap);
                } else {
                    ((GroupViewHolder)holder).thumbs[i].setImageBitmap(null);
                    // Without a base path nothing is requested and the cell stays empty.
                    if (!StringUtils.isEmpty(basePath)) {
                        if (!url.equals("image_white_background.png")) {
                            ((GroupViewHolder)holder).thumbContainers[i].setBackgroundResource(R.drawable.bg_gallery_item_load);
                            loadThumbnail(basePath + url, ((GroupViewHolder)holder).thumbs[i], ((GroupViewHolder)holder).thumbContainers[i]);
                        } else {
                            ((GroupViewHolder)holder).thumbContainers[i].setBackgroundResource(0);
                        }
                    }
                }

            }
        } else if (getPositionType(position) == 1) { // 更多
        } else if (getPositionType(position) == 2) { // 分组标题
            // Margins are changed on the title container's existing layout params. Mode 0 sets
            // 24dp left and 50dp right margins with no padding; mode 1 sets no margins and uses
            // the same insets as padding.
            if (mode == 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)((GroupViewHolder)holder).titleContainer.getLayoutParams();
                params.leftMargin = CommonUtils.dpToPx(24);
                params.rightMargin = CommonUtils.dpToPx(50);
                ((GroupViewHolder)holder).titleContainer.setLayoutParams(params);
                ((GroupViewHolder)holder).titleContainer.setPadding(0,0,0,0);

            } else if (mode == 1) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)((GroupViewHolder)holder).titleContainer.getLayoutParams();
                params.leftMargin = 0;
                params.rightMargin = 0;
                ((GroupViewHolder)holder).titleContainer.setLayoutParams(params);
                ((GroupViewHolder)holder).titleContainer.setPadding(CommonUtils.dpToPx(24),0,CommonUtils.dpToPx(50),0);

            }
            ((GroupViewHolder)holder).titleView.setText(group.getGroupName());
        }
    }

    @Override
    public int getItemCount() {
        // Follows totalCount, so it changes only after recountItems.
        return totalCount;
    }

    // 每组第一项为标题(2)，其余为贴纸行(0)
    int getPositionType(int all) {
        // Example: with groups of 3 and 4 rows, positions 0 and 3 are titles (type 2), and 1, 2,
        // 4, 5 and 6 are paster rows (type 0).
        return groups != null && groups.size() > 0 ?
                getPositionInGroup(all) == 0 ? 2 : 0
                : -1;
    }

    // 全局位置换算为所属分组内的位置
    int getPositionInGroup(int all) {
        // Finds the first group whose running total exceeds all, then subtracts the rows of the
        // groups before it. Example: counts 3 and 4 with all = 5 give totals 3 then 7, so group is
        // 1, downBound is 3 and the result is 2. Past the end, the result is all minus the total.
        int counter = 0;
        int group = 0;
        for (PasterGroup tem : groups) {
            counter += tem.getItemCount();
            if (all < counter) {
                break;
            }
            group++;
        }
        int downBound = 0;
        for (int i = 0; i < group; ++i){
            downBound = downBound + groups.get(i).getItemCount();
        }
        int pos = all - downBound;
        return pos;
    }

    /**
     * Uses the same running-total scan as getPositionInGroup, and returns null when all is at or
     * past the total.
     */
    PasterGroup getGroupAt(int all) {
        int counter = 0;
        int group = 0;
        PasterGroup temp = null;
        for (PasterGroup item : groups) {
            counter += item.getItemCount();
            if (all < counter) {
                temp = groups.get(group);
                break;
            }
            group++;
        }
        return temp;
    }
}
