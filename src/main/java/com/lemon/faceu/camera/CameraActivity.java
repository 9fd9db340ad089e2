package com.lemon.faceu.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

/**
 * The camera opened to send a picture to one friend: SingleCameraFragment, with the intent's
 * extras (send_type, send_exit, talkerId) as its arguments.
 */
public class CameraActivity extends FuActivity implements SingleCameraFragment.SingleCameraCallback {
    Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_simple_container;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        // On a restart the fragment manager brings the page back, so a second one is not added.
        if (null == getSupportFragmentManager().findFragmentById(R.id.rl_simple_container_root)) {
            SingleCameraFragment fragment = new SingleCameraFragment();
            // Without extras the camera still gets an empty bundle rather than null.
            fragment.setArguments(null == getIntent().getExtras() ? new Bundle() : getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.rl_simple_container_root, fragment).commit();
        }
    }

    /**
     * The camera closes with the picture sent (RESULT_OK) or given up.
     */
    @Override
    public void onCameraFinish(boolean res) {
        setResult(res ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * The camera page is hidden and shown again ms later, so a screen closing over it (the
     * upgrade prompt) is not slowed by the camera starting at once.
     */
    public void delayCameraStart(int ms) {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.rl_simple_container_root);
        if (null == fragment) {
            return;
        }
        // Allowing state loss keeps the hide, and the show later, from throwing once the
        // activity's state is saved.
        getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A finishing activity does not show the page again.
                if (!isFinishing()) {
                    getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
                }
            }
        }, ms);
    }
}
