/*
 * Checks that two faces set straight on the detector's fields come out of fillFaceData scaled into
 * surface coordinates. It then passes the same FaceData through a DualFilterGroup, where spy
 * filters in each branch record which face they were given.
 */
package face.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.PointF;
import android.graphics.Rect;

import com.lemon.faceu.openglfilter.detector.HandInfo;
import com.lemon.faceu.openglfilter.detector.SegImage;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.DualFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.multisection.NestedFilterGroup;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STPoint;
import com.sensetime.stmobile.model.STRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The detector's results, copied into surface coordinates and handed on to the filters. */
@RunWith(RobolectricTestRunner.class)
public class SenseTimeDetectorTest {

    /**
     * All 106 landmarks sit at one point and the box is fixed, so one landmark and the box are
     * enough to check the mapping.
     */
    static STMobile106 face(float x, float y, int id) {
        STPoint[] points = new STPoint[106];
        for (int i = 0; i < points.length; i++) {
            points[i] = new STPoint(x, y);
        }
        return new STMobile106(new STRect(60, 120, 120, 200), points, id, 10f, 5f, 2f, 30f);
    }

    /**
     * Keeps the last FaceData it receives, then runs the normal processing, so the test can
     * compare object identity afterwards.
     */
    static class FaceSpy extends GPUImageBaseFilter {
        FaceData seen;

        @Override
        public FaceModel[] process(FaceData data, int width, int height) {
            seen = data;
            return super.process(data, width, height);
        }
    }

    @Test
    public void detectedFacesReachTheFiltersInSurfaceCoordinates() {
        SenseTimeDetector detector = new SenseTimeDetector();
        detector.waitUntilReady();
        // a 180x320 detection of a 1080x1920 surface that shows a 1080x1800 frame
        detector.dstWidth = 180;
        detector.dstHeight = 320;
        detector.setMaxFaces(2);
        detector.mobileFaces = new STMobile106[]{face(90, 160, 7), face(30, 40, 8)};
        detector.displayWidth = 1080;

        FaceData data = new FaceData();
        data.segImage = new SegImage();
        data.handInfos = new HandInfo[]{new HandInfo()};
        Rect faceRect = new Rect();
        // The expected values use a factor of 6 (1080/180 and 1920/320), with y then reduced by
        // 60, half the 120 rows by which the frame is shorter than the surface. So landmark 90,160
        // becomes 540,900 and box 60,120,120,200 becomes 360,660,720,1140.
        int count = detector.fillFaceData(faceRect, data, 1080, 1920, 1080, 1800);

        assertEquals(2, count);
        assertEquals(2, data.faceCount);
        PointF p = data.faces[0].getLandmarks()[0];
        assertEquals(540f, p.x, 0.01f);
        assertEquals(960f - 60f, p.y, 0.01f);
        assertEquals(7, data.faces[0].getFaceId());
        assertEquals(new Rect(360, 660, 720, 1140), faceRect);

        FaceSpy first = new FaceSpy();
        FaceSpy second = new FaceSpy();
        NestedFilterGroup firstGroup = new NestedFilterGroup();
        firstGroup.addFilter(first);
        NestedFilterGroup secondGroup = new NestedFilterGroup();
        secondGroup.addFilter(second);
        // The first branch must see the first face and the second branch only the second face,
        // with faceCount 1, as the same FaceModel objects.
        new DualFilterGroup(firstGroup, secondGroup).process(data, 1080, 1920);
        assertSame(data.faces[0], first.seen.faces[0]);
        assertSame(data.faces[1], second.seen.faces[0]);
        assertEquals(1, second.seen.faceCount);
        // ends the detection thread
        detector.handler.sendEmptyMessage(1);
    }
}
