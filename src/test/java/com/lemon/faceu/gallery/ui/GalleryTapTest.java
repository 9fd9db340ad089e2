/*
 * Walks the real navigation path: signs up through AppStart, opens the right tab and its settings
 * button, then finds the gallery preference by key in the settings list and clicks it. In the
 * gallery grid it waits for the single saved picture and lays the list out by hand so a view
 * holder exists. It then taps that view holder and waits until the grid's child fragment is the
 * big picture preview.
 */
package com.lemon.faceu.gallery.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.settings.SettingActivity;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The gallery of the settings: a tap on a saved picture opens it big. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTapTest {

    @Test
    public void aThumbnailTapOpensTheBigPicture() throws Exception {
        // The file is created before sign-up, so the gallery finds it on its first query.
        File saved = new File(PathConfig.faceuPath, "faceu_20260101.jpg");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        Activity main = AppStart.signUp("gal@example.com", "secret8").get();
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        main.findViewById(R.id.btn_title_contacts_setting).performClick();
        SettingActivity settings = AppStart.started(SettingActivity.class).get();
        ListView list = settings.findViewById(android.R.id.list);
        // The preference is matched by its key rather than by its position, so the click does not
        // depend on the order of the settings list.
        for (int i = 0; i < list.getCount(); i++) {
            if (settings.getString(R.string.key_settings_gallery).equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // No row view is passed, so the click handling is expected to need only the
                // position.
                list.performItemClick(null, i, i);
            }
        }
        ThumbPreviewFragment grid = AppStart.started(GalleryEntryUI.class).get().previewFragment;
        RecyclerView thumbs = grid.getView().findViewById(R.id.thumb_preview_list_view);
        AppStart.await(() -> thumbs.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // these two calls the lookup at position 0 would return null.
        thumbs.measure(0, 0);
        thumbs.layout(0, 0, 1080, 1920);
        thumbs.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppStart.await(() -> grid.childFragment instanceof BigPicPreviewFragment);
    }
}
