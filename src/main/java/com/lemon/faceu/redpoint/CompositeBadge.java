package com.lemon.faceu.redpoint;

/**
 * The contacts tab's red point: the friend requests and the newly joined contacts together,
 * counted from the last resetAccumulated (when the contacts page was seen). Type 2 with that
 * count, or -1 when nothing came since. release() lets go of the points it holds and reads them
 * afresh.
 */
public class CompositeBadge {
    final RedPointObserver.Callback callback;
    FriendBadge friendBadge;
    InboxBadge inboxBadge;
    /** The total already seen; only what came after it is shown. */
    int seenCount = 0;

    /**
     * Both parts report through this one callback, so a change in either reaches the owner.
     */
    final RedPointObserver.Callback partCallback = new RedPointObserver.Callback() {
        @Override
        public void onChanged() {
            if (callback != null) {
                callback.onChanged();
            }
        }
    };

    public CompositeBadge(RedPointObserver.Callback callback) {
        this.callback = callback;
        friendBadge = new FriendBadge(partCallback);
        inboxBadge = new InboxBadge(partCallback);
    }

    int total() {
        return friendBadge.getBadgeCount() + inboxBadge.getBadgeCount();
    }

    public int getBadgeCount() {
        // A total that went down (requests read elsewhere) lowers what counts as seen.
        if (total() < seenCount) {
            // For example, with 5 seen and the total down to 3, seen becomes 3. A later rise to 4
            // then shows 1 instead of 0.
            seenCount = total();
        }
        return total() - seenCount;
    }

    public int getType() {
        return getBadgeCount() > 0 ? 2 : -1;
    }

    public void resetAccumulated() {
        // Everything counted so far becomes seen, so the count shows 0 until something new comes.
        seenCount = total();
        partCallback.onChanged();
    }

    public void release() {
        friendBadge.release();
        inboxBadge.release();
        // The new parts read their stores afresh and register again.
        friendBadge = new FriendBadge(partCallback);
        inboxBadge = new InboxBadge(partCallback);
        partCallback.onChanged();
    }
}
