package com.bumptech.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.glide.FaceuGlide;
import com.lemon.faceu.common.glide.FaceuRequestBuilder;
import com.lemon.faceu.common.glide.FaceuRequestManager;
import com.lemon.faceu.common.glide.FaceuRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** (In Glide's package to read the builders' options.) Glide hands out the app's typed request manager, and its builders keep the app's options type. */
@RunWith(RobolectricTestRunner.class)
public class FaceuGlideTest {

    @After
    public void tearDown() {
        // Glide is a process-wide singleton; tearing it down gives the next test a fresh one with
        // no default options left over from this one.
        Glide.tearDown();
    }

    @Test
    public void requestsStayTypedAndPlainOptionsAreWrapped() {
        FaceuRequestManager manager = FaceuGlide.getRequestManager(RuntimeEnvironment.getApplication());

        FaceuRequestBuilder<?> builder = manager.loadObject("file:///a.png").placeholderResource(7);
        // The copy must keep the app's builder type too, or calls chained after a copy lose the
        // typed options.
        assertTrue(builder.copyBuilder() instanceof FaceuRequestBuilder);
        assertTrue(builder.getMutableOptions() instanceof FaceuRequestOptions);
        assertEquals(7, builder.getMutableOptions().getPlaceholderId());

        // a plain RequestOptions given to the manager comes back as FaceuRequestOptions
        manager.setDefaultRequestOptions(new RequestOptions().error(3));
        // The options come from the plain defaults set above, wrapped; error id 3 must survive the
        // wrap, and fitCenter must then mark a transformation on them.
        RequestOptions options = manager.asBitmapBuilder().fitCenter().getMutableOptions();
        assertTrue(options instanceof FaceuRequestOptions);
        assertEquals(3, options.getErrorId());
        assertTrue(options.isTransformationSet());
    }
}
