/*
 * Hosts the filter-choosing panel: a horizontal row of group tabs (typeRecyclerView with
 * FilterTypeAdapter) above a horizontal row of filter items (filterRecyclerView with
 * FilterAdapter). setupFilterItems fills filterGroups and filterItemsPerGroup from a
 * FilterManager, picks one default filter per group, and then either loads that filter's
 * FilterParams or downloads it first. Loaded params land in frontFilterResults or
 * backFilterResults at the group's array index and are reported through FilterSelectListener.
 * Clicks from the adapter and changes from the FilterSwitcher both go through
 * onFilterItemSelected, which stores the params, saves the selection for the front camera, scrolls
 * the list and shows the name and guide tip. The fragment also runs a face-adjust sub-mode that
 * swaps the lists for a slider bar and forwards level changes to a FaceAdjustCallback.
 */
package com.lemon.faceu.filter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.database.FilterInfo;
import com.lemon.faceu.common.effect.EffectDataManager;
import com.lemon.faceu.common.events.FilterSwitchEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.database.FilterStorage;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.data.FuApplication;
import com.lemon.faceu.device.LowEndDetector;
import com.lemon.faceu.effect.FilterButtonFragment;
import com.lemon.faceu.effect.FilterTextView;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.view.DecorateFaceBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements WidthProvider through getContentWidth, so FilterAdapter can ask for the item width of
 * each group id: group 1 gets the wider unaverageItemWidth and every other group gets
 * filterItemWidth.
 */
public class FilterItem extends Fragment implements FilterAdapter.WidthProvider {
    private static final String TAG = FilterItem.class.getSimpleName();
    /**
     * Gap in pixels subtracted on both sides of the screen when item widths and centring offsets
     * are computed.
     */
    public static final int itemSpacing = CommonUtils.dpToPx(2);
    /**
     * Pixels trimmed from the widened group-1 item after it is scaled by four thirds.
     */
    public static final int itemTrimWidth = CommonUtils.dpToPx(12);
    
    View rootView;
    RecyclerView typeRecyclerView;
    LinearLayoutManager typeLayoutManager;
    RecyclerView filterRecyclerView;
    LinearLayoutManager filterLayoutManager;
    FilterAdapter filterAdapter;
    FilterTypeAdapter typeAdapter;
    FilterTextView filterNameView;
    RelativeLayout emptyLayout;
    View bottomEmptyView;
    /**
     * Set by setBottomMode, which can run before the view exists. onCreateView reads it to reveal
     * bottomEmptyView.
     */
    private boolean bottomEmptyVisible;

    Animation showAnim;
    Animation hideAnim;
    String categoryName;

    /**
     * Starts as an empty array rather than null, so the length checks elsewhere work before any
     * data is loaded. Index i here matches index i in filterItemsPerGroup and in the two results
     * arrays.
     */
    FilterManager.FilterGroup[] filterGroups = new FilterManager.FilterGroup[0];
    /**
     * Despite the name, it is always assigned a group id. It is the group last pushed into the
     * adapter, and setRecordState passes it to refreshBlockedState.
     */
    int lastFilterId = -1;
    /**
     * Holds one FilterItem array per group, in the same order as filterGroups. loadFilterGroups
     * rebuilds it, and an empty list makes onCreateView show placeholders.
     */
    List<FilterManager.FilterItem[]> filterItemsPerGroup = new ArrayList<>();
    FilterManager filterManager;
    FilterSelectListener filterSelectListener;
    /**
     * Static, so the front-camera params are shared by every instance of this fragment.
     * loadFilterGroups reallocates the array with one slot per group whenever the front camera is
     * active.
     */
    static FilterParams[] frontFilterResults = new FilterParams[0];
    /**
     * Back-camera counterpart of frontFilterResults, but per instance. It is reallocated only when
     * the back camera is active, so each array keeps its contents while the other camera is in
     * use.
     */
    FilterParams[] backFilterResults = new FilterParams[0];
    /**
     * Maps a group's index in filterGroups to the horizontal scroll offset in pixels that is
     * restored when the user returns to that group.
     */
    HashMap<Integer, Integer> scrollOffsets;
    /**
     * Index into filterGroups of the tab currently shown. Code that reads
     * filterGroups[selectedTypeIndex] expects it to be in range.
     */
    int selectedTypeIndex;
    /**
     * Six items fit across the screen after one spacing is removed from each side. For example,
     * with a 1080 px screen and a 6 px spacing: (1080 - 12) / 6 = 178.
     */
    int filterItemWidth = (CommonUtils.getScreenWidth() - itemSpacing * 2)/6;
    /**
     * Group-1 items are four thirds of a normal item, minus the trim. With 178 px and a 36 px
     * trim: (int)(1.333 * 178) = 237, and 237 - 36 = 201. onCreate then caps the result.
     */
    int unaverageItemWidth = (int) (1.3333333333333333 * (float) filterItemWidth) - itemTrimWidth;
    int itemMargin = CommonUtils.dpToPx(20);
    /**
     * Bound to the main looper, so results that arrive on loader, downloader or TaskRunner threads
     * can be posted back before they touch views or adapters.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the hide animation starts. hideFilterPanel and isAnimating compare it with
     * uptimeMillis to ignore repeat hides within 500 ms.
     */
    long lastTouchTime = 0;
    /**
     * Static map from group id to the chosen filter id for the front camera. It is rebuilt by
     * setupFilterItems, updated on every front-camera selection, and handed to FilterAdapter as
     * its defaults.
     */
    static HashMap<Integer, Integer> sDefaultFilterIds = new HashMap<>();
    /**
     * Map from group id to the first filter of each group. It replaces sDefaultFilterIds as the
     * source of defaults when isFrontCamera is false.
     */
    HashMap<Integer, Integer> sDefaultFilterIdsNoCamera = new HashMap<>();
    /**
     * Taken from FilterManager.getFilterEnabled in reloadFilters. It decides which results array,
     * which default map and which save path are used.
     */
    boolean isFrontCamera = true;
    boolean isViewCreated = false;
    private boolean allowEmptyClick = true;
    /**
     * Starts at -1 so the first setCameraRatio call with a real ratio always differs and updates
     * the bottom height.
     */
    int cameraRatio = -1;
    private boolean bottomMode;
    RefreshListener refreshListener = null;
    private boolean isPicture = false;
    private long recordId = -1;

    RelativeLayout bottomContentLayout;

    /**
     * Built only for the group whose id is 1. It drives previous/next switching within that group
     * and reports through filterChangeListener.
     */
    FilterSwitcher groupSwitcher;
    
    private DecorateFaceBar faceModelBar = null;
    private TextView facePercentView;
    private boolean inFaceAdjustMode = false;
    private FaceAdjustFilterLinearLayout faceAdjustLayout;
    private Animation showAnimFace;
    private Animation hideAnimFace;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private TextView faceGuideTips;
    private TextView faceAdjustTitle;

    View bottomBgView;
    View bottomContainer;
    private FaceAdjustCallback faceAdjustCallback;
    FragmentManager childFragmentManager;

