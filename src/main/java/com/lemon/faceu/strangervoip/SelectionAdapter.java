/*
 * Wraps another RecyclerView adapter, handing view creation, binding, view types and counts to it,
 * and adds one selected position shown through the item views' selected state. The observer set up
 * in the constructor relays the inner adapter's change notices, so the RecyclerView bound to the
 * wrapper sees them.
 */
package com.lemon.faceu.strangervoip;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Shows the rows of another adapter and marks one of them selected (its item view's selected
 * state), so a grid of goods keeps the user's choice.
 */
public class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * -1 means no row is selected. The value is a position only, so inserts, removes and moves
     * relayed below leave it unchanged.
     */
    int selectedPosition = -1;

    public SelectionAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
        // The RecyclerView observes only the wrapper; without this relay it would miss the inner
        // adapter's changes and keep showing old rows.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Rebinds only the old and new rows, each only if it lies within 0 to getItemCount()-1. Going
     * from 2 to 5 redraws rows 2 and 5, and passing -1 clears the selection and redraws only the
     * old row.
     */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0 && old < getItemCount()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
        // Set on every bind, true or false, after the inner bind, so a recycled view never keeps
        // the previous row's selection.
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }
}
