package com.lemon.faceu.common.pay;

/**
 * The server's answer to a replenish request (pay/order/repay); result 0 means the coins were
 * delivered.
 */
public class OrderResponse {
    int ret;
    OrderData data;

    public OrderData getData() {
        return data;
    }

    /**
     * Null when the answer has no data.
     */
    public static class OrderData {
        int result;

        public int getResult() {
            return result;
        }
    }
}
