/*
 * Builds the single ProxyApp at class load, and its private constructor stores it in instance.
 */
package com.lemon.proxy;

import com.lemon.app.AppDelegate;

@kotlin.Metadata
public final class ProxyApp extends AppDelegate {
    public static ProxyApp instance;

    static {
        new ProxyApp();
    }

    private ProxyApp() {
        this.instance = this;
    }
}
