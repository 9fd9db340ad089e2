package com.lemon.faceu.common.config;

import android.text.TextUtils;
import android.util.Log;

import com.lemon.faceu.common.util.AssistProviderQuery;

/**
 * Holds no instance state; every member is static and is read directly by callers.
 */
public class ApiUrls {
    /**
     * This is the production prefix. The static block compares apiHost against it to choose the
     * stat host, so apiHost must start out as this exact text.
     */
    public static String defaultApiHost = "global-api.service.example/api/v3/";
    /**
     * Starts equal to the default and is replaced only by the static block. Because it is not
     * final, the URL concatenations below are not compile-time constants. They are evaluated
     * during class initialization, after any override has been applied.
     */
    public static String apiHost = defaultApiHost;
    public static String statHost = "stat.service.example/api/v3/";
    /**
     * Used for the stat URLs whenever apiHost ends up different from the default prefix.
     */
    public static String statTestHost = "stattest.service.example/api/v3/";
    /**
     * Decided in the static block. Only the two stat URLs further down read it.
     */
    public static String currentStatHost = statHost;

    static {
        // Reads an override host from the assist provider. A null or empty result leaves the
        // default prefix in place.
        String ipList = AssistProviderQuery.queryAssistValue("pref_key_ip_list");
        if (ipList != null && ipList.length() != 0) {
            apiHost = String.format("%s/api/v3/", new Object[]{ipList});
        }
        // Logs the prefix that is actually in effect, whether or not it was overridden.
        Log.i("BasicData", "prefix: " + apiHost);
        // Compares text rather than references and accepts null. An override whose value is
        // "global-api.service.example" produces exactly the default string, so stats still go to
        // the production stat host.
        if (TextUtils.equals(defaultApiHost, apiHost)) {
            currentStatHost = statHost;
        } else {
            currentStatHost = statTestHost;
        }
    }

