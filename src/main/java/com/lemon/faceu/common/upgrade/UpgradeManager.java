/*
 * Processes upgrade messages. onUpgradeMessage turns the JSON into an UpgradeInfo, derives the
 * local apk path inside the upgrade directory, and stores the message when its version differs
 * from the stored one. It then either broadcasts a force-offline intent or, when reminding is
 * allowed, reuses an existing apk or starts a download. Static state ties the steps together:
 * apkPath is set by onUpgradeMessage and read by hasLocalApk, downloading gates downloads, and
 * callback follows one download. Results reach listeners as UpdateResultEvent through EventPool,
 * and installApk checks the MD5 before opening the installer.
 */
package com.lemon.faceu.common.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.download2.DownloadManager;
import com.lemon.faceu.common.events.UpdateResultEvent;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@NBSInstrumented
public class UpgradeManager
{
    public static final String TAG = UpgradeManager.class.getSimpleName();

    /**
     * When true, the next onUpgradeMessage still stores the info but skips the force and remind
     * handling, then resets the flag.
     */
    private static boolean skipNextCheck = false;
    /**
     * Assigned only after the candidate path passes isInUpgradeDir; hasLocalApk reads it, so
     * onUpgradeMessage must have set it first.
     */
    private static String apkPath;
    /**
     * Cleared after a download succeeds or fails, so one callback serves one download and must be
     * set again for the next.
     */
    private static UpgradeManager.UpgradeCallback callback;
    /**
     * True from the start of a download until its onSuccess or onFailure runs.
     */
    private static AtomicBoolean downloading = new AtomicBoolean(false);

    public static AtomicBoolean getDownloading()
    {
        return downloading;
    }

    public static void setCallback(UpgradeManager.UpgradeCallback cb)
    {
        callback = cb;
    }

    public static boolean isForceUpgrade(UpgradeInfo info)
    {
        boolean force = false;
        if (info != null)
        {
            // Only warnType 2 counts as forced; a null info or any other value is treated as
            // optional.
            if (info.warnType == 2)
            {
                force = true;
            }
        }
        return force;
    }

    public static void onUpgradeMessage(JSONObject obj)
    {
        Logger.d(TAG, "upgrade info msg = %s", obj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(obj) : obj.toString());
        UpgradeInfo info = new UpgradeInfo();
        info.fillFields(obj);

        // The version goes straight into the file name: version 3.5 gives faceu_3.5.apk under the
        // upgrade path. A version such as ../x resolves outside the directory and is rejected
        // below, leaving apkPath unchanged.
        String candidatePath = PathConfig.upgradePath + "/faceu_" + info.version + ".apk";
        if (!isInUpgradeDir(candidatePath))
        {
            Logger.i(TAG, "invalid upgrade version = %s", info.version);
            return;
        }
        apkPath = candidatePath;
        // A new version clears the old record and stores this message, so later messages are
        // compared against it; a repeated version keeps the stored record and any apk already
        // downloaded.
        if (!isSameVersion(info))
        {
            // 清除缓存信息
            clearUpgradeRecord();

            // A serialized length over 2 skips an empty object, which prints as {}.
            if (obj != null && (obj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(obj) : obj.toString()).length() > 2)
            {
                saveUpgradeInfo(obj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(obj) : obj.toString());
            }
        }

        if (skipNextCheck)
        {
            skipNextCheck = false;
        }
        else
        {
            // Forced upgrades reset the upgrade status and pass the raw message to the receiver of
            // the force_offline action; no download starts on this path.
            if (isForceUpgrade(info))
            {
                Logger.d(TAG, "force upgrade!");
                setUpgradeStatus(0);

                Intent intent = new Intent();
                intent.setAction("com.lemon.faceu.action.force_offline");
                intent.putExtra("mainactivity:upgrade", true);
                intent.putExtra("upgrade_arg", obj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(obj) : obj.toString());
                AppContext.getInstance().getContext().sendBroadcast(intent);
            }
            else
            {
                // shouldRemindUpgrade returns true only for show type 4, so type 4 stops this
                // branch and any other type continues.
                if (!shouldRemindUpgrade())
                {
                    setForceUpdateState(0);
                    Logger.d(TAG, "remind upgrade!");
                    // hasLocalApk runs first and publishes the event itself when the file exists,
                    // so the short-circuit skips the download in that case; otherwise a download
                    // starts only when the network type is 1.
                    if (!hasLocalApk(obj) && NetworkUtils.getNetworkType(AppContext.getInstance().getContext()) == 1)
                    {
                        download(info, apkPath, obj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(obj) : obj.toString());
                    }
                }
            }
        }
    }

