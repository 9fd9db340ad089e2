/*
 * Feeds a RecyclerView grid of camera effects, drawing each row from effectItems and a per-effect
 * download state kept in effectStates. Loader callbacks (onEffectsLoaded for one group,
 * onGroupsLoaded for the downloaded-effects view, showLoading for placeholders) are posted to the
 * main thread through mainHandler, where they rebuild effectItems, headerCount and effectCount and
 * refresh the grid. Adapter positions start with header rows (the clear row, then a download-all
 * or manage-effects row), continue with the effects and end with footer views. A click either
 * starts an EffectDownloader, applies an effect through the listener and effect storage, or opens
 * the download-all dialog that hands the group to EffectDownloadManager. A selection requested
 * before any group has loaded is kept in pendingSelectId and replayed at the end of
 * onEffectsLoaded.
 */
package com.lemon.faceu.effect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.events.EffectUseEvent;
import com.lemon.faceu.common.glide.FaceuGlide;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.LoadParams;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.filter.EffectDownloadManager;
import com.lemon.faceu.filter.EffectDownloader;
import com.lemon.faceu.filter.EffectHardcodeData;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.report2.EventReport;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EffectGridAdapter extends EffectContentAdapter {

    /**
     * Returns the clear-row click listener; onBindViewHolder creates a new one each time position
     * 0 is bound, so this is null until that row has been bound at least once.
     */
    public EffectItemClickListener getDeleteAllListener() {
        return deleteAllListener;
    }

    /**
     * Set to 1 by onEffectsLoaded, where row 1 is the download-all row, and to 0 by
     * onGroupsLoaded, where row 1 is the manage-effects row; onBindViewHolder branches on it.
     */
    int mode;
    private boolean fromCamera;
    private String groupName;
    int groupId;
    int headerCount;
    /**
     * When true, the clear row at position 0 draws the selected background; set by clearSelection
     * and reset by any real selection.
     */
    boolean noneSelected;
    /**
     * True only when every effect of the loaded group that has a storage record is in state 3;
     * effects with no record do not clear it. It decides whether the download-all header row
     * exists.
     */
    boolean allDownloaded;
    /**
     * Queue of storage records for downloadNextEffect; onEffectsLoaded fills it only with effects
     * that have a bundled version and are not yet in state 3.
     */
    List<InterEffectInfo> effectList;
    /**
     * Effect at index i is shown at adapter position i + headerCount. Starting with an empty array
     * keeps getEffectItem and binding away from a null array before the first load.
     */
    CameraEffectData.EffectItem[] effectItems = new CameraEffectData.EffectItem[0];
    private EffectItemChooseListener callback;
    Handler mainHandler;
    /**
     * One fifth of the screen width, so five cells fit across a row; computed once when the class
     * loads.
     */
    public static final int ITEM_WIDTH = CommonUtils.getScreenWidth() / 5;
    String resDir;
    /**
     * Effect id to download state: 0 shows the download icon, 1 the spinner, 2 the failed icon, 3
     * means downloaded and selectable. Filled from storage on load, refreshed by findPositionById
     * and set to 1 before downloads start.
     */
    HashMap<Integer, Integer> effectStates;
    /**
     * Ids of the effects currently listed; null until the first load, which onGroupSelected checks
     * to decide whether to defer a selection.
     */
    HashSet<Long> effectIds;
    /**
     * Rows before the footers: header rows plus effects, or 8 placeholder rows while loading.
     */
    int effectCount = 0;
    /**
     * 0 while placeholders are shown, 1 once data has loaded.
     */
    int listState;
    private EffectItemClickListener deleteAllListener;
    boolean downloadingAll = false;
    private int statSource;
    /**
     * Effect remembered by a programmatic click (null view) so filterListener can apply it when
     * its download succeeds; onSuccess acts only when pendingId > -1 and pendingPosition >= 0, so
     * -2 and -1 both mean nothing is pending.
     */
    private String pendingName;
    private int pendingId = -2;
    private int pendingPosition = -2;
    /**
     * Index in effectList of the queued download in progress.
     */
    int currentIndex;
    /**
     * Adapter position where effect 900224 was last bound; stays -1 until that row is bound, which
     * blocks its automatic apply.
     */
    private int specialPosition = -1;
    /**
     * When true, the first successful queued download of effect 900224 applies it automatically;
     * the flag is then cleared so this happens once.
     */
    private boolean specialEffectEnabled = false;
    /**
     * Makes callback.onEffectChosen fire only once for the life of the adapter.
     */
    private boolean chooseNotified = false;
    /**
     * Adapter position to the EffectItemHolder last bound there, exposed so callers can trigger a
     * row click without a view.
     */
    private HashMap<Integer, EffectItemHolder> clickListeners = new HashMap<>();
    /**
     * Effect id requested through onGroupSelected before effectIds existed; -2 means none.
     */
    private long pendingSelectId = -2;

    LoadParams.ImageSize thumbSize;

    /**
     * View types returned by getItemViewType: the trailing footer positions are TYPE_FOOTER, every
     * other position TYPE_ITEM.
     */
    private static int TYPE_ITEM = 0;
    private static int TYPE_FOOTER = 1;
    List<View> footerViews;

    /**
     * Last known network state, from NetworkStateChangeEvent or NetworkUtils. The dialog code
     * treats 0 and -1 as no connection, 1 as the case for the without-wifi prompt and 2 as the
     * case for the plain prompt.
     */
    int networkType;
    /**
     * Network state captured when download-all starts and passed to EffectDownloadManager.
     */
    int downloadNetType;

    /**
     * True while the dialog shows the network-error text with a retry button, so that a confirm
     * that then finds state 1 first swaps to the without-wifi prompt instead of downloading at
     * once.
     */
    boolean retryMode;
    ConfirmDialog downloadDialog;

    /**
     * Turns on stable ids so RecyclerView can match rows across notifyDataSetChanged, and
     * registers networkListener on EventPool; unregisterNetworkListener must be called to remove
     * it when the adapter is done.
     */
    public EffectGridAdapter(Context context, EffectActionListener listener, EffectItemChooseListener callback) {
        super(context, listener);
        setHasStableIds(true);
        this.callback = callback;
        // All loader and download callbacks are posted through this handler so adapter data
        // changes and notifications run on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        effectStates = new HashMap<>();
        thumbSize =new LoadParams.ImageSize();
        thumbSize.width = CommonUtils.dpToPx(50.0F);
        thumbSize.height = CommonUtils.dpToPx(50.0F);
        footerViews = new ArrayList<>();
        EventPool.getInstance().addListener("NetworkStateChangeEvent", networkListener);
        if (AppContext.getInstance().getConfigStorage() != null) {
            // The flag turns on only when config value 179 equals 1; the default 0 or a null
            // config storage leave it off.
            specialEffectEnabled = AppContext.getInstance().getConfigStorage().getInt(179, 0) != 1 ? false:true;
        }
    }

    public int getHeaderCount() {
        return headerCount;
    }

    /**
     * pos is an index into effectItems, not an adapter position; an index at or past the end
     * returns null, and pos must not be negative.
     */
    public CameraEffectData.EffectItem getEffectItem(int pos) {
        if (effectItems.length > pos) {
            return effectItems[pos];
        }
        return null;
    }

    public HashMap<Integer, EffectItemHolder> getClickListeners() {
        return clickListeners;
    }

    /**
     * Caches the state carried by each NetworkStateChangeEvent in networkType.
     */
    EventListener networkListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            NetworkStateChangeEvent netEvent = (NetworkStateChangeEvent) event;
            networkType = netEvent.state;
            return false;
        }
    };

    public void unregisterNetworkListener() {
        if (networkListener != null) {
            EventPool.getInstance().removeListener("NetworkStateChangeEvent", networkListener);
        }
    }

    /**
     * Posted to the main thread. noneSelected survives only when effectId is -1 for this adapter's
     * group: with groupId 5 here, (5, -1) keeps the clear row highlighted, while (7, -1) or (5,
     * 42) removes the highlight.
     */
    @Override
    public void onEffectStateChanged(final int groupId, final long effectId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // selectedEffectId holds the id of the selected effect; rows compare it with their
                // effectId to draw the highlight.
                selectedEffectId = (int) effectId;
                if (effectId == -1 && groupId != EffectGridAdapter.this.groupId) {
                    noneSelected = false;
                }
                if (effectId != -1) {
                    noneSelected = false;
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Posted to the main thread. allDownloaded, listState and resDir are set before the empty
     * check, so an empty group keeps the previous rows, effectIds and mode while headerCount may
     * no longer match allDownloaded.
     */
    @Override
    public void onEffectsLoaded(final String resDir, final int groupId, final String groupName, final CameraEffectData.EffectItem[] items, final int statSource, final boolean fromCamera) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                allDownloaded = true;
                listState = 1;
                EffectGridAdapter.this.resDir = resDir;
                // Null or empty items return here without rebuilding any row data.
                if (items == null || items.length == 0) {
                    return;
                }
                EffectGridAdapter.this.statSource = statSource;
                effectIds = new HashSet<>();
                EffectGridAdapter.this.fromCamera = fromCamera;
                mode = 1;
                EffectGridAdapter.this.groupId = groupId;
                EffectGridAdapter.this.groupName = groupName;
                effectList = new ArrayList<>();
                // The new array is filled completely before it replaces effectItems, so binding
                // never sees a partly filled array.
                CameraEffectData.EffectItem[] tempItems = new CameraEffectData.EffectItem[items.length];

                // Collects every id for a single batch query of storage records instead of one
                // query per effect.
                long[] effectIds = new long[items.length];
                for (int i = 0; i < items.length; i++) {
                    effectIds[i] = items[i].effectId;
                }
                HashMap<Integer, InterEffectInfo> queryResult = AppContext.getInstance().getEffectStorage().getEffectsByIds(effectIds);
                for (int i = 0; i < items.length; i++) {
                    tempItems[i] = items[i];
                    InterEffectInfo item = queryResult.get(items[i].effectId);
                    if (item != null) {
                        int downloaded = item.getDownloaded();
                        if (downloaded != 3) {
                            allDownloaded = false;
                        }
                        effectStates.put(items[i].effectId, downloaded);
                        // Only effects that have a bundled version and are not yet downloaded join
                        // the automatic download queue; a record with no name takes the item's
                        // name first.
                        if (EffectHardcodeData.hasBundledVersion(items[i].effectId, items[i].version) && item.getDownloaded() != 3) {
                            if (StringUtils.isEmpty(item.getCnName())) {
                                item.setCnName(items[i].name);
                            }
                            effectList.add(item);
                        }
                    } else {
                        // Effects with no storage record are state 0, which shows the download
                        // icon.
                        effectStates.put(items[i].effectId, 0);
                    }
                    EffectGridAdapter.this.effectIds.add((long) items[i].effectId);
                }
                effectItems = tempItems;
                // header: the clear item, plus the download-all item while some effects are missing
                headerCount = allDownloaded ? 1 : 2;
                // Example: 10 effects with some not downloaded gives headerCount 2 and effectCount
                // 12, before footers are added.
                effectCount = effectItems.length + headerCount;
                notifyDataSetChanged();

                // The queue starts first, then the deferred selection is replayed; that replay
                // needs effectIds, which is set above.
                downloadNextEffect();
                applyPendingSelect();
            }
        });
    }

    /**
     * Shows 8 placeholder rows; while listState is 0 each bound row shows a spinner and has no
     * click listener.
     */
    @Override
    public void showLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listState = 0;
                effectCount = 8;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Posted to the main thread. Lists downloaded effects in the order getDownloadedEffects
     * returns them, keeping only those found in some group; headerCount is always 2 (clear row and
     * manage row) and groupId becomes -1.
     */
    @Override
    public void onGroupsLoaded(final String resDir, final CameraEffectData.EffectGroup[] groups) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                effectIds = new HashSet<>();
                listState = 1;
                mode = 0;
                EffectGridAdapter.this.resDir = resDir;
                groupId = -1;
                // This local list shadows the field, so the automatic download queue is left
                // alone.
                List<InterEffectInfo> effectList = AppContext.getInstance().getEffectStorage().getDownloadedEffects();
                HashMap<Integer, CameraEffectData.EffectItem> localItems = new HashMap<>();
                for (CameraEffectData.EffectGroup group : groups) {
                    for (CameraEffectData.EffectItem item : group.items) {
                        localItems.put(item.effectId, item);
                    }
                }
                List<CameraEffectData.EffectItem> localEffects = new ArrayList<>();
                for (int i = 0; i < effectList.size(); i++) {
                    InterEffectInfo config = effectList.get(i);
                    CameraEffectData.EffectItem targetItem = localItems.get((int) config.getId());
                    if (targetItem != null) {
                        localEffects.add(targetItem);
                        effectStates.put((int) config.getId(), config.getDownloaded());
                    } else {
                        // A downloaded record whose id is in no group is deleted from storage and
                        // left out of the grid.
                        AppContext.getInstance().getEffectStorage().deleteEffect((int) config.getId());
                        Logger.i("EffectAdapter", "record effect item is delete: %d", config.getId());
                    }
                }
                effectItems = new CameraEffectData.EffectItem[localEffects.size()];
                for (int i = 0; i < localEffects.size(); i++) {
                    effectItems[i] = localEffects.get(i);
                    effectIds.add((long) effectItems[i].effectId);
                }
                headerCount = 2;
                effectCount = effectItems.length + headerCount;
                notifyDataSetChanged();
            }
        });
    }

    // downloads the queued effects one after another, newest first
    void downloadNextEffect() {
        // Reverses the queue in place and starts only its first download; filterListener.onSuccess
        // moves currentIndex on and starts each next one. An empty queue starts nothing.
        Collections.reverse(effectList);
        currentIndex = 0;
        if (currentIndex < effectList.size()) {
            InterEffectInfo info = effectList.get(currentIndex);
            new EffectDownloader(filterListener).download(resDir, info);
        }
    }

    /**
     * Drives the sequential queue: on success it may apply effect 900224 or the pending clicked
     * effect, then posts the start of the next download. onFailure does nothing, so after a
     * failure no further queued download is started by this listener.
     */
    EffectDownloader.DownloadListener filterListener = new EffectDownloader.DownloadListener() {
        @Override
        public void onSuccess() {
            // The range check covers an empty queue and an index already past the end.
            if (currentIndex >= 0 && currentIndex < effectList.size()) {
                final InterEffectInfo info = effectList.get(currentIndex);
                if (specialEffectEnabled && (900224 == info.getId()) && specialPosition >= 0) {
                    specialEffectEnabled = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            applyEffect(900224, info.getCnName(), specialPosition);
                        }
                    });
                }
            }
            // The pending fields are read inside the posted runnable, so it applies the values
            // held when it runs, then resets them to -1 so the effect is applied only once.
            if (pendingId > -1 && pendingPosition >= 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyEffect(pendingId, pendingName, pendingPosition);
                        pendingPosition = -1;
                        pendingName = "";
                        pendingId = -1;
                    }
                });
            }
            // Advancing is posted so currentIndex changes and the next download starts on the main
            // thread, after the runnables posted above.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    currentIndex++;
                    if (currentIndex < effectList.size()) {
                        InterEffectInfo info = effectList.get(currentIndex);
                        new EffectDownloader(filterListener).download(resDir, info);
                    }
                }
            });
        }

        @Override
        public void onFailure() {

        }
    };

    /**
     * findPositionById reads storage, so it runs on the io scheduler; the result comes back to the
     * main thread, -1 (not listed) is dropped and only that row is refreshed.
     */
    @Override
    public void onEffectUpdated(final long effectId) {
        io.reactivex.Observable.just(effectId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new io.reactivex.functions.Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        return findPositionById(aLong);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(new io.reactivex.functions.Predicate<Integer>() {
                    @Override
                    public boolean test(Integer integer) throws Exception {
                        return integer != -1;
                    }
                })
                .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        notifyItemChanged(integer);
                    }
                });
    }

    /**
     * Returns the adapter position of an effect, or -1 when it is not listed. It also copies the
     * stored download state into effectStates so the refreshed row shows it. Example: headerCount
     * 2 and the effect at index 3 gives position 5.
     */
    int findPositionById(long id) {
        if (effectIds == null || !effectIds.contains(id) || effectItems == null || effectItems.length == 0) {
            return -1;
        }
        InterEffectInfo info = AppContext.getInstance().getEffectStorage().getEffectInfo(id);
        if (info != null) {
            effectStates.put((int) id, info.getDownloaded());
        }
        for (int index = 0; index < effectItems.length; index++) {
            if (effectItems[index].effectId == id) {
                return index + headerCount;
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder;
        if (type == TYPE_FOOTER) {
            // Every footer position uses the first footer view, so addFooter must have been called
            // before any footer row is created.
            holder = new FooterHolder(footerViews.get(0));
        } else {
            View root = View.inflate(mContext, R.layout.face_item, null);
            // Effect cells are ITEM_WIDTH wide and 58dp tall.
            root.setLayoutParams(new RecyclerView.LayoutParams(ITEM_WIDTH, CommonUtils.dpToPxWithContext(mContext, 58.0F)));
            holder = new EffectItemViewHolder(root);
        }
        return holder;
    }

    /**
     * Position 0 is the clear row, position 1 is a header row depending on mode and allDownloaded,
     * and the rest map to effectItems[pos - headerCount]; footers are skipped by the first check.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (!(holder instanceof EffectItemViewHolder)) {
            return;
        }
        final EffectItemViewHolder effectHolder = (EffectItemViewHolder) holder;
        // Placeholder rows get no click listener so nothing can be chosen while loading.
        if (listState == 0) {
            effectHolder.showLoading();
            effectHolder.itemView.setOnClickListener(null);
            return;
        }

        if (pos == 0) {
            effectHolder.loadingBar.setVisibility(View.GONE);
            effectHolder.itemImage.setVisibility(View.VISIBLE);
            effectHolder.itemImage.setAlpha(1.0f);
            effectHolder.downloadIcon.setVisibility(View.GONE);

            if (noneSelected) {
                effectHolder.itemContent.setBackgroundResource(R.drawable.effect_item_selected_bg);
            } else {
                effectHolder.itemContent.setBackgroundResource(0);
            }
            // A fresh listener per bind; getDeleteAllListener exposes the latest one.
            deleteAllListener = new EffectItemClickListener();
            FaceuGlide.getRequestManager(mContext).load(R.drawable.ic_delete_all).into(effectHolder.itemImage);
            effectHolder.itemView.setOnClickListener(deleteAllListener);
            return;
        }

        if (mode == 0) {
            // In mode 0 headerCount is always 2, so row 1 is always the manage-effects entry.
            if (pos == 1) {
                effectHolder.showDeleteIcon();
                effectHolder.itemView.setOnClickListener(new ManageEffectsClickListener());
                return;
            }

            pos -= headerCount;
        } else {
            // When everything is downloaded headerCount is 1, so row 1 is the first effect and
            // falls through to the effect code.
            if (!allDownloaded && pos == 1) {
                effectHolder.showDownloadAllIcon();
                effectHolder.itemView.setOnClickListener(downloadClickListener);
                return;
            }

            // Example: headerCount 2 and adapter position 5 gives effect index 3.
            pos -= headerCount;
        }

        // Positions beyond effectItems are logged and the row keeps whatever the recycled view
        // showed.
        if (pos >= effectItems.length) {
            Logger.e("EffectAdapter", "effectPosition is out of effect length, groupId:" + groupId);
            return;
        }


        final CameraEffectData.EffectItem item = effectItems[pos];
        if (null == item) {
            effectHolder.showFailedNoImage();
            Logger.e("EffectAdapter", "effectItem is null, groupId: %d, effectPosition: %d", groupId, pos);
            return;
        }

        // The holder keeps the adapter position and is rebuilt on every bind, so clickListeners
        // maps each position to the effect bound there last.
        final EffectItemHolder itemHolder = new EffectItemHolder(item.effectId, item.name, pos + headerCount);
        clickListeners.put(pos + headerCount, itemHolder);
        effectHolder.itemView.setOnClickListener(itemHolder);

        // Remembered so filterListener can apply effect 900224 at its row after its queued
        // download.
        if (item.effectId == 900224) {
            specialPosition = pos + headerCount;
        }

        // The thumbnail file is resDir + item.path, loaded with the base class's requestOptions.
        com.bumptech.glide.Glide.with(mContext)
                .load(resDir + item.path)
                .apply(requestOptions)
                .into(effectHolder.itemImage);
        // An effect with no state skips the switch, leaving the icons as the recycled view last
        // showed them.
        Object state = effectStates.get(item.effectId);
        if (state != null) {
            switch ((int) state) {
                case 0:
                    effectHolder.showDownloadIcon();
                    effectHolder.itemContent.setBackgroundResource(0);
                    break;
                case 1:
                    effectHolder.showLoading();
                    break;
                case 2:
                    effectHolder.showLoadFailed();
                    break;
                case 3:
                    effectHolder.showDownloaded();

                    // Only a downloaded effect can carry the selected background.
                    if (selectedEffectId == item.effectId) {
                        effectHolder.itemContent.setBackgroundResource(R.drawable.effect_item_selected_bg);
                    } else {
                        effectHolder.itemContent.setBackgroundResource(0);
                    }
                    break;
            }
        }

        // Clears the highlight of any unselected row whatever its state, including rows with no
        // state at all.
        if (selectedEffectId != item.effectId) {
            effectHolder.itemContent.setBackgroundResource(0);
        }

        // Fires onEffectChosen the first time the last effect or index 15 is bound. Example: 10
        // effects fire at index 9, 30 effects fire at index 15.
        boolean needDo = effectItems.length - 1 == pos || pos == 15;
        if (!chooseNotified && callback != null && effectItems != null && needDo) {
            callback.onEffectChosen();
            chooseNotified = true;
            Logger.d("EffectAdapter", "call chooseEffectItem");
        }
    }

    @Override
    public int getItemCount() {
        // Footers sit after the effectCount rows.
        return effectCount + footerViews.size();
    }

    @Override
    public long getItemId(int pos) {
        // Ids are the positions themselves; every footer shares -2.
        if (isFooterPosition(pos)) {
            return -2;
        }
        return pos;
    }

    /**
     * Ignores negative ids or positions. selectedEffectId is set before the storage lookup, so a
     * missing record returns with the selection changed but without reporting or refreshing. When
     * a listener exists it stamps the use time, saves the record, notifies the listener, reports
     * statistics and publishes an EffectUseEvent with type 1; the sticker report and refresh run
     * even with no listener.
     */
    private void applyEffect(int effectId, String effectName, int position) {
        if (effectId < 0 || position < 0) {
            return;
        }

        selectedEffectId = effectId;
        noneSelected = false;
        if (listener != null) {
            InterEffectInfo interInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(effectId);
            if (interInfo == null) {
                return;
            }
            interInfo.setUseTime(System.currentTimeMillis());
            AppContext.getInstance().getEffectStorage().save(interInfo);
            listener.onEffectSelected(groupId, effectId, effectName, position);
            Map<String, String> reportMap = new HashMap<>();
            reportMap.put("preview", effectName);
            StatisticsManager.peekInstance().reportTo("effect_use_status", reportMap, 1, new ReportType[0]);
            postEffectEvent(1, effectName);
        }
        // The sticker report gets the adapter position minus 2.
        EventReport.reportSticker(fromCamera, effectName, position - 2, groupName, statSource, effectId, "click_sticker");
        notifyDataSetChanged();
    }

    /**
     * Click handler for the clear row: it hides the setting content, then clears the selection;
     * the NBSEventTraceEngine enter and exit calls wrap the click.
     */
    @NBSInstrumented
    class EffectItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            EventPool.getInstance().publish(new HideSettingContentEvent());
            clearSelection();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * A selectedEffectId of 0 with noneSelected set highlights only the clear row; the listener
     * gets effect -1 at position 0.
     */
    void clearSelection() {
        selectedEffectId = 0;
        noneSelected = true;
        notifyDataSetChanged();
        // The listener hears effect -1 at position 0 after the grid refresh is requested.
        if (listener != null) {
            listener.onEffectSelected(groupId, -1, "", 0);
        }
    }

    @NBSInstrumented
    class EffectItemHolder implements View.OnClickListener {

        int effectId;
        String effectName;
        int position;

        EffectItemHolder(int effectId, String effectName, int position) {
            this.effectId = effectId;
            this.position = position;
            this.effectName = effectName;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            boolean insertPendingOper = (v == null);
            EventPool.getInstance().publish(new HideSettingContentEvent());
            // Effects with no known state ignore the click.
            if (effectStates.get(effectId) == null) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }

            InterEffectInfo item = AppContext.getInstance().getEffectStorage().getEffectInfo(effectId);
            if (item == null) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }

            // Converts the stored adapter position back to an array index, so headerCount must be
            // the same as when the row was bound.
            final CameraEffectData.EffectItem dataItem = effectItems[position - headerCount];

            if (insertPendingOper) {
                pendingId = dataItem.effectId;
                pendingName = dataItem.name;
                pendingPosition = position;
                Logger.d("EffectAdapter", pendingId + "," + pendingName + "," + pendingPosition);
            }


            // State 1 (downloading) has no case, so a click while downloading does nothing.
            switch (effectStates.get(effectId)) {
                case 0:
                    // A user tap downloads with no listener, so nothing is applied when it
                    // finishes; only a programmatic click chains into filterListener.
                    EffectDownloader effectDownloader = insertPendingOper ? new EffectDownloader(filterListener) : new EffectDownloader(null);
                    effectDownloader.download(resDir, item);
                    Map<String, String> reportMap = new HashMap<>();
                    reportMap.put("download", effectName);
                    StatisticsManager.peekInstance().reportTo("effect_use_status", reportMap, 1, new ReportType[0]);
                    // Downloads publish type 0, while applyEffect publishes type 1.
                    postEffectEvent(0, effectName);

                    EventReport.reportSticker(fromCamera, effectName, position - 2, groupName, statSource, 0, "download_sticker");
                    break;
                case 2:
                    // The state becomes 1 and the row refreshes before the retry starts, so the
                    // spinner shows at once.
                    effectStates.put(effectId, 1);
                    notifyItemChanged(position);
                    new EffectDownloader(null).download(resDir, item);
                    break;
                case 3:
                    // Clicking the selected effect again deselects it: selectedEffectId becomes -1
                    // and the listener gets effect -1.
                    if (selectedEffectId == effectId) {
                        selectedEffectId = -1;
                        notifyItemChanged(position);
                        if (listener != null) {
                            listener.onEffectSelected(groupId, -1, "", 0);
                        }
                    } else {
                        applyEffect(effectId, effectName, position);
                    }
                    break;
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Each show method sets all the indicator views it uses, because holders are recycled and must
     * not keep another row's icons.
     */
    class EffectItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout itemContent;
        ImageView itemImage;
        ProgressBar loadingBar;
        ImageView downloadIcon;

        public EffectItemViewHolder(View itemView) {
            super(itemView);
            itemContent = (RelativeLayout) itemView.findViewById(R.id.rl_face_item_content);
            itemImage = (ImageView) itemView.findViewById(R.id.iv_face_item_content);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.pb_face_item_loading);
            downloadIcon = (ImageView) itemView.findViewById(R.id.iv_face_item_download);
        }

        void showDownloadIcon() {
            loadingBar.setVisibility(View.GONE);
            itemImage.setVisibility(View.VISIBLE);
            itemImage.setAlpha(1.0f);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadIcon.setImageResource(R.drawable.ic_download);
        }

        void showLoading() {
            loadingBar.setVisibility(View.VISIBLE);
            itemImage.setVisibility(View.VISIBLE);
            itemImage.setAlpha(0.5f);
            downloadIcon.setVisibility(View.GONE);
            itemContent.setBackgroundResource(0);
        }

        void showLoadFailed() {
            loadingBar.setVisibility(View.GONE);
            itemImage.setVisibility(View.VISIBLE);
            itemImage.setAlpha(1.0f);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadIcon.setImageResource(R.drawable.ic_load_failed);
            itemContent.setBackgroundResource(0);
        }

        /**
         * Leaves the background to the caller, which sets or clears the selected highlight.
         */
        void showDownloaded() {
            loadingBar.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.GONE);
            itemImage.setVisibility(View.VISIBLE);
            itemImage.setAlpha(1.0f);
        }

        void showDeleteIcon() {
            loadingBar.setVisibility(View.GONE);
            itemImage.setVisibility(View.VISIBLE);
            itemImage.setAlpha(1.0f);
            FaceuGlide.getRequestManager(mContext).load(R.drawable.ic_download_effect_delete).into(itemImage);
            itemContent.setBackgroundResource(0);
            downloadIcon.setVisibility(View.GONE);
        }

        void showDownloadAllIcon() {
            loadingBar.setVisibility(View.GONE);
            itemImage.setVisibility(View.VISIBLE);
            itemImage.setAlpha(1.0f);
            FaceuGlide.getRequestManager(mContext).load(R.drawable.ic_down_all).into(itemImage);
            itemContent.setBackgroundResource(0);
            downloadIcon.setVisibility(View.GONE);
        }

        /**
         * Hides the thumbnail, shows the failed icon and removes the click listener so the broken
         * row cannot be used.
         */
        void showFailedNoImage() {
            loadingBar.setVisibility(View.GONE);
            itemImage.setVisibility(View.GONE);
            itemContent.setBackgroundResource(0);
            itemImage.setAlpha(1.0f);

            downloadIcon.setVisibility(View.VISIBLE);
            downloadIcon.setImageResource(R.drawable.ic_load_failed);
            itemView.setOnClickListener(null);
        }
    }

    /**
     * Opens EffectResManagerActivity from the manage-effects row and reports the page entry.
     */
    @NBSInstrumented
    class ManageEffectsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            Intent intent = new Intent(mContext, EffectResManagerActivity.class);

            mContext.startActivity(intent);
            EventReport.reportEnterDeleteStickerPage();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * onFinish may arrive off the main thread, so the grid refresh is posted through mainHandler.
     */
    EffectDownloadManager.FinishListener downloadAllDoneListener = new EffectDownloadManager.FinishListener() {
        @Override
        public void onFinish() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.i("EffectAdapter", "down load all effect finish");
                    notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Returns early for an empty list or while downloadingAll is set. It copies effectItems so a
     * later load cannot change the batch, captures the network state, then on a new thread reports
     * the confirm, marks missing effects as downloading and starts EffectDownloadManager.
     */
    void downloadAllEffects() {
        if (effectItems == null || effectItems.length == 0) {
            return;
        }

        if (downloadingAll) {
            return;
        }

        EventReport.reportDownloadStickerBag(fromCamera, groupName, statSource);
        Logger.i("EffectAdapter", "down load all effect");
        downloadingAll = true;
        final CameraEffectData.EffectItem[] effectArray = effectItems.clone();
        downloadNetType = NetworkUtils.getNetworkState(mContext);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,String> map = new HashMap<String, String>();
                map.put("download","sure");
                StatisticsManager.peekInstance().reportTo("download_all_effect",map,1, new ReportType[0]);
                List<Integer> statsIds = collectUndownloadedIds();
                (new EffectDownloadManager(effectArray, resDir, statsIds, downloadNetType, downloadAllDoneListener)).start();
                downloadingAll = false;
            }
        })).start();
    }

    /**
     * Collects every id in effectStates whose state is neither 3 nor 1 (so 0 or 2), marks each one
     * 1 and posts a refresh, so rows show spinners before the batch download starts. effectStates
     * is only ever added to, so ids from earlier loads are included too.
     */
    List<Integer> collectUndownloadedIds() {
        List<Integer> ids = new ArrayList<>();
        if (effectStates != null) {
            for (Map.Entry<Integer, Integer> entry : effectStates.entrySet()) {
                if (entry.getValue() != 3 && entry.getValue() != 1) {
                    ids.add(entry.getKey());
                }
            }

            for (final int id : ids) {
                effectStates.put(id, 1);
                // Posts one full refresh per collected id.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
        return ids;
    }

    /**
     * Replays a selection deferred by onGroupSelected now that effectIds exists, then clears it to
     * -2 so it runs once.
     */
    private void applyPendingSelect() {
        if (pendingSelectId != -2) {
            onGroupSelected((int) pendingSelectId);
            pendingSelectId = -2;
        }
    }


    /**
     * The argument is an effect id. Before any load the id is deferred; -1 clears the selection;
     * otherwise only an effect in the current list whose stored state is 3 is selected, at
     * position i + 1 or i + 2 to match headerCount. Example: allDownloaded false and index 3 gives
     * position 5.
     */
    @Override
    public void onGroupSelected(int effectId) {
        if (effectIds == null) {
            pendingSelectId = effectId;
            return;
        }

        if (effectId == -1) {
            clearSelection();
            return;
        }

        String name = "";
        long id = -1;
        int position = 0;

        if (effectIds.contains((long) effectId)) {
            InterEffectInfo info = AppContext.getInstance().getEffectStorage().getEffectInfo(effectId);
            if (info != null && info.getDownloaded() == 3 && effectItems != null && effectItems.length != 0) {
                for (int i = 0; i < effectItems.length; i++) {
                    if (effectItems[i].effectId == effectId) {
                        name = effectItems[i].name;
                        id = effectItems[i].effectId;
                        position = allDownloaded ? i + 1 : i + 2;
                        break;
                    }
                }

                selectedEffectId = (int) id;
                noneSelected = false;
                if (listener != null) {
                    info.setUseTime(System.currentTimeMillis());
                    AppContext.getInstance().getEffectStorage().save(info);
                    listener.onEffectSelected(groupId, id, name, position);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The type goes into the event's effectId field and the effect name into effectPath; callers
     * pass 0 for a download and 1 for an apply.
     */
    void postEffectEvent(int type, String path) {
        EffectUseEvent event = new EffectUseEvent();
        event.effectId = type;
        event.effectPath = path;
        EventPool.getInstance().publish(event);
    }

    /**
     * Looks up the current selectedEffectId in storage; when it has no record or is not in state
     * 3, clears the selection, which also sends effect -1 to the listener.
     */
    public void checkSelectedDownloaded() {
        InterEffectInfo info = AppContext.getInstance().getEffectStorage().getEffectInfo(selectedEffectId);
        if (info == null || info.getDownloaded() != 3) {
            clearSelection();
            Logger.i("EffectAdapter", "cur selected effect is not download");
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isFooterPosition(position) ? TYPE_FOOTER : TYPE_ITEM;
    }

    /**
     * Only a GridLayoutManager gets the span lookup; other layout managers are left unchanged.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            // footers span the whole row
            GridLayoutManager.SpanSizeLookup stubSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isFooterPosition(position) ? gridManager.getSpanCount() : 1;
                }
            };
            gridManager.setSpanSizeLookup(stubSpanSizeLookup);
        }
    }

    /**
     * StaggeredGridLayoutManager has no span lookup, so each footer view is set to full span as it
     * attaches.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder v) {
        super.onViewAttachedToWindow(v);
        ViewGroup.LayoutParams layoutParams = v.itemView.getLayoutParams();
        if (layoutParams != null
                && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams
                && isFooterPosition(v.getLayoutPosition())) {
            final StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
            params.setFullSpan(true);
        }
    }

    /**
     * The last footerViews.size() positions are footers. Example: effectCount 12 and one footer
     * gives 13 items, and only position 12 is a footer.
     */
    boolean isFooterPosition(int position) {
        final int itemCount = getItemCount();
        return position < itemCount && position >= itemCount - footerViews.size();
    }

    /**
     * Replaces any existing footer with one empty full-width 85dp LinearLayout, so there is never
     * more than one; it does not notify, so the caller must refresh the grid.
     */
    public void addFooter() {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPxWithContext(mContext, 85.0F)));
        footerViews.clear();
        footerViews.add(linearLayout);
    }

    class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Told once, the first time binding reaches the last effect or effect index 15.
     */
    public interface EffectItemChooseListener {
        void onEffectChosen();
    }

    /**
     * Re-reads the network state on confirm. With no connection (0 or -1) the dialog switches to
     * the error text with a retry button. With a connection, a confirm made in retry mode that
     * finds state 1 first shows the without-wifi prompt and waits for another confirm; any other
     * connected confirm dismisses the dialog and starts downloadAllEffects.
     */
    DialogInterface.OnClickListener dialogSureListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            networkType = NetworkUtils.getNetworkState(mContext);
            if (networkType != 0 && networkType != -1) {
                if (retryMode && networkType == 1) {
                    retryMode = false;
                    downloadDialog.setContent(AppContext.getInstance().getContext().getString(R.string.str_download_all_effect_without_wifi));
                    downloadDialog.setConfirmText(AppContext.getInstance().getContext().getString(R.string.str_download));
                    downloadDialog.setCancelText(AppContext.getInstance().getContext().getString(R.string.str_download_cancel));
                } else {
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                    }
                    downloadAllEffects();
                }
            } else {
                retryMode = true;
                // downloadDialog is not null here, since this listener is only attached by
                // downloadClickListener after it creates the dialog.
                downloadDialog.setContent(AppContext.getInstance().getContext().getString(R.string.str_download_all_effect_in_neterror));
                downloadDialog.setConfirmText(AppContext.getInstance().getContext().getString(R.string.str_retry));
                downloadDialog.setCancelText(AppContext.getInstance().getContext().getString(R.string.str_download_cancel));
            }
        }
    };

    /**
     * Dismisses the dialog and reports the cancel only when a dialog exists.
     */
    DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (downloadDialog != null) {
                downloadDialog.dismiss();
                Map<String,String> map = new HashMap<String, String>();
                map.put("download","cancel");
                StatisticsManager.peekInstance().reportTo("download_all_effect",map,1, new ReportType[0]);
            }

        }
    };

    /**
     * Creates the dialog once and reuses it, then sets its text from the current network state: 2
     * gives the plain download prompt, 1 the without-wifi prompt, anything else the error text
     * with retry. Each branch attaches dialogSureListener and shows the dialog.
     */
    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (downloadDialog == null) {
                downloadDialog = new ConfirmDialog(mContext);
            }

            downloadDialog.setCancelListener(dialogCancelListener);
            networkType =  NetworkUtils.getNetworkState(mContext);
            if (networkType == 2) {
                retryMode = false;
                downloadDialog.setContent(AppContext.getInstance().getContext().getString(R.string.str_download_all_effect));
                downloadDialog.setConfirmText(AppContext.getInstance().getContext().getString(R.string.str_download));
                downloadDialog.setCancelText(AppContext.getInstance().getContext().getString(R.string.str_download_cancel));
                downloadDialog.setConfirmListener(dialogSureListener);
                downloadDialog.show();
            } else if (networkType == 1) {
                retryMode = false;
                downloadDialog.setContent(AppContext.getInstance().getContext().getString(R.string.str_download_all_effect_without_wifi));
                downloadDialog.setConfirmText(AppContext.getInstance().getContext().getString(R.string.str_download));
                downloadDialog.setCancelText(AppContext.getInstance().getContext().getString(R.string.str_download_cancel));
                downloadDialog.setConfirmListener(dialogSureListener);
                downloadDialog.show();
            } else {
                retryMode = true;
                downloadDialog.setContent(AppContext.getInstance().getContext().getString(R.string.str_download_all_effect_in_neterror));
                downloadDialog.setConfirmText(AppContext.getInstance().getContext().getString(R.string.str_retry));
                downloadDialog.setCancelText(AppContext.getInstance().getContext().getString(R.string.str_download_cancel));
                downloadDialog.setConfirmListener(dialogSureListener);
                downloadDialog.show();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };
}
