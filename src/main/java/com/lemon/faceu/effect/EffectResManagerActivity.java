/*
 * Screen for bulk-deleting downloaded effect resources. At start a background task gathers effects
 * that appear in the effect data groups, have download state 3 and are not bundled. It posts that
 * list to the main thread, where a grid shows thumbnails and taps toggle selection. selectedCount
 * and allSelected follow the items' selected flags and drive the delete button label. The deleting
 * flag blocks selection changes while a delete runs. After confirmation, a worker clears each
 * selected effect's files, marks it as not downloaded and saves it; the main thread then removes
 * those items and resets the count. Destroying the screen publishes a DeleteEffectEvent.
 */
package com.lemon.faceu.effect;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.events.DeleteEffectEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.data.FuApplication;
import com.lemon.faceu.filter.EffectHardcodeData;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.report2.EventReport;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

@NBSInstrumented
public class EffectResManagerActivity extends FuActivity implements View.OnClickListener {
    GridView resGrid;
    View emptyView;
    View contentLayout;
    TextView deleteButton;
    EffectResAdapter adapter;
    /**
     * Backing list read by the adapter. Items are added and removed only in runnables posted to
     * mainHandler.
     */
    ArrayList<EffectResItem> items;
    EffectData dataManager;
    /**
     * Storage records keyed by id, rebuilt on each loadEffects call. Lookups use a Long built from
     * item.effectId.
     */
    Map effectById;
    /**
     * Ids already turned into grid items, so an effect listed in several groups appears only once.
     */
    HashSet addedIds;
    CameraEffectData.EffectList effectData;
    /**
     * Kept in step by the tap and select-all handlers rather than recounted from the items.
     */
    int selectedCount;
    boolean allSelected = false;
    boolean deleting;
    Handler mainHandler;
    boolean deleteRequested = false;


    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_effect_res_manger_layout;
    }

    @Override
    protected void initContent(FrameLayout contentLayout, Bundle savedInstanceState) {
        findViewById(R.id.finish_btn).setOnClickListener(this);
        findViewById(R.id.select_all_btn).setOnClickListener(this);
        deleteButton = (TextView)findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);
        resGrid = (GridView)findViewById(R.id.res_list);
        this.contentLayout = findViewById(R.id.content_layout);
        emptyView = findViewById(R.id.empty_view);
        dataManager = new EffectData(0);
        items = new ArrayList<EffectResItem>();
        adapter = new EffectResAdapter();
        // Carries results from the TaskRunner tasks back to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // Called before any data loads, with the count still 0, so the button shows the plain
        // delete label in the disabled color.
        updateDeleteButton();
        // Storage and effect data are read off the main thread; the grid fills when the posted
        // result arrives.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                loadEffects();
            }
        }, "effect_loadData");

        resGrid.setAdapter(adapter);
        // A transparent selector, so a tapped cell shows its selection only through selectedIcon.
        resGrid.setSelector(new ColorDrawable(0));
        resGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // Taps are ignored while a delete runs, so the set being deleted cannot change.
                if (deleting) {
                    NBSEventTraceEngine.onItemClickExit();
                    return;
                }
                EffectResItem item = items.get(position);
                // The count is adjusted from the flag before it is flipped. Example: with 3 items
                // and 2 selected, tapping the unselected one makes the count 3, which equals the
                // size, so allSelected becomes true.
                if (item.selected) {
                    selectedCount = selectedCount > 0 ? selectedCount - 1 : 0;
                } else {
                    selectedCount += 1;
                }

                if (selectedCount == items.size()) {
                    allSelected = true;
                } else {
                    allSelected = false;
                }

                item.selected = !item.selected;
                updateDeleteButton();
                adapter.notifyDataSetChanged();
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    /**
     * Shows emptyView in place of the content when the list has no items. It runs after loading
     * and after each delete.
     */
    public void updateEmptyState() {
        if (items.size() < 1) {
            contentLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    public void updateDeleteButton() {
        if (selectedCount == 0) {
            deleteButton.setTextColor(getResources().getColor(R.color.effect_delete_color));
            deleteButton.setText(R.string.str_del);
        } else {
            deleteButton.setTextColor(getResources().getColor(R.color.app_color));
            // With a nonzero count, the label is the delete string followed by the count in
            // parentheses, for example "(2)" when two items are selected.
            deleteButton.setText(String.format(Locale.CHINESE,getString(R.string.str_del)+"(%d)", selectedCount));
        }
    }


    /**
     * Walks the groups and their items in order. For each effect it keeps the first entry, with
     * that entry's path and its position in an EffectLocation.
     */
    public void loadEffects() {
        addedIds = new HashSet();
        effectById = new HashMap();
        final ArrayList<EffectResItem> loadedItems = new ArrayList<EffectResItem>();
        // Indexes every stored record by id first, so each group entry is found with a map lookup.
        for (InterEffectInfo info : AppContext.getInstance().getEffectStorage().getAllEffects()) {
            effectById.put(info.getId(), info);
        }
        effectData = dataManager.getEffectData();
        CameraEffectData.EffectGroup group;
        CameraEffectData.EffectItem item;
        int groupIndex;
        for (groupIndex = 0; groupIndex < effectData.groups.length; ++groupIndex) {
            group = effectData.groups[groupIndex];
            for (int itemIndex = 0; itemIndex < group.items.length; ++itemIndex) {
                item = group.items[itemIndex];
                InterEffectInfo info = (InterEffectInfo) effectById.get(Long.valueOf(item.effectId));
                // Group entries with no stored record are skipped.
                if (info == null) {
                    continue;
                }
                if (info.getDownloaded() != 3) {
                    // not downloaded
                    continue;
                }

                //内置的不显示
                if (EffectHardcodeData.hasBundledVersion(info.getId(), info.getVersion())) {
                    continue;
                }

                // When an effect id appears in more than one group, only the first entry found
                // becomes a grid item.
                if (!addedIds.contains(info.getId())) {
                    EffectResItem effectItem = new EffectResItem();
                    effectItem.effect = info;
                    effectItem.path = item.path;
                    effectItem.selected = false;
                    loadedItems.add(effectItem);
                    addedIds.add(info.getId());

                    EffectLocation location = new EffectLocation();
                    location.effectId = item.effectId;
                    location.itemIndex = itemIndex;
                    location.groupId = group.groupId;
                    location.groupIndex = groupIndex;
                    location.effectName = item.name;
                    effectItem.location = location;
                }
            }
        }

        // The adapter reads items, so the list is only added to on the main thread, and the
        // adapter is notified there too.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                items.addAll(loadedItems);
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    /**
     * Runs on a TaskRunner worker. For each selected item it clears the unzip folder contents,
     * sets the download state to 0 and saves the record. It collects the deleted items and their
     * names, then posts the list and UI update to the main thread.
     */
    public void deleteSelectedEffects() {
        Logger.d("EffectResManagerActivity", "deleteEffect");
        deleteRequested = true;
        final ArrayList<EffectResItem> deletedItems = new ArrayList<EffectResItem>();
        final ArrayList<String> deletedNames = new ArrayList<String>();
        InterEffectInfo info;
        for (EffectResItem item : items) {
            if (item.selected) {
                info = item.effect;
                FileUtil.deleteFolderContents(info.getUnzipPath());
                info.setDownloaded(0);
                AppContext.getInstance().getEffectStorage().save(info);
                deletedItems.add(item);
                // These names are what reportDeleteSticker receives.
                deletedNames.add(item.location.effectName);
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EffectResItem item : deletedItems) {
                    // EffectResItem does not override equals, so remove matches the same instances
                    // collected above.
                    items.remove(item);
                }
                selectedCount = 0;
                updateDeleteButton();
                EventReport.reportDeleteSticker(deletedNames);
                showTips(FuApplication.getContext().getString(R.string.str_del_succ), -14885715, 1500, 0);
                adapter.notifyDataSetChanged();
                updateEmptyState();
                // deleting is cleared last, so taps come back only after the list and button are
                // updated.
                deleting = false;
            }
        });
    }


    @Override
    protected void onDestroy() {
        DeleteEffectEvent deleteEffectEvent = new DeleteEffectEvent();
        // Published on every destroy, whether or not anything was deleted.
        EventPool.getInstance().publish(deleteEffectEvent);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        int id = v.getId();
        switch (id) {
            case R.id.finish_btn:
                finish();
                break;
            case R.id.select_all_btn:
                if (deleting) {
                    break;
                }
                // Select-all works as a toggle based on allSelected, setting the count and every
                // item's flag together.
                if (allSelected) {
                    allSelected = false;
                    selectedCount = 0;
                    updateDeleteButton();
                    for (EffectResItem item : items) {
                        item.selected = false;
                    }
                } else {
                    allSelected = true;
                    // With an empty list the count is 0, so the delete button keeps its plain
                    // label.
                    selectedCount = items.size();
                    updateDeleteButton();
                    for (EffectResItem item : items) {
                        item.selected = true;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.delete_btn:
                // Does nothing when no item is selected or a delete is already running.
                if (selectedCount < 1 || deleting) {
                    break;
                }
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setConfirmText(getString(R.string.str_del_confirm));
                dialog.setCancelText(getString(R.string.str_cancel));
                dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.i("EffectResManagerActivity", "delete effect count:%d", selectedCount);
                        showTips(FuApplication.getContext().getString(R.string.str_del_progress), -14885715, 3600000, -2);
                        // Set before the worker starts, so grid and select-all taps are blocked at
                        // once.
                        deleting = true;
                        TaskRunner.execute(new Runnable() {
                            @Override
                            public void run() {
                                deleteSelectedEffects();
                            }
                        }, "delete_effect");
                        dialog.dismiss();
                    }
                });
                dialog.setCancelListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The confirmation text includes the current selected count.
                dialog.setContent(String.format(Locale.CHINESE, getString(R.string.str_confirm_del_multi_effect_item), selectedCount));
                dialog.show();
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    /**
     * Reads the activity's items list directly, so it must be notified after each change to that
     * list.
     */
    class EffectResAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getEffectItem(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        public EffectResItem getEffectItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EffectResItem item = getEffectItem(position);

            // A new row view is inflated only when none is recycled. Its holder is stored in the
            // view's tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(EffectResManagerActivity.this).inflate(R.layout.effect_res_manager_item, null);

                ItemViewHolder holder = new ItemViewHolder();
                holder.resImage = (ImageView)convertView.findViewById(R.id.res_img);
                holder.selectedIcon = (ImageView)convertView.findViewById(R.id.selected_icon);
                convertView.setTag(holder);
            }

            ItemViewHolder holder = (ItemViewHolder)convertView.getTag();

            if (item.selected) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIcon.setVisibility(View.GONE);
            }

            // The thumbnail path joins the effect data's effects base with the item path. It is
            // stored in the ImageView's tag on both branches, so ThumbnailCallback can detect a
            // recycled view.
            String imgPath = effectData.effects + item.path;
            Bitmap bitmap = AppContext.getCache().get(imgPath, ImageOptions.getDefault(), null);
            if (bitmap != null) {
                holder.resImage.setTag(imgPath);
                holder.resImage.setImageBitmap(bitmap);
            } else {
                // On a cache miss, the placeholder shows until the asynchronous load delivers the
                // bitmap.
                ImageDownloader.getInstance().loadBitmap(imgPath, ImageOptions.getDefault(), new ThumbnailCallback(holder.resImage));
                holder.resImage.setTag(imgPath);
                holder.resImage.setImageResource(R.drawable.ic_thumbnail_default);
            }

            return convertView;
        }
    }

    /**
     * Where an effect was found in the effect data. Deletion reads effectName for the report.
     */
    static class EffectLocation {
        long effectId;
        int groupId;
        int groupIndex;
        int itemIndex;
        String effectName;
    }

    /**
     * One grid cell: the stored record, where it was found, its thumbnail path and whether it is
     * selected.
     */
    static class EffectResItem {
        InterEffectInfo effect;
        EffectLocation location;
        String path;
        boolean selected;
    }

    static class ItemViewHolder {
        ImageView resImage;
        ImageView selectedIcon;
    }

    /**
     * Drops null bitmaps and bitmaps whose url no longer matches the ImageView's tag. For example,
     * a row recycled from path A to path B ignores A's late result. Accepted bitmaps are set on
     * the main thread.
     */
    class ThumbnailCallback implements ImageLoader.BitmapListener {
        ImageView imageView;
        ThumbnailCallback(ImageView imageView) {
            this.imageView = imageView;
        }
        @Override
        public void onBitmapLoaded(final String url, final Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            String identify = (String)imageView.getTag();
            if (identify == null || !identify.equals(url)) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

}
