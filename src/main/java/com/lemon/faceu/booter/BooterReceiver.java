/*
 * Keeps a one-shot wake-up alarm re-arming itself: each broadcast the receiver gets cancels the
 * pending alarm and schedules a new one 15 minutes later, so it keeps firing. cancelAlarm and
 * installAlarm share the static alarmIntent. cancelAlarm sets it to null so that the next
 * installAlarm builds a fresh PendingIntent.
 */
package com.lemon.faceu.booter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lemon.faceu.sdk.utils.Logger;

public class BooterReceiver {

    public static class AlarmReceiver extends BroadcastReceiver {

        /**
         * Pending broadcast shared by cancelAlarm and installAlarm; null means there is no alarm
         * to cancel and installAlarm must create one.
         */
        static PendingIntent alarmIntent = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            if(context == null || intent == null){
                return;
            }

            // Cancel comes first so that the alarmIntent reset to null is rebuilt by installAlarm.
            cancelAlarm(context);
            installAlarm(context);
        }

        public static void cancelAlarm(Context context) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(am == null){
                Logger.e("BooterReceiver", "setup alarm failed, can't get system service");
                return;
            }

            if(alarmIntent == null){
               Logger.i("BooterReceiver", "intent is null, don't need cancel");
                return;
            }

            am.cancel(alarmIntent);
            // Cancelling the PendingIntent itself as well as the alarm; the null below forces
            // installAlarm to create a new one.
            alarmIntent.cancel();
            alarmIntent = null;
        }

        public static void installAlarm(Context context) {
            Logger.i("BooterReceiver", "installSvrAlarm");

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(am == null){
                Logger.e("BooterReceiver", "setup alarm failed, can't get system service");
                return;
            }

            Intent intent = null;
            // An existing alarmIntent is reused as it is; FLAG_CANCEL_CURRENT only applies when
            // one is created.
            if(alarmIntent == null){
                intent = new Intent(context, AlarmReceiver.class);
                alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // 15 * 60 * 1000 = 900000 ms ahead of the current wall-clock time.
            long wakeTime = System.currentTimeMillis() + 15 * 60 * 1000; //15 mins
            // set schedules a single alarm; repetition comes only from onReceive calling
            // installAlarm again.
            am.set(AlarmManager.RTC_WAKEUP, wakeTime, alarmIntent);
        }

    }
}
