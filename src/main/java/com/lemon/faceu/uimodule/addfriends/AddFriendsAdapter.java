/*
 * Builds the rows of an expandable list whose groups at positions 0 to 2 are people nearby, phone
 * contacts and external sharing, with each group position also serving as its view type.
 * getGroupCount and getGroup read groupNames. getChildrenCount and getChildView read locationList,
 * phoneList and the failure, permission and loading flags, and fall back to one placeholder row
 * when a list is empty. Add and apply buttons forward clicks through ActionClickListener to the
 * OnItemActionListener, and share rows publish share events on EventPool. The pinned header relies
 * on getHeaderState, which needs expandableListView, and on configureHeader, which reads
 * groupStatuses, where missing entries count as 0.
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

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.ShareToQQEvent;
import com.lemon.faceu.common.events.ShareToWeiXinEvent;
import com.lemon.faceu.common.storage.ContactInfo;
import com.lemon.faceu.common.storage.PeopleNearbyInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.R;
import com.lemon.faceu.uimodule.widget.LayoutRolledText;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.List;

public class AddFriendsAdapter extends BaseExpandableListAdapter implements
        PinnedHeaderExpandableListView.PinnedHeaderAdapter {
    /**
     * Group positions 0 to 2 are also the values stored under the view-type tag key, so a recycled
     * child view is reused only when its tag equals the group it is bound for again.
     */
    public static final int VIEWTYPE_LOCATION = 0;
    public static final int VIEWTYPE_PHONE = 1;
    public static final int VIEWTYPE_SHARE = 2;

    /**
     * Negative codes tag placeholder rows; they never equal a group position, so a recycled
     * placeholder is always replaced by a fresh inflation.
     */
    public static final int VIEWTYPE_EMPTY = -1;
    public static final int VIEWTYPE_FAIL = -2;
    public static final int VIEWTYPE_NOT_ALLOW = -3;
    /**
     * Bounds the next-group look-ahead in getGroupView, so the last group (position 2) never
     * checks a status at position 3.
     */
    public static final int GROUP_SIZE = 3;

    LayoutInflater inflater;
    String[] groupNames;
    List<PeopleNearbyInfo> locationList;
    List<ChildItem> phoneList;
    Activity activity;
    /**
     * Checked in getChildView before the lists are read; for the phone group, failure takes
     * precedence over missing permission, and both take precedence over an empty list.
     */
    boolean phonePermitted;
    boolean locationAllowed;
    boolean locationFailed;
    boolean phoneFailed;
    boolean nearbyTipVisible;

    /**
     * 标记Group是否加载中
     */
    boolean phoneLoading;
    boolean nearbyLoading;

    /**
     * Shown as a badge on the phone group row only when greater than zero, and never on the pinned
     * header.
     */
    int inviteCount;

    OnItemActionListener listener;

    /**
     * Keys are group positions; getGroupStatus returns 0 for any absent key, and configureHeader
     * treats 1 as the shrink-icon state.
     */
    private SparseIntArray groupStatuses = new SparseIntArray();

    /**
     * getHeaderState calls isGroupExpanded on this, so it must be assigned before the list asks
     * for header states.
     */
    PinnedHeaderExpandableListView expandableListView;

    /**
     * When set, hides the status icon and progress bar on both group rows and the pinned header,
     * overriding whatever setLoading chose.
     */
    boolean hideGroupStatus;

    String TAG;

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Returns a ChildItem for phone, the boxed position for share, and a PeopleNearbyInfo for
        // location; an empty phone or location list yields null, which getChildView turns into the
        // empty placeholder for phone.
        if (groupPosition == VIEWTYPE_PHONE && phoneList.size() > 0) {
            return phoneList.get(childPosition);
        } else if (groupPosition == VIEWTYPE_SHARE) {
            return childPosition;
        } else if (groupPosition == VIEWTYPE_LOCATION && locationList.size() > 0) {
            return locationList.get(childPosition);
        }

        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        LocationViewHolder locationHolder = null;
        PhoneViewHolder phoneHolder = null;
        ShareViewHolder shareHolder = null;

        boolean isReused = false;

        //复用view
        if (view != null && (int) view.getTag(R.id.addfriendlist_viewtype_tag_key) == groupPosition) {
            isReused = true;
            switch (groupPosition) {
                case VIEWTYPE_LOCATION:
                    locationHolder = (LocationViewHolder) view.getTag();
                    break;
                case VIEWTYPE_PHONE:
                    phoneHolder = (PhoneViewHolder) view.getTag();
                    break;

                case VIEWTYPE_SHARE:
                    shareHolder = (ShareViewHolder) view.getTag();
                    break;
            }
        }

        if (!isReused) {
            switch (groupPosition) {
                case VIEWTYPE_LOCATION:
                    view = inflater.inflate(R.layout.pinnedlist_child_location, parent, false);
                    locationHolder = new LocationViewHolder();
                    locationHolder.nameView = (TextView) view.findViewById(R.id.tv_people_nearby_showname);
                    locationHolder.distanceView = (TextView) view.findViewById(R.id.tv_people_nearby_distance);
                    locationHolder.tipView = (TextView) view.findViewById(R.id.tv_people_nearby_tip);
                    locationHolder.applyButton = (Button) view.findViewById(R.id.btn_people_nearby_apply);
                    locationHolder.progressBar = (ProgressBar) view.findViewById(R.id.pb_people_nearby_progress);
                    locationHolder.divider = view.findViewById(R.id.view_people_nearby_divider);

                    // The tag value equals VIEWTYPE_LOCATION, just as 1 and 2 below equal
                    // VIEWTYPE_PHONE and VIEWTYPE_SHARE, which is what the reuse check compares
                    // against.
                    view.setTag(R.id.addfriendlist_viewtype_tag_key, 0);
                    view.setTag(locationHolder);
                    break;
                case VIEWTYPE_PHONE:
                    view = inflater.inflate(R.layout.pinnedlist_child_phone, parent, false);
                    phoneHolder = new PhoneViewHolder();
                    phoneHolder.rolledText = (LayoutRolledText) view.findViewById(R.id.lrt_pinnedlist_phone_text);
                    phoneHolder.actionButton = (Button) view.findViewById(R.id.btn_pinnedlist_phone_action_add);
                    phoneHolder.actionText = (TextView) view.findViewById(R.id.tv_pinnedlist_phone_action_add);
                    phoneHolder.progressBar = (ProgressBar) view.findViewById(R.id.pb_pinnedlist_phone_progress);
                    phoneHolder.divider = view.findViewById(R.id.view_pinnedlist_phone_divider);
                    phoneHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.rl_pinnedlist_phone_content);

                    view.setTag(R.id.addfriendlist_viewtype_tag_key, 1);
                    view.setTag(phoneHolder);
                    break;
                case VIEWTYPE_SHARE:
                    view = inflater.inflate(R.layout.pinnedlist_child_share, parent, false);
                    shareHolder = new ShareViewHolder();
                    shareHolder.wayText = (TextView) view.findViewById(R.id.tv_share_way);
                    shareHolder.shareButton = (Button) view.findViewById(R.id.btn_share_to_external);
                    shareHolder.divider = view.findViewById(R.id.view_pinnedlist_share_divider);

                    view.setTag(R.id.addfriendlist_viewtype_tag_key, 2);
                    view.setTag(shareHolder);
                    break;
            }
        }

        // Stays null for placeholder rows, which return early, so only real rows reach the
        // divider-margin step at the end.
        View divider = null;
        if (groupPosition == VIEWTYPE_PHONE) {
            // Each placeholder is inflated fresh with a negative tag and returned at once,
            // bypassing the holder built or reused above.
            if (phoneFailed) {
                view = inflater.inflate(R.layout.pinnedlist_child_phone_fail, parent, false);
                view.setTag(R.id.addfriendlist_viewtype_tag_key, VIEWTYPE_FAIL);
                return view;
            }
            if (!phonePermitted) {
                view = inflater.inflate(R.layout.pinnedlist_child_phone_notallow, parent, false);
                view.setTag(R.id.addfriendlist_viewtype_tag_key, VIEWTYPE_NOT_ALLOW);
                return view;
            }
            // getChild gives null when phoneList is empty, and getChildrenCount reports one row in
            // that case, so position 0 becomes the empty placeholder.
            ChildItem child = (ChildItem) getChild(groupPosition, childPosition);
            if (child == null) {
                view = inflater.inflate(R.layout.pinnedlist_child_phone_empty, parent, false);
                view.setTag(R.id.addfriendlist_viewtype_tag_key, VIEWTYPE_EMPTY);
                return view;
            }
            ContactInfo contact = child.member;

            Logger.d(TAG, "group:%d, child:%d, uid:%s, faceuid:%s, isfriend:%d", groupPosition, childPosition,
                    contact.getContactType().getUid(), contact.getContactType().getFaceId(), contact.getGender());

            divider = phoneHolder.divider;
            // Reset before setting title and subtitle because the holder may come from a recycled
            // row that showed another contact.
            phoneHolder.rolledText.reset();
            phoneHolder.rolledText.setTitle(contact.getRemark());
            // The subtitle prefers the nickname and falls back to the face id when the nickname is
            // empty.
            if (!StringUtils.isEmpty(contact.getContactType().getNickname())) {
                phoneHolder.rolledText.setSubTitle("Snapfun: " + contact.getContactType().getNickname());
            } else {
                phoneHolder.rolledText.setSubTitle("Snapfun: " + contact.getContactType().getFaceId());
            }

            // The trailing control is chosen from getGender, getSource and ChildItem.status
            // together; only gender 0 with source 0 consults status (0 add button, 1 progress, 2
            // tip), and combinations not listed leave the recycled control as it was.
            if (contact.getGender() == 0 && contact.getSource() == 0) {
                if (child.status == 0) {
                    // Action code 1 marks a phone-group request for the listener; the location
                    // rows below pass 0.
                    phoneHolder.showAddButton(new ActionClickListener(1, contact.getContactType().getUid(),
                            contact.getContactType().getFaceId(), contact.getContactType().getNickname()));
                } else if (child.status == 1) {
                    phoneHolder.showProgress();
                } else if (child.status == 2) {
                    phoneHolder.showTip("网络异常");
                }
            } else if (contact.getGender() == 0 && contact.getSource() == 1) {
                phoneHolder.showTip("等待验证");
            } else if (contact.getGender() == 1) {
                phoneHolder.showTip("已添加");
            }

            // Both branches set the background so a recycled row does not keep the highlight from
            // a blocked contact.
            if (contact.isBlocked()) {
                phoneHolder.contentLayout.setBackgroundResource(R.color.remark_bg_color);
            } else {
                phoneHolder.contentLayout.setBackgroundResource(0);
            }

        } else if (groupPosition == VIEWTYPE_SHARE) {
            // Child 0 is labelled for WeiXin and child 1 for QQ, matching the shareType values
            // ShareClickListener tests.
            if (childPosition == 0) {
                shareHolder.wayText.setText(activity.getString(R.string.str_share_add_friend_item_weixin));
            } else if (childPosition == 1) {
                shareHolder.wayText.setText(activity.getString(R.string.str_share_add_friend_item_qq));
            }
            divider = shareHolder.divider;
            // A new listener is attached on every bind so the share type always follows the
            // current child position.
            shareHolder.shareButton.setOnClickListener(new ShareClickListener(childPosition));
        } else if (groupPosition == VIEWTYPE_LOCATION) {
            divider = locationHolder.divider;
            if (locationFailed) {
                view = inflater.inflate(R.layout.pinnedlist_child_phone_fail, parent, false);
                view.setTag(R.id.addfriendlist_viewtype_tag_key, VIEWTYPE_FAIL);
                return view;
            }
            if (!locationAllowed) {
                view = inflater.inflate(R.layout.pinnedlist_child_location_notallow, parent, false);
                view.setTag(R.id.addfriendlist_viewtype_tag_key, VIEWTYPE_NOT_ALLOW);
                return view;
            }
            // Covers an empty list after the failure and permission checks; getChildrenCount
            // reports one row here, so this placeholder fills it.
            if (locationList == null || locationList.size() == 0) {
                view = inflater.inflate(R.layout.pinnedlist_child_location_empty, parent, false);
                view.setTag(R.id.addfriendlist_viewtype_tag_key, VIEWTYPE_EMPTY);
                return view;
            }

            PeopleNearbyInfo nearByInfo = locationList.get(childPosition);
            locationHolder.nameView.setText(nearByInfo.getDisplayName());
            locationHolder.distanceView.setText(nearByInfo.getDistanceText());

            // Relation 1 always shows a tip; relation 0 picks by status (0 apply button, 1
            // progress, 3 and 4 tips), and any other status leaves the recycled control unchanged.
            if (nearByInfo.getRelation() == 1) {
                locationHolder.showTip("已添加");
            } else if (nearByInfo.getRelation() == 0) {
                int status = nearByInfo.getStatus();
                if (status == 0) {
                    locationHolder.showApplyButton();
                    locationHolder.applyButton.setOnClickListener(new ActionClickListener(0, nearByInfo.getUid(),
                            nearByInfo.getFaceId(), nearByInfo.getNickname()));
                } else if (status == 3) {
                    locationHolder.showTip("网络异常");
                } else if (status == 1) {
                    locationHolder.showProgress();
                } else if (status == 4) {
                    locationHolder.showTip("等待验证");
                }
            }
        }

        // Every row except the group's last gets a 40dp left-indented divider, and the last one
        // runs full width; with three contacts, children 0 and 1 are indented and child 2 is not.
        if (divider != null && childPosition != getChildrenCount(groupPosition) - 1) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) divider.getLayoutParams();
            params.setMargins(CommonUtils.dpToPx(40.0F), 0, 0, 0);
            divider.setLayoutParams(params);
        } else if (divider != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) divider.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            divider.setLayoutParams(params);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        if (groupPosition == VIEWTYPE_PHONE) {
            // An empty list still counts as one row so the placeholder can show; five nearby
            // people give five rows, zero give one.
            count = phoneList.size() == 0 ? 1 : phoneList.size();
        } else if (groupPosition == VIEWTYPE_SHARE) {
            count = 2;
        } else if (groupPosition == VIEWTYPE_LOCATION) {
            count = locationList.size() == 0 ? 1 : locationList.size();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Throws if groupPosition is outside groupNames, which also sets getGroupCount.
        return groupNames[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupNames.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        GroupViewHolder holder;
        // Group rows share one layout, so any recycled view's holder can be reused without a type
        // check.
        if (view != null) {
            holder = (GroupViewHolder) view.getTag();
        } else {
            view = inflateGroupView();
            holder = new GroupViewHolder();
            holder.bindViews(view);
            view.setTag(holder);
        }

        // Badge and location icon are hidden first because a recycled holder may still show them
        // from another group; each branch turns them back on only where needed.
        holder.numberTips.setVisibility(View.GONE);
        holder.locationIcon.setVisibility(View.GONE);
        // Sets the icon and the divider margin for the current state; the check further down can
        // override the margin afterwards.
        holder.setExpanded(isExpanded);

        if (groupPosition == VIEWTYPE_PHONE) {
            holder.setLoading(phoneLoading);
            holder.tagImage.setImageResource(R.drawable.add_ic_linkman);
            holder.tagName.setText(activity.getString(R.string.str_add_contacts));

            if (inviteCount > 0) {
                holder.numberTips.setVisibility(View.VISIBLE);
                holder.numberTips.setText("" + inviteCount);
            } else {
                holder.numberTips.setVisibility(View.GONE);
            }

            // Reads account setting key 40 with default 1; the prompt icon replaces the pulldown
            // icon only when the account phone is empty and that setting is 1.
            int promptFlag = AppContext.getInstance().getAccount().getSettings().getInt(40, 1);
            if (StringUtils.isEmpty(AppContext.getInstance().getAccount().getPhone()) && promptFlag == 1) {
                holder.statusImage.setImageResource(R.drawable.ic_prompt_big);
            } else {
                holder.statusImage.setImageResource(R.drawable.add_ic_pulldown);
            }
        } else if (groupPosition == VIEWTYPE_SHARE) {
            holder.setLoading(false);
            holder.tagImage.setImageResource(R.drawable.add_ic_wechat);
            holder.tagName.setText(activity.getString(R.string.str_share_add_friend_group_title));
        } else if (groupPosition == VIEWTYPE_LOCATION) {
            holder.setLoading(nearbyLoading);
            holder.tagImage.setImageResource(R.drawable.add_ic_location);
            holder.tagName.setText(activity.getString(R.string.str_people_nearby));
            holder.locationIcon.setVisibility(nearbyTipVisible ? View.VISIBLE : View.GONE);
        }

        // A collapsed group whose next group has status 0 gets a 40dp-indented divider; when
        // expanded, setExpanded has already applied the indent.
        if (!isExpanded && groupPosition + 1 < GROUP_SIZE && getGroupStatus(groupPosition + 1) == 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
            params.setMargins(CommonUtils.dpToPx(40.0F), 0, 0, 0);
            holder.divider.setLayoutParams(params);
        }

        // Applied last so it overrides the visibility that setLoading gave the status views.
        if (hideGroupStatus) {
            holder.statusImage.setVisibility(View.GONE);
            holder.statusProgress.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // Returns 0 when the group is collapsed, 2 on its last child when expanded, and 1
        // otherwise; with a group of three children, child 2 gives 2 and children 0 and 1 give 1.
        int childCount = getChildrenCount(groupPosition);
        if (expandableListView.isGroupExpanded(groupPosition)) {
            if (childPosition == childCount - 1) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void configureHeader(View headerView, int firstVisibleGroupPos, int firstVisibleChildPos, final int x) {
        // Views are looked up on every call because the header view keeps no holder; the progress
        // bar and badge start hidden on each call.
        ImageView iv = (ImageView) headerView.findViewById(R.id.imageview_group_status);
        ProgressBar pb = (ProgressBar) headerView.findViewById(R.id.progressbar_group_status);
        pb.setVisibility(View.GONE);
        ImageView tagImage = (ImageView) headerView.findViewById(R.id.imageview_group_tag);
        TextView tagName = (TextView) headerView.findViewById(R.id.textview_group_tagname);
        TextView numberTips = (TextView) headerView.findViewById(R.id.textview_group_numbertips);
        TextView settingText = (TextView) headerView.findViewById(R.id.tv_group_setting);
        numberTips.setVisibility(View.GONE);

        if (firstVisibleGroupPos == VIEWTYPE_PHONE) {
            tagImage.setImageResource(R.drawable.add_ic_linkman);
            tagName.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_add_contacts));

        } else if (firstVisibleGroupPos == VIEWTYPE_SHARE) {
            tagImage.setImageResource(R.drawable.add_ic_apply);
            tagName.setText(activity.getString(R.string.str_share_add_friend_group_title));
        } else if (firstVisibleGroupPos == VIEWTYPE_LOCATION) {
            tagImage.setImageResource(R.drawable.add_ic_location);
            tagName.setText(activity.getString(R.string.str_people_nearby));
        }

        // The header takes its icon from groupStatuses rather than from the list's expansion
        // state, and only the location group shows the setting text, and only when its status is
        // 1.
        if (getGroupStatus(firstVisibleGroupPos) == 1) {
            iv.setImageResource(R.drawable.add_ic_shrink);
            settingText.setVisibility(firstVisibleGroupPos == VIEWTYPE_LOCATION ? View.VISIBLE : View.GONE);
        } else {
            iv.setImageResource(R.drawable.add_ic_pulldown);
            settingText.setVisibility(View.GONE);
        }
        if (hideGroupStatus) {
            iv.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * 获得指定组的状态
     */
    public int getGroupStatus(int groupPos) {
        // The indexOfKey check makes an absent key return 0 rather than relying on the array's own
        // default.
        if (groupStatuses.indexOfKey(groupPos) >= 0) {
            return groupStatuses.get(groupPos);
        }
        return 0;
    }

    /**
     * Pairs a contact with the per-row status that getChildView reads for gender 0 and source 0
     * contacts (0, 1 or 2).
     */
    public static class ChildItem implements Serializable {
        public ContactInfo member;
        public int status;
    }

    static class GroupViewHolder {
        View divider;
        ImageView statusImage;
        ProgressBar statusProgress;
        ImageView tagImage;
        TextView tagName;
        TextView numberTips;
        ImageView locationIcon;

        void bindViews(View view) {
            divider = view.findViewById(R.id.view_group_divider);
            statusImage = (ImageView) view.findViewById(R.id.imageview_group_status);
            statusProgress = (ProgressBar) view.findViewById(R.id.progressbar_group_status);
            tagImage = (ImageView) view.findViewById(R.id.imageview_group_tag);
            tagName = (TextView) view.findViewById(R.id.textview_group_tagname);
            numberTips = (TextView) view.findViewById(R.id.textview_group_numbertips);
            locationIcon = (ImageView) view.findViewById(R.id.iv_group_location);
        }

        /**
         * Swaps the status icon and the progress bar so exactly one of them is visible.
         */
        void setLoading(boolean isLoading) {
            if (isLoading) {
                statusImage.setVisibility(View.GONE);
                statusProgress.setVisibility(View.VISIBLE);
            } else {
                statusImage.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.GONE);
            }
        }

        /**
         * Expanded groups get the shrink icon and a 40dp-indented divider; collapsed groups get
         * the pulldown icon and a full-width divider.
         */
        void setExpanded(boolean isExpanded) {
            if (isExpanded) {
                statusImage.setImageResource(R.drawable.add_ic_shrink);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
                params.setMargins(CommonUtils.dpToPx(40.0F), 0, 0, 0);
                divider.setLayoutParams(params);
            } else {
                statusImage.setImageResource(R.drawable.add_ic_pulldown);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                divider.setLayoutParams(params);
            }
        }
    }

    static class PhoneViewHolder {
        RelativeLayout contentLayout;
        LayoutRolledText rolledText;
        Button actionButton;
        TextView actionText;
        ProgressBar progressBar;
        View divider;

        /**
         * Each show method makes exactly one of progress, button and tip visible, so a recycled
         * row never shows two trailing controls.
         */
        public void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
        }

        public void showAddButton(View.OnClickListener listner) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(listner);
            progressBar.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
        }

        public void showTip(String text) {
            actionText.setText(text);
            actionText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }
    }

    static class ShareViewHolder {
        TextView wayText;
        Button shareButton;
        View divider;
    }

    static class LocationViewHolder {
        TextView nameView, distanceView;
        Button applyButton;
        TextView tipView;
        ProgressBar progressBar;
        View divider;

        /**
         * Like PhoneViewHolder, each show method leaves exactly one of apply button, tip and
         * progress visible.
         */
        public void showApplyButton() {
            applyButton.setVisibility(View.VISIBLE);
            tipView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        public void showTip(String text) {
            applyButton.setVisibility(View.GONE);
            tipView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tipView.setText(text);
        }

        public void showProgress() {
            applyButton.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public interface OnItemActionListener {
        /**
         * Receives the action code (1 from phone rows, 0 from location rows) together with the
         * identifiers of the row that was clicked.
         */
        void onItemAction(int action, String uid, String faceuid, String nickname);
    }

    @NBSInstrumented
    class ActionClickListener implements View.OnClickListener {
        String mUid;
        String faceUid;
        String nickname;
        int action;

        /**
         * Captures the row's identifiers when the row is bound, so a click reports the contact
         * shown at that moment even if the list changes later.
         */
        ActionClickListener(int action, String uid, String faceUid, String nickname) {
            this.mUid = uid;
            this.faceUid = faceUid;
            this.nickname = nickname;
            this.action = action;
        }

        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            // A click with no listener set does nothing besides the trace calls.
            if (listener != null) {
                listener.onItemAction(action, mUid, faceUid, nickname);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    private View inflateGroupView() {
        // Inflated without a parent because group rows are created through this helper alone, with
        // no parent passed in.
        return inflater.inflate(R.layout.pinnedlist_group, null);
    }

    @NBSInstrumented
    class ShareClickListener implements View.OnClickListener {
        int shareType;

        public ShareClickListener(int shareType) {
            this.shareType = shareType;
        }

        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            // The link carries the current account's face id, its URL-encoded nickname, and a rand
            // value of the current time in milliseconds modulo 10000, so the value is always 0 to
            // 9999.
            String faceid = AppContext.getInstance().getAccount().getFaceuid();
            String name = AppContext.getInstance().getAccount().getNickname();
            // For example, at 1700000123456 ms the rand parameter is 3456.
            String jumpUrl = "http://friends.example/frd.html?faceid=" + faceid + "&name=" + URLEncoder.encode(name) +
                    "&rand=" + System.currentTimeMillis() % 10000;
            Logger.d(TAG, "share to external, jumpUrl: " + jumpUrl);
            // The title is formatted from a string resource using the nickname truncated by
            // CharUtils with a limit of 8.
            String title = String.format(activity.getString(R.string.str_share_add_friend_title), CharUtils.truncate(name, 8));
            // shareType 0 publishes a ShareToWeiXinEvent and 1 a ShareToQQEvent, each followed by
            // its own statistics key; any other value publishes nothing.
            if (shareType == 0) {
                ShareToWeiXinEvent shareToWeiXinEvent = new ShareToWeiXinEvent();
                shareToWeiXinEvent.content = jumpUrl;
                shareToWeiXinEvent.title = title;
                shareToWeiXinEvent.url = activity.getString(R.string.str_share_add_friend_subtitle);
                EventPool.getInstance().publish(shareToWeiXinEvent);
                StatisticsManager.peekInstance().reportTo("addfriend_share_by_wx");
            } else if (1 == shareType) {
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
    }

}
