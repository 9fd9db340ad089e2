/*
 * Drives the decorate fragment end to end under Robolectric, using a real clip made by ffmpeg.
 * setUp records the clip and registers the metadata the retriever will report. It then binds the
 * ffmpeg service, opens the camera and hands the clip over, leaving the fragment in decorate.
 * Helpers act on the screen as a user would: picking a song in the music panel, tapping save and
 * waiting out the command thread, or restarting the screen with other arguments. Tests then check
 * the saved or shared file by probing it with ffmpeg. The camera and decorate fields are shared by
 * setUp, the helpers and tearDown, and tearDown closes the page after each test.
 */
package com.lemon.faceu.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.lemon.faceu.activity.ShareActivity;
import com.lemon.faceu.camera.CameraFragment;
import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceu.common.database.AudioInfo;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.overseas.share.ShareEntryFragment;
import com.lemon.faceuoversea.R;

import com.lemon.faceu.common.device.ServerDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The video decorate screen as the camera opens it after a recording: the music panel, saves
 * through ffmpeg, and sending the clip on to the share page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the overlay is a real PNG; one sandbox for the native camera library
public class DecorateVideoTest {

    /**
     * Runs after every test, passed or failed, to close the camera page that setUp opened, so no
     * test inherits its state.
     */
    @After
    public void tearDown() throws Exception {
        CameraPage.close();
    }

    /**
     * Set anew by setUp before each test; the song and broken-clip files are written into the same
     * cache folder as this clip.
     */
    File clip;
    CameraFragment camera;
    /**
     * Replaced by restart, so the helpers always act on the screen currently shown.
     */
    DecorateVideoFragment decorate;

    /**
     * A two-second clip with its own sound, as the recorder leaves it, opened on the decorate
     * screen; the stand-in's device rules tell this device to compose with ffmpeg.
     */
    @Before
    public void setUp() throws Exception {
        clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // Writes a real 2 s video with a 220 Hz tone, so ffmpeg has streams to compose and to
        // probe later.
        CameraPage.ffmpeg("-f lavfi -i testsrc=size=160x120:rate=10 -f lavfi -i sine=f=220 -t 2 -pix_fmt yuv420p " + clip);
        DataSource source = DataSource.toDataSource(clip.getAbsolutePath());
        // The retriever answers from these registered values, not from the file: the screen sees
        // 3000 ms and 720x1280, though the file is 2 s at 160x120. This is why the share page is
        // expected to get 3000 while saved files probe at the real 2 s.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        // Bound here so saves, which run ffmpeg on this command service's thread, have it ready.
        CameraPage.bindFfmpegService();
        camera = CameraPage.open();
        // Blocks until the device record info enables the ffmpeg composer, so the screen opened
        // next is set to save through ffmpeg.
        CameraPage.waitFor(() -> ServerDeviceInfo.recordInfo.useFFmpegComposer);
        // Hands the recorded clip to the camera, which opens the decorate screen; the cast holds
        // because this flow opens DecorateVideoFragment.
        decorate = (DecorateVideoFragment) CameraPage.recorded(camera, clip.getAbsolutePath());
    }

    /** What the camera hands the screen after a clip. */
    Bundle clipArgs() {
        // Mirrors the keys the camera puts in the bundle; tests copy it and override single keys,
        // e.g. video_path for a broken file, or send_type 0 with a talkerId for the chat flow.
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
        // Finishing and draining the looper first makes sure the old fragment is gone before the
        // new one starts on the same camera; reqCode is passed through unchanged.
        decorate.finish();
        CameraPage.idle();
        decorate = CameraPage.start(camera, reqCode, DecorateVideoFragment.class, args);
    }

    /** A downloaded song, picked in the music panel. */
    AudioInfo pickSong(String path) {
        AudioInfo song = new AudioInfo();
        song.setId(7);
        song.setName("Rain");
        song.setTypeName("pop");
        song.setPath(path);
        song.setUsed(1);
        // Saved to audio storage so the panel's downloaded list has this song to show.
        AppContext.getInstance().getAudioStorage().save(song);
        // Registers a 5000 ms duration for the song's path, so the media player can prepare and
        // play it without reading the file; aPickedSong relies on this, since its rain.mp3 is
        // never written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        CameraPage.tap(decorate.musicButton);
        View panel = decorate.decorateTool.panel.getView();
        assertTrue(panel.isShown());
        // Opening the panel hides Next; it comes back once the panel closes, as aPickedSong
        // checks.
        assertEquals(View.GONE, decorate.nextButton.getVisibility());
        // head, "downloaded" title, the song
        RecyclerView list = (RecyclerView) panel.findViewById(R.id.rv_frag_choose_audio_local_audio);
        // Index 2 only points at the song while exactly the head and one title sit above it, so
        // one downloaded song is assumed.
        list.getChildAt(2).findViewById(R.id.rl_my_audio_item).performClick();
        panel.findViewById(R.id.btn_frag_choose_audio_complete).performClick();
        // Drains the looper so choosing the song and closing the panel finish before the caller
        // checks state.
        CameraPage.idle();
        return song;
    }

