package com.lemon.faceu.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.uimodule.widget.ConfirmFragment;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The photo decorate screen as the camera opens it: saving to the gallery, handing the picture on
 * to share, and the text and paint tools with the question asked before dropping what they drew.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoDecorateTest {

    DecorateHost host;
    PhotoDecorateFragment decorate;

    @Before
    public void setUp() {
        host = DecorateHost.show();
    }

    /** Opens the screen as the camera does with the picture just taken. */
    PhotoDecorateFragment start() {
        Bundle bundle = new Bundle();
        bundle.putInt("send_type", 1);
        bundle.putInt("send_exit", 1);
        bundle.putInt("bitmap_key", AppContext.getInstance().getBitmapCache().put(
                Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888)));
        bundle.putInt("phoneDirection", 0);
        bundle.putInt("phoneOrigDegress", 0);
        bundle.putString("effect_name", "");
        bundle.putInt("camera_ratio", 0);
        return host.start(1, PhotoDecorateFragment.class, bundle);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)  // pixels are drawn
    public void saveWritesThePictureWithItsPaintAsJpegToTheGallery() throws Exception {
        decorate = start();
        DecoratePresenter tools = decorate.effectPresenter;
        tools.paintButton.performClick();
        long t = android.os.SystemClock.uptimeMillis();
        for (int x = 0; x <= 300; x += 20) {
            tools.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t + x, x == 0 ? MotionEvent.ACTION_DOWN
                    : x == 300 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 100 + x, 0));
        }
        tools.paintButton.performClick();
        DecorateHost.tap(decorate.saveButton);

        File saved = new File(decorate.savedPath);
        assertEquals(new File(FileUtil.getSaveDir(true)).getAbsolutePath(), saved.getParent());
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
        byte[] bytes = java.nio.file.Files.readAllBytes(saved.toPath());
        Bitmap jpeg = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int painted = 0;  // the picture itself is black
        for (int y = 0; y < jpeg.getHeight(); y++) {
            for (int x = 0; x < jpeg.getWidth(); x++) {
                painted += (jpeg.getPixel(x, y) & 0xffffff) > 0x202020 ? 1 : 0;
            }
        }
        assertTrue(painted > 0);
        assertTrue(decorate.saveButton.isSucceeded());
    }

    @Test
    public void withAutoSaveOnThePictureIsSavedAsTheScreenOpens() {
        AppContext.getInstance().getAccount().getSettings().setInt(98, 1);
        decorate = start();

        assertTrue(new File(decorate.savedPath).length() > 0);
    }

    @Test
    public void theTimeButtonShowsTheKeptBurnTimeAndItsPickerKeepsTheCentredRow() {
        AppContext.getInstance().getConfigStorage().setInt(19, 3);
        decorate = start();
        DecorateTimeFragment tools = (DecorateTimeFragment) decorate.effectPresenter;
        assertEquals("3", tools.timeButton.getText().toString());

        DecorateHost.tap(tools.timeButton);
        android.widget.ListView rows = tools.pickTimeFragment.timeList;
        rows.performItemClick(null, tools.pickTimeFragment.firstVisiblePos + 1, 0);  // not the centred row
        assertEquals(tools.pickTimeFragment, tools.fragmentManager.findFragmentByTag("mPickTimeFragment"));
        rows.performItemClick(null, tools.pickTimeFragment.firstVisiblePos + 2, 0);
        assertEquals(null, tools.pickTimeFragment);
        assertEquals(3, AppContext.getInstance().getConfigStorage().getInt(19, 10));
        assertEquals("3", tools.timeButton.getText().toString());
    }

    @Test
    public void nextHandsThePictureToTheSystemShare() {
        decorate = start();
        DecorateHost.tap(decorate.nextButton);

        Intent chooser = shadowOf(decorate.getActivity()).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)  // text is measured
    public void textAndPaintAreKeptAndBackAsksBeforeDroppingThem() {
        decorate = start();
        DecoratePresenter tools = decorate.effectPresenter;
        assertFalse(tools.hasContent());

        DecorateHost.tap(tools.textButton);
        assertEquals(View.VISIBLE, tools.moveEdit.getVisibility());
        tools.moveEdit.setText("hello");
        tools.moveEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("hello", tools.moveText.getText().toString());
        assertEquals(View.VISIBLE, tools.moveText.getVisibility());
        DecorateHost.tap(tools.textButton);  // the text becomes a sticker on the picture
        assertEquals(View.VISIBLE, tools.textView.getVisibility());
        assertEquals(View.INVISIBLE, tools.moveLayout.getVisibility());

        tools.paintButton.performClick();
        long t = android.os.SystemClock.uptimeMillis();
        tools.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tools.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 60, 0));
        tools.canvasView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 60, 0));
        assertTrue(tools.hasPaint());
        tools.undoButton.performClick();
        assertFalse(tools.hasPaint());
        assertTrue(tools.hasContent());

        DecorateHost.tap(decorate.cancelButton);
        ConfirmFragment ask = (ConfirmFragment) decorate.getChildFragmentManager()
                .findFragmentById(R.id.fl_fragment_content_container);
        ask.getView().findViewById(com.lemon.faceu.uimodule.R.id.btn_positive).performClick();
        DecorateHost.tap(decorate.getView());  // the dialog and the screen fade out
        assertEquals(1001, host.resultCode);
    }
}
