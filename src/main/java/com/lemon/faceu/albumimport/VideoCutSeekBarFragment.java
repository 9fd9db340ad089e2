/*
 * Shows a trim bar for one video file: a horizontal RecyclerView of preview frames under a
 * VideoSeekBarView whose two marks select a start and a length. Horizontal scroll is tracked by
 * adding up dx in recycleScrollX, and both the scroll listener and the mark listener turn that
 * scroll and the mark offsets into a start time and a duration for the parent fragment's
 * SeekCallback. The parent fragment must implement ActionCallback and SeekCallback; button clicks
 * go to ActionCallback and are logged through reportClick. Confirming saves the mark and scroll
 * positions so restoreSeekBar can bring them back; with nothing saved it resets to the range from
 * updateFrameRange.
 */
package com.lemon.faceu.albumimport;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

public class VideoCutSeekBarFragment extends Fragment {

    private Button cancelButton;
    private Button confirmButton;

    private View emptyView;
    private ImageView playButton;
    private VideoSeekBarView seekBarView;
    private RecyclerView previewRecyclerView;
    private RelativeLayout seekBarLayout;
    private VideoPreviewAdapter frameAdapter;

    private Animation showAnimation;
    private Animation hideAnimation;
    private View rootView;
    private String filePath;
    private Context mContext;

    private ActionCallback actionCallback;
    private SeekCallback seekCallback;

    /**
     * True only while the hide animation runs, because animationListener is attached to
     * hideAnimation alone; hideSeekBar checks it so a hide is not restarted mid-run.
     */
    private boolean isAnimating;
    private int frameCount;
    private boolean isShortVideo;

    private int firstFrame;

    /**
     * -1 means nothing has been confirmed yet; confirmClickListener sets all three and
     * restoreSeekBar restores only when none is -1.
     */
    private int savedStartOffset = -1;
    private int savedEndOffset = -1;
    private int savedScrollX = -1;

    /**
     * Default mark positions, 40dp in from each screen edge; updateFrameRange replaces endOffset
     * once the video duration is known.
     */
    private int startOffset = CommonUtils.dpToPx(40.0F);
    private int endOffset = CommonUtils.getScreenWidth() - CommonUtils.dpToPx(40.0F);

    /**
     * Total horizontal scroll of the frame list in pixels, summed from each onScrolled dx; nothing
     * else reports the position, so every scroll must pass through onScrolled.
     */
    private int recycleScrollX;
    private boolean isFirstScroll = true;
    /**
     * Set by the cancel and confirm clicks so that the hide animation's end does not log a second
     * "cancel".
     */
    private boolean isActionClicked = false;

