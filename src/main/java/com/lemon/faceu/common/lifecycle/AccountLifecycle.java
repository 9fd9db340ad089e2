package com.lemon.faceu.common.lifecycle;

/**
 * A part of the app that lives with the account: the core calls it once an account is set (login,
 * or the last login restored at start) and again when the account is reset (logout).
 */
public interface AccountLifecycle {
    /**
     * Also called at registration when an account is already open.
     */
    void onAccountPostSet();

    default void onAccountReset() {
    }
}
