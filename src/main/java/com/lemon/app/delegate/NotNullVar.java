package com.lemon.app.delegate;

import g.c.a.e_2;
import g.f.h_2;

@g.a_2
public final class NotNullVar<T> implements g.d.a_2<Object, T> {
    private T value;

    /**
     * Write-once: after a non-null value is stored, any further assignment throws. Storing null
     * leaves it unset.
     */
    @Override
    public void a(Object thisRef, h_2<?> prop, T value) {
        e_2.k(prop, "property");
        if (this.value != null) {
            throw new IllegalStateException(prop.getName() + " is already initialized!");
        } else {
            this.value = value;
        }
    }
}
