/*
 * Registers a front camera with the shadow camera, signs up, and builds the intro recorder with
 * origin 1. It hands the intro fragment a captured bitmap, waits for the decorate screen's next
 * button and taps it. It then reads the account on the in-process app server until its intro
 * picture is set. The stored picture file must be non-empty, and the recorder must be finishing.
 */
package com.lemon.faceu.stranger.recordintro;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.lemon.faceu.camera.CameraPageTest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import appserver.Account;
import appserver.AppServer;

/** An intro taken on the strangers' intro camera and decorated is uploaded and kept as the account's. */
@RunWith(RobolectricTestRunner.class)
public class IntroUploadTest {

    @Test
    public void aRecordedIntroIsUploaded() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registered as camera 0 before the activity is built, so the recorder finds a
        // front-facing camera.
        ShadowCamera.addCameraInfo(0, front);
        AppStart.signUp("ida@example.com", "secret1");
        // as the strangers' page opens it for a like without an intro
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordIntroduceActivity.class).putExtra("record_intro_from", 1);
        RecordIntroduceActivity screen = Robolectric.buildActivity(RecordIntroduceActivity.class, intent).setup().get();
        screen.introFragment.onPhotoCaptured(  // as the camera hands on a picture taken
                Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888), 0, 90, "", 1f);
        // The decorate screen comes after the capture, so its next button is null until it is
        // attached.
        AppStart.await(() -> screen.findViewById(R.id.btn_frag_decorate_next) != null);
        CameraPageTest.tap(screen.findViewById(R.id.btn_frag_decorate_next));
        // The server-side account is looked up by the uid the app saved at sign-up.
        Account me = AppServer.start().accounts.get(AppContext.getInstance().getAccount().getUid());
        AppStart.await(() -> !me.introPic.isEmpty());
        // The stored path is the part of the picture URL after "/files/": indexOf gives the
        // slash's start, and 7 skips the seven characters of that marker. The path is then
        // resolved against the server's data directory.
        String kept = me.introPic.substring(me.introPic.indexOf("/files/") + 7);
        assertTrue(new File(AppServer.start().dataDir(), kept).length() > 0);
        assertTrue(screen.isFinishing());
    }
}
