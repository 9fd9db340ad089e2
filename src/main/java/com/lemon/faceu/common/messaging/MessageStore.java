/*
 * Declares the contract for local message storage and call signalling. It covers listener
 * registration per conversation, message inserts, status updates and deletes, and queries for
 * conversations, pages, drafts and unread counts. It also covers call setup, refusal, cancel and
 * stop messages, rooms and interactions. Results come back through LoadCallback or
 * MessageListener, which declare no methods, so callers and implementations must agree on the
 * concrete types they pass. Many operations also take a Looper next to the callback.
 */
package com.lemon.faceu.common.messaging;

import android.os.Looper;

import java.util.ArrayList;

public interface MessageStore {

    /**
     * Has no methods and serves only as the declared type of the callbacks that the write, query
     * and call methods take.
     */
    public interface LoadCallback {}

    public interface MessageListener {}

    // ── Write operations ──

    public void updateMessageStatus(long rowId, int newStatus, String newClientId, String oldClientId);

    /**
     * A registration is identified by looper, conversation id and listener, and unregisterListener
     * takes the same three values.
     */
    public void registerListener(Looper looper, String conversationId, MessageListener listener);

    public void unregisterListener(Looper looper, String conversationId, MessageListener listener);

    public void deleteMessages(Looper looper, String mailId, ArrayList<String> msgIds,
                                        LoadCallback callback);

    // ── Query operations ──

    public void loadConversation(Looper looper, String mailId,
                                          LoadCallback callback);

    public void loadUnreadCount(String friendUid, String field,
                                             LoadCallback callback);

    public void saveDraft(String mailId, String draft,
                                   LoadCallback callback);

    /**
     * insertMessage and sendInteraction are the only methods here that return a value, and both
     * return a long as well as taking a callback.
     */
    public long insertMessage(Looper looper, int msgType, long clientId, int sendMailType,
                                       String toUid, String msgContent,
                                       LoadCallback callback);

    public void loadMessagesPage(Looper looper, String mailId, String field, int all, int locationId,
                                          LoadCallback callback);

    public void loadDraft(Looper looper, String mailId,
                                   LoadCallback callback);

    public void markConversationRead(Looper looper, String mailId,
                                              LoadCallback callback);

    // ── Calls (video chat signalling) ──

    public void refuseCall(Looper looper, String talkerId, String groupId, int version, int reason,
                           LoadCallback callback);

    public void sendCallMessage(String talkerId, String groupId, LoadCallback callback);

    /**
     * Unlike sendCallMessage, this legacy variant takes a Looper and no talker id.
     */
    public void sendLegacyCallMessage(Looper looper, String groupId, LoadCallback callback);

    public void cancelCall(String talkerId, String groupId, LoadCallback callback);

    public void sendStopMessage(Looper looper, String groupId, LoadCallback callback);

    public void sendLegacyStopMessage(Looper looper, String groupId, LoadCallback callback);

    /**
     * Invite handling reports through a MessageListener, as registerListener does, rather than a
     * LoadCallback.
     */
    public void handleInvite(Looper looper, String groupId, MessageListener listener);

    public void handleLegacyInvite(Looper looper, String groupId, MessageListener listener);

    public void createRoom(Looper looper, String voipTag, ArrayList<String> memberIds, LoadCallback callback);

    /**
     * Sends an interaction (an effect played on the other side) and returns the id of the message
     * sent.
     */
    public long sendInteraction(Looper looper, int actType, long itemId, int effectDuration, String groupId,
                                String toUid, LoadCallback callback);

    /**
     * Takes no callback and returns nothing, unlike the other interaction call.
     */
    public void reportInteractionStatus(long msgId, int status, String groupId, String talkerId);

}
