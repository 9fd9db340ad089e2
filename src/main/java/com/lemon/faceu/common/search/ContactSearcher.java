package com.lemon.faceu.common.search;

import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the contacts of a source list whose display name, nickname or faceu id holds the query,
 * letter case ignored.
 */
public class ContactSearcher {
    List<ContactsInfo> source = new ArrayList<>();

    public void setSource(List<ContactsInfo> contacts) {
        // A copy: later changes to the caller's list do not change searches. Null becomes an empty
        // source.
        source = null == contacts ? new ArrayList<ContactsInfo>() : new ArrayList<>(contacts);
    }

    /**
     * The matching contacts in source order; an empty query matches none.
     */
    public List<ContactsInfo> search(String query) {
        List<ContactsInfo> result = new ArrayList<>();
        if (StringUtils.isEmpty(query)) {
            return result;
        }
        // A fixed locale keeps lowercasing the same on every device; under a Turkish locale "I"
        // would not become "i".
        String needle = query.toLowerCase(Locale.ENGLISH);
        for (ContactsInfo contact : source) {
            if (contains(contact.getDisplayName(), needle) || contains(contact.getNickname(), needle)
                    || contains(contact.getFaceId(), needle)) {
                result.add(contact);
            }
        }
        return result;
    }

    static boolean contains(String text, String needle) {
        // A null field never matches.
        return null != text && text.toLowerCase(Locale.ENGLISH).contains(needle);
    }
}
