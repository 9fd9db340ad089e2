/*
 * Keeps a static table from message type to MessageExtension. register replaces any existing entry
 * for that type, and get returns the stored extension or null.
 */
package com.lemon.faceu.services;

import android.util.SparseArray;

import com.lemon.faceu.common.storage.MsgInfo;

import org.json.JSONObject;

public class ExtensionRegistry {

    /**
     * Mutable result holder that handlers fill in; it starts with state STATE_IGNORE and propagate
     * true.
     */
    public static class ExtensionResult{
        public static int STATE_RETRY        = 1;
        public static int STATE_IGNORE       = 2;
        public static int STATE_DONE         = 0;

        public int state = STATE_IGNORE;

        public boolean propagate = true;
    }

    public static interface MessageExtension {
        boolean handle(MsgInfo now_msg, JSONObject base, ExtensionResult retry);
        void onFeedback(String talkerid, long now_time, long fb_time);
    }

    /**
     * Shared static map keyed by int message type, visible to all callers in the package.
     */
    static SparseArray<MessageExtension> extensions = new SparseArray<MessageExtension>();

    public static void register(int msgType, MessageExtension extension) {
        if (extensions.get(msgType) != null) {
            extensions.remove(msgType);
        }

        extensions.put(msgType, extension);
    }

    public static MessageExtension get(int msgType) {
        return extensions.get(msgType);
    }

    public static void unregister(int msgType) {
        extensions.remove(msgType);
    }
}
