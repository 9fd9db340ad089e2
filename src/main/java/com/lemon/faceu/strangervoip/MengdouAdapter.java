/*
 * Shows a list of MengdouItem entries in a RecyclerView, with one row per item showing its value
 * text and its money text. setItems loads the data, onBindViewHolder fills the rows from it, and a
 * click on a row passes that row's position to the listener set by setItemListener.
 */
package com.lemon.faceu.strangervoip;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemon.faceu.common.order.MengdouResponse;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class MengdouAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    LayoutInflater inflater;
    MengdouItemListener itemListener;
    List<MengdouResponse.MengdouItem> items = new ArrayList<>();

    public interface MengdouItemListener {
        void onItemClick(int position);
    }

    public MengdouAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setItemListener(MengdouItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_mengdou_item, parent, false);
        return new MengdouViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // getItemAt returns null for an index outside the list, and a null item leaves the holder
        // unbound, so an out-of-range position is skipped rather than thrown.
        MengdouResponse.MengdouItem mengdouItem = getItemAt(position);
        if (mengdouItem != null) {
            MengdouViewHolder viewHolder = (MengdouViewHolder) holder;
            viewHolder.setValueText(mengdouItem.getValueText());
            viewHolder.setMoneyText(mengdouItem.getMoneyText());

            // The listener captures the position at bind time, so a click reports the position the
            // row had when it was last bound, not its current adapter position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    // A listener is optional: with none set, clicks are ignored.
                    if (itemListener != null) {
                        itemListener.onItemClick(position);
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for any index below 0 or at or past getItemCount, so callers must check the
     * result for null.
     */
    public MengdouResponse.MengdouItem getItemAt(int index) {
        if (index >= 0 && index < getItemCount()) {
            return items.get(index);
        }
        return null;
    }

    /**
     * Copies the given elements into the adapter's own list, replacing the old contents, so later
     * changes to the caller's list are not seen here; notifyDataSetChanged then redraws every row.
     */
    public void setItems(List<MengdouResponse.MengdouItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    class MengdouViewHolder extends RecyclerView.ViewHolder {

        TextView valueText;
        TextView moneyText;

        public MengdouViewHolder(View itemView) {
            super(itemView);
            valueText = (TextView) itemView.findViewById(R.id.txt_mengdou_value);
            moneyText = (TextView) itemView.findViewById(R.id.txt_mengdou_money_value);
        }

        public void setValueText(String valueText) {
            this.valueText.setText(valueText);
        }

        public void setMoneyText(String moneyText) {
            this.moneyText.setText(moneyText);
        }
    }
}
