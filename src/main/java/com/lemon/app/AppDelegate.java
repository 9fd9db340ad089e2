package com.lemon.app;

import android.app.Application;

import com.lemon.app.delegate.NotNullDelegates;

import g.c.a.e_2;
import g.c.a.j_2;
import g.f.h_2;

@g.a_2
public class AppDelegate {

    /**
     * Each delegate is a fresh write-once holder; a second non-null assignment throws
     * IllegalStateException.
     */
    private final g.d.a_2 applicationDelegate = NotNullDelegates.Factory.createNotNull();
    private final g.d.a_2 appNameDelegate = NotNullDelegates.Factory.createNotNull();

    public void init(Application context, String appName) {
        e_2.k(context, "context");
        e_2.k(appName, "appName");
        // The application is set before the name, so a repeated init throws here and leaves
        // appName untouched.
        setApplication(context);
        setAppName(appName);
    }

    public final void setApplication(Application application) {
        e_2.k(application, "<set-?>");
        this.applicationDelegate.a(this, $$delegatedProperties[0], application);
    }

    public final void setAppName(String appName) {
        e_2.k(appName, "<set-?>");
        this.appNameDelegate.a(this, $$delegatedProperties[1], appName);
    }

    /**
     * Index 0 must stay application and index 1 appName; the setters address these properties by
     * position.
     */
    static final h_2[] $$delegatedProperties = new h_2[]{(h_2) j_2.a(new g.c.a.h_2(j_2.H(AppDelegate.class), "application", "getApplication()Landroid/app/Application;")), (h_2) j_2.a(new g.c.a.h_2(j_2.H(AppDelegate.class), "appName", "getAppName()Ljava/lang/String;"))};
}
