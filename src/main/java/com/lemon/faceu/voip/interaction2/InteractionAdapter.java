/*
 * RecyclerView adapter listing call interaction entries, matched to one another by timestamp.
 * updateItemStatus merges each incoming status: it adds unknown entries and updates known ones.
 * For the final statuses 1, 3, 5, 7, 9, 10 and 11, it also schedules removal of a known entry 2 s
 * later on a main-looper handler. Binding maps each callStatus to a label, to error and retry
 * icons (status 6) and to a sending indicator (0, 2, 8). A row click reports its adapter position
 * to the retry listener that was captured when the holder was created.
 */
package com.lemon.faceu.voip.interaction2;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.voip.VoipCallInfo;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

public class InteractionAdapter extends RecyclerView.Adapter {
    final String TAG = "InteractionAdapter";

    /**
     * Entries are told apart only by timestamp, and a second entry with the same timestamp is
     * never appended.
     */
    ArrayList<VoipCallInfo> items;
    OnRetryListener retryListener;
    /**
     * Bound to the main looper, so delayed removals run on the main thread.
     */
    Handler handler;

    public InteractionAdapter() {
        items = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 重试
     */
    public interface OnRetryListener {
        void onRetry(int position);
    }

    public void setRetryListener(OnRetryListener listener) {
        this.retryListener = listener;
    }

    /**
     * Holders created earlier keep the listener they were built with. Clearing it here only
     * affects holders created afterwards.
     */
    public void clearRetryListener() {
        if (null != retryListener) {
            retryListener = null;
        }
    }

    /**
     * Returns null for out-of-range positions, such as -1 for a holder with no adapter position.
     */
    public VoipCallInfo getItem(int pos) {
        VoipCallInfo info = null;
        if (pos >= 0 && pos < items.size()) {
            info = items.get(pos);
        }
        return info;
    }

    /**
     * Returns true only when info was appended as a new entry.
     */
    public boolean updateItemStatus(final VoipCallInfo info) {
        Logger.d(TAG, "update item status " + info.callStatus);

        boolean isAdd = false;
        boolean found = false;
        switch (info.callStatus) {
            case 0:
            // For statuses 0 and 4 an entry is only added. An existing entry with the same
            // timestamp keeps its old status.
            case 4: {
                for (final VoipCallInfo existed : items) {
                    if (existed.timestamp == info.timestamp) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    items.add(info);
                    isAdd = true;
                }
            }
            break;

            // final states: the entry is removed after a short delay
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
                // A matched entry takes the new status and is scheduled for removal after 2000 ms.
                // An unmatched final status is appended with no removal scheduled. For example,
                // status 3 for an unknown timestamp stays in the list.
                for (final VoipCallInfo existed : items) {
                    if (existed.timestamp == info.timestamp) {
                        found = true;
                        existed.callStatus = info.callStatus;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // ArrayList.remove(Object) removes nothing if no equal element is
                                // left, so repeated final updates for one entry are harmless.
                                items.remove(existed);
                                notifyDataSetChanged();
                            }
                        }, 2000);
                        break;
                    }
                }

                if (!found) {
                    items.add(info);
                    isAdd = true;
                }
                break;

            default:
                // Other statuses, such as 2, 6 or 8, update the matching entry in place or append
                // a new one.
                for (final VoipCallInfo existed : items) {
                    if (existed.timestamp == info.timestamp) {
                        found = true;
                        existed.callStatus = info.callStatus;
                        break;
                    }
                }

                if (!found) {
                    items.add(info);
                    isAdd = true;
                }
                break;
        }
        // Every update triggers a full refresh, even when nothing changed.
        notifyDataSetChanged();
        return isAdd;
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the application context rather than the parent's context.
        LayoutInflater layoutInflater = LayoutInflater.from(AppContext.getInstance().getContext());
        View view = layoutInflater.inflate(R.layout.interaction_item_layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(view, retryListener);
        return viewHolder;
    }

    public void bindViewHolder(ViewHolder viewHolder, int position) {
        // Positions outside the list leave the holder unchanged.
        if (position < 0 || position >= getItemCount())
            return;

        VoipCallInfo info = items.get(position);
        // Status 6 shows both the error and the retry icons.
        if (info.callStatus == 6) {
            viewHolder.errorIconView.setVisibility(View.VISIBLE);
            viewHolder.retryIconView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.errorIconView.setVisibility(View.GONE);
            viewHolder.retryIconView.setVisibility(View.GONE);
        }

        // The sending indicator shows for 0, 2 and 8 only.
        if (info.callStatus == 0 || info.callStatus == 2 || info.callStatus == 8) {
            viewHolder.sendingView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.sendingView.setVisibility(View.GONE);
        }
        viewHolder.contentView.setText(getStatusText(info.callStatus));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = createItemViewHolder(parent, viewType);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Statuses without a label, for example 12, get an empty string.
     */
    String getStatusText(int callStatus) {
        String result = "";
        switch (callStatus) {
            case 0:
            case 2:
                result = "正在发送特效...";
                break;
            case 1:
                result = "发送失败,请重试";
                break;
            case 3:
                result = "发送成功";
                break;
            case 4:
            case 9:
                result = "对方发来特效";
                break;
            case 5:
                result = "接收成功";
                break;
            case 6:
                result = "接收失败";
                break;
            case 7:
                result = "对方接收失败";
                break;
            case 8:
                result = "特效接收中";
                break;
            case 10:
                result = "暂不支持该特效";
                break;
            case 11:
                result = "对方暂不支持该特效";
                break;
            default:
                break;
        }

        return result;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public View errorIconView;
        public TextView contentView;
        public View sendingView;
        public View retryIconView;

        public ViewHolder(View itemView, final OnRetryListener listener) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tracing calls bracket the click handling.
                    NBSEventTraceEngine.onClickEventEnter(view, this);
                    if (null != listener) {
                        // getAdapterPosition returns -1 when the holder is not bound to an item,
                        // and the listener receives that value as is.
                        listener.onRetry(ViewHolder.this.getAdapterPosition());
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
            errorIconView = itemView.findViewById(R.id.error_icon_view);
            contentView = (TextView) itemView.findViewById(R.id.inter_content_view);
            sendingView = itemView.findViewById(R.id.inter_sending_view);
            retryIconView = itemView.findViewById(R.id.retry_icon);
        }
    }
}
