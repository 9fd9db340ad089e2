/*
 * The adapter keeps its own copy of the session items. setItems swaps in a new copy and
 * refreshItem redraws, both through a Handler on the main looper, so the list changes only there.
 * getCount and getItemViewType make an empty list show one placeholder row of type 1, built from
 * getItemLayoutId; session rows are type 0. getView fills each row from its SessionInfo and its
 * contact or group target, and looks up the last message in the account's message storage. It also
 * gives the row's sliding part a RowGestures listener that turns gestures into listener calls with
 * the talker id.
 */
package com.lemon.faceu.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ChatGroupInfo;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.SessionInfo;
import com.lemon.faceu.session.SessionItem;
import com.lemon.faceu.view.AvatarView;
import com.lemon.faceuoversea.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the session list: the talker's avatar and name, the last message and its time, and the
 * unread count. With no session one row of the subclass's empty layout is shown. A row tells its
 * talker id to the single tap, double tap and long press listeners, and carries the tags
 * RefreshableListViewSession slides it by.
 */
public abstract class SessionListBaseAdapter extends BaseAdapter {
    /**
     * The list is replaced whole, never changed in place. After construction it is swapped only
     * inside a runnable posted to the main looper.
     */
    protected List<SessionItem> items;
    /**
     * Bound to the main looper, so item swaps and notifyDataSetChanged run on the UI thread
     * whichever thread asks.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    Activity activity;
    ListView listView;
    LayoutInflater inflater;

    OnItemSingleTapListener singleTapListener;
    OnItemDoubleTapListener doubleTapListener;
    OnItemLongPressListener longPressListener;

    public SessionListBaseAdapter(Activity act, List<SessionItem> list, ListView lv) {
        activity = act;
        listView = lv;
        inflater = LayoutInflater.from(act);
        // The list is copied, so later changes to the caller's list cannot alter rows without a
        // notify.
        items = null == list ? new ArrayList<SessionItem>() : new ArrayList<>(list);
    }

    /**
     * The layout of the row shown when there is nothing to list.
     */
    public abstract int getItemLayoutId();

    public void setSingleTapListener(OnItemSingleTapListener listener) {
        singleTapListener = listener;
    }

