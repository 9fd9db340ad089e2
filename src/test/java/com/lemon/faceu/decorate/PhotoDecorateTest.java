/*
 * Robolectric tests of PhotoDecorateFragment, reached the way a user reaches it. setUp opens a
 * camera page, start() shoots a photo so the camera opens the decorate screen on it, and tearDown
 * closes the camera page after each test. The tests press the fragment's own buttons and the tools
 * in its effectPresenter. They then check the files in the save folder, the started share intent,
 * stored settings and view states.
 */
package com.lemon.faceu.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.lemon.faceu.camera.CameraFragment;
import com.lemon.faceu.camera.CameraPage;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.uimodule.widget.ConfirmFragment;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The photo decorate screen as the camera opens it on a tap of the shutter (GL draws no picture
 * under Robolectric, so the screen shows an empty one): saving to the gallery, handing the picture
 * on to share, and the text and paint tools with the question asked before dropping what they drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // pixels are drawn and text measured; one sandbox for the native camera library
public class PhotoDecorateTest {

    @After
    public void tearDown() throws Exception {
        CameraPage.close();
    }

    /**
     * Opened fresh for each test in setUp; start() shoots with it.
     */
    CameraFragment camera;
    PhotoDecorateFragment decorate;

    @Before
    public void setUp() throws Exception {
        camera = CameraPage.open();
    }

    /** Takes a photo: the camera opens the screen with it. */
    PhotoDecorateFragment start() throws Exception {
        return (PhotoDecorateFragment) CameraPage.shoot(camera);
    }

