/*
 * Wraps IntentUtils for one fixed package: builds a text/plain file-share intent aimed at it, and
 * counts it installed when IntentUtils finds at least one matching share activity.
 */
package com.lemon.faceu.logupload;

import android.content.Intent;

import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.share.IntentUtils;

/**
 * 发送日志到QQ的Helper类
 */

public class QqLogShareHelper {
    public static Intent createShareLogIntent(String filePath) {
        Intent intent = IntentUtils.createFileShareIntent("发送日志到QQ",
                "text/plain",
                "com.tencent.mobileqq",
                filePath);
        return intent;
    }

    public static boolean isQqInstalled() {
        return !StringUtils.isEmptyList(IntentUtils.filterShareActivities("text/plain",
                "com.tencent.mobileqq"));
    }
}
