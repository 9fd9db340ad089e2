/*
 * Each listener casts the incoming BaseEvent to one concrete event class, so the name a listener
 * is registered under must match that class, or the cast throws ClassCastException. getInstance
 * creates one instance and registers it with AppContext. The constructor subscribes only the
 * third-party login listener, so login works before any account exists. The twelve share and
 * MeiPai check listeners are subscribed later, in onAccountPostSet. Where an event carries a type
 * field, the listener branches on it and does nothing for values it does not handle.
 */
package com.lemon.faceu.plugin.externalshare;

import android.content.Intent;
import android.widget.Toast;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.lifecycle.AccountLifecycle;
import com.lemon.faceu.common.events.LoginByThirdEvent;
import com.lemon.faceu.common.events.ShareLinkToWeiboEvent;
import com.lemon.faceu.common.events.SharePicToQQEvent;
import com.lemon.faceu.common.events.SharePicToWeiboEvent;
import com.lemon.faceu.common.events.SharePicToWeixinEvent;
import com.lemon.faceu.common.events.ShareToQQEvent;
import com.lemon.faceu.common.events.ShareToWeiXinEvent;
import com.lemon.faceu.common.events.ShareVideoToMeiPaiEvent;
import com.lemon.faceu.common.events.ShareVideoToQQEvent;
import com.lemon.faceu.common.events.ShareVideoToWeiboEvent;
import com.lemon.faceu.common.events.ShareVideoToWeixinEvent;
import com.lemon.faceu.common.events.WeiboAuthStartEvent;
import com.lemon.faceu.common.events.CheckMeiPaiAppSupportAPIEvent;
import com.lemon.faceu.plugin.externalshare.facebook.FacebookLoginActivity;
import com.lemon.faceu.plugin.externalshare.meipai.MeiPaiShareLauncher;
import com.lemon.faceu.plugin.externalshare.qq.QQLoginActivity;
import com.lemon.faceu.plugin.externalshare.qq.QQShareHelper;
import com.lemon.faceu.plugin.externalshare.weibo.WeiboShareLauncher;
import com.lemon.faceu.plugin.externalshare.weibo.WeiboShareStub;
import com.lemon.faceu.plugin.externalshare.weixin.WeixinApiHelper;
import com.lemon.faceu.plugin.externalshare.weixin.WeixinShareHelper;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.meitu.meipaimv.sdk.openapi.MeipaiApiImpl;

/**
 * Routes share and login events from EventPool to the per-platform helpers. Only the login
 * listener is subscribed at construction; the share listeners are added later in onAccountPostSet.
 */
public class ExternalShareManager implements AccountLifecycle {
    static ExternalShareManager instance = null;

    /**
     * Creates the instance on the first call and registers it with AppContext under
     * "subcoreexternalshare". Later calls return the same object without registering again.
     * Plugin.init is the caller shown.
     */
    static ExternalShareManager getInstance() {
        if (instance == null) {
            instance = new ExternalShareManager();
            AppContext.getInstance().registerSubCore("subcoreexternalshare", instance);
        }
        return instance;
    }

    /**
     * Field initializers run before this body, so loginByThirdListener is already assigned here
     * even though it is declared further down. Each construction subscribes its own login
     * listener, so getInstance is the path that keeps a single handler.
     */
    public ExternalShareManager() {
        EventPool.getInstance().addListener("LoginByThirdEvent",
                loginByThirdListener);
    }

