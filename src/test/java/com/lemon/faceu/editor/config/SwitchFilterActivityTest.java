/*
 * Drives the effect picker activity under Robolectric by writing effect folders and configs,
 * building the activity, laying out its list by hand and clicking rows and the type menu as a user
 * would. Choosing the multi-section type for an effect that has no params yet must write its
 * params file, record it as selected and give the parsed group to the camera loader. Long-pressing
 * and confirming every row must empty the list and clear the selected name. Both tests share
 * FilterConfig's folders on disk, so the second removes the ones it made.
 */
package com.lemon.faceu.editor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.lemon.faceu.editor.R;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter;
import com.lemon.faceu.uimodule.widget.MenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Choosing an effect never generated: the type menu, its camera params generated, and the effect selected for the camera. */
@RunWith(RobolectricTestRunner.class)
public class SwitchFilterActivityTest {


    /**
     * Sleeps and idles the main looper forty times, about one second in all, so background work
     * gets time to finish and the callbacks it posts to the main thread run; one idle alone would
     * miss results posted after it.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void choosingAnUngeneratedEffectGeneratesAndSelectsIt() throws Exception {
        // Only "party" gets a config below, while "plain" stays a bare folder, and the list is
        // expected to show both of them as its two rows.
        new File(FilterConfig.baseDir, "party").mkdirs();
        new File(FilterConfig.baseDir, "plain").mkdirs();
        // One section "s" draws a single AnimatedFilter sticker keyed "star" with anchorX 0.25,
        // and that number is checked again on the loaded group to show the payload came through
        // parsing.
        FilterConfig.saveConfig("party", "{\"initsection\":\"s\",\"filterlist\":[{\"resourceKey\":\"star\","
                + "\"payload\":{\"_type\":\"AnimatedFilter\",\"name\":\"star\",\"anchorX\":0.25}}],"
                + "\"sections\":[{\"sectionname\":\"s\",\"filterlist\":[\"star\"]}],\"statemachine\":[]}");
        SwitchFilterActivity activity = Robolectric.buildActivity(SwitchFilterActivity.class).setup().get();
        settle();
        RecyclerView list = activity.findViewById(R.id.rv_filter_list);
        // Robolectric runs no layout pass on its own; measuring and laying out at 1080 by 1920
        // makes the RecyclerView bind view holders, so findViewHolderForAdapterPosition does not
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();   // "party"
        // Idling lets the fragment transaction that shows the type menu commit before the
        // fragments are searched.
        ShadowLooper.idleMainLooper();

        MenuFragment menu = null;
        // The menu is found by type among the activity's fragments, and the last match wins; if
        // none was shown, menu stays null and the next line fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment) menu = (MenuFragment) f;
        }
        ListView items = menu.getView().findViewById(R.id.lv_menu_fargment);
        items.performItemClick(items.getChildAt(0), 0, 0);   // multi-section
        settle();

        // The params are written under filterDir, while the selected path still points into
        // baseDir, as the last assertion checks.
        assertTrue(new File(FilterConfig.filterDir, "party/params.txt").isFile());
        assertEquals("party", FilterConfig.loadSelectedFilter());
        // getSelected pairs the effect's folder path (first) with the group loaded from it
        // (second).
        FilterGroup selected = (FilterGroup) StickerConfigLoader.getSelected().second;
        assertEquals(0.25f, ((AnimatedFilter) selected.stickerInfos.get("star").payload).anchorX, 0f);
        assertEquals(new File(FilterConfig.baseDir, "party").getPath(), StickerConfigLoader.getSelected().first);
    }

    @Test
    public void deletingEveryEffectEndingWithTheSelectedOneEmptiesTheList() throws Exception {
        new File(FilterConfig.baseDir, "solo").mkdirs();
        FilterConfig.saveConfig("solo", "{\"initsection\":\"s\",\"filterlist\":[{\"resourceKey\":\"star\","
                + "\"payload\":{\"_type\":\"AnimatedFilter\",\"name\":\"star\",\"anchorX\":0.25}}],"
                + "\"sections\":[{\"sectionname\":\"s\",\"filterlist\":[\"star\"]}],\"statemachine\":[]}");
        SwitchFilterActivity activity = Robolectric.buildActivity(SwitchFilterActivity.class).setup().get();
        settle();
        RecyclerView list = activity.findViewById(R.id.rv_filter_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The row is found by name because effects made by the other test may be listed as well,
        // and their order is not fixed here.
        int solo = 0;
        while (!activity.filterItems.get(solo).filterName.equals("solo")) solo++;
        list.findViewHolderForAdapterPosition(solo).itemView.performClick();
        ShadowLooper.idleMainLooper();
        MenuFragment menu = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment) menu = (MenuFragment) f;
        }
        ListView items = menu.getView().findViewById(R.id.lv_menu_fargment);
        items.performItemClick(items.getChildAt(0), 0, 0);   // multi-section
        settle();
        // The effect has to be selected first so that the loop below deletes the selected effect
        // last.
        assertEquals("solo", FilterConfig.loadSelectedFilter());

        // Other effects first, then the selected one, which is the last left.
        while (list.getAdapter().getItemCount() > 0) {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            // With one row left, row 0 is taken; otherwise row 0 is taken unless it is "solo", and
            // then row 1. For example, with rows solo, party, plain it deletes party, then plain,
            // then solo.
            int pos = list.getAdapter().getItemCount() == 1 ? 0
                    : (activity.filterItems.get(0).filterName.equals("solo") ? 1 : 0);
            // A long press opens a confirmation dialog; the latest dialog is that one, and its OK
            // button performs the delete.
            list.findViewHolderForAdapterPosition(pos).itemView.performLongClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.btn_confirm_dialog_ok).performClick();
            ShadowLooper.idleMainLooper();
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The child count is read after a fresh layout, so it reflects the rows actually drawn and
        // not just the adapter's count.
        assertEquals(0, list.getChildCount());
        assertEquals("", FilterConfig.loadSelectedFilter());
        // Deleting in the list keeps the folders; these are removed so the other case sees its own.
        removeTree(new File(FilterConfig.baseDir, "solo"));
        removeTree(new File(FilterConfig.filterDir, "solo"));
    }

    /**
     * Deletes depth first because a folder can only be removed once it is empty; listFiles gives
     * null for a plain file or a missing path, which ends the recursion. Failed deletes are
     * ignored.
     */
    static void removeTree(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) removeTree(children[i]);
        f.delete();
    }
}
