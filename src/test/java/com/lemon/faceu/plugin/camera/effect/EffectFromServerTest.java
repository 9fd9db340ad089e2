/*
 * Builds an effect package on disk, starts the app against it, and follows one effect from listing
 * to download to use. The data folder and a zip holding params and a lookup image are written
 * before sign-up, then the app is paused and resumed so the camera fetches effects. The test finds
 * the effect page in the panel, taps the first effect to download it, waits until storage and the
 * cell both show it done, taps again and waits for the camera fragment to report the package's
 * label.
 */
package com.lemon.faceu.plugin.camera.effect;

import android.app.Activity;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lemon.faceu.camera.CameraPageTest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** An effect package put in the stand-in's data folder: listed in the camera's effect panel, downloaded and applied. */
@RunWith(RobolectricTestRunner.class)
public class EffectFromServerTest {

    @Test
    public void anEffectPutOnTheServerIsListedDownloadedAndApplied() throws Exception {
        // The system property must be set before sign-up below, because the app is started against
        // whatever folder it names at that point.
        File data = Files.createTempDirectory("appserver").toFile();
        System.setProperty("appserver.data", data.getPath());
        new File(data, "effect/71-warm").mkdirs();
        // The file name's leading number, 7101, is the effect id looked up in storage later.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "effect/71-warm/7101-glow.zip")))) {
            zip.putNextEntry(new ZipEntry("glow/params.txt"));
            // The label "glow" written here is the value the last await expects as the camera
            // fragment's effect name.
            zip.write("{\"type\":1,\"lookup\":\"lookup.png\",\"label\":\"glow\"}".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("glow/lookup.png"));
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", zip);
        }

        Camera.CameraInfo front = new Camera.CameraInfo();  // the phone's camera
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // One front camera at id 0 is enough for the camera page to open.
        ShadowCamera.addCameraInfo(0, front);
        ActivityController<? extends Activity> app = AppStart.signUp("eve@example.com", "secret1");
        app.pause().stop().restart().start().resume();  // left and opened again: the camera asks for new effects
        MainActivity main = (MainActivity) app.get();
        CameraPageTest.tap(main.findViewById(R.id.btn_switch_face));
        ViewPager pages = main.findViewById(R.id.vp_choose_effect);
        // A one-element array lets the lambda below store the page it finds, since a lambda cannot
        // assign a local variable.
        RecyclerView[] glow = new RecyclerView[1];
        AppStart.await(() -> {  // the page of the group: more cells than the recent page's one
            // Every child page is checked, and the last one holding more than two cells wins;
            // pages with two cells or fewer are skipped.
            for (int i = 0; i < pages.getChildCount(); i++) {
                RecyclerView page = pages.getChildAt(i).findViewById(R.id.rv_effect_content);
                glow[0] = page.getChildCount() > 2 ? page : glow[0];
            }
            return glow[0] != null;
        });
        glow[0].getChildAt(2).performClick();  // the group's first effect, past its two header cells
        // A downloaded value of 3 in storage is not enough on its own; the loading and download
        // icons on the same cell must also be gone before the second tap.
        AppStart.await(() -> AppContext.getInstance().getEffectStorage().getEffectInfo(7101).getDownloaded() == 3
                && glow[0].getChildAt(2).findViewById(R.id.pb_face_item_loading).getVisibility() == View.GONE
                && glow[0].getChildAt(2).findViewById(R.id.iv_face_item_download).getVisibility() == View.GONE);  // the panel shows it too
        glow[0].getChildAt(2).performClick();  // downloaded: applied
        // The loop keeps the last CuteCameraFragment among the activity's fragments; any other
        // fragment leaves the current choice unchanged.
        CuteCameraFragment camera = null;
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            camera = page instanceof CuteCameraFragment ? (CuteCameraFragment) page : camera;
        }
        // The lambda needs an effectively final variable, so the loop's result is copied into one.
        CuteCameraFragment shown = camera;
        AppStart.await(() -> "glow".equals(shown.effectName));  // the label of the package's params
    }
}