    /** Saves through ffmpeg; what ffmpeg tells of the saved file. */
    String saveAndProbe() throws Exception {
        CameraPage.tap(decorate.saveButton);
        // Polls at most 100 times at 100 ms, about 10 s, and stops as soon as videoEncoder is
        // cleared; idling between sleeps lets the service's main-thread callbacks run.
        for (int i = 0; i < 100 && decorate.videoEncoder != null; i++) {
            Thread.sleep(100);  // ffmpeg runs on the command service's thread
            CameraPage.idle();
        }
        // isSaving must be set by now, meaning a file exists at savingPath for ffmpeg to describe.
        assertTrue(decorate.isSaving);
        // ffmpeg -i with no output only prints the input's duration and streams, and the tests
        // match on that text.
        return CameraPage.ffmpeg("-i " + decorate.savingPath);
    }

    @Test
    public void aVideoWithASongIsSavedThroughFfmpeg() throws Exception {
        File rain = new File(clip.getParent(), "rain.m4a");
        // A 5 s, 440 Hz song, longer than the 2 s clip.
        CameraPage.ffmpeg("-f lavfi -i sine=f=440 -t 5 " + rain);
        pickSong(rain.getAbsolutePath());

        String saved = saveAndProbe();
        // Duration 00:00:02 shows the output keeps the clip's length rather than the 5 s song's;
        // passing saved as the message prints the whole probe on failure.
        assertTrue(saved, saved.contains("Duration: 00:00:02") && saved.contains("Video: h264") && saved.contains("Audio:"));
    }

    @Test
    public void withTheClipsSoundOffTheSavedVideoIsSilent() throws Exception {
        // Turns the clip's own sound off; the cast gives access to soundButton.
        CameraPage.tap(((DecorateToolFragment) decorate.effectPresenter).soundButton);
        assertTrue(decorate.silent);

        String saved = saveAndProbe();
        // With the clip muted and no song picked, the saved file must have no audio stream at all.
        assertTrue(saved, saved.contains("Video:") && !saved.contains("Audio:"));
    }