    public void setDoubleTapListener(OnItemDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public void setLongPressListener(OnItemLongPressListener listener) {
        longPressListener = listener;
    }

    /**
     * The list is copied and shown on the main looper, so callers may pass it from any thread.
     */
    public void setItems(List<SessionItem> newItems) {
        // The copy is taken at once on the caller's thread, so the caller may change its list as
        // soon as this returns.
        final List<SessionItem> copy = null == newItems ? new ArrayList<SessionItem>() : new ArrayList<>(newItems);
        handler.post(new Runnable() {
            @Override
            public void run() {
                items = copy;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Redraws the talker's row.
     */
    public void refreshItem(String talkerId) {
        // The talker id is not used: the whole adapter is notified, which rebinds every visible
        // row.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // Never less than 1: with no items, the single position is the placeholder row.
        return items.size() > 0 ? items.size() : 1;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null; on an empty list position 0 is one. getItemViewType
        // and getView read null as the placeholder.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep the list from handing a placeholder view to a session row or the
        // reverse, because convertView is reused without checking its layout.
        return null == getItem(position) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SessionItem item = (SessionItem) getItem(position);
        if (null == item) {
            View empty = null != convertView ? convertView : inflater.inflate(getItemLayoutId(), parent, false);
            // These tags tell the sliding list that this row is a placeholder and may not slide.
            empty.setTag(R.id.sessionlist_tag_viewtype, 1);
            empty.setTag(R.id.sessionlist_tag_allow_slide, 0);
            return empty;
        }

        View row = null != convertView ? convertView : inflater.inflate(R.layout.sessionlist_item, parent, false);
        SessionInfo session = item.sessionInfo;
        String talkerId = session.getTalkerId();
        AvatarView avatar = (AvatarView) row.findViewById(R.id.iv_sessionlist_item_avatar);
        TextView name = (TextView) row.findViewById(R.id.tv_sessionlist_item_name);
        TextView content = (TextView) row.findViewById(R.id.tv_sessionlist_item_content);
        TextView time = (TextView) row.findViewById(R.id.tv_sessionlist_item_time);
        TextView unread = (TextView) row.findViewById(R.id.tv_sessionlist_item_unread);

        // Only contact and group targets set the name and avatar; other target types leave them as
        // they are.
        if (item.target instanceof ContactsInfo) {
            ContactsInfo contact = (ContactsInfo) item.target;
            name.setText(contact.getDisplayName());
            avatar.reset().setGender(contact.getSex()).setGroup(false).setAvatarUrl(contact.getAvatarUrl()).update();
        } else if (item.target instanceof ChatGroupInfo) {
            name.setText(((ChatGroupInfo) item.target).getMassName());
            avatar.reset().setGroup(true).update();
        }

        // A local id of 0 or less means there is no last message. Storage is not queried and the
        // summary stays empty.
        MsgInfo last = session.getCurMsgLocalId() > 0
                ? AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(session.getCurMsgLocalId()) : null;
        content.setText(summary(last));
        // The create time is in seconds, hence the factor of 1000. For example, 90061 seconds is
        // one day plus 1:01:01 and shows 01:01 in a UTC zone; only hour and minute appear. A time
        // of 0 or less shows nothing.
        time.setText(session.getMsgCreateTime() > 0 ? new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(session.getMsgCreateTime() * 1000L)) : "");
        int unreadCount = session.getUnreadCount();
        unread.setText(String.valueOf(unreadCount));
        // The count text is set even at zero, but the badge is hidden then.
        unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);

        // Each bind sets a new RowGestures, so a recycled row reports its current talker id, not
        // the one it was first built for.
        View slideChild = row.findViewById(R.id.rl_sessionlist_item_content);
        // The sliding list reads these tags for the row's type, whether it may slide, its talker
        // and the child view to move.
        row.setTag(R.id.sessionlist_tag_viewtype, 0);
        row.setTag(R.id.sessionlist_tag_allow_slide, 1);
        row.setTag(R.id.sessionlist_tag_talkerid, talkerId);
        row.setTag(R.id.sessionlist_tag_slide_child, slideChild);
        slideChild.setOnTouchListener(new RowGestures(talkerId));
        return row;
    }

    /**
     * The last message as one line: a text's content, or the kind of message.
     */
    String summary(MsgInfo msg) {
        if (null == msg) {
            return "";
        }
        switch (msg.getMsgType()) {
            // Message types map to fixed text: 0 shows a text's content, 1 picture, 700 video, 500
            // screenshot and 2000 call. Any other type shows an empty line.
            case 0:
                return msg.getContent();
            case 1:
                return activity.getString(R.string.str_session_msg_picture);
            case 700:
                return activity.getString(R.string.str_session_msg_video);
            case 500:
                return activity.getString(R.string.str_session_msg_screenshot);
            case 2000:
                return activity.getString(R.string.str_session_msg_call);
            default:
                return "";
        }
    }

    /**
     * One instance per bound row, with its own GestureDetector tied to that row's talker id.
     */
    class RowGestures extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        final String talkerId;
        final GestureDetector detector;

        RowGestures(String talkerId) {
            this.talkerId = talkerId;
            detector = new GestureDetector(activity, this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown makes onTouch claim the gesture, so the view keeps
            // getting its events and taps and long presses can be recognized.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed waits out the double-tap timeout, so a double tap does not also
            // reach the single tap listener.
            if (null != singleTapListener) {
                singleTapListener.onItemSingleTap(talkerId);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (null != doubleTapListener) {
                doubleTapListener.onItemDoubleTap(talkerId);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (null != longPressListener) {
                longPressListener.onItemLongPress(talkerId);
            }
        }
    }
}
