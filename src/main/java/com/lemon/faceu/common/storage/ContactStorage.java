/*
 * Stores contact rows in the contacts table through FaceuDbOpenHelper and keeps ContactsInfo
 * objects in the inherited string-keyed cache. Reads check or fill that cache. Each single-contact
 * write goes to the database first, then evicts that uid's cache entry and calls notifyListeners
 * with a change type: 0 after an insert attempt, 1 after a delete, 2 after an update. replaceAll
 * swaps the whole table in one transaction and publishes one ManyContactInfoUpdateEvent instead of
 * per-uid notifications. Each database call goes through NBSSQLiteInstrumentation when the handle
 * is an SQLiteDatabase and is made directly otherwise.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.ManyContactInfoUpdateEvent;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class ContactStorage extends StringKeyCache {
    FaceuDbOpenHelper dbHelper;

    public ContactStorage(FaceuDbOpenHelper faceuDbOpenHelper) {
        this.dbHelper = faceuDbOpenHelper;
    }

    /**
     * Any storage call after this fails with a NullPointerException on the null helper.
     */
    public void close() {
        this.dbHelper = null;
    }

    /**
     * Throws ClassCastException for anything that is not a ContactsInfo; the copy comes from the
     * ContactsInfo copy constructor.
     */
    @Override
    protected Object copyEntry(Object obj) {
        return copyContact((ContactsInfo) obj);
    }

    /**
     * Registers the listener for one change type through the inherited addListener. The types this
     * class sends are 0, 1 and 2.
     */
    public void dispatchEvent(int type, StringEventListener listener) {
        addListener(type, listener);
    }

    /**
     * Unregisters the listener for that type through the inherited removeListener.
     */
    public void dispatchEventAll(int type, StringEventListener listener) {
        removeListener(type, listener);
    }

    /**
     * Returns false when SQLite insert reports -1. Eviction and the type 0 notification happen
     * whether or not the insert worked.
     */
    public boolean addContact(ContactsInfo contact) {
        boolean isInserted = true;
        SQLiteDatabase asyncDB = this.dbHelper.getWritableDatabase();
        ContentValues cv = contact.toContentValues();
        if (asyncDB instanceof SQLiteDatabase) {
            isInserted = NBSSQLiteInstrumentation.insert(asyncDB, "contacts", null, cv) != -1;
        } else {
            if (asyncDB.insert("contacts", null, cv) == -1) {
                isInserted = false;
            }
        }
        // Evicting before notifying means a listener that reads the uid back through
        // getContact gets the row from the database.
        evictEntry(contact.getUid());
        notifyListeners(0, contact.getUid(), -1);
        if (isInserted) {
            Logger.i("ContactInfoStorage", "insert friend, uid: %s", contact.getUid());
        }
        return isInserted;
    }

    /**
     * Upserts by uid. If a row exists it is updated and listeners get type 2 with the contact's
     * dirty flags; otherwise it falls through to addContact, which notifies type 0.
     */
    public void updateContact(ContactsInfo contact) {
        SQLiteDatabase asyncDB = this.dbHelper.getWritableDatabase();
        String query = String.format(Locale.ENGLISH, "select * from %s where %s=?", new Object[]{"contacts", "uid"});
        String[] queryArgs = new String[]{contact.getUid()};
        Cursor cursor = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.rawQuery(query, queryArgs) : NBSSQLiteInstrumentation.rawQuery(asyncDB, query, queryArgs);
        // Only the row's existence is checked; its columns are not read.
        if (cursor.moveToFirst()) {
            ContentValues cv = contact.toContentValues();
            String[] args = new String[1];
            args[0] = contact.getUid();
            int ret = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.update("contacts", cv, "uid=?", args) : NBSSQLiteInstrumentation.update(asyncDB, "contacts", cv, "uid=?", args);
            Logger.i("ContactInfoStorage", "updateAddFriend, uid: %s, ret: %d", contact.getUid(), Integer.valueOf(ret));
            evictEntry(contact.getUid());
            notifyListeners(2, contact.getUid(), contact.getDirtyFlags());
            cursor.close();
            return;
        }
        addContact(contact);
        cursor.close();
    }

    /**
     * Returns true when at least one row's chatversion was written. Listeners get type 2 even when
     * no row matched.
     */
    public boolean updateChatVersion(String uid, int chatVer) {
        Logger.d("ContactInfoStorage", "update chat ver = " + chatVer);
        SQLiteDatabase asyncDB = this.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("chatversion", Integer.valueOf(chatVer));
        String[] args = new String[1];
        args[0] = uid;
        int ret = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.update("contacts", cv, "uid=?", args) : NBSSQLiteInstrumentation.update(asyncDB, "contacts", cv, "uid=?", args);
        evictEntry(uid);
        notifyListeners(2, uid, -1);
        return ret != 0;
    }

    /**
     * Returns true when a row was removed. The cache entry is evicted and type 1 is sent even when
     * no row existed.
     */
    public boolean deleteContact(String uid) {
        SQLiteDatabase asyncDB = this.dbHelper.getWritableDatabase();
        String[] args = new String[1];
        int ret;
        if (!(asyncDB instanceof SQLiteDatabase)) {
            args[0] = uid;
            ret = asyncDB.delete("contacts", "uid=?", args);
        } else {
            args[0] = uid;
            ret = NBSSQLiteInstrumentation.delete(asyncDB, "contacts", "uid=?", args);
        }
        Logger.i("ContactInfoStorage", "delete contact from db, uid: %s, ret: %d", uid, Integer.valueOf(ret));
        evictEntry(uid);
        notifyListeners(1, uid, -1);
        return ret != 0;
    }

    /**
     * Always queries the database, never the cache, and reads only the first matching row. A
     * converted row is cached under its uid; on a ConvertException nothing is cached and null is
     * returned.
     */
    public ContactsInfo getContactByFaceUid(String faceUid) {
        SQLiteDatabase asyncDB = this.dbHelper.getWritableDatabase();
        String sql = "select * from contacts where faceId =? ";
        String[] args = new String[1];
        args[0] = faceUid;
        Cursor cursor = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.rawQuery(sql, args) : NBSSQLiteInstrumentation.rawQuery(asyncDB, sql, args);
        ContactsInfo contactInfo = null;
        if (cursor.moveToFirst()) {
            ContactsInfo contact = new ContactsInfo();
            try {
                contact.fromCursor(cursor);
                putEntry(contact.getUid(), contact);
                contactInfo = contact;
            } catch (ConvertException e) {
                Logger.e("ContactInfoStorage", "getContactByFaceUid, CursorConvertException:" + e.toString());
            }
        }
        cursor.close();
        return contactInfo;
    }

    /**
     * Cache first. On a miss the row is read by uid and cached under contactId. Returns null when
     * no row exists or it cannot be converted.
     */
    public ContactsInfo getContact(String contactId) {
        ContactsInfo ret = (ContactsInfo) getEntry(contactId);
        if (ret == null) {
            SQLiteDatabase asyncDB = this.dbHelper.getWritableDatabase();
            String sql = "select * from contacts where uid =? ";
            String[] args = new String[1];
            args[0] = contactId;
            Cursor cursor = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.rawQuery(sql, args) : NBSSQLiteInstrumentation.rawQuery(asyncDB, sql, args);
            if (cursor.moveToFirst()) {
                ret = new ContactsInfo();
                try {
                    ret.fromCursor(cursor);
                    putEntry(contactId, ret);
                } catch (ConvertException e) {
                    Logger.e("ContactInfoStorage", "getContactsByUidSync, CursorConvertException:" + e.toString());
                    ret = null;
                }
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns an empty list for an empty table, and null as soon as any row fails to convert. Rows
     * cached before that failure stay cached.
     */
    public List<ContactsInfo> getAllContacts() {
        SQLiteDatabase asyncDB = this.dbHelper.getWritableDatabase();
        String sql = "select * from contacts";
        String[] args = new String[0];
        Cursor cursor = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.rawQuery(sql, args) : NBSSQLiteInstrumentation.rawQuery(asyncDB, sql, args);
        List<ContactsInfo> ret = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                ContactsInfo contact = new ContactsInfo();
                try {
                    contact.fromCursor(cursor);
                    // official accounts are not listed as contacts
                    if (OfficialAccountHelper.isOfficialUser(contact)) {
                    } else {
                        putEntry(contact.getUid(), contact);
                        ret.add(contact);
                    }
                } catch (ConvertException e) {
                    Logger.e("ContactInfoStorage", "get all Contacts failed, CursorConvertException: " + e.toString());
                    ret = null;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ret;
    }

    /**
     * A null or empty list schedules nothing, so this path cannot empty the table. Otherwise
     * replaceAll runs on a TaskRunner task named create_contact_list.
     */
    public void replaceAllAsync(final List<ContactsInfo> contacts) {
        if (contacts != null && contacts.size() != 0) {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    ContactStorage.this.replaceAll(contacts);
                }
            }, "create_contact_list");
        }
    }

    /**
     * Reads the existing uids, deletes every row and inserts the given contacts in one
     * transaction, on the calling thread. A failed insert is only logged and does not undo the
     * others.
     */
    public void replaceAll(List<ContactsInfo> contacts) {
        SQLiteDatabase asyncDB = this.dbHelper.getWritableDatabase();
        // Collected so the cached copies of the replaced rows can be evicted after the
        // transaction.
        List<String> oldUids = new ArrayList<String>();
        asyncDB.beginTransaction();
        try {
            String uidSql = "select uid from contacts";
            Cursor uidCursor = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.rawQuery(uidSql, null) : NBSSQLiteInstrumentation.rawQuery(asyncDB, uidSql, null);
            while (uidCursor.moveToNext()) {
                oldUids.add(uidCursor.getString(0));
            }
            uidCursor.close();
            if (!(asyncDB instanceof SQLiteDatabase)) {
                asyncDB.delete("contacts", null, null);
            } else {
                NBSSQLiteInstrumentation.delete(asyncDB, "contacts", null, null);
            }
            for (ContactsInfo contact : contacts) {
                // The contact whose uid matches the logged-in account has the account's picture URL
                // stored as its avatar URL.
                if (AppContext.getInstance().getAccount().getUid().equals(contact.getUid())) {
                    contact.setAvatarUrl(AppContext.getInstance().getAccount().getFigureUrl());
                }
                ContentValues cv = contact.toContentValues();
                // The failure is logged only when the uid is non-empty.
                if ((!(asyncDB instanceof SQLiteDatabase) ? asyncDB.insert("contacts", null, cv) : NBSSQLiteInstrumentation.insert(asyncDB, "contacts", null, cv)) == -1 && !StringUtils.isEmpty(contact.getUid())) {
                    Logger.e("ContactInfoStorage", "updateContactTransaction, insert fail, ci:" + contact.getUid());
                }
            }
            asyncDB.setTransactionSuccessful();
            asyncDB.endTransaction();
        } catch (Exception e) {
            // Reached before setTransactionSuccessful, endTransaction rolls back, so the old rows
            // are kept.
            try {
                asyncDB.endTransaction();
            } catch (Exception e2) {
                Logger.e("ContactInfoStorage", "try endTransaction exception %s", e2.getMessage());
            }
            Logger.e("ContactInfoStorage", "updateContactTransaction|Exception:" + e.toString());
        }
        // Published whether the transaction committed or rolled back. The cache entries of the
        // uids that were in the table are evicted first.
        for (String uid : oldUids) {
            evictEntry(uid);
        }
        EventPool.getInstance().publish(new ManyContactInfoUpdateEvent());
    }

    /**
     * Uses the readable handle; returns 0 if the count query yields no row.
     */
    public int getContactCount() {
        int ret = 0;
        SQLiteDatabase asyncDB = this.dbHelper.getReadableDatabase();
        String format = String.format(Locale.ENGLISH, "select count(*) from %s", new Object[]{"contacts"});
        Cursor cursor = !(asyncDB instanceof SQLiteDatabase) ? asyncDB.rawQuery(format, null) : NBSSQLiteInstrumentation.rawQuery(asyncDB, format, null);
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }
        cursor.close();
        return ret;
    }

    /**
     * Protected, so a subclass can change how cache copies are made.
     */
    protected ContactsInfo copyContact(ContactsInfo source) {
        return new ContactsInfo(source);
    }
}
