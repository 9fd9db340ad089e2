package com.lemon.faceu.common.order;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's list of coin (mengdou) goods for sale, as parsed from pay/pricelist. The raw JSON
 * is kept so the list can be cached and shown before the next answer.
 */
public class MengdouResponse {
    int ret;
    MengdouData data;
    /**
     * Gson skips transient fields, so this is never read from the answer; requestGoods sets it
     * after parsing.
     */
    transient String json;

    public int getRet() {
        return ret;
    }

    public MengdouData getData() {
        return data;
    }

    public String getJson() {
        return json;
    }

    public static class MengdouData {
        /**
         * Null when the answer has no "goods" key.
         */
        @SerializedName("goods")
        List<MengdouItem> goodsList;

        public List<MengdouItem> getGoodsList() {
            return goodsList;
        }
    }

    public static class MengdouItem {
        @SerializedName("goods_id")
        String goodsId;
        @SerializedName("value_text")
        String valueText;
        @SerializedName("money_text")
        String moneyText;
        @SerializedName("alipay_disabled")
        boolean aliPayDisabled;
        @SerializedName("wxpay_disabled")
        boolean wxPayDisabled;

        public String getGoodsId() {
            return goodsId;
        }

        public String getValueText() {
            return valueText;
        }

        public String getMoneyText() {
            return moneyText;
        }

        public boolean isAliPayDisabled() {
            return aliPayDisabled;
        }

        public boolean isWxPayDisabled() {
            return wxPayDisabled;
        }
    }
}
