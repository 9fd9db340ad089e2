/*
 * Drives the horizontal bar of effect groups. Adapter position 0 is a fixed entry for downloaded
 * effects, selected when selectedGroupId is -1, and each position p of 1 or more shows groups[p -
 * 1]. setData, clearGroups, showLoading and selectGroupById post their changes to the main looper,
 * while bind, clicks and setSelectedGroup act on the calling thread. Each group's thumbnail state
 * is kept in loadStates by group id (0 idle, 1 loading, 2 loaded, 3 failed). Binding reads the
 * icons from disk or starts an EffectImageLoader, whose ThumbLoadCallback updates the state and
 * redraws the holder if it still shows that group. Clicks on loaded groups change the selection,
 * report statistics and notify TypeBarGroupListener, and binding far enough into the list asks
 * TypeBarChooseListener once for more groups.
 */
package com.lemon.faceu.effect;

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

import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.report2.EventReport;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.view.TwoFaceImageView;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.HashMap;
import java.util.Map;

public class TypeBarAdapter extends RecyclerView.Adapter {
    // 记录列表位置与该位置点击处理对象的对应关系
    private HashMap<Integer, TypeBarItem> clickListeners = new HashMap<>();

    Context mContext;
    /**
     * Item total: the groups plus one for the downloaded entry, 7 while loading, and 0 before any
     * data arrives.
     */
    int itemCount = 0;
    /**
     * Width in pixels of each item, a 7.5th of the screen width; it is read only when a view
     * holder is created.
     */
    int itemWidth;
    String dirPath;
    /**
     * Assigned only on the main thread, and null until the task posted by setData first runs.
     */
    CameraEffectData.EffectGroup[] groups;
    /**
     * Thumbnail load state per group id; setData adds 0 only for ids not yet present, so states
     * survive reloading the same groups.
     */
    HashMap<Integer, Integer> loadStates;
    /**
     * 0 shows seven progress placeholders with clicks removed; 1 shows the real entries.
     */
    int groupState;
    /**
     * Group id of the highlighted entry; -1 highlights the downloaded-effects entry at position 0.
     */
    int selectedGroupId = 0;
    /**
     * When false, group clicks neither hide the settings content nor change the selection nor
     * retry loads; the position 0 entry ignores this flag.
     */
    boolean clickable = true;
    Handler mainHandler;
    /**
     * Read once at construction, so later changes to the setting do not reach this adapter.
     */
    boolean showTipEnabled = AppContext.getInstance().isNewTipEnabled();
    /**
     * Set once the bar asks for more groups; nothing in this class clears it, so the request fires
     * at most once per adapter.
     */
    private boolean loadMoreTriggered = false;
    /**
     * Set by a group click after it has reported, so the next setSelectedGroup call skips its own
     * report once and clears the flag.
     */
    private boolean suppressReport = false;

    /**
     * needsUpdate decides the tip and the downloaded flag sent in reports, and each selection path
     * calls recordVersion on groups it flags.
     */
    EffectData effectSelector;

    TypeBarGroupListener listener;
    private TypeBarChooseListener loadMoreListener;
    private int selectedBgColor;

    public TypeBarAdapter(Context context, TypeBarGroupListener listener, TypeBarChooseListener loadMoreListener) {
        setHasStableIds(true);
        this.listener = listener;
        this.loadMoreListener = loadMoreListener;
        mContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
        loadStates = new HashMap<>();
        selectedBgColor = ContextCompat.getColor(mContext, R.color.transparent_background);
    }

    public HashMap<Integer, TypeBarItem> getClickListeners() {
        return clickListeners;
    }

