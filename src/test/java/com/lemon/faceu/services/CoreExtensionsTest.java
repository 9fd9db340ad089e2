/*
 * Feeds server messages as JSONObjects straight to the text, setting, picture and log extensions
 * under a signed-in account, then checks what each writes to storage or global state. The picture
 * test runs a local MockWebServer as the download host and passes the body through
 * StringUtils.mergePayload with a key. It then polls until the extension's asynchronous download
 * has settled before reading the stored message. Every test signs in the same uid in @Before and
 * uses talkers of its own.
 */
package com.lemon.faceu.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.ImgMsgInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Messages from the server (text, picture, setting, log) through their extensions. */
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
        // "v" arrives as the string "3" yet is stored as the int chat version 3, while handle
        // itself returns false.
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

        // The stored message is found through getLastLocalId for u7, and the final count of 1
        // confirms it is the only one for that talker.
        long localId = AppContext.getInstance().getAccount().getMsgStorage().getLastLocalId("u7");
        MsgInfo stored = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(localId);
        assertEquals("hello", stored.getContent());
        assertEquals(1, stored.getIsSend());
        assertEquals(6, stored.getStatus());
        assertEquals(localId, AppContext.getInstance().getAccount().getSessionStorage().getSession("u7").getCurMsgLocalId());

        // a text without its words is dropped
        assertFalse(new TextMsgExtension().handle(new MsgInfo(), new JSONObject("{\"s\":\"u7\",\"d\":1}"),
                new ExtensionRegistry.ExtensionResult()));
        // Still 1: the earlier "hello" is kept and the text without "c" added nothing.
        assertEquals(1, AppContext.getInstance().getAccount().getMsgStorage().getMessageCount("u7"));
    }

    @Test
    public void encryptedPictureIsDownloadedDecodedAndMarkedReceived_andAMissingOneFails() throws Exception {
        // The server sends plain after mergePayload with this 3-byte key, and the extension gets
        // the key as hex. The cached file must equal plain byte for byte, which shows the download
        // was turned back with that key.
        byte[] plain = "jpeg bytes of the picture".getBytes("UTF-8");
        byte[] key = {0x11, 0x22, 0x33};
        byte[] sent = plain.clone();
        StringUtils.mergePayload(sent, key);
        MockWebServer cdn = new MockWebServer();
        cdn.enqueue(new MockResponse().setBody(new Buffer().write(sent)));
        // MockWebServer serves queued responses in request order, so the second picture, the one
        // with an empty key, gets the 404.
        cdn.enqueue(new MockResponse().setResponseCode(404));
        // Port 0 lets the system choose a free port, and cdn.url builds addresses on it.
        cdn.start(InetAddress.getByName("localhost"), 0);
        try {
            String url = cdn.url("/pic/1.jpg").toString();
            long localId = receivePicture(url, StringUtils.toHex(key));
            MsgInfo msg = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(localId);
            assertEquals(6, msg.getStatus());
            ImgMsgInfo img = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msg.getExtInfoId());
            // After a good download the stored cipher string is empty, and the bytes sit under
            // FileUtil.hashFileName(url) in the default image cache directory.
            assertEquals("", img.getCipherStr());
            File cached = new File(ImageOptions.getDefault().getCacheDir(), FileUtil.hashFileName(url));
            assertArrayEquals(plain, Files.readAllBytes(cached.toPath()));

            long missing = receivePicture(cdn.url("/pic/2.jpg").toString(), "");
            // The 404 leaves the message at status 7 instead of 6.
            assertEquals(7, AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(missing).getStatus());
        } finally {
            cdn.shutdown();
        }
    }

    /**
     * Hands a picture message from u8 to SinglePicMsgExtension, then polls the stored status every
     * 50 ms until it reaches 6 or more. It gives up after 600 polls, about 30 seconds, and returns
     * the local id the extension set on msg.
     */
    long receivePicture(String url, String key) throws Exception {
        JSONObject base = new JSONObject().put("s", "u8").put("d", 1500000000).put("u", url).put("k", key);
        MsgInfo msg = new MsgInfo();
        assertTrue(new SinglePicMsgExtension().handle(msg, base, new ExtensionRegistry.ExtensionResult()));
        // the download runs on the downloader's threads
        for (int i = 0; i < 600 && AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(msg.getLocalId()).getStatus() < 6; i++) {
            Thread.sleep(50);
        }
        return msg.getLocalId();
    }

    @Test
    public void logMessageSetsTheLevel_andAnUploadOfAMissingFileLeavesNoRequest() throws Exception {
        UploadLogExtension extension = new UploadLogExtension();
        ExtensionRegistry.ExtensionResult result = new ExtensionRegistry.ExtensionResult();
        extension.handle(new MsgInfo(), new JSONObject("{\"m\":\"2\",\"l\":\"error\"}"), result);
        // The level name "error" maps to 4. The result is marked done with propagate off.
        assertEquals(4, Logger.getLogLevel());
        assertEquals(ExtensionRegistry.ExtensionResult.STATE_DONE, result.state);
        assertFalse(result.propagate);

        // an unknown level keeps the one set
        extension.handle(new MsgInfo(), new JSONObject("{\"m\":\"2\",\"l\":\"loud\"}"), result);
        assertEquals(4, Logger.getLogLevel());

        // Type "1" asks for an upload of no_such.log, which does not exist. The test requires that
        // nothing of type 1 ends up in the failed-scene storage.
        extension.handle(new MsgInfo(), new JSONObject("{\"m\":\"1\",\"f\":\"no_such.log\",\"q\":\"token\","
                + "\"n\":\"key\",\"sd\":\"/nonexistent\",\"v\":\"1.0\"}"), result);
        assertTrue(AppContext.getInstance().getAccount().getFailedSceneStorage().findIdsByType(1).isEmpty());
    }
}
