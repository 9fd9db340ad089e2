/*
 * Stores and looks up signed-in account records in the t_login table and classifies a typed
 * account string as phone number, e-mail or faceu id. getAccountType picks the column
 * loadLoginByAccount searches, so a row is found by whichever identifier was entered, while
 * loadLoginByUid searches by uid. Both loaders return a LoginInfo only when its token is
 * non-empty, so a stored row without a token reads as no login. saveLoginInfo writes through
 * LoginInfo's dirty mask, so only fields set on that object reach the table.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.regex.Pattern;

@NBSInstrumented
public class LoginHelper {
    // 2 = phone number, 5 = e-mail, 1 = faceu id, 0 = not recognised
    public static int getAccountType(String u) {
        if (isPhoneNumber(u)) {
            return 2;
        } else if (isEmail(u)) {
            return 5;
        } else if (Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$").matcher(u).matches()) {
            return 1;
        }
        return 0;
    }

    public static boolean isPhoneNumber(String phone) {
        // Needs exactly eleven digits with a leading 1; a twelve-digit or "+86"-prefixed string
        // fails.
        return StringUtils.isEmpty(phone) ? false : Pattern.compile("^(1)\\d{10}$").matcher(phone).matches();
    }

    public static boolean isEmail(String email) {
        return StringUtils.isEmpty(email) ? false : Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", 2).matcher(email).matches();
    }

    /**
     * Unlike getAccountType's regex, this caps length at 20 and accepts the empty string, since
     * the first-character test is skipped and the loop never runs; Character.isDigit also accepts
     * non-ASCII digits.
     */
    public static boolean isValidFaceuid(String faceuid) {
        if (faceuid.length() > 20) {
            return false;
        }
        if (faceuid.length() > 0 && !CharUtils.isAsciiLetter(faceuid.charAt(0))) {
            return false;
        }
        for (int i = 0; i < faceuid.length(); i++) {
            char curChar = faceuid.charAt(i);
            if (curChar != '_' && !Character.isDigit(curChar) && !CharUtils.isAsciiLetter(curChar)) {
                return false;
            }
        }
        return true;
    }

    public static LoginInfo loadLoginByUid(String uid) {
        LoginInfo result = null;
        SQLiteDatabase database = AppContext.getInstance().getDatabaseHelper().getWritableDatabase();
        String[] args = new String[]{uid};
        // The variable is typed SQLiteDatabase, so for a non-null database the instanceof test is
        // true and the instrumented wrapper runs the query.
        Cursor cursor = !(database instanceof SQLiteDatabase)
                ? database.rawQuery("select * from " + "t_login" + " where " + "uid" + " =? ", args)
                : NBSSQLiteInstrumentation.rawQuery(database, "select * from " + "t_login" + " where " + "uid" + " =? ", args);
        if (cursor.moveToFirst()) {
            try {
                LoginInfo info = new LoginInfo();
                info.readFromCursor(cursor);
                // Only the first matching row is read, and a row whose token is null or empty
                // yields null, the same as no row.
                if (!StringUtils.isEmpty(info.token)) {
                    result = info;
                }
            } catch (ConvertException e) {
                Logger.e("LoginHelper", "CursorConvertException " + e.getMessage());
            }
        }
        // readFromCursor wraps every failure in ConvertException, which is caught above, so each
        // path reaches this close.
        cursor.close();
        return result;
    }

    public static LoginInfo loadLoginByAccount(String account) {
        LoginInfo result = null;
        if (!StringUtils.isEmpty(account)) {
            int type = getAccountType(account);
            if (type != 0) {
                String condition;
                if (type == 2) {
                    condition = "phone";
                } else if (type == 5) {
                    condition = "email";
                } else {
                    condition = "faceuid";
                }
                SQLiteDatabase database = AppContext.getInstance().getDatabaseHelper().getWritableDatabase();
                // The column name is one of three constants and the account is a bound argument;
                // COLLATE NOCASE compares ASCII letters case-insensitively, so "Lee_7" finds a row
                // stored as "lee_7".
                String sql = "select * from " + "t_login" + " where " + condition + " =? COLLATE NOCASE";
                String[] args = new String[]{account};
                Cursor cursor = !(database instanceof SQLiteDatabase)
                        ? database.rawQuery(sql, args)
                        : NBSSQLiteInstrumentation.rawQuery(database, sql, args);
                if (cursor.moveToFirst()) {
                    try {
                        LoginInfo info = new LoginInfo();
                        info.readFromCursor(cursor);
                        if (!StringUtils.isEmpty(info.token)) {
                            result = info;
                        }
                    } catch (ConvertException e) {
                        Logger.e("LoginHelper", "CursorConvertException " + e.getMessage());
                    }
                }
                cursor.close();
            }
        }
        return result;
    }

    public static boolean updatePhone(String uid, String phone) {
        SQLiteDatabase database = AppContext.getInstance().getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("phone", phone);
        String[] args = new String[]{uid};
        int result = !(database instanceof SQLiteDatabase)
                ? database.update("t_login", values, "uid=?", args)
                : NBSSQLiteInstrumentation.update(database, "t_login", values, "uid=?", args);
        // True when at least one row with this uid changed; 0 means no such row.
        return result != 0;
    }

    public static void saveLoginInfo(LoginInfo loginInfo) {
        SQLiteDatabase database = AppContext.getInstance().getDatabaseHelper().getWritableDatabase();
        String[] columns = new String[]{"uid"};
        String[] args = new String[]{loginInfo.getUid()};
        Cursor cursor = !(database instanceof SQLiteDatabase)
                ? database.query("t_login", columns, "uid=?", args, null, null, null)
                : NBSSQLiteInstrumentation.query(database, "t_login", columns, "uid=?", args, null, null, null);
        // Upsert: an existing uid row is updated, otherwise a row is inserted, and either way only
        // columns whose dirty bits are set get written, so an update leaves other columns
        // untouched.
        if (cursor.moveToFirst()) {
            ContentValues values = loginInfo.toContentValues();
            String[] updateArgs = new String[]{loginInfo.getUid()};
            long ret = !(database instanceof SQLiteDatabase)
                    ? database.update("t_login", values, "uid= ?", updateArgs)
                    : NBSSQLiteInstrumentation.update(database, "t_login", values, "uid= ?", updateArgs);
            Logger.i("LoginHelper", "setLoginInfo update, ret: %d", Long.valueOf(ret));
        } else {
            ContentValues values = loginInfo.toContentValues();
            long row_id = !(database instanceof SQLiteDatabase)
                    ? database.insert("t_login", null, values)
                    : NBSSQLiteInstrumentation.insert(database, "t_login", null, values);
            Logger.i("LoginHelper", "setLoginInfo insert, ret: %d", Long.valueOf(row_id));
        }
        cursor.close();
    }

    public static void deleteAllLoginInfo() {
        SQLiteDatabase database = AppContext.getInstance().getDatabaseHelper().getWritableDatabase();
        // An empty where clause puts no condition on the delete, so every row goes; the logged
        // value is the count removed.
        Logger.d("LoginHelper", "deleteAllLoginInfo ret: " + (!(database instanceof SQLiteDatabase)
                ? database.delete("t_login", "", null)
                : NBSSQLiteInstrumentation.delete(database, "t_login", "", null)));
    }
}
