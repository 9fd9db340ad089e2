/*
 * Turns connectivity-change broadcasts into a NetworkStateChangeEvent and publishes it on the
 * shared EventPool. The event carries the state read from NetworkUtils. Boot-completed broadcasts
 * are only logged.
 */
package com.lemon.faceu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

public class FuReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action matches neither branch and does nothing. getAction() is dereferenced
        // directly, so the intent must carry an action.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkStateChangeEvent stateEvent = new NetworkStateChangeEvent();
            // The state is queried from the context at delivery time, not read from the intent.
            stateEvent.state = NetworkUtils.getNetworkState(context);
            Logger.i("FuReceiver", "change network state %d", stateEvent.state);
            EventPool.getInstance().publish(stateEvent);
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Logger.i("FuReceiver", "device boot complete");
        }
    }
}