    /**
     * Copies the array and seeds the load states on the calling thread, then swaps the groups in
     * on the main thread. defaultIndex must index a real group there, so an empty array throws
     * inside the posted task. A null array only updates groupState, the selector and dirPath.
     */
    public void setData(EffectData effectSelector, String dirPath, CameraEffectData.EffectGroup[] groups, int defaultIndex) {
        // Set before the post, so a bind that runs before the posted task already treats the bar
        // as loaded.
        groupState = 1;
        this.effectSelector = effectSelector;
        this.dirPath = dirPath;
        if (groups != null) {
            final CameraEffectData.EffectGroup[] groupsCopy = new CameraEffectData.EffectGroup[groups.length];
            for (int i = 0; i < groups.length; ++i) {
                groupsCopy[i] = groups[i];
                if (loadStates.get(groupsCopy[i].groupId) == null) {
                    loadStates.put(groupsCopy[i].groupId, 0);
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TypeBarAdapter.this.groups = groupsCopy;
                    // One extra slot for the downloaded entry: 5 groups give 6 items.
                    itemCount = TypeBarAdapter.this.groups.length + 1;
                    itemWidth = computeItemWidth();
                    selectedGroupId = TypeBarAdapter.this.groups[defaultIndex].groupId;
                    // Showing the default group counts as selecting it, so its version is recorded
                    // before the first bind.
                    if (TypeBarAdapter.this.effectSelector.needsUpdate(TypeBarAdapter.this.groups[defaultIndex])) {
                        TypeBarAdapter.this.effectSelector.recordVersion(TypeBarAdapter.this.groups[defaultIndex]);
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    /** No groups: only the downloaded-effects entry stays, selected. */
    public void clearGroups() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                groupState = 1;
                groups = new CameraEffectData.EffectGroup[0];
                itemCount = 1;
                itemWidth = computeItemWidth();
                selectedGroupId = -1;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Switches to seven placeholder items and leaves the groups and selection untouched; setData
     * or clearGroups must follow to bring back groupState 1 and real entries.
     */
    public void showLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                groupState = 0;
                itemCount = 7;
                itemWidth = computeItemWidth();
                notifyDataSetChanged();
            }
        });
    }

    int computeItemWidth() {
        // Seven and a half items fit across the screen: a 1080 px screen gives 144 px items.
        return (int) (CommonUtils.getScreenWidth() / 7.5F);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so stable ids follow slots rather than groups.
        return position;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        RecyclerView.LayoutParams layoutParams;
        View groupView = View.inflate(mContext, R.layout.face_type_item, null);
        // The width is fixed at creation from itemWidth, and the height fills the bar.
        layoutParams = new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        groupView.setLayoutParams(layoutParams);
        return new GroupViewHolder(groupView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Loading placeholders get a spinner only, with no tip and no click handling.
        if (groupState == 0) {
            ((GroupViewHolder) viewHolder).showProgress();
            ((GroupViewHolder) viewHolder).tipView.setVisibility(View.GONE);
            ((GroupViewHolder) viewHolder).itemLayout.setOnClickListener(null);
        } else {
            // Fixed downloaded-effects entry.
            if (position == 0) {
                ((GroupViewHolder) viewHolder).icon.setVisibility(View.VISIBLE);
                ((GroupViewHolder) viewHolder).loadingView.setVisibility(View.GONE);
                ((GroupViewHolder) viewHolder).failedView.setVisibility(View.GONE);
                ((GroupViewHolder) viewHolder).icon.setTag(R.id.effect_type_id_key, -1);
                ((GroupViewHolder) viewHolder).icon.setSelected(false);
                ((GroupViewHolder) viewHolder).icon.setImageResource(R.drawable.effect_res_manager_ic_selector);
                ((GroupViewHolder) viewHolder).itemLayout.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.transparent));

                // Pressed icon and selected background when this entry is the current selection.
                if (selectedGroupId == -1) {
                    ((GroupViewHolder) viewHolder).icon
                            .setImageResource(R.drawable.ic_download_effect_press);
                    ((GroupViewHolder) viewHolder).itemLayout.setBackgroundColor(selectedBgColor);
                } else {
                    ((GroupViewHolder) viewHolder).icon.setImageResource(R.drawable.ic_download_effect);
                    ((GroupViewHolder) viewHolder).itemLayout.setBackgroundColor(mContext
                            .getResources().getColor(R.color.transparent));
                }

                ((GroupViewHolder) viewHolder).itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTraceEngine.onClickEventEnter(v, this);
                        if (listener != null) {
                            // The selection changes only when a listener is present; the hide
                            // event is published either way, and the clickable flag is not checked
                            // here.
                            selectedGroupId = -1;
                            listener.onTypeSelected(position, -1, "");
                            notifyDataSetChanged();
                            EventReport.reportClickStickerBag(false, "my_downloaded_stick", 0);
                        }

                        EventPool.getInstance().publish(new HideSettingContentEvent());
                        NBSEventTraceEngine.onClickEventExit();
                    }
                });
            } else {
                CameraEffectData.EffectGroup effectGroup;
                // Adapter position p maps to groups[p - 1]; positions past the array, or a null
                // array, log and return without binding.
                if (groups != null && position - 1 < groups.length) {
                    effectGroup = groups[position - 1];
                } else {
                    effectGroup = null;
                }
                if (effectGroup == null) {
                    Logger.e("EffectBarAdapter", "effectgroup is null");
                    return;
                }

                String iconPath = dirPath + effectGroup.firstImagePath;
                String selectedIconPath = dirPath + effectGroup.secondImagePath;
                // Both faces of the icon are decoded synchronously from dirPath during bind; the
                // group is marked loaded only when both decode.
                Bitmap iconBitmap = BitmapLoader.loadFromStream(ImageOptions.getDefault(), iconPath);
                Bitmap selectedIconBitmap = BitmapLoader.loadFromStream(ImageOptions.getDefault(), selectedIconPath);
                if (iconBitmap != null && selectedIconBitmap != null) {
                    ((GroupViewHolder) viewHolder).icon.setBitmaps(iconBitmap, selectedIconBitmap);
                    loadStates.put(effectGroup.groupId, 2);
                } else {
                    // From idle (0) a load starts and the state moves to loading (1). Loaded (2)
                    // with missing files starts a new load but keeps 2. Loading (1) and failed (3)
                    // start nothing here; a failed group is retried by a click.
                    Object loadStateObj = loadStates.get(effectGroup.groupId);
                    if (loadStateObj != null && (int) loadStateObj == 0) {
                        loadStates.put(effectGroup.groupId, 1);
                        EffectImageLoader effectImageLoader = new EffectImageLoader(dirPath,
                                effectGroup, new ThumbLoadCallback(
                                (GroupViewHolder) viewHolder, position));
                        effectImageLoader.loadImages();
                    }
                    if (loadStateObj != null && (int) loadStateObj == 2) {
                        // 已标记为加载成功但本地图片缺失，重新加载
                        new EffectImageLoader(dirPath, effectGroup, new ThumbLoadCallback(
                                (GroupViewHolder) viewHolder, position)).loadImages();
                    }
                }

                // 0: 未加载, 1: 加载中, 2: 加载成功, 3: 加载失败
                Object loadState = loadStates.get(effectGroup.groupId);
                // The state is read after the steps above, so a load started in this bind already
                // shows its spinner.
                if (loadState != null) {
                    switch ((int) loadState) {
                        case 0:
                            ((GroupViewHolder) viewHolder).showIdle();
                            break;

                        case 1:
                            ((GroupViewHolder) viewHolder).showProgress();
                            break;

                        case 2:
                            ((GroupViewHolder) viewHolder).showIcon();
                            break;

                        case 3:
                            ((GroupViewHolder) viewHolder).showLoadFailed();
                            break;
                    }
                }


                ((GroupViewHolder) viewHolder).icon.setTag(R.id.effect_type_id_key, effectGroup.groupId);

                // The click handler keeps the index into groups (p - 1) and the holder, while
                // clickListeners keeps only the latest handler for each adapter position.
                TypeBarItem groupItem = new TypeBarItem(effectGroup, position - 1,
                        (GroupViewHolder) viewHolder);
                clickListeners.put(position, groupItem);
                ((GroupViewHolder) viewHolder).itemLayout.setOnClickListener(groupItem);
                // Highlight follows selectedGroupId, so the notifyDataSetChanged after each
                // selection change redraws it.
                if (selectedGroupId == effectGroup.groupId) {
                    ((GroupViewHolder) viewHolder).icon.setSelected(true);
                    ((GroupViewHolder) viewHolder).itemLayout.setBackgroundColor(selectedBgColor);
                } else {
                    ((GroupViewHolder) viewHolder).icon.setSelected(false);
                    ((GroupViewHolder) viewHolder).itemLayout.setBackgroundColor(mContext
                            .getResources().getColor(R.color.transparent));
                }
                // The tip is visible only when tips are enabled and the selector flags the group.
                if (isGroupDownloaded(effectGroup)) {
                    ((GroupViewHolder) viewHolder).tipView.setVisibility(View.VISIBLE);
                } else {
                    ((GroupViewHolder) viewHolder).tipView.setVisibility(View.GONE);
                }

                // Fires onNeedMoreGroups once, when binding position 8 or beyond (position > 7.5)
                // or position groups.length - 1, for example position 2 with three groups.
                if (!loadMoreTriggered && groups != null
                        && (position > 7.5f || position == groups.length - 1)) {
                    loadMoreTriggered = true;
                    loadMoreListener.onNeedMoreGroups();
                }
            }
        }
    }

    private boolean isGroupDownloaded(CameraEffectData.EffectGroup effectGroup) {
        // Uses the tip setting captured at construction and the selector's flag for this group;
        // effectSelector must already be set, so setData has to run first.
        return showTipEnabled && effectSelector.needsUpdate(effectGroup);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    // 控制分组是否响应点击
    public void setClickable(boolean clickable) {
        // Only TypeBarItem clicks read this flag.
        this.clickable = clickable;
    }

    /**
     * Sets the highlight from an adapter position on the calling thread. 0 selects the downloaded
     * entry; p selects groups[p - 1], records its version and reports with index p + 1 unless a
     * click already reported. Positions out of range change nothing but still refresh the list.
     */
    public void setSelectedGroup(int position) {
        if (position == 0) {
            selectedGroupId = -1;
        } else {
            if (groups != null && position - 1 < groups.length) {
                CameraEffectData.EffectGroup effectGroup = groups[position - 1];
                if (effectGroup != null) {
                    selectedGroupId = effectGroup.groupId;
                    // True only when the group was flagged before this call recorded its version.
                    boolean downloaded = false;
                    if (effectSelector.needsUpdate(effectGroup)) {
                        effectSelector.recordVersion(effectGroup);
                        downloaded = true;
                    }
                    // 点击处理中已经上报过时，此处不再重复上报
                    if (!suppressReport) {
                        EventReport.reportClickStickerBag(downloaded, effectGroup.name, position + 1);
                    } else {
                        suppressReport = false;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Looks a group up by id on the main thread and selects it without load-state checks or
     * reports. The listener receives the index in groups, not the adapter position. Unknown ids or
     * an empty list do nothing.
     */
    public void selectGroupById(final int groupId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (groups == null || groups.length == 0) {
                    return;
                }
                int present = -1;
                CameraEffectData.EffectGroup effectGroup = null;
                for (int i = 0; i < groups.length; ++i) {
                    if (groups[i] != null && groups[i].groupId == groupId) {
                        present = i;
                        effectGroup = groups[i];
                        break;
                    }
                }
                if (present != -1 && effectGroup != null) {
                    if (effectSelector.needsUpdate(effectGroup)) {
                        effectSelector.recordVersion(effectGroup);
                    }

                    // Without a listener the version is still recorded, but the highlight stays
                    // where it was.
                    if (listener != null) {
                        selectedGroupId = groupId;
                        listener.onTypeSelected(present, groupId,
                                effectGroup != null ? effectGroup.name : "");
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public void setSelectedBgColor(int bgColor) {
        selectedBgColor = bgColor;
    }

    /**
     * Receives selection changes; groupId -1 with an empty name means the downloaded entry.
     */
    interface TypeBarGroupListener {
        void onTypeSelected(int position, int groupId, String groupName);
    }

    /**
     * Asked for more groups once the bar binds far enough into the list.
     */
    public interface TypeBarChooseListener {
        void onNeedMoreGroups();
    }

    @NBSInstrumented
    class TypeBarItem implements View.OnClickListener {
        GroupViewHolder holder;
        int groupId;
        int position;
        CameraEffectData.EffectGroup group;

        TypeBarItem(CameraEffectData.EffectGroup group, int position,
                    GroupViewHolder holder) {
            this.group = group;
            this.groupId = group.groupId;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (clickable) {
                EventPool.getInstance().publish(new HideSettingContentEvent());
            }
            // Only clickable clicks on a different group act, so a click on the selected group
            // only publishes the hide event. Idle (0) and loading (1) groups ignore the click.
            if (selectedGroupId != groupId && clickable) {
                Object loadStateObj = loadStates.get(groupId);
                if (loadStateObj != null) {
                    switch ((int) loadStateObj) {
                        // Loaded: select, refresh and report, then set suppressReport so that a
                        // following setSelectedGroup does not report again.
                        case 2:
                            if (listener != null) {
                                selectedGroupId = groupId;
                                listener.onTypeSelected(position, groupId,
                                        group != null ? group.name : "");
                                notifyDataSetChanged();

                                if (group != null) {
                                    Map<String, String> valueMap = new HashMap<>();
                                    valueMap.put("name", group.name);
                                    StatisticsManager.peekInstance().reportTo(
                                            "click_effect_type_btn", valueMap, 1, new ReportType[0]);

                                    // isGroupDownloaded runs before recordVersion below, so the
                                    // report tells whether the group was still flagged at click
                                    // time.
                                    EventReport.reportClickStickerBag(
                                            isGroupDownloaded(group),
                                            group.name, position + 1);
                                    suppressReport = true;
                                }
                            }

                            // 设置已读
                            if (effectSelector.needsUpdate(group)) {
                                effectSelector.recordVersion(group);
                            }
                            break;

                        // Failed: retry the thumbnail load; the callback gets adapter position
                        // position + 1.
                        case 3:
                            EffectImageLoader effectImageLoader = new EffectImageLoader(dirPath,
                                    group, new ThumbLoadCallback(
                                    holder, position + 1));
                            effectImageLoader.loadImages();
                            break;
                    }
                }
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Holds the views of one bar item. The show methods switch between icon, spinner and failure
     * mark, and keep the icon INVISIBLE rather than GONE so the item keeps its layout size.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {
        TwoFaceImageView icon;
        ImageView tipView;
        ImageView failedView;
        ProgressBar loadingView;
        RelativeLayout itemLayout;

        public GroupViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_face_type_item);
            icon = (TwoFaceImageView) itemView.findViewById(R.id.iv_face_type_item_icon);
            tipView = (ImageView) itemView.findViewById(R.id.iv_face_type_item_tip);
            failedView = (ImageView) itemView.findViewById(R.id.iv_face_type_item_load_failed);
            loadingView = (ProgressBar) itemView.findViewById(R.id.pb_face_type_item_loading);
        }

        void showIdle() {
            icon.setVisibility(View.INVISIBLE);
            failedView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }

        void showProgress() {
            icon.setVisibility(View.INVISIBLE);
            failedView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        void showIcon() {
            icon.setVisibility(View.VISIBLE);
            failedView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }

        void showLoadFailed() {
            icon.setVisibility(View.INVISIBLE);
            failedView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Posts each loader result to the main thread before touching loadStates or views.
     */
    class ThumbLoadCallback implements EffectImageLoader.ImageLoadCallback {
        GroupViewHolder holder;
        int position;

        ThumbLoadCallback(GroupViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onImagesLoaded(final int effectGroupId, final Bitmap firstBitmap,
                                   final Bitmap secondBitmap) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The state is recorded even when the holder has been rebound, so a later bind
                    // of the group shows the right face.
                    loadStates.put(effectGroupId, 2);
                    Object tagObj = holder.icon.getTag(R.id.effect_type_id_key);
                    // Draws only if the holder still shows this group; a recycled holder tagged
                    // with another id keeps its content.
                    if (tagObj != null && effectGroupId == (int) tagObj) {
                        holder.icon.setBitmaps(firstBitmap, secondBitmap);
                        holder.icon.setSelected(effectGroupId == selectedGroupId);
                        holder.showIcon();
                    }
                }
            });
        }

        @Override
        public void onLoadFailed(final int effectGroupId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadStates.put(effectGroupId, 3);
                    Object tagObj = holder.icon.getTag(R.id.effect_type_id_key);
                    if (tagObj != null && effectGroupId == (int) tagObj) {
                        // Clears both faces and shows the failure mark; a click on the group then
                        // retries the load.
                        holder.icon.setBitmaps(null, null);
                        holder.icon.setSelected(effectGroupId == selectedGroupId);
                        holder.showLoadFailed();
                    }
                }
            });
        }
    }
}
