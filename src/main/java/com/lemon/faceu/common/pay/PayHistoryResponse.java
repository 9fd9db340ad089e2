/*
 * Gson fills these classes from the server's JSON. Annotated fields take the named keys, and the
 * rest (ret, offset, id, serial, value, result) match their own names. Keys the answer lacks leave
 * Java defaults, so lists may be null and numbers 0.
 */
package com.lemon.faceu.common.pay;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the user's coin purchases, as parsed from pay/charge/list. offset is the page to
 * ask for next.
 */
public class PayHistoryResponse {
    int ret;
    PayHistoryData data;

    public int getRet() {
        return ret;
    }

    public PayHistoryData getData() {
        return data;
    }

    public static class PayHistoryData {
        @SerializedName("list")
        List<PayHistoryItem> items;
        @SerializedName("has_more")
        boolean hasMore;
        int offset;

        /**
         * Null when the answer had no list key.
         */
        public List<PayHistoryItem> getItems() {
            return items;
        }

        public boolean hasMore() {
            return hasMore;
        }

        public int getOffset() {
            return offset;
        }
    }

    public static class PayHistoryItem {
        public String id;
        @SerializedName("order_id")
        String orderId;
        String serial;
        @SerializedName("time")
        long timeStamp;
        @SerializedName("meng_count")
        int mengdouCount;
        /**
         * 1 WeChat, 2 Alipay.
         */
        @SerializedName("pay_type")
        int payType;
        int value;
        /**
         * 0 delivered, 1 delivery failed; -1000 while a replenish runs (set here, never sent).
         */
        int result;

        public String getOrderId() {
            return orderId;
        }

        public String getSerial() {
            return serial;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public int getMengdouCount() {
            return mengdouCount;
        }

        /**
         * A payType other than 1 or 2 makes both this and isAlipayPay false.
         */
        public boolean isWechatPay() {
            return payType == 1;
        }

        public boolean isAlipayPay() {
            return payType == 2;
        }

        public int getValue() {
            return value;
        }

        public int getResult() {
            return result;
        }

        /**
         * The only field that can change after parsing; the change stays on this object, and
         * nothing in this class sends it anywhere.
         */
        public void setResult(int result) {
            this.result = result;
        }
    }
}
