/*
 * Creates three empty media files with increasing modification times, starts GalleryEntryUI with
 * extras for the query type and the app's folder, and polls until the grid adapter holds all
 * three. It checks the order, type and title. It then long-presses the oldest item, which sits at
 * position 2, deletes it through the delete and confirm buttons, and waits for the file to vanish
 * from disk.
 */
package com.lemon.faceu.gallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.gallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The gallery screen lists Faceu's saved pictures and videos, newest first; a delete removes the file. */
@RunWith(RobolectricTestRunner.class)
public class ThumbPreviewFragmentTest {

    /**
     * The files stay empty because only their names and modification times drive the listing and
     * its order.
     */
    private static File touch(String name, long time) throws Exception {
        File file = new File(PathConfig.faceuPath, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(time);
        return file;
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about five seconds, and drains the main looper on
     * each round because the list is filled from background work. It then asserts the final count,
     * so a timeout fails with the actual count.
     */
    private static void waitFor(RecyclerView list, int count) throws Exception {
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void gridListsFaceuMediaAndDeletesTheSelection() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        File oldest = touch("faceu_20260101.jpg", 1000000L);
        touch("faceu_20260102.jpg", 2000000L);
        File newest = touch("faceu_20260103.mp4", 3000000L);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryEntryUI.class);
        intent.putExtra("query_biz_type", 0);
        intent.putExtra("folder_name", "Faceu");
        GalleryEntryUI activity = Robolectric.buildActivity(GalleryEntryUI.class, intent).create().start().get();
        // Drains the work posted during create and start before the fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        ThumbPreviewFragment fragment = activity.previewFragment;

        RecyclerView grid = fragment.getView().findViewById(R.id.thumb_preview_list_view);
        waitFor(grid, 3);
        ThumbPreviewAdapter adapter = (ThumbPreviewAdapter) grid.getAdapter();
        assertEquals(newest.getAbsolutePath(), adapter.getItems().get(0).getPath());
        // Type 2 belongs to the mp4, which is the newest file and so comes first.
        assertEquals(2, adapter.getItems().get(0).getType());
        assertEquals("Faceu", ((TextView) fragment.getView().findViewById(R.id.tv_title)).getText().toString());

        // In newest-first order, position 2 holds the oldest file. The long press selects it, and
        // no view is passed.
        fragment.itemActionListener.onItemLongClick(2, null);
        fragment.getView().findViewById(R.id.iv_delete).performClick();
        fragment.getView().findViewById(R.id.tv_confirm_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter drops the row as soon as the looper runs, while the file itself may be
        // removed later.
        assertEquals(2, adapter.getItemCount());
        // Polls the disk for about five seconds because the file is deleted asynchronously.
        for (int i = 0; i < 100 && oldest.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(oldest.exists());
        // Only the selected file is removed, and the others remain on disk.
        assertTrue(newest.exists());
    }
}
