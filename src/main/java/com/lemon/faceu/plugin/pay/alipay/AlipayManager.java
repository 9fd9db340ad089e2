/*
 * Runs an Alipay payment in three stages that share the activity and listener given to the
 * constructor. First, requestPay asks the server for a signed order string. Then alipayCallback
 * either reports the failure to the listener or starts an AlipayPayThread with that string, and
 * the thread calls the blocking PayTask.payV2 away from the caller. Finally, depending on the
 * returned resultStatus, the thread either asks the server for the order through
 * OrderQueryRequest, or reports a failure or cancel and records that status with
 * OrderStatusRequest.
 */
package com.lemon.faceu.plugin.pay.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.lemon.faceu.plugin.pay.OrderQueryRequest;
import com.lemon.faceu.plugin.pay.OrderStatusRequest;
import com.lemon.faceu.plugin.pay.PayCallbacks;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.Map;

public class AlipayManager implements PayCallbacks {
    Activity activity;
    PayCallbacks.PayStatusListener payCallback;

    public AlipayManager(Activity ctx, PayCallbacks.PayStatusListener cb) {
        activity = ctx;
        payCallback = cb;
    }
    /**
     * Carries everything the payment needs in its own fields, because a static nested class cannot
     * reach the manager's fields.
     */
    static class AlipayPayThread extends Thread {
        String orderString, seq;
        Activity activity;
        PayCallbacks.PayStatusListener payCallback;

        public AlipayPayThread(String orderString, Activity activity, String seq, PayCallbacks.PayStatusListener cb) {
            this.orderString = orderString;
            this.seq = seq;
            this.activity = activity;
            this.payCallback = cb;
        }

        /**
         * Receives the server's order query: on success only the price is forwarded as a status
         * update, otherwise code 2 is reported with whatever price and product the query returned.
         */
        OrderQueryRequest.OrderQueryCallback queryCallback = new OrderQueryRequest.OrderQueryCallback() {
            @Override
            public void onResult(boolean b, int price, String product) {
                if (b) {
                    payCallback.onStatusUpdate(seq, price);
                } else {
                    payCallback.onPayResult(2, seq, price, product, "failed to query order");
                }
            }
        };

        @Override
        public void run() {
            super.run();

            PayTask aliPay = new PayTask(activity);
            // payV2 blocks until the Alipay flow returns, which is why it runs on this separate
            // thread rather than on the caller's.
            Map<String, String> outMap = aliPay.payV2(orderString, true);
            // 支付结果
            String resultCode = outMap.get("resultStatus");
            Logger.i("AlipayManager", "pay ret %s", resultCode);

            // The constant is on the left of each equals, so a missing resultStatus (null) does
            // not throw and falls into the else branch as an ordinary failure.
            if ("9000".equals(resultCode) || "8000".equals(resultCode) || "6004".equals(resultCode)) { // 9000、8000、6004 时向服务器查询订单
                OrderQueryRequest req = new OrderQueryRequest(seq, queryCallback);
                req.start();
            } else {
                String status = "fail";
                // Only 6001 is treated as a cancel, giving listener code 5 and server status
                // "cancel"; any other code, null included, gives code 1 and status "fail".
                if ("6001".equals(resultCode)) {
                    payCallback.onPayResult(5, seq, 0, null, "pay cancled");
                    status = "cancel";
                } else {
                    payCallback.onPayResult(1, seq, 0, null, "failed to pay with status:" + resultCode);
                }

                // For both cancel and failure the listener hears first and the server is told the
                // final status afterwards.
                OrderStatusRequest req = new OrderStatusRequest(seq, status);
                req.start();
            }
        } // End run
    } // End AlipayPayThread

    AlipayOrderInfoRequest.AlipayOrderInfoCallback alipayCallback = new AlipayOrderInfoRequest.AlipayOrderInfoCallback() {

        @Override
        public void onOrderInfoResult(int ret, String prestr, String seq) {
            Logger.i("AlipayManager", "GetAlipayOrderInfoCallback ret:%d", ret);
            // An empty prestr means no order string arrived; AlipayOrderInfoRequest passes null on
            // every failure, with ret holding the server's ret field or -1.
            if (StringUtils.isEmpty(prestr)) { // 获取订单失败
                if (ret == 1002) {
                    payCallback.onPayResult(3, null, 0, null, "failed to get ali order");
                } else if (ret == 1012) {
                    payCallback.onPayResult(6, null, 0, null, "expired to get ali order");
                } else {
                    payCallback.onPayResult(1, null, 0, null, "failed to get ali order with result code:" + ret);
                }
            } else {
                payCallback.onPayCancelled();
                // The seq from the server identifies the order in every later listener call and
                // server request.
                AlipayPayThread thread = new AlipayPayThread(prestr, activity, seq, payCallback);
                thread.start();
            }
        }
    };

    /**
     * The price is sent unchanged as the money field; the result arrives later, asynchronously, in
     * alipayCallback.
     */
    public void requestPay(long price) {
        AlipayOrderInfoRequest aliReq = new AlipayOrderInfoRequest(alipayCallback, price);
        aliReq.start();
    }
}
