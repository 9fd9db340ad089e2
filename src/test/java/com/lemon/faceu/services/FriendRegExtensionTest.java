/*
 * Registers FriendRegExtension for message type 200 and fetches it back through ExtensionRegistry.
 * A complete "friend registered" message must be stored in the account's friend-reg storage and
 * set settings keys 17 and 18 to 1. A message lacking the phone "p" must store nothing.
 * Registering the same type again makes get return the new instance.
 */
package com.lemon.faceu.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.FriendRegInfo;
import com.lemon.faceu.common.storage.MsgInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A "friend registered" message (type 200) is kept in the account's storage and lights the flags. */
@RunWith(RobolectricTestRunner.class)
public class FriendRegExtensionTest {

    @Test
    public void registeredFriendIsStoredAndFlagged_andABrokenMessageStoresNothing() throws Exception {
        AppContext.getInstance().saveAccountInfo("u9", "13800000009", "erin", "13800000009", 2, "tok9",
                "erin", null, null, null, null, false, 0, 0);
        ExtensionRegistry.register(200, new FriendRegExtension());
        ExtensionRegistry.MessageExtension extension = ExtensionRegistry.get(200);

        ExtensionRegistry.ExtensionResult result = new ExtensionRegistry.ExtensionResult();
        // handle returns false both for this complete message and for the broken one below, so the
        // test judges success by what is stored, not by the return value. "d" comes as a string
        // here.
        JSONObject base = new JSONObject("{\"d\":\"1500000000\",\"s\":\"u42\",\"p\":\"13800000042\",\"n\":\"frank\",\"f\":\"frank42\"}");
        assertFalse(extension.handle(new MsgInfo(), base, result));
        assertEquals(ExtensionRegistry.ExtensionResult.STATE_DONE, result.state);
        assertFalse(result.propagate);

        List<FriendRegInfo> stored = AppContext.getInstance().getAccount().getFriendRegStorage().queryAll();
        assertEquals(1, stored.size());
        assertEquals("u42", stored.get(0).getUid());
        assertEquals("frank", stored.get(0).getNickname());
        assertEquals(1, AppContext.getInstance().getAccount().getSettings().getInt(17, 0));
        assertEquals(1, AppContext.getInstance().getAccount().getSettings().getInt(18, 0));

        // a message without its phone is dropped
        assertFalse(extension.handle(new MsgInfo(), new JSONObject("{\"d\":\"1\",\"s\":\"u43\"}"),
                new ExtensionRegistry.ExtensionResult()));
        // Still one record: the message from u43 was not stored.
        assertEquals(1, AppContext.getInstance().getAccount().getFriendRegStorage().queryAll().size());

        // registering a type again replaces its extension
        FriendRegExtension other = new FriendRegExtension();
        ExtensionRegistry.register(200, other);
        assertSame(other, ExtensionRegistry.get(200));
    }
}
