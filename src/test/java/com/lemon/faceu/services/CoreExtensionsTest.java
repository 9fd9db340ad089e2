package com.lemon.faceu.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's setting (type 1100) and log (type 100) messages, through their extensions. */
@RunWith(RobolectricTestRunner.class)
public class CoreExtensionsTest {

    @Before
    public void login() {
        AppContext.getInstance().saveAccountInfo("u9", "13800000009", "erin", "13800000009", 2, "tok9",
                "erin", null, null, null, null, false, 0, 0);
    }

    @Test
    public void settingMessageSetsTheContactsChatVersion_andAMessageWithoutValueChangesNothing() throws Exception {
        ContactsInfo contact = new ContactsInfo();
        contact.setUid("u42");
        contact.setChatVersion(1);
        AppContext.getInstance().getAccount().getContactStorage().addContact(contact);

        SettingExtension extension = new SettingExtension();
        assertFalse(extension.handle(new MsgInfo(), new JSONObject("{\"s\":\"u42\",\"v\":\"3\"}"),
                new ExtensionRegistry.ExtensionResult()));
        assertEquals(3, AppContext.getInstance().getAccount().getContactStorage().getContact("u42").getChatVersion());

        extension.handle(new MsgInfo(), new JSONObject("{\"s\":\"u42\"}"), new ExtensionRegistry.ExtensionResult());
        assertEquals(3, AppContext.getInstance().getAccount().getContactStorage().getContact("u42").getChatVersion());
    }

    @Test
    public void textFromAFriendIsKeptAsReceivedAndOpensItsSession() throws Exception {
        ContactsInfo contact = new ContactsInfo();
        contact.setUid("u7");
        AppContext.getInstance().getAccount().getContactStorage().addContact(contact);

        ExtensionRegistry.ExtensionResult result = new ExtensionRegistry.ExtensionResult();
        assertTrue(new TextMsgExtension().handle(new MsgInfo(),
                new JSONObject("{\"s\":\"u7\",\"d\":1500000000,\"c\":\"hello\"}"), result));
        assertEquals(ExtensionRegistry.ExtensionResult.STATE_DONE, result.state);

        long localId = AppContext.getInstance().getAccount().getMsgStorage().getLastLocalId("u7");
        MsgInfo stored = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(localId);
        assertEquals("hello", stored.getContent());
        assertEquals(1, stored.getIsSend());
        assertEquals(6, stored.getStatus());
        assertEquals(localId, AppContext.getInstance().getAccount().getSessionStorage().getSession("u7").getCurMsgLocalId());

        // a text without its words is dropped
        assertFalse(new TextMsgExtension().handle(new MsgInfo(), new JSONObject("{\"s\":\"u7\",\"d\":1}"),
                new ExtensionRegistry.ExtensionResult()));
        assertEquals(1, AppContext.getInstance().getAccount().getMsgStorage().getMessageCount("u7"));
    }

    @Test
    public void logMessageSetsTheLevel_andAnUploadOfAMissingFileLeavesNoRequest() throws Exception {
        UploadLogExtension extension = new UploadLogExtension();
        ExtensionRegistry.ExtensionResult result = new ExtensionRegistry.ExtensionResult();
        extension.handle(new MsgInfo(), new JSONObject("{\"m\":\"2\",\"l\":\"error\"}"), result);
        assertEquals(4, Logger.getLogLevel());
        assertEquals(ExtensionRegistry.ExtensionResult.STATE_DONE, result.state);
        assertFalse(result.propagate);

        // an unknown level keeps the one set
        extension.handle(new MsgInfo(), new JSONObject("{\"m\":\"2\",\"l\":\"loud\"}"), result);
        assertEquals(4, Logger.getLogLevel());

        extension.handle(new MsgInfo(), new JSONObject("{\"m\":\"1\",\"f\":\"no_such.log\",\"q\":\"token\","
                + "\"n\":\"key\",\"sd\":\"/nonexistent\",\"v\":\"1.0\"}"), result);
        assertTrue(AppContext.getInstance().getAccount().getFailedSceneStorage().findIdsByType(1).isEmpty());
    }
}
