/*
 * Part of the app server stand-in (AppServer): the coin (mengdou) shop. Its goods, each account's
 * balance and orders. Billing is a plain stand-in: an order made through Alipay or WeChat stays
 * unpaid; only a test's own call to markPaid pays it, which delivers its coins.
 */
package appserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoinsGroup implements AppServer.Group {
    /** What the app reads for an order, kept with whether it was paid. */
    static class Order {
        String uid;
        String seq;
        int goods;
        int payType;
        boolean paid;
        String clientStatus = "";
        long time = System.currentTimeMillis() / 1000;  // seconds, as WeChat pay takes them; the history gives milliseconds
    }

    /** Goods for sale: id, coins, price in yuan. */
    static final int[][] GOODS = {{1, 60, 6}, {2, 300, 30}, {3, 980, 98}};
    /** Coins a stranger match of a chosen sex costs: the global config's mengpay, which the app shows and checks. */
    static int matchPrice(AppServer server) throws Exception {
        return AppWideGroup.checkConfig(server).getInt("mengpay");
    }

    static final Map<String, Order> orders = new HashMap<>();
    static final Map<String, Long> balances = new HashMap<>();

    public static long balance(String uid) {
        return balances.getOrDefault(uid, 0L);
    }

    /** Takes coins from an account; false when it has too few. */
    static boolean spend(String uid, long coins) {
        if (balance(uid) < coins) {
            return false;
        }
        balances.put(uid, balance(uid) - coins);
        return true;
    }

    /** A test's own call: the order is paid and its coins delivered. */
    public static void markPaid(String seq) {
        synchronized (AppServer.start()) {
            Order order = orders.get(seq);
            if (order != null && !order.paid) {
                order.paid = true;
                balances.put(order.uid, balance(order.uid) + GOODS[order.goods][1]);
            }
        }
    }

    /** The seqs of an account's orders, oldest first. */
    public static List<String> orders(String uid) {
        List<String> seqs = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.uid.equals(uid)) {
                seqs.add(order.seq);
            }
        }
        seqs.sort(null);
        return seqs;
    }

    static Order order(ApiRequest request) throws Exception {
        Account account = request.account();
        int goods = request.body.optInt("money", -1);
        for (int i = 0; i < GOODS.length; i++) {
            if (GOODS[i][0] == goods) {
                Order order = new Order();
                order.uid = account.uid;
                order.seq = System.currentTimeMillis() + ApiRequest.randomDigits(4);
                order.goods = i;
                order.payType = request.path.contains("wx") ? 1 : 2;
                orders.put(order.seq, order);
                return order;
            }
        }
        throw new ApiRequest.Refused(1002, "no such goods");
    }

    static Order mine(ApiRequest request, String seq) throws Exception {
        Order order = orders.get(seq);
        if (order == null || !order.uid.equals(request.account().uid)) {
            throw new ApiRequest.Refused(1002, "no such order");
        }
        return order;
    }

    @Override
    public void register(final AppServer server) {
        server.register("pay/pricelist", request -> {
            request.account();
            JSONArray goods = new JSONArray();
            for (int[] item : GOODS) {
                goods.put(new JSONObject().put("goods_id", String.valueOf(item[0]))
                        .put("value_text", String.valueOf(item[1])).put("money_text", String.valueOf(item[2])));
            }
            return ApiRequest.ok(new JSONObject().put("goods", goods));
        });
        server.register("pay/user/balance", request ->
                ApiRequest.ok(new JSONObject().put("money", balance(request.account().uid))));
        server.register("pay/charge/list", request -> {
            List<String> seqs = orders(request.account().uid);
            int page = Math.max(request.body.optInt("page", 1), 1);
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * 10; i < Math.min(page * 10, seqs.size()); i++) {
                Order order = orders.get(seqs.get(seqs.size() - 1 - i));
                list.put(new JSONObject().put("id", order.seq).put("order_id", order.seq).put("serial", order.seq)
                        .put("time", order.time * 1000).put("meng_count", GOODS[order.goods][1]).put("pay_type", order.payType)
                        .put("value", GOODS[order.goods][2]).put("result", order.paid ? 0 : 1));
            }
            return ApiRequest.ok(new JSONObject().put("list", list).put("has_more", page * 10 < seqs.size()).put("offset", page + 1));
        });
        server.register("pay/alicharge", request -> {
            Order order = order(request);
            // A real Alipay order string also carries the app id and a sign that Alipay checks.
            // This one holds only the order number and the price, so Alipay itself would refuse
            // it.
            return ApiRequest.ok(new JSONObject().put("seq", order.seq)
                    .put("prestr", "out_trade_no=" + order.seq + "&total_amount=" + GOODS[order.goods][2]));
        });
        server.register("pay/wxcharge", request -> {
            Order order = order(request);
            // WeChat Pay checks sign as a signature over these fields made with the merchant key.
            // Here sign and noncestr are random digits and appid is a fixed name, so WeChat itself
            // would refuse the payment.
            return ApiRequest.ok(new JSONObject().put("seq", order.seq).put("appid", "appserver").put("package", "Sign=WXPay")
                    .put("timestamp", String.valueOf(order.time)).put("partnerid", "appserver").put("prepayid", order.seq)
                    .put("noncestr", ApiRequest.randomDigits(8)).put("sign", ApiRequest.randomDigits(8)));
        });
        server.register("pay/order/query", request -> {
            Order order = mine(request, request.param("seq"));
            return ApiRequest.ok(new JSONObject().put("result", order.paid ? 0 : 1)
                    .put("meng_count", GOODS[order.goods][1]).put("ex", order.paid ? "paid" : "unpaid"));
        });
        server.register("pay/order/repay", request -> {
            Order order = mine(request, request.param("order_id").isEmpty() ? request.param("seq") : request.param("order_id"));
            return ApiRequest.ok(new JSONObject().put("result", order.paid ? 0 : 1));
        });
        server.register("pay/rcd/status", request -> {
            mine(request, request.param("seq")).clientStatus = request.param("status");
            return ApiRequest.ok(new JSONObject());
        });
    }
}