    private static boolean hasLocalApk(JSONObject obj)
    {
        boolean hasNew = false;
        // The directory is created so the file check and a later download have a parent; mkdir
        // creates only the last path level.
        ensureDirectory();
        File file = new File(apkPath);
        if (file.exists())
        {
            // 本地已有新apk，发送升级事件
            sendUpgradeEvent(obj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(obj) : obj.toString());
            hasNew = true;
        }
        return hasNew;
    }

    public static void ensureDirectory()
    {
        File file = new File(PathConfig.upgradePath);
        if (!file.exists())
        {
            file.mkdir();
        }
    }

    public static void sendUpgradeEvent(String content)
    {
        Logger.d(TAG, "send upgrade event content = %s", content);
        UpdateResultEvent event = new UpdateResultEvent();
        event.result = content;
        EventPool.getInstance().publish(event);
    }

    public static void download(final UpgradeInfo info, final String path, final String eventContent)
    {
        // While a download is running, further calls return without doing anything.
        if (!downloading.get())
        {
            downloading.set(true);
            Logger.d(TAG, "" + path);
            DownloadManager.getInstance().download(info.downloadUrl, path, new DownloadListener()
            {
                @Override
                public void onSuccess(String url, String path)
                {
                    downloading.set(false);
                    Logger.d(TAG, "onSuccess url = %s", url);
                    // onFinished(true) is delivered before onProgress(1.0f), and the callback is
                    // dropped right after.
                    if (callback != null)
                    {
                        callback.onFinished(true);
                        callback.onProgress(1.0f);
                        callback = null;
                    }

                    // Forced upgrades were already handled by the broadcast, so only optional ones
                    // record status 1 and publish the event; empty content publishes nothing.
                    if (!isForceUpgrade(info) && !TextUtils.isEmpty(eventContent))
                    {
                        setUpgradeStatus(1);
                        sendUpgradeEvent(eventContent);
                    }
                }

                @Override
                public void onProgress(float precent)
                {
                    Logger.d(TAG, "precent = %.2f", precent);
                    if (callback != null)
                    {
                        callback.onProgress(precent);
                    }
                }

                @Override
                public void onFailure(String url)
                {
                    downloading.set(false);
                    Logger.d(TAG, "onFailed url = %s", url);
                    if (callback != null)
                    {
                        callback.onFinished(false);
                        callback = null;
                    }
                }
            });
        }
    }

