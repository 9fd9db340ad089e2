package com.lemon.faceu.redpoint;

/**
 * The contacts tab's point: new friend requests and registered phone contacts counted since the
 * page was last seen (resetAccumulated), else a dot for settings.
 */
public class CompositeBadge extends RedPointObserver {
    FriendBadge friendBadge;
    InboxBadge inboxBadge;
    SettingBadge settingBadge;
    int seenCount = 0;

    final Callback partCallback = new Callback() {
        @Override
        public void onChanged() {
            check();
        }
    };

    public CompositeBadge(Callback callback) {
        super(callback);
        friendBadge = new FriendBadge(partCallback);
        inboxBadge = new InboxBadge(partCallback);
        settingBadge = new SettingBadge();
        check();
    }

    int total() {
        return friendBadge.getBadgeCount() + inboxBadge.getBadgeCount();
    }

    @Override
    protected void update() {
        if (null == friendBadge) {
            // the parts are not made yet while the base constructor runs
            return;
        }
        if (total() < seenCount) {
            seenCount = total();
        }
        badgeCount = total() - seenCount;
        if (badgeCount > 0) {
            type = 2;
        } else {
            type = settingBadge.getType() == 3 ? 3 : -1;
        }
    }

    /**
     * What is counted now counts as seen.
     */
    public void resetAccumulated() {
        seenCount = total();
        check();
    }

    @Override
    public void release() {
        super.release();
        friendBadge.release();
        inboxBadge.release();
        settingBadge.release();
    }
}
