/*
 * Shows payment history records in a RecyclerView backed by a SortedList, keeping rows in the
 * order their serials were first seen. setItems first gives each new serial a rank in
 * serialIndexMap and then adds the items, and the SortedList compares rows by those ranks and
 * reports inserts and changes to the adapter through its callback. Each row shows the order
 * serial, pay time, count, pay method, amount and a state area chosen by the item's result code. A
 * row click and a replenish-button click go to the PayHistoryItemListener, and updateItemResult
 * lets the caller change a row's result so that its state area is redrawn.
 */
package com.lemon.faceu.strangervoip;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lemon.faceu.common.pay.PayHistoryResponse;
import com.lemon.faceuoversea.R;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PayHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    LayoutInflater inflater;
    PayHistoryItemListener itemActionListener;

    /**
     * Maps each serial to the order in which it was first added, and this is the only sort key for
     * sortedItems.
     */
    Map<String, Integer> serialIndexMap = new HashMap<>();

    public PayHistoryAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public interface PayHistoryItemListener {
        void onItemClick(int position);

        void onReplenishClick(int position, PayHistoryResponse.PayHistoryItem item);
    }

    public void setItemActionListener(PayHistoryItemListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_pay_history_item, parent, false);
        return new PayHistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PayHistoryResponse.PayHistoryItem mengdouItem = getItemAt(position);
        if (mengdouItem != null) {
            PayHistoryViewHolder viewHolder = (PayHistoryViewHolder) holder;
            viewHolder.setOrderText(mengdouItem.getSerial());
            viewHolder.setPayTime(mengdouItem.getTimeStamp());
            // The count and the amount get a fixed unit suffix, and the pay-method label is chosen
            // by isWechatPay first, then isAlipayPay, with a third label for anything else.
            viewHolder.setMengdouCount(mengdouItem.getMengdouCount() + "个");
            viewHolder.setPayType(mengdouItem.isWechatPay() ? "微信支付" :
                    mengdouItem.isAlipayPay() ? "支付宝" : "其他");
            viewHolder.setPayValue(mengdouItem.getValue() + "元");
            viewHolder.updateButtonState(mengdouItem.getResult());
            // The holder keeps this position for its replenish button, whose listener is created
            // once per holder and must find the row it is currently showing.
            viewHolder.setBoundPosition(position);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    if (itemActionListener != null) {
                        itemActionListener.onItemClick(position);
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return sortedItems.size();
    }

    public PayHistoryResponse.PayHistoryItem getItemAt(int index) {
        if (index >= 0 && index < getItemCount()) {
            return sortedItems.get(index);
        }
        return null;
    }

    /**
     * SortedListAdapterCallback forwards every insert, remove, move and change in this list to
     * this adapter as item notifications, so the list and the rows stay in step without calls to
     * notifyDataSetChanged.
     */
    SortedList<PayHistoryResponse.PayHistoryItem> sortedItems
            = new SortedList<PayHistoryResponse.PayHistoryItem>(PayHistoryResponse.PayHistoryItem.class,
            new SortedListAdapterCallback<PayHistoryResponse.PayHistoryItem>(this) {

                @Override
                public int compare(PayHistoryResponse.PayHistoryItem o1, PayHistoryResponse.PayHistoryItem o2) {
                    return compareBySerial(o1, o2);
                }

                @Override
                public boolean areContentsTheSame(PayHistoryResponse.PayHistoryItem oldItem, PayHistoryResponse.PayHistoryItem newItem) {
                    return isSameContent(oldItem, newItem);
                }

                @Override
                public boolean areItemsTheSame(PayHistoryResponse.PayHistoryItem item1, PayHistoryResponse.PayHistoryItem item2) {
                    return isSameItem(item1, item2);
                }
            });

    /**
     * Sorts by rank of first appearance: if serial "A" was indexed 0 and "B" 1, then A minus B
     * gives -1 and A sorts first. Both serials must already be in serialIndexMap, which is why
     * setItems indexes a batch before adding it.
     */
    int compareBySerial(PayHistoryResponse.PayHistoryItem o1, PayHistoryResponse.PayHistoryItem o2) {
        return serialIndexMap.get(o1.getSerial()) - serialIndexMap.get(o2.getSerial());
    }

    /**
     * Two records are the same row when their ids match, with a null id treated as empty, so two
     * records without ids count as the same row.
     */
    boolean isSameItem(PayHistoryResponse.PayHistoryItem o1, PayHistoryResponse.PayHistoryItem o2) {
        return StringUtils.nullToEmpty(o1.id).equals(StringUtils.nullToEmpty(o2.id));
    }

    /**
     * Compares every field that a row shows, except the pay-method flags; when this returns false
     * for the same row, the SortedList reports a change and the row is rebound.
     */
    boolean isSameContent(PayHistoryResponse.PayHistoryItem o1, PayHistoryResponse.PayHistoryItem o2) {
        return StringUtils.nullToEmpty(o1.getOrderId()).equals(StringUtils.nullToEmpty(o2.getOrderId()))
                && o1.getResult() == o2.getResult()
                && StringUtils.nullToEmpty(o1.getSerial()).equals(StringUtils.nullToEmpty(o2.getSerial()))
                && o1.getTimeStamp() == o2.getTimeStamp()
                && o1.getMengdouCount() == o2.getMengdouCount()
                && o1.getValue() == o2.getValue();
    }

    /**
     * Appends rather than replaces: each call adds to what is already listed, so successive pages
     * build up one list. A null or empty list changes nothing. The batch makes the SortedList
     * merge its adapter notifications into as few calls as it can until endBatchedUpdates.
     */
    public void setItems(List<PayHistoryResponse.PayHistoryItem> items) {
        sortedItems.beginBatchedUpdates();

        if (!StringUtils.isEmptyList(items)) {
            // Passing false keeps the ranks of earlier pages, so a new page sorts after the rows
            // already shown.
            updateSerialIndex(items, false);
            sortedItems.addAll(items);
        }

        sortedItems.endBatchedUpdates();
    }

    /**
     * Each serial gets the map's current size, so indices keep counting across calls. A first
     * batch of 3 gets 0, 1, 2 and the next batch starts at 3. A serial already present keeps its
     * index, and the map does not grow.
     */
    void updateSerialIndex(List<PayHistoryResponse.PayHistoryItem> items, boolean clear) {
        if (clear) {
            serialIndexMap.clear();
        }
        for (PayHistoryResponse.PayHistoryItem mengdouItem : items) {
            if (!serialIndexMap.containsKey(mengdouItem.getSerial())) {
                serialIndexMap.put(mengdouItem.getSerial(), serialIndexMap.size());
            }
        }
    }

    /**
     * Changes the record in place and then hands it back through updateItemAt so that the
     * SortedList re-checks it and the row is redrawn with the new state. The serial is not
     * changed, so the record keeps its rank. An index out of range is ignored.
     */
    public void updateItemResult(int index, int result) {
        PayHistoryResponse.PayHistoryItem mengdouItem = getItemAt(index);
        if (mengdouItem != null) {
            mengdouItem.setResult(result);
            sortedItems.updateItemAt(index, mengdouItem);
        }
    }

    class PayHistoryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set on every bind. The replenish click reads it and not getAdapterPosition.
         */
        int boundPosition;

        Button replenishButton;
        TextView orderText;
        TextView payTimeText;
        TextView payTypeText;
        TextView payValueText;
        TextView mengdouCountText;
        TextView paySuccessText;
        View repayView;


        public PayHistoryViewHolder(View itemView) {
            super(itemView);
            replenishButton = (Button) itemView.findViewById(R.id.btn_replenishment);
            orderText = (TextView) itemView.findViewById(R.id.txt_order);
            payTimeText = (TextView) itemView.findViewById(R.id.txt_pay_time);
            payValueText = (TextView) itemView.findViewById(R.id.txt_pay_value);
            payTypeText = (TextView) itemView.findViewById(R.id.txt_pay_type);
            mengdouCountText = (TextView) itemView.findViewById(R.id.txt_mengdou_cout);
            paySuccessText = (TextView) itemView.findViewById(R.id.txt_pay_success);
            repayView = itemView.findViewById(R.id.gv_pay_repay);

            // replenishClickListener is a field initializer, so it has already been assigned when
            // this line of the constructor runs.
            replenishButton.setOnClickListener(replenishClickListener);
        }

        public void setBoundPosition(int boundPosition) {
            this.boundPosition = boundPosition;
        }

        public void setOrderText(String orderText) {
            this.orderText.setText(orderText);
        }

        /**
         * Formats the epoch-millisecond stamp in the device's default time zone. Locale.US keeps
         * the digits and separators fixed whatever the user's locale.
         */
        public void setPayTime(long timeStamp) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            payTimeText.setText(format.format(timeStamp));
        }

        public void setPayType(String payType) {
            payTypeText.setText(payType);
        }

        public void setPayValue(String payValue) {
            payValueText.setText(payValue);
        }

        public void setMengdouCount(String mengdouCount) {
            mengdouCountText.setText(mengdouCount);
        }

        // 0: delivered, 1: delivery failed (replenish offered), -1000: replenish request running
        public void updateButtonState(int result) {
            // All three views start hidden, so a result other than the three listed leaves the
            // state area empty.
            int btnVisible = View.GONE;
            int paySuccessVisible = View.GONE;
            int repayVisible = View.GONE;
            if (result == 0) {
                paySuccessVisible = View.VISIBLE;
            } else if (result == 1) {
                btnVisible = View.VISIBLE;
            } else if (result == -1000) {
                repayVisible = View.VISIBLE;
            }
            replenishButton.setVisibility(btnVisible);
            paySuccessText.setVisibility(paySuccessVisible);
            repayView.setVisibility(repayVisible);
        }

        View.OnClickListener replenishClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Looks the record up again by the bound position at click time, and skips the
                // click if that position no longer holds an item.
                PayHistoryResponse.PayHistoryItem item = getItemAt(boundPosition);
                if (item != null) {
                    itemActionListener.onReplenishClick(boundPosition, item);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        };
    }
}
