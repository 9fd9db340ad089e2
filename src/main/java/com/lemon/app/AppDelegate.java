/*
 * Keeps the Application and an app name as write-once values, each backed by its own NotNullVar
 * delegate from NotNullDelegates. init checks both arguments for null and then stores them through
 * the two setters. Each setter hands its delegate the matching KProperty from
 * $$delegatedProperties, so error messages carry the property name. Because a NotNullVar rejects a
 * second write, init or either setter can succeed only once per instance.
 */
package com.lemon.app;

import android.app.Application;

import com.lemon.app.delegate.NotNullDelegates;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

@kotlin.Metadata
public class AppDelegate {

    private final ReadWriteProperty applicationDelegate = NotNullDelegates.Factory.createNotNull();
    private final ReadWriteProperty appNameDelegate = NotNullDelegates.Factory.createNotNull();

    public void init(Application context, String appName) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(appName, "appName");
        setApplication(context);
        setAppName(appName);
    }

    public final void setApplication(Application application) {
        Intrinsics.checkParameterIsNotNull(application, "<set-?>");
        this.applicationDelegate.setValue(this, $$delegatedProperties[0], application);
    }

    public final void setAppName(String appName) {
        Intrinsics.checkParameterIsNotNull(appName, "<set-?>");
        this.appNameDelegate.setValue(this, $$delegatedProperties[1], appName);
    }

    /**
     * Index 0 describes application and index 1 describes appName, and the setters rely on this
     * order.
     */
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppDelegate.class), "application", "getApplication()Landroid/app/Application;")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppDelegate.class), "appName", "getAppName()Ljava/lang/String;"))};
}