    /**
     * Float because updateFrameRange can set it to half an odd duration, such as 3.5; it is cast
     * to int when used as an item position.
     */
    private float lastFrame;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            isAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAnimating = false;
            if (actionCallback != null) {
                if (!isActionClicked) {
                    reportClick("cancel");
                }
                isActionClicked = false;
                actionCallback.onAnimationFinished();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private VideoSeekBarView.OnMarkMoveListener seekBarListener = new VideoSeekBarView.OnMarkMoveListener() {
        @Override
        public void onMarkMoved(int start, int end) {
            startOffset = start;
            endOffset = end;
            float secondsStart = getSeekStartSeconds();
            float extraStart = 0;
            if (recycleScrollX > VideoSeekBarView.markHeight) {
                extraStart = (float) startOffset / VideoSeekBarView.markWidth;
            } else {
                extraStart = (float) (startOffset - (VideoSeekBarView.markHeight - recycleScrollX)) / VideoSeekBarView.markWidth;
            }
            float secondsDur = (float) (endOffset - startOffset) / VideoSeekBarView.markWidth;

            float absoluteStart = secondsStart + extraStart;
            seekBarView.setPlayMarkDuration(secondsDur);
            seekCallback.onSeekChanged(absoluteStart, secondsDur, isShortVideo);
            Logger.i("FragmentVideoSeekBar", "absoluteStartFrame is " + absoluteStart + " durationFrame is " + secondsDur);
        }

        @Override
        public void onMarkTouchDown() {
            if (seekCallback != null) {
                seekCallback.onSeekEnd();
            }
        }

    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 0: idle, 2: settling, 1: dragging
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    firstFrame = ((LinearLayoutManager) manager).findFirstCompletelyVisibleItemPosition();
                    lastFrame = ((LinearLayoutManager) manager).findLastCompletelyVisibleItemPosition();

                    if(firstFrame==0){
                        firstFrame = 1;
                    }
                    frameAdapter.preloadRange(firstFrame, (int) lastFrame + 4);

                    Logger.i("FragmentVideoSeekBar", "mFirstFrame is " + firstFrame + " mLaseFrame is " + lastFrame);

                    // Same start and duration computation as onMarkMoved, so scrolling the frames
                    // moves the start time while the marks stay put.
                    float secondsStart = getSeekStartSeconds();
                    float extraStart = 0;
                    if (recycleScrollX > VideoSeekBarView.markHeight) {
                        extraStart = (float) startOffset / VideoSeekBarView.markWidth;
                    } else {
                        extraStart = (float) (startOffset - (VideoSeekBarView.markHeight - recycleScrollX)) / VideoSeekBarView.markWidth;
                    }
                    float secondsDur = (float) (endOffset - startOffset) / VideoSeekBarView.markWidth;

                    float absoluteStart = secondsStart + extraStart;
                    seekBarView.setPlayMarkDuration(secondsDur);
                    seekCallback.onSeekChanged(absoluteStart, secondsDur, isShortVideo);
                    Logger.i("FragmentVideoSeekBar", "absoluteStartFrame is " + absoluteStart + " durationFrame is " + secondsDur);
                }
            } else if (2 == newState) {
                if (seekCallback != null) {
                    seekCallback.onSeekEnd();
                }
            } else if (1 == newState) {
                if (seekCallback != null) {
                    seekCallback.onSeekEnd();
                }
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The first scroll preloads from firstFrame + 1 to lastFrame + 4; before any idle
            // state firstFrame is 0 and lastFrame comes from updateFrameRange, so with lastFrame 5
            // this loads positions 1 to 9.
            if (isFirstScroll) {
                frameAdapter.preloadRange(firstFrame + 1, (int) lastFrame + 4);
                isFirstScroll = false;
            }
            recycleScrollX += dx;
            Logger.i("FragmentVideoSeekBar", "mRecycleScrollX is " + recycleScrollX);
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (actionCallback != null) {
                // The flag is set before onCancel so that, if the parent hides the bar, its
                // animation end does not log a second cancel.
                isActionClicked = true;
                actionCallback.onCancel();
                reportClick("cancel");
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (actionCallback != null) {
                reportClick("enter");
                isActionClicked = true;
                actionCallback.onConfirm();
                // The saved values are read by restoreSeekBar; cancelling saves nothing, so it
                // brings back the last confirmed range.
                savedStartOffset = startOffset;
                savedEndOffset = endOffset;
                savedScrollX = recycleScrollX;
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (actionCallback != null) {
                actionCallback.onPlay();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is cast to both interfaces once it implements ActionCallback, so it
        // must implement SeekCallback as well; with any other parent both callbacks stay null.
        if (getParentFragment() instanceof ActionCallback) {
            actionCallback = (ActionCallback) getParentFragment();
            seekCallback = (SeekCallback) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_video_seekbar, container, false);
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_choosed_show);
        showAnimation.setDuration(250);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_choosed_hide);
        hideAnimation.setDuration(200);
        // The fragment must be created with an arguments Bundle holding "file_path";
        // VideoPreviewAdapter in initViews reads frames from this path.
        filePath = getArguments().getString("file_path");
        mContext = getContext();

        initViews(rootView);
        return rootView;
    }

    public void showSeekBar() {
        if (rootView != null) {
            seekBarLayout.startAnimation(showAnimation);
        }
    }

    public void hideSeekBar() {
        // Calls that come before the view exists, or while a hide is still running, do nothing.
        if (rootView != null && !isAnimating) {
            seekBarLayout.startAnimation(hideAnimation);
            hideAnimation.setAnimationListener(animationListener);
        }
    }


    private void initViews(View parentView) {
        seekBarLayout = (RelativeLayout) parentView.findViewById(R.id.rl_seek_bar);
        previewRecyclerView = (RecyclerView) parentView.findViewById(R.id.rv_video_preview);
        seekBarView = (VideoSeekBarView) parentView.findViewById(R.id.view_video_seek_bar);
        emptyView = parentView.findViewById(R.id.view_seek_bar_empty);

        cancelButton = (Button) parentView.findViewById(R.id.btn_seek_bar_cancel);
        confirmButton = (Button) parentView.findViewById(R.id.btn_seek_bar_confirm);
        playButton = (ImageView) parentView.findViewById(R.id.iv_play);

        cancelButton.setOnClickListener(cancelClickListener);
        confirmButton.setOnClickListener(confirmClickListener);
        playButton.setOnClickListener(playClickListener);
        // Tapping the empty area confirms, just like the confirm button.
        emptyView.setOnClickListener(confirmClickListener);

        frameAdapter = new VideoPreviewAdapter(previewRecyclerView, mContext, filePath);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        previewRecyclerView.setLayoutManager(layoutManager);
        previewRecyclerView.setAdapter(frameAdapter);
        previewRecyclerView.addOnScrollListener(scrollListener);
        seekBarView.setOnMarkMoveListener(seekBarListener);

        // Runs last because it needs frameAdapter for the duration and seekBarView for the initial
        // range.
        updateFrameRange();
    }

    /**
     * Picks the first selection length from the duration in whole seconds: 5 when the duration is
     * at least 10, half the duration from 5 to 9 (for 8 that gives 4.0), and the whole duration
     * under 5, which also marks the video as short. endOffset is then placed that many markWidth
     * steps after startOffset.
     */
    private void updateFrameRange() {
        frameCount = frameAdapter.getDurationSeconds();

        if (frameCount < 5) {
            isShortVideo = true;
        } else {
            isShortVideo = false;
        }

        if (frameCount / 2 >= 5) {
            lastFrame = 5;
        } else if (frameCount >= 5) {
            lastFrame = (float) frameCount / 2;
        } else {
            lastFrame = frameCount;
        }

        seekBarView.setDuration(lastFrame, isShortVideo);
        endOffset = startOffset + (int) (lastFrame * VideoSeekBarView.markWidth);
    }

    public void restoreSeekBar() {
        if (savedStartOffset != -1 && savedEndOffset != -1 && savedScrollX != -1) {
            seekBarView.setRange(savedStartOffset, savedEndOffset);
            // Scrolls by the difference from the current recycleScrollX, since only relative
            // scrolling is tracked; onScrolled then brings recycleScrollX back to the saved value.
            previewRecyclerView.smoothScrollBy(savedScrollX - recycleScrollX, 0);
        } else {
            updateFrameRange();
            seekBarView.resetMark();
            previewRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Start time of the list's visible edge: recycleScrollX minus markHeight, over markWidth, and
     * never below 0. E.g. with markHeight 40 and markWidth 100, a scroll of 240 gives 2.0 and a
     * scroll of 30 gives 0.
     */
    private float getSeekStartSeconds() {
        float seconds = 0;

        if (recycleScrollX < VideoSeekBarView.markHeight) {
            seconds = 0;
        } else {
            seconds = (float) (recycleScrollX - VideoSeekBarView.markHeight) / VideoSeekBarView.markWidth;
        }

        return seconds;
    }

    public void reportClick(String clickEvent) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("click", clickEvent);

        // Unlike AlbumImportManager, this event is sent to two report types, FACEU and TOUTIAO.
        StatisticsManager.peekInstance().reportTo("click_video_cut_page_option", map, ReportType.FACEU, ReportType.TOUTIAO);
    }

    public void setPlaying(boolean isPlaying) {
        // Does nothing before onCreateView, because playButton and seekBarView are set together in
        // initViews.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setBackgroundResource(R.drawable.btn_stop);
            } else {
                playButton.setBackgroundResource(R.drawable.btn_play);
            }
            seekBarView.setMarkPlaying(isPlaying);
        }
    }

    public void resetSeekBar() {
        if(seekBarView != null) {
            seekBarView.refreshAnimation();
        }
    }

    /**
     * Implemented by the parent fragment; onAnimationFinished follows the end of the hide
     * animation.
     */
    interface ActionCallback {
        void onPlay();
        void onCancel();
        void onConfirm();
        void onAnimationFinished();
    }

    /**
     * onSeekChanged gets a start and a duration worked out from pixels over markWidth, plus the
     * short-video flag from updateFrameRange.
     */
    interface SeekCallback {
        void onSeekChanged(float firstFrame, float duration, boolean isShortVideo);
        void onSeekEnd();
    }
}
