/*
 * Gives the view a PublishSubject as its bitmap source, emits a bitmap and drains the main looper,
 * after which the view must hold that bitmap. After uninit and a manual clear, a later emission
 * must not reach the view.
 */
package com.lemon.faceu.gallery.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.subjects.PublishSubject;

/** The big picture shows the bitmap its source delivers, and nothing after it is released. */
@RunWith(RobolectricTestRunner.class)
public class GalleryZoomSafeImageViewTest {

    @Test
    public void showsDeliveredBitmapUntilReleased() {
        GalleryZoomSafeImageView view = new GalleryZoomSafeImageView(RuntimeEnvironment.getApplication());
        PublishSubject<Bitmap> source = PublishSubject.create();
        view.setSource(source);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        source.onNext(bitmap);
        // The bitmap reaches the view only once the main looper has been drained.
        ShadowLooper.idleMainLooper();
        assertSame(bitmap, view.mBitmap);

        view.uninit();
        // The bitmap is cleared by hand, so the final null check can pass only if the second
        // emission is ignored.
        view.setBitmap(null);
        source.onNext(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        assertNull(view.mBitmap);
    }
}
