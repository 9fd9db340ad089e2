package com.lemon.faceu.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.lemon.faceu.common.database.AudioInfo;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.overseas.share.ShareEntryFragment;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The video decorate screen as the camera opens it after a recording: the music panel, a save
 * the composer cannot write, and sending the clip on to the share page.
 */
@RunWith(RobolectricTestRunner.class)
public class DecorateVideoTest {

    File clip;
    DecorateHost host;
    DecorateVideoFragment decorate;

    @Before
    public void setUp() throws Exception {
        clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);  // no video track: the composer cannot read it
        }
        DataSource source = DataSource.toDataSource(clip.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        host = DecorateHost.show();
        decorate = host.start(3, DecorateVideoFragment.class, clipArgs());
    }

    /** What the camera hands the screen after a clip. */
    Bundle clipArgs() {
        Bundle b = new Bundle();
        b.putInt("send_type", 1);
        b.putInt("send_exit", 1);
        b.putString("video_path", clip.getAbsolutePath());
        b.putBoolean("have_face", false);
        b.putInt("phoneDirection", 0);
        b.putInt("phoneOrigDegress", 0);
        b.putString("effect_name", "");
        b.putInt("camera_ratio", 0);
        b.putBoolean("is_Gif", false);
        return b;
    }

    /** Closes the screen the setup opened and opens it again with other args. */
    void restart(int reqCode, Bundle args) {
        decorate.finish();
        DecorateHost.idle();
        decorate = host.start(reqCode, DecorateVideoFragment.class, args);
    }

    @Test
    public void aPickedSongPlaysOverTheMutableClipAndBackClosesThePanel() {
        AudioInfo song = new AudioInfo();
        song.setId(7);
        song.setName("Rain");
        song.setTypeName("pop");
        song.setPath(clip.getParent() + "/rain.mp3");
        song.setUsed(1);
        AppContext.getInstance().getAudioStorage().save(song);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        DecorateHost.tap(decorate.musicButton);
        View panel = decorate.decorateTool.panel.getView();
        assertTrue(panel.isShown());
        assertEquals(View.GONE, decorate.nextButton.getVisibility());
        // head, "downloaded" title, the song
        RecyclerView list = (RecyclerView) panel.findViewById(R.id.rv_frag_choose_audio_local_audio);
        list.getChildAt(2).findViewById(R.id.rl_my_audio_item).performClick();
        panel.findViewById(R.id.btn_frag_choose_audio_complete).performClick();
        DecorateHost.idle();

        assertEquals(song.getPath(), decorate.mixAudioPath);
        assertEquals("Rain", decorate.decorateTool.getMusicName());
        assertTrue(decorate.decorateTool.player.isPlaying());
        assertFalse(panel.isShown());
        assertEquals(View.VISIBLE, decorate.nextButton.getVisibility());

        DecorateHost.tap(decorate.musicButton);
        assertTrue(panel.isShown());
        assertTrue(decorate.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        DecorateHost.idle();
        assertFalse(panel.isShown());
        assertTrue(decorate.decorateTool.player.isPlaying());

        // the clip's own sound goes off under the song
        DecorateHost.tap(((DecorateToolFragment) decorate.effectPresenter).soundButton);
        assertTrue(decorate.silent);
    }

    @Test
    public void aSaveTheComposerCannotWriteSaysSoAndSavesNothing() throws Exception {
        DecorateHost.tap(decorate.saveButton);
        for (int i = 0; i < 50 && decorate.videoEncoder != null; i++) {
            Thread.sleep(100);  // the composer works on a thread of its own
        }
        DecorateHost.idle();

        assertTrue(DecorateHost.shows(decorate.getView(), decorate.getString(R.string.str_save_failed)));
        assertFalse(decorate.saveButton.isSucceeded());
        assertFalse(decorate.isSaving);
    }

    @Test
    public void aLongVideoIsCopiedToTheGalleryAndTheTickEndsTheRecording() throws Exception {
        Bundle longVideo = clipArgs();
        longVideo.putBoolean("is_long_video", true);  // the joined segments of a long video
        restart(3, longVideo);

        DecorateHost.tap(decorate.saveButton);
        for (int i = 0; i < 50 && !decorate.isSaving; i++) {
            Thread.sleep(100);  // copied on an io thread
            DecorateHost.idle();
        }
        File saved = new File(FileUtil.getSaveDir(true)).listFiles()[0];
        assertEquals(clip.length(), saved.length());
        assertTrue(saved.getName().endsWith(".mp4"));
        DecorateHost.idle();
        assertTrue(decorate.saveButton.isSucceeded());

        DecorateHost.tap(decorate.saveButton);
        assertEquals(8888, host.resultCode);
    }

    @Test
    public void withAutoSaveOnTheClipIsCopiedToTheGalleryAsTheScreenOpens() throws Exception {
        AppContext.getInstance().getAccount().getSettings().setInt(98, 1);
        restart(3, clipArgs());
        File[] saved = new File(FileUtil.getSaveDir(true)).listFiles();
        for (int i = 0; i < 50 && (saved == null || saved.length == 0); i++) {
            Thread.sleep(100);  // copied on a task thread
            saved = new File(FileUtil.getSaveDir(true)).listFiles();
        }
        assertEquals(clip.length(), saved[0].length());
    }

    @Test
    public void fromAChatNextSendsTheClipToTheFriendAndOpensTheChat() throws Exception {
        ContactsInfo bob = new ContactsInfo();
        bob.setUid("u2");
        bob.setNickname("Bob");
        AppContext.getInstance().getAccount().getContactStorage().addContact(bob);
        Bundle fromChat = clipArgs();
        fromChat.putInt("send_type", 0);
        fromChat.putInt("send_exit", 2);
        fromChat.putString("talkerId", "u2");
        restart(4, fromChat);
        assertEquals(View.VISIBLE, decorate.chooseBar.getVisibility());
        assertEquals("Bob", decorate.friendListText.getText().toString());

        DecorateHost.tap(decorate.nextButton);
        Intent chat = shadowOf(host.getActivity()).getNextStartedActivity();
        assertEquals(ChattingUI.class.getName(), chat.getComponent().getClassName());
        assertEquals(1001, host.resultCode);
        for (int i = 0; i < 50 && !AppContext.getInstance().getAccount().getSessionStorage().exists("u2"); i++) {
            Thread.sleep(100);  // the message is written on a task thread
        }
        assertTrue(AppContext.getInstance().getAccount().getSessionStorage().exists("u2"));
    }

    @Test
    public void nextOpensTheSharePageWithTheClip() {
        DecorateHost.tap(decorate.nextButton);

        ShareEntryFragment share = (ShareEntryFragment) decorate.getChildFragmentManager()
                .findFragmentById(R.id.fl_fragment_content_container);
        assertEquals(clip.getAbsolutePath(), share.getArguments().getString("video_path"));
        assertEquals(3000L, share.getArguments().getLong("Time"));
    }
}
