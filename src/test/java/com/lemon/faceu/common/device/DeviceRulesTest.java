/*
 * Four independent checks of device rules. XmlParser flattens the server's XML into dotted paths,
 * GpuInfoUtils gives per-model GPU figures, DeviceInfo keeps a generated id in preferences, and
 * DevicePerformance reads the GPU name from GL.
 */
package com.lemon.faceu.common.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lemon.faceu.common.device.gpu.GpuInfoUtils;
import com.lemon.faceu.common.xml.XmlParser;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device config's XML keys, the GPU capacity figures and the Mali-4 check. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    @Test
    public void serverXmlFlattensToPaths() {
        // Each leaf becomes one entry keyed by its path from the root. The empty <record/> has no
        // text and gives no entry, which is why the map holds only 2 entries.
        Map<String, String> map = XmlParser.parse(
                "<faceu><camera><num>2</num><front><fps>30</fps></front></camera><record/></faceu>", "faceu", null);
        assertEquals("2", map.get(".faceu.camera.num"));
        assertEquals("30", map.get(".faceu.camera.front.fps"));
        assertEquals(2, map.size());

        // A root other than "faceu", or XML that is not well formed, gives null rather than a
        // partial map.
        assertNull(XmlParser.parse("<other><num>2</num></other>", "faceu", null));
        assertNull(XmlParser.parse("<faceu><num>2</faceu>", "faceu", null));
    }

    @Test
    public void gpuCapacityByModel() {
        // The figures are looked up by model, and a delta of 0 means an exact match. Adreno 405
        // gives 48, Mali-T760 MP4 gives 5.2 and Mali-400 gives 1. A PowerVR part, or an Adreno
        // number that is not listed, gives -1.
        assertEquals(48, GpuInfoUtils.getAlusOrThroughput("Adreno (TM) 405"), 0);
        assertEquals(5.2, GpuInfoUtils.getAlusOrThroughput("Mali-T760 MP4"), 1e-9);
        assertEquals(1, GpuInfoUtils.getAlusOrThroughput("Mali-400 MP"), 0);
        assertEquals(-1, GpuInfoUtils.getAlusOrThroughput("PowerVR Rogue G6200"), 0);
        assertEquals(-1, GpuInfoUtils.getAlusOrThroughput("Adreno (TM) 999"), 0);
        assertEquals(0, GpuInfoUtils.getFrequency("PowerVR", "max"));
    }

    @Test
    public void deviceIdWithoutAndroidIdIsKeptInPreferences() throws Exception {
        com.lemon.faceu.common.lifecycle.AppContext.initialize(RuntimeEnvironment.getApplication());
        // The id is cached in a static field; clearing it by reflection makes getDeviceId take the
        // fresh-start path instead of returning the value from an earlier test.
        java.lang.reflect.Field cached = DeviceInfo.class.getDeclaredField("deviceId");
        cached.setAccessible(true);
        cached.set(null, null); // as at a fresh start
        String id = DeviceInfo.getDeviceId();
        // The generated id is 32 characters long and is written to the "device_info" preferences
        // under "device_id". The second call returns the same value.
        assertEquals(32, id.length());
        assertEquals(id, RuntimeEnvironment.getApplication()
                .getSharedPreferences("device_info", Context.MODE_PRIVATE).getString("device_id", null));
        assertEquals(id, DeviceInfo.getDeviceId());
    }

    @Test
    public void maliFourHundredIsRecognisedFromGl() {
        // The proxy answers every glGetString with "Mali-450 MP" and every other GL call with
        // null, which is all detectGpuFromGl needs to classify the GPU.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> "glGetString".equals(method.getName()) ? "Mali-450 MP" : null);
        DevicePerformance.detectGpuFromGl(gl);
        assertTrue(DevicePerformance.isMaliT4Gpu());
    }
}
