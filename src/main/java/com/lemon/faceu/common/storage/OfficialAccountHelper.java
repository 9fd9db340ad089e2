/*
 * Helpers for one fixed account id: static checks compare sessions, messages, contacts and uids
 * with that id, read integer account settings, and show images for its messages. An image is shown
 * by first decoding the message's local original file through a bitmap cache keyed by path. Only
 * when that yields nothing is the message's image URL downloaded, and the view's tag names the URL
 * it still expects so that late downloads cannot overwrite it. The singleton instance holds a
 * pending flag, plus methods that write settings and post a delayed event on the main looper.
 */
package com.lemon.faceu.common.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lemon.faceu.common.R;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.CustomerMsgEvent;
import com.lemon.faceu.common.events.RedPointCheckEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class OfficialAccountHelper {
    public static final String TAG = OfficialAccountHelper.class.getSimpleName();
    /**
     * Atomic so the flag can be set and read from different threads without extra locking; it
     * starts false.
     */
    private AtomicBoolean pending = new AtomicBoolean(false);

    public boolean isPending() {
        return pending.get();
    }

    public void setPending(boolean pending) {
        this.pending.set(pending);
    }

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance() touches this class,
     * once and thread-safely.
     */
    private static class InstanceHolder {
        static final OfficialAccountHelper instance = new OfficialAccountHelper();
    }

    public static OfficialAccountHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * True only for a non-null session whose talker id equals the fixed account id;
     * TextUtils.equals returns false, not an exception, for a null talker id.
     */
    public static boolean isOfficialMessage(SessionInfo sessionInfo) {
        return null != sessionInfo && TextUtils.equals(sessionInfo.getTalkerId(), "10002@user");
    }

    public static boolean isOfficialConversation(MsgInfo msgInfo) {
        return null != msgInfo && TextUtils.equals(msgInfo.getTalkerId(), "10002@user");
    }

    public static boolean isSpecialMsgType(int msgType) {
        return msgType == 5000;
    }


    /**
     * False for a null message or when the original path is null or empty.
     */
    public static boolean hasOriginalFile(ImgMsgInfo msgInfo) {
        return null != msgInfo && !TextUtils.isEmpty(msgInfo.getOriginalPath());
    }

    public static boolean isOfficialUser(ContactsInfo contactsInfo) {
        boolean ret = null != contactsInfo && TextUtils.equals(contactsInfo.getUid(), "10002@user");
        // Logs the uid only on a match, so contacts that don't match leave no log line.
        if (ret) {
            Logger.d(TAG, contactsInfo.getUid());
        }
        return ret;
    }

    /**
     * A null or empty uid returns false before the comparison.
     */
    public static boolean isOfficialUid(final String uid) {
        return !TextUtils.isEmpty(uid) && TextUtils.equals(uid, "10002@user");
    }


    /**
     * Reads setting key 164 with a default of 0; isFeatureEnabled reads the same key and reduces
     * it to zero or nonzero.
     */
    public static int getSettingValue() {
        UserConfig appConfig = AppContext.getInstance().getAccount().getSettings();
        return appConfig.getInt(164, 0);
    }

    public static void sendAccountEvent() {
        Logger.d(TAG, "send customer event");
        CustomerMsgEvent customerMsgEvent = new CustomerMsgEvent();
        EventPool.getInstance().asyncPublish(customerMsgEvent, AppContext.getInstance().getContext().getMainLooper());
    }


    /**
     * Returns null for an empty path or a file that does not exist. Otherwise the bitmap comes
     * from the URL bitmap cache keyed by the file path, or is decoded and then stored there, so
     * the next call for the same path skips decoding.
     */
    private static Bitmap decodeCachedBitmap(final String filePath) {
        long lStartTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        Bitmap bmRet = AppContext.getInstance().getUrlBitmapCache().getEntry(filePath);
        if (null == bmRet) {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            // decode at a fifth of the original height
            BitmapFactory.Options options = BitmapUtil.decodeBounds(filePath);
            bmRet = BitmapUtil.loadScaledBitmap(filePath, options.outHeight / 5, true);
            AppContext.getInstance().getUrlBitmapCache().putEntry(filePath, bmRet);
        }
        if(null != bmRet){
            // Logged in kilobytes, so a 1,048,576-byte bitmap logs 1024.
            Logger.d(TAG, "bitmap size = %d",bmRet.getByteCount()/1024);
        }

        // Elapsed milliseconds for the cache lookup plus any decode.
        Logger.d(TAG, "expenditure time %d", (System.currentTimeMillis() - lStartTime));
        return bmRet;
    }

    /**
     * Returns an empty string from its own checks when msgInfo is null or no image record exists
     * for its ext info id; otherwise it returns whatever original path the record holds, which may
     * itself be empty.
     */
    private static String getOriginalPath(MsgInfo msgInfo) {
        String path = "";
        if (null == msgInfo) {
            return path;
        }

        long lInfoId = msgInfo.getExtInfoId();
        ImgInfoStorage infoStorage = AppContext.getInstance().getAccount().getImgMsgStorage();
        ImgMsgInfo imgMsgInfo = infoStorage.getImageInfo(lInfoId);
        if (null == imgMsgInfo) {
            return path;
        }

        path = imgMsgInfo.getOriginalPath();
        Logger.d(TAG, "FileOriginalPath:" + path);
        return path;
    }

    /**
     * Null when the message has no original path; otherwise the result of decodeCachedBitmap,
     * which is also null for a missing file.
     */
    public static final Bitmap getBitmapOf(MsgInfo msgInfo) {
        String path = getOriginalPath(msgInfo);
        if(!TextUtils.isEmpty(path)){
            return decodeCachedBitmap(path);
        }
        return null;
    }

    /**
     * Prefers the local original file and falls back to a download by URL.
     */
    public static void showImage(MsgInfo msgInfo, ImageView imageView) {
        Bitmap bitmap = null;
        bitmap = getBitmapOf(msgInfo);
        if (null == bitmap) {
            loadImage(msgInfo, imageView);
        } else {
            // Clearing the tag makes any download still running for this view fail its URL check
            // in loadImage, so it cannot replace this bitmap later.
            imageView.setTag(null);
            imageView.setImageBitmap(bitmap);
        }


    }


    /**
     * Returns silently and leaves the view untouched when msgInfo is null or its image record is
     * missing.
     */
    public static void loadImage(MsgInfo msgInfo, final ImageView imageView) {
        if (null == msgInfo) {
            return;
        }

        long lInfoId = msgInfo.getExtInfoId();
        ImgInfoStorage infoStorage = AppContext.getInstance().getAccount().getImgMsgStorage();
        ImgMsgInfo imgMsgInfo = infoStorage.getImageInfo(lInfoId);
        if (null == imgMsgInfo) {
            return;
        }

        final String url = imgMsgInfo.getImageUrl();

        // The tag is set before any lookup so the download callback can tell whether the view
        // still wants this URL.
        imageView.setTag(url);

        // URL-keyed entries share this cache with the path-keyed entries from decodeCachedBitmap.
        Bitmap bitmap = AppContext.getInstance().getUrlBitmapCache().getEntry(url);
        if (null == bitmap) {
            final ImageDownloader downloader = ImageDownloader.getInstance();
            downloader.loadBitmap(url, ImageOptions.getDefault(), new ImageLoader.BitmapListener() {
                @Override
                public void onBitmapLoaded(final String url, final Bitmap bitmap) {
                    Logger.d(TAG, "load customer image url = %s", url);
                    if (null != bitmap) {
                        Logger.d(TAG, "load customer image url = %s,bitmap = %d", url, bitmap.getByteCount() / 1024);
                    }
                    // Views may only be changed on the main thread, so the callback posts the
                    // result there.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // the view may have been reused for another url meanwhile
                            if (TextUtils.equals(url, (String) imageView.getTag())) {
                                if (null == bitmap) {
                                    // A null download result shows the error drawable in place of
                                    // whatever the view showed before.
                                    Drawable drawable = AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.im_customer_error_img_msg);
                                    imageView.setImageDrawable(drawable);
                                } else {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
                    // Runs on the callback's thread; a non-null result stored here lets the next
                    // loadImage for this URL set the bitmap at once without downloading.
                    AppContext.getInstance().getUrlBitmapCache().putEntry(url, bitmap);
                }
            });
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * True when the message store reports no messages for the fixed account id.
     */
    public static boolean isNoChatHistory() {
        MessageInfoStorage msgStorage = AppContext.getInstance().getAccount().getMsgStorage();
        return msgStorage.getMessageCount("10002@user") <= 0;
    }


    /**
     * Resets both stored state keys to 0 first, then 2500 ms later publishes a RedPointCheckEvent
     * from the main looper, so the reset is written before the event goes out.
     */
    public void scheduleRefresh() {
        setStoredState(0);
        Context context = AppContext.getInstance().getContext();
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RedPointCheckEvent checkEvent = new RedPointCheckEvent();
                EventPool.getInstance().publish(checkEvent);
            }
        }, 2500);
    }


    /**
     * Writes the same value to setting keys 168 and 167.
     */
    public void setStoredState(final int newState) {
        UserConfig config = AppContext.getInstance().getAccount().getSettings();
        config.setInt(168, newState);
        config.setInt(167, newState);
    }

    /**
     * True only when key 166 is not 1, no messages exist for the fixed id, and sessionId is that
     * id. For example, key 166 at 0, zero messages and a matching sessionId give true; key 166 at
     * 1 gives false whatever else holds.
     */
    public boolean shouldShowPrompt(final String sessionId) {
        UserConfig config = AppContext.getInstance().getAccount().getSettings();
        int nValue = config.getInt(166, 0);
        return ((nValue != 1) && OfficialAccountHelper.isNoChatHistory() && OfficialAccountHelper.isOfficialUid(sessionId));
    }

    /**
     * Any nonzero value of key 164 counts as enabled; a missing key reads as the default 0, so
     * disabled.
     */
    public static boolean isFeatureEnabled() {
        UserConfig config = AppContext.getInstance().getAccount().getSettings();
        int nValue = config.getInt(164, 0);
        return nValue != 0;
    }

}
