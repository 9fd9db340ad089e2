/*
 * Camera screen for recording an introduction. Each captured photo or recorded video is passed to
 * a decorate fragment under request code 1, together with introFrom, the phone orientation and the
 * camera ratio. When that fragment returns RESULT_OK, its data becomes recorded and the host is
 * told that recording is finished. The back key and the on-screen back button also tell the host
 * this, with recorded possibly still null. The host must implement IntroduceCameraCallback, which
 * is checked when the fragment attaches.
 */
package com.lemon.faceu.stranger.recordintro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lemon.faceu.camera.BaseCameraFragment;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.decorate.DecorateVideoFragment;
import com.lemon.faceu.decorate.PhotoDecorateFragment;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceuoversea.R;

public class RecordIntroduceFragment extends BaseCameraFragment {

    public interface IntroduceCameraCallback {
        public void onIntroduceFinished();
    }

    IntroduceCameraCallback callback;

    EffectsButton cameraBackButton;

    int introFrom;

    /** The intro that the decorate screen handed back (its picture, a video's clip and sound), once recorded. */
    Bundle recorded;

    @Override
    public void onAttach(Activity activity) {

        // The cast is checked before super.onAttach, so a host that does not implement the
        // callback fails at once with a message naming it.
        try {
            callback = (IntroduceCameraCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implements IIntroduceCameraCallback");
        }

        super.onAttach(activity);
    }

    @Override
    protected void showBars() {
        // The back button is visible while the bars show and while effects are paused, and gone
        // while the bars are hidden or effects run.
        cameraBackButton.setVisibility(View.VISIBLE);
        super.showBars();

        // Set after super.showBars, so this screen's hiding of the grid button is the last change
        // applied to it.
        multiGridButton.setVisibility(View.GONE);
    }

    @Override
    protected void hideBars() {
        cameraBackButton.setVisibility(View.GONE);
        super.hideBars();
    }

    @Override
    public void pauseEffects() {
        cameraBackButton.setVisibility(View.VISIBLE);
        super.pauseEffects();
    }

    @Override
    public void resumeEffects() {
        cameraBackButton.setVisibility(View.GONE);
        super.resumeEffects();
    }

    @Override
    protected void initExtraViews(Bundle savedInstanceState) {
        RelativeLayout bottomContainer = (RelativeLayout) cameraRootView.findViewById(R.id.rl_frag_camera_bottom);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout bottomLayout = (RelativeLayout) inflater.inflate(R.layout.layout_introduce_camera, bottomContainer, true);

        cameraBackButton = (EffectsButton) bottomLayout.findViewById(R.id.btn_cameraBack);
        cameraBackButton.setOnClickEffectButtonListener(backClickListener);

        // the saved state wins; the arguments are read only when it gave nothing
        introFrom = 0;
        if (null != savedInstanceState) {
            introFrom = savedInstanceState.getInt("record_intro_from", 0);
        }

        // A saved value of 0 cannot be told apart from a missing one, so the arguments are also
        // consulted in that case.
        if (0 == introFrom && null != getArguments()) {
            introFrom = getArguments().getInt("record_intro_from", 0);
        }
    }

    EffectsButton.EffectsButtonListener backClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            callback.onIntroduceFinished();
        }
    };

    @Override
    protected void onVideoRecorded(String strVideoPath, int phoneDirection, int phoneOrigDegree, String useless, float fSurfaceRatio) {
        Bundle b = new Bundle();
        b.putString("video_path", strVideoPath);
        b.putBoolean("have_face", recordInterrupted);
        b.putInt("record_intro_from", introFrom);
        b.putInt("phoneDirection", phoneDirection);
        b.putInt("phoneOrigDegress", phoneOrigDegree);
        b.putInt("camera_ratio", cameraRatio);

        startFragmentForResult(1, DecorateVideoFragment.class, b);
    }

    @Override
    protected void onPhotoCaptured(Bitmap bmPhoto, int phoneDirection, int phoneOrigDegree, String useless, float fScaleRatio) {
        // The bitmap is put into the shared cache, and only its integer key travels in the bundle.
        int bmKey = AppContext.getInstance().getBitmapCache().put(bmPhoto);
        Bundle b = new Bundle();
        b.putInt("bitmap_key", bmKey);
        b.putInt("record_intro_from", introFrom);
        b.putInt("phoneDirection", phoneDirection);
        b.putInt("phoneOrigDegress", phoneOrigDegree);
        b.putInt("camera_ratio", cameraRatio);
        startFragmentForResult(1, PhotoDecorateFragment.class, b);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeated on every resume, not only when the host first creates the fragment with extras.
        setInScreen(true);
        setFragmentVisible();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (super.onKeyDown(keyCode, event)) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back, when the camera base does not consume it, ends the flow without setting
            // recorded, so the host uploads nothing unless recorded was already set.
            callback.onIntroduceFinished();
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {

        onFragmentInvisible((FuFragment) null);
        super.onDetach();
    }

    @Override
    protected void onCameraReady() {
        super.onCameraReady();
        // Follows the same rule as the bar methods: the back button shows only while no bar is
        // showing.
        cameraBackButton.setVisibility(isAnyBarShowing() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle result, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, result, data);

        // runPendingAction runs for any result code of request 1; only RESULT_OK stores the data
        // and ends the flow.
        if (requestCode == 1)
            runPendingAction();

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // recorded is set before the callback because the host reads it inside
            // onIntroduceFinished.
            recorded = data;
            callback.onIntroduceFinished();
        }
    }
}
