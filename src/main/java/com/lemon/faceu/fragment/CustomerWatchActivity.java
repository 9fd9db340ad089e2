/*
 * Full-screen viewer for one image, named by a local file path or a URL in the intent extras.
 * showImage tries the local file first, then the app's in-memory URL bitmap cache, and only then
 * downloads. A download result is applied on the main thread only if the image view's tag still
 * holds that URL, and it is also put in the cache. Swiping down or tapping the image closes the
 * screen through onBackPressed, and the lifecycle overrides report create, start, stop and resume
 * events to tracing hooks.
 */
package com.lemon.faceu.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.openglfilter.util.BitmapLoader;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.view.GestureRelativeLayout;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class CustomerWatchActivity extends FuActivity implements TraceFieldInterface {
    public static final String TAG = CustomerWatchActivity.class.getSimpleName();
    private GestureRelativeLayout gestureLayout;
    private ImageView imageView;
    /**
     * Only a downward swipe acts; left, right and click on the layout do nothing, while taps on
     * the image are handled by its own listener below.
     */
    GestureRelativeLayout.GestureListener gestureListener = new GestureRelativeLayout.GestureListener() {
        @Override
        public void onSwipeLeft() {
        }

        @Override
        public void onSwipeRight() {
        }

        @Override
        public void onSwipeDown() {
            CustomerWatchActivity.this.onBackPressed();
        }

        @Override
        public void onClick() {
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_customer_watch_imag;
    }

    @Override
    protected void initContent(FrameLayout frameLayout, Bundle savedInstanceState) {
        // Passing FLAG_FULLSCREEN as the mask too means only that flag is changed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Either extra may be absent; showImage falls through from one source to the next.
        String imagLocalPath = getIntent().getStringExtra("bitmap_local_path");
        String imagUrlPath = getIntent().getStringExtra("bitmap_net_path");
        this.gestureLayout = (GestureRelativeLayout) findViewById(R.id.rl_watch_container);
        this.gestureLayout.setOnGestureEventListener(this.gestureListener);
        this.imageView = (ImageView) findViewById(R.id.iv_customer_watch_img);
        // The screen is asked to close only when both sources are empty; with one present the
        // image is shown.
        if (TextUtils.isEmpty(imagLocalPath) && TextUtils.isEmpty(imagUrlPath)) {
            onBackPressed();
        }
        showImage(imagLocalPath, imagUrlPath);
        this.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                CustomerWatchActivity.this.onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    private void showImage(String local, String url) {
        // The URL cache is consulted only if decoding the local file gave no bitmap.
        Bitmap bitmap = BitmapLoader.decodeFile(local);
        if (bitmap == null) {
            bitmap = AppContext.getInstance().getUrlBitmapCache().getEntry(url);
        }
        if (bitmap == null) {
            // With nothing decoded or cached and no URL, no download is possible, so the error
            // drawable is shown instead.
            if (TextUtils.isEmpty(url)) {
                this.imageView.setImageDrawable(AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.im_customer_error_img_msg));
                return;
            }
            // The tag records the requested URL so a late callback can tell whether its result
            // still belongs to this view.
            this.imageView.setTag(url);
            ImageDownloader.getInstance().loadBitmap(url, ImageOptions.getDefault(), new ImageLoader.BitmapListener() {
                @Override
                public void onBitmapLoaded(final String url, final Bitmap bitmap) {
                    // Views may be changed only on the main thread, so the result is posted to the
                    // main looper rather than applied in the callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Skip results for a url the view no longer shows
                            if (TextUtils.equals(url, (String) CustomerWatchActivity.this.imageView.getTag())) {
                                if (bitmap != null) {
                                    CustomerWatchActivity.this.imageView.setImageBitmap(bitmap);
                                } else {
                                    CustomerWatchActivity.this.imageView.setImageDrawable(AppContext.getInstance().getContext().getResources().getDrawable(R.drawable.im_customer_error_img_msg));
                                }
                            }
                        }
                    });
                    // Runs in the callback, not in the posted runnable, so the cache is written
                    // even when the view no longer shows this URL.
                    AppContext.getInstance().getUrlBitmapCache().putEntry(url, bitmap);
                }
            });
            return;
        }
        this.imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart() {
        // Start and stop are reported to the state monitor before super runs, while create and
        // resume events are reported around their super calls.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
