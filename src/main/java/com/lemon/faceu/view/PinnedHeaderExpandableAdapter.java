/*
 * Supplies an expandable list with three fixed groups (people nearby at position 0, phone contacts
 * at 1, two share entries at 2) and also fills in the pinned header drawn above the list. Callers
 * push state in through setters for loading, failure, permission flags, badge count and registered
 * friends, and most of these call notifyDataSetChanged so the list rebinds. getChildView and
 * getGroupView then choose a real row layout or a placeholder layout from that state. Row buttons
 * pass clicks to a ChildActionCallback or publish share events. Header expand state lives in a
 * separate per-group map written through setGroupState and read by the header and by group
 * dividers.
 */
package com.lemon.faceu.view;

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
import com.lemon.faceu.common.storage.FriendRegInfo;
import com.lemon.faceu.common.storage.PeopleNearbyInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.widget.LayoutRolledText;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as both the data adapter and the pinned-header adapter. Group positions are hard-coded as
 * 0, 1 and 2 throughout, while the group count comes from groupTitles.length.
 */
public class PinnedHeaderExpandableAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.HeaderAdapter{

    String TAG = "PinnedHeaderExpandableAdapter";

    LayoutInflater inflater;

    /**
     * Group titles. Their length sets getGroupCount, but getGroupView and configureHeader take the
     * displayed titles from string resources by position, not from this array.
     */
    String[] groupTitles;
    /**
     * Kept by reference, not copied, so sortPhoneItems reorders the caller's own list in place.
     * getChildrenCount and getChild call size() on it without a null check.
     */
    List<ChildItem> phoneItems;
    /**
     * Nearby results indexed by child position for group 0. An empty list still yields one child,
     * which is drawn as the empty placeholder.
     */
    List<PeopleNearbyInfo> nearbyItems;
    /**
     * Asked by getHeaderState whether a group is currently expanded.
     */
    PinnedHeaderExpandableListView headerListView;

    Activity activity;
    /**
     * When true, getGroupView and configureHeader hide the status icon and loading bar last, after
     * everything else has set them.
     */
    boolean hideGroupStatus = false;
    /**
     * Shown as the count bubble on the contacts group header only when greater than zero.
     */
    int badgeCount = 0;
    boolean showNearbyIcon = false;
    /**
     * Loading and failure flags for the contacts group (ID 1) and the nearby group (ID 0). They
     * are set and cleared by the setGroupLoading/setGroupFailed family.
     */
    boolean contactsLoading = false;
    boolean nearbyLoading = false;
    boolean contactsFailed = false;
    boolean nearbyFailed = false;
    /**
     * Both permission flags start true, so rows render normally until a caller reports that access
     * was denied.
     */
    boolean phoneAllowed = true;
    boolean locationAllowed = true;

    // pinned header state per group position
    private SparseIntArray groupStates = new SparseIntArray();

    /**
     * Result of the last refreshRegisteredFriends query. It is used only inside that method.
     */
    List<FriendRegInfo> registeredFriends;

    /**
     * Receives add-friend clicks. actionType is 0 from a nearby row and 1 from a contact row.
     */
    public interface ChildActionCallback {
        public void onChildAction(int actionType, String uid, String faceUid, String nickname);
    }

    ChildActionCallback callback;

    /**
     * One contact row. status selects the trailing control in getChildView: 0 shows the add
     * button, 1 a progress bar, 2 a fixed text.
     */
    public static class ChildItem implements Serializable{
        public int status;
        public ContactInfo friend;
    }

    /**
     * Stores every argument as given. The inflater is created from the activity, and the activity
     * is also used for string lookups and share events.
     */
    public PinnedHeaderExpandableAdapter(List<ChildItem> phoneItems,
                                         List<PeopleNearbyInfo> nearbyItems,
                                         String[] groupTitles,
                                         Activity activity,
                                         PinnedHeaderExpandableListView listView,
                                         boolean hideGroupStatus){
        this.groupTitles = groupTitles;
        this.phoneItems = phoneItems;
        this.nearbyItems = nearbyItems;
        this.headerListView = listView;
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.hideGroupStatus = hideGroupStatus;
    }

