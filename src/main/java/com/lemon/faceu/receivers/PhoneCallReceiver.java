/*
 * Maps telephony broadcasts to events on the shared EventPool. An outgoing-call broadcast
 * publishes a PhoneOutgoingCallEvent. Any other broadcast queries TelephonyManager's current call
 * state and publishes a PhoneCallEvent only while the phone is ringing.
 */
package com.lemon.faceu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lemon.faceu.common.events.PhoneCallEvent;
import com.lemon.faceu.common.events.PhoneOutgoingCallEvent;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

public class PhoneCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			PhoneOutgoingCallEvent phoneEvent = new PhoneOutgoingCallEvent();
			EventPool.getInstance().publish(phoneEvent);
		} else {
			// Every action other than outgoing call reaches this branch, and the state comes from
			// the system service rather than the intent.
			TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tManager.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING:
					PhoneCallEvent phoneEvent = new PhoneCallEvent();
					EventPool.getInstance().publish(phoneEvent);
					Logger.i("PhoneCallReceiver", "phone call state ringing");
					break;
				// Off-hook and idle publish nothing, so listeners hear of an incoming call only at
				// the ringing stage.
				case TelephonyManager.CALL_STATE_OFFHOOK :
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					break;
				default:
			}
		}
	}
}