    public static void installApk(boolean isAppOnForeground, String localApkPath, String webMd5)
    {
        // Returns without installing unless the app is in the foreground and both the path and the
        // expected MD5 are non-empty.
        if (!isAppOnForeground)
        {
            Logger.d(TAG, "isAppOnForeground!!!");
            return;
        }

        String localMd5 = null;
        if (!TextUtils.isEmpty(localApkPath) && !TextUtils.isEmpty(webMd5))
        {
            localMd5 = FileUtil.getFileMd5(localApkPath);
            // The installer opens only when the computed digest equals webMd5 exactly, with case
            // counted, as TextUtils.equals compares strings.
            if (!TextUtils.isEmpty(localMd5) && TextUtils.equals(localMd5, webMd5))
            {
                Logger.d(TAG, "apk md5 check success md5 =%s ", localMd5);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(new File(localApkPath)), "application/vnd.android.package-archive");
                AppContext.getInstance().getContext().startActivity(intent);
            }
            else
            {
                Logger.d(TAG, "apk md5 check failure !!!" + localApkPath);
                Logger.d(TAG, "webmd5 = %s,localMd5 = %s", webMd5, localMd5);
                // On mismatch the whole upgrade directory is deleted, so a later message finds no
                // local apk and may download again.
                FileUtil.deleteRecursiveByPath(PathConfig.upgradePath);
            }
        }
        else
        {
            Logger.i(TAG, "upgrade failure because apk or md5 is null!");
        }
    }

    public static void setForceUpdateState(int state)
    {
        Logger.d(TAG, "update force update state =%d", state);
        // Each setter flushes at once, so the value is persisted before anything else runs.
        AppContext.getInstance().getConfigStorage().setInt(38, state);
        AppContext.getInstance().getConfigStorage().flush();
    }

    public static void setUpgradeStatus(int status)
    {
        AppContext.getInstance().getConfigStorage().setInt(42, status);
        AppContext.getInstance().getConfigStorage().flush();
    }

    public static boolean isUpgradeExpired()
    {
        // -100 marks a missing value. The result is true when nothing is stored or the stored time
        // is earlier than now; a stored time at or after now returns false.
        long originTime = AppContext.getInstance().getConfigStorage().getLong(40, -100L);

        if (originTime == -100 || System.currentTimeMillis() - originTime > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void setDialogShowType(int type)
    {
        Logger.d(TAG, "set upgrade dialog show type = %d", type);
        AppContext.getInstance().getConfigStorage().setInt(41, type);
        AppContext.getInstance().getConfigStorage().flush();
    }

    public static boolean shouldRemindUpgrade()
    {
        boolean remind = false;
        // The default is 5 when nothing is stored, so reminding stays allowed until
        // setDialogShowType saves type 4.
        int type = AppContext.getInstance().getConfigStorage().getInt(41, 5);
        Logger.d(TAG, "get upgrade dialog show type = %d", type);
        if (type == 4)
        {
            remind = true;
        }
        else
        {
            remind = false;
        }

        return remind;
    }

    public static void clearUpgradeRecord()
    {
        // Clearing runs only when the preference is_old in the data file equals "1"; otherwise
        // nothing is cleared, even for a new version.
        boolean isOld = TextUtils.equals("1", AppContext.getInstance().getContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).getString("is_old", ""));
        if (!isOld)
        {
            return;
        }
        Logger.d(TAG, "clear upgrade record!");

        // Deleting the directory removes any downloaded apk. The stored info, stored time, show
        // type and both state values are then reset.
        FileUtil.deleteRecursiveByPath(PathConfig.upgradePath);

        setForceUpdateState(0);
        saveUpgradeInfo("");
        AppContext.getInstance().getConfigStorage().setLong(40, 0L);
        AppContext.getInstance().getConfigStorage().setInt(41, 0);
        setUpgradeStatus(0);

        AppContext.getInstance().getConfigStorage().flush();
    }

    public static String getApkPathFromInfo(String jsonStr)
    {
        // Returns an empty string when the JSON has no version or the derived path would leave the
        // upgrade directory. This local apkPath shadows the static field, which stays untouched.
        String apkPath = "";
        UpgradeInfo upgradeInfo = new UpgradeInfo();
        upgradeInfo.parseJson(jsonStr);
        if (!TextUtils.isEmpty(upgradeInfo.version))
        {
            String candidatePath = PathConfig.upgradePath + "/faceu_" + upgradeInfo.version + ".apk";
            if (isInUpgradeDir(candidatePath))
            {
                apkPath = candidatePath;
            }
        }
        return apkPath;
    }

    private static boolean isInUpgradeDir(String path)
    {
        try
        {
            // Canonical paths resolve .. segments and symbolic links, so the check compares where
            // the files really are; an IOException counts as outside.
            String base = new File(PathConfig.upgradePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling such as upgrade2 from matching a base named
            // upgrade.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static void saveUpgradeInfo(String content)
    {
        AppContext.getInstance().getConfigStorage().setString(39, content);
        AppContext.getInstance().getConfigStorage().flush();
    }

    public static String loadUpgradeInfo()
    {
        return AppContext.getInstance().getConfigStorage().getString(39);
    }

    private static boolean isSameVersion(UpgradeInfo info)
    {
        boolean ret = false;
        String originInfo = loadUpgradeInfo();
        // Returns true only when a stored record exists and both versions are non-empty and equal
        // after trimming; for example, a stored "3.5 " matches an incoming "3.5".
        if (!TextUtils.isEmpty(originInfo) && info != null)
        {
            UpgradeInfo originUpgradeInfo = new UpgradeInfo();
            originUpgradeInfo.parseJson(originInfo);

            String originVersion = originUpgradeInfo.version;
            if (!TextUtils.isEmpty(originVersion) && !TextUtils.isEmpty(info.version))
            {
                if (TextUtils.equals(originVersion.trim(), info.version.trim()))
                {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Listener for the download started by download, registered through setCallback.
     */
    public interface UpgradeCallback
    {
        void onFinished(boolean success);

        void onProgress(float precent);
    }
}