    /**
     * Only stores the flag. The nearby group's location icon reflects it the next time that group
     * view is bound.
     */
    public void setNearbyIconVisible(boolean visible) {
        showNearbyIcon = visible;
    }

    /**
     * Does not refresh the list by itself. The new count appears on the next bind of the contacts
     * group header.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    /**
     * Queries all registered-friend records. For each one, it finds the first phone item with the
     * same uid, copies the record's dtime into that item's add time and marks it blocked, which
     * gives the row a highlighted background. For example, a record for uid A sets A's add time
     * and stops scanning at A. Any non-matching items checked before the match are logged. The
     * list is then sorted newest first and refreshed. With no records, every item is reset to add
     * time 0 and unblocked without a refresh.
     */
    public void refreshRegisteredFriends() {
        registeredFriends = AppContext.getInstance().getAccount().getFriendRegStorage().queryAll();
        if (registeredFriends != null && registeredFriends.size() > 0) {
            for (FriendRegInfo regInfo : registeredFriends) {
                for (ChildItem item : phoneItems) {
                    // Inner loop over the phone items, exiting at the first uid match. A uid that
                    // matches no item leaves every item unchanged.
                    if (item.friend.getContactType().getUid().equals(regInfo.getUid())) {
                        item.friend.setAddTime(regInfo.getDtime());
                        item.friend.setBlocked(true);
                        break;
                    } else {
                        Logger.i("mNewRegList", item.friend.getContactType().getDisplayName() + ":" + item.friend.getAddTime());
                    }
                }
            }
            // Sorting happens only after all records have been applied, so each item's final add
            // time decides its place.
            sortPhoneItems(phoneItems);
            notifyDataSetChanged();
        } else {
            for (ChildItem item : phoneItems) {
                item.friend.setAddTime(0L);
                item.friend.setBlocked(false);
            }
        }
    }

    /**
     * Sorts newest add time first. For example, add times 5000 and 2000 compare as -1, so the
     * item with 5000 comes first. Items reset to 0 sink to the end.
     */
    void sortPhoneItems(List<ChildItem> items) {
        // Collections.sort is stable, so items with equal add times, such as all the zeros, keep
        // their relative order.
        Collections.sort(items, new Comparator<ChildItem>() {
            @Override
            public int compare(ChildItem chatData, ChildItem chatData2) {
                long time1 = chatData.friend.getAddTime();
                long time2 = chatData2.friend.getAddTime();
                return time2 < time1 ? -1 : (time2 == time1 ? 0 : 1);
            }
        });
    }

    public void setCallback(ChildActionCallback callback) {
        this.callback = callback;

    }

    /**
     * Group ID 1 maps to the contacts flag and 0 to the nearby flag. Any other ID changes nothing
     * but still refreshes the list. The other three group-flag methods follow the same mapping.
     */
    public void setGroupLoading(int groupID) {
        if (groupID == 1) {
            contactsLoading = true;
        } else if (groupID == 0) {
            nearbyLoading = true;
        }
        notifyDataSetChanged();
    }

    public void clearGroupLoading(int groupID) {
        if (groupID == 1) {
            contactsLoading = false;
        } else if (groupID == 0) {
            nearbyLoading = false;
        }
        notifyDataSetChanged();
    }

    /**
     * A failure flag replaces that group's rows with the failure layout until clearGroupFailed is
     * called, whatever the loading flag says.
     */
    public void setGroupFailed(int groupID) {
        if (groupID == 1) {
            contactsFailed = true;
        } else if (groupID == 0) {
            nearbyFailed = true;
        }
        notifyDataSetChanged();
    }

