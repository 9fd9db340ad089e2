/*
 * Plugin entry point whose init creates and registers the ExternalShareManager singleton.
 */
package com.lemon.faceu.plugin.externalshare;

import com.lemon.faceu.sdk.plugin.PluginLifecycle;

public class Plugin implements PluginLifecycle {
    @Override
    public void init() {
        ExternalShareManager.getInstance();
    }
}
