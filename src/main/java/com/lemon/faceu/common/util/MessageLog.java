/*
 * Keeps a short rolling log of recent messages that can be dumped as one newline-separated string.
 */
package com.lemon.faceu.common.util;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class MessageLog {
    /**
     * Bounded log of recent messages. Both addMessage and dumpMessages synchronize on this
     * instance.
     */
    Queue<String> messageQueue = new LinkedList();

    public void logFormatted(String format, Object... args) {
        addMessage(String.format(Locale.ENGLISH, format, args));
    }

    public synchronized void addMessage(String inputMsg) {
        // Size is checked before adding, so the queue settles at 31 entries: at 31 the oldest is
        // dropped, then the new one added.
        if (this.messageQueue.size() > 30) {
            this.messageQueue.poll();
        }
        this.messageQueue.add(inputMsg);
    }

    public synchronized String dumpMessages() {
        StringBuilder sb = new StringBuilder();
        for (String str : this.messageQueue) {
            sb.append(str).append("\n");
        }
        return sb.toString();
    }
}
