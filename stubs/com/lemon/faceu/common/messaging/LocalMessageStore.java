package com.lemon.faceu.common.messaging;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's IM message service (outside code: the IM SDK of the larger program, not
 * served). It keeps what it is given in memory: messages under the ids it hands out, drafts,
 * listeners per conversation, rooms, and per group the call messages sent, cancelled, refused and
 * stopped. It sends nothing to anybody, and since LoadCallback and MessageListener
 * declare no methods, it reports nothing back.
 */
public class LocalMessageStore implements MessageStore {

    /** Makes this the app-wide store of {@link MessageStoreHolder}. */
    public static void install() {
        MessageStoreHolder.store = new LocalMessageStore();
    }

    final AtomicLong nextId = new AtomicLong(1);
    final Map<Long, Object[]> messages = new HashMap<>();
    final Map<String, List<MessageListener>> listeners = new HashMap<>();
    final Map<String, String> drafts = new HashMap<>();
    final Map<String, List<String>> rooms = new HashMap<>();
    final Map<String, List<String>> callLog = new HashMap<>();

    synchronized void log(String groupId, String entry) {
        List<String> entries = callLog.get(groupId);
        if (entries == null) {
            callLog.put(groupId, entries = new ArrayList<>());
        }
        entries.add(entry);
    }

    @Override
    public synchronized void updateMessageStatus(long rowId, int newStatus, String newClientId, String oldClientId) {
        Object[] row = messages.get(rowId);
        if (row != null) {
            row[0] = newStatus;
            row[1] = newClientId;
        }
    }

    @Override
    public synchronized void registerListener(Looper looper, String conversationId, MessageListener listener) {
        List<MessageListener> list = listeners.get(conversationId);
        if (list == null) {
            listeners.put(conversationId, list = new ArrayList<>());
        }
        list.add(listener);
    }

    @Override
    public synchronized void unregisterListener(Looper looper, String conversationId, MessageListener listener) {
        List<MessageListener> list = listeners.get(conversationId);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public synchronized void deleteMessages(Looper looper, String mailId, ArrayList<String> msgIds, LoadCallback callback) {
        for (String id : msgIds) {
            messages.remove(Long.valueOf(id));
        }
    }

    @Override
    public void loadConversation(Looper looper, String mailId, LoadCallback callback) {
    }

    @Override
    public void loadUnreadCount(String friendUid, String field, LoadCallback callback) {
    }

    @Override
    public synchronized void saveDraft(String mailId, String draft, LoadCallback callback) {
        drafts.put(mailId, draft);
    }

    @Override
    public synchronized long insertMessage(Looper looper, int msgType, long clientId, int sendMailType, String toUid,
                                           String msgContent, LoadCallback callback) {
        long id = nextId.getAndIncrement();
        messages.put(id, new Object[]{0, String.valueOf(clientId), msgType, sendMailType, toUid, msgContent});
        return id;
    }

    @Override
    public void loadMessagesPage(Looper looper, String mailId, String field, int all, int locationId, LoadCallback callback) {
    }

    @Override
    public void loadDraft(Looper looper, String mailId, LoadCallback callback) {
    }

    @Override
    public void markConversationRead(Looper looper, String mailId, LoadCallback callback) {
    }

    @Override
    public void refuseCall(Looper looper, String talkerId, String groupId, int version, int reason, LoadCallback callback) {
        log(groupId, "refuse " + talkerId + " " + reason);
    }

    @Override
    public void sendCallMessage(String talkerId, String groupId, LoadCallback callback) {
        log(groupId, "call " + talkerId);
    }

    @Override
    public void sendLegacyCallMessage(Looper looper, String groupId, LoadCallback callback) {
        log(groupId, "call");
    }

    @Override
    public void cancelCall(String talkerId, String groupId, LoadCallback callback) {
        log(groupId, "cancel " + talkerId);
    }

    @Override
    public void sendStopMessage(Looper looper, String groupId, LoadCallback callback) {
        log(groupId, "stop");
    }

    @Override
    public void sendLegacyStopMessage(Looper looper, String groupId, LoadCallback callback) {
        log(groupId, "stop");
    }

    @Override
    public void handleInvite(Looper looper, String groupId, MessageListener listener) {
        registerListener(looper, groupId, listener);
        log(groupId, "invite");
    }

    @Override
    public void handleLegacyInvite(Looper looper, String groupId, MessageListener listener) {
        handleInvite(looper, groupId, listener);
    }

    @Override
    public synchronized void createRoom(Looper looper, String voipTag, ArrayList<String> memberIds, LoadCallback callback) {
        rooms.put(voipTag != null ? voipTag : "room" + nextId.getAndIncrement(), memberIds);
    }

    @Override
    public long sendInteraction(Looper looper, int actType, long itemId, int effectDuration, String groupId, String toUid,
                                LoadCallback callback) {
        long id = nextId.getAndIncrement();
        log(groupId, "interaction " + id + " " + itemId + " to " + toUid);
        return id;
    }

    @Override
    public void reportInteractionStatus(long msgId, int status, String groupId, String talkerId) {
        log(groupId, "interaction " + msgId + " status " + status);
    }
}