    /**
     * Subscribes the twelve remaining listeners. Until this runs, no share, Weibo auth or MeiPai
     * check event posted to EventPool reaches this class.
     */
    @Override
    public void onAccountPostSet() {
        EventPool.getInstance().
                addListener("ShareToWeiXinEvent", this.shareToWeixinListener);
        EventPool.getInstance().
                addListener("ShareToQQEvent", this.shareToQQListener);
        EventPool.getInstance().
                addListener("SharePicToQQEvent", this.sharePicToQQListener);
        EventPool.getInstance().
                addListener("SharePicToWeixinEvent", this.sharePicToWeixinListener);
        EventPool.getInstance().
                addListener("SharePicToWeiboEvent", this.sharePicToWeiboListener);
        EventPool.getInstance().
                addListener("ShareVideoToQQEvent",
                        this.shareVideoToQQListener);
        EventPool.getInstance().
                addListener("ShareVideoToWeixinEvent",
                        this.shareVideoToWeixinListener);
        EventPool.getInstance().
                addListener("ShareVideoToWeiboEvent",
                        this.shareVideoToWeiboListener);
        EventPool.getInstance().
                addListener("ShareVideoToMeiPaiEvent",
                this.shareVideoToMeiPaiListener);
        EventPool.getInstance().
                addListener("CheckMeiPaiAppSupportAPIEvent",
                this.checkMeiPaiAppListener);
        EventPool.getInstance().addListener("WeiboAuthStartEvent",
                this.weiboAuthStartListener);
        EventPool.getInstance().addListener("ShareLinkToWeiboEvent",
                this.shareLinkToWeiboListener);
    }

