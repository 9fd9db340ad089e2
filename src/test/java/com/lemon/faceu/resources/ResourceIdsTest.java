/*
 * Checks by reflection that the hand-written classes of numbered resource ids hold the same int
 * values as the aapt-generated R classes. It then asks Robolectric's packaged Resources which
 * entries two of those numbers name. Every mismatch is gathered into one list before the single
 * assertion, so one run reports all wrong ids at once.
 */
package com.lemon.faceu.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.lemon.faceuoversea.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids the code names by number (pinned in res/values/public.xml) are the ones aapt gives. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void numberedIdsEqualTheGeneratedOnes() throws Exception {
        List<String> wrong = new ArrayList<>();
        compare(ResourceIds.StringIds.class, R.string.class, wrong);
        compare(com.lemon.faceu.editor.ResourceIds.StringRes.class, R.string.class, wrong);
        compare(com.lemon.faceu.editor.ResourceIds.LayoutRes.class, R.layout.class, wrong);
        compare(com.lemon.faceu.editor.ResourceIds.ViewIdRes.class, R.id.class, wrong);
        assertTrue("ids that differ from R: " + wrong, wrong.isEmpty());

        // The packaged table Robolectric reads holds the same numbers, the raw video of
        // QrcodeHelpFragment's "android.resource://.../2131165186" included.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("raw/qrcode_help", res.getResourceTypeName(2131165186) + "/" + res.getResourceEntryName(2131165186));
        assertEquals("str_save_to_faceu_dir", res.getResourceEntryName(ResourceIds.StringIds.str_save_to_faceu_dir));
    }

    /**
     * Walks the fields declared on the numbered class and looks each one up by name among the
     * public fields of the generated class. It adds "Class.field missing" when R has no such
     * field, or "Class.field" when the ints differ. getInt(null) reads static fields, so a
     * declared instance field, or one that cannot widen to int, makes the test throw instead.
     */
    private static void compare(Class<?> numbered, Class<?> generated, List<String> wrong) throws Exception {
        for (Field field : numbered.getDeclaredFields()) {
            Field same;
            try {
                same = generated.getField(field.getName());
            } catch (NoSuchFieldException e) {
                wrong.add(numbered.getSimpleName() + "." + field.getName() + " missing");
                continue;
            }
            if (field.getInt(null) != same.getInt(null)) {
                wrong.add(numbered.getSimpleName() + "." + field.getName());
            }
        }
    }
}
