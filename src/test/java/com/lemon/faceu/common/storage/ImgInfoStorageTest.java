/*
 * Robolectric test of ImgInfoStorage, reached through the signed-in account. A row is inserted,
 * changed by two targeted updates and read back, to check that each update touched only its own
 * columns.
 */
package com.lemon.faceu.common.storage;

import static org.junit.Assert.assertEquals;

import com.lemon.faceu.common.lifecycle.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Image message rows: an update writes only the columns it set. */
@RunWith(RobolectricTestRunner.class)
public class ImgInfoStorageTest {

    @Test
    public void cipherAndUrlUpdatesKeepOriginalPath() {
        // Signs an account in first, since the image store is reached through getAccount().
        AppContext.getInstance().saveAccountInfo("u5", "13800000005", "eve", "13800000005", 1, "tok5",
                "Eve", "", "key", "", "", false, 0, 0);
        ImgInfoStorage images = AppContext.getInstance().getAccount().getImgMsgStorage();
        ImgMsgInfo info = new ImgMsgInfo();
        info.setImageUrl("");
        info.setOriginalPath("/sdcard/pic.jpg");
        info.setFileUrl("");
        // insert returns the row id that the updates and the read below use.
        long id = images.insert(info);

        images.updateCipherStr(id, "");
        // Sets the image URL to key1 and the file URL in one call. The original path is passed to
        // neither update, so it must come through both unchanged.
        images.updateImageUrl(id, "key1", "http://host/");
        ImgMsgInfo stored = images.getImageInfo(id);
        assertEquals("/sdcard/pic.jpg", stored.getOriginalPath());
        assertEquals("key1", stored.getImageUrl());
        assertEquals("http://host/", stored.getFileUrl());
    }
}
