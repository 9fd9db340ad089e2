/*
 * Stand-in for the assist app's content provider (com.lemon.faceuassist.provider), which the app
 * asks through AssistProviderQuery: its pref_key_ip_list answers the host of the app server
 * stand-in (AppServer), started here if it is not yet, so ApiUrls builds its URLs on this machine.
 */
package appserver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class AssistProvider extends ContentProvider {
    public static final String AUTHORITY = "com.lemon.faceuassist.provider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        if (selectionArgs != null && "pref_key_ip_list".equals(selectionArgs[0])) {
            cursor.addRow(new Object[]{AppServer.start().hostAndPort()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
