/*
 * Callback that reports a single success flag for an asynchronous operation.
 */
package com.lemon.faceu.chatting;

/**
 * 结果回调
 */

public interface ResultCallback {

    void onResult(boolean ret);

}
