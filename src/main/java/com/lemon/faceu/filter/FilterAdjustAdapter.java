/*
 * Feeds a RecyclerView with face-adjust items, each an icon and a name, and tracks which item is
 * selected. On Mali-T4 GPUs the adapter uses a shorter list of types, and AdjustItemData maps each
 * visible position to the shared icon and name tables through the type id. A click stores the new
 * position, tells the listener the item's type id, rebinds every row so the old and new items swap
 * their icon and text colour, and publishes HideSettingContentEvent. The other public getters read
 * the selection back through the same lookups.
 */
package com.lemon.faceu.filter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.device.DevicePerformance;
import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

public class FilterAdjustAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * Index into the visible list, not a type id; 0 selects the first item.
     */
    private int selectedPosition = 0;
    /**
     * Pixel width given by the caller and applied to every item's content layout.
     */
    private int itemWidth;
    int textColorNormal;
    int textColorSelected;

    private AdjustItemData dataHelper;

    OnItemSelectedListener listener;



    public FilterAdjustAdapter(Context context, int itemWidth, FilterAdapter.FilterAdapterListener listener) {
        mContext = context;
        // A Mali-T4 GPU switches AdjustItemData to the compact list of four types instead of
        // seven.
        boolean compactList = DevicePerformance.isMaliT4Gpu();
        dataHelper = new AdjustItemData(mContext, compactList);
        this.itemWidth = itemWidth;
        textColorNormal = android.support.v4.content.ContextCompat.getColor(mContext, R.color.filter_text_color);
        textColorSelected = android.support.v4.content.ContextCompat.getColor(mContext, R.color.app_color);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = View.inflate(mContext, R.layout.filter_face_adjust_item, null);
        AdjustViewHolder holder = new AdjustViewHolder(convertView);

        // The width is fixed and the height follows the content.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        holder.contentLayout.setLayoutParams(param);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hold, final int position) {
        final AdjustViewHolder holder = (AdjustViewHolder) hold;
        // The selected row gets the pressed icon and accent colour; every other row gets the
        // normal ones, so a full rebind is what clears the old selection.
        if (position == selectedPosition) {
            holder.iconView.setBackgroundResource(dataHelper.getPressedIcon(position));
            holder.nameView.setTextColor(textColorSelected);
        } else {
            holder.iconView.setBackgroundResource(dataHelper.getNormalIcon(position));
            holder.nameView.setTextColor(textColorNormal);
        }
        holder.nameView.setText(dataHelper.getName(position));
        // A new listener is made on each bind, so it captures the position this holder is showing
        // now.
        holder.iconView.setOnClickListener(new ItemClickListener(holder, position, dataHelper.getTypeId(position)));
    }

    @Override
    public int getItemCount() {
        return dataHelper.getItemCount();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int typeId);
    }

    class AdjustViewHolder extends RecyclerView.ViewHolder {

        public AdjustViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.iv_face_adjust_item_view);
            this.nameView = (TextView) view.findViewById(R.id.tv_face_adjust_item_name);
            this.contentLayout = (RelativeLayout) view.findViewById(R.id.rl_face_adjust_item_content);
        }

        ImageView iconView;
        TextView nameView;

        RelativeLayout contentLayout;
    }

    @NBSInstrumented
    class ItemClickListener implements View.OnClickListener {

        AdjustViewHolder viewHolder;
        int position;
        int typeId;

        ItemClickListener(AdjustViewHolder viewHolder, int position, int typeId) {
            this.position = position;
            this.viewHolder = viewHolder;
            this.typeId = typeId;
        }

        @Override
        public void onClick(View v) {
            // The NBS enter and exit calls bracket the handler so the tracing agent can time the
            // click.
            NBSEventTraceEngine.onClickEventEnter(v, this);
            selectedPosition = position;
            if (listener != null) {
                listener.onItemSelected(dataHelper.getTypeId(position));
            }
            // Rebinds all rows, since both the old and new selected rows must change their icon
            // and colour.
            notifyDataSetChanged();
            EventPool.getInstance().publish(new HideSettingContentEvent());
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedResId() {
        return dataHelper.getTypeId(selectedPosition);
    }

    /**
     * Only changes the index; rows show the reset after their next bind.
     */
    public void resetSelection() {
        selectedPosition = 0;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getSelectedName() {
        return dataHelper.getName(selectedPosition);
    }

    public static int getCompactCount() {
        return AdjustItemData.getCompactCount();
    }

    /**
     * Holds the fixed item tables; normalIcons, pressedIcons and names share one order, and
     * typeIds gives the type for each slot in that order.
     */
    static class AdjustItemData {

        public AdjustItemData(Context context, boolean useCompactList) {
            mContext = context;
            this.useCompactList = useCompactList;
        }

        public String getName(int position) {
            if (useCompactList) {
                // In compact mode the position first goes through its type id to the index in the
                // full tables.
                position = toCompactIndex(position);
            }
            if (position >= names.length || position < 0) {
                return null;
            }
            return mContext.getString(names[position]);
        }

        public int getNormalIcon(int position) {
            if (useCompactList) {
                position = toCompactIndex(position);
            }
            if (position >= normalIcons.length || position < 0) {
                return -1;
            }
            return normalIcons[position];
        }

        public int getPressedIcon(int position) {
            if (useCompactList) {
                position = toCompactIndex(position);
            }
            if (position >= pressedIcons.length || position < 0) {
                return -1;
            }
            return pressedIcons[position];
        }

        public int getTypeId(int position) {
            // Compact mode reads type ids straight from compactTypeIds; any position outside the
            // array gives -1.
            if (useCompactList) {
                if (position >= compactTypeIds.length || position < 0) {
                    return -1;
                }
                return compactTypeIds[position];
            }
            if (position >= typeIds.length || position < 0) {
                return -1;
            }
            return typeIds[position];
        }

        public int getItemCount() {
            return useCompactList ? compactTypeIds.length : typeIds.length;
        }

        /**
         * Finds the full-table index for a compact position by its type id. Example: position 3
         * gives type 4, which sits at index 3 of typeIds; position 5 gives -1 from getTypeId,
         * matches nothing and returns -1, so getName returns null.
         */
        private int toCompactIndex(int position) {
            if (useCompactList) {
                int typeId = getTypeId(position);
                for (int i=0; i<typeIds.length; ++i) {
                    if (typeIds[i] == typeId) {
                        return i;
                    }
                }
                return -1;
            }
            return position;
        }

        /**
         * Always 4, the length of compactTypeIds, and needs no instance.
         */
        public static int getCompactCount() {
            return compactTypeIds.length;
        }

        private Context mContext;
        private boolean useCompactList;

        private static final int[] normalIcons = new int[] {
                R.drawable.edit_ic_face_n,
                R.drawable.edit_ic_cutface_n,
                R.drawable.edit_ic_eye_n,
                R.drawable.edit_ic_nose_n,
                R.drawable.edit_ic_jaw_n,
                R.drawable.edit_ic_forehead_n,
                R.drawable.edit_ic_canthus_n
        };

        private static final int[] pressedIcons = new int[] {
                R.drawable.edit_ic_face_p,
                R.drawable.edit_ic_cutface_p,
                R.drawable.edit_ic_eye_p,
                R.drawable.edit_ic_nose_p,
                R.drawable.edit_ic_jaw_p,
                R.drawable.edit_ic_forehead_p,
                R.drawable.edit_ic_canthus_p
        };

        private static final int[] names = new int[] {
                R.string.str_face,
                R.string.str_cutface,
                R.string.str_eye,
                R.string.str_nose,
                R.string.str_jaw,
                R.string.str_forehead,
                R.string.str_canthus
        };

        private static final int[] typeIds = {
                2,
                7,
                1,
                4,
                3,
                5,
                6
        };

        /**
         * Each id here must also appear in typeIds, or toCompactIndex returns -1 and that row has
         * no name or icon.
         */
        private static final int[] compactTypeIds = {
                2,
                7,
                1,
                4
        };
    }
}
