package com.lemon.faceu.sdk.plugin;

/**
 * A plugin of the app; init runs once when the plugin is loaded.
 */
public interface PluginLifecycle {

    /**
     * Runs once, when the plugin is loaded; setup that must not repeat belongs here.
     */
    void init();
}
