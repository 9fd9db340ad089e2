/*
 * Part of the app server stand-in (AppServer): messages between friends. Texts, pictures, videos,
 * screenshots and read feedback are each queued for their receiver with a new msgid, in the JSON
 * form that the app's message extensions read ("t" the type, "s" the sender, "d" the time in
 * seconds); getmsg.php hands back what the receiver has not handled yet. The files of pictures and
 * videos go up with the upload tokens handed out here (AppWideGroup's selfdefupload.php).
 */
package appserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import okhttp3.mockwebserver.MockResponse;

public class MessagesGroup implements AppServer.Group {
    /** ret of a message to someone who is not a friend. */
    static final int RET_NOT_FRIEND = 1008;
    /** ret of a message that reached only some of its receivers. */
    static final int RET_SOME_FAILED = 4010;

    static long lastMsgId;

    /** Queues the message for the account under a new msgid, sent now; returns the msgid. */
    static long queue(Account to, JSONObject message) throws Exception {
        to.inbox.add(message.put("msgid", ++lastMsgId).put("d", now()));
        return lastMsgId;
    }

    /** Queues a text, picture or video for the friend, counted as sent by the one and received by the other. */
    static long chat(Account from, Account to, JSONObject message) throws Exception {
        from.sent++;
        to.received++;
        return queue(to, message);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public void register(AppServer server) {
        server.register("getmsg.php", this::messages);
        server.register("wordchatsingle.php", this::text);
        server.register("picchatsinglev2.php", request -> toFriends(request, 1, "filename", "key", "burntime"));
        server.register("videochatsingle.php", request -> toFriends(request, 700, "vfile", "pfile", "videotime"));
        server.register("chatscreenshot.php", request -> toFriend(request, new JSONObject().put("t", 500)));
        server.register("fbsinglechat.php", request -> toFriend(request, new JSONObject().put("t", 30)
                .put("e", request.body.optInt("state")).put("l2", request.body.optJSONArray("idlist"))));
        server.register("uploadtoken", this::uploadToken);
        server.register("uploadvideo.php", this::uploadToken);
    }

    /** What the account has not handled: the messages after the msgid it sends. */
    MockResponse messages(ApiRequest request) throws Exception {
        Account account = request.account();
        long handled = request.body.optLong("msgid", -1);
        for (Iterator<JSONObject> it = account.inbox.iterator(); it.hasNext(); ) {
            if (it.next().getLong("msgid") <= handled) {
                it.remove();
            }
        }
        return ApiRequest.ok(new JSONObject().put("msgs", new JSONArray(account.inbox)));
    }

    static Account friend(ApiRequest request, Account account, String uid) {
        Account friend = request.server.accounts.get(uid);
        return friend != null && (friend == account || account.friends.containsKey(uid)) ? friend : null;
    }

    MockResponse text(ApiRequest request) throws Exception {
        Account account = request.account();
        Account friend = friend(request, account, request.param("fuid"));
        JSONObject data = new JSONObject().put("chattime", now()).put("chatvr", "0");
        if (friend == null) {
            return ApiRequest.json(new JSONObject().put("ret", RET_NOT_FRIEND).put("errmsg", "not a friend")
                    .put("data", data.put("chatid", 0)));
        }
        return ApiRequest.ok(data.put("chatid", chat(account, friend, new JSONObject().put("t", 0)
                .put("s", account.uid).put("c", request.param("content")))));
    }

    /** A picture (type 1) or a video (type 700) to each of "frdlist": its file's url, its key or cover, its burn time or length. */
    MockResponse toFriends(ApiRequest request, int type, String file, String extra, String number) throws Exception {
        Account account = request.account();
        JSONArray friends = request.body.optJSONArray("frdlist");
        JSONArray sent = new JSONArray();
        JSONArray failed = new JSONArray();
        for (int i = 0; friends != null && i < friends.length(); i++) {
            Account friend = friend(request, account, friends.optString(i));
            if (friend == null) {
                failed.put(new JSONObject().put("uid", friends.optString(i)).put("code", RET_NOT_FRIEND).put("chatid", 0));
                continue;
            }
            JSONObject message = new JSONObject().put("t", type).put("s", account.uid)
                    .put("u", fileUrl(request, file));
            if (type == 1) {
                message.put("k", request.param(extra)).put("b", request.body.optLong(number));
            } else {
                message.put("c", fileUrl(request, extra)).put("l", request.body.optLong(number));
            }
            sent.put(new JSONObject().put("uid", friend.uid).put("chatid", chat(account, friend, message)).put("chatvr", "0"));
        }
        JSONObject data = new JSONObject().put("chattime", now()).put("chatid", sent).put("failuser", failed);
        return ApiRequest.json(new JSONObject().put("ret", failed.length() == 0 ? 0 : RET_SOME_FAILED)
                .put("errmsg", "").put("data", data));
    }

    static String fileUrl(ApiRequest request, String key) {
        String name = request.param(key);
        return name.isEmpty() ? "" : FilesGroup.url(request.server, "uploads/" + name);
    }

    /** A screenshot notice or read feedback, queued for the friend "fuid". */
    MockResponse toFriend(ApiRequest request, JSONObject message) throws Exception {
        Account account = request.account();
        Account friend = friend(request, account, request.param("fuid"));
        if (friend == null) {
            return ApiRequest.error(RET_NOT_FRIEND, "not a friend");
        }
        queue(friend, message.put("s", account.uid));
        return ApiRequest.ok(null);
    }

    /** A new file name and the token that uploads it, with the url it will be served at. */
    MockResponse uploadToken(ApiRequest request) throws Exception {
        request.account();
        String name = ApiRequest.randomDigits(16);
        String token = ApiRequest.randomDigits(16);
        AppWideGroup.uploadTokens.put(token, name);
        String url = FilesGroup.url(request.server, "uploads/" + name);
        return ApiRequest.ok(new JSONObject().put("fileName", name).put("qiniuToken", token)
                .put("filename", name).put("qiniutoken", token).put("url", url)
                .put("nonce", request.param("nonce")).put("systime", String.valueOf(now())));
    }
}
