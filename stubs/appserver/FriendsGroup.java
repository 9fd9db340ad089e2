/*
 * Part of the app server stand-in (AppServer): friends. A user is found by its ID, asks another to
 * be friends and is answered; each request and answer is queued for its receiver as a message
 * (MessagesGroup). Also the friend list, remarks, deleting a friend, and which phone numbers of an
 * address book belong to users.
 */
package appserver;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;

public class FriendsGroup implements AppServer.Group {
    /** ret of a search that finds nobody, or a request to a user who is not there. */
    static final int RET_NO_USER = 1107;
    /** ret of a request or an answer between users who are friends already. */
    static final int RET_ALREADY_FRIENDS = 3304;
    /** ret of an answer to a request that nobody made. */
    static final int RET_NOT_ASKED = 3305;

    @Override
    public void register(AppServer server) {
        server.register("myfriend.php", this::friendList);
        server.register("search.php", this::search);
        server.register("applyfrd.php", this::ask);
        server.register("applyfrd_noen.php", this::ask);
        server.register("repapplyfrd.php", this::answer);
        server.register("delfrd.php", this::delete);
        server.register("frdmark.php", this::mark);
        server.register("getphonefrd.php", this::phoneFriends);
        server.register("getphonefrd_noen.php", this::phoneFriends);
    }

    static String text(String value) {
        return value == null ? "" : value;
    }

    static Account other(ApiRequest request) throws ApiRequest.Refused {
        Account other = request.server.accounts.get(request.param("fuid"));
        if (other == null) {
            throw new ApiRequest.Refused(RET_NO_USER, "no such user");
        }
        return other;
    }

    static MockResponse list(JSONArray data) throws Exception {
        return ApiRequest.json(new JSONObject().put("ret", 0).put("errmsg", "").put("data", data));
    }

    /** The account itself, then its friends, as contact rows. */
    MockResponse friendList(ApiRequest request) throws Exception {
        Account account = request.account();
        JSONArray rows = new JSONArray().put(contact(account, ""));
        for (String uid : account.friends.keySet()) {
            rows.put(contact(request.server.accounts.get(uid), account.friends.get(uid)));
        }
        return list(rows);
    }

    static JSONObject contact(Account account, String mark) throws Exception {
        return new JSONObject().put("uid", account.uid).put("faceid", text(account.faceId))
                .put("nickname", text(account.nickName)).put("mark", mark).put("level", 0)
                .put("sendscore", account.sent).put("revscore", account.received).put("figure", text(account.figure)).put("sex", account.sex);
    }

    /** The user whose ID is the key word; "if" 1 when already a friend. */
    MockResponse search(ApiRequest request) throws Exception {
        Account account = request.account();
        for (Account found : request.server.accounts.values()) {
            if (request.param("kword").equalsIgnoreCase(found.faceId)) {
                return list(new JSONArray().put(new JSONObject().put("uid", found.uid)
                        .put("nickname", text(found.nickName)).put("faceid", found.faceId)
                        .put("if", account.friends.containsKey(found.uid) ? 1 : 0)));
            }
        }
        return ApiRequest.error(RET_NO_USER, "no such user");
    }

    /** A friend request, queued for the one asked (type 20). */
    MockResponse ask(ApiRequest request) throws Exception {
        Account account = request.account();
        Account other = other(request);
        if (account.friends.containsKey(other.uid)) {
            return ApiRequest.error(RET_ALREADY_FRIENDS, "already friends");
        }
        int source = request.body.optInt("srctype");
        other.askedBy.put(account.uid, source);
        MessagesGroup.queue(other, new JSONObject().put("t", 20).put("u", account.uid)
                .put("n", text(account.nickName)).put("s", source).put("m", request.param("msg"))
                .put("f", text(account.faceId)));
        return ApiRequest.ok(null);
    }

    /** The answer to a request ("agree" 1 accepts), queued for the one who asked (type 21). */
    MockResponse answer(ApiRequest request) throws Exception {
        Account account = request.account();
        Account other = other(request);
        if (account.friends.containsKey(other.uid)) {
            return ApiRequest.error(RET_ALREADY_FRIENDS, "already friends");
        }
        Integer source = account.askedBy.remove(other.uid);
        if (source == null) {
            return ApiRequest.error(RET_NOT_ASKED, "no request from this user");
        }
        int agree = request.body.optInt("agree");
        if (agree == 1) {
            account.friends.put(other.uid, "");
            other.friends.put(account.uid, "");
        }
        MessagesGroup.queue(other, new JSONObject().put("t", 21).put("u", account.uid)
                .put("n", text(account.nickName)).put("st", source).put("r", agree)
                .put("f", text(account.faceId)));
        return ApiRequest.ok(null);
    }

    MockResponse delete(ApiRequest request) throws Exception {
        Account account = request.account();
        Account other = other(request);
        account.friends.remove(other.uid);
        other.friends.remove(account.uid);
        return ApiRequest.ok(null);
    }

    /** The remark the account gives a friend. */
    MockResponse mark(ApiRequest request) throws Exception {
        Account account = request.account();
        if (!account.friends.containsKey(other(request).uid)) {
            return ApiRequest.error(RET_NO_USER, "not a friend");
        }
        account.friends.put(request.param("fuid"), request.param("mark"));
        return ApiRequest.ok(null);
    }

    /** The users among the phone numbers sent; "if" 1 when already a friend. */
    MockResponse phoneFriends(ApiRequest request) throws Exception {
        Account account = request.account();
        JSONArray phones = request.body.optJSONArray("plist");
        JSONArray rows = new JSONArray();
        for (Account found : request.server.accounts.values()) {
            String phone = text(found.phone).replaceAll("[^0-9]", "");
            for (int i = 0; phones != null && i < phones.length(); i++) {
                if (!phone.isEmpty() && found != account
                        && phone.equals(phones.optString(i).replaceAll("[^0-9]", ""))) {
                    rows.put(new JSONObject().put("fuid", found.uid).put("nickname", text(found.nickName))
                            .put("faceid", text(found.faceId)).put("phone", found.phone)
                            .put("if", account.friends.containsKey(found.uid) ? 1 : 0));
                    break;
                }
            }
        }
        return list(rows);
    }
}
