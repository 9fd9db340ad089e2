/*
 * Builds WeChat share requests for web pages, images, emoji and videos and sends them through one
 * lazily created IWXAPI held in a static field. Every share method first calls initApi, then wraps
 * a media object in a WXMediaMessage and puts it in a SendMessageToWX.Req with a time-based
 * transaction id. Before calling sendReq it writes a scene number into WXEntryActivity.shareScene.
 * Status messages go through showToast, which uses the application context from AppContext instead
 * of the caller's.
 */
package com.lemon.faceu.plugin.externalshare.weixin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.Toast;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.externalshare.ShareResources;
import com.lemon.faceu.wxapi.WXEntryActivity;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXEmojiObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

@NBSInstrumented
public class WeixinShareHelper {
    /**
     * Created at most once by initApi and shared by all share methods; it is null until the first
     * call.
     */
    static IWXAPI api;

    public static void initApi(Context context) {
        // The null check and the creation both happen under the class lock, so concurrent first
        // calls still register only one instance.
        synchronized (WeixinShareHelper.class) {
            if (api == null) {
                api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
                api.registerApp("YOUR_WECHAT_APP_ID");
            }
        }
    }

    public static IWXAPI getApi(Context context){
        initApi(context);
        return api;
    }

    public static void shareWebpage(Context context, String webpageUrl, String title, String content) {
        initApi(context);

        // When WeChat is not installed, this check only shows a toast, and the request is still
        // built and sent afterward.
        if (api.isWXAppInstalled() == false) {
            showToast(context.getString(ShareResources.StringRes.WeChat_not_install));
        }

        // 初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = title;

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.title = title;

        // This replaces the text object assigned above, so the message that is sent carries the
        // web page object.
        msg.mediaObject = webpage;
        msg.description = content;

        // The thumbnail is always the bundled share icon decoded from resources, never a bitmap
        // supplied by the caller.
        Bitmap bmp = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), ShareResources.DrawableRes.share_icon);
        msg.setThumbImage(bmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the current time in milliseconds, so 1234 becomes "1234"; the
        // other methods prefix it with "pic", "gif" or "video".
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;

        // This method writes 0, as the session-scene methods do; the timeline methods write 1.
        WXEntryActivity.shareScene = 0;
        api.sendReq(req);
    }

    public static void shareImage(Context context, String imagePath, Bitmap thumb) {
        initApi(context);

        if (api.isWXAppInstalled() == false) {
            showToast(context.getString(ShareResources.StringRes.WeChat_not_install));
        }

        // 初始化一个WXImageObject对象
        WXImageObject imageObject = new WXImageObject();

        // 填写图片路径
        imageObject.setImagePath(imagePath);

        // 初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;

        // The caller's thumbnail is used as given, with no default substituted, unlike in
        // shareEmoji.
        msg.setThumbImage(thumb);

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX .Req();
        req.transaction = "pic" + String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // WXSceneSession sends to a chat; shareImageToTimeline differs mainly by using
        // WXSceneTimeline, scene number 1 and no thumbnail.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        WXEntryActivity.shareScene = 0;
        // 调用API接口
        api.sendReq(req);
        showToast("准备分享中");
    }

    public static void shareEmoji(Context context, String filepath, Bitmap thumb) {
        initApi(context);
        if (api.isWXAppInstalled() == false) {
            showToast(context.getString(ShareResources.StringRes.WeChat_not_install));
        }

        WXEmojiObject emojiObject = new WXEmojiObject();
        emojiObject.setEmojiPath(filepath);

        // 初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = emojiObject;

        // The title embeds the current account's nickname, so AppContext must already hold an
        // account when this runs.
        msg.title = "来自" + AppContext.getInstance().getAccount().getNickname() + "的Faceu";
        msg.description = "Faceu - 激萌的特效相机";

        // When thumb is null, the launcher icon is decoded and used instead.
        msg.setThumbImage(thumb == null ? NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), ShareResources.DrawableRes.ic_launcher) : thumb);

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX .Req();
        // The prefix "gif" is added to the millisecond time, so 1234 gives "gif1234".
        req.transaction = "gif" + String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        WXEntryActivity.shareScene = 0;

        // 调用api接口发送数据到微信
        api.sendReq(req);
        showToast("准备分享中");
    }

    public static void shareImageToTimeline(Context context, String imagePath, Bitmap thumb) {
        initApi(context);

        if (api.isWXAppInstalled() == false) {
            showToast(context.getString(ShareResources.StringRes.WeChat_not_install));
        }

        // 初始化一个WXImageObject对象
        WXImageObject imageObject = new WXImageObject();

        // 填写图片路径
        imageObject.setImagePath(imagePath);

        // 初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX .Req();
        req.transaction = "pic" + String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        // Scene number 1 goes with WXSceneTimeline, as in shareVideoToTimeline.
        WXEntryActivity.shareScene = 1;
        // 调用API接口
        api.sendReq(req);
        showToast("准备分享中");
    }

    public static void shareVideo(Context context, Bitmap videoThumb, String videoUrl) {
        initApi(context);

        if (api.isWXAppInstalled() == false) {
            showToast(context.getString(ShareResources.StringRes.WeChat_not_install));
        }

        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoUrl;

        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = "来自" + AppContext.getInstance().getAccount().getNickname() + "的Faceu";
        msg.description = "Faceu - 激萌的特效相机";

        msg.setThumbImage(videoThumb);

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "video" + String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        WXEntryActivity.shareScene = 0;
        // After sending, context is cast to Activity and finished, so callers must pass an
        // Activity; any other Context throws ClassCastException there.
        api.sendReq(req);
        ((Activity)context).finish();
        // The toast still shows after finish because showToast uses the application context, not
        // the finished activity.
        showToast("准备分享中");
    }


    public static void shareVideoToTimeline(Context context ,Bitmap videoThumb, String videoUrl){

        // Unlike the other share methods, this one makes no install check before building the
        // request.
        initApi(context);

        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoUrl;



        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = video;
        msg.setThumbImage(videoThumb);
        msg.title = "来自" + AppContext.getInstance().getAccount().getNickname() + "的Faceu";

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "video" + String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        WXEntryActivity.shareScene = 1;

        // As in shareVideo, the Activity cast and finish follow this send, so context must be an
        // Activity.
        api.sendReq(req);
        ((Activity)context).finish();

        showToast("准备分享中");

    }

    /**
     * Shows a short toast at the bottom center, raised by 20 dp, using the application context so
     * it does not depend on the caller's Context.
     */
    private static void showToast(String text) {
        Context context = AppContext.getInstance().getContext();
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, CommonUtils.dpToPx(20.0F));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
