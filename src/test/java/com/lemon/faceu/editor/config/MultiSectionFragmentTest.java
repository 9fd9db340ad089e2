/*
 * Exercises the multi-section editor inside StickerConfigActivity under Robolectric. Effects are
 * made from the menu or written as JSON config files, opened in MultiSectionFragment, and edited
 * through the detail page that each list row opens; backing out saves them. Static helpers stand
 * for the user's steps: menuChoice builds a menu result, page lays out the list and clicks a row
 * to open its child page, back sends the key and drains the main looper, and shown fetches the
 * fragment in the data container. Tests then read the fragment's effectConfig, or the FilterGroup
 * that collectConfig builds in a freshly opened activity.
 */
package com.lemon.faceu.editor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lemon.faceu.editor.R;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

/** A multi-section effect made from the editor's menu, its sticker and section edited, saved on back and reloaded. */
@RunWith(RobolectricTestRunner.class)
public class MultiSectionFragmentTest {


    static Bundle menuChoice(int id) {
        // Builds the bundle the menu hands back, with the chosen item's id under
        // menufragment:result.
        Bundle b = new Bundle();
        b.putInt("menufragment:result", id);
        return b;
    }

    static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Drains the main looper so the page's close and any save that back triggers finish before
        // the test reads state.
        ShadowLooper.idleMainLooper();
    }

    static <T> T page(MultiSectionFragment multi, RecyclerView list, int position) {
        // A detached RecyclerView has no view holders until it is measured and laid out; the 5000
        // px height lets the rows these tests click get bound, so findViewHolderForAdapterPosition
        // finds them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Assumes the opened page is the only child fragment; the unchecked cast lets callers name
        // the page type they expect.
        return (T) multi.getChildFragmentManager().getFragments().get(0);
    }

    static MultiSectionFragment shown(StickerConfigActivity activity) {
        // Idles first so the transaction that shows the editor has committed.
        ShadowLooper.idleMainLooper();
        return (MultiSectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
    }

    @Test
    public void newMultiSectionEffectIsEditedSavedAndReloaded() {
        StickerConfigActivity activity = Robolectric.buildActivity(StickerConfigActivity.class).setup().get();
        // Menu item 1 on the activity asks for a name in a dialog; confirming it opens the
        // multi-section editor for a new effect named party.
        activity.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(1));
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(nameDialog).getView()).setText("party");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MultiSectionFragment multi = shown(activity);
        assertEquals("party", activity.currentName);

        // Item 4 of the editor's own menu adds an AnimatedFilter sticker, which list position 1
        // then opens.
        multi.onFragmentResult(0, Activity.RESULT_OK, null, menuChoice(4));
        RecyclerView list = multi.getView().findViewById(R.id.rv_multi_section_list);
        AnimatedFilterEditFragment stickerPage = page(multi, list, 1);
        ((EditText) stickerPage.getView().findViewById(R.id.et_poirtX)).setText("0.25");
        back(activity);
        // The sticker's key is read after back, so the section edit can name it.
        String sticker = multi.filterItems.get(0).resourceKey;
        SectionEditFragment sectionPage = page(multi, list, 4);
        ((EditText) sectionPage.getView().findViewById(R.id.et_section_filter_list)).setText(sticker);
        back(activity);
        // The first back closes the section page; the second saves the effect and leaves.
        back(activity);

        // A new activity reopens the saved effect; its default section, and the state keyed 10,
        // are both named config.
        FilterGroup saved = shown(Robolectric.buildActivity(StickerConfigActivity.class).setup().get()).collectConfig();
        assertEquals("config", saved.defaultSection);
        assertEquals(0.25f, ((AnimatedFilter) saved.stickerInfos.get(sticker).payload).anchorX, 0f);
        assertEquals(Arrays.asList(sticker), saved.sectionInfos.get("config").filterNames);
        assertEquals("config", saved.sectionStates.get("config").get(10).sectionName);
    }

    static String sticker(String key, String type) {
        // Builds one filterlist entry whose _type picks the payload class and whose name equals
        // the key; e.g. sticker("a", "PointFilter") gives resourceKey a with a PointFilter payload
        // named a.
        return "{\"resourceKey\":\"" + key + "\",\"payload\":{\"_type\":\"" + type + "\",\"name\":\"" + key + "\"}}";
    }

    static MultiSectionFragment openEffect(String filterlist) throws Exception {
        // Each effect lives in a folder under FilterConfig.baseDir named after it, and the folder
        // has to exist before saveConfig writes into it.
        new File(FilterConfig.baseDir, "kinds").mkdirs();
        // Start section s, the given stickers, one empty section s, and one state going from s to
        // s with trigger type 4 and 500 ms.
        FilterConfig.saveConfig("kinds", "{\"initsection\":\"s\",\"filterlist\":[" + filterlist + "],"
                + "\"sections\":[{\"sectionname\":\"s\",\"filterlist\":[]}],"
                + "\"statemachine\":[{\"oldsection\":\"s\",\"triggerType\":4,\"newsection\":\"s\",\"duration\":500}]}");
        FilterConfig.registerConfig("kinds");
        // After registering, a newly built activity shows this effect in its editor.
        return shown(Robolectric.buildActivity(StickerConfigActivity.class).setup().get());
    }

    @Test
    public void eachStickerKindOpensItsOwnPageWhoseEditsAreKept() throws Exception {
        MultiSectionFragment multi = openEffect(sticker("a", "AmbienceFilter") + "," + sticker("b", "DeformConfig") + ","
                + sticker("c", "FullScreenFilter") + "," + sticker("d", "PointFilter") + "," + sticker("e", "AnimatedFilter"));
        RecyclerView list = multi.getView().findViewById(R.id.rv_multi_section_list);
        Class<?>[] pages = {AmbienceFilterEditFragment.class, DeformEditFragment.class, FullScreenFilterEditFragment.class,
                PointFilterEditFragment.class, AnimatedFilterEditFragment.class};
        // Rows 1 to 5 follow the filterlist order a to e, and each kind opens its own page class.
        for (int i = 0; i < pages.length; i++) {
            android.support.v4.app.Fragment page = page(multi, list, i + 1);
            assertEquals(pages[i], page.getClass());
            ((EditText) page.getView().findViewById(R.id.et_name)).setText("edited" + i);
            back(multi.getActivity());
        }
        // The edits are checked on the payloads the editor holds, before any save.
        assertEquals("edited0", ((com.lemon.faceu.openglfilter.gpuimage.sticker.AmbienceFilter) multi.effectConfig.stickerInfos.get("a").payload).name);
        assertEquals("edited1", ((com.lemon.faceu.openglfilter.gpuimage.multisection.DeformConfig) multi.effectConfig.stickerInfos.get("b").payload).name);
        assertEquals("edited3", ((com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter) multi.effectConfig.stickerInfos.get("d").payload).name);
    }

    @Test
    public void aStateEditedToAnotherTriggerMovesThere() throws Exception {
        MultiSectionFragment multi = openEffect("");
        RecyclerView list = multi.getView().findViewById(R.id.rv_multi_section_list);
        // With no stickers, position 6 is the row for the one state that openEffect wrote.
        StateEditFragment page = page(multi, list, 6);
        page.getView().<android.widget.RadioGroup>findViewById(R.id.rg_trigger_type).check(R.id.rb_trigger_type_open_mouth);
        ((EditText) page.getView().findViewById(R.id.et_time_out_duration)).setText("x");
        back(multi.getActivity());
        // States are keyed by trigger type: after the edit nothing is left under 4, and the state
        // under 0 keeps its 500 ms.
        assertEquals(null, multi.effectConfig.sectionStates.get("s").get(4));
        assertEquals(500, multi.effectConfig.sectionStates.get("s").get(0).durationMs);
    }

    @Test
    public void aDeformIsReloadedFromItsConfigFile() throws Exception {
        MultiSectionFragment multi = openEffect(sticker("b", "DeformConfig"));
        // The config file is written after the effect is already open, so only the reload reads
        // it.
        File deform = new File(FilterConfig.baseDir, "kinds/b");
        deform.mkdirs();
        java.nio.file.Files.write(new File(deform, "config.txt").toPath(), "{\"name\":\"fromfile\",\"maxCount\":2}".getBytes());
        RecyclerView list = multi.getView().findViewById(R.id.rv_multi_section_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        // The reload icon on the deform row replaces the payload with the contents of
        // kinds/b/config.txt.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_reload).performClick();
        com.lemon.faceu.openglfilter.gpuimage.multisection.DeformConfig reloaded =
                (com.lemon.faceu.openglfilter.gpuimage.multisection.DeformConfig) multi.effectConfig.stickerInfos.get("b").payload;
        assertEquals("fromfile", reloaded.name);
        assertEquals(2, reloaded.maxCount);
        // resourcePath is the effect's folder, not the sticker's b subfolder.
        assertEquals(new File(FilterConfig.baseDir, "kinds").getPath(), reloaded.resourcePath);
    }
}
