package com.lemon.faceu.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.lemon.faceu.camera.CameraFragment;
import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The GIF decorate screen as the camera opens it on a clip in motion emoji mode: saving runs ffmpeg in its
 * command service and writes a GIF, and share hands it to the system share.
 */
@RunWith(RobolectricTestRunner.class)
public class DecorateGifTest {

    @Test
    public void aClipIsSavedAsAGifAndSharedAsOne() throws Exception {
        CameraPage.bindFfmpegService();
        CameraFragment camera = CameraPage.open();
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        CameraPage.ffmpeg("-f lavfi -i testsrc=size=160x120:rate=10 -t 2 -pix_fmt yuv420p " + clip);
        Bundle b1 = new Bundle();
        b1.putInt("send_type", 1);
        b1.putString("video_path", clip.getAbsolutePath());
        b1.putString("effect_name", "cat");
        b1.putLong("effect_id", 5);
        b1.putBoolean("is_Gif", true);
        DecorateGifFragment gif = CameraPage.start(camera, 5, DecorateGifFragment.class, b1);

        gif.saveButton.performClick();
        for (int i = 0; i < 100 && gif.saving; i++) {
            Thread.sleep(100);  // ffmpeg runs on the command service's thread
            CameraPage.idle();
        }
        assertTrue(gif.tipsText.getText().toString(), CameraPage.ffmpeg("-i " + gif.gifSavePath).contains("Video: gif"));
        assertTrue(gif.saveButton.isEnabled() && gif.shareButton.isEnabled());

        gif.shareButton.performClick();  // the share page hands the GIF to the system share at once
        CameraPage.idle();
        Intent chooser = shadowOf(camera.getActivity()).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", sent.getType());
    }
}
