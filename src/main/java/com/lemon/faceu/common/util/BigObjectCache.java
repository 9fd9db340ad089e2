/*
 * Hands out increasing int keys for objects held in an in-memory SparseArray, and writes each new
 * key to config storage so a later instance continues the numbering instead of reusing keys. get
 * and clear look an object up by the key that put returned.
 */
package com.lemon.faceu.common.util;

import android.util.SparseArray;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

public class BigObjectCache {

    // the last used key is persisted under config key 14
    int lastUsedKey = AppContext.getInstance().getConfigStorage().getInt(14, 0);
    SparseArray<Object> values;

    public BigObjectCache() {
        // restart numbering once the persisted key grows too large
        if (lastUsedKey >= 268435455) {
            lastUsedKey = 0;
        }
        values = new SparseArray<Object>();

        Logger.d("BigObjectCache", "lastUsedKey: " + lastUsedKey);
    }

    public int put(Object value) {
        // The increment comes before the store, so the first key after a reset is 1.
        ++lastUsedKey;
        values.put(lastUsedKey, value);
        AppContext.getInstance().getConfigStorage().setInt(14, lastUsedKey);
        AppContext.getInstance().getConfigStorage().flush();
        return lastUsedKey;
    }

    public void clear(int key) {
        if ( values.get(key) != null ) {
            values.remove(key);
        }
    }

    public Object get(int key) {
        return values != null?values.get(key) : null;
    }
}
