package com.lemon.faceu.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemon.faceu.common.ffmpeg.FFmpegCommandService;
import com.lemon.faceu.common.util.ActionThrottle;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceuoversea.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The launcher's camera page as a new user finds it after sign-up, its camera open (a front and a back one); and taps. */
public class CameraPage {

    /**
     * Counts sign-ups so that every open uses a new address, since accounts outlive a single test.
     */
    static int accounts;

    /** Signs a new user up (the stand-in keeps its accounts for the JVM's tests) and returns the camera page. */
    public static CameraFragment open() throws Exception {
        CameraManager.getInstance().release();  // an earlier test's camera
        // Facing 0 is the back camera and 1 the front one, each under the camera id equal to its
        // facing.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        MainActivity main = (MainActivity) AppStart.signUp("cam" + ++accounts + "@example.com", "secret7").get();
        // the app keeps state in static fields: an earlier test's saves and last tap time (on a
        // clock that starts again each test)
        ActionThrottle.isWithinInterval(0);
        File[] saved = new File(FileUtil.getSaveDir(true)).listFiles();
        // listFiles gives null when the folder does not exist yet.
        for (int i = 0; saved != null && i < saved.length; i++) {
            saved[i].delete();
        }
        return page(main);
    }

    /** The app opened again from its launcher, the user still signed in: its camera page, made anew. */
    public static CameraFragment reopen() throws Exception {
        // Settles and releases the current camera before the launcher opens the app again.
        close();
        return page((MainActivity) AppStart.launch().get());
    }

    static CameraFragment page(MainActivity main) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);  // a page shown again opens the camera after 300 ms
        // The camera opens on its own thread; this waits until it reports open.
        waitFor(CameraManager.getInstance()::isCameraOpened);
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof CameraFragment) {
                return (CameraFragment) page;
            }
        }
        throw new AssertionError("no camera page");
    }

    /**
     * Ends a test with the camera settled and released: an open still running on the camera's
     * thread after the test would meet cameras that Robolectric has cleared, and end the thread.
     */
    public static void close() throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);  // a reopen the page has put off
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits at most 100 × 20 ms = 2 s for each thread named "init-camera" that is still
            // running.
            for (int i = 0; i < 100 && thread.getName().equals("init-camera") && thread.getState() == Thread.State.RUNNABLE; i++) {
                Thread.sleep(20);
            }
        }
        CameraManager.getInstance().release();
    }

    /**
     * Robolectric starts no bound service: binds to the FFmpeg command service get one made here,
     * and an unbind, as on a device, tells the connection nothing.
     */
    public static void bindFfmpegService() {
        FFmpegCommandService service = Robolectric.setupService(FFmpegCommandService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FFmpegCommandService.class), service.onBind(null));
    }

    /** Runs the ffmpeg program (tests make their clips with it); its output. */
    public static String ffmpeg(String args) throws Exception {
        // The command is split on single spaces, so no argument, a path included, may contain one.
        // Error output is merged into the output, which is read to the end before waitFor, so the
        // process cannot stall on a full pipe.
        Process p = new ProcessBuilder(("ffmpeg -y -hide_banner " + args).split(" ")).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** Waits for the camera thread, which answers on the main one. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Waits at most 300 × 50 ms = 15 s and does not fail on timeout: the caller's next check
        // does.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** A tap on the shutter: the screen the camera opens on the photo. */
    public static Fragment shoot(CameraFragment camera) {
        tap(camera.getView().findViewById(R.id.btn_shutter));
        // Null if the shutter opened nothing in that container.
        return camera.getChildFragmentManager().findFragmentById(R.id.fl_fragment_content_container);
    }

    /** What the camera does once its recorder has written a clip (recording needs GL and MediaCodec). */
    public static Fragment recorded(CameraFragment camera, String clip) {
        camera.onVideoRecorded(clip, 0, 0, "", 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return camera.getChildFragmentManager().findFragmentById(R.id.fl_fragment_content_container);
    }

    /** Opens a screen from the camera page as the camera does once a shot is taken. */
    public static <T extends FullScreenFragment> T start(CameraFragment camera, int reqCode, Class<T> clazz, Bundle args) {
        camera.startFragmentForResult(reqCode, clazz, args);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return clazz.cast(camera.getChildFragmentManager().findFragmentById(R.id.fl_fragment_content_container));
    }

    /** A finger down and up on the view's middle, then a second for its press animation to end. */
    public static void tap(View view) {
        // Both events share the down time t; the up comes 50 ms after it.
        long t = android.os.SystemClock.uptimeMillis();
        // The middle in the view's own coordinates; a view not yet laid out has zero size and is
        // tapped at (0, 0).
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper 1 s ahead, so posted clicks and the press animation finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Whether a view under root shows the text. */
    public static boolean shows(View root, String text) {
        // Only a shown view counts, and the whole text must match exactly.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        // Runs only what is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
