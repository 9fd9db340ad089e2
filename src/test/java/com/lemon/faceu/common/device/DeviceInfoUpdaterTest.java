/*
 * Config key 3 holds the time of the last device upload, which both gates checkUpdate and sets the
 * retry time. A good answer parsed into ServerDeviceInfo moves it to now, and a bad one moves it
 * back.
 */
package com.lemon.faceu.common.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ConfigStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device upload runs at most once an hour; its answer is stored and applied, a bad one retried in a minute. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUpdaterTest {

    @Test
    public void answerIsStoredAndAppliedOrRetriedSoon() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        ConfigStorage config = AppContext.getInstance().getConfigStorage();

        // uploaded a minute ago: nothing is sent
        config.setLong(3, System.currentTimeMillis() - 60000L);
        // The last upload was 60 s ago, inside the one-hour gate, so checkUpdate never starts an
        // upload and updating stays false.
        DeviceInfoUpdater.checkUpdate();
        assertFalse(DeviceInfoUpdater.updating);

        DeviceInfoUpdater.UploadCallback callback = new DeviceInfoUpdater.UploadCallback();
        long before = System.currentTimeMillis();
        // The "value" string is device XML; after storing the time, its camera num of 3 reaches
        // ServerDeviceInfo.cameraInfo.
        callback.onSuccess(null, new JSONObject(
                "{\"data\":{\"value\":\"<faceu><camera><num>3</num></camera></faceu>\"}}"));
        assertTrue(config.getLong(3, 0L) >= before);
        assertEquals(3, ServerDeviceInfo.cameraInfo.cameraNum);

        callback.onSuccess(null, new JSONObject("{\"data\":{}}"));
        // An answer with no value backdates key 3 so that the hour runs out about a minute from
        // now. For example, a stored time of now minus 59 min plus 3,600,000 ms gives a next
        // upload 60 s away, which lies inside the allowed 50–60 s window.
        long retryAt = config.getLong(3, 0L) + 3600000L;
        assertTrue(retryAt - System.currentTimeMillis() <= 60000L && retryAt - System.currentTimeMillis() > 50000L);
    }
}
