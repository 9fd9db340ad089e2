/*
 * Steps forward and backward through the filters of one group, wrapping at both ends, and hands
 * the chosen filter to a listener once its parameters are loaded. The group's filter ids are
 * copied into a list in array order, so a list index is also the index into the filter array.
 * Whether the selection is remembered is fixed by the flag FilterManager reports at construction.
 * When it is on, the selected id lives in a static field shared by all switchers, and each getter
 * re-reads that field and recomputes the position before answering.
 */
package com.lemon.faceu.filter;

import com.lemon.faceu.plugin.camera.misc.FilterParams;

import java.util.ArrayList;
import java.util.List;

public class FilterSwitcher {
    /**
     * Written by setCurrentId and read by the getters only when rememberSelection is on, so every
     * switcher in that mode reports the same id.
     */
    private static int lastSelectedId;
    private int currentId;
    /**
     * Index of currentId in itemIds, or -1 when the id is not in the group or the group has no
     * items.
     */
    private int currentPosition = 0;
    private List<Integer> itemIds;
    private FilterManager.FilterItem[] items;
    private FilterChangeListener listener;
    private FilterManager.FilterGroup group;
    private boolean rememberSelection;

    interface FilterChangeListener {
        void onFilterApplied(int position, int groupId, FilterParams filterParams, FilterManager.FilterItem filterItem, boolean fromSwitcher);
    }

    FilterSwitcher(FilterManager.FilterGroup group) {
        this.group = group;
        // Read once here and never changed afterwards for this switcher.
        this.rememberSelection = FilterManager.getFilterEnabled();
        initData();
    }

    private void initData() {
        if (this.group != null) {
            this.items = this.group.filters;
            buildItemIds();
        } else {
            this.items = null;
        }
        if (this.rememberSelection) {
            this.currentId = lastSelectedId;
            this.currentPosition = indexOfId(this.currentId);
        }
    }

    void setCurrentId(int newId) {
        if (this.rememberSelection) {
            lastSelectedId = newId;
        }
        this.currentId = newId;
        this.currentPosition = indexOfId(this.currentId);
    }

    private void buildItemIds() {
        // A null or empty filter array leaves itemIds null, which the other methods treat as a
        // group with no items.
        if (this.items == null || this.items.length <= 0) {
            this.itemIds = null;
            return;
        }
        this.itemIds = new ArrayList<>();
        for (int i = 0; i < this.items.length; i++) {
            this.itemIds.add(Integer.valueOf(this.items[i].filterId));
        }
    }

    void selectPrevious() {
        final int i;
        int nextPos = getCurrentPosition();
        // A missing id (-1) counts as position 0: with 4 items, selectPrevious then picks index 3
        // and selectNext picks index 1.
        if (nextPos < 0) {
            nextPos = 0;
        }
        if (this.itemIds != null && this.itemIds.size() > 0) {
            if (nextPos <= 0) {
                i = this.itemIds.size() - 1;
            } else {
                i = nextPos - 1;
            }
            // The switcher's own id and position are not changed here; the new position only
            // reaches the listener.
            applyFilterAt(i);
        }
    }

    void selectNext() {
        final int i;
        int nextPos = getCurrentPosition();
        if (nextPos < 0) {
            nextPos = 0;
        }
        if (this.itemIds != null && this.itemIds.size() > 0) {
            i = nextPos + 1;
            // The modulo wraps the last index back to the first: with 4 items at position 3, (3 +
            // 1) % 4 = 0.
            applyFilterAt(i % this.itemIds.size());
        }
    }

    int getCurrentPosition() {
        if (this.rememberSelection) {
            this.currentId = lastSelectedId;
            this.currentPosition = indexOfId(this.currentId);
        }
        return this.currentPosition;
    }

    int getCurrentId() {
        if (this.rememberSelection) {
            this.currentId = lastSelectedId;
        }
        return this.currentId;
    }

    int indexOfId(int id) {
        return (this.itemIds == null || this.itemIds.size() <= 0) ? -1 : this.itemIds.indexOf(Integer.valueOf(id));
    }

    int getItemCount() {
        return this.itemIds != null ? this.itemIds.size() : 0;
    }

    private void applyFilterAt(final int position) {
        if (this.group != null && this.items != null) {
            final FilterManager.FilterItem item = this.items[position];
            if (item != null) {
                // The listener field is read only when the loader calls back, with fromSwitcher
                // true and the position captured at call time.
                new FilterDataLoader(this.group, item.filterId, new FilterDataLoader.FilterReadyCallback() {
                    @Override
                    public void onFilterReady(int groupId, int filterId, FilterParams params) {
                        if (FilterSwitcher.this.listener != null) {
                            FilterSwitcher.this.listener.onFilterApplied(position, groupId, params, item, true);
                        }
                    }
                }).startLoad();
            }
        }
    }

    void setFilterChangeListener(FilterChangeListener listener) {
        this.listener = listener;
    }
}
