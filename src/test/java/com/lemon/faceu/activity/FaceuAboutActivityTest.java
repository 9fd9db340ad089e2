/*
 * Sets the app's version name through Robolectric's package manager and reads back the version
 * text the about screen shows.
 */
package com.lemon.faceu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about screen shows the first three parts of a four-part version name, and nothing for a shorter one. */
@RunWith(RobolectricTestRunner.class)
public class FaceuAboutActivityTest {


    String shownVersion(String versionName) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // This is written before the activity is built, so the screen reads this name during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = versionName;
        FaceuAboutActivity activity = Robolectric.buildActivity(FaceuAboutActivity.class).setup().get();
        return ((TextView) activity.findViewById(R.id.tv_version)).getText().toString();
    }

    @Test
    public void showsTheFirstThreePartsOfTheVersion() {
        String label = RuntimeEnvironment.getApplication().getString(R.string.str_version);
        assertEquals(label + "2.1.0", shownVersion("2.1.0.57"));
        // A three-part name shows an empty text, with no label either.
        assertEquals("", shownVersion("2.1.0"));
    }
}
