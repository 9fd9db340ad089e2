package com.lemon.faceu.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lemon.faceu.booter.BooterReceiver;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The manifest's receivers: network and call broadcasts become events, the boot arms the alarm. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    static List<String> listen(String... ids) {
        final List<String> seen = new ArrayList<>();
        for (String id : ids) {
            EventPool.getInstance().addListener(id, new EventListener() {
                @Override
                public boolean onEvent(BaseEvent event) {
                    seen.add(event.getId());
                    return false;
                }
            });
        }
        return seen;
    }

    @Test
    public void broadcastsReachTheManifestReceiversAndBecomeEvents() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> seen = listen("NetworkStateChangeEvent", "PhoneCallEvent", "PhoneOutgoingCallEvent");

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        // a phone state change while idle publishes nothing, ringing publishes the call event
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[NetworkStateChangeEvent, PhoneOutgoingCallEvent, PhoneCallEvent]", seen.toString());
    }

    @Test
    public void bootArmsOneAlarmAndCancelDropsIt() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long before = System.currentTimeMillis();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        long after = System.currentTimeMillis();

        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        long wake = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
        assertTrue(wake >= before + 15 * 60 * 1000 && wake <= after + 15 * 60 * 1000);
        // a second broadcast re-arms instead of adding one
        new BooterReceiver.AlarmReceiver().onReceive(app, new Intent());
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        BooterReceiver.AlarmReceiver.cancelAlarm(app);
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }
}
