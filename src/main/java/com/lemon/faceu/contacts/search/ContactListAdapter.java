/*
 * Backs a contact list: setContacts replaces the whole list on the main thread and notifies
 * observers, and getView reuses or inflates row views through a ViewHolder tag, then binds the
 * avatar, the display name and two click handlers. Both the row tap and the voip button pass the
 * row position and contact to one optional ContactItemListener; taps are ignored while none is
 * set.
 */
package com.lemon.faceu.contacts.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.view.AvatarView;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {

    LayoutInflater inflater;

    ContactItemListener contactItemListener;
    /**
     * Owned by the adapter and changed only inside the runnable posted by setContacts, so getCount
     * and getView on the main thread never see it half-updated.
     */
    List<ContactsInfo> contacts;

    public ContactListAdapter(Context context) {
        contacts = new ArrayList<ContactsInfo>();
        inflater = LayoutInflater.from(context);
    }

    public void setContactItemListener(ContactItemListener listener) {
        contactItemListener = listener;
    }

    /**
     * The swap is posted to the main looper rather than run inline, so callers may pass results
     * from any thread, and getCount keeps reporting the old size until the runnable runs. Null or
     * empty input clears the list. Elements are copied into the adapter's own list, so later adds
     * to or removals from newContacts don't reach it.
     */
    public void setContacts(final List<ContactsInfo> newContacts) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                contacts.clear();
                if (!StringUtils.isEmptyList(newContacts)) {
                    contacts.addAll(newContacts);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position such as -1 or getCount() yields null instead of throwing;
        // getView relies on this.
        return position >= 0 && position < getCount() ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactsInfo info = (ContactsInfo) getItem(position);
        ViewHolder holder = null;
        View rst = null;
        // For a position with no contact, getView returns null rather than a row view.
        if (info == null) {
            return rst;
        }

        if (convertView != null) {
            Object tag = convertView.getTag();
            // A recycled view is reused only when its tag is a ViewHolder; any other tag, or none,
            // falls through to inflating a fresh row.
            if (tag != null && tag instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            }
        }

        if (holder == null) {
            // attachToRoot is false so the list attaches the row itself; storing the holder as the
            // tag lets the next recycle skip the findViewById lookups.
            convertView = inflater.inflate(R.layout.contacts_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        bindAvatar(info, holder.avatarView);
        bindName(info, holder.nameView);
        // Listeners are set again on every bind because a recycled row would otherwise report the
        // position and contact it was last bound to.
        bindClickListeners(position, info, holder);

        rst = holder.itemView;
        return rst;
    }

    void bindAvatar(ContactsInfo info, AvatarView view){
        view.reset().setGender(info.getSex()).setGroup(false).setAvatarUrl(info.getAvatarUrl()).update();
    }

    void bindName(ContactsInfo info, TextView view){
        view.setText(info.getDisplayName());
    }

    void bindClickListeners(final int position, final ContactsInfo info, ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // The null check lets rows be tapped before setContactItemListener has been
                // called.
                if (contactItemListener != null) {
                    contactItemListener.onContactClick(position, info);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        holder.voipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                if (contactItemListener != null) {
                    contactItemListener.onVoipClick(position, info);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    class ViewHolder {
        View itemView;
        AvatarView avatarView;
        TextView nameView;
        Button voipButton;

        public ViewHolder(View view) {
            itemView = view;
            avatarView = (AvatarView) view.findViewById(R.id.iv_user_avatar);
            nameView = (TextView) view.findViewById(R.id.tv_contacts_list_item_showname);
            voipButton = (Button) view.findViewById(R.id.btn_contacts_list_item_voip);
        }
    }

    public interface ContactItemListener {
        void onContactClick(int position, ContactsInfo info);
        void onVoipClick(int position, ContactsInfo info);
    }
}