    /**
     * Builds the adapters, layout managers and panel animations before any view exists, so the
     * public methods that only touch adapters can run before onCreateView. It also registers the
     * storage listener that onDestroyView removes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        typeAdapter = new FilterTypeAdapter(getActivity(),typeSelectListener);
        childFragmentManager = getChildFragmentManager();
        typeLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        filterLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        filterAdapter = new FilterAdapter(getActivity(),adapterListener,  filterItemWidth, itemMargin, this);
        scrollOffsets = new HashMap<>();
        // Opens on the second group. Because of this assignment, the parent FilterButtonFragment
        // is always told false just below.
        selectedTypeIndex = 1;
        if (getParentFragment() instanceof FilterButtonFragment) {
            ((FilterButtonFragment) getParentFragment()).setSpecialFilter(selectedTypeIndex == 0);
        }

        showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_choosed_show);
        showAnim.setDuration(200);
        hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_choosed_hide);
        hideAnim.setDuration(200);
        hideAnim.setAnimationListener(hideAnimListener);
        showAnim.setAnimationListener(showAnimListener);

        // Listens for storage events of type 2. eventListener reacts only to events whose flags
        // carry bit 16.
        AppContext.getInstance().getFilterStorage()
                .addListener(2, eventListener);
        Logger.d(TAG,"unAverageFilterItemWidth" + unaverageItemWidth + ",mFilterItemWidth:" + filterItemWidth);
        // The widened group-1 item may not be wider than the panel content height minus 20 dp. On
        // tall, narrow screens the four-thirds width could otherwise exceed it.
        int max = (int)getContext().getResources().getDimension(R.dimen.choose_filter_content_height) - CommonUtils.dpToPx(20);
        if (unaverageItemWidth > max) {
            unaverageItemWidth = max;
        }


       super.onCreate( savedInstanceState );
    }

    /**
     * Blocks tab clicks while the panel slides in. showFilterPanel re-enables them after one
     * second.
     */
    Animation.AnimationListener showAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (typeAdapter != null) {
                typeAdapter.setClickEnabled(false);
                filterAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
    /**
     * Shared with the debounce logic: onHideAnimStart stamps lastTouchTime, and onHideAnimEnd
     * reports the panel change and hides the flashed name.
     */
    Animation.AnimationListener hideAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            onHideAnimStart();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            onHideAnimEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    /**
     * Receives tab selections, both from user taps and from programmatic selectPosition calls, as
     * the byUser flag shows.
     */
    FilterTypeAdapter.OnItemSelectedListener typeSelectListener = new FilterTypeAdapter.OnItemSelectedListener() {
        @Override
        public void onItemSelected(int groupIndex, boolean byUser) {
            onFilterGroupSelected(groupIndex,byUser);
        }
    };
    /**
     * Undoes the addListener call from onCreate, so storage events stop reaching an adapter whose
     * views are gone.
     */
    @Override
    public void onDestroyView() {
        AppContext.getInstance().getFilterStorage().removeListener(2, eventListener);
        super.onDestroyView();

    }

    @Override
    public void onPause(){
        // Stops any animation set on the root view, so none continues while the fragment is
        // paused.
        if (rootView != null) {
            rootView.clearAnimation();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebinds all filter items on return, because download or selection state may have changed
        // while paused.
        if(filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * Re-reads the camera flag first, because setupFilterItems and loadFilterGroups both branch on
     * isFrontCamera.
     */
    public void reloadFilters(Context context) {
        isFrontCamera = FilterManager.getFilterEnabled();
        setupFilterItems(context);
    }

    public void setFilterSelectListener(FilterSelectListener
            listener) {
        filterSelectListener = listener;
    }

    public void clearFilterSelectListener() {
        filterSelectListener = null;
    }
    
    /**
     * Creates a fresh FilterManager, then collects each group's items in group order, so
     * filterItemsPerGroup.get(i) always belongs to filterGroups[i]. Only the results array of the
     * current camera is reallocated. When there are no groups, the item list stays empty and the
     * switcher is not rebuilt.
     */
    void loadFilterGroups() {
        filterItemsPerGroup = new ArrayList<>();
        filterManager = new FilterManager(filterListener);
        FilterManager.FilterData filterData = filterManager.getFilterData();
        categoryName = filterData.urlPrefix;
        filterGroups = filterManager.getFilterGroups();
        if(filterGroups.length  != 0) {
            FilterManager.FilterGroup[] groups = filterGroups;
            int count = groups.length;

            for (int i = 0; i < count; ++i) {
                FilterManager.FilterGroup group = groups[i];
                filterItemsPerGroup.add(filterManager.getItemsByGroup(group.groupId));
            }

            if (this.isFrontCamera) {
                this.frontFilterResults = new FilterParams[filterGroups.length];
            } else {
                this.backFilterResults = new FilterParams[filterGroups.length];
            }
            // The switcher is tied to the group with id 1, whatever position that group has in
            // filterGroups.
            this.groupSwitcher = new FilterSwitcher(this.filterManager.getGroup(1));
            this.groupSwitcher.setFilterChangeListener(this.filterChangeListener);
        }
    }

    /**
     * Called when a FilterDataLoader finishes. The work is posted to the UI thread, and the group
     * id is turned into an array index by a linear search. If no group has that id, nothing is
     * stored and the listener is not notified. onFilterTypeChanged(-1) signals that results
     * changed without naming a group.
     */
    FilterDataLoader.FilterReadyCallback filterReadyCallback = new FilterDataLoader.FilterReadyCallback() {
        @Override
        public void onFilterReady(final int groupId, int filterId, final FilterParams params) {
            uiHandler.post(new Runnable() {
             @Override
             public void run() {
                 for(int i = 0; i < filterGroups.length; ++i) {
                     if (groupId == filterGroups[i].groupId) {
                         // Each result goes into the array of the camera active when the callback
                         // runs, not the camera active when the load started.
                         if (isFrontCamera && frontFilterResults != null) {
                             frontFilterResults[i] = params;
                         } else if (!isFrontCamera && backFilterResults != null) {
                             backFilterResults[i] = params;
                         }

                         if (filterSelectListener != null) {
                             filterSelectListener.onFilterTypeChanged(-1);
                         }
                         break;
                     }
                 }
             }
         });
        }
    };
    
    /**
     * Chooses a default filter for every group and starts getting its params. Saved ids are mapped
     * to their groups. If none match, each group's categoryId is used. A low-end device drops
     * group 2. The back camera uses each group's first filter. A filter in storage state 3 is
     * loaded at once; any other stored state starts a download whose callback loads it later.
     * Finally, every other filter still missing is fetched on a background task.
     */
    void setupFilterItems(final Context context) {
        loadFilterGroups();
        if (this.filterGroups.length != 0) {
            // Replacing the static map changes the defaults seen by every instance.
            sDefaultFilterIds = new HashMap();
            Object idMap = new HashMap();

            // Inverse lookup from filter id to group id. If a filter id appears in several groups,
            // the last group wins.
            for(int i = 0; i < this.filterItemsPerGroup.size(); ++i) {
                for(int j = 0; j < filterItemsPerGroup.get(i).length; ++j) {
                    ((Map)idMap).put(filterItemsPerGroup.get(i)[j].filterId, filterGroups[i].groupId);
                }
            }

            List selectedIds = filterManager.getSelectedFilterIds();

            // Example: saved ids [105, 210], where 105 is in group 1 and 210 in group 2, gives {1:
            // 105, 2: 210}. An id that belongs to no group is dropped. Two saved ids in the same
            // group leave only the later one.
            for(int k = 0; k < selectedIds.size(); ++k) {
                Integer key = (Integer)((Map)idMap).get(selectedIds.get(k));
                if (key != null) {
                    sDefaultFilterIds.put(key, (Integer)selectedIds.get(k));
                }
            }

            // Nothing saved matched any group, so each group falls back to its categoryId, stored
            // as if it were a filter id.
            if (sDefaultFilterIds.size() == 0) {
                FilterManager.FilterGroup[] groups = filterGroups;
                int count = groups.length;

                for(int i = 0; i < count; ++i) {
                    FilterManager.FilterGroup group = groups[i];
                    sDefaultFilterIds.put(group.groupId, group.categoryId);
                }
            }

            // On low-end devices group 2 gets no default, so the loop below neither loads nor
            // downloads anything for it.
            if (LowEndDetector.isLowEndDevice(context)) {
                sDefaultFilterIds.remove(2);
            }

            if (!isFrontCamera) {
                sDefaultFilterIdsNoCamera = new HashMap();
                FilterManager.FilterGroup[] groups = filterGroups;
                int count = groups.length;
                for(int i = 0; i < count; ++i) {
                    FilterManager.FilterGroup group = groups[i];
                    // Groups with no filters array or no first filter get no back-camera default.
                    if (group != null
                            && group.filters != null
                            && group.filters[0] != null) {
                        sDefaultFilterIdsNoCamera.put(group.groupId,
                                group.filters[0].filterId);
                    }
                }
            }
            Map<Integer,Integer> defalutMap;
            if (isFrontCamera) {
                defalutMap = sDefaultFilterIds;
            } else {
                defalutMap = sDefaultFilterIdsNoCamera;
            }

            if (defalutMap.size() > 0) {
                FilterManager.FilterGroup[] groups = filterGroups;
                int count = groups.length;

                for(int i = 0; i < count; ++i) {
                    FilterManager.FilterGroup group = groups[i];
                    // The null check comes before the unboxing on the next line, which would throw
                    // for a group with no default.
                    if (defalutMap.get(group.groupId) != null) {
                        int filterId = defalutMap.get(group.groupId);
                        FilterInfo filterInfo = AppContext.getInstance().getFilterStorage()
                                .queryById(filterId);
                        // When the storage record is missing, neither branch runs and the group
                        // simply gets no params.
                        if (filterInfo != null
                                && filterInfo.getDownloaded() == 3) {
                            (new FilterDataLoader(group, filterId, filterReadyCallback)).startLoad();
                        } else if (filterInfo != null
                                && filterInfo.getDownloaded() != 3) {
                            (new FilterDownloader(
                                    new FilterDownloadCallback(filterId))).start(categoryName,
                                    filterInfo);
                        }

                        // Keeps the switcher's position in line with the group-1 default, so later
                        // previous/next steps start from it.
                        if (group.groupId == 1 && groupSwitcher != null) {
                            groupSwitcher.setCurrentId(filterId);
                        }
                    }
                }
            }
            // Runs on a TaskRunner thread. It covers filters that are not defaults, and its
            // downloads only lead to a load if the filter later becomes a default.
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    downloadAllFilters();
                }
            }, "try down load all filter");
        }
    }
    
    /**
     * Widths must match what FilterAdapter lays out, because getItemOffset and
     * onFilterItemSelected compute scroll targets from them.
     */
    @Override
    public int getContentWidth(int groupId) {
        int width;
        switch (groupId) {
            case 1:
                width = unaverageItemWidth;
                break;
            default:
                width = filterItemWidth;
                break;
        }
        return width;
    }
    
    /**
     * Starts a download for every filter whose storage state is 0 or 2. Filters in other states,
     * and filters with no record, are left alone. Each download gets its own callback keyed by
     * filter id.
     */
    void downloadAllFilters() {
        if(filterGroups.length  != 0) {
            for (FilterManager.FilterGroup filterGroup : filterGroups) {
                for (int i = 0; i < filterGroup.filters.length; ++i) {
                    int filterId = filterGroup.filters[i].filterId;
                    FilterInfo filterInfo = AppContext.getInstance().getFilterStorage()
                            .queryById(filterId);
                    if (filterInfo != null
                            && (filterInfo.getDownloaded() == 0 || filterInfo
                            .getDownloaded() == 2)) {
                        new FilterDownloader(new FilterDownloadCallback(
                                filterId)).start(categoryName,
                                filterInfo);
                    }
                }
            }
        }
    }

    /**
     * Inflates and wires the panel, then finishes population in two hops. A background task makes
     * sure groups exist, and a UI post fills the adapters. The background branch sets filterGroups
     * but not filterItemsPerGroup, so without an earlier setupFilterItems the UI post shows
     * placeholders.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_choose_filter, container, false);
        bottomContentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_bottom_content);
        filterNameView = (FilterTextView) rootView
                .findViewById(R.id.tv_choose_filter_filter_name);
        typeRecyclerView = (RecyclerView) rootView
                .findViewById(R.id.recyclerview_choose_type_bar);
        filterRecyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerview_choose_filter);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_choose_filter_empty_layout);
        bottomEmptyView = rootView.findViewById(R.id.bottom_empty_view);
        if (bottomEmptyVisible) {
            bottomEmptyView.setVisibility(View.VISIBLE);
        }
        bottomBgView = rootView.findViewById(R.id.filter_bottom_bg_view);
        bottomContainer = rootView.findViewById(R.id.rl_bottom_container);
        faceGuideTips = (TextView) rootView.findViewById(R.id.iv_face_adjust_guide_tips);
        typeRecyclerView.setLayoutManager(typeLayoutManager);
        typeRecyclerView.setAdapter(typeAdapter);
        typeRecyclerView.setHasFixedSize(false);
        filterRecyclerView.setLayoutManager(filterLayoutManager);
        filterRecyclerView.setAdapter(filterAdapter);
        filterRecyclerView.setItemAnimator(null);
        isViewCreated = true;
        initFaceAdjustViews();
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (filterGroups == null
                        || filterGroups.length == 0) {
                    filterManager = new FilterManager(filterListener);
                    FilterManager.FilterData filterData = filterManager.getFilterData();
                    categoryName = filterData.urlPrefix;
                    filterGroups = filterManager.getFilterGroups();
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No per-group items yet, so the tab bar gets placeholders and the item
                        // list gets only its sizes.
                        if (filterGroups == null
                                || filterItemsPerGroup == null
                                || filterItemsPerGroup.size() <= 0) {
                            filterAdapter.setContentSize(filterItemWidth,
                                    itemMargin);
                            typeAdapter.showPlaceholders();
                        } else {
                            typeAdapter.showFilters(filterManager, filterGroups, categoryName);
                            typeAdapter.selectPosition(selectedTypeIndex);
                            // Uses selectedTypeIndex as an index into both filterGroups and
                            // filterItemsPerGroup. The opening value of 1 therefore needs at least
                            // two groups.
                            FilterManager.FilterGroup selectedGroup = filterGroups[selectedTypeIndex];
                            FilterManager.FilterItem[] groupItems = filterItemsPerGroup.get(selectedTypeIndex);
                            filterAdapter.setFilterContent(categoryName,
                                    selectedGroup.groupId, groupItems, selectedGroup, sDefaultFilterIds);
                            filterAdapter.updateSelection(isPicture, recordId);
                            // With the back camera, the switcher's current id becomes the group-1
                            // default, so the adapter highlights what the switcher applied.
                            if (!isFrontCamera && groupSwitcher != null) {
                                int currentId = groupSwitcher
                                        .getCurrentId();
                                if (currentId > 0) {
                                    filterAdapter.putDefaultFilterValue(1,
                                            currentId);
                                }
                            }

                            // If group 1 is showing, jump so that the switcher's item is centred.
                            // Position 0 is left unscrolled, and out-of-range positions are
                            // ignored.
                            if (filterGroups[selectedTypeIndex].groupId == 1
                                    && groupSwitcher != null) {
                                int currentPosition = groupSwitcher
                                        .getCurrentPosition();
                                if (currentPosition > 0
                                        && filterGroups[selectedTypeIndex].filters != null && currentPosition < filterGroups[selectedTypeIndex].filters.length) {
                                    filterLayoutManager.scrollToPositionWithOffset(
                                            currentPosition,
                                            getItemOffset(1));
                                }


                            }
                            filterAdapter
                                    .refreshBlockedState(
                                            isPicture,
                                    selectedGroup.groupId);
                            lastFilterId = filterGroups[selectedTypeIndex].groupId;
                        }
                    }
                });
            }
        }, "set up filter");

        // Tapping the empty area above the panel closes it. This is wired only once, here, so
        // setBottomMode and setAllowEmptyClick must be called before the view is created.
        if (!bottomMode && allowEmptyClick) {
            emptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    hideFilterPanel();
                    resetFaceAdjust();
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
        }
        // Returning true consumes every touch the bottom container receives, so taps inside the
        // panel are not handled as outside taps.
        bottomContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Bottom mode shows a background whose height follows the camera ratio, pushes the item
        // list down 14 dp and fixes the container at 230 dp, the same value getPanelHeight returns
        // in this mode.
        if (bottomMode) {
            bottomBgView.setVisibility(View.VISIBLE);
            updateBottomHeight();
            RelativeLayout.LayoutParams params
                    = (RelativeLayout.LayoutParams) filterRecyclerView.getLayoutParams();
            params.topMargin = StringUtils.dpToPx(getContext(), 14);
            params = (RelativeLayout.LayoutParams) bottomContainer.getLayoutParams();
            params.height = CommonUtils.dpToPx(230);
            bottomContainer.setLayoutParams(params);
        }
        return rootView;
    }

    
    /**
     * Returns the shared static map itself, not a copy, so callers see later updates and their own
     * changes reach the adapter.
     */
    public Map<Integer, Integer> getFilterIdMap() {
        return sDefaultFilterIds;
    }

    /**
     * Tab clicks are blocked for one second while the panel slides in. The re-enable runs on a
     * Handler for the calling thread's looper.
     */
    public void showFilterPanel() {
        if (rootView != null) {
            typeAdapter.setClickEnabled(false);
            bottomContentLayout.startAnimation(showAnim);

            new Handler().postDelayed(new Runnable(){
                public void run() {
                    if (typeAdapter != null) {
                        typeAdapter.setClickEnabled(true);
                    }
                }}, 1000);
        }
    }

    /**
     * Ignores a hide that comes within 500 ms of the last hide start. For example, a hide that
     * started at 10000 ms blocks a call at 10300 ms (300 is not above 500), but allows one at
     * 10600 ms.
     */
    public void hideFilterPanel() {
        if (rootView != null &&
                SystemClock.uptimeMillis() - lastTouchTime > 500) {
            pauseFilterRefresh();
            bottomContentLayout.startAnimation(hideAnim);
        }
    }

    /** Whether the panel is still hiding: a hide animation started within the last 500 ms. */
    public boolean isAnimating() {
        return SystemClock.uptimeMillis() - lastTouchTime <= 500;
    }

    /**
     * Closes the panel without the debounce or the slide. It uses a fresh fade that has no
     * listener, so the listener is told directly before and after the fade starts. It also closes
     * any reset dialog in the face-adjust layout.
     */
    public void dismissFilterPanel() {
        if (filterSelectListener != null) {
            filterSelectListener.onPanelPrepare();
        }

        if (filterSelectListener != null) {
            if (bottomContentLayout != null) {
                AlphaAnimation hideAnim = new AlphaAnimation(1, 0);
                hideAnim.setFillAfter(false);
                bottomContentLayout.startAnimation(hideAnim);
            }
            filterSelectListener.onPanelShown();
        }
        if (faceAdjustLayout != null) {
            faceAdjustLayout.dismissResetDialog();
        }
    }

    /**
     * Saves the horizontal scroll of the tab being left, rebinds the item list to the new group,
     * and restores that group's saved scroll. It then updates selectedTypeIndex, notifies the
     * listener, and shows the guide tip for the group's current filter.
     */
    private void onFilterGroupSelected(final int groupIndex,boolean byUser) {
        int computeHorizontalScrollOffset
                = filterRecyclerView.computeHorizontalScrollOffset();
        // Saved under the old index before selectedTypeIndex changes further down.
        scrollOffsets.put(selectedTypeIndex, computeHorizontalScrollOffset);

        // Starts the new group from the left edge. The posted scrollBy below then moves it by the
        // saved offset. For example, a saved 120 px gives scrollToPosition(0) followed by
        // scrollBy(120).
        if (groupIndex != selectedTypeIndex) {
            filterLayoutManager.scrollToPosition(0);
        }

        if (filterGroups != null && groupIndex < filterGroups.length) {
            FilterManager.FilterGroup selectedGroup = filterGroups[groupIndex];
            filterAdapter.setFilterContent(categoryName, selectedGroup.groupId, filterItemsPerGroup.get(groupIndex), selectedGroup, sDefaultFilterIds);

            filterAdapter.updateSelection(isPicture, recordId);
            filterAdapter.refreshBlockedState(isPicture, selectedGroup.groupId);
            lastFilterId = filterGroups[groupIndex].groupId;
        }

        // Posted rather than run inline, so the scroll happens after the new content has been laid
        // out. Offsets of zero or less are skipped.
        if (groupIndex != selectedTypeIndex && scrollOffsets.get(groupIndex) != null && scrollOffsets.get(groupIndex) > 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    filterRecyclerView.scrollBy(scrollOffsets.get(groupIndex), 0);
                }
            });
        }

        selectedTypeIndex = groupIndex;
        if (filterSelectListener != null) {
            filterSelectListener.onFilterSelected(filterGroups[groupIndex], byUser);
        }
        // The front camera reads the tip filter from the default map. The back camera reads it
        // from the loaded results.
        if (isFrontCamera) {
            if (filterGroups != null && sDefaultFilterIds.get(filterGroups[groupIndex].groupId) != null) {
                showFaceTip(filterGroups[groupIndex].groupId,-1,sDefaultFilterIds.get(filterGroups[groupIndex].groupId));
            }
        } else {
            if (filterGroups != null && backFilterResults != null && backFilterResults.length > groupIndex
                    && backFilterResults[groupIndex] != null) {
                showFaceTip(filterGroups[groupIndex].groupId,-1,backFilterResults[groupIndex].filterId);
            }
        }
    }

    /**
     * Left offset that centres one item of this group on screen. For example, with a 1080 px
     * screen, 201 px items and a 6 px spacing: (1080 - 201) / 2 - 6 = 439 - 6 = 433.
     */
    private int getItemOffset(int groupId) {
        return (CommonUtils.getScreenWidth() - getContentWidth(groupId)) /2 - itemSpacing;
    }
    
    /**
     * Common handler for item selections. FilterAdapter calls it with fromSwitcher false, and the
     * switcher calls it with true. It shows the guide tip, scrolls group 1 to centre the item,
     * stores the params for the current camera, saves the front-camera selection, and updates the
     * name, the edit tip and the switcher.
     */
    private void onFilterItemSelected(final int position, final int groupId,
            final FilterParams params, FilterManager.FilterItem item,
            final boolean fromSwitcher) {
        if (!fromSwitcher) {
            showFaceTip(groupId,position,item.filterId);
        }
        
        if (groupId == 1 && filterRecyclerView != null && isViewCreated) {
            int contentWidth = getContentWidth(groupId);
            // Example: position 4 with 201 px items and a 433 px offset gives 804 - 433 = 371. The
            // scroll delta is 371 minus the current offset.
            final int targetOffset = contentWidth * position - getItemOffset(groupId);
            final int scrollDelta = targetOffset - filterRecyclerView.computeHorizontalScrollOffset();
            if (filterGroups != null && filterGroups.length > 0) {
                for (int i = 0; i < this.filterGroups.length; ++i) {
                    if (filterGroups[i].groupId == groupId) {
                        // Stores the centred offset, so returning to this group later restores the
                        // selected item in the middle.
                        this.scrollOffsets.put(i, targetOffset);
                        break;
                    }
                }
            }
            // Read before the setCurrentId call at the end of this method, so the posted runnable
            // compares against the position held before this selection.
            final int switcherPosition = this.groupSwitcher.getCurrentPosition();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fromSwitcher && groupSwitcher != null) {
                        int lastIndex = groupSwitcher.getItemCount() - 1;
                        // wrapping between the first and the last item jumps instead of scrolling
                        if (switcherPosition == 0 && position == lastIndex
                                || switcherPosition == lastIndex && position == 0) {
                            filterRecyclerView.scrollToPosition(position);
                        } else {
                            filterRecyclerView.smoothScrollBy(scrollDelta, 0);
                        }
                    } else {
                        filterRecyclerView.smoothScrollBy(scrollDelta, 0);
                    }
                }
            });
        }

        // An empty group is used when no group id matches, and is then passed on to
        // showFilterName.
        FilterManager.FilterGroup selectedGroup = new FilterManager.FilterGroup();
        int i;
        // The back camera only records the params. Its selection is not written to
        // sDefaultFilterIds and not saved.
        if (!this.isFrontCamera) {
            for (i = 0; i < this.filterGroups.length; ++i) {
                if (filterGroups[i].groupId == groupId
                        && backFilterResults != null) {
                    backFilterResults[i] = params;
                    selectedGroup = filterGroups[i];
                    break;
                }
            }
        } else {
            if (this.frontFilterResults != null) {
                for (i = 0; i < this.filterGroups.length; ++i) {
                    if (filterGroups[i].groupId == groupId) {
                        this.frontFilterResults[i] = params;
                        selectedGroup = filterGroups[i];
                        break;
                    }
                }
            }
            if (sDefaultFilterIds == null) {
                sDefaultFilterIds = new HashMap();
            }

            // Records the pick, then saves the default of every group in filterGroups order.
            // Groups without a default are skipped, so the list can be shorter than the group
            // count.
            sDefaultFilterIds.put(groupId, item.filterId);
            List selectedIds = new ArrayList();
            FilterManager.FilterGroup[] groups = this.filterGroups;
            int count = groups.length;

            for (int j = 0; j < count; ++j) {
                FilterManager.FilterGroup group = groups[j];
                if (sDefaultFilterIds.get(group.groupId) != null) {
                    selectedIds.add(sDefaultFilterIds
                            .get(group.groupId));
                }
            }

            filterManager.saveSelectedIds(selectedIds);
        }

        if (this.filterSelectListener != null) {
            this.filterSelectListener.onFilterTypeChanged(groupId);
        }

        // The group is passed along so that showFilterName can tell group 1 (published as an
        // event) from other groups (flashed on the name view).
        this.showFilterName(FilterTextUtil.translateFilterName(
                FuApplication.getContext(), item.name), position, selectedGroup, fromSwitcher);
        // Group 3 shows the edit tip for any position other than 0, and only while that filter's
        // effect data is unmodified.
        if (groupId == 3 && this.filterAdapter != null) {
            EffectDataManager.EffectDataItem effectData = EffectDataManager
                    .getEffectData(item.filterId);
            if (position == 0) {
                filterAdapter.setShowEditTip(false);
            } else {
                filterAdapter.setShowEditTip(!effectData
                        .isModified() ? true : false);
            }
        }

        // Runs last, so showFilterName above still sees the switcher's previous position when it
        // picks a direction.
        if (groupId == 1 && this.groupSwitcher != null) {
            groupSwitcher.setCurrentId(item.filterId);
        }

    }

    /**
     * Only groups with showType 0 show a name. Group 1 publishes a FilterSwitchEvent with a
     * direction, and other groups flash the name in filterNameView. An empty name or a null group
     * shows nothing.
     */
    private void showFilterName(String name, int position,
            FilterManager.FilterGroup group, boolean fromSwitcher) {
        if (!StringUtils.isEmpty(name) && group != null) {
            if (group.showType == 0) {
                if (group.groupId == 1 && this.groupSwitcher != null) {
                    int currentPosition = this.groupSwitcher.getCurrentPosition();
                    String direction;
                    // The direction comes from comparing the new position with the switcher's
                    // current position, so an equal position counts as previous.
                    if (position > currentPosition) {
                        direction = FilterSwitchEvent.NEXT_DIRECTION;
                    } else {
                        direction = FilterSwitchEvent.PRE_DIRECTION;
                    }

                    // Wrapping through the switcher inverts the plain comparison. Example: with 5
                    // items (lastIndex 4), moving from 4 to 0 would give previous, but is
                    // published as next.
                    if (fromSwitcher && this.groupSwitcher != null) {
                        int lastIndex = this.groupSwitcher.getItemCount() - 1;
                        if (currentPosition == 0 && position == lastIndex) {
                            direction = FilterSwitchEvent.PRE_DIRECTION;
                        } else if (currentPosition == lastIndex && position == 0) {
                            direction = FilterSwitchEvent.NEXT_DIRECTION;
                        }
                    }

                    FilterSwitchEvent event = new FilterSwitchEvent();
                    event.index = group.groupId;
                    event.filterName = name;
                    event.direction = direction;
                    EventPool.getInstance().publish(event);
                } else {
                    this.filterNameView.flashText(name);
                }

            }
        }
    }

    /**
     * Returns the live array of the active camera, not a copy, indexed like filterGroups. Slots
     * for groups that have not loaded yet are null.
     */
    public FilterParams[] getFilterResults() {
        return (this.isFrontCamera ? this.frontFilterResults
                : this.backFilterResults);
    }

    /**
     * Starts a data update on a new FilterManager. The result comes back through filterListener,
     * which reloads everything and then calls the given listener.
     */
    public void loadFilters(RefreshListener listener,
            boolean forceUpdate) {
        refreshListener = listener;
        filterManager = new FilterManager(filterListener);
        if (forceUpdate) {
            this.filterManager.markForceUpdate();
        }
        filterManager.requestUpdate();
    }

    /**
     * Data refresh completion. It is posted to the UI thread, calls the refresh listener first,
     * then rebuilds groups and defaults, and rebinds both adapters only if the view exists.
     * Failures are ignored.
     */
    FilterManager.FilterListener filterListener = new FilterManager.FilterListener() {
        @Override
        public void onFilterDataUpdated() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                    reloadFilters(getContext());
                    if (isViewCreated) {
                        if (filterGroups != null
                                && filterItemsPerGroup != null && filterItemsPerGroup
                                .size() > 0) {
                            typeAdapter.showFilters(filterManager,
                                    filterGroups, categoryName);
                            typeAdapter.selectPosition(selectedTypeIndex);
                            filterAdapter
                                    .setFilterContent(
                                            categoryName,
                                            filterGroups[selectedTypeIndex].groupId,
                                            filterItemsPerGroup
                                                    .get(selectedTypeIndex),
                                            filterGroups[selectedTypeIndex],
                                            sDefaultFilterIds);
                            filterAdapter.updateSelection(
                                    isPicture, recordId);
                            filterAdapter.refreshBlockedState(
                                    isPicture,
                                    filterGroups[selectedTypeIndex].groupId);
                            lastFilterId = filterGroups[selectedTypeIndex].groupId;
                        }

                        if (filterSelectListener != null) {
                            filterSelectListener
                                    .onFilterTypeChanged(-1);
                        }
                    }
                }
            });
        }

        @Override
        public void onFilterDataUpdateFailed() {}
    };

    /**
     * Only forwards the flag to the adapter's edit-tip switch.
     */
    public void setAdapterEnabled(boolean clickable) {
        if (filterAdapter != null) {
            filterAdapter.setShowEditTip(clickable);
        }
    }

    /**
     * Must run before onCreateView, which reads both fields when it sets up the layout and the
     * empty-area click.
     */
    public void setBottomMode(boolean bottomMode) {
        this.bottomMode = bottomMode;
        bottomEmptyVisible = bottomMode;
    }

    /**
     * Skips the height update when the ratio is unchanged.
     */
    public void setCameraRatio(int ratio) {
        if (cameraRatio != ratio) {
            cameraRatio = ratio;
            updateBottomHeight();
        }
    }

    /**
     * Ratios 1 and 2 give the background the panel height. Ratio 0, the starting value -1 and any
     * other ratio leave it at 0. Nothing happens outside bottom mode or before the view exists.
     */
    private void updateBottomHeight() {
        if (bottomMode && bottomBgView != null) {
            int height = 0;
            switch (cameraRatio) {
                case 0:
                    height = 0;
                    break;
                case 1:
                    height = getPanelHeight();
                    break;
                case 2:
                    height = getPanelHeight();
                    break;
                default:
                    break;
            }
            RelativeLayout.LayoutParams layoutParams
                    = (RelativeLayout.LayoutParams)bottomBgView.getLayoutParams();
            layoutParams.height = height;
            bottomBgView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Stored first, so an adapter built later can also pick up the values in onCreateView. The
     * blocked state is refreshed for lastFilterId, which holds a group id.
     */
    public void setRecordState(long recordId, boolean isPicture) {
        this.isPicture = isPicture;
        this.recordId = recordId;
        if (filterAdapter != null) {
            filterAdapter.updateSelection(this.isPicture, this.recordId);
            filterAdapter.refreshBlockedState(this.isPicture, lastFilterId);
        }
    }

    /**
     * Steps the group-1 switcher back one item. The change arrives through filterChangeListener.
     */
    public void pauseFilterGroups() {
        if (this.groupSwitcher != null) {
            this.groupSwitcher.selectPrevious();
        }
    }

    /**
     * Steps the group-1 switcher forward one item. The change arrives through
     * filterChangeListener.
     */
    public void resumeFilterGroups() {
        if (this.groupSwitcher != null) {
            this.groupSwitcher.selectNext();
        }
    }
    /**
     * Adapter clicks go through the common selection handler with fromSwitcher false.
     */
    FilterAdapter.FilterAdapterListener adapterListener = new FilterAdapter.FilterAdapterListener() {
        @Override
        public void onItemSelected(int position, int groupId,
                                          FilterParams params,
                                          FilterManager.FilterItem item) {
            onFilterItemSelected(position,groupId,params,item,false);
        }

        @Override
        public void onEditModeChanged(boolean editing, long id) {
            if (filterSelectListener != null) {
                filterSelectListener.onFilterPlayStateChanged(editing,id);
            }
        }
    };
    FilterStorage.LongEventListener eventListener = new FilterStorage.LongEventListener() {
        @Override
        public void onEvent(int type, long id, int flags) {
            // Reacts only when bit 16 of the flags is set. For example, flags 17 gives 17 & 16 =
            // 16, so the filter is selected, while flags 15 gives 0 and is ignored.
            if ((flags & 16) > 0 && filterAdapter != null) {
                filterAdapter.selectFilterById(id);
            }
        }
    };
    /**
     * Switcher changes can arrive off the UI thread, so they are posted. Without an adapter, the
     * value is kept in FilterAdapter's global store instead.
     */
    FilterSwitcher.FilterChangeListener filterChangeListener = new FilterSwitcher.FilterChangeListener() {
        @Override
        public void onFilterApplied(final int position, final int groupId,
                final FilterParams params,
                final FilterManager.FilterItem item, final boolean fromSwitcher) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFilterItemSelected(position, groupId, params, item,
                            fromSwitcher);
                    if (filterAdapter != null) {
                        filterAdapter.putFilterValue(groupId,
                                item.filterId);
                    } else {
                        FilterAdapter.putGlobalFilterValue(groupId,
                                item.filterId);
                    }
                }
            });
        }
    };
    
    public interface RefreshListener {
        void onRefresh();
    }

    public interface FilterSelectListener {
        void onFilterSelected(FilterManager.FilterGroup group, boolean byUser);
        void onFilterPlayStateChanged(boolean editing, long id);
        void onPanelPrepare();
        void onPanelShown();
        void onFaceAdjustModeChanged(boolean inFaceAdjust);
        void onFilterTypeChanged(int groupId);
    }

    /**
     * One callback per downloaded filter id. A successful download loads params only for groups
     * whose current default is that id, so background downloads of other filters just end.
     * Failures are ignored.
     */
    class FilterDownloadCallback implements FilterDownloader.DownloadCallback {
        int filterId;

        FilterDownloadCallback(int filterId) {
            this.filterId = filterId;
        }

        @Override
        public void onDownloadSuccess() {
            // Chosen when the download finishes, so a camera switch during the download changes
            // which map is checked.
            Map<Integer, Integer> defaultMap;
            if (isFrontCamera) {
                defaultMap = sDefaultFilterIds;
            } else {
                defaultMap = sDefaultFilterIdsNoCamera;
            }

            FilterManager.FilterGroup[] groups = filterGroups;
            int count = groups.length;

            for (int i = 0; i < count; ++i) {
                FilterManager.FilterGroup group = groups[i];
                if (defaultMap.get(group.groupId) != null
                        && defaultMap.get(group.groupId)
                        .intValue() == filterId) {
                    (new FilterDataLoader(group, filterId,
                            filterReadyCallback))
                                    .startLoad();
                }
            }
        }

        @Override
        public void onDownloadFailed() {

        }
    }

    /**
     * True only once the view exists and the face-adjust layout is visible.
     */
    public boolean isFaceAdjustShowing() {
        return faceAdjustLayout != null && faceAdjustLayout.getVisibility() == View.VISIBLE;
    }



    public void hideFaceAdjustHint() {
        if (faceAdjustLayout != null && faceAdjustLayout.getVisibility() == View.VISIBLE) {
            faceAdjustLayout.refreshAdapter();
        }
        // Config flag 201 is read with default 1 and set to 0 by enterFaceAdjust. Once it is 0,
        // the guide tip stays hidden.
        if (0 == AppContext.getInstance().getConfigStorage().getInt(201, 1) && faceGuideTips != null) {
            faceGuideTips.setVisibility(View.GONE);
        }
    }


    /**
     * Tells the listener that the panel is about to change, and locks tab clicks for one second
     * while the hide plays.
     */
    private void pauseFilterRefresh() {
        if (filterSelectListener != null) {
            filterSelectListener.onPanelPrepare();
        }
        if (typeAdapter != null) {
            typeAdapter.setClickEnabled(false);
        }
        uiHandler.postDelayed(new Runnable(){
            public void run() {
                if (typeAdapter != null) {
                    typeAdapter.setClickEnabled(true);
                }
            }}, 1000);
    }

    /**
     * The timestamp marks the start of the hide for the 500 ms debounce in hideFilterPanel and
     * isAnimating.
     */
    private void onHideAnimStart() {
        lastTouchTime = SystemClock.uptimeMillis();
        typeAdapter.setClickEnabled(false);
    }

    /**
     * Fires after the slide-out. It reports the panel change and clears any flashed filter name.
     */
    private void onHideAnimEnd() {
        if (filterSelectListener != null) {
            filterSelectListener.onPanelShown();
        }
        if (filterNameView != null) {
            filterNameView.hideText();
        }
    }

    /**
     * Leaves face-adjust mode at once, with no animation and without calling
     * onFaceAdjustModeChanged. It does nothing when the mode is not active.
     */
    public void resetFaceAdjust() {
        if (inFaceAdjustMode) {
            inFaceAdjustMode = false;
            filterRecyclerView.setVisibility(View.VISIBLE);
            typeRecyclerView.setVisibility(View.VISIBLE);
            faceModelBar.setVisibility(View.GONE);
            facePercentView.setVisibility(View.GONE);
            faceAdjustLayout.setVisibility(View.GONE);
            faceAdjustTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by enter and exit, because fadeOutAnim is used both times. When it ends, the mode
     * flag decides what to hide: the two lists after entering, the title after exiting.
     */
    private Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (inFaceAdjustMode) {
                if (typeRecyclerView != null) {
                    typeRecyclerView.setVisibility(View.GONE);
                }
                if (filterRecyclerView != null) {
                    filterRecyclerView.setVisibility(View.GONE);
                }
            } else {
                if (faceAdjustTitle != null) {
                    faceAdjustTitle.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    };

    /**
     * Works like the panel hide listener, and then restores the normal lists and hides every
     * face-adjust view. The getActivity check skips the view work once the fragment is detached.
     */
    private Animation.AnimationListener faceAdjustEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            onHideAnimStart();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            onHideAnimEnd();
            if (getActivity() != null) {
                filterRecyclerView.setVisibility(View.VISIBLE);
                typeRecyclerView.setVisibility(View.VISIBLE);
                faceModelBar.setVisibility(View.GONE);
                facePercentView.setVisibility(View.GONE);
                faceAdjustLayout.setVisibility(View.GONE);
                faceAdjustTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };




    /**
     * Installed on hideAnimFace by exitFaceAdjust. When the slide-out starts, the filter list
     * fades back in. When it ends, the type bar is shown and the face views are hidden, unless the
     * fragment has been detached.
     */
    private Animation.AnimationListener faceAdjustHideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (getActivity() != null) {
                Animation filterShowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
                filterRecyclerView.setVisibility(View.VISIBLE);
                filterShowAnim.setDuration(300);
                filterRecyclerView.startAnimation(filterShowAnim);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (getActivity() != null) {
                typeRecyclerView.setVisibility(View.VISIBLE);
                faceModelBar.setVisibility(View.GONE);
                facePercentView.setVisibility(View.GONE);
                faceAdjustLayout.setVisibility(View.GONE);
                faceAdjustTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Read only in onCreateView, so it has to be set before the view is created.
     */
    public void setAllowEmptyClick(boolean allow) {
        allowEmptyClick = allow;
    }

    public void switchFaceAdjust(boolean enter, long shapeId) {
        if (enter) {
            enterFaceAdjust(shapeId);
        } else {
            exitFaceAdjust();
        }
    }

    /**
     * Called from onCreateView once rootView exists. It finds the face-adjust views, hooks up
     * their change listener, and prepares the 200 ms slide and fade animations.
     */
    private void initFaceAdjustViews() {
        faceAdjustLayout = (FaceAdjustFilterLinearLayout)rootView.findViewById(R.id.sub_face_adjust_layout_container);
        faceModelBar = (DecorateFaceBar)rootView.findViewById(R.id.lv_face_model_adjustor_bar);
        facePercentView = (TextView)rootView.findViewById(R.id.tv_face_model_adjustor_percent);
        faceAdjustTitle = (TextView) rootView.findViewById(R.id.tv_face_adjust_title);
        faceAdjustLayout.setOnFaceAdjustChangeListerner(faceAdjustChangeListener);
        showAnimFace = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_choosed_show);
        showAnimFace.setDuration(200);
        hideAnimFace = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_choosed_hide);
        hideAnimFace.setDuration(200);

        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        fadeInAnim.setDuration(200);
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        fadeOutAnim.setDuration(200);
        fadeOutAnim.setAnimationListener(fadeOutListener);
    }

    /**
     * Reports the entry with the shape id, sets config flag 201 to 0 so the guide tip no longer
     * shows, binds the slider to the shape, and fades the lists out. fadeOutListener hides the
     * lists when the fade ends, because the mode flag is already true.
     */
    private void enterFaceAdjust(long shapeId) {
        HashMap values = new HashMap(1);
        values.put("shape", shapeId + "");
        StatisticsManager.peekInstance().reportTo("enter_special_effect_shape_detail", (Map)values, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
        AppContext.getInstance().getConfigStorage().setInt(201, 0);
        if (faceGuideTips != null) {
            faceGuideTips.setVisibility(View.GONE);
        }
        inFaceAdjustMode = true;
        faceAdjustLayout.bindFace(shapeId, faceModelBar, facePercentView);

        faceModelBar.setVisibility(View.VISIBLE);
        facePercentView.setVisibility(View.VISIBLE);
        faceAdjustLayout.startAnimation(showAnimFace);
        faceAdjustLayout.setVisibility(View.VISIBLE);
        faceAdjustTitle.setVisibility(View.VISIBLE);
        faceAdjustTitle.startAnimation(fadeInAnim);
        // Both lists run the same fadeOutAnim instance, so its listener fires for the shared
        // animation.
        typeRecyclerView.startAnimation(fadeOutAnim);
        filterRecyclerView.startAnimation(fadeOutAnim);

        faceAdjustLayout.refreshAdapter();

        if (filterSelectListener != null) {
            filterSelectListener.onFaceAdjustModeChanged(true);
        }
    }

    /**
     * The mode flag is cleared first, so fadeOutListener hides the title rather than the lists
     * when the title's fade ends. The edit tip then follows whether the current face item was
     * modified.
     */
    private void exitFaceAdjust() {
        inFaceAdjustMode = false;
        hideAnimFace.setAnimationListener(faceAdjustHideListener);
        faceAdjustLayout.startAnimation(hideAnimFace);
        typeRecyclerView.setVisibility(View.VISIBLE);
        faceAdjustTitle.startAnimation(fadeOutAnim);
        typeRecyclerView.startAnimation(fadeInAnim);
        if (faceAdjustLayout.getCurItemData() != null) {
            filterAdapter.setShowEditTip(!faceAdjustLayout.getCurItemData().isModified());
            filterAdapter.notifyDataSetChanged();
        }
        if (filterSelectListener != null) {
            filterSelectListener.onFaceAdjustModeChanged(false);
        }
    }
    /**
     * Maps item types 1 to 7 onto the matching callback methods. Other types, or a missing
     * callback, are ignored. A back click leaves the mode with animation.
     */
    private FaceAdjustFilterLinearLayout.FaceAdjustChangeListener faceAdjustChangeListener = new FaceAdjustFilterLinearLayout.FaceAdjustChangeListener() {
        @Override
        public void onLevelChanged(long itemId, int itemType, int faceAdjustLevel) {
            if (faceAdjustCallback != null) {
                switch (itemType) {
                    case 1:
                        faceAdjustCallback.onSkinSmoothChanged(faceAdjustLevel);
                        break;
                    case 2:
                        faceAdjustCallback.onWhitenChanged(faceAdjustLevel);
                        break;
                    case 3:
                        faceAdjustCallback.onFaceSlimChanged(faceAdjustLevel);
                        break;
                    case 4:
                        faceAdjustCallback.onJawChanged(faceAdjustLevel);
                        break;
                    case 5:
                        faceAdjustCallback.onEyeChanged(faceAdjustLevel);
                        break;
                    case 6:
                        faceAdjustCallback.onNoseChanged(faceAdjustLevel);
                        break;
                    case 7:
                        faceAdjustCallback.onMouthChanged(faceAdjustLevel);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onReset(long itemId) {
            if (faceAdjustCallback != null) {
                faceAdjustCallback.onFaceAdjustReset();
            }
        }

        @Override
        public void onBackClicked() {
            exitFaceAdjust();
        }
    };

    /**
     * While in face-adjust mode, it saves the face data before leaving and returns true to consume
     * the back press. Otherwise it returns false.
     */
    public boolean handleBackPress() {
        if (faceAdjustLayout != null && inFaceAdjustMode) {
            faceAdjustLayout.saveFaceData();
            exitFaceAdjust();
            return true;
        } else {
            return false;
        }
    }

    /**
     * An active sticker hides the guide tip. Otherwise the tip is recomputed only while the first
     * tab is selected, and an open face-adjust list is refreshed.
     */
    public void refreshFaceTip() {
        if (filterAdapter != null && filterAdapter.hasActiveSticker && faceGuideTips != null) {
            faceGuideTips.setVisibility(View.GONE);
        } else {
            if (filterGroups != null && filterAdapter != null && selectedTypeIndex == 0 && faceGuideTips != null) {
                // The back-results branch also runs for the front camera when that group has no
                // default entry.
                if (isFrontCamera && sDefaultFilterIds.get(filterGroups[selectedTypeIndex].groupId) != null) {
                    showFaceTip(filterGroups[selectedTypeIndex].groupId,-1,sDefaultFilterIds.get(filterGroups[selectedTypeIndex].groupId));
                } else if (backFilterResults != null && backFilterResults.length > selectedTypeIndex
                        && backFilterResults[selectedTypeIndex] != null) {
                    showFaceTip(filterGroups[selectedTypeIndex].groupId,-1,backFilterResults[selectedTypeIndex].filterId);
                }
            }
            if (inFaceAdjustMode) {
                faceAdjustLayout.refreshAdapter();
            }
        }
    }

    /**
     * Positions and pops in the face guide tip under a group-3 filter, and only for the front
     * camera. Other groups hide the tip. A resolved position of 0 or less hides it. Config flag
     * 201 must still be 1 for it to show.
     */
    private void showFaceTip(int groupId, int position,int filterId) {
        if (isFrontCamera) {
            if (groupId != 3 && faceGuideTips != null) {
                faceGuideTips.setVisibility(View.GONE);
            } else if (filterAdapter != null && !filterAdapter.hasActiveSticker) {
                int finalPosition;
                if (position < 0) {
                    // With no position given, the index is looked up from the filter id.
                    // findFilterIndex returns 0 for a missing id, which hides the tip just like
                    // position 0.
                    finalPosition = findFilterIndex(filterId);
                } else {
                    finalPosition = position;
                }
                if (finalPosition <= 0) {
                    faceGuideTips.setVisibility(View.GONE);
                } else {
                    if (1 == AppContext.getInstance().getConfigStorage().getInt(201, 1)) {
                        // The screen width is divided as an integer before the float conversion.
                        // Example: 1080 px gives 180. Position 2 then gives 360 + 90 - 78 dp.
                        // Positions 5 and above use a left-pointing background, move right by half
                        // an item minus 15 dp, and use a 98 dp margin instead.
                        float itemWidth = (CommonUtils.getScreenWidth() / 6);
                        float marginLeft;
                        if (finalPosition < 5) {
                            marginLeft = finalPosition* itemWidth + itemWidth/2 - CommonUtils.dpToPx(78);
                            faceGuideTips.setTranslationX(0);

                            faceGuideTips.setBackgroundResource(R.drawable.camera_record_tip_white_bg);
                        } else {
                            marginLeft = finalPosition* itemWidth - CommonUtils.dpToPx(98);
                            faceGuideTips.setTranslationX(itemWidth/2 - CommonUtils.dpToPx(15));
                            faceGuideTips.setBackgroundResource(R.drawable.bg_tips_left_biger_expand);
                        }

                        RelativeLayout.LayoutParams tipsLp = (RelativeLayout.LayoutParams) faceGuideTips.getLayoutParams();
                        tipsLp.leftMargin = (int) marginLeft;
                        if (!isFrontCamera) {
                            tipsLp.bottomMargin = - CommonUtils.dpToPx(70);
                        }

                        faceGuideTips.setLayoutParams(tipsLp);
                        // Laid out while invisible. After 50 ms the pop-in runs only if the tip is
                        // still INVISIBLE, so a later hide in the meantime cancels it.
                        faceGuideTips.setVisibility(View.INVISIBLE);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ScaleAnimation animation;
                                    // The scale grows from the tip's bottom edge, pivoting at 70%
                                    // of its width when it is shifted right and at the centre
                                    // otherwise.
                                    if (faceGuideTips.getTranslationX() > 0) {
                                        animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.7f,
                                                Animation.RELATIVE_TO_SELF, 1);
                                    } else {
                                        animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                                                        Animation.RELATIVE_TO_SELF, 1);
                                    }

                                    if (faceGuideTips.getVisibility() == View.INVISIBLE) {
                                        faceGuideTips.setVisibility(View.VISIBLE);
                                        animation.setDuration(300);
                                        faceGuideTips.startAnimation(animation);
                                    }
                                }
                            }
                        }, 50);
                    } else if (faceGuideTips != null) {
                        faceGuideTips.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    /**
     * Searches the first group's items, not a group chosen by id. It returns the matching index,
     * -1 when that list is null, and 0 when the id is not found.
     */
    private int findFilterIndex(int filterId) {
        FilterManager.FilterItem[] filterItemList = filterItemsPerGroup.get(0);
        if (filterItemList != null) {
            for (int i = 0; i < filterItemList.length; i++) {
                if (filterItemList[i].filterId == filterId) {
                    return i;
                }
            }
        } else {
            return -1;
        }
        return 0;
    }

    public void setFaceAdjustCallback(FaceAdjustCallback faceAdjustCallback) {
        this.faceAdjustCallback = faceAdjustCallback;
    }

    public interface FaceAdjustCallback {
        void onFaceAdjustReset();
        void onWhitenChanged(int level);
        void onSkinSmoothChanged(int level);
        void onFaceSlimChanged(int level);
        void onJawChanged(int level);
        void onEyeChanged(int level);
        void onNoseChanged(int level);
        void onMouthChanged(int level);
    }

    /**
     * Face-adjust and bottom modes both use a fixed 230 dp. Otherwise the height is the content
     * height dimension plus 40 dp for the tab bar area.
     */
    public int getPanelHeight() {
        if (inFaceAdjustMode) {
            return CommonUtils.dpToPx(230);
        } else if (bottomMode) {
            return CommonUtils.dpToPx(230);
        }
        int heightTag = CommonUtils.dpToPx(40);
        return  heightTag + (int)(AppContext.getInstance().getContext().getResources()
                .getDimension(R.dimen.choose_filter_content_height));
    }
}
