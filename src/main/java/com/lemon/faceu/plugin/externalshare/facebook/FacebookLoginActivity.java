/*
 * Signs the user in with Facebook and turns the Facebook token into an app account. initContent
 * reuses a current, unexpired access token. Without one, it starts the Facebook read-permission
 * login, whose callback supplies a fresh token. The token is posted to the Facebook login URL on a
 * TaskRunner task. On success, the response fields are saved into AppContext and the activity
 * finishes with RESULT_OK. On failure, the server's ret code decides between silence, a
 * force-update screen and a network-failure dialog. The remaining overrides report lifecycle
 * events to the NBS tracing agent around the superclass calls.
 */
package com.lemon.faceu.plugin.externalshare.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.plugin.externalshare.R;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.forceupdate.ForceUpdateActivity;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class FacebookLoginActivity extends FuActivity implements TraceFieldInterface {
    private final static String TAG = FacebookLoginActivity.class.getSimpleName();
    private RelativeLayout loginProgressLayout;
    /**
     * Created in initContent and fed by onActivityResult; LoginManager reports its result through
     * this manager, so the forwarding there is what reaches loginCallback.
     */
    CallbackManager facebookCallbackManager;

    /**
     * Returns false so the activity can open while no account is set yet; it is the code that
     * creates the account.
     */
    @Override
    protected boolean isAccountRequired() {
        return false;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_loading;
    }

    @Override
    protected void initContent(FrameLayout contentLayout, Bundle savedStateBundle) {
        loginProgressLayout = (RelativeLayout) contentLayout.findViewById(R.id.rl_processing);
        // The SDK is initialized before CallbackManager and AccessToken are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        facebookCallbackManager = CallbackManager.Factory.create();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A valid cached token skips the Facebook dialog entirely; loginCallback is registered
        // only on the dialog path.
        if (accessToken != null && !accessToken.isExpired()) {
            loginWithFacebookToken(accessToken.getToken());
        } else {
            LoginManager.getInstance().
                    registerCallback(facebookCallbackManager, loginCallback);
            LoginManager.getInstance().
                    logInWithReadPermissions(this, Arrays.asList("public_profile", "email",
                            "user_about_me", "user_birthday", "user_education_history",
                            "user_friends", "user_hometown", "user_likes", "user_photos",
                            "user_relationship_details", "user_relationships", "user_status"));
        }
    }

    /**
     * Makes the progress layout visible before the request and sends the token as "fbtoken". The
     * main looper is passed so that the handler's view updates, setResult and finish happen on the
     * UI thread.
     */
    private void loginWithFacebookToken(String token) {
        loginProgressLayout.setVisibility(View.VISIBLE);
        Map<String, Object> params = new HashMap<>();
        params.put("fbtoken", token);
        HttpRequest httpRequest = new HttpRequest(ApiUrls.fbLoginUrl, params, Looper.getMainLooper());
        httpRequest.setListener(new LoginResponseHandler());
        TaskRunner.execute(httpRequest, "facebook login");
    }

    /**
     * Shows a dialog with the network-failure text and an OK button through startFragment.
     * handleError falls back to it for every ret it does not treat specially.
     */
    void showLoginFailedDialog() {
        AlertDialogParams alertDialogParams = new AlertDialogParams();
        alertDialogParams.setPositiveText(getString(R.string.str_ok));
        alertDialogParams.setContent(getString(R.string.str_network_failed));
        startFragment(103, alertDialogParams);
    }

    /**
     * Walks data.config.server.isnew and returns false at any missing level, or when isnew parses
     * to 0. The update object is read from config, not from server. The method returns true once
     * power, picurl and downloadurl are all read, but opens ForceUpdateActivity only when power is
     * 1. For example, isnew "1" with power "0" gives true and no screen. A missing "picurl" makes
     * getString throw, which is logged and gives false.
     */
    boolean checkForceUpdate(JSONObject obj) {
        boolean hasUpdate = false;
        if (obj == null) {
            return false;
        }
        JSONObject data = obj.optJSONObject("data");
        if (data == null) {
            Logger.e(TAG, "can't get data obj");
            return false;
        }
        JSONObject config = data.optJSONObject("config");
        if (config == null) {
            Logger.e(TAG, "can't get config obj");
            return false;
        }
        JSONObject server = config.optJSONObject("server");
        if (server == null) {
            Logger.e(TAG, "can't get server obj");
            return false;
        }

        int isnew = StringUtils.parseInt(server.optString("isnew"));
        if (isnew == 0) {
            return false;
        }
        JSONObject update = config.optJSONObject("update");
        if (update == null) {
            Logger.e(TAG, "have update, but can't get update obj");
            return false;
        }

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
            hasUpdate = true;
        } catch (Exception e) {
            Logger.e(TAG, "get force update info faild, " + e.getMessage());
        }
        return hasUpdate;
    }

    /**
     * Sends a "login_return_result" event with the result and the entry point "login_via_facebook"
     * to three report targets.
     */
    private void reportLoginResult(String result) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("result", result);
        dataMap.put("enter_from", "login_via_facebook");
        StatisticsManager.peekInstance().reportTo("login_return_result", dataMap, ReportType.TOUTIAO, ReportType.FACEU, ReportType.UM);
    }

    @NBSInstrumented
    class LoginResponseHandler implements HttpRequest.Listener {
        @Override
        public void onSuccess(HttpRequest request, JSONObject response) {
            try {
                Logger.i(TAG, "onSceneSucc");
                reportLoginResult("successed");
                DeviceInfo.refresh();
                AppContext.getInstance().setLoginType(6);
                JSONObject dataObj = response.optJSONObject("data");
                Logger.i(TAG, "onSceneSucc-> data received");
                String strIsNew = dataObj.getString("newuser");
                String strUpdateUid = dataObj.getString("updatefaceid");
                String uid = dataObj.getString("uid");
                String token = dataObj.getString("token");
                String userName = dataObj.getString("nickname");
                String id = dataObj.getString("faceid");
                // required fields, values unused
                dataObj.getString("sendscore");
                dataObj.getString("revscore");
                String phone = dataObj.getString("phone");
                String avatar_key = dataObj.getString("key");
                String avatar_zip = dataObj.getString("picfile");
                String vfile = dataObj.getString("vfile");
                int sex = StringUtils.parseInt(dataObj.getString("sex"));
                int ignoreFriend = StringUtils.parseInt(dataObj.getString("ignorefrd"));
                // Only an ignorefrd value parsing to 1 sets ignoreFrd; any other value leaves it
                // false.
                boolean ignoreFrd = ignoreFriend == 1;
                int faceMengFrdStatus = dataObj.getInt("mengfrdstatus");
                int dailyLikeCount = dataObj.optInt("likecount", 0);

                // newuser must be exactly "1" for a first login; this flag goes back to the caller
                // as the "isNew" extra.
                boolean isFirstLogin = strIsNew.equals("1");
                String figure = dataObj.optString("figure");
                // isUpdateUid is true exactly when updatefaceid equals "0".
                boolean isUpdateUid = strUpdateUid.equals("0");
                AppContext.getInstance().setAccount(id);
                AppContext.getInstance().setLoginFlags(true, isUpdateUid);
                // The faceid value is passed in both the second and third positions.
                AppContext.getInstance().saveAccountInfo(uid, id, id, phone, sex, token, userName,
                        figure, avatar_key, avatar_zip, vfile,
                        ignoreFrd, faceMengFrdStatus, dailyLikeCount);

                // The caller started this activity with startActivityForResult, so it receives
                // RESULT_OK and isNew under its own request code.
                Intent intent = new Intent();
                intent.putExtra("isNew", isFirstLogin);
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                Logger.e(TAG, "login failed, " + e.getMessage());
                onFailure(request, null);
            }
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject response) {
            loginProgressLayout.setVisibility(View.GONE);
            reportLoginResult("failed");
            int ret = -1;
            if (response != null) {
                try {
                    ret = response.getInt("ret");
                    Logger.i(TAG, "ret:" + ret);
                } catch (JSONException e) {
                    Logger.e(TAG, "JSONException on get ret value, " + e.getMessage());
                }
            }
            handleError(ret, response);
        }

        @Override
        public void onSslError(HttpRequest request) {

        }

        /**
         * ret 1008 finishes the activity only when checkForceUpdate returns true. A 1008 without
         * usable update info falls through to the dialog like any other code.
         */
        void handleError(int ret, JSONObject response) {
            // no dialog for 3001 and 3010; 1008 may carry force update info
            if (3001 == ret ||
                    3010 == ret) {
                return;
            } else if (1008 == ret) {
                if (checkForceUpdate(response)) {
                    finish();
                    return;
                }
            }
            showLoginFailedDialog();
        }
    }

    /**
     * Used only when no valid cached token exists. A successful Facebook login feeds its new token
     * into the same server login as the cached-token path.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            loginWithFacebookToken(loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
            loginProgressLayout.setVisibility(View.GONE);
        }

        @Override
        public void onError(FacebookException error) {
            loginProgressLayout.setVisibility(View.GONE);
            StatisticsManager.peekInstance().reportTo("fb_login_auth_failed", ReportType.FACEU, ReportType.UM, ReportType.TOUTIAO);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * This and the following lifecycle overrides notify the NBS tracing agent. The create,
     * post-create and post-resume events follow the same pattern, and start and stop are reported
     * before the superclass call.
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
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
