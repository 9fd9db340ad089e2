/*
 * Holds one value for a delegated property and lets it be written once. setValue keeps the first
 * value and throws on any later write, while getValue throws until a value exists. Both messages
 * name the property.
 */
package com.lemon.app.delegate;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

@kotlin.Metadata
public final class NotNullVar<T> implements ReadWriteProperty<Object, T> {
    private T value;

    /**
     * Reading before a value is stored throws, as Kotlin's notNull delegate does.
     */
    @Override
    public T getValue(Object thisRef, KProperty<?> prop) {
        Intrinsics.checkParameterIsNotNull(prop, "property");
        if (this.value == null) {
            throw new IllegalStateException("Property " + prop.getName() + " should be initialized before get.");
        }
        return this.value;
    }

    @Override
    public void setValue(Object thisRef, KProperty<?> prop, T value) {
        Intrinsics.checkParameterIsNotNull(prop, "property");
        // Emptiness is judged by null, so writing null leaves the holder unset and a later write
        // still goes through.
        if (this.value != null) {
            throw new IllegalStateException(prop.getName() + " is already initialized!");
        } else {
            this.value = value;
        }
    }
}
