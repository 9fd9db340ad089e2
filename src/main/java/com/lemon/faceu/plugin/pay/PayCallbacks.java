/*
 * Declares the listener through which payment flows report a cancellation, a final result and
 * order status changes.
 */
package com.lemon.faceu.plugin.pay;

public interface PayCallbacks {
    interface PayStatusListener {
        void onPayCancelled();

        void onPayResult(int statusCode, String payChannel, int errCode, String result, String payDestinations);

        void onStatusUpdate(String orderSeq,int orderStatus);
    }
}
