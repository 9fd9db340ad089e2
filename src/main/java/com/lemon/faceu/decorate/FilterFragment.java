/*
 * Shows a bitmap from the shared bitmap cache in an ImageView as wide as the screen, with its
 * height set by the content's aspect ratio. The cache key and ratio come from the arguments, or
 * after recreation from the saved state, where onSaveInstanceState also stores the bitmap size.
 * onCreateView lays out the view through adjustLayout and wraps the bitmap in a drawable.
 * updateBitmapKey later swaps in another cached bitmap, and getBitmap returns whichever one is
 * current.
 */
package com.lemon.faceu.decorate;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lemon.faceu.camera.CameraFilterBase;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

public class FilterFragment extends android.support.v4.app.Fragment {

    Bitmap bitmap;
    ImageView imageView;
    float contentRatio;
    int bitmapKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // getArguments must be non-null here, and a missing key reads as 0.
        bitmapKey = getArguments().getInt("bitmap_key");
        contentRatio = getArguments().getFloat("content_ratio");

        if (savedInstanceState != null) {
            // Saved values take precedence over the arguments because updateBitmapKey may have
            // changed the key after the fragment was created.
            bitmapKey = savedInstanceState.getInt("bitmap_key");
            contentRatio = savedInstanceState.getFloat("content_ratio");
        }

        bitmap = (Bitmap) AppContext.getInstance().getBitmapCache().get(bitmapKey);

        // On a cache miss an empty placeholder keeps the view sized: 720x1280 on first creation,
        // or the size stored in onSaveInstanceState after recreation (720x1280 if none was stored).
        if (null == bitmap) {
            bitmap = Bitmap.createBitmap(
                    savedInstanceState == null ? 720 : savedInstanceState.getInt("width", 720),
                    savedInstanceState == null ? 1280 : savedInstanceState.getInt("height", 1280),
                    Bitmap.Config.ARGB_4444);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = (ImageView) inflater.inflate(R.layout.fragment_filter_image, container, false);

        adjustLayout();

        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        bitmapDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.ADD);

        imageView.setImageDrawable(bitmapDrawable);
        return imageView;
    }

    /**
     * This must be called after onCreateView because it uses imageView. On a cache miss the field
     * becomes null while the old image stays on screen, so getBitmap then returns null.
     */
    public void updateBitmapKey(int key) {
        bitmapKey = key;
        bitmap = (Bitmap) AppContext.getInstance().getBitmapCache().get(bitmapKey);

        if (null != bitmap) {
            imageView.setImageBitmap(bitmap);
        }
    }

    void adjustLayout() {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = CommonUtils.getScreenWidth();
        // contentRatio is width over height. For example, a 1080px screen width with a ratio of
        // 0.5625 (9:16) gives a height of 1920.
        layoutParams.height = (int) (CommonUtils.getScreenWidth() / contentRatio);

        // A square image takes the camera's top margin, a narrower one is pinned to the top, and a
        // wider one is centred vertically. For example, on a 1920px-tall screen a height of 720
        // gives a margin of (1920-720)/2 = 600.
        if (contentRatio == 1) {
            layoutParams.topMargin = CameraFilterBase.cameraTopMargin;
        } else if (contentRatio < 1) {
            layoutParams.topMargin = 0;
        } else {
            layoutParams.topMargin = (CommonUtils.getScreenHeight() - layoutParams.height) / 2;
        }
        imageView.setLayoutParams(layoutParams);
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The size is stored so that onCreate can build a placeholder of the same dimensions if
        // the cache misses after recreation.
        if (null != bitmap) {
            outState.putInt("width", bitmap.getWidth());
            outState.putInt("height", bitmap.getHeight());
        }
        outState.putInt("bitmap_key", bitmapKey);
        outState.putFloat("content_ratio", contentRatio);
    }
}
