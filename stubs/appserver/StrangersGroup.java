/*
 * Part of the app server stand-in (AppServer): meeting strangers. The nearby lists are built from
 * the places the apps send and the introductions the accounts keep, less those an account has
 * already liked, befriended or reported; two accounts that like each
 * other are paired. For stranger calls, an account that asks for a match while nobody fits waits
 * in a new room, and the next account that fits is put into that room with it.
 */
package appserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StrangersGroup implements AppServer.Group {
    /** Who liked whom. */
    final Map<String, Set<String>> likes = new HashMap<>();
    /** Accounts waiting for a stranger call, with their room and the sex they asked for. */
    final Map<String, String[]> waiting = new LinkedHashMap<>();
    /** The reports sent, as the app sent them. */
    public final List<JSONObject> reports = new ArrayList<>();
    /** The matches to pay for (seq to uid). */
    final Map<String, String> matchOrders = new HashMap<>();

    static double distance(Account a, double lat, double lng) {
        double dLat = Math.toRadians(a.lat - lat), dLng = Math.toRadians(a.lng - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(a.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The other accounts that have sent a place, nearest first. */
    List<Account> near(AppServer server, Account me) {
        List<Account> found = new ArrayList<>();
        for (Account other : server.accounts.values()) {
            if (other != me && !Double.isNaN(other.lat)) {
                found.add(other);
            }
        }
        found.sort((a, b) -> Double.compare(distance(a, me.lat, me.lng), distance(b, me.lat, me.lng)));
        return found;
    }

    /** Whether this account has already answered the other: liked, befriended or reported him. */
    boolean answered(Account me, Account other) {
        boolean reported = false;
        for (JSONObject report : reports) {
            reported |= me.uid.equals(report.optString("uid")) && other.uid.equals(report.optString("touid"));
        }
        return reported || me.friends.containsKey(other.uid) || likes.getOrDefault(me.uid, new HashSet<>()).contains(other.uid);
    }

    static void place(ApiRequest request, Account me) {
        me.lat = request.body.optDouble("lat", me.lat);
        me.lng = request.body.optDouble("lng", me.lng);
    }

    static JSONObject user(Account account) throws Exception {
        return new JSONObject().put("uid", account.uid).put("faceid", account.faceId)
                .put("nickName", account.nickName == null ? "" : account.nickName).put("sex", account.sex);
    }

    /** The two become friends; a tells of b with a stranger added message (type 800). */
    static void pair(Account a, Account b) throws Exception {
        a.friends.put(b.uid, "");
        MessagesGroup.queue(a, new JSONObject().put("t", 800).put("s", b.uid).put("n", b.nickName == null ? "" : b.nickName)
                .put("f", b.faceId).put("a", b.introPic));
    }

    @Override
    public void register(final AppServer server) {
        server.register("strangers.php", request -> {
            Account me = request.account();
            place(request, me);
            int seeSex = request.body.optInt("seesex", 3);
            JSONArray strangers = new JSONArray();
            for (Account other : near(server, me)) {
                if (!other.introPic.isEmpty() && other.introStatus != 2 && (seeSex == 3 || seeSex == other.sex) && !answered(me, other)) {
                    strangers.put(new JSONObject().put("uid", other.uid).put("lat", other.lat).put("lng", other.lng)
                            .put("ftype", other.introVideo.isEmpty() ? 0 : 1).put("picfile", other.introPic)
                            .put("vfile", other.introVideo).put("sex", other.sex)
                            .put("islike", likes.getOrDefault(other.uid, new HashSet<>()).contains(me.uid) ? "1" : "0"));
                }
            }
            return ApiRequest.ok(new JSONObject().put("picurlpre", "").put("vurlpre", "").put("strangers", strangers));
        });
        server.register("neighbor.php", request -> {
            Account me = request.account();
            place(request, me);
            JSONArray near = new JSONArray();
            for (Account other : near(server, me)) {
                near.put(new JSONObject().put("uid", other.uid).put("faceid", other.faceId)
                        .put("nickname", other.nickName == null ? "" : other.nickName).put("if", "0").put("mark", "")
                        .put("distance", String.valueOf(Math.round(distance(other, me.lat, me.lng)))));
            }
            return ApiRequest.json(new JSONObject().put("ret", 0).put("errmsg", "").put("data", near));
        });
        server.register("dellbs.php", request -> {
            Account me = request.account();
            me.lat = me.lng = Double.NaN;
            return ApiRequest.ok(new JSONObject());
        });
        server.register("like.php", request -> {
            Account me = request.account();
            JSONArray liked = request.body.optJSONArray("uidlist");
            for (int i = 0; liked != null && i < liked.length(); i++) {
                String uid = liked.getString(i);
                likes.computeIfAbsent(me.uid, k -> new HashSet<>()).add(uid);
                Account them = server.accounts.get(uid);
                if (them != null && likes.getOrDefault(uid, new HashSet<>()).contains(me.uid) && !me.friends.containsKey(uid)) {
                    pair(me, them);
                    pair(them, me);
                    server.print("strangers paired: " + me.uid + " and " + uid);
                }
            }
            return ApiRequest.ok(new JSONObject());
        });
        server.register("report.php", request -> {
            request.account();
            reports.add(request.body);
            return ApiRequest.ok(new JSONObject());
        });
        server.register("uploadfigure.php", request -> {
            request.account();
            return ApiRequest.ok(ShareGroup.place(server, "figure", ".jpg"));
        });
        server.register("stranger/match", request -> {
            Account me = request.account();
            int sex = request.body.optInt("sex", 0);
            if (sex != 0 && CoinsGroup.balance(me.uid) < CoinsGroup.matchPrice(server)) {
                throw new ApiRequest.Refused(5006, "not enough coins to choose a sex");
            }
            waiting.remove(me.uid);
            JSONObject data = new JSONObject().put("tips", "").put("user", new JSONArray());
            if (sex != 0) {
                String seq = "m" + System.currentTimeMillis() + ApiRequest.randomDigits(4);
                matchOrders.put(seq, me.uid);
                data.put("needPay", true).put("seq", seq);
            }
            for (Map.Entry<String, String[]> other : waiting.entrySet()) {
                Account them = server.accounts.get(other.getKey());
                int wants = Integer.parseInt(other.getValue()[1]);
                if (them != null && (sex == 0 || sex == them.sex) && (wants == 0 || wants == me.sex)) {
                    waiting.remove(other.getKey());
                    server.print("stranger call: " + me.uid + " joins " + them.uid + " in " + other.getValue()[0]);
                    return ApiRequest.ok(data.put("roomId", other.getValue()[0]).put("user", new JSONArray().put(user(them))));
                }
            }
            String room = "room" + ApiRequest.randomDigits(8);
            waiting.put(me.uid, new String[]{room, String.valueOf(sex)});
            return ApiRequest.ok(data.put("roomId", room));
        });
        server.register("stranger/exit", request -> {
            waiting.remove(request.account().uid);
            return ApiRequest.ok(new JSONObject());
        });
        server.register("stranger/pbs", request -> {
            Account me = request.account();
            if (!me.uid.equals(matchOrders.get(request.param("seq")))) {
                throw new ApiRequest.Refused(1002, "no such match");
            }
            if (!CoinsGroup.spend(me.uid, CoinsGroup.matchPrice(server))) {
                throw new ApiRequest.Refused(5006, "not enough coins");
            }
            matchOrders.remove(request.param("seq"));
            long left = CoinsGroup.balance(me.uid);
            return ApiRequest.ok(new JSONObject().put("money", left).put("coin", left));
        });
        server.register("stranger/report", request -> {
            request.account();
            reports.add(request.body);
            JSONObject shot = ShareGroup.place(server, "report", ".jpg");
            return ApiRequest.ok(new JSONObject().put("upImg", shot.getString("filename")).put("upToken", shot.getString("qiniutoken")));
        });
    }
}
