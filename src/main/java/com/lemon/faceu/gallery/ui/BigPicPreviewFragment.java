/*
 * Shows a full-screen, swipeable preview of the media items passed in the fragment arguments, with
 * a header holding back and share buttons and a footer whose delete button opens an animated
 * confirmation panel. onContentCreated reads the arguments, builds a MediaPagerAdapter over the
 * items and wires every click handler. The adapter calls back onImageClicked to toggle header and
 * footer, and onVideoClicked to open a video child fragment. Deleting asks MediaManager to remove
 * the media, scrolls the pager to a neighbouring page, and removes the item from the adapter only
 * after the scroll, through a delayed runnable that onDestroyView cancels if it is still pending.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.gallery.GalleryResource;
import com.lemon.faceu.gallery.cache.MediaManager;
import com.lemon.faceu.gallery.cache.MediaModel;
import com.lemon.faceu.gallery.util.ShareIntentBuilder;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

public class BigPicPreviewFragment extends FullScreenFragment implements GalleryViewPager.OnPageChangeListener, MediaPagerAdapter.PreviewListener {

    /**
     * Set once by initAnimations so the header animations are loaded and given their listener only
     * once.
     */
    boolean animInited = false;
    Animation headerShowAnim;
    Animation headerHideAnim;
    View headerView;
    ImageView backButton, shareButton;
    /**
     * Flipped by showHeader and hideHeader; starts false, so the first image tap goes through
     * showHeader.
     */
    boolean headerShown;
    GalleryViewPager viewPager;
    MediaPagerAdapter pagerAdapter;
    RelativeLayout processingCover;

    ArrayList<MediaModel.MediaItem> mediaItems;
    String albumName;

    boolean paused = false;

    /**
     * Defaults that onContentCreated replaces with the "query_biz_type" and "crop_save_folder"
     * arguments when those keys are present.
     */
    int queryBizType = 1;
    String cropSaveFolder = PathConfig.volatileCachePath;
    /**
     * Index of the page being shown; starts from the "media_item_position" argument and is then
     * updated by onPageSelected.
     */
    int currentPosition = 0;
    AnimationSwitcher footerAnimator, deleteConfirmAnimator;
    View deleteConfirmView, cancelDeleteView;
    View deleteButton;
    View deleteMask;
    View footerView;
    TextView confirmDeleteText;
    /**
     * Delayed removal posted by the delete confirmation; null when none is pending, and reset by
     * the runnable itself or by onDestroyView.
     */
    Runnable deleteRunnable = null;

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // The status bar stays hidden while this fragment is visible; onFragmentInvisible shows it
        // again when another fragment takes over.
        FuActivity.hideStatusBar((FuActivity) getActivity());
    }

    @Override
    protected void onFragmentInvisible(FuFragment gotoFragment) {
        super.onFragmentInvisible(gotoFragment);
        FuActivity.showStatusBar((FuActivity) getActivity());
    }

    @Override
    protected int getContentLayoutId() {
        return GalleryResource.Layout.big_pic_preview;
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        viewPager = (GalleryViewPager) contentView.findViewById(GalleryResource.Id.image_previews);
        // registers this fragment for page change callbacks
        viewPager.addOnPageChangeListener(this);

        Bundle arg = getArguments();
        this.albumName = arg.getString("media_album_name", "");
        // The list must be present in the arguments, because the adapter copies it with addAll,
        // which throws on null; later removals change the adapter's copy, not this field.
        this.mediaItems = arg.getParcelableArrayList("media_item_parcel");
        this.currentPosition = arg.getInt("media_item_position", 0);
        pagerAdapter = new MediaPagerAdapter(mediaItems, this);
        viewPager.setAdapter(pagerAdapter);
        queryBizType = arg.getInt("query_biz_type", queryBizType);
        cropSaveFolder = arg.getString("crop_save_folder", cropSaveFolder);
        processingCover = (RelativeLayout) contentView.findViewById(GalleryResource.Id.rl_processing_cover);

        headerView = contentView.findViewById(GalleryResource.Id.gallery_image_header);
        backButton = (ImageView) contentView.findViewById(GalleryResource.Id.gallery_image_goback);
        shareButton = (ImageView) contentView.findViewById(GalleryResource.Id.gallery_image_share);
        // Set after the adapter is attached so the pager has pages to jump to; the offscreen limit
        // of 3 keeps up to three pages alive on each side, so up to seven pages are instantiated
        // at once.
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                finish();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                StatisticsManager.peekInstance().reportTo("share_gallery_pic_video");
                final List<MediaModel.MediaItem> items = pagerAdapter.getMediaItems();
                final int position = viewPager.getCurrentItem();
                // Shares only the page currently shown; when the adapter list is null or the pager
                // index is out of range, it closes the click trace and returns without sharing.
                if (items == null || position < 0 || position >= items.size()) {
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }

                MediaModel.MediaItem curItem = items.get(position);
                ArrayList<String> selectedList = new ArrayList<>();
                selectedList.add(curItem.getPath());

                Intent shareIntent;
                // Type 2 is the same type the adapter shows a play button for, so it is shared
                // with the video intent; every other type uses the image intent.
                if (curItem.getType() == 2) {
                    shareIntent = ShareIntentBuilder.buildVideoShareIntent(getResources().getString(GalleryResource.Strings.video_share), selectedList);
                } else {
                    shareIntent = ShareIntentBuilder.buildImageShareIntent(getResources().getString(GalleryResource.Strings.image_share), selectedList);
                }

                startActivity(shareIntent);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        deleteMask = contentView.findViewById(GalleryResource.Id.media_delete_mask);
        deleteConfirmView = contentView.findViewById(GalleryResource.Id.gallery_footer_delete_confirm);
        deleteButton = contentView.findViewById(GalleryResource.Id.iv_delete);
        confirmDeleteText = (TextView) contentView.findViewById(GalleryResource.Id.tv_confirm_delete);
        cancelDeleteView = contentView.findViewById(GalleryResource.Id.tv_cancel_delete);
        footerView = contentView.findViewById(GalleryResource.Id.gallery_image_footer);
        // Both switchers use the same footer show and hide animations; the footer switcher follows
        // header toggling, and the confirm switcher follows the delete flow.
        footerAnimator = new AnimationSwitcher(footerView, AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_footer_show), AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_footer_hide));
        deleteConfirmAnimator = new AnimationSwitcher(deleteConfirmView, AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_footer_show), AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_footer_hide));

        // Starting state: the footer is visible and tappable, while the confirmation panel and its
        // mask are hidden and not clickable.
        deleteMask.setClickable(false);
        deleteMask.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
        deleteConfirmView.setVisibility(View.GONE);
        deleteConfirmView.setClickable(false);
        deleteButton.setClickable(true);

        // Footer buttons become clickable as soon as the show animation starts, but are disabled
        // only after the hide animation ends.
        footerAnimator.setListener(new AnimationSwitcher.AnimationStateListener() {
            @Override
            public void onShowStart() {
                footerView.setVisibility(View.VISIBLE);
                deleteButton.setClickable(true);
                shareButton.setClickable(true);
            }

            @Override
            public void onShowEnd() {

            }

            @Override
            public void onHideStart() {

            }

            @Override
            public void onHideEnd() {
                footerView.setVisibility(View.GONE);
                deleteButton.setClickable(false);
                shareButton.setClickable(false);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Opens the confirmation panel; its onShowStart fills in the message for the
                // current page.
                deleteConfirmAnimator.show(true);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        deleteConfirmAnimator.setListener(new AnimationSwitcher.AnimationStateListener() {
            @Override
            public void onShowStart() {
                // getMediaItem returns null for an out-of-range index, and in that case the
                // picture message is used.
                MediaModel.MediaItem curItem = pagerAdapter.getMediaItem(viewPager.getCurrentItem());
                String msg = (curItem!=null&&curItem.isVideo())?
                        getResources().getString(GalleryResource.Strings.gallery_delete_one_video):
                        getResources().getString(GalleryResource.Strings.gallery_delete_one_pic);

                confirmDeleteText.setText(msg);
                // The mask becomes a clickable overlay, so taps outside the panel dismiss it
                // instead of reaching the pager.
                deleteMask.setClickable(true);
                deleteMask.setVisibility(View.VISIBLE);
                deleteConfirmView.setVisibility(View.VISIBLE);
                cancelDeleteView.setClickable(true);
                confirmDeleteText.setClickable(true);
            }

            @Override
            public void onShowEnd() {
            }

            @Override
            public void onHideStart() {
                // Unlike the footer, the panel is hidden at the start of its hide animation, so
                // its buttons stop taking taps at once.
                deleteMask.setClickable(false);
                deleteMask.setVisibility(View.GONE);
                deleteConfirmView.setVisibility(View.GONE);
                cancelDeleteView.setClickable(false);
                confirmDeleteText.setClickable(false);
            }

            @Override
            public void onHideEnd() {

            }
        });

        // Tapping the mask, like tapping cancel, only closes the panel; nothing is deleted.
        deleteMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                deleteConfirmAnimator.hide(true);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        cancelDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                deleteConfirmAnimator.hide(true);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        confirmDeleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                StatisticsManager.peekInstance().reportTo("delete_gallery_pic_video");
                // Read before any scroll, so position and curItem refer to the page the user
                // confirmed on.
                final int position = viewPager.getCurrentItem();
                final int count = pagerAdapter.getCount();
                final List<MediaModel.MediaItem> mediaItems = pagerAdapter.getMediaItems();
                // Empty adapter or null list: there is nothing to delete, and the click trace is
                // still closed before returning.
                if (count == 0 || mediaItems == null) {
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                final MediaModel.MediaItem curItem = mediaItems.get(position);
                // The media is deleted from the album right away; the adapter entry is removed
                // later, after the scroll.
                MediaManager.getMediaQuery().deleteMedia(albumName, curItem);
                // With more than one item, the pager moves to the next page and wraps to the
                // first: with count 3, deleting at position 2 scrolls to 0, and deleting at 0
                // scrolls to 1. With a single item the fragment finishes instead.
                if (count > 1) {
                    int nextPosition = position + 1;
                    if (nextPosition >= count) {
                        nextPosition = 0;
                    }

                    viewPager.setCurrentItem(nextPosition, true);
                    // Swiping stays blocked until the delayed runnable removes the item and turns
                    // scrolling back on.
                    viewPager.setScrollable(false);
                    // the item is removed from the adapter once the page scroll has finished
                    deleteRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The adapter finds curItem in its list by equality and refreshes the
                            // pager, which re-indexes the pages that remain.
                            pagerAdapter.removeItem(position, curItem);
                            viewPager.setScrollable(true);
                            deleteRunnable = null;
                        }
                    };

                    // The delay is the pager's fixed scroll duration plus 40 ms, so the removal
                    // and the data refresh happen after the smooth scroll has ended.
                    MediaManager.getMainHandler().postDelayed(deleteRunnable, FixedDurationScroller.duration + 40);
                    deleteConfirmAnimator.hide(true);
                } else {
                    // Deleting the last remaining item closes the preview.
                    finish();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    @Override
    protected void popSelf() {
        paused = true;
        super.popSelf();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // keeps track of the page currently shown
    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onVideoClicked(MediaModel.MediaItem mediaItem) {
        // Opens the tapped video in a child fragment that plays its path once, without looping.
        Bundle args = new Bundle();
        args.putString("video_path", mediaItem.getPath());
        args.putBoolean("video_loop", false);
        FuFragment fragment = new GalleryVideoFragment();
        fragment.setArguments(args);
        startChildFragment(fragment);
    }

    @Override
    public void onImageClicked(MediaModel.MediaItem mediaItem) {
        // Image taps flip the header and footer between their two states.
        toggleHeader();
    }

    /**
     * Loads the header animations lazily. Fill-after keeps the header in its end state after each
     * animation, and the shared listener lets the back button be clicked only when the show
     * animation is the one running.
     */
    private void initAnimations() {
        if (!animInited) {
            animInited = true;
            headerShowAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_header_show);
            headerHideAnim = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.anim_video_header_hide);

            final Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // At animation start, the show animation enables the back button and the hide
                    // animation disables it.
                    backButton.setClickable(animation == headerShowAnim);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    backButton.setClickable(false);
                }
            };

            headerHideAnim.setFillAfter(true);
            headerShowAnim.setFillAfter(true);

            headerHideAnim.setAnimationListener(listener);
            headerShowAnim.setAnimationListener(listener);
        }
    }

    /**
     * Sets headerShown to true, plays headerHideAnim on the header and hides the footer;
     * clearAnimation first stops any running header animation, so the new one starts from its
     * beginning.
     */
    private void showHeader() {
        if (!headerShown) {
            initAnimations();

            headerShown = true;
            headerView.clearAnimation();
            headerView.startAnimation(headerHideAnim);
            footerAnimator.hide(true);
        }
    }

    /**
     * Reverse of showHeader: sets headerShown to false, plays headerShowAnim on the header and
     * shows the footer again.
     */
    private void hideHeader() {
        if (headerShown) {
            initAnimations();

            headerShown = false;
            headerView.clearAnimation();
            headerView.startAnimation(headerShowAnim);
            footerAnimator.show(true);
        }
    }

    private void toggleHeader() {
        if (headerShown) {
            hideHeader();
        } else {
            showHeader();
        }
    }

    protected boolean isNavBarHidden() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending removal so it cannot touch the adapter and pager after the view is
        // gone.
        if (deleteRunnable!=null) {
            MediaManager.getMainHandler().removeCallbacks(deleteRunnable);
            deleteRunnable = null;
        }
    }
}
