package com.lemon.faceu.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;

import com.lemon.faceu.common.ffmpeg.FFmpegCommandService;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The GIF decorate screen as the camera opens it in GIF mode: saving runs FFmpeg in its command
 * service (the stand-in fails every command), and share opens the GIF share page.
 */
@RunWith(RobolectricTestRunner.class)
public class DecorateGifTest {

    @Test
    public void aGifFfmpegCannotMakeSaysSaveFailedAndShareOpensTheSharePage() throws Exception {
        DecorateHost host = DecorateHost.show();
        FFmpegCommandService service = Robolectric.setupService(FFmpegCommandService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FFmpegCommandService.class), service.onBind(null));
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Bundle b1 = new Bundle();
        b1.putInt("send_type", 1);
        b1.putString("video_path", clip.getAbsolutePath());
        b1.putString("effect_name", "cat");
        b1.putLong("effect_id", 5);
        b1.putBoolean("is_Gif", true);
        DecorateGifFragment gif = host.start(5, DecorateGifFragment.class, b1);

        gif.saveButton.performClick();
        assertFalse(gif.saveButton.isEnabled());
        for (int i = 0; i < 50 && gif.saving; i++) {
            Thread.sleep(100);  // FFmpeg runs on the service's thread
            DecorateHost.idle();
        }
        assertEquals(gif.getString(R.string.str_save_failed), gif.tipsText.getText().toString());
        assertTrue(gif.saveButton.isEnabled() && gif.shareButton.isEnabled());

        gif.shareButton.performClick();
        DecorateHost.idle();
        GifShareFragment share = (GifShareFragment) gif.getChildFragmentManager()
                .findFragmentById(R.id.fl_fragment_content_container);
        assertTrue(share.isAdded());
    }
}
