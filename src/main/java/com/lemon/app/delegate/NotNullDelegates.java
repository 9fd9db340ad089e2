/*
 * Hands out write-once property delegates through the static Factory, whose createNotNull returns
 * a new NotNullVar on every call, so each property keeps its own value.
 */
package com.lemon.app.delegate;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.properties.ReadWriteProperty;

@kotlin.Metadata
public final class NotNullDelegates {

    public static final Factory Factory = new Factory(null);

    @kotlin.Metadata
    public static final class Factory {
        public final <T> ReadWriteProperty<Object, T> createNotNull() {
            return new NotNullVar<>();
        }

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

    }

}
