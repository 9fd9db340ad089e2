/*
 * Asks the server for global configuration and applies the reply to local storage and app-wide
 * events. requestConfigs records which sections are wanted in sceneFlags, builds the JSON body and
 * queues the request with this object as its callback. When the reply arrives, onSuccess reads the
 * same sceneFlags and handles the checkconfig, appcfg and upgrade sections in that order, writing
 * values into account settings and app config storage and publishing events. A missing section
 * aborts the rest of the parse through onFailure and a false result to the listener. If the appcfg
 * section was not applied, the last stored hot config is published again.
 */
package com.lemon.faceu.config;

import android.os.Build;
import android.text.TextUtils;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.events.AlbumImportUpdateEvent;
import com.lemon.faceu.common.events.CheckConfigEvent;
import com.lemon.faceu.common.events.ForceUpdateEvent;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.data.VersionInfo;
import com.lemon.faceu.data.VersionUpdateManager;
import com.lemon.faceu.fetch.config.ConfigSyncState;
import com.lemon.faceu.hot.event.HotConfigEvent;
import com.lemon.faceu.keepalive.KeepAliveManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.sdk.utils.RenderFlags;
import com.lemon.faceu.settings.SettingsListener;
import com.lemon.faceu.upgrade2.UpgradeChecker;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object is its own HTTP callback, so the flags set in requestConfigs and the listener set
 * through setListener are read back when the response arrives.
 */
@NBSInstrumented
public final class HttpSceneGlobalConfig implements HttpRequest.HttpCallback {
    /**
     * When null, upgrade data is saved through UpgradeManager rather than handed over, and
     * missing-section failures notify no one beyond the log.
     */
    private SettingsListener listener;
    // bit 1: checkconfig, bit 2: appcfg, bits 0x300: upgrade
    int sceneFlags = 0;

