/*
 * Routes events to listeners by event id string, either on the caller's thread or on the thread of
 * a given Looper. One shared instance maps each id to an ordered listener list. Registration and
 * removal edit the map under the instance lock. publish copies one list under that lock and calls
 * the listeners outside it, so a listener can add or remove listeners without disturbing the
 * delivery in progress. Delivery follows registration order and stops at the first listener that
 * returns true.
 */
package com.lemon.faceu.sdk.d;

import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import junit.framework.Assert;

public class EventPool {

    static EventPool instance = null;

    static public EventPool getInstance() {
        if (instance == null) {
            instance = new EventPool();
        }
        return instance;
    }

    /**
     * Keyed by BaseEvent.getId(). A list is created on the first add for an id and stays after its
     * last listener is removed, so publish then returns true without calling anyone.
     */
    final HashMap<String, LinkedList<EventListener>> listeners = new HashMap<String, LinkedList<EventListener>>();


    public boolean addListener(String eventId, EventListener listener) {
        synchronized (this) {
            Logger.v("EventPool", "addListener %s", eventId);

            Assert.assertNotNull("EventPool addListener", listener);
            LinkedList<EventListener> listenersList = listeners.get(eventId);
            if (null == listenersList) {
                listenersList = new LinkedList<EventListener>();
                listeners.put(eventId, listenersList);
            }

            // Compares by identity, so adding the same object twice for an id changes nothing and
            // still reports true.
            for (EventListener l : listenersList) {
                if (l == listener) {
                    return true;
                }
            }

            return listenersList.add(listener);
        }
    }

    public boolean removeListener(String eventId, EventListener listener) {
        synchronized (this) {
            Logger.v("EventPool", "removeListener %s", eventId);

            if (null == listener) {
                Logger.e("EventPool", "EventPool removeListener listener is null");
            }

            LinkedList<EventListener> listenersList = listeners.get(eventId);

            // An unknown id gives false. Otherwise remove drops the first entry equal to the
            // listener.
            return (null == listenersList) ? false : listenersList.remove(listener);
        }
    }

    /**
     * publish an event.
     *
     * @param evt the event which will be fired.
     * @return false if nobody listens to this event, otherwise true.
     */
    public boolean publish(BaseEvent evt) {
        Logger.v("EventPool", "publish %s", evt.getId());

        Assert.assertNotNull("EventPool publish", evt);

        final LinkedList<EventListener> listenersList;

        synchronized (this) {
            String eventName = evt.getId();

            LinkedList<EventListener> registered = listeners.get(eventName);
            if (null == registered) {

                Logger.w("EventPool", "Nobody listen this event %s.", eventName);

                return false;
            }

            // The copy lets listeners run without the lock held and unaffected by concurrent adds
            // or removes.
            listenersList = new LinkedList<EventListener>(registered);
        }

        for (EventListener l : listenersList) {
            boolean isSkip = l.onEvent(evt);
            if (isSkip) {
                break;
            }
        }

        return true;
    }

    public void asyncPublish(final BaseEvent evt, Looper looper) {
        Logger.v("EventPool", "asyncPublish %s", evt.getId());
        Assert.assertNotNull("EventPoolImpl.asyncPublish event", evt);
        Assert.assertNotNull("EventPoolImpl.asyncPublish looper", looper);

        Handler handler = new Handler(looper);
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Runs on the looper's thread, and the result of publish is dropped.
                publish(evt);
            }
        });
    }

}
