/*
 * Decides whether an upgrade prompt should appear and opens it. isUpgradeEnabled reads setting 196
 * from the account settings, and needUpgrade combines that flag with a non-empty stored upgrade
 * info string. scheduleUpgradeFragment posts a task to the given handler that reloads that string
 * and opens UpgradeRemindFragment for result only when the string is non-empty. registerMessageIds
 * only removes registrations from ExtensionRegistry.
 */
package com.lemon.faceu.upgrade2;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.services.ExtensionRegistry;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.upgrade.UpgradeRemindFragment;

public class UpgradeChecker {

    public static final String TAG = UpgradeChecker.class.getSimpleName();

    /**
     * Request code passed with the upgrade fragment launch.
     */
    private final int upgradeFragmentId = 189;

    /**
     * Unregisters twelve fixed ids and registers none.
     */
    public void registerMessageIds() {
        ExtensionRegistry.unregister(21);
        ExtensionRegistry.unregister(20);
        ExtensionRegistry.unregister(1);
        ExtensionRegistry.unregister(30);
        ExtensionRegistry.unregister(200);
        ExtensionRegistry.unregister(0);
        ExtensionRegistry.unregister(500);
        ExtensionRegistry.unregister(700);
        ExtensionRegistry.unregister(800);
        ExtensionRegistry.unregister(1100);
        ExtensionRegistry.unregister(2000);
        ExtensionRegistry.unregister(4000);
    }

    public boolean isUpgradeEnabled() {
        // The setting defaults to 0 when absent. Only a stored value of exactly 1 enables the
        // upgrade, so 0, 2 or any other value yields false.
        int flag = AppContext.getInstance().getAccount().getSettings().getInt(196, 0);
        boolean result = false;
        result = (flag == 1);
        Logger.d(TAG, "flag = %b", result);
        return result;
    }

    /**
     * Whether an upgrade waits to be shown: the upgrade is enabled and its info is stored.
     */
    public boolean needUpgrade() {
        return isUpgradeEnabled() && !TextUtils.isEmpty(UpgradeManager.loadUpgradeInfo());
    }

    public void scheduleUpgradeFragment(Handler handler, final FullScreenFragment fragment) {
        // Either argument being null makes the call a silent no-op, and nothing is posted.
        if (null == handler || null == fragment) {
            return;
        }

        Runnable schedule = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // The info is read when the task runs, not when it is scheduled. If it is cleared
                // during the delay, no fragment opens.
                String info = UpgradeManager.loadUpgradeInfo();
                bundle.putString("upgrade_arg", info);

                if (!TextUtils.isEmpty(info)) {
                    bundle.putBoolean("upgrade_msg_show_no_tips", true);
                    fragment.startFragmentForResult(upgradeFragmentId, UpgradeRemindFragment.class, bundle);
                    Logger.d(TAG, "session app upgrade fragment show %s", info);
                }
            }
        };

        // The task runs 200 ms later on the handler's thread.
        handler.postDelayed(schedule, 200);
    }
}
