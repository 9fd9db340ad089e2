/*
 * Keeps a sorted list of session items, each a stored session paired with its contact or chat
 * group, and tells subclasses when that list changes. A full reload runs on the shared work looper
 * at creation and after contact changes. Storage callbacks for new messages, send status and added
 * sessions are turned into published session update events. Those events are handled on the work
 * looper, where the list is patched by talker id, sorted newest first and passed to
 * onSessionListChanged or onSingleSessionUpdated. Storage and event listeners are attached in
 * registerListeners and detached in onDestroyView, while the refresh listener follows onResume and
 * onPause.
 */
package com.lemon.faceu.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.RefreshListEvent;
import com.lemon.faceu.common.events.UpdateMultiSessionEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.storage.ChatGroupInfo;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.storage.SessionInfo;
import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.session.SessionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Nothing in this class calls registerListeners, so a subclass must call it; without that call
 * only the onCreate reload and the resume refresh reach the list.
 */
public abstract class SessionBaseFragment extends Fragment {

    /**
     * Created in onCreate and rewritten only by tasks on the work looper. Each rebuild edits a
     * working copy and then clears and refills this list. The copy holds the same SessionItem
     * objects, so a copyFrom on an item shows here before the swap.
     */
    List<SessionItem> sessionItems;

    /**
     * Attached only between onResume and onPause, so onRefreshList runs only while the fragment is
     * resumed.
     */
    EventListener refreshListListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            onRefreshList();
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must exist before refreshAllSessionList, because the posted load clears and
        // refills this same list. The load runs later on the work looper, so the list is still
        // empty when onCreate returns.
        sessionItems = new ArrayList<>();
        refreshAllSessionList();
    }

    /**
     * Moves the work from the publishing thread to the work looper, so updateMultiSession's
     * storage reads run there. sessionIds is final so the posted runnable can capture it.
     */
    EventListener multiSessionUpdateListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            final List sessionIds = ((UpdateMultiSessionEvent) event).sessionIds;
            // A new Handler on the shared work looper is made for each event. Runnables posted to
            // one looper run one at a time in posting order, so successive updates do not overlap.
            Handler workThread = new Handler(AppContext.getInstance().getWorkHandler().getLooper());
            workThread.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("SessionBaseFragment", "mUpdateMultiSessionEventLsn, updateMultiSession, talkerids size:%d",
                            sessionIds.size());
                    updateMultiSession(sessionIds);
                }
            });
            return false;
        }
    };

    /**
     * In this event msgContent carries a talker id, as set by the two message listeners below. The
     * update then runs on the work looper, like the multi-session update.
     */
    EventListener singleSessionCurMsgListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            final String talkerId = ((UpdateSingleSessionCurmsgEvent) event).msgContent;
            Handler workThread = new Handler(AppContext.getInstance().getWorkHandler().getLooper());
            workThread.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("SessionBaseFragment", "mUpdateSingleSessionCurmsgEventLsn, updateSingleSession, talkers:%s", talkerId);
                    updateSingleSession(talkerId);
                }
            });
            return false;
        }
    };

    /**
     * Unlike the other two update listeners, this one does no storage work and posts straight to
     * the main looper, so onSingleSessionUpdated runs on the UI thread for status changes.
     */
    EventListener singleSessionStatusListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            final String talkerId = ((UpdateSingleSessionStatusEvent) event).sessionId;
            Logger.d("SessionBaseFragment", "mUpdateSingleSessionStatusEventLsn, updateView, talkers:%s", talkerId);
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSingleSessionUpdated(talkerId);
                }
            });
            return false;
        }
    };

    /**
     * Any bulk contact change rebuilds the whole list from storage instead of patching it.
     */
    EventListener manyContactInfoUpdateListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            refreshAllSessionList();
            return false;
        }
    };

    /**
     * Fires for contact storage event 2. A key that no longer resolves to a contact is logged and
     * ignored; any other key reloads the full list.
     */
    StringKeyCache.StringEventListener contactModifyListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, String key, int messageThreadId) {
            if(AppContext.getInstance().getAccount().getContactStorage().getContact(key) == null) {
                Logger.e("SessionBaseFragment", "database notify this is a contact been modify, but i can't find it");
                return ;
            }
            refreshAllSessionList();
        }
    };

    /**
     * A new session for a non-official uid becomes a one-element UpdateMultiSessionEvent, so it
     * takes the same patch path as batch updates instead of a full reload.
     */
    StringKeyCache.StringEventListener contactAddedListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, String key, int messageThreadId) {
            if(OfficialAccountHelper.isOfficialUid(key)) {
                return ;
            }
            List<String> sessionIds = new ArrayList<>();
            sessionIds.add(key);
            UpdateMultiSessionEvent updateEvent = new UpdateMultiSessionEvent();
            updateEvent.sessionIds = sessionIds;
            EventPool.getInstance().publish(updateEvent);
        }
    };

    /**
     * Each add here has a matching remove in onDestroyView with the same storage, event code and
     * listener. msgSendStatusListener is added for codes 0 and 2 but acts only on 0.
     */
    protected void registerListeners() {
        AppContext.getInstance().getAccount().getMsgStorage().addListener(2, newMsgListener);
        AppContext.getInstance().getAccount().getMsgStorage().addListener(0, msgSendStatusListener);
        AppContext.getInstance().getAccount().getMsgStorage().addListener(2, msgSendStatusListener);
        AppContext.getInstance().getAccount().getSessionStorage().addListener(1, contactAddedListener);
        AppContext.getInstance().getAccount().getContactStorage().addListener(2, contactModifyListener);
        EventPool.getInstance().addListener("UpdateMultiSessionEvent", multiSessionUpdateListener);
        EventPool.getInstance().addListener("UpdateSingleSessionCurmsgEvent", singleSessionCurMsgListener);
        EventPool.getInstance().addListener("UpdateSingleSessionStatusEvent", singleSessionStatusListener);
        EventPool.getInstance().addListener("ManyContactInfoUpdateEvent", manyContactInfoUpdateListener);
    }

    @Override
    public void onDestroyView() {

        // Detaching here, before the view is gone, stops storage callbacks and update events from
        // reaching a fragment without a view. The removal order differs from registration, but
        // each pair is covered.
        AppContext.getInstance().getAccount().getMsgStorage().removeListener(2, newMsgListener);
        AppContext.getInstance().getAccount().getMsgStorage().removeListener(0, msgSendStatusListener);
        AppContext.getInstance().getAccount().getMsgStorage().removeListener(2, msgSendStatusListener);
        AppContext.getInstance().getAccount().getContactStorage().removeListener(2, contactModifyListener);
        AppContext.getInstance().getAccount().getSessionStorage().removeListener(1, contactAddedListener);

        EventPool.getInstance().removeListener("UpdateMultiSessionEvent", multiSessionUpdateListener);
        EventPool.getInstance().removeListener("UpdateSingleSessionCurmsgEvent", singleSessionCurMsgListener);
        EventPool.getInstance().removeListener("UpdateSingleSessionStatusEvent", singleSessionStatusListener);
        EventPool.getInstance().removeListener("ManyContactInfoUpdateEvent", manyContactInfoUpdateListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // Pairs with the add in onResume, so list refreshes are not requested while the fragment
        // is paused.
        EventPool.getInstance().removeListener("RefreshListEvent", refreshListListener);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is added before publishing, so the RefreshListEvent sent below can reach
        // this fragment and trigger onRefreshList each time the page comes back.
        EventPool.getInstance().addListener("RefreshListEvent", refreshListListener);

        RefreshListEvent backToSessionListEvent = new RefreshListEvent();
        EventPool.getInstance().asyncPublish(backToSessionListEvent, Looper.getMainLooper());
    }

    /**
     * Returns at once. The calling thread never touches storage, and the result comes later
     * through onSessionListChanged, called on the work looper.
     */
    void refreshAllSessionList() {
        Logger.d("SessionBaseFragment", "refreshAllSessionList");
        Handler workHandler = new Handler(AppContext.getInstance().getWorkHandler().getLooper());
        workHandler.post(new LoadSessionsRunnable());
    }

    LongKeyCache.LongEventListener newMsgListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int event, long key, int messageThreadId) {
            switch(event) {
                case 2: {
                    // Only notifications with bit 0x10000 set in messageThreadId are handled; for
                    // example 0x10003 passes and 0x00003 is ignored.
                    if((0x10000 & messageThreadId) != 0) {
                        MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(key);
                        if(msgInfo != null) {
                            String talkerId = msgInfo.getTalkerId();
                            long localId = ChatMsgHelper.getLocalIdBySession(talkerId);
                            // -1 means the helper has no local id for this talker, so the last
                            // local id is read from message storage using the filter list.
                            if(-1L == localId) {
                                int[] filters = {500, 0, 1, 300};
                                localId = AppContext.getInstance().getAccount().getMsgStorage().getLastLocalId(talkerId, filters);
                            }

                            // Still -1 means no matching message is left, so the session is
                            // deleted and no update event is published from here.
                            if(localId == -1) {
                                AppContext.getInstance().getAccount().getSessionStorage().deleteSession(talkerId);
                                return;
                            }
                            // The session is synced before publishing, so updateSingleSession,
                            // reading storage on the work looper, sees the new current message.
                            ChatMsgHelper.syncSessionWithLocalId(talkerId, localId);
                            UpdateSingleSessionCurmsgEvent singleSessionEvent = new UpdateSingleSessionCurmsgEvent();
                            singleSessionEvent.msgContent = talkerId;
                            EventPool.getInstance().publish(singleSessionEvent);
                        }
                    }
                } break;
            }
        }
    };

    /**
     * Reacts only to event 0. A sent message of type 500 becomes its session's current message,
     * using the message's own key as the local id, and a single-session update is then published
     * for its talker.
     */
    LongKeyCache.LongEventListener msgSendStatusListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int event, long key, int messageThreadId) {

            switch(event) {
                case 0: {
                    MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(key);
                    if(msgInfo != null && msgInfo.getMsgType() == 500 && msgInfo.isSend()) {
                        ChatMsgHelper.syncSessionWithLocalId(msgInfo.getTalkerId(), key);
                        UpdateSingleSessionCurmsgEvent singleSessionEvent = new UpdateSingleSessionCurmsgEvent();
                        singleSessionEvent.msgContent = msgInfo.getTalkerId();
                        EventPool.getInstance().publish(singleSessionEvent);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Called on the work looper after a full reload or a patch that may add, remove or reorder
     * items. The argument is the sessionItems field itself, not a copy. onSingleSessionUpdated, by
     * contrast, is called both from the main looper and from the work looper.
     */
    public abstract void onSessionListChanged(List<SessionItem> sessionItems);

    /**
     * 列表页获得焦点时刷新
     */
    public abstract void onRefreshList();

    /**
     * single session update in session list page
     */
    public abstract void onSingleSessionUpdated(String talkerId);

    /**
     * Full rebuild, posted to the work looper by refreshAllSessionList. It reads every stored
     * session, pairs each with a contact (type 0) or chat group (type 1), sorts the result and
     * swaps it into sessionItems.
     */
    class LoadSessionsRunnable implements Runnable {
        public LoadSessionsRunnable() {
        }

        @Override
        public void run() {
            // The lists are raw, so each entry is cast to SessionInfo below, and a null entry is
            // skipped.
            List sessionInfoList = AppContext.getInstance().getAccount().getSessionStorage().getAllSessions();
            List sessionItems = new ArrayList();
            for (int i = 0; i < sessionInfoList.size(); ++i) {
                SessionItem item = new SessionItem();
                item.sessionInfo = ((SessionInfo) sessionInfoList.get(i));

                if (item.sessionInfo == null) {
                    continue;
                }
                // Session types other than 0 and 1 leave target null, so they fall into the reset
                // branch below and are left out.
                if (item.sessionInfo.getSessionType() == 0) {
                    item.target = AppContext.getInstance().getAccount().getContactStorage().getContact(item.sessionInfo.getTalkerId());
                } else if (item.sessionInfo.getSessionType() == 1)
                    item.target = AppContext.getInstance().getAccount().getMassInfoStorage().getChatGroup(item.sessionInfo.getTalkerId());

                // A session whose contact or group cannot be found is kept out of the list, and
                // its unread message, call and burn counts are reset to 0 and written back.
                if (item.target == null) {
                    item.sessionInfo.setUnreadNormalMsg(0);
                    item.sessionInfo.setUnreadVoipMsg(0);
                    item.sessionInfo.setUnreadBurnMsg(0);
                    AppContext.getInstance().getAccount().getSessionStorage().updateSession(item.sessionInfo.getTalkerId(), item.sessionInfo);
                } else {
                    sessionItems.add(item);
                }
            }

            // Sorting the local list before the swap means sessionItems is cleared and refilled
            // only once, already in final order.
            Collections.sort(sessionItems, new SessionComparator());
            Logger.d("SessionBaseFragment", "GetAllSessionInfoRunnable, session count: " + sessionItems.size());

            SessionBaseFragment.this.sessionItems.clear();
            SessionBaseFragment.this.sessionItems.addAll(sessionItems);
            onSessionListChanged(SessionBaseFragment.this.sessionItems);
        }
    }

    /**
     * compare casts both arguments to SessionItem and reads sessionInfo, so it can only sort lists
     * of SessionItems whose sessionInfo is set, as the load and update paths ensure.
     */
    public class SessionComparator implements Comparator {
        public SessionComparator() {
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSessions((SessionItem) lhs, (SessionItem) rhs);
        }

        // newest order time first, ties broken by the larger current message local id
        public int compareSessions(SessionItem lhsItem, SessionItem rhsItem) {
            long o1 = lhsItem.sessionInfo.getOrderTime();
            long o2 = rhsItem.sessionInfo.getOrderTime();

            // Defaults to 1 (lhs after rhs), so lhs sorts first only with a strictly newer order
            // time, or an equal order time and a larger current message local id; equal order
            // times and equal local ids give 0.
            // Example: order times 100 and 100 with local ids 7 and 5 give -1, so the session with
            // id 7 comes first.
            int r = 1;

            // When o1 < o2, r stays 1. For example, order times 90 against 100 give 1, and 100
            // against 90 give -1.
            if (o1 >= o2) {
                if (o1 > o2)
                    r = -1;
                else if (lhsItem.sessionInfo.getCurMsgLocalId() > rhsItem.sessionInfo.getCurMsgLocalId()) {
                    r = -1;
                } else if (lhsItem.sessionInfo.getCurMsgLocalId() == rhsItem.sessionInfo.getCurMsgLocalId()) {
                    r = 0;
                }
            }

            return r;
        }
    }

    /**
     * Applies each talker id in turn. A session missing from storage, or one with an empty talker
     * id, removes the first matching item. An item already in the list is updated in place.
     * Otherwise a new item is added if its contact or group exists. Example: ids [a, b], with a
     * deleted from storage and b already listed, remove a and refresh b, then the list is sorted
     * once.
     */
    void updateMultiSession(List<String> talkerIds) {
        List list = new ArrayList();
        // Shallow copy: the SessionItem objects are shared with sessionItems, so copyFrom below
        // changes them at once, while adds and removes wait for the swap.
        list.addAll(sessionItems);

        for (int i = 0; i < talkerIds.size(); i++) {
            String talkerId = talkerIds.get(i);

            SessionInfo sessionInfo = AppContext.getInstance().getAccount().getSessionStorage().getSession(talkerId);
            if ((sessionInfo == null) || StringUtils.isEmpty(sessionInfo.getTalkerId())) {
                Logger.i("SessionBaseFragment", "updateMultiSession, remove, talkerid:%s", new Object[]{talkerId});

                for (int j = 0; j < list.size(); j++) {
                    if (!((SessionItem) list.get(j)).sessionInfo.getTalkerId().equals(talkerId))
                        continue;
                    // remove(int) removes by index, and the break right after it removes at most
                    // one item for each id.
                    list.remove(j);

                    Logger.i("SessionBaseFragment", "updateMultiSession, remove succ, talkerid:%s", new Object[]{talkerId});
                    break;
                }
                continue;
            }

            Logger.i("SessionBaseFragment", "updateMultiSession, mod or add, talkerid:%s, localid:%d", new Object[]{sessionInfo.getTalkerId(), Long.valueOf(sessionInfo.getCurMsgLocalId())});

            boolean bFound = false;
            for (int j = 0; j < list.size(); j++) {
                if (!((SessionItem) list.get(j)).sessionInfo.getTalkerId().equals(sessionInfo.getTalkerId()))
                    continue;
                bFound = true;
                ((SessionItem) list.get(j)).sessionInfo.copyFrom(sessionInfo);
                Logger.i("SessionBaseFragment", "updateMultiSession, mod succ, talkerid:%s, localid:%d", new Object[]{sessionInfo.getTalkerId(), Long.valueOf(sessionInfo.getCurMsgLocalId())});
                break;
            }
            if (bFound)
                continue;
            SessionItem item = new SessionItem();
            // A new item needs its target. A type 0 session without a stored contact, a type 1
            // session without a group, or a session of any other type is not added.
            if (sessionInfo.getSessionType() == 0) {
                ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(talkerId);
                if (contactsInfo == null) {
                    continue;
                }

                item.sessionInfo = sessionInfo;
                item.target = contactsInfo;
                // This loop only logs another type 0 item with the same uid; the add below still
                // happens.
                for (int j = 0; j < list.size(); j++)
                {
                    if (((SessionItem) list.get(j)).sessionInfo.getSessionType() != 0 ||
                            !((ContactsInfo) ((SessionItem) list.get(j)).target).getUid().equals(contactsInfo.getUid())
                    ) {
                        continue;
                    }
                    Logger.e("SessionBaseFragment", "updateMultiSession, add exist talkerid, talkerid:%s ", new Object[]{contactsInfo.getUid()});
                }

                list.add(item);

                Logger.i("SessionBaseFragment", "UpdateMultiSessionFreshAll, add succ, talkerid:%s, localid:%d", new Object[]{sessionInfo.getTalkerId(), Long.valueOf(sessionInfo.getCurMsgLocalId())});
            }
            else if (sessionInfo.getSessionType() == 1) {
                ChatGroupInfo chatGroupInfo = AppContext.getInstance().getAccount().getMassInfoStorage().getChatGroup(talkerId);
                if ((chatGroupInfo == null)) {
                    continue;
                }
                item.sessionInfo = sessionInfo;
                item.target = chatGroupInfo;
                list.add(item);

                Logger.i("SessionBaseFragment", "UpdateMultiSessionFreshAll, add succ, talkerid:%s, localid:%d", new Object[]{sessionInfo.getTalkerId(), Long.valueOf(sessionInfo.getCurMsgLocalId())});
            }

        }

        // Sorted once after every id has been applied, however many items were added, changed or
        // removed.
        Collections.sort(list, new SessionComparator());

        sessionItems.clear();
        sessionItems.addAll(list);

        // Removes at most the first item whose session is an official message. The break ends the
        // for-each right after remove, before its iterator moves on over the changed list.
        for (SessionItem item : sessionItems)
        {
            if (OfficialAccountHelper.isOfficialMessage(item.sessionInfo)) {
                sessionItems.remove(item);
                break;
            }
        }

        // The subclass is notified even when no id changed the list.
        onSessionListChanged(sessionItems);
    }

    /**
     * Handles one talker id with three outcomes. A removal sorts and calls onSessionListChanged.
     * An in-place update calls only onSingleSessionUpdated, without sorting or the
     * official-message filter. An add, or an add skipped for a missing target, sorts, filters and
     * calls onSessionListChanged.
     */
    void updateSingleSession(String talkerId) {
        List list = new ArrayList();
        list.addAll(sessionItems);

        SessionInfo sessionInfo = AppContext.getInstance().getAccount().getSessionStorage().getSession(talkerId);

        if ((sessionInfo == null) || StringUtils.isEmpty(sessionInfo.getTalkerId()))
        {
            Logger.i("SessionBaseFragment", "updateSingleSession, remove, talkerid:%s", new Object[]{talkerId});
            for (int j = 0; j < list.size(); j++) {
                if (!((SessionItem) list.get(j)).sessionInfo.getTalkerId().equals(talkerId))
                    continue;
                list.remove(j);
                Logger.i("SessionBaseFragment", "updateSingleSession, remove succ, talkerid:%s", new Object[]{talkerId});
                break;
            }
            // The removal path skips the official-message filter that the add path runs.
            Collections.sort(list, new SessionComparator());

            sessionItems.clear();
            sessionItems.addAll(list);
            onSessionListChanged(sessionItems);
            return;
        }

        Logger.i("SessionBaseFragment", "updateSingleSession, mod or add, talkerid:%s, localid:%d", new Object[]{sessionInfo.getTalkerId(), Long.valueOf(sessionInfo.getCurMsgLocalId())});

        boolean bFound = false;
        for (int j = 0; j < list.size(); j++) {
            if (!((SessionItem) list.get(j)).sessionInfo.getTalkerId().equals(sessionInfo.getTalkerId()))
                continue;
            bFound = true;
            ((SessionItem) list.get(j)).sessionInfo.copyFrom(sessionInfo);
            Logger.i("SessionBaseFragment", "updateSingleSession, mod succ, talkerid:%s, localid:%d", new Object[]{sessionInfo.getTalkerId(), Long.valueOf(sessionInfo.getCurMsgLocalId())});
            break;
        }
        // The found path keeps the old order even if copyFrom changed the order time, and
        // subclasses are told about this one talker only.
        if (bFound)
        {
            sessionItems.clear();
            sessionItems.addAll(list);
            onSingleSessionUpdated(talkerId);
            return;
        }

        SessionItem item = new SessionItem();
        // Unlike updateMultiSession, a missing contact or group does not skip ahead. The unchanged
        // list is still sorted, filtered and reported below.
        if (sessionInfo.getSessionType() == 0) {
            ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(talkerId);
            if (contactsInfo != null) {
                item.sessionInfo = sessionInfo;
                item.target = contactsInfo;

                for (int i = 0; i < list.size(); i++)
                {
                    if (((SessionItem) list.get(i)).sessionInfo.getSessionType() != 0 ||
                            !((ContactsInfo) ((SessionItem) list.get(i)).target).getUid().equals(contactsInfo.getUid())
                    ) {
                        continue;
                    }
                    Logger.e("SessionBaseFragment", "updateSingleSessionCurMsgFreshSingle, add exist talkerid, talkerid:%s", new Object[]{contactsInfo.getUid()});
                }

                list.add(item);

                Logger.i("SessionBaseFragment", "updateSingleSessionCurMsgFreshSingle, add succ, talkerid:%s, localid:%d", new Object[]{sessionInfo.getTalkerId(), Long.valueOf(sessionInfo.getCurMsgLocalId())});
            }
        }
        else if (sessionInfo.getSessionType() == 1) {
            ChatGroupInfo chatGroupInfo = AppContext.getInstance().getAccount().getMassInfoStorage().getChatGroup(talkerId);
            if (chatGroupInfo != null) {
                item.sessionInfo = sessionInfo;
                item.target = chatGroupInfo;
                list.add(item);

                Logger.i("SessionBaseFragment", "updateSingleSessionCurMsgFreshSingle, add succ, talkerid:%s, localid:%d", new Object[]{sessionInfo.getTalkerId(), Long.valueOf(sessionInfo.getCurMsgLocalId())});
            }
        }

        Collections.sort(list, new SessionComparator());

        sessionItems.clear();
        sessionItems.addAll(list);

        // As in updateMultiSession, only the first official-message item is removed, and the break
        // follows the remove before the iterator advances.
        for (SessionItem sessionItem : sessionItems){
            if (OfficialAccountHelper.isOfficialMessage(sessionItem.sessionInfo)) {
                sessionItems.remove(sessionItem);
                break;
            }
        }

        onSessionListChanged(sessionItems);
    }
}
