package com.lemon.faceu.plugin.tingyun;

import com.lemon.faceu.sdk.plugin.PluginLifecycle;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * Called through PluginLifecycle; logs first, then creates and registers the reporter.
 */
public class Plugin implements PluginLifecycle {
    @Override
    public void init() {
        Logger.d("PluginManager", "scanner plugin loaded");

        // Creating the reporter registers it with the app context
        TingyunReporter.getInstance();
    }
}
