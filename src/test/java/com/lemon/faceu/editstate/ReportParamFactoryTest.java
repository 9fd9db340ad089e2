/*
 * Drives the static store of report parameters in order: reset, set values, read them back as
 * JSON, then reset again. The store is static and shared across tests, so resetAll runs first to
 * drop any values an earlier test left behind.
 */
package com.lemon.faceu.editstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lemon.faceu.common.effect.EffectDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The edit state set while shooting is reported with the photo and lost on reset. */
@RunWith(RobolectricTestRunner.class)
public class ReportParamFactoryTest {

    @Test
    public void photoStateIsReportedThenReset() throws Exception {
        // Fixes the locale so that the way the eye rate is formatted cannot depend on the machine
        // that runs the test.
        Locale.setDefault(Locale.US);
        ReportParamFactory.resetAll();
        ReportParamFactory.setFlash(true);
        ReportParamFactory.setOrientation(3);
        // A sticker id of 0 is expected to be reported as an empty string, not as "0".
        ReportParamFactory.setStickerId(0);
        EffectDataManager.EffectDataItem reshape = new EffectDataManager.EffectDataItem();
        // An eye level of 50 is expected to come out as a reshape_eye_rate of "0.5", which is the
        // level divided by 100.
        reshape.eyeLevel = 50;
        ReportParamFactory.setReshapeParams(reshape);

        JSONObject photo = ReportParamFactory.toJsonParams(1);
        assertEquals("on", photo.getString("flash"));
        assertEquals("upside_down", photo.getString("orientation"));
        assertEquals("", photo.getString("sticker_id"));
        assertEquals("0.5", photo.getString("reshape_eye_rate"));
        assertEquals("", photo.getString("emoji"));
        // Argument 7 yields an empty object, so these keys are not added for every argument.
        assertEquals(0, ReportParamFactory.toJsonParams(7).length());

        ReportParamFactory.resetAll();
        // After the reset, the reshape key is absent altogether, not just set to zero.
        assertFalse(ReportParamFactory.toJsonParams(1).has("reshape_eye_rate"));
    }
}