    public void clearGroupFailed(int groupID) {
        if (groupID == 1) {
            contactsFailed = false;
        } else if (groupID == 0) {
            nearbyFailed = false;
        }
        notifyDataSetChanged();
    }

    /**
     * When false, every contacts child is drawn as the not-allowed layout. Failure still takes
     * precedence over this.
     */
    public void setPhoneAllowed(boolean allowed) {
        phoneAllowed = allowed;
        notifyDataSetChanged();
    }

    /**
     * When false, nearby children are drawn as the location not-allowed layout, but only if
     * nearbyFailed is not set.
     */
    public void setLocationAllowed(boolean allowed) {
        locationAllowed = allowed;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 1) {
            if (phoneItems.size() > 0) {
                return phoneItems.get(childPosition);
            }
        } else if (groupPosition == 2) {
            return childPosition;
        } else if (groupPosition == 0) {
            if (nearbyItems.size() > 0) {
                return nearbyItems.get(childPosition);
            }
        }

        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Object viewType = null;
        boolean tagFound = false;
        LocationViewHolder locList = null;
        ShareViewHolder shareList = null;
        PhoneViewHolder phoneList = null;
        View rtnView = convertView;

        if (null != convertView) {
            viewType = convertView.getTag(R.id.addfriendlist_viewtype_tag_key);
            // The tag is unboxed straight away, so every view handed back here must carry the type
            // tag set below.
            if (((Integer) viewType).intValue() == groupPosition) {
                switch (groupPosition) {
                case 0:
                    locList = (LocationViewHolder)convertView.getTag();
                    tagFound = true;
                    break;
                case 1:
                    phoneList = (PhoneViewHolder)convertView.getTag();
                    tagFound = true;
                    break;
                case 2:
                    shareList = (ShareViewHolder) convertView.getTag();
                    tagFound = true;
                    break;
                default:
                    tagFound = true;
                    break;
                }
            }
        }

        int resLayout = 0;
        if (!tagFound) {
            // Each new view gets the group number under the type tag key and its holder as the
            // plain tag. These are the two tags the reuse check above reads.
            switch (groupPosition) {
            case 0:
                resLayout = R.layout.pinnedlist_child_location;
                rtnView = inflater.inflate(resLayout, parent, false);
                locList = new LocationViewHolder();

                locList.nameView = (TextView)rtnView.findViewById(R.id.tv_people_nearby_showname);
                locList.distanceView = (TextView)rtnView.findViewById(R.id.tv_people_nearby_distance);
                locList.tipView = (TextView)rtnView.findViewById(R.id.tv_people_nearby_tip);
                locList.applyButton = (Button)rtnView.findViewById(R.id.btn_people_nearby_apply);
                locList.progressBar = (ProgressBar)rtnView.findViewById(R.id.pb_people_nearby_progress);
                locList.divider = rtnView.findViewById(R.id.view_people_nearby_divider);

                rtnView.setTag(R.id.addfriendlist_viewtype_tag_key, groupPosition);
                rtnView.setTag(locList);
                break;
            case 1:
                resLayout = R.layout.pinnedlist_child_phone;
                rtnView = inflater.inflate(resLayout, parent, false);
                phoneList = new PhoneViewHolder();

                phoneList.titleView = (LayoutRolledText)rtnView.findViewById(R.id.lrt_pinnedlist_phone_text);
                phoneList.actionButton = (Button)rtnView.findViewById(R.id.btn_pinnedlist_phone_action_add);
                phoneList.actionText = (TextView)rtnView.findViewById(R.id.tv_pinnedlist_phone_action_add);
                phoneList.progressView = (ProgressBar)rtnView.findViewById(R.id.pb_pinnedlist_phone_progress);
                phoneList.dividerView = rtnView.findViewById(R.id.view_pinnedlist_phone_divider);
                phoneList.contentLayout = (RelativeLayout)rtnView.findViewById(R.id.rl_pinnedlist_phone_content);

                rtnView.setTag(R.id.addfriendlist_viewtype_tag_key, groupPosition);
                rtnView.setTag(phoneList);
                break;
            case 2:
                resLayout = R.layout.pinnedlist_child_share;
                rtnView = inflater.inflate(resLayout, parent, false);
                shareList = new ShareViewHolder();

                shareList.wayText = (TextView) rtnView.findViewById(R.id.tv_share_way);
                shareList.shareButton = (Button) rtnView.findViewById(R.id.btn_share_to_external);
                shareList.divider = rtnView.findViewById(R.id.view_pinnedlist_share_divider);

                rtnView.setTag(R.id.addfriendlist_viewtype_tag_key, groupPosition);
                rtnView.setTag(shareList);
            }
        }

