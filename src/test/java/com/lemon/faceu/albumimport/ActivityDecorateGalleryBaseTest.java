package com.lemon.faceu.albumimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The album's decorate screen as the gallery opens it: a picture saved to the gallery folder; a
 * video whose cut page shows its frames, read through ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the picture is decoded and drawn
public class ActivityDecorateGalleryBaseTest {

    @After
    public void tearDown() throws Exception {
        CameraPage.close();
    }

    /** Opens the screen on the file as the gallery does, in a signed-in user's app. */
    static ActivityDecorateGalleryBase open(File file) throws Exception {
        CameraPage.open();
        Intent intent = new Intent().setClassName("com.lemon.faceuoversea", "com.lemon.faceu.albumimport.ActivityDecorateGalleryBase")
                .putExtra("file_path", file.getAbsolutePath());
        ActivityDecorateGalleryBase screen = Robolectric.buildActivity(ActivityDecorateGalleryBase.class, intent).setup().get();
        CameraPage.idle();
        return screen;
    }

    @Test
    public void aPictureOpenedFromTheGalleryIsSaved() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap red = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityDecorateGalleryBase screen = open(photo);
        PhotoDecorateFragment page = (PhotoDecorateFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fl_content_container);

        CameraPage.tap(page.captureButton);
        File[] saved = new File(com.lemon.faceu.common.util.FileUtil.getSaveDir(true)).listFiles();
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(90, jpeg.getWidth());
        int pixel = jpeg.getPixel(45, 80);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 50);
        assertTrue(page.captureButton.isSucceeded());

        CameraPage.tap(page.captureButton);  // the tick closes the screen
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aVideosCutPageShowsItsFrames() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        CameraPage.ffmpeg("-f lavfi -i testsrc=size=160x120:rate=10 -t 3 -pix_fmt yuv420p " + clip);
        ActivityDecorateGalleryBase screen = open(clip);
        VideoDecorateFragment page = (VideoDecorateFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fl_content_container);

        CameraPage.tap(page.getView().findViewById(R.id.btn_edit_video));
        ImageView frame = (ImageView) page.getView().findViewById(R.id.im_video_preview_item);
        for (int i = 0; i < 300 && !(frame.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(100);  // frames are read on a thread of their own
            CameraPage.idle();
        }
        Bitmap first = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        assertTrue(first.getWidth() > 0 && first.getPixel(first.getWidth() / 2, first.getHeight() / 2) != 0);
    }
}