    @Test
    public void aPickedSongPlaysOverTheMutableClipAndBackClosesThePanel() {
        // No file is written at this path; playback rests on the media info that pickSong
        // registered.
        AudioInfo song = pickSong(clip.getParent() + "/rain.mp3");
        View panel = decorate.decorateTool.panel.getView();

        assertEquals(song.getPath(), decorate.mixAudioPath);
        assertEquals("Rain", decorate.decorateTool.getMusicName());
        assertTrue(decorate.decorateTool.player.isPlaying());
        assertFalse(panel.isShown());
        assertEquals(View.VISIBLE, decorate.nextButton.getVisibility());

        CameraPage.tap(decorate.musicButton);
        assertTrue(panel.isShown());
        // onKeyDown returning true means the screen used back to close the panel instead of
        // leaving.
        assertTrue(decorate.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        CameraPage.idle();
        assertFalse(panel.isShown());
        // Closing the panel leaves the song playing.
        assertTrue(decorate.decorateTool.player.isPlaying());

        // the clip's own sound goes off under the song
        CameraPage.tap(((DecorateToolFragment) decorate.effectPresenter).soundButton);
        assertTrue(decorate.silent);
    }

    @Test
    public void aClipFfmpegCannotReadSaysSaveFailedAndSavesNothing() throws Exception {
        File broken = new File(clip.getParent(), "broken.mp4");
        // 64 zero bytes give ffmpeg no container to read, so composing fails.
        java.nio.file.Files.write(broken.toPath(), new byte[64]);
        Bundle args = clipArgs();
        args.putString("video_path", broken.getAbsolutePath());
        // restart is needed because setUp already opened the screen on the good clip.
        restart(3, args);
        CameraPage.tap(decorate.saveButton);
        // Same wait as in saveAndProbe but at most 50 rounds, about 5 s.
        for (int i = 0; i < 50 && decorate.videoEncoder != null; i++) {
            Thread.sleep(100);  // ffmpeg runs on the command service's thread
            CameraPage.idle();
        }

        // The failure shows as the save-failed text, and isSaving stays false, so nothing counts
        // as saved.
        assertTrue(CameraPage.shows(decorate.getView(), decorate.getString(R.string.str_save_failed)));
        assertFalse(decorate.isSaving);
    }

    @Test
    public void aLongVideoIsCopiedToTheGalleryAndTheTickEndsTheRecording() throws Exception {
        Bundle longVideo = clipArgs();
        longVideo.putBoolean("is_long_video", true);  // the joined segments of a long video
        restart(3, longVideo);

        CameraPage.tap(decorate.saveButton);
        // Waits on isSaving rather than on the encoder, since this path copies the file on an io
        // thread.
        for (int i = 0; i < 50 && !decorate.isSaving; i++) {
            Thread.sleep(100);  // copied on an io thread
            CameraPage.idle();
        }
        // Takes the first file in the gallery save folder; a length equal to the clip's shows a
        // byte copy, not a re-encode.
        File saved = new File(FileUtil.getSaveDir(true)).listFiles()[0];
        assertEquals(clip.length(), saved.length());
        assertTrue(saved.getName().endsWith(".mp4"));
        // One more idle lets the button's success state post before it is checked.
        CameraPage.idle();
        assertTrue(decorate.saveButton.isSucceeded());

        // A second tap on the ticked button ends the recording and removes the fragment.
        CameraPage.tap(decorate.saveButton);
        assertFalse(decorate.isAdded());
    }

    @Test
    public void withAutoSaveOnTheClipIsCopiedToTheGalleryAsTheScreenOpens() throws Exception {
        // Writes 1 under settings key 98 before the restart, so the screen reads it while opening.
        AppContext.getInstance().getAccount().getSettings().setInt(98, 1);
        restart(3, clipArgs());
        File[] saved = new File(FileUtil.getSaveDir(true)).listFiles();
        // listFiles returns null while the folder is missing, so both null and empty mean not
        // copied yet; polls at most 50 times at 100 ms.
        for (int i = 0; i < 50 && (saved == null || saved.length == 0); i++) {
            Thread.sleep(100);  // copied on a task thread
            saved = new File(FileUtil.getSaveDir(true)).listFiles();
        }
        // Same length as the clip means it was copied unchanged.
        assertEquals(clip.length(), saved[0].length());
    }

    @Test
    public void fromAChatNextSendsTheClipToTheFriendAndOpensTheChat() throws Exception {
        ContactsInfo bob = new ContactsInfo();
        bob.setUid("u2");
        bob.setNickname("Bob");
        // The contact must be stored so the screen can show its nickname in the choose bar for
        // talkerId u2.
        AppContext.getInstance().getAccount().getContactStorage().addContact(bob);
        Bundle fromChat = clipArgs();
        fromChat.putInt("send_type", 0);
        fromChat.putInt("send_exit", 2);
        fromChat.putString("talkerId", "u2");
        restart(4, fromChat);
        assertEquals(View.VISIBLE, decorate.chooseBar.getVisibility());
        assertEquals("Bob", decorate.friendListText.getText().toString());

        CameraPage.tap(decorate.nextButton);
        // The chat is started from the camera's activity, and the decorate fragment is removed as
        // it leaves.
        Intent chat = shadowOf(camera.getActivity()).getNextStartedActivity();
        assertEquals(ChattingUI.class.getName(), chat.getComponent().getClassName());
        assertFalse(decorate.isAdded());
        // Polls at most 50 times at 100 ms for a session with u2 to exist, which shows the message
        // was stored.
        for (int i = 0; i < 50 && !AppContext.getInstance().getAccount().getSessionStorage().exists("u2"); i++) {
            Thread.sleep(100);  // the message is written on a task thread
        }
        assertTrue(AppContext.getInstance().getAccount().getSessionStorage().exists("u2"));
    }

    @Test
    public void nextOpensTheSharePageWithTheClip() {
        CameraPage.tap(decorate.nextButton);

        // The share page is a child fragment placed in the screen's content container, not a new
        // activity.
        ShareEntryFragment share = (ShareEntryFragment) decorate.getChildFragmentManager()
                .findFragmentById(R.id.fl_fragment_content_container);
        assertEquals(clip.getAbsolutePath(), share.getArguments().getString("video_path"));
        // 3000 is the duration registered with the retriever in setUp, not the file's real 2 s.
        assertEquals(3000L, share.getArguments().getLong("Time"));
    }

    @Test
    public void aVideoWithASongSharedThroughMoreIsHandedOnComposed() throws Exception {
        File rain = new File(clip.getParent(), "rain.m4a");
        CameraPage.ffmpeg("-f lavfi -i sine=f=440 -t 5 " + rain);
        pickSong(rain.getAbsolutePath());
        CameraPage.tap(((DecorateToolFragment) decorate.effectPresenter).soundButton);  // so any sound shared is the song's
        CameraPage.tap(decorate.nextButton);

        // AppStart.started yields the ShareActivity that the Next tap launched; the test waits
        // until it is finishing before reading what it started.
        ShareActivity share = AppStart.started(ShareActivity.class).get();
        AppStart.await(share::isFinishing);
        // The started intent carries the real send intent under EXTRA_INTENT, as a chooser intent
        // does, and that intent holds the file as EXTRA_STREAM.
        Intent sent = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File shared = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String probed = CameraPage.ffmpeg("-i " + shared);
        assertTrue(probed, probed.contains("Video: h264") && probed.contains("Audio:"));
        // Bytes that differ from the recorded clip show the shared file was composed with the
        // song, not passed on as is.
        assertFalse(Arrays.equals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(shared.toPath())));
    }
}