        View dividerView = null;
        // For contacts the checks run in a fixed order: failure, then permission, then empty data.
        // Placeholders return before the divider step, so they never get the margin change.
        if (groupPosition == 1) {
            if (contactsFailed) {
                resLayout = R.layout.pinnedlist_child_phone_fail;
                rtnView = inflater.inflate(resLayout, parent, false);
                rtnView.setTag(R.id.addfriendlist_viewtype_tag_key, -2);
                return rtnView;
            }
            // if no access of contacts, then show contact-not-access tips
            if (!phoneAllowed) {
                resLayout = R.layout.pinnedlist_child_phone_notallow;
                rtnView = inflater.inflate(resLayout, parent, false);
                rtnView.setTag(R.id.addfriendlist_viewtype_tag_key, -3);
                return rtnView;
            }
            // getChild returns null when phoneItems is empty. getChildrenCount reports one child
            // in that case, so this single row becomes the empty placeholder.
            ChildItem item = (ChildItem)getChild(groupPosition, childPosition);
            // if contacts are not detected, then just show empty holder
            if (null == item) {
                resLayout = R.layout.pinnedlist_child_phone_empty;
                rtnView = inflater.inflate(resLayout, parent, false);
                rtnView.setTag(R.id.addfriendlist_viewtype_tag_key, -1);
                return rtnView;
            }

            ContactInfo friend = item.friend;
            Logger.d(TAG, "group:%d, child:%d, uid:%s, faceuid:%s, isfriend:%d", groupPosition, childPosition,
                    friend.getContactType().getUid(), friend.getContactType().getFaceId(), friend.getGender());

            // Uses the remark as the title and the nickname as the subtitle, falling back to the
            // face id when the nickname is empty.
            dividerView = phoneList.dividerView;
            phoneList.titleView.setTitle(friend.getRemark());
            if (!StringUtils.isEmpty(friend.getContactType().getNickname())) {
                phoneList.titleView.setSubTitle("Faceu: " + friend.getContactType().getNickname());
            } else {
                phoneList.titleView.setSubTitle("Faceu: " + friend.getContactType().getFaceId());
            }
            // getGender() and getSource() together pick the trailing control. 0 and 0 defer to
            // item.status; 0 and 1 show one fixed text; getGender() 1 shows another. Other
            // combinations leave the recycled holder's controls as they were.
            if(friend.getGender() == 0 && friend.getSource() == 0) {
                if(item.status == 0) { //正常状态，有加好友按钮，且可点击
                    // The listener carries action type 1 and the contact's uid, face id and
                    // nickname to the callback.
                    phoneList.showAddButton(new ChildActionListener(1, friend.getContactType().getUid(), friend.getContactType().getFaceId(), friend.getContactType().getNickname()));
                }else if(item.status == 1) { //显示加载状态
                    phoneList.showProgress();
                }else if(item.status == 2) {
                    phoneList.showText("网络异常");
                }
            } else if (friend.getGender() == 0 && friend.getSource() == 1) {
                phoneList.showText("等待验证");
            } else if (friend.getGender() == 1) {
                phoneList.showText("已添加");
            }

            // Items flagged by refreshRegisteredFriends get the remark background. Resource 0
            // clears it, which matters because a recycled row may still carry the highlight from
            // another item.
            if(friend.isBlocked()){
                phoneList.contentLayout.setBackgroundResource(R.color.remark_bg_color);
            }else{
                phoneList.contentLayout.setBackgroundResource(0);
            }
        } else if (groupPosition == 2) {
            // Two fixed share rows: index 0 shows the first share-target label and index 1 the
            // second. A fresh listener bound to the index is set on every bind.
            if (childPosition == 0) {
                shareList.wayText.setText(activity.getString(R.string.str_share_add_friend_item_weixin));
            } else if (childPosition == 1) {
                shareList.wayText.setText(activity.getString(R.string.str_share_add_friend_item_qq));
            }

            dividerView = shareList.divider;

            shareList.shareButton.setOnClickListener(new ShareClickListener(childPosition));
        } else if (groupPosition == 0) {
            // The divider is taken before the placeholder checks. Those checks return early, so it
            // is only used for a real nearby row.
            dividerView = locList.divider;

            // nearby search failed
            if (nearbyFailed) {
                resLayout = R.layout.pinnedlist_child_phone_fail;
                rtnView = inflater.inflate(resLayout, parent, false);
                rtnView.setTag(R.id.addfriendlist_viewtype_tag_key, -2);
                return rtnView;
            } else if (!locationAllowed) {
                resLayout = R.layout.pinnedlist_child_location_notallow;
                rtnView = inflater.inflate(resLayout, parent, false);
                rtnView.setTag(R.id.addfriendlist_viewtype_tag_key, -3);
                return rtnView;
            }
            // failed when nearby-search is empty
            else if (null == nearbyItems || nearbyItems.size() == 0) {
                resLayout = R.layout.pinnedlist_child_location_empty;
                rtnView = inflater.inflate(resLayout, parent, false);
                rtnView.setTag(R.id.addfriendlist_viewtype_tag_key, -1);
                return rtnView;
            }

            PeopleNearbyInfo info = nearbyItems.get(childPosition);
            locList.nameView.setText(info.getDisplayName());
            locList.distanceView.setText(info.getDistanceText());

            // getRelation() 1 shows a fixed tip. For getRelation() 0, getStatus() selects the
            // control: 0 shows the apply button, 1 progress, and 3 and 4 each show their own fixed
            // tip.
            if (info.getRelation() == 1) {
                locList.showTip("已添加");
            } else if (info.getRelation() == 0) {
                int status = info.getStatus();
                if (status == 0) { //正常未进行添加好友操作状态
                    locList.showApplyButton();
                    // Action type 0 marks the click as coming from the nearby list, and the
                    // listener carries the person's uid, face id and nickname.
                    locList.applyButton.setOnClickListener(new ChildActionListener(0, info.getUid(),
                            info.getFaceId(), info.getNickname()));
                } else if (status == 3) {
                    locList.showTip("网络异常");
                } else if (status == 1) {
                    locList.showProgress();
                }else if (status == 4) {
                    locList.showTip("等待验证");
                }
            }
        }

