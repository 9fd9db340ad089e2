/*
 * Builds share Intents for one or more URIs, optionally restricted to an installed app. The
 * single-URI and file-path entry points wrap their input into a list and pass it to
 * createShareIntentForUris. When a target package is given, that method asks filterShareActivities
 * (backed by queryShareActivities and the application PackageManager) for matching activities and
 * pins the first match's package. Any non-null result is a system chooser; null means no URIs, an
 * empty file name, or no installed match.
 */
package com.lemon.faceu.share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lemon.faceu.data.FuApplication;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IntentUtils {
    public static Intent createShareIntent(String shareMsg, String mimeType, String targetPackage, Uri uri) {
        Intent action = null;
        // A null uri gives a null Intent rather than an empty share.
        if(uri != null) {
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            uriList.add(uri);
            action = createShareIntentForUris(shareMsg, mimeType, targetPackage, uriList);
        }

        return action;
    }

    public static Intent createFileShareIntent(String shareMsg, String mimeType, String targetPackage, String fileName) {
        return StringUtils.isEmpty(fileName)?null:createShareIntent(shareMsg, mimeType, targetPackage, Uri.fromFile(new File(fileName)));
    }

    public static Intent createShareIntentForUris(String shareMsg, String mimeType, String targetPackage, ArrayList<Uri> uriList) {
        Intent action = null;
        if(!StringUtils.isEmptyList(uriList)) {
            action = new Intent();
            if(!StringUtils.isEmpty(targetPackage)) {
                // Matching is by substring, so e.g. targetPackage "abc" matches "com.abc.app". A
                // non-empty target with no match returns null instead of an unpinned share.
                List<ResolveInfo> resolveList = filterShareActivities(mimeType, targetPackage);
                if(StringUtils.isEmptyList(resolveList)) {
                    return null;
                }

                action.setPackage(resolveList.get(0).activityInfo.packageName);
            }

            // Two or more URIs use SEND_MULTIPLE with the whole list as a parcelable list extra;
            // exactly one uses SEND with that single Uri.
            if(uriList.size() > 1) {
                action.setAction("android.intent.action.SEND_MULTIPLE");
                action.putParcelableArrayListExtra("android.intent.extra.STREAM", uriList);
            } else {
                action.setAction("android.intent.action.SEND");
                action.putExtra("android.intent.extra.STREAM", uriList.get(0));
            }

            action.setType(mimeType);
            // The returned Intent is the chooser wrapper, not the SEND intent itself; shareMsg
            // becomes the chooser title.
            action = Intent.createChooser(action, shareMsg);
        }

        return action;
    }

    public static List<ResolveInfo> queryShareActivities(String mimeType) {
        Intent action = new Intent();
        action.setType(mimeType);
        PackageManager pm = FuApplication.getContext().getPackageManager();
        // The query Intent carries only a MIME type, with no action and flags 0, so the results
        // are whatever resolves for that type alone.
        return pm.queryIntentActivities(action, 0);
    }

    public static List<ResolveInfo> filterShareActivities(String mimeType, String targetPackage) {
        List<ResolveInfo> allResolveList = queryShareActivities(mimeType);
        ArrayList<ResolveInfo> resolveList = new ArrayList<ResolveInfo>();
        if(!StringUtils.isEmptyList(allResolveList) && !StringUtils.isEmpty(targetPackage)) {
            Iterator<ResolveInfo> iterator = allResolveList.iterator();

            while(iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                // Case-insensitive substring test, so "ABC" also matches "com.abc.app". The
                // returned list is empty, never null, when nothing matches or targetPackage is
                // empty.
                if(resolveInfo.activityInfo.packageName.toLowerCase().contains(targetPackage.toLowerCase())) {
                    resolveList.add(resolveInfo);
                }
            }
        }

        return resolveList;
    }
}
