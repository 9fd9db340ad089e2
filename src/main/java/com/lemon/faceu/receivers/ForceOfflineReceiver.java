/*
 * Handles a broadcast by only logging an error message and takes no other action on the received
 * intent.
 */
package com.lemon.faceu.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lemon.faceu.sdk.utils.Logger;

public class ForceOfflineReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.e("ForceOfflineReceiver", "onReceive, overseas version dost not need login");
    }
}
