/*
 * Shows story groups as fixed-size tiles in a RecyclerView, with one trailing tile that opens the
 * apply action; when there are no groups, that apply tile is the only row. setStories posts to the
 * main looper, resolves each group to a StoryInfo through StoryModel.findStoryItem, seeds
 * thumbStates and subscribes thumbLoadListener to story storage. onBindViewHolder runs a thumb
 * state machine keyed by local id (0 idle, 1 loading, 2 loaded, 3 failed) and starts downloads.
 * ThumbLoadCallback writes each download result back into that state and rebinds the row.
 * ItemClickListener reads the same state to start a story load, hand a finished story to the
 * StoryActionListener, or reset a failed thumb so it loads again.
 */
package com.lemon.faceu.stories;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoriesAdapter extends RecyclerView.Adapter {

    Context mContext;
    StoryActionListener actionListener;

    /**
     * Set by setStories. A value of 1 picks the first apply text in showApplyButton, and 2 makes a
     * group with no unread stories show its end thumb URL.
     */
    int storyType;
    /**
     * isEmpty and itemCount are derived together in setStories: itemCount is stories.size() + 1
     * for the trailing apply tile, or 1 when empty. Example: 3 groups give 4 rows, and row 3 is
     * the apply tile.
     */
    boolean isEmpty;
    int itemCount = 0;
    List<StoryModel.StoryGroup> stories = new ArrayList<>();
    /**
     * Parallel to stories by index. An entry is null when findStoryItem matched nothing, and such
     * rows render showEmpty.
     */
    List<StoryInfo> storyItems = new ArrayList<>();
    /**
     * Keyed by StoryInfo local id, not by row, with values 0 idle, 1 loading, 2 loaded and 3
     * failed. Rows sharing a local id share one state, and each setStories call starts a fresh
     * map.
     */
    HashMap<Long, Integer> thumbStates; // 标识story 中每个 item 的状态

    public StoriesAdapter(Context context, StoryActionListener listener) {
        super();
        mContext = context;
        actionListener = listener;
    }

    /**
     * setStories registers this with story storage under callback kind 2. For a reported local id,
     * the matching row's StoryInfo is replaced with a fresh copy from storage and only that row is
     * rebound. The edit is posted so it happens on the same thread as binding.
     */
    LongKeyCache.LongEventListener thumbLoadListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int i, final long localId, int i1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The break means only the first row with that local id is refreshed.
                    for (int i = 0; i < storyItems.size(); ++i) {
                        if (storyItems.get(i) != null && localId == storyItems.get(i).getLocalId()) {
                            storyItems.remove(i);
                            // Removing and re-adding at the same index keeps storyItems aligned
                            // with stories.
                            storyItems.add(i, AppContext.getInstance().getAccount().getStoryStorage().getStory(localId));
                            notifyItemChanged(i);
                            break;
                        }
                    }
                }
            });
        }
    };

    /**
     * Main-looper handler used by setStories, thumbLoadListener and ThumbLoadCallback, so list and
     * map edits run on the thread that binds rows.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The replacement is asynchronous: nothing changes until the posted runnable runs, so
     * getItemCount called right after this still returns the old count. The caller's entries are
     * added into this adapter's own list, so later edits to the caller's list are not seen.
     */
    public void setStories(final int storyType, final List<StoryModel.StoryGroup> stories){
        handler.post(new Runnable() {
            @Override
            public void run() {
                StoriesAdapter.this.storyType = storyType;
                StoriesAdapter.this.stories.clear();
                StoriesAdapter.this.stories.addAll(stories);

                if (StoriesAdapter.this.stories != null && StoriesAdapter.this.stories.size() > 0) {
                    isEmpty = false;
                    itemCount = StoriesAdapter.this.stories.size() + 1;
                } else {
                    isEmpty = true;
                    itemCount = 1;
                }

                storyItems.clear();
                // A new map rather than clear(), so every thumb starts again from state 0. A thumb
                // reloads unless the bitmap cache or the holder's tag shows it is already present.
                thumbStates = new HashMap<>();
                for (int i = 0; i < StoriesAdapter.this.stories.size(); ++ i) {
                    StoryModel.StoryGroup item = StoriesAdapter.this.stories.get(i);
                    StoryInfo storyItem = StoryModel.findStoryItem(item.storyUid, item.minStoryId, item.readMaxId);
                    storyItems.add(storyItem);

                    // Only the first sight of a local id is seeded with 0. Null StoryInfo entries
                    // get no state.
                    if (storyItem != null && thumbStates.get(storyItem.getLocalId()) == null) {
                        thumbStates.put(storyItem.getLocalId(), 0);
                    }
                }

                notifyDataSetChanged();

                // Subscribes to storage changes after the new storyItems are in place, so refresh
                // events match the current rows.
                AppContext.getInstance().getAccount().getStoryStorage().addCallback(2, thumbLoadListener);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.layout_story_item, null);
        // The tile is inflated without a parent and then given fixed 75 x 106 dp params, converted
        // to pixels, so its size does not come from the layout file's root.
        view.setLayoutParams(new RecyclerView.LayoutParams(CommonUtils.dpToPx(75.0F), CommonUtils.dpToPx(106.0F)));
        return new StoryViewHolder(view);
    }

    /**
     * Receives the downloaded thumb for one bound row, sets its state to 2 for a bitmap or 3 for
     * null, and rebinds the row.
     */
    class ThumbLoadCallback implements ImageLoader.BitmapListener {

        StoryViewHolder holder;
        int position;
        long localId;

        /**
         * position and the item's local id are captured at bind time, and the callback records
         * state only if storyItems still holds that local id at that index when it runs.
         */
        public ThumbLoadCallback(int position, StoryViewHolder holder) {
            this.holder = holder;
            this.position = position;
            // Reads storyItems at construction, so position must be a row with a non-null
            // StoryInfo. onBindViewHolder only creates this callback in that case.
            this.localId = storyItems.get(position).getLocalId();
        }

        @Override
        public void onBitmapLoaded(final String imageUrl, final Bitmap bitmap) {

            // The tag is set before each load and cleared by showApplyButton. If it is null now,
            // the state is still recorded but nothing is drawn.
            final Object tag = holder.thumbView.getTag(R.id.stories_item_thumb_id);
            // Posted so the state map and list are touched only on the main looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops a stale result without changing state: if a later setStories put
                    // another story at this index, its local id no longer matches. Example: a
                    // result for id 7 at row 2 returns here once row 2 holds id 9.
                    if (position >= storyItems.size() || storyItems.get(position) == null
                            || storyItems.get(position).getLocalId() != localId) {
                        return;
                    }
                    if (bitmap != null) {
                        thumbStates.put(localId, 2);
                    } else {
                        thumbStates.put(localId, 3);
                    }
                    // Draws only if the holder's tag still names this URL, because a recycled
                    // holder may now show another row.
                    if (tag != null && tag.equals(imageUrl) && bitmap != null) {
                        Bitmap cropped = BitmapUtil.cropBitmap(bitmap, false, true, bitmap.getWidth(), bitmap.getHeight());
                        holder.showBitmap(cropped);
                    }
                    // The rebind lets onBindViewHolder pick the view for the new state; for
                    // example, state 3 leads to showFailed.
                    notifyItemChanged(position);
                }
            });

        }
    }

    /**
     * Each show method sets the thumb alpha, and sometimes its image, together with the visibility
     * of the spinner, the failed icon and the title, producing one complete tile look.
     */
    class StoryViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbView;
        TextView titleView;
        ProgressBar loadingView;
        ImageView failedView;

        public StoryViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView)itemView.findViewById(R.id.iv_layout_story_item);
            titleView = (TextView)itemView.findViewById(R.id.tv_layout_story_item);
            loadingView = (ProgressBar)itemView.findViewById(R.id.pb_layout_story_item_loading);
            failedView = (ImageView)itemView.findViewById(R.id.iv_layout_story_item_load_failed);
        }

        void showEmpty() {
            thumbView.setAlpha(1f);
            thumbView.setImageResource(R.drawable.bg_stories_null);
            loadingView.setVisibility(View.GONE);
            failedView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }

        // loading
        void showLoading() {
            thumbView.setAlpha(1f);
            thumbView.setImageResource(R.drawable.bg_stories_null);
            loadingView.setVisibility(View.VISIBLE);
            failedView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }

        // load failed
        void showFailed() {
            thumbView.setAlpha(1f);
            thumbView.setImageResource(R.drawable.bg_stories_null);
            loadingView.setVisibility(View.GONE);
            failedView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
        }

        /**
         * Loaded thumbs are drawn at 0.3 alpha. An updateStatus call afterwards raises this to 1
         * when the story status is 3.
         */
        void showBitmap(Bitmap bitmap) {
            thumbView.setImageBitmap(bitmap);
            thumbView.setAlpha(0.3f);
            loadingView.setVisibility(View.GONE);
            failedView.setVisibility(View.GONE);
            failedView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }

        /**
         * This and the other dimmed variants leave the current thumb image in place and change
         * only the alpha and overlays.
         */
        void showDimmedIdle() {
            thumbView.setAlpha(0.3f);
            loadingView.setVisibility(View.GONE);
            failedView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }

        void showDimmedLoading() {
            thumbView.setAlpha(0.3f);
            loadingView.setVisibility(View.VISIBLE);
            failedView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }

        void showDimmedFailed() {
            thumbView.setAlpha(0.3f);
            loadingView.setVisibility(View.GONE);
            failedView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
        }

        void showDone() {
            thumbView.setAlpha(1f);
            loadingView.setVisibility(View.GONE);
            failedView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }

        /**
         * Clearing the tag here also means a failed or loaded thumb bound to this holder later
         * starts a new download.
         */
        void showApplyButton() {
            thumbView.setAlpha(1f);
            thumbView.setImageResource(R.drawable.ic_story_apply);
            loadingView.setVisibility(View.GONE);
            failedView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            // A cleared tag keeps a pending thumb callback from drawing into this holder and
            // forces needLoad on the next story bind.
            thumbView.setTag(R.id.stories_item_thumb_id, null);

            if (storyType == 1) {
                titleView.setText(mContext.getString(R.string.str_apply_cute_lord));
            } else {
                titleView.setText(mContext.getString(R.string.str_apply_live_capture));
            }
        }

        /**
         * Maps StoryInfo status onto the overlay: 0 dim only, 1 dim with spinner, 2 dim with
         * failed icon, 3 full alpha. Any other value leaves the views as the previous show call
         * set them.
         */
        void updateStatus(StoryInfo item) {

            switch (item.getStatus()) {
                case 0: {
                    showDimmedIdle();
                    break;
                }
                case 1: {
                    showDimmedLoading();
                    break;
                }
                case 2: {
                    showDimmedFailed();
                    break;
                }
                case 3: {
                    showDone();
                    break;
                }
            }

        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so it identifies a slot rather than a story.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no groups, the single row is the apply tile, bound with a null StoryInfo.
        if (isEmpty) {
            ((StoryViewHolder)holder).showApplyButton();
            ((StoryViewHolder)holder).thumbView.setOnClickListener(new ItemClickListener((StoryViewHolder)holder, null, position));
        } else {
            // Every row before itemCount - 1 shows a group, and the last row is the apply tile.
            if (position != itemCount - 1) { // current story
                StoryModel.StoryGroup story = stories.get(position);
                StoryInfo item = storyItems.get(position);
                if (item == null) {
                    ((StoryViewHolder)holder).showEmpty();
                } else {
                    // Without a state entry, the recycled holder is left as it was, with no title
                    // or click listener set.
                    if (thumbStates.get(item.getLocalId()) != null) { // 缓存有状态
                        String thumbUrl;
                            // A type 2 group with no unread stories shows the end thumb; every
                            // other case shows the normal thumb.
                            if (storyType == 2 && story.unreadCount == 0) {
                                thumbUrl = item.getThumbEndUrl();
                            } else {
                                thumbUrl = item.getThumbUrl();
                        }
                        boolean needLoad = false;
                        Object tag = ((StoryViewHolder)holder).thumbView.getTag(R.id.stories_item_thumb_id);
                        // A download is needed when the holder's tag was cleared, names another
                        // URL, or this id last failed. Example: a holder recycled from a row with
                        // a different URL gives needLoad true even in state 0.
                        if (tag == null || !tag.equals(thumbUrl) || thumbStates.get(item.getLocalId()) == 3) {
                            needLoad = true;
                        }
                        ((StoryViewHolder)holder).thumbView.setTag(R.id.stories_item_thumb_id, thumbUrl);
                        // A memory cache hit skips the download. The bitmap is cropped the same
                        // way as in ThumbLoadCallback.
                        Bitmap bitmap = AppContext.getCache().get(thumbUrl, ImageOptions.getDefault(), null);
                        if (bitmap != null) {
                            bitmap = BitmapUtil.cropBitmap(bitmap, false, true, bitmap.getWidth(), bitmap.getHeight());
                        }
                        int state = thumbStates.get(item.getLocalId());
                        switch (state) {
                            case 0: { // IDLE
                                // 未加载bitmap，开始加载bitmap
                                if (bitmap == null) {
                                    // When no bitmap is cached but the holder is already tagged
                                    // with this URL, the state moves to 2 without a download and
                                    // the current image is kept.
                                    if (needLoad) {
                                        ((StoryViewHolder) holder).showLoading();
                                        ImageDownloader.getInstance().loadBitmap(
                                                thumbUrl,
                                                ImageOptions.getDefault(),
                                                new ThumbLoadCallback(position, (StoryViewHolder) holder)
                                        );
                                        // State 1 is written after the request starts; the posted
                                        // callback later overwrites it with 2 or 3.
                                        thumbStates.put(item.getLocalId(), 1);
                                    } else {
                                        thumbStates.put(item.getLocalId(), 2);
                                        ((StoryViewHolder) holder).updateStatus(item);
                                    }
                                } else {
                                    ((StoryViewHolder) holder).showBitmap(bitmap);
                                    thumbStates.put(item.getLocalId(), 2);
                                    ((StoryViewHolder) holder).updateStatus(item);
                                }
                                break;
                            }
                            case 1: { // LOADING
                                ((StoryViewHolder)holder).showLoading();
                                break;
                            }
                            // If the cache no longer holds the bitmap, the thumb downloads again
                            // only when needLoad is set, and the state stays 2 meanwhile.
                            case 2: { // LOAD_SUCCESS
                                if (bitmap != null) {
                                    ((StoryViewHolder) holder).showBitmap(bitmap);
                                } else {
                                    if (needLoad) {
                                        ImageDownloader.getInstance().loadBitmap(
                                                thumbUrl,
                                                ImageOptions.getDefault(),
                                                new ThumbLoadCallback(position, (StoryViewHolder) holder)
                                        );
                                    }
                                }
                                ((StoryViewHolder) holder).updateStatus(item);
                                break;
                            }
                            // A failed thumb stays failed until a click resets it.
                            case 3: { // LOAD_FAILED
                                ((StoryViewHolder)holder).showFailed();
                                break;
                            }
                        }
                        ((StoryViewHolder)holder).titleView.setText(story.name);
                        ((StoryViewHolder)holder).thumbView.setOnClickListener(new ItemClickListener((StoryViewHolder)holder, item, position));
                    }

                }
            } else {
                // add story entry
                ((StoryViewHolder)holder).showApplyButton();
                ((StoryViewHolder)holder).thumbView.setOnClickListener(new ItemClickListener((StoryViewHolder)holder, null, position));
            }

        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Captures the holder, StoryInfo and row at bind time. story is looked up only for group rows,
     * so it stays null for the apply tile.
     */
    @NBSInstrumented
    class ItemClickListener implements View.OnClickListener {
        StoryViewHolder holder;
        StoryInfo storyItem;
        StoryModel.StoryGroup story;
        int position;

        ItemClickListener(StoryViewHolder holder, StoryInfo item, int pos) {
            this.holder = holder;
            storyItem = item;
            position = pos;
            if (position < stories.size()) {
                story = stories.get(position);
            }
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Every return path calls onClickEventExit to close the onClickEventEnter call at the
            // top.
            if (actionListener == null) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            if (isEmpty) {
                actionListener.onApplyClicked(storyType);
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            // Group rows act on thumbStates: a loaded thumb starts a story load or hands over a
            // finished story, and a failed one retries.
            if (position != itemCount - 1) {
                if (thumbStates.get(storyItem.getLocalId()) == null) {
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                // Only states 2 and 3 act, so clicks while idle or loading do nothing.
                switch (thumbStates.get(storyItem.getLocalId())) {
                    case 2: // LOAD_SUCCESS
                        // The StoryInfo status picks the action. Status 0 starts an
                        // AutoLoadStoryProcessor for the sender from readMaxId when storage holds
                        // that story, otherwise from 0.
                        switch (storyItem.getStatus()) {
                            case 0: {
                                StoryInfo storyInfo = AppContext.getInstance().getAccount().getStoryStorage().findStory(storyItem.getSendUid(), story.readMaxId);
                                if (storyInfo == null) { // not found, load from past
                                    new AutoLoadStoryProcessor(storyItem.getSendUid(), 0, 2)
                                            .start();
                                } else { // found in local
                                    new AutoLoadStoryProcessor(storyItem.getSendUid(), story.readMaxId, 2)
                                            .start();
                                }
                                break;
                            }
                            case 2: {
                                // Status 2 restarts from readMaxId, or from 0 once the group is
                                // read up to its maxStoryId. Example: readMaxId 40 with maxStoryId
                                // 40 gives 0, while readMaxId 35 gives 35.
                                long preMaxId = story.readMaxId == story.maxStoryId ? 0 : story.readMaxId;
                                new AutoLoadStoryProcessor(storyItem.getSendUid(), preMaxId, 2)
                                        .start();
                                break;
                            }
                            case 3: {
                                // Status 3 hands the group and its story to the listener.
                                actionListener.onStoryAction(storyType, story, storyItem);
                                break;
                            }
                        }
                        break;
                    case 3: { // LOAD_FAILED
                        // Resetting to 0 and clearing the tag makes the next bind see needLoad and
                        // download again; the whole list is then rebound.
                        thumbStates.put(storyItem.getLocalId(), 0);
                        holder.thumbView.setTag(R.id.stories_item_thumb_id, null);
                        notifyDataSetChanged();
                        break;
                    }
                }
            } else {
                // The trailing tile always reports the apply click with the list's storyType.
                actionListener.onApplyClicked(storyType);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * onStoryAction is called only for a loaded thumb whose story status is 3. onApplyClicked
     * comes from the trailing tile or from the empty list's only tile.
     */
    public interface StoryActionListener {
        void onStoryAction(int storyType, StoryModel.StoryGroup story, StoryInfo storyItem);
        void onApplyClicked(int storyType);
    }
}
