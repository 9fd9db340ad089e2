/*
 * Takes a video path from its launch intent, sends it to the Meipai SDK as a share request, and
 * turns the SDK's reply into a toast, statistics events and finishing the activity. initContent
 * creates meipaiApi first and passes the launch intent to handleIntent with apiHandler. Only when
 * the intent's type extra is 1 does shareVideo build and send the request, and initContent then
 * calls finish either way. onNewIntent routes later intents to the same handler once meipaiApi
 * exists. The remaining lifecycle overrides pass the class name to the NBS trace engine and state
 * monitor around the calls to super.
 */
package com.lemon.faceu.plugin.externalshare.meipai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.plugin.externalshare.ShareResources;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.editstate.ReportParamFactory;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.meitu.meipaimv.sdk.modelbase.BaseResponse;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiVideoObject;
import com.meitu.meipaimv.sdk.openapi.IErrrorCallback;
import com.meitu.meipaimv.sdk.openapi.IMeipaiAPIEventHandler;
import com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.meitu.meipaimv.sdk.openapi.MeipaiApiImpl;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class MeiPaiShareActivity extends FuActivity implements TraceFieldInterface {
    /**
     * Created in initContent and null before that, which is why onNewIntent checks it before use.
     */
    private MeipaiApiImpl meipaiApi;
    /**
     * Maps the SDK result code to a toast: -5, -4 and -3 show the failure text, -2 the cancel
     * text, and 0 the success text plus reports. Any other code shows nothing, and every code ends
     * in finish().
     */
    private IMeipaiAPIEventHandler apiHandler = new IMeipaiAPIEventHandler() {
        @Override
        public void onResponse(BaseResponse res) {
            Logger.i("MeiPaiShareActivity", "onResponse, errCode:" + res.errCode + ", errStr:" + res.errStr);
            switch (res.errCode) {
                case -5:
                    MeiPaiShareActivity.this.showToast(MeiPaiShareActivity.this, "分享失败");
                    break;
                case -4:
                    MeiPaiShareActivity.this.showToast(MeiPaiShareActivity.this, "分享失败");
                    break;
                case -3:
                    MeiPaiShareActivity.this.showToast(MeiPaiShareActivity.this, "分享失败");
                    break;
                case -2:
                    MeiPaiShareActivity.this.showToast(MeiPaiShareActivity.this, "取消分享");
                    break;
                case 0:
                    MeiPaiShareActivity.this.showToast(MeiPaiShareActivity.this, "分享成功");
                    // On success three reports go out: a plain event, a shareEvent carrying a
                    // one-entry map, and, unless the current report params set skipReport, a JSON
                    // event sent to both TOUTIAO and FACEU.
                    StatisticsManager.peekInstance().reportTo("meipai_share_success");
                    HashMap<String, String> reportMap = new HashMap();
                    reportMap.put("shareSucc", "meipai_share_success");
                    StatisticsManager.peekInstance().reportTo("shareEvent", reportMap, 1, new ReportType[0]);
                    JSONObject jsonObject = ReportParamFactory.toJsonParams(2);
                    // A failed put is only logged, and the JSON event is then still sent without
                    // the shared_where key.
                    try {
                        jsonObject.put("shared_where", "share_weibo");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.d("MeiPaiShareActivity", e.toString());
                    }
                    if (!ReportParamFactory.getCurrent().skipReport) {
                        StatisticsManager.peekInstance().reportJsonTo("video_finish_share_social_media", jsonObject, ReportType.TOUTIAO, ReportType.FACEU);
                        break;
                    }
                    break;
            }
            MeiPaiShareActivity.this.finish();
        }
    };

    @Override
    protected int getContentLayoutId() {
        return ShareResources.LayoutRes.activity_empty;
    }

    @Override
    protected void initContent(FrameLayout container, Bundle savedInstanceState) {
        // Needs the launch intent to carry extras; MeiPaiShareLauncher always puts both filepath
        // and type 1.
        Bundle opt = getIntent().getExtras();
        String filepath = opt.getString("filepath");
        this.meipaiApi = MeipaiAPIFactory.createMeipaiApi(this, "YOUR_MEIPAI_APP_ID", true);
        // handleIntent also runs on the launch intent, so apiHandler sees whatever the SDK finds
        // in it before any new request is built.
        this.meipaiApi.handleIntent(getIntent(), this.apiHandler);
        // type defaults to -1 when absent, so only an explicit 1 sends a share; any other value
        // just finishes.
        if (opt.getInt("type", -1) == 1) {
            shareVideo(filepath, "YOUR_MEIPAI_APP_ID");
        }

        // Runs whether or not a request was sent, so the activity never stays open past
        // initContent.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i("MeiPaiShareActivity", "onNewIntent");
        if (this.meipaiApi != null) {
            this.meipaiApi.handleIntent(intent, this.apiHandler);
        }
    }

    void shareVideo(String filepath, String appID) {
        Logger.i("MeiPaiShareActivity", "shareVideoToMeiPai filepath:" + filepath);
        MeipaiMessage meipaiMsg = new MeipaiMessage();
        MeipaiVideoObject videoObject = new MeipaiVideoObject();
        videoObject.videoPath = filepath;
        meipaiMsg.setMediaObject(videoObject);

        MeipaiSendMessageRequest req = new MeipaiSendMessageRequest();

        req.setMessage(meipaiMsg);
        // The current time in milliseconds becomes the transaction string, e.g. 1234567890123
        // turns into "1234567890123".
        req.setTransaction(String.valueOf(System.currentTimeMillis()));
        req.setScene(0);

        this.meipaiApi.setIErrorCallbackInterface(new IErrrorCallback() {
            @Override
            public void errorCall(String s) {
            }
        });
        this.meipaiApi.sendRequest(this, req);

        // The install and API-support checks run after sendRequest and only pick the toast: not
        // installed, version too old, or preparing to share.
        boolean flag = this.meipaiApi.isMeipaiAppInstalled();
        if (!flag) {
            showToast(this, "美拍尚未安装，请安装后重试");
        } else if (!this.meipaiApi.isMeipaiAppSupportAPI()) {
            showToast(this, "美拍版本过低，请升级后重试");
        } else {
            showToast(this, "正在准备分享");
        }
    }

    /**
     * Shows a short toast at the bottom centre, raised 20 dp, converted to pixels, above the edge.
     */
    void showToast(Activity c, String s) {
        Toast toast = Toast.makeText(c, s, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, CommonUtils.dpToPx(20.0f));
        // The same duration already passed to makeText.
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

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
