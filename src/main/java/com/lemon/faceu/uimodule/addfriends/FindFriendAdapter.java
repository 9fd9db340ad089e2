/*
 * Backs a two-group expandable friend-finding list with a pinned header: group 0 lists phone
 * contacts and group 1 offers two share actions. Group titles, the contact list and the list view
 * come in through the constructor. getGroupView, getChildView and configureHeader all read the
 * same adapter flags (loading, lookup failure, add allowed, hidden actions) and the per-group
 * state table. Each setter changes a flag and then calls notifyDataSetChanged so the list rebinds.
 * Row clicks are handed to nested listeners: add clicks go to OnAddFriendListener, and share
 * clicks publish share events to EventPool.
 */
package com.lemon.faceu.uimodule.addfriends;

import android.app.Activity;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.events.ShareToQQEvent;
import com.lemon.faceu.common.events.ShareToWeiXinEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactInfo;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.widget.LayoutRolledText;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.net.URLEncoder;
import java.util.List;

public class FindFriendAdapter extends BaseExpandableListAdapter
        implements PinnedHeaderExpandableListView.PinnedHeaderAdapter {

    /**
     * Holds the views of one group row so that a recycled row skips findViewById; bindViews must
     * run on a freshly inflated group layout before either setter is used.
     */
    static class GroupViewHolder {
        View divider;
        ImageView statusIcon;
        ProgressBar loadingBar;
        ImageView tagIcon;
        TextView tagName;
        TextView countText;

        void bindViews(View parent) {
            divider = parent.findViewById(R2.IdResources.view_group_divider);
            statusIcon = (ImageView) parent.findViewById(R2.IdResources.imageview_group_status);
            loadingBar = (ProgressBar) parent.findViewById(R2.IdResources.progressbar_group_status);
            tagIcon = (ImageView) parent.findViewById(R2.IdResources.imageview_group_tag);
            tagName = (TextView) parent.findViewById(R2.IdResources.textview_group_tagname);
            countText = (TextView) parent.findViewById(R2.IdResources.textview_group_numbertips);
        }

        /**
         * The status icon and the spinner share one slot, so each branch shows one of them and
         * hides the other.
         */
        void setLoading(boolean tog) {
            if (tog) {
                statusIcon.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }
        }

        /**
         * Expanded shows the shrink icon and indents the divider 40dp; collapsed shows the
         * pull-down icon and resets the margin to zero. Both branches set the margin, so a
         * recycled row never keeps the other state's indent. The cast requires the divider's
         * parent to be a LinearLayout.
         */
        void setExpanded(boolean exp) {
            if (exp) {
                statusIcon.setImageResource(R2.DrawableResources.add_ic_shrink);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) divider.getLayoutParams();
                lp.setMargins(CommonUtils.dpToPx(40.0F), 0, 0, 0);
                divider.setLayoutParams(lp);
            } else {
                statusIcon.setImageResource(R2.DrawableResources.add_ic_pulldown);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) divider.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                divider.setLayoutParams(lp);
            }
        }
    }

    /**
     * The right side of a phone row shows exactly one of the add button, the spinner or the status
     * text; each show method makes one visible and hides the other two.
     */
    static class PhoneViewHolder {
        LayoutRolledText phoneText;
        Button addButton;
        TextView actionText;
        ProgressBar progressBar;
        View divider;
        RelativeLayout contentLayout;

        public void showLoading() {
            progressBar.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
        }

        /**
         * The listener is replaced on every bind, because a recycled row would otherwise keep the
         * previous contact's click target.
         */
        public void showAddButton(View.OnClickListener listener) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(listener);
            progressBar.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
        }

        public void showStatusText(String text) {
            actionText.setText(text);
            actionText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Plain view references for a share row; getChildView fills them once when the share layout is
     * inflated.
     */
    static class ShareViewHolder {
        TextView shareWayText;
        Button shareButton;
        View divider;
    }

    /**
     * Its length sets the group count, but the child and header logic only handles positions 0 and
     * 1.
     */
    String[] groupTitles;
    Activity activity;

    /**
     * Stored as passed, not copied, so changes the caller makes to this list appear after the next
     * notifyDataSetChanged.
     */
    List<AddFriendsAdapter.ChildItem> phoneContacts;
    PinnedHeaderExpandableListView expandableListView;
    LayoutInflater inflater;
    OnAddFriendListener actionListener;

    String TAG = "FindFriendAdapter";
    /**
     * When true, the status icon and spinner are hidden in both the group rows and the pinned
     * header, after every other visibility change.
     */
    boolean hideGroupActions = false;

    public FindFriendAdapter(List<AddFriendsAdapter.ChildItem> phoneItems, String[] titles, Activity act, PinnedHeaderExpandableListView expandableListView, boolean hideAction) {
        this.groupTitles = titles;
        this.phoneContacts = phoneItems;
        this.expandableListView = expandableListView;
        this.inflater = LayoutInflater.from(act);
        this.activity = act;
        this.hideGroupActions = hideAction;
    }

    public void setActionListener(OnAddFriendListener l) {
        this.actionListener = l;
    }

    public interface OnAddFriendListener {
        void onAddFriend(String uid, String faceId, String remark);
    }

    /**
     * Drives the spinner on group 0's row; setLoading receives it on each group-0 bind.
     */
    boolean contactsLoading = false;
    /**
     * Shown as a count badge on group 0 only when above zero.
     */
    int contactBadgeCount = 0;

    /**
     * Only group 0 has a loading flag, so any other value only triggers a refresh.
     */
    public void stopContactsLoading(int forGroup) {
        if (0 == forGroup) {
            contactsLoading = false;
        }
        notifyDataSetChanged();
    }

    boolean phoneLookupFailed = false;

    /**
     * Same rule as stopContactsLoading: only group 0 clears the flag; other values just refresh.
     */
    public void clearPhoneLookupFailed(int forGroup) {
        if (0 == forGroup) {
            phoneLookupFailed = false;
        }
        notifyDataSetChanged();
    }

    boolean phoneAddAllowed = true;

    /**
     * When false, every group-0 child renders the not-allowed layout, unless the lookup-failed
     * layout takes precedence.
     */
    public void setPhoneAddAllowed(boolean tr) {
        this.phoneAddAllowed = tr;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // An empty contact list returns null here, and getChildView turns that into the empty
        // placeholder. Group 1 has no backing data, so the child position itself is returned,
        // boxed.
        if (groupPosition == 0 && phoneContacts.size() > 0) {
            return phoneContacts.get(childPosition);
        } else if (groupPosition == 1) {
            return Integer.valueOf(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ShareViewHolder shareHolder = null;
        PhoneViewHolder holder = null;
        // 如果view已经被回收利用
        boolean recycle = false;
        // The tag key records which group a view was built for. Placeholder views are tagged -1,
        // -2 or -3, which never equal a group position, so they are never reused as normal rows.
        if (null != convertView) {
            Integer viewGroup = (Integer) convertView.getTag(R2.IdResources.addfriendlist_viewtype_tag_key);
            // Every view this adapter returns carries this tag, so unboxing it is safe for views
            // that came from this method.
            if (viewGroup.intValue() == groupPosition) {
                recycle = true;
                switch (groupPosition) {
                    case 0:
                        holder = (PhoneViewHolder) convertView.getTag();
                        break;
                    case 1:
                        shareHolder = (ShareViewHolder) convertView.getTag();
                        break;
                }
            }
        }

        // No matching recycled view: inflate the group's layout, bind a new holder and tag the
        // view with its group number.
        if (!recycle) {
            switch (groupPosition) {
                case 0:
                    convertView = inflater.inflate(R2.LayoutResources.pinnedlist_child_phone, parent, false);
                    holder = new PhoneViewHolder();
                    holder.phoneText = (LayoutRolledText) convertView.findViewById(R2.IdResources.lrt_pinnedlist_phone_text);
                    holder.addButton = (Button) convertView.findViewById(R2.IdResources.btn_pinnedlist_phone_action_add);
                    holder.actionText = (TextView) convertView.findViewById(R2.IdResources.tv_pinnedlist_phone_action_add);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R2.IdResources.pb_pinnedlist_phone_progress);
                    holder.divider = convertView.findViewById(R2.IdResources.view_pinnedlist_phone_divider);
                    holder.contentLayout = (RelativeLayout) convertView.findViewById(R2.IdResources.rl_pinnedlist_phone_content);
                    convertView.setTag(R2.IdResources.addfriendlist_viewtype_tag_key, 0);
                    convertView.setTag(holder);
                    break;
                case 1:
                    convertView = inflater.inflate(R2.LayoutResources.pinnedlist_child_share, parent, false);
                    shareHolder = new ShareViewHolder();
                    shareHolder.shareWayText = (TextView) convertView.findViewById(R2.IdResources.tv_share_way);
                    shareHolder.shareButton = (Button) convertView.findViewById(R2.IdResources.btn_share_to_external);
                    shareHolder.divider = convertView.findViewById(R2.IdResources.view_pinnedlist_share_divider);
                    convertView.setTag(R2.IdResources.addfriendlist_viewtype_tag_key, 1);
                    convertView.setTag(shareHolder);
                    break;
            }
        }
        // Only normal contact and share rows set this; placeholder returns skip the margin logic
        // below.
        View divider = null;
        if (groupPosition == 0) {
            // Precedence on group 0 is lookup failed, then not allowed, then empty list. Each
            // returns a fresh, uncached layout, which discards the holder bound above.
            if (phoneLookupFailed) {
                convertView = inflater.inflate(R2.LayoutResources.pinnedlist_child_phone_fail, parent, false);
                convertView.setTag(R2.IdResources.addfriendlist_viewtype_tag_key, -2);
                return convertView;
            }
            if (!phoneAddAllowed) {
                convertView = inflater.inflate(R2.LayoutResources.pinnedlist_child_phone_notallow, parent, false);
                convertView.setTag(R2.IdResources.addfriendlist_viewtype_tag_key, -3);
                return convertView;
            }
            // Null only when phoneContacts is empty; getChildrenCount still reports one child in
            // that case so the placeholder has a row.
            AddFriendsAdapter.ChildItem item = (AddFriendsAdapter.ChildItem) getChild(groupPosition, childPosition);
            if (null == item) {
                convertView = inflater.inflate(R2.LayoutResources.pinnedlist_child_phone_empty, parent, false);
                convertView.setTag(R2.IdResources.addfriendlist_viewtype_tag_key, -1);
                return convertView;
            }
            ContactInfo friend = item.member;
            Logger.d(TAG, "group:%d, child:%d, uid:%s, faceuid:%s, isfriend:%d",
                    groupPosition,
                    childPosition,
                    friend.getContactType().getUid(),
                    friend.getContactType().getFaceId(),
                    friend.getGender());

            divider = holder.divider;

            holder.phoneText.setTitle(friend.getRemark());
            // The subtitle prefers the nickname and falls back to the face id when the nickname is
            // empty.
            if (!StringUtils.isEmpty(friend.getContactType().getNickname())) {
                holder.phoneText.setSubTitle("Faceu: " + friend.getContactType().getNickname());
            } else {
                holder.phoneText.setSubTitle("Faceu: " + friend.getContactType().getFaceId());
            }
            // Gender and source select the row state. Gender 0 with source 0 uses item.status: 0
            // gives the add button, 1 the spinner, 2 the network-error text. Gender 0 with source
            // 1 gives the awaiting-verification text, and gender 1 gives the already-added text.
            // Any other combination leaves the right side as a recycled row had it.
            if ((0 == friend.getGender()) && (0 == friend.getSource())) {
                if (0 == item.status) {
                    holder.showAddButton(new PhoneAddClickListener(friend.getContactType().getUid(), friend.getContactType().getFaceId(), friend.getContactType().getNickname()));
                } else if (1 == item.status) {
                    holder.showLoading();
                } else if (2 == item.status) {
                    holder.showStatusText("网络异常");
                }
            } else if ((0 == friend.getGender()) && (1 == friend.getSource())) {
                holder.showStatusText("等待验证");
            } else if (1 == friend.getGender()) {
                holder.showStatusText("已添加");
            }
            // Blocked contacts get a highlight background; the else branch resets it so a recycled
            // row does not keep the highlight.
            if (friend.isBlocked()) {
                holder.contentLayout.setBackgroundResource(R2.ColorResources.remark_bg_color);
            }else {
                holder.contentLayout.setBackgroundResource(R2.ColorResources.white);
            }
        } else if (groupPosition == 1) {
            // Child 0 gets the WeiXin label and child 1 the QQ label; ShareClickListener maps the
            // same two positions to share events.
            if (childPosition == 0) {
                shareHolder.shareWayText.setText(activity.getString(R2.StringResources.str_share_add_friend_item_weixin));
            } else if (1 == childPosition) {
                shareHolder.shareWayText.setText(activity.getString(R2.StringResources.str_share_add_friend_item_qq));
            }

            divider = shareHolder.divider;
            // A new listener is bound each time, so a recycled share row targets its current
            // position.
            shareHolder.shareButton.setOnClickListener(new ShareClickListener(childPosition));
        }

        // Non-last children get a 40dp left-indented divider and the last child a full-width one.
        // Example: group 1 has 2 children, so child 0 (not equal to 2 - 1) is indented and child 1
        // spans the full width.
        if (null != divider && (childPosition != (getChildrenCount(groupPosition) - 1))) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) divider.getLayoutParams();
            lp.setMargins(CommonUtils.dpToPx(40.0F), 0, 0, 0);
            divider.setLayoutParams(lp);
        } else if (null != divider) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) divider.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            divider.setLayoutParams(lp);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty contact list still reports one child to host the empty, failure or not-allowed
        // placeholder. Group 1 always has two share rows.
        if (groupPosition == 0) {
            return phoneContacts.size() == 0 ? 1 : phoneContacts.size();
        } else if (groupPosition == 1) {
            return 2;
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Throws for positions outside groupTitles.
        return groupTitles[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupTitles.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // A non-null convertView is assumed to be a group row built by this method, since its tag
        // is cast to GroupViewHolder.
        GroupViewHolder holder;
        if (null != convertView) {
            holder = (GroupViewHolder) convertView.getTag();
        } else {
            convertView = createGroupView();
            holder = new GroupViewHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        }

        // Reset first so a recycled row loses the badge; only group 0 can show it again below.
        holder.countText.setVisibility(View.GONE);

        holder.setExpanded(isExpanded);

        if (groupPosition == 0) {
            holder.setLoading(contactsLoading);
            holder.tagIcon.setImageResource(R2.DrawableResources.add_ic_linkman);
            holder.tagName.setText(activity.getString(R2.StringResources.str_add_contacts));
            if (contactBadgeCount > 0) {
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText(contactBadgeCount + "");
            } else {
                holder.countText.setVisibility(View.GONE);
            }
        } else if (groupPosition == 1) {
            // Group 1 never loads, so its spinner is always hidden.
            holder.setLoading(false);
            holder.tagIcon.setImageResource(R2.DrawableResources.add_ic_wechat);
            holder.tagName.setText(activity.getString(R2.StringResources.str_share_add_friend_group_title));
        }

        // groupPosition + 1 < 2 holds only for group 0. When group 0 is collapsed and group 1's
        // stored state is 0, this overrides the zero margin set by setExpanded and indents the
        // divider by 40dp.
        if (!isExpanded && (groupPosition + 1) < 2 && (0 == getGroupState(groupPosition + 1))) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
            lp.setMargins(CommonUtils.dpToPx(40.0F), 0, 0, 0);
            holder.divider.setLayoutParams(lp);
        }

        // Runs last so that it overrides the visibility chosen by setLoading.
        if (hideGroupActions) {
            holder.statusIcon.setVisibility(View.GONE);
            holder.loadingBar.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View createGroupView() {
        // Inflated without a parent, so the root layout params are not generated from a parent's
        // attributes.
        return inflater.inflate(R2.LayoutResources.pinnedlist_group, null);
    }

    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // The pinned list reads 0, 1 or 2 to decide how to draw the header for this position.
        final int childCount = getChildrenCount(groupPosition);
        // 2 on the last child of an expanded group, 1 inside it, 0 when the group is collapsed
        if (expandableListView.isGroupExpanded(groupPosition)) {
            if (childPosition == childCount - 1)
                return 2;
            else
                return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void configureHeader(View v, int groupPosition, int childPosition, int alpha) {
        // The pinned header view is reused across groups without a holder, so each call looks its
        // views up by id and resets all of them.
        ImageView statusIcon = (ImageView) v.findViewById(R2.IdResources.imageview_group_status);
        ProgressBar statusRunner = (ProgressBar) v.findViewById(R2.IdResources.progressbar_group_status);
        // The spinner is always hidden in the pinned header, whatever contactsLoading is.
        statusRunner.setVisibility(View.GONE);

        ImageView tagIcon = (ImageView) v.findViewById(R2.IdResources.imageview_group_tag);
        TextView tagText = (TextView) v.findViewById(R2.IdResources.textview_group_tagname);
        TextView countText = (TextView) v.findViewById(R2.IdResources.textview_group_numbertips);
        TextView settingsText = (TextView) v.findViewById(R2.IdResources.tv_group_setting);

        // The settings text and the count badge never show on the pinned header.
        settingsText.setVisibility(View.GONE);
        countText.setVisibility(View.GONE);
        if (groupPosition == 0) {
            tagIcon.setImageResource(R2.DrawableResources.add_ic_linkman);
            // The group-0 label is read through the application context and the group-1 label
            // through the activity.
            tagText.setText(AppContext.getInstance().getContext().getResources().getString(R2.StringResources.str_add_contacts));
        } else if (groupPosition == 1) {
            tagIcon.setImageResource(R2.DrawableResources.add_ic_apply);
            tagText.setText(activity.getString(R2.StringResources.str_share_add_friend_group_title));
        }

        // The icon follows the stored group state: 1 shows the shrink icon, and any other value,
        // including an unset group, shows the pull-down icon.
        if (getGroupState(groupPosition) == 1) {
            statusIcon.setImageResource(R2.DrawableResources.add_ic_shrink);
        } else {
            statusIcon.setImageResource(R2.DrawableResources.add_ic_pulldown);
        }

        if (hideGroupActions) {
            statusIcon.setVisibility(View.GONE);
            statusRunner.setVisibility(View.GONE);
        }
    }

    /* sparse array to preserve current expanding/collapsing states */
    private SparseIntArray groupStates = new SparseIntArray();

    /**
     * Overwrites any earlier state for the group; getGroupView and configureHeader read these
     * values.
     */
    public void setGroupState(int group, int state) {
        groupStates.put(group, state);
    }

    public int getGroupState(int group) {
        // A group that was never set reads as 0.
        return groupStates.indexOfKey(group) >= 0 ? groupStates.get(group) : 0;
    }

    /**
     * Captures the contact's ids when the row is bound, so a click reports the contact shown at
     * that time and not whatever the row shows later.
     */
    @NBSInstrumented
    class PhoneAddClickListener implements View.OnClickListener {
        String mUid;
        String faceId;
        String remark;

        PhoneAddClickListener(String uid, String faceId, String remark) {
            this.mUid = uid;
            this.faceId = faceId;
            this.remark = remark;
        }

        @Override
        public void onClick(View v) {
            // The NBSEventTraceEngine enter and exit calls bracket the handler body; the exit call
            // runs after the listener returns.
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Without a registered listener the click does nothing.
            if (null != actionListener) {
                actionListener.onAddFriend(mUid, faceId, remark);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * shareType is the child position in group 1: 0 publishes a ShareToWeiXinEvent, 1 publishes a
     * ShareToQQEvent, and any other value publishes nothing.
     */
    @NBSInstrumented
    class ShareClickListener implements View.OnClickListener {

        int shareType;

        public ShareClickListener(int tp) {
            this.shareType = tp;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Looks up the current account's own contact record by the account uid, to get the
            // face id and display name to share.
            ContactsInfo info = AppContext.getInstance().getAccount().getContactStorage().getContact(AppContext.getInstance().getAccount().getUid());

            // The link carries the face id, the URL-encoded display name and a rand value from
            // currentTimeMillis % 10000, which always falls in 0 to 9999.
            String jumpUrl = "http://friends.example/frd.html?faceid=" + info.getFaceId() + "&name=" +
                    URLEncoder.encode(info.getDisplayName()) + "&rand=" + System.currentTimeMillis() % 10000;
            Logger.d(TAG, "share to external, jumpUrl: " + jumpUrl);
            StringBuffer sb = new StringBuffer();
            // The name is cut to 8 display units and an ellipsis is added only when it was longer.
            // Example: a 10-unit name becomes its first 8 units, then the ellipsis, then the title
            // string.
            sb.append(CharUtils.truncate(info.getDisplayName(), 8));
            if (CharUtils.displayLength(info.getDisplayName()) > 8) {
                sb.append("…");
            }
            sb.append(activity.getString(R2.StringResources.str_share_add_friend_title));
            String finalTitle = sb.toString();
            if (0 == shareType) {
                ShareToWeiXinEvent event = new ShareToWeiXinEvent();
                // The content field receives the link and the url field receives the subtitle
                // string.
                event.content = jumpUrl;
                event.title = finalTitle;
                event.url = activity.getString(R2.StringResources.str_share_add_friend_subtitle);
                EventPool.getInstance().publish(event);
                // Each published share is also reported to StatisticsManager under a per-channel
                // key.
                StatisticsManager.peekInstance().reportTo("addfriend_share_by_wx");
            } else if (1 == shareType) {
                ShareToQQEvent event = new ShareToQQEvent();
                event.content = jumpUrl;
                // Unlike the WeiXin event, the QQ event also carries the activity.
                event.activity = activity;
                event.title = finalTitle;
                event.url = activity.getString(R2.StringResources.str_share_add_friend_subtitle);
                EventPool.getInstance().publish(event);
                StatisticsManager.peekInstance().reportTo("addfriend_share_by_qq");
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }
}
