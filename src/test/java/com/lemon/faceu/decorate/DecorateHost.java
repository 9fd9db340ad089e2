package com.lemon.faceu.decorate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceuoversea.R;

import org.robolectric.Robolectric;

/** Stands where the camera stands: a full-screen page that starts a decorate screen for a result. */
public class DecorateHost extends FullScreenFragment {
    public int resultCode = -100;
    public Bundle resultData;

    /** The activity the camera lives in. */
    public static class Screen extends FuActivity {
        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        }
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_decorate_popup_tips;
    }

    @Override
    public void onFragmentResult(int reqCode, int result, Bundle args, Bundle data) {
        resultCode = result;
        resultData = data;
        super.onFragmentResult(reqCode, result, args, data);
    }

    /** Sets up what the app sets up at start, signs a user in and shows the host page. */
    public static DecorateHost show() {
        AppContext.getInstance().saveAccountInfo("u9", "eve@example.com", "eve", "13800000009", 2, "t9",
                "Eve", "", "key", "", "", false, 0, 0);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        DecorateHost host = new DecorateHost();
        host.setInScreen(true);
        host.setFragmentVisible();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        idle();
        return host;
    }

    /** Starts the screen as the camera does and returns it once shown. */
    public <T extends FullScreenFragment> T start(int reqCode, Class<T> clazz, Bundle args) {
        startFragmentForResult(reqCode, clazz, args);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return clazz.cast(getChildFragmentManager().findFragmentById(R.id.fl_fragment_content_container));
    }

    /** A finger down and up on the view, then a second for its press animation to end. */
    public static void tap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Whether a view under root shows the text. */
    public static boolean shows(View root, String text) {
        if (root instanceof android.widget.TextView && root.isShown()
                && text.equals(((android.widget.TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