    /**
     * From here on, every initializer reads apiHost after the static block has run. Moving the
     * block below these lines would fix every URL on the default host, whatever the stored
     * override says.
     */
    public static final String chatPicUploadUrl = "https://" + apiHost + "uploadchatpic.php";
    public static final String chatPicSingleUrl = "https://" + apiHost + "picchatsinglev2.php";
    public static final String fbSingleChatUrl = "https://" + apiHost + "fbsinglechat.php";
    public static final String chatScreenshotUrl = "https://" + apiHost + "chatscreenshot.php";
    public static final String friendListUrl = "https://" + apiHost + "myfriend.php";
    public static final String getMessagesUrl = "https://" + apiHost + "getmsg.php";
    public static final String neighborUrl = "https://" + apiHost + "neighbor.php";
    public static final String deleteBsUrl = "https://" + apiHost + "dellbs.php";
    public static final String repApplyFriendUrl = "https://" + apiHost + "repapplyfrd.php";
    public static final String applyFriendUrl = "https://" + apiHost + "applyfrd.php";
    public static final String userInfoUrl = "https://" + apiHost + "userinfo.php";
    public static final String searchUrl = "https://" + apiHost + "search.php";
    public static final String deleteFriendUrl = "https://" + apiHost + "delfrd.php";
    public static final String setUserInfoUrl = "https://" + apiHost + "setuserinfov2.php";
    public static final String friendMarkUrl = "https://" + apiHost + "frdmark.php";
    public static final String changePasswordUrl = "https://" + apiHost + "changepwd.php";
    public static final String updateFaceIdUrl = "https://" + apiHost + "updatefaceid.php";
    public static final String getNewPhoneCodeUrl = "https://" + apiHost + "getnewphonecode.php";
    public static final String verifyNewPhoneUrl = "https://" + apiHost + "verifynewphone.php";
    public static final String newPhoneCodeAgainUrl = "https://" + apiHost + "newphonecodeagain.php";
    public static final String getPhoneFriendUrl = "https://" + apiHost + "getphonefrd.php";
    public static final String rcTokenUrl = "https://" + apiHost + "rctoken.php";
    public static final String txTokenUrl = "https://" + apiHost + "txtoken.php";
    public static final String checkUpdateUrl = "https://" + apiHost + "checkupdate.php";
    public static final String checkUpdateV2Url = "https://" + apiHost + "checkupdatev2.php";
    public static final String feedbackUrl = "https://" + apiHost + "feedback.php";
    public static final String serverConfigUrl = "https://" + apiHost + "serverconfig.php";
    public static final String checkConfigUrl = "https://" + apiHost + "checkconfig.php";
    /**
     * Each path literal is taken verbatim, so it must carry its own suffix (some have ".php", some
     * none). It must not start with "/", because apiHost already ends with one.
     */
    public static final String globalConfigUrl = "https://" + apiHost + "globalconfig";
    public static final String fbAnalyseUrl = "https://" + apiHost + "fbanalyse.php";
    public static final String selfDefUploadUrl = "https://" + apiHost + "selfdefupload.php";
    public static final String wordChatSingleUrl = "https://" + apiHost + "wordchatsingle.php";
    public static final String wordChatSaveUrl = "https://" + apiHost + "wordchatsave.php";
    public static final String stickerIndexUrl = "https://" + apiHost + "stickerindex.php";
    public static final String onlineIndexUrl = "https://" + apiHost + "onlineindex.php";
    public static final String onlineIndex2Url = "https://" + apiHost + "onlineindex_2.php";
    public static final String getChangeStickerUrl = "https://" + apiHost + "getchangesticker.php";
    public static final String videoUploadUrl = "https://" + apiHost + "uploadvideo.php";
    public static final String videoChatSingleUrl = "https://" + apiHost + "videochatsingle.php";
    public static final String videoShareUrl = "https://" + apiHost + "videoshare.php";
    public static final String picShareUrl = "https://" + apiHost + "picshare.php";
    public static final String getChangeBeautyFilterUrl = "https://" + apiHost + "getchangebeaufilter.php";
    public static final String getBeautyFilterItemsUrl = "https://" + apiHost + "getbeaufilteritems.php";
    public static final String getChangeEffectUrl = "https://" + apiHost + "getchangeeffect.php";
    public static final String getChangeEffect2Url = "https://" + apiHost + "getchangeeffect_2.php";
    public static final String getAdUrl = "https://" + apiHost + "getad.php";
    public static final String getAdV2Url = "https://" + apiHost + "getadv2.php";
    public static final String musicUrl = "https://" + apiHost + "music.php";
    public static final String musicV2Url = "https://" + apiHost + "musicv2.php";
    public static final String strangersUrl = "https://" + apiHost + "strangers.php";
    public static final String likeUrl = "https://" + apiHost + "like.php";
    public static final String phoneUploadUrl = "https://" + apiHost + "uploadphone.php";
    public static final String mengzhuUrl = "https://" + apiHost + "mengzhu.php";
    public static final String xcUrl = "https://" + apiHost + "xc.php";
    public static final String reportUrl = "https://" + apiHost + "report.php";
    public static final String applyMzUrl = "https://" + apiHost + "applymz.php";
    public static final String applyXcUrl = "https://" + apiHost + "applyxc.php";
    public static final String watermarkUrl = "https://" + apiHost + "watermark.php";
    public static final String uploadTokenUrl = "https://" + apiHost + "uploadtoken";
    public static final String customerServiceUrl = "https://" + apiHost + "customer/service";
    public static final String reqVoipChatUrl = "https://" + apiHost + "reqvoipchat.php";
    public static final String acceptVoipInviteUrl = "https://" + apiHost + "acceptvoipinvite.php";
    public static final String rejectVoipInviteUrl = "https://" + apiHost + "rejectvoipinvite.php";
    public static final String getVoipInfoUrl = "https://" + apiHost + "getvoipinfo.php";
    public static final String stopVoipUrl = "https://" + apiHost + "stopvoip.php";
    public static final String aliChargeUrl = "https://" + apiHost + "pay/alicharge";
    public static final String wxChargeUrl = "https://" + apiHost + "pay/wxcharge";
    public static final String rcdStatusUrl = "https://" + apiHost + "pay/rcd/status";
    public static final String loginUrl = "https://" + apiHost + "login.php";
    public static final String thirdLoginUrl = "https://" + apiHost + "thirdlogin.php";
    public static final String wxLoginUrl = "https://" + apiHost + "wxlogin.php";
    public static final String regCodeUrl = "https://" + apiHost + "regcode.php";
    public static final String isRegUrl = "https://" + apiHost + "isreg.php";
    public static final String regUrl = "https://" + apiHost + "reg.php";
    public static final String setIdUrl = "https://" + apiHost + "setid.php";
    public static final String getPwdCodeUrl = "https://" + apiHost + "getpwdcode.php";
    public static final String verifyPwdCodeUrl = "https://" + apiHost + "verifypwdcode.php";
    public static final String getPhoneFriendNoEnUrl = "https://" + apiHost + "getphonefrd_noen.php";
    public static final String applyFriendNoEnUrl = "https://" + apiHost + "applyfrd_noen.php";
    public static final String getNewPhoneCodeNoEnUrl = "https://" + apiHost + "getnewphonecode_noen.php";
    public static final String verifyNewPhoneNoEnUrl = "https://" + apiHost + "verifynewphone_noen.php";
    public static final String newPhoneCodeAgainNoEnUrl = "https://" + apiHost + "newphonecodeagain_noen.php";
    public static final String userBalanceUrl = "https://" + apiHost + "pay/user/balance";
    public static final String priceListUrl = "https://" + apiHost + "pay/pricelist";
    public static final String chargeListUrl = "https://" + apiHost + "pay/charge/list";
    public static final String orderRepayUrl = "https://" + apiHost + "pay/order/repay";
    public static final String figureUploadUrl = "https://" + apiHost + "uploadfigure.php";
    public static final String strangerMatchUrl = "https://" + apiHost + "stranger/match";
    public static final String strangerExitUrl = "https://" + apiHost + "stranger/exit";
    public static final String strangerPbsUrl = "https://" + apiHost + "stranger/pbs";
    public static final String strangerHeartbeatUrl = "https://" + apiHost + "stranger/heartbeat";
    public static final String strangerReportUrl = "https://" + apiHost + "stranger/report";
    public static final String orderQueryUrl = "https://" + apiHost + "pay/order/query";
    /**
     * This URL and the next use currentStatHost. They point at the test stat host whenever the API
     * host was overridden to a non-default value.
     */
    public static final String userAppListUrl = "https://" + currentStatHost + "user_app_list";
    public static final String statisticsUrl = "https://" + currentStatHost + "statistics";
    /**
     * Resolves to the same URL as isRegUrl. Likewise, passwordLoginUrl resolves to the same URL as
     * loginUrl, so either name reaches the same endpoint.
     */
    public static final String isRegCheckUrl = "https://" + apiHost + "isreg.php";
    public static final String mailLogoutUrl = "https://" + apiHost + "mail.logout";
    public static final String passwordLoginUrl = "https://" + apiHost + "login.php";
    public static final String mailRegSubmitUrl = "https://" + apiHost + "reg/mail/submit";
    public static final String mailRegVerifyUrl = "https://" + apiHost + "reg/mail/verify";
    public static final String mailRegSetFaceIdUrl = "https://" + apiHost + "reg/mail/set_faceid";
    public static final String fbLoginUrl = "https://" + apiHost + "login/fb";
    public static final String mailResetPwdSubmitUrl = "https://" + apiHost + "resetpwd/mail/submit";
    public static final String mailResetPwdVerifyUrl = "https://" + apiHost + "resetpwd/mail/verify";
    /**
     * Takes the device's make and build, answers the device config XML (common/device).
     */
    public static final String updateDeviceInfoUrl = "https://" + apiHost + "updatedeviceinfo.php";
}
