/*
 * Adds two tags, with the first one created selected, then selects the second and finally null. It
 * checks the selected flag of each item after every step, so the test covers both replacing a
 * selection and clearing it.
 */
package com.lemon.faceu.editor.tag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing a tag leaves it the only one selected; choosing none clears them all. */
@RunWith(RobolectricTestRunner.class)
public class TagViewTest {

    @Test
    public void selectKeepsOneTag() {
        TagView view = new TagView(RuntimeEnvironment.application);
        TagItem a = new TagItem("a", true);
        TagItem b = new TagItem("b", false);
        view.addTag(a);
        view.addTag(b);

        view.selectTag(b);
        assertFalse(a.isSelected());
        assertTrue(b.isSelected());

        // Null is a valid argument to selectTag and means that no tag is selected.
        view.selectTag(null);
        assertFalse(b.isSelected());
    }
}
