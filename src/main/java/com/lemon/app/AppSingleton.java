/*
 * Builds the single AppSingleton when the class loads, and its private constructor stores it in
 * instance.
 */
package com.lemon.app;

@kotlin.Metadata
public final class AppSingleton extends AppDelegate {
    public static AppSingleton instance;

    static {
        new AppSingleton();
    }

    private AppSingleton() {
        this.instance = this;
    }
}
