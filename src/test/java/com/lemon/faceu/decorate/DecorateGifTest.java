/*
 * Robolectric tests of the GIF decorate screen, run with native graphics so drawn watermark pixels
 * reach the GIF, and with ffmpeg doing real encoding through the camera page's bound command
 * service. The first test makes a two-second test-pattern clip, saves it as a GIF, shares it, then
 * picks the first watermark choice in settings and saves again, comparing the mean brightness of
 * the bottom-right corner across the two GIFs. The second feeds an unreadable file so the speed
 * change fails, and checks the share page falls back to the original clip. Helpers poll with
 * sleeps and looper idling because ffmpeg runs on another thread.
 */
package com.lemon.faceu.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.widget.GridView;

import com.lemon.faceu.activity.WaterMarkActivity;
import com.lemon.faceu.camera.CameraFragment;
import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceu.settings.SettingActivity;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The GIF decorate screen as the camera opens it on a clip in motion emoji mode: saving runs ffmpeg in its
 * command service and writes a GIF with the app's watermark in its corner (none once the settings choose
 * "empty"), and share hands it to the system share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the watermark is drawn into the GIF's overlay
public class DecorateGifTest {

    @Test
    public void aClipIsSavedAsAWatermarkedGifAndSharedAsOne() throws Exception {
        CameraPage.bindFfmpegService();
        CameraFragment camera = CameraPage.open();
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // ffmpeg's lavfi test source: 160x120 at 10 fps for 2 s.
        CameraPage.ffmpeg("-f lavfi -i testsrc=size=160x120:rate=10 -t 2 -pix_fmt yuv420p " + clip);
        // The same bundle is reused for the second save after the watermark changes.
        Bundle args = new Bundle();
        args.putInt("send_type", 1);
        args.putString("video_path", clip.getAbsolutePath());
        args.putString("effect_name", "cat");
        args.putLong("effect_id", 5);
        args.putBoolean("is_Gif", true);
        DecorateGifFragment gif = save(camera, args);
        // Probing the saved file must report a GIF video stream; on failure the tip text is the
        // assertion message.
        assertTrue(gif.tipsText.getText().toString(), CameraPage.ffmpeg("-i " + gif.gifSavePath).contains("Video: gif"));
        assertTrue(gif.saveButton.isEnabled() && gif.shareButton.isEnabled());
        // Corner brightness with the default watermark, kept for the comparison below.
        int marked = corner(gif.gifSavePath);

        gif.shareButton.performClick();  // the share page hands the GIF to the system share at once
        CameraPage.idle();
        // The system share arrives as a chooser whose EXTRA_INTENT carries the real send intent.
        Intent chooser = shadowOf(camera.getActivity()).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", sent.getType());

        gif.backButton.performClick();  // the settings choose "empty": the next GIF's corner shows the clip alone
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CameraPage.idle();
        PreferenceFragment list = (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fl_content_container)
                .getChildFragmentManager().findFragmentById(R.id.fl_settings_fragment_preference);
        Preference choice = list.findPreference(settings.getString(R.string.key_settings_watermark));
        // Calling the listener directly starts WaterMarkActivity, whose intent is replayed into a
        // built activity.
        choice.getOnPreferenceClickListener().onPreferenceClick(choice);
        WaterMarkActivity marks = Robolectric.buildActivity(WaterMarkActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        GridView grid = marks.findViewById(R.id.gv_water_mark);
        grid.getChildAt(0).findViewById(R.id.res_img).performClick();
        int plain = corner(save(camera, args).gifSavePath);
        // The watermark must brighten the corner by more than 20 on the 0–255 scale compared with
        // the plain GIF.
        assertTrue(marked + " " + plain, marked > plain + 20);
    }

    @Test
    public void aNormalSpeedCopyFfmpegCannotMakeLeavesQuickSpeedAndSharesTheClip() throws Exception {
        CameraPage.bindFfmpegService();
        CameraFragment camera = CameraPage.open();
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp4");
        // 64 zero bytes are no valid video, so ffmpeg fails on them.
        java.nio.file.Files.write(broken.toPath(), new byte[64]);
        Bundle args = new Bundle();
        args.putInt("send_type", 1);
        args.putString("video_path", broken.getAbsolutePath());
        args.putString("effect_name", "cat");
        args.putLong("effect_id", 5);
        args.putBoolean("is_Gif", true);
        DecorateGifFragment gif = CameraPage.start(camera, 5, DecorateGifFragment.class, args);
        gif.normalSpeedButton.performClick();
        // Polls up to 100 times at 100 ms (about 10 s); the share button is enabled even when the
        // speed change fails.
        for (int i = 0; i < 100 && !gif.shareButton.isEnabled(); i++) {
            Thread.sleep(100);  // ffmpeg runs on the command service's thread
            CameraPage.idle();
        }
        assertTrue(gif.shareButton.isEnabled());

        gif.shareButton.performClick();  // the speed switch failed: the share page gets the clip itself
        CameraPage.idle();
        GifShareFragment share = null;
        // The share page is found among the child fragments; it must hold the original clip's
        // path.
        for (android.support.v4.app.Fragment f : gif.getChildFragmentManager().getFragments()) {
            if (f instanceof GifShareFragment) share = (GifShareFragment) f;
        }
        assertEquals(broken.getAbsolutePath(), share.videoPath);
    }

    /** The decorate screen opened on the clip, and its GIF saved. */
    static DecorateGifFragment save(CameraFragment camera, Bundle args) throws Exception {
        DecorateGifFragment gif = CameraPage.start(camera, 5, DecorateGifFragment.class, args);
        gif.saveButton.performClick();
        // Stops when saving ends or after about 10 s, leaving the caller's assertions to report a
        // save that never finished.
        for (int i = 0; i < 100 && gif.saving; i++) {
            Thread.sleep(100);  // ffmpeg runs on the command service's thread
            CameraPage.idle();
        }
        return gif;
    }

    /** The mean brightness of the GIF's first frame in its bottom-right 40x10 corner, where the watermark sits. */
    static int corner(String gifPath) throws Exception {
        File rgb = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.rgb");
        // Crops 40x10 from the bottom-right and writes it as raw gray: one byte per pixel, 400
        // bytes.
        CameraPage.ffmpeg("-i " + gifPath + " -frames:v 1 -vf crop=40:10:iw-40:ih-10 -f rawvideo -pix_fmt gray " + rgb);
        int sum = 0;
        for (byte b : java.nio.file.Files.readAllBytes(rgb.toPath())) {
            // Masking reads each byte as unsigned 0–255.
            sum += b & 0xff;
        }
        // 400 is the pixel count of the 40x10 crop; an all-white corner gives 255.
        return sum / 400;
    }
}