        if (null != dividerView) {
            // The last child gets a full-width divider and every other child a 40dp left indent.
            // For example, with 3 children, only childPosition 2 gets margin 0.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dividerView.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                dividerView.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dividerView.getLayoutParams();
                params.setMargins(CommonUtils.dpToPx(40.0F), 0, 0, 0);
                dividerView.setLayoutParams(params);
            }
        }

        return rtnView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 1) {
            if (phoneItems.size() == 0) {
                return 1;
            } else {
                return phoneItems.size();
            }
        } else if (groupPosition == 2) {
            return 2;
        } else if (groupPosition == 0) {
            if (nearbyItems.size() == 0) {
                return 1;
            } else {
                return nearbyItems.size();
            }
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Indexes groupTitles directly, so a position past its length throws.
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
        View groupView;
        GroupViewHolder holder;

        if (null != convertView) {
            groupView = convertView;
            holder = (GroupViewHolder)groupView.getTag();
        } else {
            groupView = createGroupView();
            holder = new GroupViewHolder();
            holder.bindViews(groupView);
            groupView.setTag(holder);
        }

        holder.countText.setVisibility(View.GONE);
        holder.locationIcon.setVisibility(View.GONE);
        // Sets the arrow icon and the divider margin from the expanded state first. The
        // collapsed-neighbour rule below can then overwrite the margin.
        holder.setExpanded(isExpanded);
        if (groupPosition == 1) {
            // if loading
            holder.setLoading(contactsLoading);

            holder.tagIcon.setImageResource(R.drawable.add_ic_linkman);
            holder.titleText.setText(activity.getString(R.string.str_add_contacts));
            if (badgeCount > 0) {
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText("" + badgeCount);
            } else {
                holder.countText.setVisibility(View.GONE);
            }

            // show prompt icon when no phone number is bound
            int getContactVal = AppContext.getInstance().getAccount().getSettings().getInt(40, 1);
            if (StringUtils.isEmpty(AppContext.getInstance().getAccount().getPhone()) && getContactVal == 1) {
                holder.statusIcon.setImageResource(R.drawable.ic_prompt);
            } else {
                holder.statusIcon.setImageResource(R.drawable.add_ic_pulldown);
            }
        } else if (groupPosition == 2) {
            // The share group never loads, so its status icon is always shown unless
            // hideGroupStatus hides it.
            holder.setLoading(false);

            holder.tagIcon.setImageResource(R.drawable.add_ic_wechat);
            holder.titleText.setText(activity.getString(R.string.str_share_add_friend_group_title));
        } else if (groupPosition == 0) {
            holder.setLoading(nearbyLoading);

            holder.tagIcon.setImageResource(R.drawable.add_ic_location);
            holder.titleText.setText(activity.getString(R.string.str_people_nearby));
            holder.locationIcon.setVisibility(showNearbyIcon ? View.VISIBLE : View.GONE);
        }

        // show divider if next group folds
        if (!isExpanded && groupPosition + 1 < 3) {
            if (getGroupState(groupPosition + 1) == 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.divider.getLayoutParams();
                params.setMargins(CommonUtils.dpToPx(40.0F), 0, 0, 0);
                holder.divider.setLayoutParams(params);
            }
        }

        // This runs after setLoading, so hiding wins over any loading or icon visibility set
        // above.
        if(hideGroupStatus){
            holder.statusIcon.setVisibility(View.GONE);
            holder.loadingBar.setVisibility(View.GONE);
        }
        return groupView;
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
        // Inflated with a null parent, so root layout params from the XML are not applied to the
        // group view.
        return inflater.inflate(R.layout.pinnedlist_group, null);
    }

    // 0: group collapsed, 2: last child of an expanded group, 1: any other child of an expanded group
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // Uses getChildrenCount, so in an empty group the single placeholder counts as the last
        // child and yields state 2.
        final int childCount = getChildrenCount(groupPosition);
        if (!headerListView.isGroupExpanded(groupPosition)) {
            return 0;
        } else if (childPosition == childCount - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {
        ImageView statusIconView = (ImageView) header.findViewById(R.id.imageview_group_status);
        ProgressBar loadingBarView = (ProgressBar) header.findViewById(R.id.progressbar_group_status);
        loadingBarView.setVisibility(View.GONE);
        ImageView tagView = (ImageView) header.findViewById(R.id.imageview_group_tag);
        TextView nameView = (TextView) header.findViewById(R.id.textview_group_tagname);
        TextView numbertipsView = (TextView) header.findViewById(R.id.textview_group_numbertips);
        TextView tvSetting = (TextView) header.findViewById(R.id.tv_group_setting);
        numbertipsView.setVisibility(View.GONE);

        if (groupPosition == 1) {
            tagView.setImageResource(R.drawable.add_ic_linkman);
            nameView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_add_contacts));
        } else if (groupPosition == 2) {
            tagView.setImageResource(R.drawable.add_ic_apply);
            nameView.setText(activity.getString(R.string.str_share_add_friend_group_title));
        } else if (groupPosition == 0) {
            tagView.setImageResource(R.drawable.add_ic_location);
            nameView.setText(activity.getString(R.string.str_people_nearby));
        }

        if (getGroupState(groupPosition) == 1) {
            statusIconView.setImageResource(R.drawable.add_ic_shrink);
            tvSetting.setVisibility(groupPosition == 0 ? View.VISIBLE : View.GONE);
        } else {
            statusIconView.setImageResource(R.drawable.add_ic_pulldown);
            tvSetting.setVisibility(View.GONE);
        }

        if(hideGroupStatus){
            statusIconView.setVisibility(View.GONE);
            loadingBarView.setVisibility(View.GONE);
        }
    }

    public void setGroupState(int groupPosition, int state) {
        // Each group keeps one state, and a later put replaces the earlier one.
        groupStates.put(groupPosition, state);
    }

    public int getGroupState(int groupPosition) {
        // Groups never passed to setGroupState read as 0, which getGroupView and configureHeader
        // treat as collapsed.
        return groupStates.indexOfKey(groupPosition) >= 0 ? groupStates.get(groupPosition) : 0;
    }

    @NBSInstrumented
    class ChildActionListener implements View.OnClickListener{
        String mUid;
        String faceUid, nickname;
        int actionType; //0:location list, 1:phone contact list;

        ChildActionListener(int type, String uid, String fuid, String name){
            this.mUid = uid;
            this.faceUid = fuid;
            this.nickname = name;
            this.actionType = type;
        }

        @Override
        public void onClick(View v) {
            // The trace engine's enter and exit calls wrap the callback on every click.
            com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine.onClickEventEnter(v, this);
            if (null != callback) {
                callback.onChildAction(actionType, mUid, faceUid, nickname);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Caches the group header's child views. It is stored as the group view's plain tag and read
     * back when that view is recycled.
     */
    static class GroupViewHolder {
        View divider;
        ImageView statusIcon;
        ProgressBar loadingBar;
        ImageView tagIcon;
        TextView titleText;
        TextView countText;
        ImageView locationIcon;

        void bindViews(View view) {
            divider = view.findViewById(R.id.view_group_divider);
            statusIcon = (ImageView) view.findViewById(R.id.imageview_group_status);
            loadingBar = (ProgressBar) view.findViewById(R.id.progressbar_group_status);
            tagIcon = (ImageView) view.findViewById(R.id.imageview_group_tag);
            titleText = (TextView) view.findViewById(R.id.textview_group_tagname);
            countText = (TextView) view.findViewById(R.id.textview_group_numbertips);
            locationIcon = (ImageView) view.findViewById(R.id.iv_group_location);
        }

        /**
         * Shows exactly one of the status icon and the loading bar.
         */
        void setLoading(boolean loading) {
            if (loading) {
                statusIcon.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }
        }

        /**
         * An expanded group shows the shrink icon and a 40dp-indented divider. A collapsed group
         * shows the pulldown icon and a full-width divider.
         */
        void setExpanded(boolean expanded) {
            if(expanded) {
                statusIcon.setImageResource(R.drawable.add_ic_shrink);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)divider.getLayoutParams();
                params.setMargins(CommonUtils.dpToPx(40.0F), 0, 0, 0);
                divider.setLayoutParams(params);
            } else {
                statusIcon.setImageResource(R.drawable.add_ic_pulldown);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)divider.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                divider.setLayoutParams(params);
            }
        }
    }

    static class ShareViewHolder {
        TextView wayText;
        Button shareButton;
        View divider;
    }

    /**
     * Holds the contact row's views. Each show method makes exactly one of the add button, the
     * progress bar and the text visible, so a recycled row never shows two at once.
     */
    static class PhoneViewHolder {
        RelativeLayout contentLayout;
        LayoutRolledText titleView;
        Button actionButton;
        TextView actionText;
        ProgressBar progressView;
        View dividerView;

        public void showProgress() {
            progressView.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
        }

        public void showAddButton(View.OnClickListener listener) {
            actionButton.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind, so a recycled button always acts for the
            // contact it currently shows.
            actionButton.setOnClickListener(listener);
            progressView.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
        }

        public void showText(String string) {
            actionText.setText(string);
            actionText.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the nearby row's views. Like the phone holder, each show method leaves exactly one of
     * the button, the tip and the progress bar visible.
     */
    static class LocationViewHolder{
        View divider;
        TextView nameView;
        TextView distanceView;
        Button applyButton;
        TextView tipView;
        ProgressBar progressBar;

        public void showApplyButton() {
            applyButton.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        public void showTip(String string) {
            applyButton.setVisibility(View.GONE);
            tipView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tipView.setText(string);
        }

        public void showProgress() {
            applyButton.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @NBSInstrumented
    class ShareClickListener implements View.OnClickListener {
        int shareType;

        public ShareClickListener(int type) {
            shareType = type;
        }

        @Override
        public void onClick(View v) {
            com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine.onClickEventEnter(v, this);
            // Loads the current account's own contact record. Its face id and display name feed
            // both the link and the title.
            ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(AppContext.getInstance().getAccount().getUid());
            // The link carries the face id, the URL-encoded display name and a rand value of the
            // current millis mod 10000. For example, 1700001234 ms gives rand 1234.
            String jumpUrl = "http://share.example/frd.html?faceid=" + contactsInfo.getFaceId() +
                    "&name=" + URLEncoder.encode(contactsInfo.getDisplayName()) +
                    "&rand=" + System.currentTimeMillis() % 10000L;
            Logger.d(TAG, "share to external, jumpUrl: " + jumpUrl);

            StringBuffer strBuf = new StringBuffer();
            // The title is the display name cut to 8 by CharUtils.truncate, plus an ellipsis when
            // displayLength exceeds 8, followed by a fixed title string.
            strBuf.append(CharUtils.truncate(contactsInfo.getDisplayName(), 8));
            if (CharUtils.displayLength(contactsInfo.getDisplayName()) > 8) {
                strBuf.append("…");
            }
            strBuf.append(activity.getString(R.string.str_share_add_friend_title));
            String title = strBuf.toString();

            // Both branches put the link in content and the subtitle string in url, publish
            // through EventPool, and then report a statistics key. Only the ShareToQQEvent branch
            // also passes the activity.
            if(0 == shareType) {
                ShareToWeiXinEvent shareToWeiXinEvent = new ShareToWeiXinEvent();
                shareToWeiXinEvent.content = jumpUrl;
                shareToWeiXinEvent.title = title;
                shareToWeiXinEvent.url = activity.getString(R.string.str_share_add_friend_subtitle);
                EventPool.getInstance().publish(shareToWeiXinEvent);
                StatisticsManager.peekInstance().reportTo("addfriend_share_by_wx");
            }else if (1 == shareType){
                ShareToQQEvent shareToQQEvent = new ShareToQQEvent();
                shareToQQEvent.content = jumpUrl;
                shareToQQEvent.activity = activity;
                shareToQQEvent.title = title;
                shareToQQEvent.url = activity.getString(R.string.str_share_add_friend_subtitle);
                EventPool.getInstance().publish(shareToQQEvent);
                StatisticsManager.peekInstance().reportTo("addfriend_share_by_qq");
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

}
