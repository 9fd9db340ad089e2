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
import com.lemon.faceu.statistics.FaceuStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** A multi-section effect made from the editor's menu, its sticker and section edited, saved on back and reloaded. */
@RunWith(RobolectricTestRunner.class)
public class MultiSectionFragmentTest {

    @Before
    public void setUpStatistics() {
        FaceuStatistics.getInstance().init(RuntimeEnvironment.getApplication());
    }

    static Bundle menuChoice(int id) {
        Bundle b = new Bundle();
        b.putInt("menufragment:result", id);
        return b;
    }

    static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    static <T> T page(MultiSectionFragment multi, RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
        return (T) multi.getChildFragmentManager().getFragments().get(0);
    }

    static MultiSectionFragment shown(StickerConfigActivity activity) {
        ShadowLooper.idleMainLooper();
        return (MultiSectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
    }

    @Test
    public void newMultiSectionEffectIsEditedSavedAndReloaded() {
        StickerConfigActivity activity = Robolectric.buildActivity(StickerConfigActivity.class).setup().get();
        activity.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(1));
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(nameDialog).getView()).setText("party");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MultiSectionFragment multi = shown(activity);
        assertEquals("party", activity.currentName);

        multi.onFragmentResult(0, Activity.RESULT_OK, null, menuChoice(4));
        RecyclerView list = multi.getView().findViewById(R.id.rv_multi_section_list);
        AnimatedFilterEditFragment stickerPage = page(multi, list, 1);
        ((EditText) stickerPage.getView().findViewById(R.id.et_poirtX)).setText("0.25");
        back(activity);
        String sticker = multi.filterItems.get(0).resourceKey;
        SectionEditFragment sectionPage = page(multi, list, 4);
        ((EditText) sectionPage.getView().findViewById(R.id.et_section_filter_list)).setText(sticker);
        back(activity);
        back(activity);

        FilterGroup saved = shown(Robolectric.buildActivity(StickerConfigActivity.class).setup().get()).collectConfig();
        assertEquals("config", saved.defaultSection);
        assertEquals(0.25f, ((AnimatedFilter) saved.stickerInfos.get(sticker).payload).anchorX, 0f);
        assertEquals(Arrays.asList(sticker), saved.sectionInfos.get("config").filterNames);
        assertEquals("config", saved.sectionStates.get("config").get(10).sectionName);
    }
}
