/*
 * Adapter for a horizontal row of music category names. setTypes() replaces the list and redraws
 * all rows. setSelectedIndex() redraws only the old and new selected rows. Each bind colours the
 * row by comparing its position with selectedIndex. It also hooks up a tap that passes the
 * position back through OnTypeClickListener.
 */
package com.lemon.faceu.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of music categories above the song pages: one name a category, the selected one in
 * the app colour; a tap tells the listener which category to show.
 */
public class AudioTypeAdapter extends RecyclerView.Adapter<AudioTypeAdapter.TypeHolder> {

    public interface OnTypeClickListener {
        void onTypeClick(int position);
    }

    /** The width of one category, in pixels. */
    public static final int itemWidth = CommonUtils.dpToPx(72.0F);

    final Context context;
    final OnTypeClickListener listener;
    final List<AudioType> types = new ArrayList<>();
    /**
     * -1 means no category is selected. setTypes() leaves this index as it is, so it keeps
     * pointing at the same position in the new list.
     */
    int selectedIndex = -1;

    public AudioTypeAdapter(Context context, OnTypeClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the given items into this adapter's own list; null empties it.
     */
    public void setTypes(List<AudioType> types) {
        this.types.clear();
        if (types != null) {
            this.types.addAll(types);
        }
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        // Bounds checks skip redraws for -1 or an index past the list. Moving from 2 to 5 in a
        // list of 4 redraws row 2 only.
        if (old >= 0 && old < types.size()) {
            notifyItemChanged(old);
        }
        if (index >= 0 && index < types.size()) {
            notifyItemChanged(index);
        }
    }

    @Override
    public TypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_type_item, parent, false);
        // Every row gets the same fixed width, whatever the length of its name.
        view.getLayoutParams().width = itemWidth;
        return new TypeHolder(view);
    }

    @Override
    public void onBindViewHolder(TypeHolder holder, final int position) {
        holder.nameView.setText(types.get(position).getName());
        holder.nameView.setSelected(position == selectedIndex);
        // The selected row is drawn in app_color and the others in app_text_hint; both setSelected
        // and the colour follow the same test.
        holder.nameView.setTextColor(context.getResources().getColor(
                position == selectedIndex ? R.color.app_color : R.color.app_text_hint));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Sends the position the row had when it was bound, not the category object
                    // itself.
                    listener.onTypeClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * Holds the name view, so it is looked up once per row rather than once per bind.
     */
    static class TypeHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        TypeHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_audio_type_name);
        }
    }
}