    /**
     * The flags are kept on the instance because onSuccess reads them to decide which
     * sections to parse. Calling this again before the earlier response arrives changes how that
     * response is parsed.
     */
    public void requestConfigs(int sceneFlags) {
        this.sceneFlags = sceneFlags;
        JSONObject params = new JSONObject();
        try {
            JSONArray configTypes = new JSONArray();
            JSONObject checkConfigType;
            JSONObject appConfigType;
            // Only bits 1 and 2 add entries to "cts", each with version 0. For example, flags 3
            // send both checkconfig and appcfg, while flags 0x100 alone send an empty "cts" array.
            if ((this.sceneFlags & 1) != 0) {
                checkConfigType = new JSONObject();
                checkConfigType.put("ct", "checkconfig");
                checkConfigType.put("cv", 0);
                configTypes.put(checkConfigType);
            }
            if ((this.sceneFlags & 2) != 0) {
                appConfigType = new JSONObject();
                appConfigType.put("ct", "appcfg");
                appConfigType.put("cv", 0);
                configTypes.put(appConfigType);
            }
            params.put("cts", configTypes);
            // With no account, empty uid and token are still sent, so the request body always has
            // both keys.
            if (AppContext.getInstance().getAccount() == null) {
                params.put("uid", "");
                params.put("token", "");
            } else {
                String uid = AppContext.getInstance().getAccount().getUid();
                String token = AppContext.getInstance().getAccount().getToken();
                params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
                params.put("token", TextUtils.isEmpty(token) ? "" : token);
            }
            // Device build details go only with a checkconfig request.
            if ((this.sceneFlags & 1) != 0) {
                params.put("manufacture", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                params.put("version_release", Build.VERSION.RELEASE);
                params.put("version_incremental", Build.VERSION.INCREMENTAL);
                params.put("display", Build.DISPLAY);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneGlobalconfig", "gen datas error %s", e.toString());
        }
        // The request goes through the app scene queue under the "global_config" tag, and the
        // reply comes back to onSuccess or onFailure on this instance.
        HttpRequest httpRequest = new HttpRequest(ApiUrls.globalConfigUrl, params, null);
        AppContext.getInstance().getSceneQueue().enqueue(httpRequest, "global_config", this, null);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject response) {
        // optJSONObject yields null both when "data" is absent and when it is not an object, so
        // either case takes this failure path.
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            Logger.e("HttpSceneGlobalconfig", "can't get data obj");
            // Every missing-section path does the same three things: log, call onFailure, and
            // report false to the listener. Sections handled before the failure keep their writes,
            // but the final app settings flush is skipped.
            onFailure(httpRequest, response);
            if (this.listener != null) {
                this.listener.onConfigResult(false, null);
            }
            return;
        }

        // data is non-null here and declared as a JSONObject, so the instanceof test is true and
        // the instrumented toString branch is the one used.
        Logger.d("HttpSceneGlobalconfig", !(data instanceof JSONObject) ? data.toString() : NBSJSONObjectInstrumentation.toString(data));


        Logger.i("HttpSceneGlobalconfig", "scene ret %s", data.optString("ret", ""));
        // Every section below is read from config_map, so without it nothing is parsed or stored.
        JSONObject configMap = data.optJSONObject("config_map");
        if (configMap == null) {
            Logger.e("HttpSceneGlobalconfig", "can't get config_map");
            onFailure(httpRequest, response);
            if (this.listener != null) {
                this.listener.onConfigResult(false, null);
            }
            return;
        }
        // Set to true only when the appcfg section finishes. At the end it decides whether the
        // stored hot config is published again. For example, with flags 1 it stays false, and the
        // saved hot values are posted.
        boolean isSuccess = false;
        // In this section, missing "checkconfig" or "cd" stops everything, but a missing "server"
        // or "description" only skips that part.
        if ((this.sceneFlags & 1) != 0) {
            JSONObject checkConfig = configMap.optJSONObject("checkconfig");
            if (checkConfig == null) {
                Logger.e("HttpSceneGlobalconfig", "can't get checkconfig");
                onFailure(httpRequest, response);
                if (this.listener != null) {
                    this.listener.onConfigResult(false, null);
                }
                return;
            }
            JSONObject checkConfigData = checkConfig.optJSONObject("cd");
            if (checkConfigData == null) {
                Logger.e("HttpSceneGlobalconfig", "can't get cd");
                onFailure(httpRequest, response);
                if (this.listener != null) {
                    this.listener.onConfigResult(false, null);
                }
                return;
            }
            JSONObject server = checkConfigData.optJSONObject("server");
            if (server != null) {
                // A missing or non-numeric version passes through StringUtils.parseInt. The
                // resulting int is used both for the event and for comparison with the stored
                // VersionInfo.
                int version = StringUtils.parseInt(server.optString("version"));
                // A ForceUpdateEvent is posted only when "isnew" parses to 1. StringUtils turns the
                // string fields into ints, so "1" and 1 are treated the same.
                if (StringUtils.parseInt(server.optString("isnew")) == 1) {
                    // Without an "update" object only an error is logged, and the VersionInfo
                    // below is still saved.
                    JSONObject update = checkConfigData.optJSONObject("update");
                    if (update != null) {
                        ForceUpdateEvent forceUpdateEvent = new ForceUpdateEvent();
                        forceUpdateEvent.version = version;
                        forceUpdateEvent.updateInfo = update;
                        EventPool.getInstance().publish(forceUpdateEvent);
                    } else {
                        Logger.e("HttpSceneGlobalconfig", "have update, but can't get update obj");
                    }
                    // A VersionInfo is saved only when the server version differs from the stored
                    // one, so repeated replies for the same version do not reset the stored
                    // download status. Each save sets download status 0.
                    if (AppContext.getInstance().getAccount().getSettings() != null && VersionUpdateManager.loadVersionInfo().getVersion() != version) {
                        VersionInfo updateInfo;
                        // With "ispopup" equal to 0, or no popup object, status 1 is stored with
                        // no texts. Any other value stores status 2 together with the popup title,
                        // content and apk url.
                        if (StringUtils.parseInt(server.optString("ispopup")) == 0 || checkConfigData.optJSONObject("popup") == null) {
                            updateInfo = new VersionInfo();
                            updateInfo.setDownloadStatus(0);
                            updateInfo.setStatus(1);
                            Logger.i("HttpSceneGlobalconfig", "get update info without popup，" + " new version:" + version);
                        } else {
                            JSONObject popup = checkConfigData.optJSONObject("popup");
                            String title = popup.optString("title");
                            String content = popup.optString("content");
                            String apkUrl = popup.optString("apkurl");
                            updateInfo = new VersionInfo();
                            updateInfo.setTitle(title);
                            updateInfo.setContent(content);
                            updateInfo.setApkUrl(apkUrl);
                            updateInfo.setDownloadStatus(0);
                            updateInfo.setStatus(2);
                            Logger.i("HttpSceneGlobalconfig", "get update info with popup, new version:" + version);
                        }
                        // Both branches end with the server version set, which is what the
                        // comparison above checks on the next reply.
                        updateInfo.setVersion(version);
                        VersionUpdateManager.saveVersionInfo(updateInfo);
                    }
                }
            }
            JSONObject description = checkConfigData.optJSONObject("description");
            if (description != null && AppContext.getInstance().getAccount().getSettings() != null) {
                // The null fallback tells a missing key from an empty one. A missing key stores an
                // empty string, while a present but empty value stores the built-in default text.
                String strangerDesc = description.optString("strangerdesc", null);
                if (strangerDesc == null) {
                    strangerDesc = "";
                } else if (strangerDesc.equals("")) {
                    strangerDesc = "你会随机看到喜欢你的萌友";
                }
                AppContext.getInstance().getAccount().getSettings().setString(70, strangerDesc);
                // The same missing-versus-empty rule applies as for strangerdesc, with its own
                // default text.
                String strangerRadarDesc = description.optString("strangerradardesc", null);
                if (strangerRadarDesc == null) {
                    strangerRadarDesc = "";
                } else if (strangerRadarDesc.equals("")) {
                    strangerRadarDesc = "正在查找萌友...";
                }
                AppContext.getInstance().getAccount().getSettings().setString(73, strangerRadarDesc);
            }
            // Missing keys take these defaults: most flags 0, mengpay 3, effect_gif -1.
            // chuansongmen_start, chuansongmen_end, surveyBannerId and imShieldFlag use optInt
            // without a default, so they fall back to 0.
            int stranger = checkConfigData.optInt("stranger", 0);
            int strangerRecent = checkConfigData.optInt("stranger_recent", 0);
            int meipai = checkConfigData.optInt("meipai", 0);
            int mengzhu = checkConfigData.optInt("mengzhu", 0);
            int xianchang = checkConfigData.optInt("xianchang", 0);
            int chuansongmenFlag = checkConfigData.optInt("chuansongmen_flag", 0);
            int mengpay = checkConfigData.optInt("mengpay", 3);
            int chuansongmenIsHot = checkConfigData.optInt("chuansongmen_ishot", 0);
            int chuansongmenStart = checkConfigData.optInt("chuansongmen_start");
            int chuansongmenEnd = checkConfigData.optInt("chuansongmen_end");
            int chuansongmenReport = checkConfigData.optInt("chuansongmen_report", 0);
            int effectGif = checkConfigData.optInt("effect_gif", -1);
            int isNewBgSdk = checkConfigData.optInt("a_isNewBgSDK", 0);
            String surveyBannerImg = checkConfigData.optString("surveyBannerImg");
            String surveyBannerUrl = checkConfigData.optString("surveyBannerUrl");
            int surveyBannerId = checkConfigData.optInt("surveyBannerId");
            int imShieldFlag = checkConfigData.optInt("imShieldFlag");
            // The report message is kept only when chuansongmen_report is 1. Otherwise it is
            // overwritten with an empty string, so an earlier message does not remain.
            if (chuansongmenReport == 1 && AppContext.getInstance().getAccount().getSettings() != null) {
                String reportMessage = checkConfigData.optString("chuansongmen_repmsg");
                AppContext.getInstance().getAccount().getSettings().setString(138, reportMessage);
            } else if (AppContext.getInstance().getAccount().getSettings() != null) {
                AppContext.getInstance().getAccount().getSettings().setString(138, "");
            }
            int convertTo3D = checkConfigData.optInt("convertTo3D", 1);
            // The render flag is updated even when the account has no settings, unlike the stored
            // copy written below.
            RenderFlags.convertTo3D = convertTo3D;
            int albumImport = checkConfigData.optInt("albumImport", 0);
            int albumUploadFlag = checkConfigData.optInt("albumUploadFlag", 0);
            int albumUploadRate = checkConfigData.optInt("albumUploadRate", 0);
            // Missing album upload values fall back to network "wifi", max rand 100, and 0 for the
            // flag and rate.
            String albumUploadNetwork = checkConfigData.optString("albumUploadNetwork", "wifi");
            int statsOff = checkConfigData.optInt("faceu_stats_off", 0);
            int albumUploadMaxRand = checkConfigData.optInt("albumUploadMaxRand", 100);
            int trackStrategy = checkConfigData.optInt("track_strategy", 0);
            int autoMetering = checkConfigData.optInt("autoMetering", 0);
            int highQualityCapture = checkConfigData.optInt("highQualityCapture", 1);
            // abtest defaults to an empty string. customMsg and csmCloseMsg use optString without
            // a default, which also yields an empty string when missing.
            String abTest = checkConfigData.optString("abtest", "");
            int customFlag = checkConfigData.optInt("customFlag");
            String customMsg = checkConfigData.optString("customMsg");
            String csmCloseMsg = checkConfigData.optString("csmCloseMsg");
            // All these writes are skipped as a group when the account has no settings, and the
            // stored values then keep their earlier contents.
            if (AppContext.getInstance().getAccount().getSettings() != null) {
                AppContext.getInstance().getAccount().getSettings().setInt(148, albumUploadFlag);
                AppContext.getInstance().getAccount().getSettings().setInt(149, albumUploadRate);
                AppContext.getInstance().getAccount().getSettings().setString(150, albumUploadNetwork);
                AppContext.getInstance().getAccount().getSettings().setInt(151, statsOff);
                AppContext.getInstance().getAccount().getSettings().setInt(152, albumUploadMaxRand);
                AppContext.getInstance().getAccount().getSettings().setInt(153, trackStrategy);
                AppContext.getInstance().getAccount().getSettings().setString(157, abTest);
                AppContext.getInstance().getAccount().getSettings().setInt(164, customFlag);
                AppContext.getInstance().getAccount().getSettings().setString(165, customMsg);
                // These switches are normalised: only a value of exactly 1 stores 1, and anything
                // else stores 0. For example, stranger 2 is stored as 0. mengpay, the chuansongmen
                // times and the other ints are stored as received.
                AppContext.getInstance().getAccount().getSettings().setInt(58, 1 == stranger ? 1 : 0);
                AppContext.getInstance().getAccount().getSettings().setInt(61, 1 == strangerRecent ? 1 : 0);
                AppContext.getInstance().getAccount().getSettings().setInt(59, 1 == meipai ? 1 : 0);
                AppContext.getInstance().getAccount().getSettings().setInt(68, 1 == mengzhu ? 1 : 0);
                AppContext.getInstance().getAccount().getSettings().setInt(69, 1 == xianchang ? 1 : 0);
                AppContext.getInstance().getAccount().getSettings().setInt(128, 1 == chuansongmenFlag ? 1 : 0);
                AppContext.getInstance().getAccount().getSettings().setInt(126, mengpay);
                AppContext.getInstance().getAccount().getSettings().setInt(129, 1 == chuansongmenIsHot ? 1 : 0);
                AppContext.getInstance().getAccount().getSettings().setInt(130, chuansongmenStart);
                AppContext.getInstance().getAccount().getSettings().setInt(131, chuansongmenEnd);
                AppContext.getInstance().getAccount().getSettings().setInt(140, effectGif);
                AppContext.getInstance().getAccount().getSettings().setInt(161, 1 == albumImport ? 1 : 0);
                AppContext.getInstance().getAccount().getSettings().setInt(162, convertTo3D);
                AppContext.getInstance().getAccount().getSettings().setInt(163, autoMetering);
                AppContext.getInstance().getAccount().getSettings().setInt(173, highQualityCapture);
                AppContext.getInstance().getAccount().getSettings().setString(172, csmCloseMsg);
                AppContext.getInstance().getAccount().getSettings().setInt(174, isNewBgSdk);
                AppContext.getInstance().getAccount().getSettings().setString(181, surveyBannerImg);
                AppContext.getInstance().getAccount().getSettings().setString(182, surveyBannerUrl);
                AppContext.getInstance().getAccount().getSettings().setInt(183, surveyBannerId);
                AppContext.getInstance().getAccount().getSettings().setInt(196, imShieldFlag);
            }
            // runPendingTask runs before the flush, and both depend on the account settings being
            // present.
            if (AppContext.getInstance().getAccount().getSettings() != null) {
                runPendingTask();
                AppContext.getInstance().getAccount().getSettings().flush();
            }
            // The synced state is set even when the account has no settings and nothing was stored
            // above.
            ConfigSyncState.getInstance().setSynced(true);
            String permissionJump = checkConfigData.optString("permission_jump", "");
            // This is written to app settings, which are flushed only at the end of
            // onSuccess.
            AppContext.getInstance().getConfigStorage().setString(43, permissionJump);
            // Both events are published only after the account settings have been written and
            // flushed.
            CheckConfigEvent checkConfigEvent = new CheckConfigEvent();
            EventPool.getInstance().publish(checkConfigEvent);
            AlbumImportUpdateEvent albumImportUpdateEvent = new AlbumImportUpdateEvent();
            EventPool.getInstance().publish(albumImportUpdateEvent);
        }
        // The appcfg section writes mainly to app config storage, so it does not need account
        // settings to succeed.
        if ((this.sceneFlags & 2) != 0) {
            JSONObject appConfig = configMap.optJSONObject("appcfg");
            if (appConfig == null) {
                Logger.e("HttpSceneGlobalconfig", "can't get appCfg");
                onFailure(httpRequest, response);
                if (this.listener != null) {
                    this.listener.onConfigResult(false, null);
                }
                return;
            }
            JSONObject appConfigData = appConfig.optJSONObject("cd");
            if (appConfigData == null) {
                Logger.e("HttpSceneGlobalconfig", "can't get appCfg cd");
                onFailure(httpRequest, response);
                if (this.listener != null) {
                    this.listener.onConfigResult(false, null);
                }
                return;
            }
            // userAppList defaults to 0 and wallpaper_flag to 1 when missing.
            int userAppList = appConfigData.optInt("userAppList", 0);
            AppContext.getInstance().getConfigStorage().setInt(160, userAppList);
            int wallpaperFlag = appConfigData.optInt("wallpaper_flag", 1);
            AppContext.getInstance().getConfigStorage().setInt(200, wallpaperFlag);
            int hotFlag = appConfigData.optInt("hot_flag", 0);
            // The null fallbacks mean missing hot fields are stored and published as null, not as
            // empty strings.
            String hotPic = appConfigData.optString("hot_pic", null);
            String hotHtml = appConfigData.optString("hot_html", null);
            String hotMd5 = appConfigData.optString("hot_md5", null);
            String hotUrl = appConfigData.optString("hot_url", null);
            // A missing closeSyncBackground reads as 0 and is still saved.
            int closeSyncBackground = appConfigData.optInt("closeSyncBackground");
            KeepAliveManager.saveCloseSyncBackground(AppContext.getInstance().getContext(), closeSyncBackground);
            AppContext.getInstance().getConfigStorage().setInt(191, hotFlag);
            AppContext.getInstance().getConfigStorage().setString(192, hotPic);
            AppContext.getInstance().getConfigStorage().setString(193, hotHtml);
            AppContext.getInstance().getConfigStorage().setString(194, hotMd5);
            AppContext.getInstance().getConfigStorage().setString(195, hotUrl);
            // The event carries the freshly parsed values. Because isSuccess becomes true below,
            // the saved hot config is not published a second time.
            postHotConfigEvent(hotFlag, hotPic, hotHtml, hotMd5, hotUrl);
            // userAppList is also copied into the account settings when an account with settings
            // exists, and this copy is skipped otherwise.
            if (!(AppContext.getInstance().getAccount() == null || AppContext.getInstance().getAccount().getSettings() == null)) {
                AppContext.getInstance().getAccount().getSettings().setInt(160, userAppList);
            }
            // Missing keys default to closeCoffee 0, useFilterOpt 1 and setRecordSizeStrategy 0.
            int closeCoffee = appConfigData.optInt("closeCoffee", 0);
            int useFilterOpt = appConfigData.optInt("useFilterOpt", 1);
            int recordSizeStrategy = appConfigData.optInt("setRecordSizeStrategy", 0);
            if (AppContext.getInstance().getConfigStorage() != null) {
                AppContext.getInstance().getConfigStorage().setInt(47, closeCoffee);
                AppContext.getInstance().getConfigStorage().setInt(49, useFilterOpt);
                AppContext.getInstance().getConfigStorage().setInt(51, recordSizeStrategy);
            }
            isSuccess = true;
        }
        // 768 is 0x300, so either upgrade bit (0x100 or 0x200) selects this section.
        if ((this.sceneFlags & 768) != 0) {
            JSONObject upgrade = configMap.optJSONObject("upgrade");
            if (upgrade == null) {
                Logger.e("HttpSceneGlobalconfig", "can't get upgrade");
                onFailure(httpRequest, response);
                if (this.listener != null) {
                    this.listener.onConfigResult(false, null);
                }
                return;
            }
            Logger.d("HttpSceneGlobalconfig", new StringBuilder().append("upgrade:").append(!(upgrade instanceof JSONObject) ? upgrade.toString() : NBSJSONObjectInstrumentation.toString(upgrade)).toString());
            JSONObject upgradeData = upgrade.optJSONObject("cd");
            if (upgradeData == null) {
                Logger.e("HttpSceneGlobalconfig", "can't get appCfg cd");
                onFailure(httpRequest, response);
                if (this.listener != null) {
                    this.listener.onConfigResult(false, null);
                }
                return;
            } else if (this.listener == null) {
                UpgradeManager.saveUpgradeInfo(upgradeData.toString());
            } else {
                this.listener.onConfigResult(true, upgradeData);
            }
        }
        // One flush covers all app config storage writes from every section. Any early return
        // above skips it, leaving those writes unflushed.
        AppContext.getInstance().getConfigStorage().flush();
        // This runs whenever the appcfg section was not applied, including replies that never
        // asked for it.
        if (!isSuccess) {
            postSavedHotConfig();
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject response) {
        Logger.e("HttpSceneGlobalconfig", "onSceneFailed");
    }

    private void postSavedHotConfig() {
        // Reads the same keys that the appcfg section writes, defaulting to flag 0 and null
        // strings, so the last stored hot config is published again, or an empty one if none was
        // stored.
        postHotConfigEvent(AppContext.getInstance().getConfigStorage().getInt(191, 0), AppContext.getInstance().getConfigStorage().getString(192, null), AppContext.getInstance().getConfigStorage().getString(193, null), AppContext.getInstance().getConfigStorage().getString(194, null), AppContext.getInstance().getConfigStorage().getString(195, null));
    }

    private void postHotConfigEvent(int hotFlag, String hotPic, String hotHtml, String hotMd5, String hotUrl) {
        // Each call publishes a new HotConfigEvent with the values exactly as passed, nulls
        // included.
        HotConfigEvent hotConfigEvent = new HotConfigEvent(hotFlag, hotPic, hotHtml, hotMd5, hotUrl);
        EventPool.getInstance().publish(hotConfigEvent);
    }

    /**
     * The listener can be set or cleared at any time. The value in place when the response arrives
     * decides whether upgrade data is saved or handed over.
     */
    public void setListener(SettingsListener settingsListener) {
        this.listener = settingsListener;
    }

    /**
     * A new UpgradeChecker is created per call. Whether it checks depends entirely on its
     * isUpgradeEnabled result.
     */
    private void runPendingTask() {
        UpgradeChecker upgradeChecker = new UpgradeChecker();
        if (upgradeChecker.isUpgradeEnabled()) {
            upgradeChecker.registerMessageIds();
        }
    }
}
