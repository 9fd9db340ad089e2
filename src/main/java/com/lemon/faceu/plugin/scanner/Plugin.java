/*
 * Plugin entry point whose init logs the load and creates the scanner singleton, which registers
 * the QR code handler.
 */
package com.lemon.faceu.plugin.scanner;

import com.lemon.faceu.sdk.plugin.PluginLifecycle;
import com.lemon.faceu.sdk.utils.Logger;

public class Plugin implements PluginLifecycle {
    @Override
    public void init() {
        Logger.d("PluginManager", "scanner plugin loaded");
        ScannerManager.getInstance();
    }
}
