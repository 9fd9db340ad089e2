/*
 * Shows the filter items found by FilterConfig in a list and lets the user select one, generate
 * its parameter file, or remove it from the list. Items load on an io thread and are sorted on the
 * main thread before the adapter refreshes. Tapping a row selects it when its params.txt exists;
 * otherwise it opens a type menu, whose result comes back through onFragmentResult to
 * generateFilter. Generation runs on an io thread, and then the main thread hides the loading
 * overlay and selects the new filter. Each change to selectedFilter is followed by a list refresh
 * and FilterConfig.saveSelectedFilter, with a toast if saving throws.
 */
package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.editor.R;
import com.lemon.faceu.editor.config.FilterConfig.FilterItem;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.base.FilterParser;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceu.uimodule.widget.MenuDialog;

import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class SwitchFilterActivity extends FuActivity implements TraceFieldInterface {
    /**
     * Null until the background load finishes, and getItemCount reports zero rows meanwhile. Rows
     * index into it by the position stored in each row's tag.
     */
    List<FilterItem> filterItems;
    RecyclerView filterList;

    RelativeLayout loadingLayout;

    /**
     * Name of the highlighted filter. After each change in this class it is written back through
     * FilterConfig.saveSelectedFilter.
     */
    String selectedFilter;
    FilterAdapter filters;

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_swtich_filter;
    }

    @Override
    protected void initContent(FrameLayout contentView, Bundle savedInstanceState) {
        loadingLayout = (RelativeLayout) contentView.findViewById(R.id.rl_generate_params);
        // The saved name goes through nullToEmpty before use, because bindItem calls equals on
        // selectedFilter for every row.
        selectedFilter = StringUtils.nullToEmpty(FilterConfig.loadSelectedFilter());

        // subscribeOn puts the just/map work, and so FilterConfig.loadFilterItems, on an io
        // thread. observeOn delivers the loaded list to the consumer on the main thread.
        io.reactivex.Observable.just(FilterConfig.filterDir).map(new io.reactivex.functions.Function<Object, Object>() {
            @Override
            public Object apply(Object o) throws Exception {
                return loadFilters((String) o);
            }

            public List<FilterConfig.FilterItem> loadFilters(String rootFolder) throws Exception {
                return FilterConfig.loadFilterItems();
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new io.reactivex.functions.Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                applyFilters((List<FilterItem>) o);
            }

            public void applyFilters(List<FilterItem> loadedItems) {
                filterItems = loadedItems;
                // Sorting uses FilterItem's natural ordering. This order also decides which item
                // becomes selected when the selected one is deleted, since DeleteFilterListener
                // falls back to index 0.
                Collections.sort(filterItems);
                // filters is assigned below this subscription in the same initContent call, so
                // this refresh relies on the adapter existing by the time the load result arrives.
                filters.notifyDataSetChanged();
            }
        });

        filterList = (RecyclerView) findViewById(R.id.rv_filter_list);
        filterList.setLayoutManager(new LinearLayoutManager(this));
        filters = new FilterAdapter();
        filterList.setAdapter(filters);
    }

    /**
     * Confirm action of the delete dialog. It captures the name rather than the row position, so
     * it removes every entry with that name. It changes only the in-memory list and the saved
     * selection.
     */
    class DeleteFilterListener implements DialogInterface.OnClickListener {

        String filterName;

        public DeleteFilterListener(String filterName) {
            this.filterName = filterName;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Iterator.remove lets entries be dropped while walking the list without a
            // ConcurrentModificationException. Duplicates of the name are all removed.
            Iterator<FilterItem> iterator = filterItems.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().filterName.equals(filterName)) {
                    iterator.remove();
                }
            }

            // 如果删除的是当前正在使用的特效
            if (filterName.equals(selectedFilter)) {
                // If the list is empty after removal, the selection becomes empty.
                selectedFilter = filterItems.isEmpty() ? "" : filterItems.get(0).filterName;
            }
            // Rebinding every row also refreshes each row's position tag after the removal.
            filters.notifyDataSetChanged();

            try {
                FilterConfig.saveSelectedFilter(selectedFilter);
            } catch (Exception e) {
                Toast.makeText(SwitchFilterActivity.this, R.string.str_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Menu item ids 1 and 2 are the filterType values that generateFilter branches on, and request
     * code 1 is what onFragmentResult checks. The filter name rides in the menu's params Bundle,
     * and onFragmentResult reads it back from the result data under the same "filter_name" key.
     */
    void showCreateMenu(String filterName) {
        final MenuDialog menu = new MenuDialog();
        menu.setTitle("新特效", "请指定特效类型");
        menu.addItem(1, "多阶段特效");
        menu.addItem(2, "动态贴纸");
        menu.setNegativeButton(getString(R.string.str_cancel), true, 0xFF11CA9D);
        menu.getParams().putString("filter_name", filterName);
        startFragment(1, menu.build());
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // "menufragment:result" carries the chosen item id, so 1 runs the multi-stage generator
        // and 2 runs the dynamic sticker one.
        if (requestCode == 1) {
            // A cancelled menu generates nothing.
            if (Activity.RESULT_OK == resultCode) {
                // 开始生成特效。
                generateFilter(data.getInt("menufragment:result"), data.getString("filter_name"));
            }
        }
    }

    /**
     * Shows the loading overlay, runs the generator on an io thread, and then on the main thread
     * hides the overlay and selects filterName. generate catches every Throwable and only logs it,
     * so the stream still emits. The filter is therefore selected and saved even when generation
     * failed or filterType was neither 1 nor 2.
     */
    void generateFilter(int filterType, final String filterName) {
        loadingLayout.setVisibility(View.VISIBLE);

        io.reactivex.Observable.just(filterType).map(new io.reactivex.functions.Function<Object, Object>() {
            @Override
            public Object apply(Object o) throws Exception {
                // RxJava takes no null from map, so the type travels on and generate's null stays.
                generate((Integer)o);
                return o;
            }

            public Void generate(Integer filterType) {
                try {
                    // Type 2 builds params from the sticker config and type 1 from the filter
                    // group. Any other value writes nothing.
                    if (2 == filterType) {
                        generateDynamicSticker(filterName);
                    } else if (1 == filterType) {
                        generateMultiStageParams(filterName);
                    }
                } catch (Throwable t) {
                    Logger.e("SwitchFilterActivity", "can't generate for " + filterName + " for " + t.getMessage());
                }
                return null;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // The emitted value is the filter type, which onGenerated does not use, so null is
                // passed.
                onGenerated(null);
            }

            public void onGenerated(Void aVoid) {
                loadingLayout.setVisibility(View.GONE);
                selectedFilter = filterName;
                filters.notifyDataSetChanged();
                try {
                    FilterConfig.saveSelectedFilter(selectedFilter);
                } catch (Exception e2) {
                    Toast.makeText(SwitchFilterActivity.this, R.string.str_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * onCreate, onPostCreate, onPostResume, onStart and onStop only forward lifecycle events to
     * the NBS tracing classes around the superclass calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(getClass().getName());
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
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    /**
     * 根据特效的滤镜组生成特效参数并保存。
     **/
    void generateMultiStageParams(String filterName) throws Exception {
        // Exceptions from loading the group are not caught here; they reach generate's catch,
        // which logs them. Only a JSONException from the conversion is shown as a long toast, and
        // in that case nothing is saved.
        FilterGroup group = FilterConfig.loadFilterGroup(filterName);
        try {
            // The saved text comes from NBSJSONObjectInstrumentation.toString when params is a
            // JSONObject, and from params.toString otherwise.
            JSONObject params = FilterParser.toJson(group);
            FilterConfig.saveParams(filterName,
                    !(params instanceof JSONObject) ? params.toString()
                    : NBSJSONObjectInstrumentation.toString(params));
        } catch (JSONException e) {
            Toast.makeText(AppContext.getInstance().getContext(), "生成配置失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 根据动态贴纸的配置生成特效参数并保存。
     **/
    void generateDynamicSticker(String filterName) throws IOException {
        // An IOException from loading the sticker config propagates to generate, which logs it. A
        // JSONException from FilterParser.toJson is reported with a toast before saveParams runs,
        // so nothing is saved.
        com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig stickerConfig = FilterConfig.loadStickerConfig(filterName);
        try {
            FilterConfig.saveParams(filterName, FilterParser.toJson(stickerConfig).toString());
        } catch (JSONException e) {
            Toast.makeText(AppContext.getInstance().getContext(), "生成配置失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row view for one filter name. Its regenerate button opens the type menu for that name
     * whether or not params.txt already exists, so parameters can be rebuilt.
     */
    @NBSInstrumented
    class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        View rootView;
        String filterName;
        TextView nameView;
        ImageView regenButton;

        public FilterViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            nameView = (TextView) itemView.findViewById(R.id.tv_filter_item_name);
            regenButton = (ImageView) itemView.findViewById(R.id.iv_regen_filter_data);
            regenButton.setOnClickListener(this);
        }

        public void bind(String filterName) {
            // The name is stored for onClick because the holder is reused for other rows, and the
            // button acts on whatever name was bound last.
            this.filterName = filterName;
            nameView.setText(filterName);
            regenButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);

            showCreateMenu(filterName);
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Adapter over filterItems that is also the click and long-click listener for every row. It
     * finds the row through the position tag set in bindItem.
     */
    @NBSInstrumented
    class FilterAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener{
        LayoutInflater inflater;

        public FilterAdapter() {
            inflater = LayoutInflater.from(SwitchFilterActivity.this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FilterViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public FilterViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.layout_filter_item, parent, false);
            return new FilterViewHolder(itemView);
        }

        public void bindItem(FilterViewHolder holder, int position) {
            String item = filterItems.get(position).filterName;
            holder.bind(item);
            holder.rootView.setOnLongClickListener(this);
            holder.rootView.setOnClickListener(this);
            // The tag holds the adapter position at bind time. onClick and onLongClick cast it
            // back to int and index filterItems with it.
            holder.rootView.setTag(position);

            // The selected row's highlight wins over striping. Other rows alternate by position:
            // for example, position 3 gets 0xFFEEEEEE and position 4 gets 0xFFFFFFFF.
            if (selectedFilter.equals(item)) {
                holder.itemView.setBackgroundColor(0xFFCEF4E8);
            } else if (position % 2 == 1) {
                holder.itemView.setBackgroundColor(0xFFEEEEEE);
            } else {
                holder.itemView.setBackgroundColor(0xFFFFFFFF);
            }
        }

        @Override
        public int getItemCount() {
            return filterItems == null ? 0 : filterItems.size();
        }

        @Override
        public boolean onLongClick(View v) {
            // pos matches filterItems because each list change in this class is followed by
            // notifyDataSetChanged, which rebinds the tags.
            int pos = (int) v.getTag();
            ConfirmDialog dialog = new ConfirmDialog(SwitchFilterActivity.this);
            dialog.setContent("是否删除 " + filterItems.get(pos) + " ？");
            dialog.setConfirmText(getString(R.string.str_ok));
            dialog.setCancelText(getString(R.string.str_cancel));
            dialog.setConfirmListener(new DeleteFilterListener(filterItems.get(pos).filterName));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // Returning true keeps the click listener from also running after the long press.
            return true;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);

            int pos = (int)v.getTag();
            String filterName = filterItems.get(pos).filterName;
            // Whether params.txt exists in the filter's folder under FilterConfig.filterDir
            // decides the action. Without it, the type menu opens so parameters are generated
            // first; with it, the row becomes selected.
            File conditionsFile = new File(FilterConfig.filterDir + "/" + filterName + "/params.txt");
            if (!conditionsFile.exists()) {
                showCreateMenu(filterName);
                // Each return path calls onClickEventExit once, matching the onClickEventEnter at
                // the start.
                NBSEventTraceEngine.onClickEventExit();
                return;
            } else {
                selectedFilter = filterName;
                filters.notifyDataSetChanged();
                try {
                    FilterConfig.saveSelectedFilter(selectedFilter);
                } catch (Exception e) {
                    Toast.makeText(SwitchFilterActivity.this, R.string.str_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

}
