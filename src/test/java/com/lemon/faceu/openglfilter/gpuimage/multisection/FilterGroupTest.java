/*
 * Checks how filter groups build their draw chain. A nested group lists its pre filters, own
 * filters and post filters, with inner groups expanded into their members. A dual group puts the
 * second group's chain before the first's and hands the faces to only one of them, and a merged
 * group chains both groups and refuses filters added to it directly. Spy filters record the face
 * data each group passes on.
 */
package com.lemon.faceu.openglfilter.gpuimage.multisection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Filter groups: the order of their chain, nested groups flattened, and faces handed on. */
@RunWith(RobolectricTestRunner.class)
public class FilterGroupTest {

    static class FaceSpy extends GPUImageBaseFilter {
        /**
         * Starts at -1, which tells "never called" apart from a call that had zero faces.
         */
        int faceCount = -1;
        FaceModel face;

        @Override
        public FaceModel[] process(FaceData data, int width, int height) {
            faceCount = data.faceCount;
            face = data.faces[0];
            // Defers to the base filter after recording, so the returned faces are unchanged.
            return super.process(data, width, height);
        }
    }

    static class SpyGroup extends NestedFilterGroup {
        final FaceSpy spy = new FaceSpy();

        @Override
        public FaceModel[] process(FaceData data, int width, int height) {
            // The group's processing is routed to its spy, so the test sees exactly what the dual
            // group passed to each side.
            return spy.process(data, width, height);
        }
    }

    @Test
    public void nestedGroupsFlattenInAddOrder() {
        GPUImageBaseFilter a = new GPUImageBaseFilter();
        GPUImageBaseFilter b = new GPUImageBaseFilter();
        GPUImageBaseFilter c = new GPUImageBaseFilter();
        NestedFilterGroup inner = new NestedFilterGroup();
        inner.addFilter(b);
        inner.addFilter(c);
        NestedFilterGroup outer = new NestedFilterGroup();
        outer.addPreFilter(a);
        // The inner group is added as a post filter yet expands into b and c after a.
        outer.addPostFilter(inner);
        // Adding null leaves the chain at three filters.
        outer.addFilter(null);

        assertEquals(Arrays.asList(a, b, c), outer.getFilters());
        outer.init();
        // init on the outer group reaches c through the inner group.
        assertTrue(c.isInitialized());
    }

    @Test
    public void dualGroupDrawsSecondBeforeFirstAndGivesEachOneFace() {
        SpyGroup first = new SpyGroup();
        SpyGroup second = new SpyGroup();
        GPUImageBaseFilter f1 = new GPUImageBaseFilter();
        GPUImageBaseFilter s1 = new GPUImageBaseFilter();
        GPUImageBaseFilter pre = new GPUImageBaseFilter();
        GPUImageBaseFilter post = new GPUImageBaseFilter();
        first.addFilter(f1);
        second.addFilter(s1);
        DualFilterGroup dual = new DualFilterGroup(first, second);
        dual.addPreFilter(pre);
        dual.addPostFilter(post);

        List<GPUImageBaseFilter> chain = dual.getFilters();
        // The order is pre, then the second group's filter, then the first's, then post.
        assertEquals(Arrays.asList(pre, s1, f1, post), chain);
        // No init is called in this test, yet both filters are initialized once the chain is
        // built.
        assertTrue(pre.isInitialized() && post.isInitialized());
        // A second call returns the same list instance, so the chain is built once and reused.
        assertSame(chain, dual.getFilters());

        FaceData data = new FaceData();
        data.faceCount = 1;
        FaceModel[] faces = dual.process(data, 720, 1280);
        // The dual group returns the faces array of the data it was given.
        assertSame(data.faces, faces);
        assertEquals(1, first.spy.faceCount);
        assertSame(data.faces[0], first.spy.face);
        // With one face, the first group gets the count and face 0, while the second sees a count
        // of 0.
        assertEquals(0, second.spy.faceCount);
    }

    @Test
    public void mergedGroupChainsFirstThenSecondAndRefusesOwnFilters() {
        NestedFilterGroup first = new NestedFilterGroup();
        NestedFilterGroup second = new NestedFilterGroup();
        GPUImageBaseFilter f1 = new GPUImageBaseFilter();
        GPUImageBaseFilter s1 = new GPUImageBaseFilter();
        first.addFilter(f1);
        second.addFilter(s1);
        MergedFilterGroup merged = new MergedFilterGroup(first, second);
        assertEquals(Arrays.asList(f1, s1), merged.getFilters());
        // A merged group takes its filters only from its two groups; adding one directly throws a
        // RuntimeException.
        try {
            merged.addFilter(new GPUImageBaseFilter());
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
