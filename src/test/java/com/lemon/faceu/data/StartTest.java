package com.lemon.faceu.data;

import static org.junit.Assert.assertSame;

import com.lemon.faceu.sdk.f.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's application runs its onCreate and sets the app core up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationSetsUpTheCore() {
        FuApplication app = (FuApplication) RuntimeEnvironment.getApplication();
        assertSame(app, FuApplication.getInstance());
        assertSame(app, AppContext.getInstance().getContext());
        System.out.println("started " + app.getClass().getName() + ", app core context: "
                + AppContext.getInstance().getContext().getPackageName());
    }
}
