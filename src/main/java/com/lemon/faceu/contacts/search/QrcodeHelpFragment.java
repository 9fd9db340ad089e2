/*
 * Plays a looping help video in a frame as wide as the screen with a 753:720 aspect. Once the
 * player is prepared, it hides a placeholder after 100 ms and slides the help text in. Tapping
 * anywhere finishes the fragment. onDestroyView clears the view fields, which the delayed runnable
 * checks before it touches them.
 */
package com.lemon.faceu.contacts.search;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class QrcodeHelpFragment extends FuFragment {
    View rootView;

    VideoView videoView;

    View placeholderView;

    LinearLayout helpTextLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_qrcode_help, container, false);
        rootView.setOnClickListener(rootClickListener);

        placeholderView = rootView.findViewById(R.id.v_video_placeholder);
        helpTextLayout = (LinearLayout) rootView.findViewById(R.id.ll_qrcode_help_text);
        videoView = (VideoView) rootView.findViewById(R.id.vv_qrcode_help);

        RelativeLayout.LayoutParams vgLayout = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        vgLayout.width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // The height keeps a 753:720 width-to-height ratio with integer division; for example,
        // width 1080 gives 1080*720/753 = 1032.
        vgLayout.height = vgLayout.width * 720 / 753;
        videoView.setLayoutParams(vgLayout);

        // help video bundled as an app resource
        final String videoUrl = "android.resource://" + getActivity().getPackageName() + "/2131165186";

        videoView.setOnPreparedListener(preparedListener);
        videoView.setVideoURI(Uri.parse(videoUrl));
        // Playback starts right away; the placeholder covers the video until the prepared callback
        // hides it.
        videoView.start();

        return rootView;
    }

    View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            finish();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Sets the player to loop, then hides the placeholder and animates the help text 100 ms later
     * on a Handler made on the calling thread.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.setLooping(true);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed run can come after onDestroyView has nulled these fields, so it
                    // does nothing then.
                    if (null == placeholderView || null == helpTextLayout) {
                        return;
                    }

                    placeholderView.setVisibility(View.GONE);
                    helpTextLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_qrcode_up));
                }
            }, 100);
        }
    };

    @Override
    public void onDestroyView() {
        // Dropping the view references lets the pending runnable detect teardown, and keeps the
        // fragment from holding views it no longer shows.
        rootView = null;
        videoView = null;
        placeholderView = null;
        helpTextLayout = null;

        super.onDestroyView();
    }
}
