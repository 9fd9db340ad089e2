/*
 * Activity that hosts the intro recording fragment in its root container and forwards key events
 * to it first. When the fragment reports that recording is finished, the activity hands any
 * recorded photo, video and audio to an upload, then closes. The fragment's recorded bundle is the
 * only way the recorded media reaches this upload.
 */
package com.lemon.faceu.stranger.recordintro;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.lemon.faceu.stranger.misc.IntroduceInfo;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

/**
 * Hosts RecordIntroduceFragment and closes when it reports the intro finished, uploading the intro
 * it recorded.
 */
public class RecordIntroduceActivity extends FuActivity implements RecordIntroduceFragment.IntroduceCameraCallback {

    RecordIntroduceFragment introFragment;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_record_introduce;
    }

    @Override
    protected void initContent(FrameLayout flParent, Bundle savedInstanceState) {

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Looking up the container first keeps a fragment that the FragmentManager has already
        // restored, such as after recreation, from being added a second time.
        introFragment = (RecordIntroduceFragment) getSupportFragmentManager().findFragmentById(R.id.rl_record_introduce_activity_root);
        if (null == introFragment) {
            introFragment = new RecordIntroduceFragment();

            // Without extras the fragment gets no arguments, so its introFrom stays 0.
            if (null != getIntent() && null != getIntent().getExtras()) {
                int introFrom = getIntent().getExtras().getInt("record_intro_from", 0);
                Bundle b = new Bundle();
                b.putInt("record_intro_from", introFrom);

                introFragment.setArguments(b);
                introFragment.setInScreen(true);
                introFragment.setFragmentVisible();
            }

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.rl_record_introduce_activity_root, introFragment);
            trans.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment sees each key first; the activity's default handling runs only when the
        // fragment returns false.
        if (introFragment.onKeyDown(keyCode, event))
            return true;
        else if (super.onKeyDown(keyCode, event))
            return true;
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (introFragment.onKeyUp(keyCode, event))
            return true;
        else if (super.onKeyUp(keyCode, event))
            return true;
        return false;
    }


    /**
     * A recorded intro is uploaded (IntroduceUploadProcessor, from where the user is) as the screen
     * closes.
     */
    @Override
    public void onIntroduceFinished() {
        Bundle recorded = introFragment.recorded;
        // A bundle lacking intro_pic_path, or no bundle at all, as when the user backs out before
        // recording, skips the upload and only closes the screen.
        if (recorded != null && recorded.getString("intro_pic_path") != null) {
            IntroduceInfo intro = new IntroduceInfo();
            intro.decoratePicPath = recorded.getString("intro_pic_path");
            intro.originVideoPath = recorded.getString("video_path");
            intro.mixAudioPath = recorded.getString("mix_audio");
            // Only these four fields are filled. The rest keep their defaults, such as 0 for state
            // and null for the URLs.
            intro.isSilent = recorded.getBoolean("is_silent");
            new IntroduceUploadProcessor(intro, true).start(null);
        }
        introFragment.setFragmentInvisible();
        finish();
    }
}
