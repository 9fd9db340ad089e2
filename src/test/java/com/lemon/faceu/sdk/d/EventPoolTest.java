/*
 * Checks EventPool's dispatch by event id. publish calls the listeners added for the event's id in
 * the order they were added, and a listener returning true stops the ones after it. publish
 * returns false for an id nobody listens to, and asyncPublish only queues delivery on the given
 * Looper. Each test builds its own pool and log.
 */
package com.lemon.faceu.sdk.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Events reach the listeners of their id, in order, until one consumes them. */
@RunWith(RobolectricTestRunner.class)
public class EventPoolTest {

    static class TestEvent extends BaseEvent {
        TestEvent(String id) {
            this.id = id;
        }
    }

    /**
     * Every call appends "name:id" to the shared log and returns the fixed flag. The log's order
     * is therefore the dispatch order, and the flag decides whether later listeners are reached.
     */
    static EventListener recorder(final List<String> log, final String name, final boolean consume) {
        return new EventListener() {
            @Override
            public boolean onEvent(BaseEvent event) {
                log.add(name + ":" + event.getId());
                return consume;
            }
        };
    }

    @Test
    public void publishReachesListenersOfTheIdInOrder() {
        EventPool pool = new EventPool();
        List<String> log = new ArrayList<>();
        pool.addListener("A", recorder(log, "first", false));
        pool.addListener("A", recorder(log, "second", false));
        pool.addListener("B", recorder(log, "other", false));

        assertTrue(pool.publish(new TestEvent("A")));
        assertEquals("[first:A, second:A]", log.toString());
    }

    @Test
    public void consumingListenerStopsLaterOnes_andRemovedOrMissingListenersGetNothing() {
        EventPool pool = new EventPool();
        List<String> log = new ArrayList<>();
        EventListener removed = recorder(log, "removed", false);
        pool.addListener("A", removed);
        pool.addListener("A", recorder(log, "consumer", true));
        pool.addListener("A", recorder(log, "late", false));
        // Removing before publishing lets one log check two things: "removed" is skipped, and
        // "late", added after the consumer, is never called.
        pool.removeListener("A", removed);

        pool.publish(new TestEvent("A"));
        assertEquals("[consumer:A]", log.toString());
        assertFalse(pool.publish(new TestEvent("nobody")));
    }

    @Test
    public void asyncPublishDeliversOnTheLooper() {
        EventPool pool = new EventPool();
        List<String> log = new ArrayList<>();
        pool.addListener("A", recorder(log, "main", false));

        pool.asyncPublish(new TestEvent("A"), Looper.getMainLooper());
        // The empty log right after asyncPublish shows nothing ran inline; idling the main looper
        // then runs the queued delivery.
        assertTrue(log.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[main:A]", log.toString());
    }
}
