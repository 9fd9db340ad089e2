package com.lemon.app.delegate;

import g.c.a.d_2;

@g.a_2
public final class NotNullDelegates {

    public static final Factory Factory = new Factory(null);

    @g.a_2
    public static final class Factory {
        /**
         * Returns a new holder on every call, so properties never share state.
         */
        public final <T> g.d.a_2<Object, T> createNotNull() {
            return new NotNullVar<>();
        }

        private Factory() {
        }

        public Factory(d_2 marker) {
            this();
        }

    }

}
