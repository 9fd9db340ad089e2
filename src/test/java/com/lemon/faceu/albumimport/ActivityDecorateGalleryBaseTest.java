/*
 * Robolectric tests of ActivityDecorateGalleryBase. One test follows the user's path, from the
 * camera's album button through the gallery grid to the screen, and checks the saved JPEG. The
 * others build the screen directly on a generated clip through open() and drive its video page.
 * Every test leaves a camera page open, and tearDown closes it. With name-ascending order the
 * picture test runs first: "aPicture" sorts before "aVideoP", which sorts before "aVideos".
 */
package com.lemon.faceu.albumimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.gallery.ui.GalleryEntryUI;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The album's decorate screen: a picture picked through the camera's album button, saved to the
 * gallery folder; a video whose cut page shows its frames, read through ffmpeg.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)  // the app asks the server's config once a process: the picture first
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
        // The intent names the screen by package and class name and carries the file's absolute
        // path; setup() then takes the activity through creation to a resumed state.
        Intent intent = new Intent().setClassName("com.lemon.faceuoversea", "com.lemon.faceu.albumimport.ActivityDecorateGalleryBase")
                .putExtra("file_path", file.getAbsolutePath());
        ActivityDecorateGalleryBase screen = Robolectric.buildActivity(ActivityDecorateGalleryBase.class, intent).setup().get();
        CameraPage.idle();
        return screen;
    }

    @Test
    public void aPicturePickedThroughTheCamerasAlbumButtonIsSaved() throws Exception {
        File photo = new File(PathConfig.faceuPath, "faceu_album.jpg");  // the pictures the gallery lists
        photo.getParentFile().mkdirs();
        // A solid red 90x160 picture. JPEG is lossy, so the checks below allow a margin instead of
        // exact red.
        Bitmap red = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // album import turned on in the server's config, which a camera page reads when it is made
        System.setProperty("appserver.config.checkconfig.albumImport", "1");
        CameraPage.open();
        // Waits until the account's settings hold 1 under key 161 before the camera page is made
        // again, since the page reads it when made.
        AppStart.await(() -> AppContext.getInstance().getAccount().getSettings().getInt(161, 0) == 1);
        View album = CameraPage.reopen().getView().findViewById(R.id.btn_open_gallery);
        assertTrue(album.isShown());
        CameraPage.tap(album);
        GalleryEntryUI gallery = AppStart.started(GalleryEntryUI.class).get();
        RecyclerView grid = gallery.findViewById(R.id.thumb_preview_list_view);
        AppStart.await(() -> grid.getChildCount() > 0);
        // Picks the first thumbnail listed, then sends it.
        grid.getChildAt(0).performClick();
        gallery.findViewById(R.id.tv_select_all).performClick();  // send
        ActivityDecorateGalleryBase screen = AppStart.started(ActivityDecorateGalleryBase.class).get();
        CameraPage.idle();
        PhotoDecorateFragment page = (PhotoDecorateFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fl_content_container);

        CameraPage.tap(page.captureButton);
        // Exactly one file must be in the save folder, so the test needs it to hold only this
        // save.
        File[] saved = new File(com.lemon.faceu.common.util.FileUtil.getSaveDir(true)).listFiles();
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(90, jpeg.getWidth());
        // (45, 80) is the centre of the 90x160 picture. A red channel over 200 and a green under
        // 50 still pass after JPEG loss, and the pixel's hex becomes the failure message.
        int pixel = jpeg.getPixel(45, 80);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 50);
        assertTrue(page.captureButton.isSucceeded());

        CameraPage.tap(page.captureButton);  // the tick closes the screen
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aVideosCutPageShowsItsFrames() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // A generated test pattern, 160x120 at 10 frames a second for 3 seconds, which is 30
        // frames.
        CameraPage.ffmpeg("-f lavfi -i testsrc=size=160x120:rate=10 -t 3 -pix_fmt yuv420p " + clip);
        ActivityDecorateGalleryBase screen = open(clip);
        VideoDecorateFragment page = (VideoDecorateFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fl_content_container);

        CameraPage.tap(page.getView().findViewById(R.id.btn_edit_video));
        ImageView frame = (ImageView) page.getView().findViewById(R.id.im_video_preview_item);
        // Polls up to 300 times at 100 ms, about 30 seconds in all, until the preview holds a
        // bitmap; if none ever comes, the cast below fails.
        for (int i = 0; i < 300 && !(frame.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(100);  // frames are read on a thread of their own
            CameraPage.idle();
        }
        Bitmap first = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        // A non-zero centre pixel shows that a real frame was decoded and placed, not an empty
        // bitmap.
        assertTrue(first.getWidth() > 0 && first.getPixel(first.getWidth() / 2, first.getHeight() / 2) != 0);
    }

    @Test
    public void aVideoPagesSavingTipsStayShown() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        CameraPage.ffmpeg("-f lavfi -i testsrc=size=160x120:rate=10 -t 3 -pix_fmt yuv420p " + clip);
        VideoDecorateFragment page = (VideoDecorateFragment) open(clip).getSupportFragmentManager().findFragmentById(R.id.fl_content_container);

        // The tips are shown with -1 as the time argument and must still be on screen after
        // CameraPage.idle().
        page.showTips(page.getString(R.string.str_saving), -1);
        CameraPage.idle();
        assertTrue(page.popupTipsContainer.isShown());  // until hideTips
    }

    @Test
    public void aVideosCropChosenWhileDraggingIsTheClipSaved() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.mp4");
        // A 12-second clip, long enough for the seek bar to choose part of it.
        CameraPage.ffmpeg("-f lavfi -i testsrc=size=160x120:rate=10 -t 12 -pix_fmt yuv420p " + clip);
        VideoDecorateFragment page = (VideoDecorateFragment) open(clip).getSupportFragmentManager().findFragmentById(R.id.fl_content_container);

        page.onSeekChanged(2f, 3f, false);  // the seek bar of a long video, mid-drag: 2 s to 5 s
        page.onConfirm();
        CameraPage.tap(page.captureButton);
        // The 2 s start and 3 s length appear in microseconds in the first VideoGenerator log line
        // (2 × 1,000,000 = 2000000 and 3 × 1,000,000 = 3000000). This shows the crop from the
        // unfinished drag was the one used.
        assertTrue(ShadowLog.getLogsForTag("VideoGenerator").get(0).msg.contains("from 2000000 us for 3000000 us"));
    }
}
