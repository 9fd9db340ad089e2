package com.lemon.faceu.editor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lemon.faceu.editor.R;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnimatedFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FullScreenFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;
import com.lemon.faceu.statistics.FaceuStatistics;

import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;


/** The sticker config editor as the camera opens it: edit, leave with back (saves), open again. */
@RunWith(RobolectricTestRunner.class)
public class StickerConfigActivityTest {

    @Before
    public void setUpStatistics() {
        try {
            FaceuStatistics.getInstance().init(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException setUpByAnEarlierTest) {
        }
        delete(new File(FilterConfig.baseDir));   // the effects of an earlier test
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static Bundle menuChoice(int id) {
        Bundle b = new Bundle();
        b.putInt("menufragment:result", id);
        return b;
    }

    static boolean back(Activity activity) {
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    static SingleFilterFragment open() {
        StickerConfigActivity activity = Robolectric.buildActivity(StickerConfigActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return (SingleFilterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
    }

    @Test
    public void singleStickerEditsAreSavedOnBackAndReloaded() throws Exception {
        SingleFilterFragment single = open();
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(0));
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(1));
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(3));
        RecyclerView list = single.getView().findViewById(R.id.rv_multi_section_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        DsvConfigFragment page = (DsvConfigFragment) single.getChildFragmentManager().getFragments().get(0);
        ((EditText) page.getView().findViewById(R.id.et_name)).setText("snow");
        page.rgScreenPos.check(R.id.rb_screen_bottom);

        back(single.getActivity());   // closes the edit page, which hands its item back
        assertTrue(single.getChildFragmentManager().getFragments().isEmpty());
        back(single.getActivity());   // saves the effect and leaves

        com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig saved = open().config;
        assertEquals(3, saved.items.size());
        assertTrue(saved.items.get(0) instanceof PointFilter);
        FullScreenFilter edited = (FullScreenFilter) saved.items.get(1);
        assertEquals("snow", edited.name);
        assertEquals(false, edited.alignScreenTop);
        assertEquals(4, ((AnimatedFilter) saved.items.get(2)).alignType);
    }

    @Test
    public void convertingASingleStickerEffectMakesItMultiSection() {
        SingleFilterFragment single = open();
        single.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(1));
        back(single.getActivity());
        StickerConfigActivity activity = (StickerConfigActivity) single.getActivity();
        activity.onFragmentResult(1, Activity.RESULT_OK, null, menuChoice(4));
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isMultiSection);
        MultiSectionFragment multi = (MultiSectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
        FilterGroup group = multi.collectConfig();
        String name = single.config.items.get(0).name;
        assertTrue(group.stickerInfos.get(name).payload instanceof FullScreenFilter);
        assertEquals(Arrays.asList(name), group.sectionInfos.get(group.defaultSection).filterNames);
    }
}
