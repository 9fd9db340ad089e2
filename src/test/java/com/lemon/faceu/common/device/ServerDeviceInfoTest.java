/*
 * ServerDeviceInfo.parse fills the static cameraInfo and recordInfo from the server's XML and
 * returns whether the whole text was taken. loadDeviceInfo reads the stored copy from config key
 * 2, and the parsed values then appear in FeatureConfig and CameraSettings.
 */
package com.lemon.faceu.common.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.openglfilter.config.FeatureConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's device config: which values it takes, what a bad value undoes, where it is read from. */
@RunWith(RobolectricTestRunner.class)
public class ServerDeviceInfoTest {

    @Test
    public void sectionsAreTakenAndABadValueResetsTheCamera() {
        // cameraInfo and recordInfo are static and shared across tests, so both are reset before
        // values are asserted.
        ServerDeviceInfo.cameraInfo.reset();
        ServerDeviceInfo.recordInfo.reset();
        // Odd values do not fail the parse. front enable 2 reads as true, while usexiaomicompat 2
        // and allowfrontcamerafocus "x" both read as false.
        assertTrue(ServerDeviceInfo.parse("<faceu><camera><num>2</num><front><enable>2</enable><fps>24</fps>"
                + "<preheight>480</preheight><prewidth>640</prewidth><prerotate>90</prerotate></front>"
                + "<allowfrontcamerafocus>x</allowfrontcamerafocus></camera>"
                + "<record><usemultipleof16>1</usemultipleof16><usexiaomicompat>2</usexiaomicompat></record></faceu>"));
        assertTrue(ServerDeviceInfo.cameraInfo.frontCameraInfo.enable);
        assertEquals(640, ServerDeviceInfo.cameraInfo.frontCameraInfo.preWidth);
        assertEquals(2, ServerDeviceInfo.cameraInfo.cameraNum);
        assertFalse(ServerDeviceInfo.cameraInfo.allowFrontCameraFocus);
        assertTrue(ServerDeviceInfo.recordInfo.useMultipleOf16);
        assertFalse(ServerDeviceInfo.recordInfo.useXiaomiCompat);

        // the record section fails half-way: the camera goes back to its defaults, the record
        // values read before the bad one stay
        assertFalse(ServerDeviceInfo.parse("<faceu><camera><num>1</num></camera><record>"
                + "<useFFmpeg>1</useFFmpeg><ffmpegPreset>fast</ffmpegPreset></record></faceu>"));
        // hasCameraNum is false even though this text's num parsed, which shows the camera section
        // was reset after the record section failed.
        assertFalse(ServerDeviceInfo.cameraInfo.hasCameraNum);
        assertTrue(ServerDeviceInfo.recordInfo.useFFmpeg);
        assertEquals(1, ServerDeviceInfo.recordInfo.ffmpegPreset);

        // Both texts fail: a back camera that gives only enable, and text that is not XML at all.
        assertFalse(ServerDeviceInfo.parse("<faceu><camera><back><enable>1</enable></back></camera></faceu>"));
        assertFalse(ServerDeviceInfo.parse("not xml"));
    }

    @Test
    public void storedConfigIsLoadedAndPushedToTheFilters() {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        // twelvedegree 90 ends up in FeatureConfig.twelveDegree, and usemultipleof16 ends up in
        // FeatureConfig.NEED_ALIGN_16.
        AppContext.getInstance().getConfigStorage().setString(2,
                "<faceu><camera><twelvedegree>90</twelvedegree></camera>"
                        + "<record><usemultipleof16>1</usemultipleof16></record></faceu>");
        ServerDeviceInfo.loadDeviceInfo();
        assertEquals(90, FeatureConfig.twelveDegree);
        assertTrue(FeatureConfig.NEED_ALIGN_16);
        assertTrue(CameraSettings.instance.describe().startsWith("deviceInfoLoaded: true"));
    }
}
