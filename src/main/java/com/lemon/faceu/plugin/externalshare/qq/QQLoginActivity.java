/*
 * Signs the user in with QQ and trades the QQ profile for an app account through the app's
 * third-party login endpoint. initContent either starts a Tencent login, whose result comes back
 * through onActivityResult into LoginListener, or, with a valid session, goes straight to
 * fetchUserInfo; LoginListener also calls fetchUserInfo once it has stored the openid and token.
 * UserInfoListener gathers profile fields into a parameter map and posts it, and
 * LoginSceneCallback either saves the account and returns RESULT_OK with an isNew flag or opens
 * the add-friends screen for a first-time new user with no phone. Most failure paths hide the
 * loading view, report statistics and show a dialog with request code 103, and a RESULT_OK from
 * that dialog finishes the activity.
 */
package com.lemon.faceu.plugin.externalshare.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.plugin.externalshare.ShareResources;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.addfriends.ThirdLoginAddFriendsActivity;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.forceupdate.ForceUpdateActivity;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class QQLoginActivity extends FuActivity implements TraceFieldInterface {
    /**
     * Found in initContent and shown at its end; only failure paths hide it again, while success
     * paths finish the activity.
     */
    RelativeLayout loadingLayout;
    /**
     * Kept as a field because onActivityResult and the re-auth path in UserInfoListener reuse this
     * same listener instance.
     */
    private IUiListener loginListener;

    @Override
    protected boolean isAccountRequired() {
        return false;
    }

    @Override
    protected int getContentLayoutId() {
        return ShareResources.LayoutRes.activity_loading;
    }

    @Override
    protected void initContent(FrameLayout container, Bundle savedInstanceState) {
        this.loadingLayout = (RelativeLayout) container.findViewById(ShareResources.IdRes.rl_processing);

        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        Logger.i("QQLoginActivity", "loginQQ");
        this.loginListener = new LoginListener(this);
        // A valid session skips the login screen and fetches the profile directly.
        if (!tencent.isSessionValid()) {
            tencent.login(this, "get_simple_userinfo", this.loginListener);
        } else {
            fetchUserInfo(tencent);
        }

        // Shown once login or the profile fetch has been started.
        setLoadingVisible(true);
    }

    void showToast(Activity c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_LONG).show();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one; the visibility change then runs later from that queue rather than immediately.
     */
    void setLoadingVisible(final boolean isVisible) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                QQLoginActivity.this.loadingLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Static, with only a weak reference to the activity, so the listener kept in the field and
     * handed to the SDK does not hold the activity itself.
     */
    private static class LoginListener implements IUiListener {
        private WeakReference<QQLoginActivity> activityRef;

        public LoginListener(QQLoginActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void onComplete(Object response) {
            // Each callback checks the reference before using the activity.
            if (this.activityRef.get() != null) {
                Logger.i("QQLoginActivity", "login complete");
                // ret 0 copies the token fields into a fresh Tencent instance and fetches the
                // profile; any other ret shows the failure dialog and is reported as
                // qq_login_auth_failed with that code.
                if (response == null) {
                    this.activityRef.get().showLoginFailure();
                } else {
                    // A missing ret, access_token, openid or expires_in throws JSONException and
                    // ends in showLoginFailure.
                    JSONObject jsonResponse = (JSONObject) response;
                    try {
                        int ret = jsonResponse.getInt("ret");
                        if (ret == 0) {
                            String accessToken = jsonResponse.getString("access_token");
                            // The openid and token are set on a new Tencent instance, and
                            // fetchUserInfo reads both back from it.
                            Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.activityRef.get().getApplicationContext());
                            tencent.setOpenId(jsonResponse.getString("openid"));
                            tencent.setAccessToken(accessToken, jsonResponse.getString("expires_in"));
                            this.activityRef.get().fetchUserInfo(tencent);
                        } else {
                            Logger.i("QQLoginActivity", "qq login return " + ret);
                            this.activityRef.get().showLoginFailure();
                            QQLoginActivity.reportLoginEvent("qq_login_auth_failed", ret);
                        }
                    } catch (JSONException e) {
                        Logger.e("QQLoginActivity", "retrive info failed, " + e.getMessage());
                        this.activityRef.get().showLoginFailure();
                    }
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            Logger.i("QQLoginActivity", "onError");
            QQLoginActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.showLoginFailure();
            }
        }

        /**
         * Cancelling shows a toast and closes the activity with no failure report or dialog.
         */
        @Override
        public void onCancel() {
            Logger.i("QQLoginActivity", "onCancel");
            QQLoginActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.showToast(activity, "取消登录");
                activity.finish();
            }
        }
    }

    /**
     * Inner, non-static class, so it calls the activity directly. Its map starts with srctype 1,
     * openid and token, and gains the profile fields before it is posted to thirdLoginUrl.
     */
    class UserInfoListener implements IUiListener {
        Map<String, Object> userInfoParams;

        public UserInfoListener(String openid, String token) {
            this.userInfoParams = new HashMap();
            this.userInfoParams.put("srctype", Integer.valueOf(1));
            this.userInfoParams.put("openid", openid);
            this.userInfoParams.put("token", token);
        }

        @Override
        public void onComplete(Object response) {
            Logger.i("QQLoginActivity", "get qq userinfo complete");
            if (response == null) {
                QQLoginActivity.this.showLoginFailure();
            } else {
                JSONObject jsonResponse = (JSONObject) response;
                try {
                    int ret = jsonResponse.getInt("ret");
                    // Every nonzero ret is reported here, 100030 included, before the branch below
                    // chooses between posting, re-auth and failure.
                    if (ret != 0) {
                        QQLoginActivity.reportLoginEvent("qq_login_get_user_info_failed", ret);
                    }
                    if (ret == 0) {
                        this.userInfoParams.put("nickname", jsonResponse.getString("nickname"));
                        // figureurl_qq_2 is used when present; otherwise figureurl_qq_1 is
                        // required, and its absence throws into the catch.
                        if (jsonResponse.has("figureurl_qq_2")) {
                            this.userInfoParams.put("headimgurl", jsonResponse.getString("figureurl_qq_2"));
                        } else {
                            this.userInfoParams.put("headimgurl", jsonResponse.getString("figureurl_qq_1"));
                        }

                        // A gender of exactly 男 maps to "1"; any other or missing gender maps to
                        // "2". city and province use optString, so missing ones do not fail the
                        // request.
                        this.userInfoParams.put("sex", "男".equals(jsonResponse.optString("gender")) ? "1" : "2");
                        this.userInfoParams.put("city", jsonResponse.optString("city"));
                        this.userInfoParams.put("pronvice", jsonResponse.optString("province"));
                        this.userInfoParams.put("country", "");
                        // The request is given the main looper and run through TaskRunner; its
                        // outcome arrives in LoginSceneCallback.
                        HttpRequest httpRequest = new HttpRequest(ApiUrls.thirdLoginUrl, this.userInfoParams, Looper.getMainLooper());
                        httpRequest.setListener(new LoginSceneCallback());
                        TaskRunner.execute(httpRequest, "qq login");
                    } else if (ret == 100030) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", QQLoginActivity.this.getApplicationContext());
                                Logger.i("QQLoginActivity", "reAuth, code:%d", Integer.valueOf(tencent.reAuth(QQLoginActivity.this, "get_simple_userinfo", QQLoginActivity.this.loginListener)));
                            }
                        };
                        QQLoginActivity.this.runOnUiThread(r);
                    } else {
                        Logger.i("QQLoginActivity", "qq get userinfo return " + ret + " response: " + response);
                        QQLoginActivity.this.showLoginFailure();
                    }
                } catch (JSONException e) {
                    Logger.e("QQLoginActivity", "retrive info failed, " + e.getMessage());
                    QQLoginActivity.this.showLoginFailure();
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            Logger.e("QQLoginActivity", "get userinfo failed" + uiError);
            QQLoginActivity.this.showLoginFailure();
        }

        /**
         * Cancelling the profile fetch closes the activity without a dialog or report.
         */
        @Override
        public void onCancel() {
            Logger.e("QQLoginActivity", "get userinfo canceled");
            QQLoginActivity.this.finish();
        }
    }

    /**
     * The Tencent instance must already hold the openid and access token, since both are read into
     * UserInfoListener's parameters.
     */
    void fetchUserInfo(Tencent tencent) {
        UserInfo userInfo = new UserInfo(this, tencent.getQQToken());
        userInfo.getUserInfo(new UserInfoListener(tencent.getOpenId(), tencent.getAccessToken()));
    }

    /**
     * Walks data.config.server and returns false as soon as a level is missing or server.isnew
     * parses to 0. With isnew nonzero and update present it reads power, picurl and downloadurl,
     * and any missing one lands in the catch and returns false. Otherwise it returns true, but
     * opens ForceUpdateActivity only when power is 1; power 2, for example, returns true with no
     * screen.
     */
    boolean handleUpdateInfo(JSONObject jsonReponse) {
        if (jsonReponse != null) {
            JSONObject data = jsonReponse.optJSONObject("data");
            if (data == null) {
                Logger.e("QQLoginActivity", "can't get data obj");
            } else {
                JSONObject serverCfg = data.optJSONObject("config");
                if (serverCfg == null) {
                    Logger.e("QQLoginActivity", "can't get config obj");
                } else {
                    JSONObject server = serverCfg.optJSONObject("server");
                    if (server == null) {
                        Logger.e("QQLoginActivity", "can't get server obj");
                    } else if (StringUtils.parseInt(server.optString("isnew")) != 0) {
                        JSONObject update = serverCfg.optJSONObject("update");
                        if (update == null) {
                            Logger.e("QQLoginActivity", "have update, but can't get update obj");
                        } else {
                            try {
                                int power = StringUtils.parseInt(update.getString("power"));
                                String picUrl = update.getString("picurl");
                                String downloadUrl = update.getString("downloadurl");
                                if (1 == power) {
                                    Intent intent = new Intent(this, ForceUpdateActivity.class);
                                    intent.putExtra("pic_url", picUrl);
                                    intent.putExtra("downloadurl", downloadUrl);
                                    intent.putExtra("cleartoken", 0);
                                    startActivity(intent);
                                }
                                return true;
                            } catch (Exception e) {
                                Logger.e("QQLoginActivity", "get force update info faild, " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Handles the app server's reply to the posted login parameters: onSuccess saves or hands off
     * the account, while onFailure and onSslError hide the spinner, report, and may show a dialog.
     */
    class LoginSceneCallback implements HttpRequest.Listener {
        private void reportLoginResult(String result) {
            HashMap<String, String> tags = new HashMap();
            tags.put("result", result);
            tags.put("enter_from", "login_via_qq");
            StatisticsManager.peekInstance().reportTo("login_return_result", tags, new ReportType[]{ReportType.TOUTIAO, ReportType.FACEU});
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject jsonResponse) {
            try {
                Logger.i("QQLoginActivity", "onSceneSucc");
                // The success report and login type are set before any data field is parsed, so
                // both have happened even when parsing then fails and onFailure reports failed as
                // well.
                reportLoginResult("successed");
                AppContext.getInstance().setLoginType(4);
                JSONObject data = jsonResponse.optJSONObject("data");
                // All of these fields are required. If one is missing, or data itself is absent,
                // control goes to the catch and then onFailure with a null response.
                String newUser = data.getString("newuser");
                String updateFaceID = data.getString("updatefaceid");
                String uin = data.getString("uid");
                String token = data.getString("token");
                String userName = data.getString("nickname");
                String faceuId = data.getString("faceid");
                String sendscore = data.getString("sendscore");
                String revscore = data.getString("revscore");
                String phone = data.getString("phone");
                String sessionKey = data.getString("key");
                String headImgUrl = data.getString("picfile");
                String introVideoUrl = data.getString("vfile");
                int sex = StringUtils.parseInt(data.getString("sex"));
                boolean ignoreFrd = StringUtils.parseInt(data.getString("ignorefrd")) == 1;
                int introStatus = data.getInt("mengfrdstatus");
                int likeCount = data.optInt("likecount", 0);
                // Only the exact string "1" marks a new user.
                boolean isNew = newUser.equals("1");
                String figure = data.optString("figure");

                // The add-friends hand-off happens at most once: config entry 8 is set to 1 before
                // starting it, so later logins take the else branch. Example: newuser "1", empty
                // phone and entry 8 still 0 take this branch.
                if (AppContext.getInstance().getConfigStorage().getInt(8, 0) == 0 && StringUtils.isEmpty(phone) && isNew) {
                    AppContext.getInstance().getConfigStorage().setInt(8, 1);

                    Intent intent = new Intent(QQLoginActivity.this, ThirdLoginAddFriendsActivity.class);
                    intent.putExtra("uid", uin);
                    intent.putExtra("faceuId", faceuId);
                    intent.putExtra("token", token);
                    intent.putExtra("phone", phone);
                    intent.putExtra("nickname", userName);
                    intent.putExtra("xxteakey", sessionKey);
                    intent.putExtra("allow_update_faceid", updateFaceID);
                    intent.putExtra("sex", sex);

                    intent.putExtra("introPicUrl", StringUtils.nullToEmpty(headImgUrl));
                    intent.putExtra("introVideoUrl", StringUtils.nullToEmpty(introVideoUrl));
                    intent.putExtra("blockFriends", ignoreFrd);
                    intent.putExtra("introStatus", introStatus);
                    intent.putExtra("likeCount", likeCount);
                    intent.putExtra("figure", figure);
                    // No setResult is called on this path; only the else branch returns RESULT_OK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    QQLoginActivity.this.startActivity(intent);
                    QQLoginActivity.this.finish();
                } else {
                    String account = faceuId;
                    // updatefaceid equal to "0" sets the allow flag passed to setLoginFlags; any
                    // other value clears it. faceid is stored as the account.
                    boolean allowUpdateFaceId = updateFaceID.equals("0");
                    AppContext.getInstance().setAccount(account);
                    AppContext.getInstance().setLoginFlags(true, allowUpdateFaceId);
                    AppContext.getInstance().saveAccountInfo(uin, account, account, phone, sex, token, userName, figure, sessionKey, headImgUrl, introVideoUrl, ignoreFrd, introStatus, likeCount);

                    Intent result = new Intent();
                    result.putExtra("isNew", isNew);
                    // The caller reads isNew from the result intent.
                    QQLoginActivity.this.setResult(Activity.RESULT_OK, result);
                    QQLoginActivity.this.finish();
                }
            } catch (Exception e) {
                Logger.e("QQLoginActivity", "login failed, " + e.getMessage());
                onFailure(request, null);
            }
        }

        @Override
        public void onFailure(HttpRequest httpRequest, JSONObject jsonResponse) {
            Logger.i("QQLoginActivity", "onSceneFailed");
            QQLoginActivity.this.setLoadingVisible(false);
            reportLoginResult("failed");
            // ret stays -1 when the response is null or has no ret, and handleLoginError treats -1
            // like any unlisted code and shows the network error dialog.
            int ret = -1;
            if (jsonResponse != null) {
                try {
                    ret = jsonResponse.getInt("ret");
                    Logger.i("QQLoginActivity", "ret:" + ret);
                } catch (JSONException e) {
                    Logger.e("QQLoginActivity", "JSONException on get ret value, " + e.getMessage());
                }
            }
            handleLoginError(ret, jsonResponse);
        }

        /**
         * 3001 and 3010 show nothing further here; 1008 finishes when handleUpdateInfo returns
         * true and otherwise shows the network dialog; every other code shows the network dialog.
         */
        void handleLoginError(int err, JSONObject jsonResponse) {
            if (err != 3001 && err != 3010) {
                if (1008 == err) {
                    if (QQLoginActivity.this.handleUpdateInfo(jsonResponse)) {
                        QQLoginActivity.this.finish();
                    } else {
                        QQLoginActivity.this.showNetworkError();
                    }
                } else {
                    QQLoginActivity.this.showNetworkError();
                }
            }
        }

        @Override
        public void onSslError(HttpRequest httpRequest) {
            Logger.i("QQLoginActivity", "onServerCertInvalid");
            QQLoginActivity.this.setLoadingVisible(false);
            reportLoginResult("authentication_failed");
            AlertDialogParams arg = new AlertDialogParams();
            arg.setPositiveText(QQLoginActivity.this.getString(ShareResources.StringRes.str_ok));
            arg.setContent(QQLoginActivity.this.getString(ShareResources.StringRes.str_network_is_unsafe));
            QQLoginActivity.this.startFragment(103, arg);
        }
    }

    /**
     * Does not hide the spinner itself; onFailure does that before reaching here.
     */
    void showNetworkError() {
        AlertDialogParams arg = new AlertDialogParams();
        arg.setPositiveText(getString(ShareResources.StringRes.str_ok));
        arg.setContent(getString(ShareResources.StringRes.str_network_failed));
        startFragment(103, arg);
    }

    /**
     * Reports the same login_return_result failed event that LoginSceneCallback sends, then shows
     * the network dialog under request code 103.
     */
    void showLoginFailure() {
        setLoadingVisible(false);
        HashMap<String, String> tags = new HashMap();
        tags.put("result", "failed");
        tags.put("enter_from", "login_via_qq");
        StatisticsManager.peekInstance().reportTo("login_return_result", tags, new ReportType[]{ReportType.TOUTIAO, ReportType.FACEU});
        AlertDialogParams arg = new AlertDialogParams();
        arg.setPositiveText(getString(ShareResources.StringRes.str_ok));
        arg.setContent(getString(ShareResources.StringRes.str_network_failed));
        startFragment(103, arg);
    }

    @Override
    protected void onFragmentResult(int reqCode, int result, Bundle bundle) {
        // Only a RESULT_OK from dialog 103 closes the activity; other results leave it open, and
        // the call always continues to super.
        if (reqCode == 103 && Activity.RESULT_OK == result) {
            finish();
        }

        super.onFragmentResult(reqCode, result, bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.i("QQLoginActivity", "onActivityResult, reqCode:%d", Integer.valueOf(requestCode));
        // request code of the Tencent SDK login activity
        if (requestCode == 11101) {
            Logger.i("QQLoginActivity", "onActivityResultData");
            // Routes the login result to the same loginListener, which is how
            // LoginListener.onComplete is reached after tencent.login.
            Tencent.onActivityResultData(requestCode, resultCode, intent, this.loginListener);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Tags carry the integer code; for example, a profile call that returns 100030 is reported as
     * code 100030 under qq_login_get_user_info_failed.
     */
    protected static void reportLoginEvent(String eventName, int code) {
        HashMap<String, Object> tags = new HashMap();
        tags.put("code", Integer.valueOf(code));
        StatisticsManager.peekInstance().reportTo(eventName, (Map) tags, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
    }

    /**
     * The lifecycle overrides here pass the class name to the NBS tracer and state monitor:
     * onPostCreate, onPostResume, onStart and onStop do so before calling super, and onCreate does
     * so after.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
