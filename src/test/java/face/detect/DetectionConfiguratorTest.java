/*
 * Feeds effect ids to DetectionConfigurator.configure with a recording detector and a FaceData. It
 * then checks the values passed to setDetectConfig and what was allocated in the face data.
 * Keywords in the id add flag bits and switch on matting, hair or corner detection. Each call sets
 * the configuration anew rather than adding to the previous one.
 */
package face.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.lemon.faceu.openglfilter.detector.IFaceDetector;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An effect's id turns into the detector's configuration. */
@RunWith(RobolectricTestRunner.class)
public class DetectionConfiguratorTest {

    static class ConfigSpy implements IFaceDetector {
        /**
         * -1 shows that setDetectConfig was never called; the empty-id test relies on it.
         */
        int flags = -1;
        boolean matting;
        boolean hair;
        boolean corners;

        @Override public void setDetectConfig(int detectFlags, boolean useMatting, boolean hair, boolean corners) {
            this.flags = detectFlags;
            this.matting = useMatting;
            this.hair = hair;
            this.corners = corners;
        }
        /**
         * The other detector methods do nothing, so setDetectConfig is the only call the spy
         * records.
         */
        @Override public void setListener(Listener listener) { }
        @Override public void clearResults() { }
        @Override public void reset() { }
        @Override public void setMaxFaceCount(int maxFaces) { }
        @Override public boolean postFrame(int w, int h, Rotation r, boolean f, byte[] d, int s) { return false; }
        @Override public void setWindowSize(int w, int h) { }
        @Override public int fillFaceData(Rect r, FaceData d, int sw, int sh, int fw, int fh) { return 0; }
    }

    @Test
    public void keywordsOfTheIdAddTheirFlags() {
        ConfigSpy detector = new ConfigSpy();
        FaceData data = new FaceData();
        DetectionConfigurator.configure("sticker_hand_palm_hand_good_seg_hair", data, detector);
        // The hand and seg keywords leave marks on both the detector and the FaceData; the flags
        // must be exactly 61 with 4096 and 2048 added, nothing more.
        assertEquals(61 | 4096 | 2048, detector.flags);
        assertTrue(detector.hair);
        assertFalse(detector.matting || detector.corners);
        assertEquals(5, data.handInfos.length);
        assertNotNull(data.segImage);

        DetectionConfigurator.configure("seg_background corners", data, detector);
        // Reusing the same detector and data shows the flags are replaced, not combined: the hand
        // bits are gone, and the space-separated id still turns on both matting and corners.
        assertEquals(61, detector.flags);
        assertTrue(detector.matting && detector.corners);
    }

    @Test
    public void anEmptyIdChangesNothing() {
        ConfigSpy detector = new ConfigSpy();
        FaceData data = new FaceData();
        DetectionConfigurator.configure("", data, detector);
        assertEquals(-1, detector.flags);
        assertNull(data.segImage);
    }
}
