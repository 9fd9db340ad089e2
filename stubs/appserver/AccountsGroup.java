/*
 * Part of the app server stand-in (AppServer): the accounts. Sign-up by phone or e-mail, login by
 * phone, faceu id or e-mail with the password (the salted hash the app sends), password resets,
 * the profile, the phone number, and the sign-ins of Facebook and QQ (an account keyed by what the
 * sign-in SDK stand-in hands over). A code the real server would text or mail is made at random
 * and printed, for the user to type.
 */
package appserver;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public class AccountsGroup implements AppServer.Group {
    static final int RET_WRONG_PASSWORD = 3001;
    static final int RET_REGISTERED = 3002;
    static final int RET_WRONG_CODE = 3004;
    static final int RET_NOT_REGISTERED = 3010;
    static final int RET_ID_TAKEN = 3015;
    /** ret of a wrong code for a new phone number (the bind-phone pages read it, not RET_WRONG_CODE). */
    static final int RET_WRONG_PHONE_CODE = 3023;
    static final int RET_ID_CHANGED = 3031;

    /** A code sent to a phone or mail address, the new password it stands for, then the token it earns. */
    static class Pending {
        String code;
        String password;
        String regToken;
    }

    /** Codes sent, by phone or mail address (or "new phone of " a uid). */
    final Map<String, Pending> pending = new HashMap<>();
    /** The phone number each account asked to move to. */
    final Map<String, String> newPhones = new HashMap<>();
    AppServer server;

    @Override
    public void register(AppServer server) {
        this.server = server;
        server.register("isreg.php", r -> ApiRequest.ok(new JSONObject().put("isuser", find(r.param("phone")) == null ? "0" : "1")));
        server.register("login.php", r -> {
            Account account = known(r.param("account"));
            if (!account.password.equals(r.param("pwd"))) {
                throw new ApiRequest.Refused(RET_WRONG_PASSWORD, "wrong password");
            }
            MockResponse update = AppWideGroup.forcedUpdate(server);
            return update != null ? update : ApiRequest.ok(session(account));
        });
        // sign-up by phone: the code, then the faceu id
        server.register("reg.php", r -> signUp(r.param("phone"), r.param("pwd")));
        server.register("regcode.php", r -> ApiRequest.ok(new JSONObject().put("regtoken", verify(r.param("phone"), r.param("vcode")))));
        server.register("setid.php", r -> setId(r, r.param("phone")));
        // sign-up by mail
        server.register("reg/mail/submit", r -> signUp(r.param("mailaddr"), r.param("pwd")));
        server.register("reg/mail/verify", r -> ApiRequest.ok(new JSONObject().put("regtoken", verify(r.param("mailaddr"), r.param("vcode")))));
        server.register("reg/mail/set_faceid", r -> setId(r, r.param("mailaddr")));
        // a new password by phone or mail: the code, then a login with it
        server.register("getpwdcode.php", r -> reset(r.param("phone"), r.param("pwd")));
        server.register("verifypwdcode.php", r -> resetDone(r.param("phone"), r.param("vcode")));
        server.register("resetpwd/mail/submit", r -> reset(r.param("mailaddr"), r.param("pwd")));
        server.register("resetpwd/mail/verify", r -> resetDone(r.param("mailaddr"), r.param("vcode")));
        server.register("changepwd.php", r -> {
            Account account = r.account();
            if (!account.password.equals(r.param("oldpwd"))) {
                throw new ApiRequest.Refused(RET_WRONG_PASSWORD, "wrong password");
            }
            account.password = r.param("newpwd");
            return ApiRequest.ok(null);
        });
        server.register("userinfo.php", r -> {
            Account account = r.account();
            Account of = server.accounts.get(r.param("fuid"));
            if (of == null) {
                throw new ApiRequest.Refused(RET_NOT_REGISTERED, "no such user");
            }
            return ApiRequest.ok(new JSONObject().put("uid", of.uid).put("nickname", of.nickName).put("faceid", of.faceId)
                    .put("sendscore", String.valueOf(of.sent)).put("revscore", String.valueOf(of.received)).put("figure", of.figure).put("sex", of.sex)
                    .put("bestfrd", "").put("if", account.friends.containsKey(of.uid) ? 1 : 0));
        });
        server.register("setuserinfov2.php", this::setUserInfo);
        server.register("updatefaceid.php", r -> {
            Account account = r.account();
            if (account.faceIdChanged) {
                throw new ApiRequest.Refused(RET_ID_CHANGED, "id changed once already");
            }
            takeId(r.param("faceid"));
            account.faceId = r.param("faceid");
            account.faceIdChanged = true;
            return ApiRequest.ok(null);
        });
        // a new phone number for the signed-in account (the _noen forms are the same calls)
        for (String noen : new String[]{"", "_noen"}) {
            server.register("getnewphonecode" + noen + ".php", r -> {
                Account account = r.account();
                if (find(r.param("phone")) != null) {
                    throw new ApiRequest.Refused(RET_REGISTERED, "phone registered");
                }
                newPhones.put(account.uid, r.param("phone"));
                send(r.param("phone"), null);
                return ApiRequest.ok(null);
            });
            server.register("newphonecodeagain" + noen + ".php", r -> {
                String phone = newPhones.get(r.account().uid);
                if (phone == null) {
                    throw new ApiRequest.Refused(RET_WRONG_CODE, "no phone asked for");
                }
                send(phone, null);
                return ApiRequest.ok(null);
            });
            server.register("verifynewphone" + noen + ".php", r -> {
                Account account = r.account();
                String phone = String.valueOf(newPhones.get(account.uid));
                Pending sent = pending.get(phone);
                if (sent == null || !sent.code.equals(r.param("vcode"))) {
                    throw new ApiRequest.Refused(RET_WRONG_PHONE_CODE, "wrong code");
                }
                pending.remove(phone);
                account.phone = newPhones.remove(account.uid);
                return ApiRequest.ok(null);
            });
        }
        server.register("login/fb", r -> thirdLogin("fb:" + r.param("fbtoken"), "", "0", ""));
        server.register("thirdlogin.php", r -> thirdLogin("src" + r.param("srctype") + ":" + r.param("openid"),
                r.param("nickname"), r.param("sex"), r.param("headimgurl")));
    }

    /** The account whose phone, faceu id or mail address this is. */
    Account find(String name) {
        for (Account account : server.accounts.values()) {
            if (name.equals(account.phone) || name.equalsIgnoreCase(account.mail) || name.equalsIgnoreCase(account.faceId)) {
                return account;
            }
        }
        return null;
    }

    Account known(String name) throws ApiRequest.Refused {
        Account account = find(name);
        if (account == null) {
            throw new ApiRequest.Refused(RET_NOT_REGISTERED, "not registered");
        }
        return account;
    }

    /** Makes a code for this phone or address and prints it, as the real server texts or mails it. */
    void send(String to, String password) {
        Pending sent = new Pending();
        sent.code = ApiRequest.randomDigits(4);
        sent.password = password;
        pending.put(to, sent);
        server.print("code for " + to + ": " + sent.code);
    }

    /** The token that the code sent to this phone or address earns. */
    String verify(String to, String code) throws ApiRequest.Refused {
        Pending sent = pending.get(to);
        if (sent == null || !sent.code.equals(code)) {
            throw new ApiRequest.Refused(RET_WRONG_CODE, "wrong code");
        }
        sent.regToken = Long.toHexString(ApiRequest.random.nextLong());
        return sent.regToken;
    }

    MockResponse signUp(String to, String password) throws Exception {
        if (find(to) != null) {
            throw new ApiRequest.Refused(RET_REGISTERED, "registered");
        }
        send(to, password);
        return ApiRequest.ok(null);
    }

    /** The last step of a sign-up: the faceu id, for the phone or address whose code earned the token. */
    MockResponse setId(ApiRequest r, String to) throws Exception {
        Pending sent = pending.get(to);
        if (sent == null || sent.regToken == null || !sent.regToken.equals(r.param("regtoken"))) {
            throw new ApiRequest.Refused(RET_WRONG_CODE, "no code verified");
        }
        Account account = create(r.param("faceid"), sent.password);
        pending.remove(to);
        if (to.contains("@")) {
            account.mail = to;
        } else {
            account.phone = to;
        }
        return ApiRequest.ok(session(account));
    }

    void takeId(String faceId) throws ApiRequest.Refused {
        if (faceId.isEmpty() || find(faceId) != null) {
            throw new ApiRequest.Refused(RET_ID_TAKEN, "id taken");
        }
    }

    Account create(String faceId, String password) throws ApiRequest.Refused {
        takeId(faceId);
        Account account = new Account();
        int uid = 10001 + server.accounts.size();
        while (server.accounts.containsKey(String.valueOf(uid))) {
            uid++;
        }
        account.uid = String.valueOf(uid);
        account.faceId = faceId;
        account.nickName = faceId;
        account.password = password;
        account.key = Long.toHexString(ApiRequest.random.nextLong());
        server.accounts.put(account.uid, account);
        return account;
    }

    MockResponse reset(String to, String password) throws Exception {
        known(to);
        send(to, password);
        return ApiRequest.ok(null);
    }

    MockResponse resetDone(String to, String code) throws Exception {
        verify(to, code);
        Account account = known(to);
        account.password = pending.remove(to).password;
        return ApiRequest.ok(session(account));
    }

    /** The account that a Facebook or QQ sign-in names, made at its first sign-in with an id to change. */
    MockResponse thirdLogin(String key, String nickName, String sex, String figure) throws Exception {
        Account account = null;
        for (Account each : server.accounts.values()) {
            account = key.equals(each.thirdKey) ? each : account;
        }
        boolean made = account == null;
        if (made) {
            account = create("u" + (10001 + server.accounts.size()), "");
            account.thirdKey = key;
            account.nickName = nickName.isEmpty() ? account.faceId : nickName;
            account.sex = Integer.parseInt(sex.isEmpty() ? "0" : sex);
            account.figure = figure;
        }
        return ApiRequest.ok(session(account).put("newuser", made ? "1" : "0").put("updatefaceid", account.faceIdChanged ? "1" : "0"));
    }

    /** A new token for the account, and what the sign-in screens read. */
    JSONObject session(Account account) throws Exception {
        account.token = Long.toHexString(ApiRequest.random.nextLong());
        return new JSONObject().put("uid", account.uid).put("token", account.token).put("nickname", account.nickName)
                .put("faceid", account.faceId).put("phone", account.phone == null ? "" : account.phone)
                .put("sex", String.valueOf(account.sex)).put("picfile", account.introPic).put("vfile", account.introVideo)
                .put("figure", account.figure).put("ignorefrd", "0").put("mengfrdstatus", account.introStatus)
                .put("likecount", 0).put("key", account.key)
                .put("sendscore", String.valueOf(account.sent)).put("revscore", String.valueOf(account.received));
    }

    /** The profile fields sent (nickname, sex, figure: the uploaded picture's name, the introduction and its status). */
    MockResponse setUserInfo(ApiRequest r) throws Exception {
        Account account = r.account();
        JSONObject body = r.body;
        account.nickName = body.optString("nickname", account.nickName);
        account.sex = body.has("sex") ? body.getInt("sex") : account.sex;
        account.figure = keep(r, "figure", account.figure);
        account.introStatus = body.has("status") ? body.getInt("status") : account.introStatus;
        account.introPic = keep(r, "picfile", account.introPic);
        account.introVideo = keep(r, "vfile", account.introVideo);
        return ApiRequest.ok(new JSONObject().put("picurl", account.introPic).put("vurl", account.introVideo));
    }

    /** The file uploaded (uploads/) that this key names: its URL, or the one before when none is named. */
    String keep(ApiRequest r, String key, String before) {
        return r.param(key).isEmpty() ? before : FilesGroup.url(server, "uploads/" + r.param(key));
    }
}
