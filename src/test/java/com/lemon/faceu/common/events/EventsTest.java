/*
 * Checks routing by event id. One test compares each loadable events class's getId with its source
 * file name. The other registers a listener on the EventPool singleton under one id, publishes
 * events of two ids and expects only the matching one to reach it.
 */
package com.lemon.faceu.common.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events are routed by their id: each event's id is its class name (one is named otherwise on purpose). */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void eachEventCarriesItsRoutingId() throws Exception {
        // The path is relative, so the test needs the module directory as its working directory;
        // if the directory is absent, listFiles returns null and the loop throws.
        File[] sources = new File("src/main/java/com/lemon/faceu/common/events").listFiles();
        int checked = 0;
        for (File f : sources) {
            String name = f.getName().replace(".java", "");
            Class<?> cls;
            try {
                // A source file whose class cannot be loaded is skipped and not counted.
                cls = Class.forName("com.lemon.faceu.common.events." + name);
            } catch (ClassNotFoundException stillOutOfTheBuild) {
                continue;
            }
            // Only a class whose first public constructor takes no arguments is built by
            // reflection; otherwise an EffectOrFilterBtnClickEvent made with (1, 2) is checked.
            BaseEvent event = cls.getConstructors()[0].getParameterCount() == 0
                    ? (BaseEvent) cls.getConstructor().newInstance()
                    : new EffectOrFilterBtnClickEvent(1, 2);
            String expected = name.equals("MainPageSwitchEvent") ? "MainPgaerSwitchEvent" : name;
            assertEquals(expected, event.getId());
            checked++;
        }
        // The count makes a run that loads few or none of the classes fail instead of passing with
        // nothing checked.
        assertTrue(checked > 70);
    }

    @Test
    public void listenersGetTheEventsOfTheirId() {
        final BaseEvent[] got = new BaseEvent[1];
        EventListener listener = new EventListener() {
            @Override
            public boolean onEvent(BaseEvent event) {
                got[0] = event;
                return false;
            }
        };
        // Listeners are keyed by event id, and the pool is a singleton, so this listener is
        // removed at the end.
        EventPool.getInstance().addListener("NewMsgEvent", listener);
        EventPool.getInstance().publish(new GoForegroundEvent());
        assertEquals(null, got[0]);
        NewMsgEvent msg = new NewMsgEvent();
        EventPool.getInstance().publish(msg);
        assertSame(msg, got[0]);
        EventPool.getInstance().removeListener("NewMsgEvent", listener);
    }
}
