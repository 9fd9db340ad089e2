/*
 * Binds MusicListAdapter rows by hand against a plain activity and appends every selection the
 * listener reports to a shared list. Rows run head, downloaded title, downloads, local title, then
 * local songs, so a song's position counts the title rows before it. A download stored with used 0
 * shows a dot until choosing it marks it used in AudioStorage.
 */
package com.lemon.faceu.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.lemon.faceu.common.database.AudioInfo;
import com.lemon.faceu.common.lifecycle.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The music list of the decorate screen: choosing a song, and the dot on a new download. */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

    Activity activity;
    /**
     * Each selection is appended as id|path|name, so a test can compare the whole selection
     * history as strings.
     */
    final List<String> chosen = new ArrayList<>();
    MusicListAdapter adapter;

    /**
     * JUnit makes a new test object per test, so the activity, adapter and chosen list are fresh
     * each time.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new MusicListAdapter(activity, new MusicListAdapter.MusicSelectListener() {
            @Override
            public void onSongSelected(int id, String path, String name, String typeName) {
                chosen.add(id + "|" + path + "|" + name);
            }

            @Override
            public void onItemLongPress(int songId) {
            }
        });
    }

    /**
     * Builds an unused song in type pop whose path comes from its id, for example id 7 gives
     * /sdcard/music/7.mp3.
     */
    AudioInfo song(int id, String name) {
        AudioInfo info = new AudioInfo();
        info.setId(id);
        info.setName(name);
        info.setTypeName("pop");
        info.setPath("/sdcard/music/" + id + ".mp3");
        info.setUsed(0);
        return info;
    }

    /**
     * Creates a holder for the position's view type inside a throwaway parent and binds it. Each
     * call makes a new holder, so the returned row reflects the adapter's current data.
     */
    View bound(int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity),
                adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void choosingANewDownloadMarksItUsedAndHandsItOn() {
        AudioInfo download = song(7, "Rain");
        // The download is saved to AudioStorage first, so there is a stored record whose used
        // count can be read back after the click.
        AppContext.getInstance().getAudioStorage().save(download);
        adapter.setSongLists(new ArrayList<>(Arrays.asList(download)), new ArrayList<>(Arrays.asList(song(8, "Sun"))));
        // head, "downloaded" title, the download, "local" title, the local song
        assertEquals(5, adapter.getItemCount());

        // Position 2 is the download, after the head and the downloaded title.
        View row = bound(2);
        assertEquals(View.VISIBLE, row.findViewById(com.lemon.faceuoversea.R.id.iv_my_audio_item_point).getVisibility());
        row.findViewById(com.lemon.faceuoversea.R.id.rl_my_audio_item).performClick();

        assertEquals(Arrays.asList("7|/sdcard/music/7.mp3|Rain"), chosen);
        assertEquals(1, AppContext.getInstance().getAudioStorage().getAudio(7).getUsed());
        // once used, the download shows no dot
        assertEquals(View.GONE, bound(2).findViewById(com.lemon.faceuoversea.R.id.iv_my_audio_item_point).getVisibility());
    }

    @Test
    public void theHeadChoosesNoMusicAndLocalSongsHaveNoDot() {
        adapter.setSongLists(new ArrayList<AudioInfo>(), new ArrayList<>(Arrays.asList(song(8, "Sun"))));
        // A count of 3 means the downloaded title is left out when there are no downloads: head,
        // local title, the local song.
        assertEquals(3, adapter.getItemCount());
        assertEquals(View.GONE, bound(2).findViewById(com.lemon.faceuoversea.R.id.iv_my_audio_item_point).getVisibility());
        // Clicking the head reports id 0 with an empty path and name, which is recorded as 0||.
        bound(0).findViewById(com.lemon.faceuoversea.R.id.rl_my_audio_item_head).performClick();
        assertEquals(Arrays.asList("0||"), chosen);
    }
}
