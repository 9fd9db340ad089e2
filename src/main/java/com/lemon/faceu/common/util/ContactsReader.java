/*
 * Reads phone rows from the system contacts provider, ordered by sort_key, into a map from
 * normalized phone number to display name. Numbers shorter than 11 characters are skipped. When
 * two rows normalize to the same number, the later row's name replaces the earlier one. Any
 * exception ends reading early, and the cursor is closed in finally.
 */
package com.lemon.faceu.common.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.HashMap;

public class ContactsReader {
    final static String[] PROJECTION = {"contact_id", "display_name", "data1"};

    static public HashMap<String, String> loadPhoneContacts() {
        HashMap<String, String> result = new HashMap<String, String>();
        ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
        Cursor phones = null;
        try {
            phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                    null, null, "sort_key");
            int nameFieldColumnIndex = phones.getColumnIndex("display_name");
            int numberFieldColumnIndex = phones.getColumnIndex("data1");
            while (phones.moveToNext()) {
                String number = phones.getString(numberFieldColumnIndex);
                // A null number throws here, which also stops the loop.
                if (number.length() >= 11) {
                    String normalizedNumber = CommonUtils.normalizePhoneNumber(number);
                    String name = phones.getString(nameFieldColumnIndex);
                    result.put(normalizedNumber, name);
                }
            }
        } catch (Exception e) {
            // on failure, return the contacts read so far
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return result;
    }
}
