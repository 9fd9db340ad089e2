/*
 * Backs a list of friend-request rows built from ModContactInfo records plus a map from user id to
 * an integer status. Callers pass new data through updateData, which copies both inputs and swaps
 * them in on the main thread before asking the list to redraw. For each row, getView takes the
 * title from stored contacts when the user is known, then picks the subtitle and one of three
 * right-hand widgets (status text, accept button, progress bar) from the message type, the status
 * map entry and the accept type. Button and row clicks go to the AddListener and AcceptListener
 * that callers register, and each click does nothing while its listener is unset.
 */
package com.lemon.faceu.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplyFriendAdapter extends BaseAdapter {


    public void setAddListener(AddListener listener) {
        addListener = listener;
    }

    AddListener addListener;

    public void setAcceptListener(AcceptListener listener) {
        acceptListener = listener;
    }

    AcceptListener acceptListener;

    /**
     * Status per user id, read by getView for message type 20 rows: 0 lets the accept type decide,
     * 1 shows the progress bar and 2 shows a fixed status text. The constructor replaces this
     * initial empty map with the caller's map.
     */
    HashMap<String, Integer> statusMap = new HashMap<>();

    Context mContext;
    /**
     * Row source; getCount and getView index into it, so it must be non-null before the list first
     * draws.
     */
    List<ModContactInfo> requests;

    public ApplyFriendAdapter(Context context, final HashMap<String, Integer> map, List<ModContactInfo> list) {
        mContext = context;
        statusMap = map;
        requests = list;
    }

    /**
     * Copies the list and map on the calling thread, so later changes the caller makes to its own
     * list or map do not alter what the list shows. A null list returns at once and leaves the old
     * data in place.
     */
    public void updateData(List<ModContactInfo> list, final HashMap<String, Integer> map) {

        final List<ModContactInfo> newInfos = new ArrayList<>();

        if (list == null) {
            return;
        }

        for (ModContactInfo info : list) {
            newInfos.add(info);
        }

        final HashMap<String, Integer> newMap = new HashMap<>();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String tmpKey = entry.getKey();
            Integer tmpValue = entry.getValue();
            newMap.put(tmpKey, tmpValue);
        }

        // Both fields are swapped and notifyDataSetChanged is called inside one main-thread task,
        // so the list never draws a new request list paired with the old status map.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                requests = newInfos;
                statusMap = newMap;

                notifyDataSetChanged();
            }
        });
    }


    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // The list only asks for positions 0 to getCount()-1, so this is a valid index into
        // requests.
        ModContactInfo request = requests.get(position);

        ApplyViewHolder holder;

        // A null view means there is no row to recycle. Otherwise the holder stored in the tag at
        // inflation is reused, which is why every branch below resets listeners and visibility.
        if (v == null) {
            v = View.inflate(mContext, R.layout.apply_friend_list_item, null);
            holder = new ApplyViewHolder();
            holder.bindViews(v);
            v.setTag(holder);
        } else {
            holder = (ApplyViewHolder) v.getTag();
        }

        // A name from stored contacts wins over the name carried in the request.
        ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(request.getUid());
        if (contactsInfo != null) {
            holder.titleText.setText(contactsInfo.getDisplayName());
        } else {
            holder.titleText.setText(request.getDisplayName());
        }

        if (request.getMsgType() == 20) {
            // Source type 7 gets a fixed subtitle text instead of the request's own message.
            if (request.getSrcType() == 7) {
                holder.subtitleText.setText("在激萌传送门中申请成为你的好友");
            } else {
                holder.subtitleText.setText(request.getMessage());
            }

            // With status 0, accept type 1 shows fixed status text and opens the request through
            // AcceptClickListener; accept type 0 shows the accept button instead.
            if (statusMap.get(request.getUid()) == 0) {
                if (request.getAcceptType() == 1) {
                    holder.showStatus("已接受");
                    holder.contentLayout.setOnClickListener(new AcceptClickListener(request));
                    holder.remarkIcon.setVisibility(View.VISIBLE);
                } else if (request.getAcceptType() == 0) {
                    // The face uid and nickname reach AddListener.onAdd as its src and extra
                    // arguments.
                    holder.showAcceptButton(new AddClickListener(request.getUid(), request.getFaceUid(), request.getNickname()));
                    // Cleared because a recycled row may still carry an AcceptClickListener from
                    // an earlier accepted request.
                    holder.contentLayout.setOnClickListener(null);
                    holder.remarkIcon.setVisibility(View.GONE);
                }
            } else if (statusMap.get(request.getUid()) == 1) {
                holder.showProgress();
                holder.contentLayout.setOnClickListener(null);
                holder.remarkIcon.setVisibility(View.GONE);
            } else if (statusMap.get(request.getUid()) == 2) {
                holder.showStatus("网络异常");
                holder.contentLayout.setOnClickListener(null);
                holder.remarkIcon.setVisibility(View.GONE);
            }
        } else if (request.getMsgType() == 21) {
            // 添加好友请求的回复
            if (request.getAcceptType() == 1) {
                // Accept type 1 replies make the row clickable and show the remark icon; accept
                // type 0 replies show fixed refusal text and have no click action.
                if (request.getSrcType() == 7) {
                    holder.subtitleText.setText("通过了你在\"激萌传送门\"中的好友申请");
                } else {
                    holder.subtitleText.setText("成为了你的好友");
                }
                holder.showStatus("已通过");
                holder.contentLayout.setOnClickListener(new AcceptClickListener(request));
                holder.remarkIcon.setVisibility(View.VISIBLE);
            } else if (request.getAcceptType() == 0) {
                holder.subtitleText.setText("拒绝成为好友");
                holder.showStatus("已拒绝");
                holder.contentLayout.setOnClickListener(null);
                holder.remarkIcon.setVisibility(View.GONE);
            }

        }

        return v;

    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row; each show method
     * leaves exactly one of status text, accept button and progress bar visible.
     */
    public class ApplyViewHolder {
        RelativeLayout contentLayout;
        Button acceptButton;
        TextView acceptText;
        ProgressBar progressBar;
        TextView titleText;
        TextView subtitleText;
        ImageView remarkIcon;


        void bindViews(View v) {
            acceptButton = (Button) v.findViewById(R.id.btn_apply_friend_accept);
            acceptText = (TextView) v.findViewById(R.id.tv_apply_friend_accept);
            progressBar = (ProgressBar) v.findViewById(R.id.pb_apply_friend_progress);
            titleText = (TextView) v.findViewById(R.id.tv_apply_friend_title);
            subtitleText = (TextView) v.findViewById(R.id.tv_apply_friend_subtitle);
            contentLayout = (RelativeLayout) v.findViewById(R.id.rl_apply_friend_list_item_content);
            remarkIcon = (ImageView) v.findViewById(R.id.iv_apply_friend_remark);
        }

        public void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
            acceptButton.setVisibility(View.GONE);
            acceptText.setVisibility(View.GONE);
        }

        public void showAcceptButton(View.OnClickListener listener) {
            acceptButton.setVisibility(View.VISIBLE);
            acceptButton.setOnClickListener(listener);
            progressBar.setVisibility(View.GONE);
            acceptText.setVisibility(View.GONE);
        }

        public void showStatus(String status) {
            acceptText.setText(status);
            acceptText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
        }

    }

    /**
     * Holds the arguments for AddListener.onAdd; the click is reported to statistics only when a
     * listener is set and has been called.
     */
    @NBSInstrumented
    class AddClickListener implements View.OnClickListener {
        String mUid;
        String source, extra;

        AddClickListener(String uid, String source, String extra) {
            mUid = uid;
            this.source = source;
            this.extra = extra;
        }

        @Override
        public void onClick(View v) {
            // The enter and exit calls bracket the handler so the tracing library can follow the
            // click.
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (addListener != null) {
                addListener.onAdd(mUid, source, extra);
                StatisticsManager.peekInstance().reportTo("apply_click_add");
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Passes the whole request to AcceptListener.onAccept when a row's content area is clicked.
     */
    @NBSInstrumented
    class AcceptClickListener implements View.OnClickListener {
        ModContactInfo request;

        AcceptClickListener(ModContactInfo req) {
            request = req;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            {
                if (acceptListener != null) {
                    acceptListener.onAccept(request);
                }
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Set by the host through setAddListener; onAdd receives the uid, face uid and nickname taken
     * from the request whose accept button was pressed.
     */
    public interface AddListener {
        void onAdd(String uid, String src, String extra);
    }

    public interface AcceptListener {
        void onAccept(ModContactInfo ModContactInfo);
    }

}
