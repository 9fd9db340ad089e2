/*
 * Runs a WeChat Pay payment: requestPay fetches order parameters from the server,
 * orderInfoCallback builds a PayReq from them and sends it through the WeChat API, and the result
 * later arrives as a WxPayResultEvent on the event pool. The prepayId and seq fields are written
 * when the request is sent and read when the result event and the order query callback arrive, so
 * only the most recent payment can be matched. Success leads to a server order query, while cancel
 * and failure are reported to the listener and recorded with OrderStatusRequest.
 */
package com.lemon.faceu.plugin.pay.weixin;

import android.content.Context;

import com.lemon.faceu.plugin.externalshare.weixin.WeixinShareHelper;
import com.lemon.faceu.plugin.pay.OrderQueryRequest;
import com.lemon.faceu.plugin.pay.OrderStatusRequest;
import com.lemon.faceu.plugin.pay.PayCallbacks;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.tencent.mm.sdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

public class WxinPayManager implements PayCallbacks {
    Context mContext;
    PayCallbacks.PayStatusListener payCallback;

    public WxinPayManager(Context ctx, PayCallbacks.PayStatusListener cb) {
        mContext = ctx;
        payCallback = cb;
        // Registration happens in the constructor, so every manager receives every WeChat pay
        // result event and relies on the prepay id check to ignore ones that are not its own.
        EventPool.getInstance().addListener("WXinPayRespEvent", payRespListener);
    }

    WxOrderInfoRequest.WxOrderInfoCallback orderInfoCallback = new WxOrderInfoRequest.WxOrderInfoCallback() {

        @Override
        public void onOrderInfoResult(int ret, JSONObject jsonObject) {
            Logger.i("WXinPayManager", "GetWXinPayOrderInfoCallback ret:%d", ret);
            // A null object means the order request failed, and ret carries the server's code or
            // -1.
            if (jsonObject == null) { // 获取订单失败
                if (ret == 1002) {
                    payCallback.onPayResult(3, null, 0, null, "failed to get wxpay order");
                } else if (ret == 1012) {
                    payCallback.onPayResult(6, null, 0, null, "expired to get wxpay order");
                } else {
                    payCallback.onPayResult(1, null, 0, null, "failed to get wxpay order with result code:" + ret);
                }
            } else {
                payCallback.onPayCancelled();
                try {
                    PayReq req = new PayReq();
                    req.appId = jsonObject.getString("appid");
                    req.packageValue = jsonObject.getString("package");
                    req.timeStamp = jsonObject.getString("timestamp");
                    req.sign = jsonObject.getString("sign");
                    req.partnerId = jsonObject.getString("partnerid");
                    req.prepayId = jsonObject.getString("prepayid");
                    req.nonceStr = jsonObject.getString("noncestr");
                    // seq and prepayId are stored before sending so the result event can be
                    // matched to this request and the later query can name the order.
                    seq = jsonObject.getString("seq");
                    prepayId = req.prepayId;
                    // A false return from sendReq means the request was not handed to WeChat, and
                    // code 4 is reported with the order's seq.
                    if (!WeixinShareHelper.getApi(mContext).sendReq(req)) { // 请求发送失败
                        payCallback.onPayResult(4, seq, 0, null, "failed to send wxpay req");
                    }
                } catch (JSONException e) {
                    Logger.i("WXinPayManager", "parser error " + e.getMessage());
                }
            }
        } // End onOrderInfoResult
    };

    String prepayId, seq;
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

    EventListener payRespListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            WxPayResultEvent resultEvent = (WxPayResultEvent) e;
            // An event is ignored unless this manager has sent a request and its prepay id equals
            // the event's, which drops results that belong to other or earlier payments.
            if (StringUtils.isEmpty(prepayId) || !prepayId.equals(resultEvent.prepayId)) {
                Logger.i("WXinPayManager", "prepay id not match!");
                return false;
            }

            Logger.i("WXinPayManager", "pay resp code: %d", resultEvent.resultCode);
            if (payCallback != null) {
                // In this branch the server is told "cancel" before the listener gets code 5.
                if (resultEvent.resultCode == -2) { // 用户取消
                    OrderStatusRequest req = new OrderStatusRequest(seq, "cancel");
                    req.start();
                    payCallback.onPayResult(5, seq, 0, null, "wechat pay canceld");
                } else {
                    // Only code 0 counts as success and leads to an order query; every other code
                    // except -2 gives code 1 and status "fail".
                    boolean suc = resultEvent.resultCode == 0;
                    if (suc) {
                        OrderQueryRequest req = new OrderQueryRequest(seq, queryCallback);
                        req.start();
                    } else {
                        OrderStatusRequest req = new OrderStatusRequest(seq, "fail");
                        req.start();
                        payCallback.onPayResult(1, seq, 0, null, "failed to pay with status:" + resultEvent.resultCode);
                    }
                }
            }
            // Returns false in every case, matched events included.
            return false;
        }
    };

    /**
     * The amount goes to the server unchanged, and the flow continues in orderInfoCallback.
     */
    public void requestPay(long price) {
        WxOrderInfoRequest wxReq = new WxOrderInfoRequest(orderInfoCallback, price);
        wxReq.start();
    }
}