    @Test
    public void saveWritesThePictureWithItsPaintAsJpegToTheGallery() throws Exception {
        decorate = start();
        DecoratePresenter tools = decorate.effectPresenter;
        tools.paintButton.performClick();
        long t = android.os.SystemClock.uptimeMillis();
        // x runs 0, 20, …, 300, giving 16 events: DOWN at 0, UP at 300 and 14 MOVEs in between.
        // They run along the diagonal from (0, 100) to (300, 400), each x milliseconds after t.
        for (int x = 0; x <= 300; x += 20) {
            tools.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t + x, x == 0 ? MotionEvent.ACTION_DOWN
                    : x == 300 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 100 + x, 0));
        }
        // The second click leaves paint mode before saving.
        tools.paintButton.performClick();
        CameraPage.tap(decorate.saveButton);

        File saved = new File(decorate.savedPath);
        // The picture must sit directly in the save folder, not in a subfolder of it.
        assertEquals(new File(FileUtil.getSaveDir(true)).getAbsolutePath(), saved.getParent());
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
        byte[] bytes = java.nio.file.Files.readAllBytes(saved.toPath());
        Bitmap jpeg = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int painted = 0;  // the picture itself is empty
        for (int y = 0; y < jpeg.getHeight(); y++) {
            for (int x = 0; x < jpeg.getWidth(); x++) {
                // Drops alpha and compares the packed RGB as a number, so a pixel counts once it
                // exceeds 0x202020: pure black 0x000000 does not count, red 0xff0000 does.
                painted += (jpeg.getPixel(x, y) & 0xffffff) > 0x202020 ? 1 : 0;
            }
        }
        // At least one painted pixel shows the stroke was drawn into the saved JPEG.
        assertTrue(painted > 0);
        assertTrue(decorate.saveButton.isSucceeded());
    }

    @Test
    public void saveWithoutAFilterPictureReportsAFailedSave() throws Exception {
        decorate = start();
        decorate.filterFragment.updateBitmapKey(-1);  // a key the cache does not hold: no picture
        CameraPage.tap(decorate.saveButton);

        assertFalse(decorate.saveButton.isSucceeded());
    }

    @Test
    public void withAutoSaveOnThePictureIsSavedAsTheScreenOpens() throws Exception {
        // Setting 98 is set to 1 before the shot, so the screen already has it as it opens.
        AppContext.getInstance().getAccount().getSettings().setInt(98, 1);
        decorate = start();

        // There is no save tap, so a non-empty file at savedPath means the save happened on
        // opening.
        assertTrue(new File(decorate.savedPath).length() > 0);
    }

    @Test
    public void theTimeButtonShowsTheKeptBurnTimeAndItsPickerKeepsTheCentredRow() throws Exception {
        // Config key 19 holds 3 before the screen opens, and the time button must show it.
        AppContext.getInstance().getConfigStorage().setInt(19, 3);
        decorate = start();
        DecorateTimeFragment tools = (DecorateTimeFragment) decorate.effectPresenter;
        assertEquals("3", tools.timeButton.getText().toString());

        CameraPage.tap(tools.timeButton);
        android.widget.ListView rows = tools.pickTimeFragment.timeList;
        rows.performItemClick(null, tools.pickTimeFragment.firstVisiblePos + 1, 0);  // not the centred row
        // The picker is still registered under its tag, so a click off the centred row does not
        // close it.
        assertEquals(tools.pickTimeFragment, tools.fragmentManager.findFragmentByTag("mPickTimeFragment"));
        rows.performItemClick(null, tools.pickTimeFragment.firstVisiblePos + 2, 0);
        // A click two rows down closes the picker and clears the field.
        assertEquals(null, tools.pickTimeFragment);
        // The default 10 differs from 3, so this shows the stored 3 is still there rather than
        // missing.
        assertEquals(3, AppContext.getInstance().getConfigStorage().getInt(19, 10));
        assertEquals("3", tools.timeButton.getText().toString());
    }

    @Test
    public void nextHandsThePictureToTheSystemShare() throws Exception {
        decorate = start();
        CameraPage.tap(decorate.nextButton);

        // The share goes through a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(decorate.getActivity()).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The stream URI's path must name a non-empty file.
        assertTrue(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void textAndPaintAreKeptAndBackAsksBeforeDroppingThem() throws Exception {
        decorate = start();
        DecoratePresenter tools = decorate.effectPresenter;
        // Nothing has been typed or drawn yet.
        assertFalse(tools.hasContent());

        CameraPage.tap(tools.textButton);
        assertEquals(View.VISIBLE, tools.moveEdit.getVisibility());
        tools.moveEdit.setText("hello");
        // DONE ends typing and copies the text into the movable label.
        tools.moveEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("hello", tools.moveText.getText().toString());
        assertEquals(View.VISIBLE, tools.moveText.getVisibility());
        CameraPage.tap(tools.textButton);  // the text becomes a sticker on the picture
        assertEquals(View.VISIBLE, tools.textView.getVisibility());
        // The editing layer hides once the sticker is placed; INVISIBLE keeps its layout space.
        assertEquals(View.INVISIBLE, tools.moveLayout.getVisibility());

        tools.paintButton.performClick();
        long t = android.os.SystemClock.uptimeMillis();
        tools.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tools.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 60, 0));
        tools.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 60, 0));
        // One DOWN, MOVE, UP stroke from (10, 10) to (40, 60) counts as paint. Undo removes it,
        // but hasContent stays true because the text sticker is still there.
        assertTrue(tools.hasPaint());
        tools.undoButton.performClick();
        assertFalse(tools.hasPaint());
        assertTrue(tools.hasContent());

        // With content on the picture, cancel first asks; the positive button confirms dropping
        // it.
        CameraPage.tap(decorate.cancelButton);
        ConfirmFragment ask = (ConfirmFragment) decorate.getChildFragmentManager()
                .findFragmentById(R.id.fl_fragment_content_container);
        ask.getView().findViewById(com.lemon.faceu.uimodule.R.id.btn_positive).performClick();
        CameraPage.tap(decorate.getView());  // the dialog and the screen fade out
        // Not added means the fragment was removed after the confirmation.
        assertFalse(decorate.isAdded());
    }
}
