/*
 * Saves and loads VersionInfo as one JSON string under account settings key 86, and decides when
 * the version update dialog is shown. Each change made by showUpdatePopupIfNeeded is written back
 * with saveVersionInfo before it returns or opens the dialog, so the next call sees the new state.
 */
package com.lemon.faceu.data;

import android.app.Activity;
import android.content.Context;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.dialog.VersionUpdateDialog;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class VersionUpdateManager {
    static public String TAG = "VersionUpdateManager";

    /**
     * A failed put is logged and the partly filled object is still stored, replacing any earlier
     * value.
     */
    static public void saveVersionInfo(VersionInfo versionInfo){
        JSONObject jsonObject = new JSONObject();
        try {
        jsonObject.put("version", versionInfo.version);
        jsonObject.put("apkUrl", versionInfo.apkUrl);
        jsonObject.put("title", versionInfo.title);
        jsonObject.put("content", versionInfo.content);
        jsonObject.put("status", versionInfo.status);
        jsonObject.put("downloadStatus", versionInfo.downloadStatus);
        }catch(JSONException e){
            Logger.i(TAG, "put version info to config error:" + e.toString());
            e.printStackTrace();
        }

        AppContext.getInstance().getAccount().getSettings().setString(86, NBSJSONObjectInstrumentation.toString(jsonObject));
    }

    /**
     * Without stored text, a default object is returned. Fields are read in order, so a parse
     * failure keeps those already read: with no "status" key, the first four fields are set and
     * the two statuses stay 0.
     */
    static public VersionInfo loadVersionInfo(){
        VersionInfo versionInfo=new VersionInfo();
        String strVersionInfo = AppContext.getInstance().getAccount().getSettings().getString(86);

        if(!StringUtils.isEmpty(strVersionInfo)){
            JSONObject jsonObject;
            try {
                jsonObject = NBSJSONObjectInstrumentation.init(strVersionInfo);

                versionInfo.version = jsonObject.getInt("version");
                versionInfo.apkUrl = jsonObject.getString("apkUrl");
                versionInfo.title = jsonObject.getString("title");
                versionInfo.content = jsonObject.getString("content");
                versionInfo.status = jsonObject.getInt("status");
                versionInfo.downloadStatus = jsonObject.getInt("downloadStatus");
            }catch(JSONException e){
                Logger.i(TAG, "get version info from config");
                e.printStackTrace();
            }
        }

        return versionInfo;
    }

    static public void showUpdatePopupIfNeeded(Activity activity, Context context){
        VersionInfo versionInfo = loadVersionInfo();
        // The installed build has reached or passed the stored version (for example, versionCode
        // 120 with stored 120), so any pending prompt is cleared and the current version is
        // recorded.
        if(PathConfig.versionCode >= versionInfo.getVersion() && versionInfo.getStatus() != 0) {
            versionInfo.setVersion(PathConfig.versionCode);
            versionInfo.setStatus(0);
            saveVersionInfo(versionInfo);
            Logger.i(TAG, "update version timeDimensionCanShowBadger old");
            return;
        }
        // Status 2 is changed to 3 and saved before the dialog opens, so a stored prompt is shown
        // only once; for example, versionCode 118 with stored version 120 and status 2 shows it.
        if (versionInfo.getStatus() == 2) {
            versionInfo.setStatus(3);
            saveVersionInfo(versionInfo);
            VersionUpdateDialog dlg = new VersionUpdateDialog(activity, context, versionInfo.getTitle(), versionInfo.getContent(), versionInfo.getApkUrl());
            dlg.show();
            Logger.i(TAG, "show version update popup, version:" + versionInfo.getVersion());
        }
    }
}