    /**
     * Type 0 logs in through Weixin, 1 opens QQLoginActivity and 2 opens FacebookLoginActivity;
     * any other type does nothing. For QQ and Facebook, event.loginMode becomes the request code,
     * so the calling activity receives the login result under that code. For example,
     * FacebookLoginActivity finishes with RESULT_OK and an isNew extra.
     */
    EventListener loginByThirdListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            LoginByThirdEvent event = (LoginByThirdEvent) e;
            if (event.type == 0) {
                // The Weixin login request is sent only when the client is installed; otherwise a
                // long toast is shown and no request is made.
                if (WeixinApiHelper.isWeixinInstalled(event.activity) == false) {
                    Toast.makeText(event.activity, "您还未安装微信客户端", Toast.LENGTH_LONG).show();
                } else {
                    WeixinApiHelper.sendLoginRequest(event.activity);
                }
            } else if (1 == event.type) {
                Intent intent = new Intent(event.activity, QQLoginActivity.class);
                event.activity.startActivityForResult(intent, event.loginMode);
            } else if (2 == event.type) {
                Intent intent = new Intent(event.activity, FacebookLoginActivity.class);
                event.activity.startActivityForResult(intent, event.loginMode);
            }
            return false;
        }
    };

    /**
     * Type 0 shares the picture through shareFile and type 1 through shareImage; other types are
     * ignored.
     */
    EventListener sharePicToQQListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            SharePicToQQEvent event = (SharePicToQQEvent) e;
            if (event.type == 0) {
                QQShareHelper.shareFile(event.activity, event.picPath);
            } else if (event.type == 1) {
                QQShareHelper.shareImage(event.activity, event.picPath);
            }
            return false;
        }
    };

    /**
     * Type 0 sends the video path together with its thumbnail path; type 1 passes only the video
     * path to shareMusic. Other types do nothing.
     */
    EventListener shareVideoToQQListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            ShareVideoToQQEvent event = (ShareVideoToQQEvent) e;
            if (event.type == 0) {
                QQShareHelper.shareFileWithUrl(event.activity, event.videoPath, event.thumbPath);
            } else if (event.type == 1) {
                QQShareHelper.shareMusic(event.activity, event.videoPath);
            }
            return false;
        }
    };

    /**
     * Type 0 picks shareEmoji when toTimeline is set and shareImage when it is not. Type 1 calls
     * shareImageToTimeline without reading toTimeline.
     */
    EventListener sharePicToWeixinListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            SharePicToWeixinEvent event = (SharePicToWeixinEvent) e;
            if (event.type == 0) {
                if (event.toTimeline) {
                    WeixinShareHelper.shareEmoji(event.activity, event.picPath, event.thumbnail);
                } else {
                    WeixinShareHelper.shareImage(event.activity, event.picPath, event.thumbnail);
                }
            } else if (event.type == 1) {
                WeixinShareHelper.shareImageToTimeline(event.activity, event.picPath, event
                        .thumbnail);
            }
            return false;
        }
    };

    EventListener shareVideoToWeixinListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            ShareVideoToWeixinEvent event = (ShareVideoToWeixinEvent) e;
            // type 0 uses shareVideo and type 1 uses shareVideoToTimeline. Neither receives a
            // video path, only the thumbnail and its path. Other types are ignored.
            if (event.type == 0) {
                WeixinShareHelper.shareVideo(event.activity, event.thumbnail, event.thumbPath);
            } else if (event.type == 1) {
                WeixinShareHelper.shareVideoToTimeline(event.activity, event.thumbnail, event
                        .thumbPath);
            }
            return false;
        }
    };

    /**
     * Weibo picture shares have no type variants; the picture path goes straight to the launcher.
     */
    EventListener sharePicToWeiboListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            SharePicToWeiboEvent event = (SharePicToWeiboEvent) e;
            WeiboShareLauncher.shareImageFile(event.activity, event.picPath);
            return false;
        }
    };

    /**
     * The Weibo launcher receives event.videoUrl, whereas the QQ and MeiPai video listeners read
     * event.videoPath.
     */
    EventListener shareVideoToWeiboListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            ShareVideoToWeiboEvent event = (ShareVideoToWeiboEvent) e;
            WeiboShareLauncher.shareVideoFile(event.activity, event.videoUrl);
            return false;
        }
    };

    /**
     * Hands the activity and linkUrl to the Weibo launcher with no branching.
     */
    EventListener shareLinkToWeiboListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            ShareLinkToWeiboEvent event = (ShareLinkToWeiboEvent) e;
            WeiboShareLauncher.shareLink(event.activity, event.linkUrl);
            return false;
        }
    };

    /**
     * Launches the MeiPai share with the activity and the video path.
     */
    EventListener shareVideoToMeiPaiListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            ShareVideoToMeiPaiEvent event = (ShareVideoToMeiPaiEvent) e;
            MeiPaiShareLauncher.launch(event.activity, event.videoPath);
            return false;
        }
    };

    /**
     * Passes content, title and url to the QQ webpage share in that order.
     */
    EventListener shareToQQListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            ShareToQQEvent event = (ShareToQQEvent) e;
            QQShareHelper.shareWebpage(event.activity, event.content, event.title, event.url);
            return false;
        }
    };

    /**
     * Uses the application context from AppContext instead of event.activity, so this listener
     * never reads the event's activity.
     */
    EventListener shareToWeixinListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            ShareToWeiXinEvent event = (ShareToWeiXinEvent) e;
            WeixinShareHelper.shareWebpage(AppContext.getInstance().getContext(), event.content, event
                    .title, event.url);
            return false;
        }
    };

    /**
     * Replies by writing into the event rather than through the return value. supported receives
     * isMeipaiAppInstalled and checked receives isMeipaiAppSupportAPI, so the poster reads both
     * fields after dispatch. A new MeiPai API object is built for every event.
     */
    EventListener checkMeiPaiAppListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            CheckMeiPaiAppSupportAPIEvent event = (CheckMeiPaiAppSupportAPIEvent) e;
            MeipaiApiImpl meipaiApi = MeipaiAPIFactory.createMeipaiApi(event.activity,
                    "YOUR_MEIPAI_APP_KEY", true);
            event.supported = meipaiApi.isMeipaiAppInstalled();
            event.checked = meipaiApi.isMeipaiAppSupportAPI();
            return false;
        }
    };

    /**
     * Forwards the activity and event.loginMode to WeiboShareStub.prepareShare.
     */
    EventListener weiboAuthStartListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            WeiboAuthStartEvent event = (WeiboAuthStartEvent) e;
            WeiboShareStub.prepareShare(event.activity, event.loginMode);
            return false;
        }
    };

}
