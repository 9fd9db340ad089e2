/*
 * Each public call builds its request parameters, hands them with its ApiUrls endpoint to post,
 * and maps the JSON answer to a typed result with the shared Gson. The balance call instead reads
 * one number and stores it in the account's settings. post adds the account's uid and token and
 * turns the HttpManager callback into a one-value Observable. One instance is shared through
 * getInstance.
 */
package com.lemon.faceu.common.order;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.pay.OrderResponse;
import com.lemon.faceu.common.pay.PayHistoryResponse;
import com.lemon.faceu.common.util.GsonHolder;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

/**
 * The app server's coin (mengdou) shop: goods for sale, the user's balance, the purchase history
 * and the re-delivery of a purchase. Each call posts once when subscribed; an answer with a
 * nonzero ret still reaches the subscriber (its ret tells), a transport failure is an error.
 */
public class OrderService {
    static OrderService instance;

    /**
     * Created lazily on the first call; synchronized so that two threads racing at first use get
     * the same instance.
     */
    public static synchronized OrderService getInstance() {
        if (instance == null) {
            instance = new OrderService();
        }
        return instance;
    }

    public Observable<MengdouResponse> requestGoods() {
        return post(ApiUrls.priceListUrl, new HashMap<String, Object>()).map(new Function<JSONObject, MengdouResponse>() {
            @Override
            public MengdouResponse apply(JSONObject json) {
                // Parsed from the text of the JSONObject, so field names follow the
                // @SerializedName keys of MengdouResponse. json is transient, so Gson neither
                // fills nor writes it, and it is set by hand here.
                MengdouResponse response = GsonHolder.getGson().fromJson(json.toString(), MengdouResponse.class);
                response.json = json.toString();
                return response;
            }
        });
    }

    /**
     * The balance is the answer's data.money, the value the app keeps as setting 124.
     */
    public Observable<Long> requestMengdouCount() {
        return post(ApiUrls.userBalanceUrl, new HashMap<String, Object>()).map(new Function<JSONObject, Long>() {
            @Override
            public Long apply(JSONObject json) throws Exception {
                // getJSONObject and getLong throw when data or money is missing, as in a failure
                // answer that post passed on. map turns that into onError, so the setting is
                // written only for a complete answer.
                long money = json.getJSONObject("data").getLong("money");
                AppContext.getInstance().getAccount().getSettings().setLong(124, money);
                return money;
            }
        });
    }

    public Observable<PayHistoryResponse> requestPayHistory(int page) {
        Map<String, Object> params = new HashMap<>();
        // page is sent as given; to move to the next page, pass the previous answer's data.offset.
        params.put("page", page);
        return post(ApiUrls.chargeListUrl, params).map(new Function<JSONObject, PayHistoryResponse>() {
            @Override
            public PayHistoryResponse apply(JSONObject json) {
                return GsonHolder.getGson().fromJson(json.toString(), PayHistoryResponse.class);
            }
        });
    }

    public Observable<OrderResponse> replenish(String orderId, String serial) {
        Map<String, Object> params = new HashMap<>();
        params.put("order_id", orderId);
        params.put("seq", serial);
        return post(ApiUrls.orderRepayUrl, params).map(new Function<JSONObject, OrderResponse>() {
            @Override
            public OrderResponse apply(JSONObject json) {
                return GsonHolder.getGson().fromJson(json.toString(), OrderResponse.class);
            }
        });
    }

    /**
     * Nothing is sent until subscription, and each subscription sends again. It is package-private
     * so that every public call shares one transport path.
     */
    Observable<JSONObject> post(final String url, final Map<String, Object> params) {
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(final ObservableEmitter<JSONObject> emitter) {
                // uid and token are read at subscription, so the account current at that moment is
                // sent. They are written into the caller's map, overwriting any entries with the
                // same names.
                params.put("uid", AppContext.getInstance().getAccount().getUid());
                params.put("token", AppContext.getInstance().getAccount().getToken());
                HttpRequest request = new HttpRequest(url, params, null);
                AppContext.getInstance().getHttpManager().send(request, new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(HttpRequest scene, JSONObject response) {
                        emitter.onNext(response);
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure(HttpRequest scene, JSONObject response) {
                        // Without any answer body the subscriber gets an IOException naming the
                        // url; this is the only error post itself raises.
                        if (response != null) {
                            emitter.onNext(response);
                            emitter.onComplete();
                        } else {
                            emitter.onError(new IOException("request failed: " + url));
                        }
                    }
                });
            }
        });
    }
}
