/*
 * Payment plugin entry point whose init hook does nothing.
 */
package com.lemon.faceu.plugin.pay;

import com.lemon.faceu.sdk.plugin.PluginLifecycle;

public class Plugin implements PluginLifecycle {

    @Override
    public void init() {

    }

}
