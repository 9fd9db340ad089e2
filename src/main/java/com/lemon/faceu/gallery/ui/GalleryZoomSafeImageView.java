/*
 * Zoom image view fed by an RxJava Observable of bitmaps observed on the Android main thread; each
 * emission becomes the shown bitmap. The one live subscription is kept in disposable and released
 * on a new source or on uninit. A draw that finds the bitmap recycled subscribes again.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.lemon.faceu.sdk.utils.Logger;

public class GalleryZoomSafeImageView extends ZoomImageView {


    io.reactivex.Observable source;
    io.reactivex.disposables.Disposable disposable;

    public GalleryZoomSafeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryZoomSafeImageView(Context context) {
        super(context);
    }

    public void setSource(io.reactivex.Observable source) {
        releaseDisposable();
        // The old image is cleared at once rather than shown until the new source emits.
        setBitmap(null);
        this.source = source.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        subscribeBitmap();
    }

    @Override
    public void uninit() {
        super.uninit();
        releaseDisposable();
    }

    private void releaseDisposable() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    private void subscribeBitmap() {
        // Dropping any earlier subscription keeps one subscription at a time.
        releaseDisposable();

        disposable = source.subscribe(new io.reactivex.functions.Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                // Emissions are cast to Bitmap.
                applyBitmap((Bitmap) o);
            }

            public void applyBitmap(Bitmap bitmap) {
                GalleryZoomSafeImageView.this.setBitmap(bitmap);
            }
        });
    }

    /**
     * Resubscribes to the source when the current bitmap has been recycled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            if(mBitmap.isRecycled()) {
                subscribeBitmap();
            }
        }
        // Draw failures are logged and the frame is skipped instead of propagating.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            Logger.e("ZoomSafeImageView", "draw failed", e);
        }
    }
}
