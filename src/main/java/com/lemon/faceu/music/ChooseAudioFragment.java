/*
 * Lets the user pick a background audio track, either from a local list of bundled and downloaded
 * items or from online categories fetched over HTTP, and plays the current choice as a looping
 * preview. The two tab buttons switch between the local RecyclerView and a ViewPager. The
 * ViewPager holds one vertical RecyclerView and OnlineAudioAdapter per category, and it is built
 * by setupOnlineCategories once the category request succeeds. Adapters report play requests and
 * page loads through onlineMusicListener, which tracks the latest request so that only that one
 * starts playing. The selection fields are shared by all listeners and are handed to the callbacks
 * when the complete button is pressed. Results from downloads, the network and the pager are
 * posted to a main-looper Handler before they touch views.
 */
package com.lemon.faceu.music;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.albumimport.VideoDecorateFragment;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.database.AudioInfo;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.decorate.DecorateCallback;
import com.lemon.faceu.decorate.DecorateVideoFragment;
import com.lemon.faceu.gallery.ui.decoration.RightSpacingDecoration;
import com.lemon.faceu.sdk.f.SilentMediaPlayer;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceuoversea.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseAudioFragment extends Fragment {
    /**
     * Added to a row's top to give the y of the download animation's start point.
     */
    static final int itemWidth = CommonUtils.dpToPx(185.0F);
    /**
     * The y coordinate of anchorPoint, the download animation's target.
     */
    static final int itemTop = CommonUtils.dpToPx(90.0F);
    /**
     * The x where every download animation starts, 80dp in from the right screen edge.
     */
    static final int animStartX = CommonUtils.getScreenWidth() - CommonUtils.dpToPx(80.0F);
    ChooseAudioCallback chooseCallback;
    DecorateCallback decorateCallback;
    RecyclerView[] musicRecyclerViews;
    LinearLayoutManager localLayoutManager;
    LinearLayoutManager horizontalLayoutManager;
    LinearLayoutManager[] onlineLayoutManagers;
    MusicListAdapter localAdapter;
    OnlineAudioAdapter[] onlineAdapters;
    LoadMoreScrollListener[] scrollListeners;
    RelativeLayout localTab;
    View tipsContainer;
    TextView localTabText;
    ImageView localTabDot;
    RelativeLayout onlineTab;
    TextView onlineTabText;
    RelativeLayout onlineContainer;
    RecyclerView categoryRecycler;
    AudioTypeAdapter categoryAdapter;
    ViewPager onlineViewPager;
    RecyclerView localRecycler;
    RelativeLayout contentLayout;
    Button completeButton;
    View rootView;
    PointF anchorPoint;
    int indicatorOffset;
    RelativeLayout animContainer;
    Animation hideAnimation;
    CountdownTimer tipsTimer;
    RelativeLayout loadingLayout;
    TextView loadingText;
    /**
     * Bundled tracks from LocalAudioProvider; passed to localAdapter together with
     * downloadedMusicList, which is always given as the first list.
     */
    List<AudioInfo> localMusicList = new ArrayList<>();
    /**
     * Tracks from audio storage; new downloads are inserted at index 0 and deletions are removed
     * here.
     */
    List<AudioInfo> downloadedMusicList = new ArrayList<>();
    MediaPlayer mediaPlayer;
    /**
     * Path of the chosen track, "" when none; an empty value makes showLocalTab and selectAudio
     * stop playback instead of previewing.
     */
    String currentAudioPath = "";
    /**
     * Path of an online track whose file is ready. It is cleared whenever a local preview starts
     * or an online item is selected, and onResume prefers it over currentAudioPath.
     */
    String selectedPath;
    /**
     * Stays -1 until a track is chosen; selectAudio(0, null) sets it to 0.
     */
    int selectedAudioId = -1;
    String selectedAudioName = "";
    /**
     * Bound to the main looper so that download, network and pager callbacks update views on the
     * UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the host through setActive. While false, onResume stops playback and prepareSelection
     * will not play online audio.
     */
    boolean active = false;
    /**
     * Keyed by track name. loadLocalMusic uses it to drop duplicate downloads, and the same map
     * instance is given to every OnlineAudioAdapter.
     */
    HashMap<String, AudioInfo> localMusicMap = new HashMap<>();
    /**
     * Stays open while a bundled asset is being previewed; stopPreview closes it.
     */
    AssetFileDescriptor assetFd = null;
    String urlPrefix;
    List<AudioType> musicCategories;
    /**
     * True from the moment the category request is sent until its callback, so loadOnlineMusic
     * only shows the wait text and sends no second request.
     */
    boolean loadingMusic = false;
    /**
     * Category index whose id matches the response's "check" value; stays 0 if none matches.
     */
    int initialPage = 0;
    /**
     * Becomes true once the category pages exist. From then on, retry reloads only the visible
     * page instead of the whole category list.
     */
    boolean onlineMode = false;
    //Animation Listener
    OnlineAudioAdapter.DownloadCompleteListener animationListener
            = new OnlineAudioAdapter.DownloadCompleteListener() {
        // Runs on the handler. index selects the category whose layout manager holds the row at
        // position.
        @Override
        public void onDownloadComplete(final int position, final int audioId, final int index) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If the row is off screen there is no view: no animation runs and the other
                    // adapters are not marked.
                    View v = onlineLayoutManagers[index].findViewByPosition(position);
                    if (v == null) {
                        return;
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    // The flight animation and the cross-category marking happen only while the
                    // online tab is shown.
                    if (!localTab.isSelected()) {
                        // Example: a row whose top is at 300 px starts its curve at y = 300 +
                        // dpToPx(185), with x fixed at animStartX.
                        final PointF startPoint = new PointF(ChooseAudioFragment.animStartX,
                                v.getTop() + ChooseAudioFragment.itemWidth);
                        PointF endPoint = computeAnimPoint(startPoint, anchorPoint);

                        final BezierView bezierView = new BezierView(getActivity(),
                                audioId,
                                startPoint,
                                endPoint,
                                anchorPoint);
                        animContainer.addView(bezierView);
                        // The view is removed 500 ms after it is added, so animContainer does not
                        // keep one view per download.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (animContainer != null) {
                                    animContainer.removeView(bezierView);
                                }
                            }
                        }, 500);

                        if (onlineAdapters == null) {
                            return;
                        }
                        // Marks the track as downloaded in every other category list; the adapter
                        // that reported the download is skipped.
                        for (int i = 0; i < onlineAdapters.length; i++) {
                            if (i != index) {
                                onlineAdapters[i].markDownloaded(audioId);
                            }
                        }
                    }
                }
            });

        }
    };
    View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Swallows clicks on the content area.
        }
    };
    View.OnClickListener localTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLocalTab();
        }
    };
    /**
     * Opens the online tab and reports a click event to two report targets.
     */
    View.OnClickListener onlineTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openMoreMusic();
            StatisticsManager.peekInstance().reportTo("click_more_music_bgm_page",
                    ReportType.TOUTIAO, ReportType.FACEU);
        }
    };
    /**
     * Stops the preview and resets each online adapter's play state to 0. It then hands the
     * selected id, path and name to the callbacks. The event is reported only when the parent is
     * one of the two video-edit fragments.
     */
    View.OnClickListener completeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stopPreview();
            if (onlineAdapters != null) {
                for (OnlineAudioAdapter a : onlineAdapters) {
                    a.setPlayState(0);
                }
            }
            if (chooseCallback != null) {
                chooseCallback.onChooseDone();
            }
            if (decorateCallback != null) {
                decorateCallback.onPicked(selectedAudioId, currentAudioPath, selectedAudioName);
            }
            if (getParentFragment() instanceof DecorateVideoFragment
                    || getParentFragment() instanceof VideoDecorateFragment) {
                reportMusicEvent(selectedTag, selectedAudioName, "return_video_edit_page");
            }
        }
    };
    MusicListAdapter.MusicSelectListener localMusicListener = new MusicListAdapter.MusicSelectListener() {
        @Override
        public void onSongSelected(int id, String path, String name, String tag) {
            if (!StringUtils.isEmpty(name)) {
                Logger.i("FragmentChooseAudio", "choose audio:%s", name);
            }
            // Clears the pending online request id, so the onPlayReady that answers an earlier
            // online tap no longer matches and cannot override this local choice.
            selectedId = -1;
            selectedAudioId = id;
            currentAudioPath = path;
            selectedAudioName = name;
            selectedTag = tag;
            // previewAudio also clears selectedPath, so onResume resumes this local track.
            previewAudio(currentAudioPath);
        }

        @Override
        public void onItemLongPress(final int id) {
            final ConfirmDialog dialog = new ConfirmDialog(getContext());
            dialog.setConfirmText(getString(R.string.str_del_confirm));
            dialog.setCancelText(getString(R.string.str_cancel));
            dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AudioInfo info = AppContext.getInstance().getAudioStorage().getAudio(id);
                    // Ids that audio storage does not know are ignored, and the dialog is not
                    // dismissed in that case.
                    if (info == null) {
                        return;
                    }
                    // The file is deleted before the storage record; the lookup above supplies the
                    // path.
                    FileUtil.deleteFile(new File(info.getPath()));
                    AppContext.getInstance().getAudioStorage().deleteAudio(id);
                    // Only the first entry with this id is removed, and the adapter is refreshed
                    // only when a match is found.
                    for (int i = 0; i < downloadedMusicList.size(); i++) {
                        if (downloadedMusicList.get(i).getId() == id) {
                            downloadedMusicList.remove(i);
                            localAdapter.setSongLists(downloadedMusicList, localMusicList);
                            break;
                        }
                    }
                    // Lets each online category show this track as downloadable again.
                    if (onlineAdapters != null) {
                        for (OnlineAudioAdapter a : onlineAdapters) {
                            a.resetDownloadStatus(id);
                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setContent(getString(R.string.str_doyou_confirm_del));
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }
    };
    /**
     * Registered for event 0 in onCreate and removed in onDestroyView. key is passed straight to
     * getAudio.
     */
    LongKeyCache.LongEventListener musicDownloadListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int event, final long key, int info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The new download goes to the top of the local list. While the user is on the
                    // online tab, a dot on the local tab flags the new download.
                    downloadedMusicList.add(0, AppContext.getInstance().getAudioStorage().getAudio(key));
                    localAdapter.setSongLists(downloadedMusicList, localMusicList);
                    if (!localTab.isSelected()) {
                        localTabDot.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {

            // The page change is handled on the next main-thread pass.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // currentPage decides which page onLoadFailed, onLoadSucceeded and retry act
                    // on.
                    currentPage = position;
                    if (onlineAdapters != null) {
                        if (position >= 0 && position < onlineAdapters.length) {
                            // An empty page shows the wait text and has no click handler;
                            // onLoadFailed later swaps in retry.
                            if (onlineAdapters[position].getItemCount() == 0) {
                                loadingLayout.setVisibility(View.VISIBLE);
                                loadingText.setText(getString(R.string.str_master_plz_wait));
                                loadingLayout.setOnClickListener(null);
                            } else {
                                loadingLayout.setVisibility(View.GONE);
                            }
                            // The selected page and its direct neighbours each get loadFirstPage.
                            // Example: selecting page 0 loads pages 0 and 1, and the -1 neighbour
                            // is skipped by the bounds check.
                            onlineAdapters[position].loadFirstPage();
                        }
                        if (position - 1 >= 0 && position - 1 < onlineAdapters.length) {
                            onlineAdapters[position - 1].loadFirstPage();
                        }
                        if (position + 1 >= 0 && position + 1 < onlineAdapters.length) {
                            onlineAdapters[position + 1].loadFirstPage();
                        }
                    }
                    categoryAdapter.setSelectedIndex(position);
                    // Centres the chosen category chip. Example: with a screen width of 1080 and a
                    // chip width of 200, offset is 440, so the chip spans from 440 to 640.
                    int offset = (CommonUtils.getScreenWidth() - AudioTypeAdapter.itemWidth) / 2;
                    horizontalLayoutManager.scrollToPositionWithOffset(position, offset);
                }
            });
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    AudioTypeAdapter.OnTypeClickListener categoryClickListener = new AudioTypeAdapter.OnTypeClickListener() {
        @Override
        public void onTypeClick(int position) {
            // The page change also reaches onPageSelected; setting the index here highlights the
            // chip at once.
            onlineViewPager.setCurrentItem(position, true);
            categoryAdapter.setSelectedIndex(position);
        }
    };
    OnlineAudioAdapter.Listener onlineMusicListener = new OnlineAudioAdapter.Listener() {
        @Override
        public void onPlay(int index, int audioId, String audioName, String tag) {
            pendingCategoryId = index;
            selectedId = audioId;
            categoryName = audioName;
            restoreNeeded = false;
            selectedTag = tag;
        }

        @Override
        public void onPlayReady(int index, int audioId, String path) {
            // Only the latest request counts. Example: a tap on track 5 in category 1 followed by
            // a tap on track 7 in category 2 makes the ready report for (1,5) be ignored.
            if ((index == pendingCategoryId) && (audioId == selectedId)) {
                selectedPath = path;

                // prepareSelection decides whether to play and stops the play state in the other
                // categories.
                if (prepareSelection(index)) {
                    playLocalFile(path);
                }
                // While the online tab is shown, the ready track becomes the selection that the
                // complete button returns, whether or not playback started.
                restoreNeeded = !localTab.isSelected();
                if (restoreNeeded) {
                    selectedAudioId = selectedId;
                    currentAudioPath = selectedPath;
                    selectedAudioName = categoryName;
                }
            }
        }

        @Override
        public void onItemSelected() {
            stopPreview();
            selectedPath = "";
        }

        @Override
        public void onPlayStop(int index, int audioId) {
            // A stop report clears the pending request only if it is the latest one.
            if ((index == pendingCategoryId) && (audioId == selectedId)) {
                selectedId = -1;
                pendingCategoryId = -1;
            }
        }

        @Override
        public void onLoadFailed(int index) {
            if (currentPage == index) {
                if (onlineAdapters != null) {
                    if (index < onlineAdapters.length && onlineAdapters[index] != null) {
                        if (onlineAdapters[index].getItemCount() == 0) {
                            loadingLayout.setVisibility(View.VISIBLE);
                            loadingText.setText(getString(R.string.str_neterror_click_tryagain));
                            loadingLayout.setOnClickListener(retryClickListener);
                        }
                    }
                }
            }
        }

        @Override
        public void onLoadSucceeded(int index) {
            if (currentPage == index) {
                loadingLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Category index of the latest online play request; -1 after that request stops.
     */
    int pendingCategoryId;
    /**
     * Audio id of the latest online request; -1 when it stopped or a local track was chosen.
     */
    int selectedId;
    /**
     * True when the latest ready online track was copied into the selection fields.
     */
    boolean restoreNeeded;
    int currentPage;
    /**
     * Reported together with the song name by reportMusicEvent.
     */
    String selectedTag = "";
    String categoryName;
    CountdownTimer.TimerListener tipsListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // hideTips(0) hides the tips at once, with hideAnimation.
            hideTips(0);
        }
    };
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Before the categories exist, this fetches the whole category list again. After that,
            // it reloads the visible page, and only when that page is still empty.
            if (onlineMode) {
                if (onlineAdapters != null) {
                    if (currentPage < onlineAdapters.length) {
                        if (onlineAdapters[currentPage].getItemCount() == 0) {
                            loadingText.setText(getString(R.string.str_master_plz_wait));
                            loadingLayout.setOnClickListener(null);
                            onlineAdapters[currentPage].loadFirstPage();
                        }
                    }
                }
            } else {
                loadOnlineMusic();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment that fails the cast is only logged.
        try {
            if (decorateCallback != null) {
                decorateCallback = (DecorateCallback) getParentFragment();
            }
            if (chooseCallback != null) {
                chooseCallback = (ChooseAudioCallback) getParentFragment();
            }
        } catch (Exception e) {
            Logger.i("FragmentChooseAudio", "get Listener is null");
        }
    }

    public void setDecorateCallback(DecorateCallback listener) {
        decorateCallback = listener;
    }

    public void setChooseCallback(ChooseAudioCallback listener) {
        chooseCallback = listener;
    }

    @Override
    public void onPause() {
        // Playback stops before super.onPause runs.
        stopPreview();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A ready online track wins. Next comes the local selection, but only while the local tab
        // is shown. Otherwise playback stops.
        if (!active) {
            stopPreview();
        } else {
            if (!StringUtils.isEmpty(selectedPath)) {
                playLocalFile(selectedPath);
            } else if ((!StringUtils.isEmpty(currentAudioPath)) && localTab.isSelected()) {
                previewAudio(currentAudioPath);
            } else {
                stopPreview();
            }
        }
    }

    public void setActive(boolean enabled) {
        active = enabled;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppContext.getInstance().getAudioStorage().addListener(0, musicDownloadListener);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppContext.getInstance().getAudioStorage().removeListener(0, musicDownloadListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_choose_audio, container, false);
        localTab = (RelativeLayout) rootView.findViewById(R.id.rl_frag_choose_audio_local);
        localTabText = (TextView) rootView.findViewById(R.id.tv_frag_choose_audio_local);
        localTabDot = (ImageView) rootView.findViewById(R.id.iv_frag_choose_audio_local_point);
        onlineTab = (RelativeLayout) rootView.findViewById(R.id.rl_frag_choose_audio_online);
        onlineTabText = (TextView) rootView.findViewById(R.id.tv_frag_choose_audio_online);

        onlineContainer = (RelativeLayout) rootView.findViewById(R.id.rl_frag_choose_audio_online_audio);
        categoryRecycler = (RecyclerView) rootView.findViewById(R.id.rv_frag_choose_audio_online_audio_bar);
        onlineViewPager = (ViewPager) rootView.findViewById(R.id.vp_frag_choose_audio_online_audio);

        localRecycler = (RecyclerView) rootView.findViewById(R.id.rv_frag_choose_audio_local_audio);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_choose_audio_content);
        completeButton = (Button) rootView.findViewById(R.id.btn_frag_choose_audio_complete);
        animContainer = (RelativeLayout) rootView.findViewById(R.id.rl_choose_audio_download_anim_layout);
        tipsContainer = rootView.findViewById(R.id.fl_popup_tips_container);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_frag_choose_audio_loading);
        loadingText = (TextView) rootView.findViewById(R.id.tv_frag_choose_audio_loading);
        // Both layout managers must exist before initView, which attaches localLayoutManager here
        // and leaves the horizontal one for the category bar.
        localLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        initView();
        return rootView;
    }

    void initView() {
        // Example: with a width of 1080 px at density 3, totalOffset = 540 - 45 = 495, startX =
        // 247 and indicatorOffset = 250, so the anchor is (250, itemTop).
        int totalOffset = CommonUtils.getScreenWidth() / 2 - CommonUtils.dpToPx(15.0F);
        int startX = totalOffset / 2;
        indicatorOffset = startX + CommonUtils.dpToPx(1.0F);
        anchorPoint = new PointF(indicatorOffset, itemTop);

        contentLayout.setOnClickListener(emptyClickListener);
        localTab.setOnClickListener(localTabClickListener);
        onlineTab.setOnClickListener(onlineTabClickListener);
        // The lists must be loaded before the adapter is built, because setSongLists passes them
        // straight in.
        loadLocalMusic();
        localAdapter = new MusicListAdapter(getActivity(), localMusicListener);
        localAdapter.setSongLists(downloadedMusicList, localMusicList);
        localRecycler.setLayoutManager(localLayoutManager);
        localRecycler.setAdapter(localAdapter);
        localRecycler.setHasFixedSize(false);

        completeButton.setOnClickListener(completeClickListener);
        // The local tab is the starting tab; a path set earlier through selectAudio starts
        // previewing here.
        showLocalTab();
    }

    /**
     * Example: with a start x of 840 and an anchor x of 250, the control x is 1090 / 3 ≈ 363.3,
     * while y stays at the start point's y.
     */
    PointF computeAnimPoint(PointF start, PointF end) {
        // x is a third of the summed x coordinates, y stays at the start's height
        return new PointF((end.x + start.x) / 3, start.y);
    }

    /**
     * Lets the host preset or clear the selection. A null or empty path stops playback, and the
     * adapter is updated only once the view exists.
     */
    public void selectAudio(int audioId, String audioPath) {
        selectedAudioId = audioId;
        currentAudioPath = audioPath;
        if (!StringUtils.isEmpty(currentAudioPath)) {
            previewAudio(currentAudioPath);
        } else {
            stopPreview();
        }

        if (localAdapter != null) {
            localAdapter.setSelectedId(selectedAudioId);
        }
    }

    /**
     * Returns every online adapter to play state 0 and drops the online-selection flag; the player
     * itself is not stopped.
     */
    public void resetOnlinePlayback() {
        if (onlineAdapters != null) {
            for (OnlineAudioAdapter a : onlineAdapters) {
                if (a.getPlayState() != 0) {
                    a.setPlayState(0);
                }
            }
        }

        restoreNeeded = false;
    }

    /**
     * Resets the online play states, hides the online views and the loading overlay, then restores
     * the local selection and its preview.
     */
    void showLocalTab() {
        if (onlineAdapters != null) {
            for (OnlineAudioAdapter a : onlineAdapters) {
                if (a.getPlayState() != 0) {
                    a.setPlayState(0);
                }
            }
        }
        loadingLayout.setVisibility(View.GONE);
        onlineContainer.setVisibility(View.GONE);
        localRecycler.setVisibility(View.VISIBLE);
        selectLocalTabStyle();

        restoreNeeded = false;
        localAdapter.selectById(selectedAudioId);
        if (!StringUtils.isEmpty(currentAudioPath)) {
            previewAudio(currentAudioPath);
        } else {
            stopPreview();
        }
    }

    /**
     * The online tab style is set first, so localTab.isSelected() turns false before any load
     * callback checks it. Playback is not stopped here.
     */
    void openMoreMusic() {
        selectOnlineTabStyle();
        localRecycler.setVisibility(View.GONE);
        loadOnlineMusic();
    }

    void selectLocalTabStyle() {
        // localTab.isSelected() serves throughout the class as the "local tab is shown" flag.
        localTab.setSelected(true);
        onlineTab.setSelected(false);
        localTab.setBackgroundResource(R.drawable.bg_switch_btn_left_selected);
        onlineTab.setBackgroundResource(R.drawable.bg_switch_btn_right_normal);
        localTabText.setTextColor(getResources().getColor(R.color.white));
        onlineTabText.setTextColor(getResources().getColor(R.color.app_color));
        localTabDot.setVisibility(View.GONE);
    }

    void selectOnlineTabStyle() {
        localTab.setSelected(false);
        onlineTab.setSelected(true);
        localTab.setBackgroundResource(R.drawable.bg_switch_btn_left_normal);
        onlineTab.setBackgroundResource(R.drawable.bg_switch_btn_right_selected);
        localTabText.setTextColor(getResources().getColor(R.color.app_color));
        onlineTabText.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * The player is stopped, released and nulled, so the next preparePlayer builds a new one. The
     * asset descriptor is closed after the player is released, and calling this with nothing open
     * does nothing.
     */
    public void stopPreview() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (assetFd != null) {
            try {
                assetFd.close();
            } catch (IOException e) {
                Logger.e("FragmentChooseAudio", "close audio descriptor", e);
            }
            assetFd = null;
        }
    }

    /**
     * Builds the player on first use. Otherwise reset() returns it to the idle state, which
     * MediaPlayer requires before a new setDataSource.
     */
    private void preparePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new SilentMediaPlayer(new SilentMediaPlayer.PlayerListener() {
                @Override
                public void onPauseRequested(boolean focusLostTransient) {
                    Logger.d("FragmentChooseAudio", "loss focus");
                    // Only a transient focus loss is handled. On the local tab the selection is
                    // cleared through selectAudio(0, null); on the online tab playback is paused
                    // and the adapters are reset.
                    if (focusLostTransient) {
                        if (localTab.isSelected()) {
                            selectAudio(0, null);
                        } else {
                            mediaPlayer.pause();
                            resetOnlineAdapters();
                        }
                    }
                }

                @Override
                public void onPlayStarted() {

                }

                @Override
                public void onPlayStopped() {

                }
            });
        } else {
            mediaPlayer.reset();
        }
    }

    private void previewAudio(String audioPath) {
        // Clearing selectedPath makes onResume restart this track rather than an online one.
        selectedPath = "";
        preparePlayer();
        if (!StringUtils.isEmpty(audioPath)) {
            startPreviewAudio(audioPath);
        }

    }

    private void startPreviewAudio(String path) {
        try {
            if (currentAudioPath.startsWith("assets://")) {
                assetFd = AppContext.getInstance().getContext().getAssets().openFd(path.substring("assets://".length()));
                // A negative declared length is AssetFileDescriptor.UNKNOWN_LENGTH, so the whole
                // descriptor is used; otherwise the offset and length pick the asset out of the
                // packed file.
                if (assetFd.getDeclaredLength() < 0) {
                    mediaPlayer.setDataSource(assetFd.getFileDescriptor());
                } else {
                    mediaPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getDeclaredLength());
                }
            } else {
                mediaPlayer.setDataSource(path);
            }

            // The listener captures the path at setup, so a prepare that finishes after the
            // selection changed is dropped instead of played.
            mediaPlayer.setOnPreparedListener(new PreviewPreparedListener(currentAudioPath));
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // On failure the player stays reset with no data source and nothing plays.
            Logger.e("FragmentChooseAudio", "setDataSource onPreviewAudioFailed!", e);
        }
    }

    /**
     * Used for online tracks once their file is ready; unlike previewAudio it leaves selectedPath
     * alone.
     */
    private void playLocalFile(String path) {
        preparePlayer();
        if (!StringUtils.isEmpty(path)) {

            playFileDescriptor(path);
        }
    }

    private void playFileDescriptor(String path) {
        try {
            FileInputStream fin = new FileInputStream(path);
            FileDescriptor fd = fin.getFD();
            mediaPlayer.setDataSource(fd);
            // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns.
            fin.close();
            // No staleness check is done here; the prepared track always starts.
            mediaPlayer.setOnPreparedListener(new LocalPreparedListener());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.e("FragmentChooseAudio", "setDataSource onPreviewAudioFailed!", e);
        }
    }

    void loadLocalMusic() {
        // The local list is replaced. Later duplicate names overwrite earlier ones in the map.
        localMusicList = LocalAudioProvider.getLocalAudios();
        for (AudioInfo info : localMusicList) {
            localMusicMap.put(info.getName(), info);
        }
        downloadedMusicList = AppContext.getInstance().getAudioStorage().getAllAudios();
        // Downloaded entries that duplicate a local one are dropped from storage
        List<AudioInfo> duplicates = new ArrayList<>();
        // The duplicates are collected first and removed in a second loop, because removing during
        // the for-each would throw ConcurrentModificationException. Only storage records are
        // deleted here, not files.
        for (AudioInfo info : downloadedMusicList) {
            if (localMusicMap.get(info.getName()) != null) {
                duplicates.add(info);
            }
        }
        for (AudioInfo info : duplicates) {
            downloadedMusicList.remove(info);
            AppContext.getInstance().getAudioStorage().deleteAudio(info.getId());
        }
    }

    public void loadOnlineMusic() {
        // There are three cases: a request in flight shows the wait text, categories already
        // loaded are shown again, and anything else sends the request.
        if (loadingMusic) {
            onlineContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setOnClickListener(null);
            loadingText.setText(getString(R.string.str_master_plz_wait));
        } else if (musicCategories != null && musicCategories.size() > 0) {
            loadingLayout.setVisibility(View.GONE);
            onlineContainer.setVisibility(View.VISIBLE);
        } else {
            onlineContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.setOnClickListener(null);
            loadingText.setText(getString(R.string.str_master_plz_wait));
            loadingMusic = true;
            Map<String, Object> params = new HashMap<>();
            // The request carries the account uid and token and musicvr "0".
            params.put("uid", AppContext.getInstance().getAccount().getUid());
            params.put("token", AppContext.getInstance().getAccount().getToken());
            params.put("musicvr", "0");
            HttpRequest request = new HttpRequest(ApiUrls.musicUrl, params,
                    null);
            AppContext.getInstance().getHttpManager().send(request, new MusicListCallback());
        }
    }

    public interface ChooseAudioCallback {
        void onChooseDone();
    }

    /**
     * Asks the adapter at index for its next page when scrolling settles on the last item after a
     * downward scroll.
     */
    class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        int index;
        boolean scrollingDown = false;

        public LoadMoreScrollListener(int index) {
            super();
            this.index = index;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastPosition = layoutManager.findLastVisibleItemPosition();
            // State 0 is SCROLL_STATE_IDLE. Example: with 20 items, last visible position 19 and a
            // last dy of 12, loadNextPage is called; if the last dy was 0 or negative, it is not.
            if ((newState == 0)
                    && ((lastPosition == layoutManager.getItemCount() - 1)) && scrollingDown) {
                if (onlineAdapters != null) {
                    if (index < onlineAdapters.length) {
                        onlineAdapters[index].loadNextPage();
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only the most recent scroll delta counts, so a final upward drag cancels loading
            // more.
            if (dy > 0) {
                scrollingDown = true;
            } else {
                scrollingDown = false;
            }
        }
    }

    /**
     * Builds one RecyclerView, layout manager, adapter and scroll listener per category, all at
     * the same index. That index is also given to the adapter, so its callbacks name their
     * category.
     */
    void setupOnlineCategories() {
        onlineMode = true;
        categoryAdapter = new AudioTypeAdapter(getActivity(), categoryClickListener);
        categoryRecycler.setLayoutManager(horizontalLayoutManager);
        // Extra right spacing is added between chips only outside compact mode.
        if (!DeviceInfo.isCompactMode()) {
            categoryRecycler.addItemDecoration(new RightSpacingDecoration(StringUtils.dpToPx(getActivity(), 10.0F)));
        }
        categoryRecycler.setAdapter(categoryAdapter);
        categoryRecycler.setHasFixedSize(false);
        categoryRecycler.setItemAnimator(null);

        int len = musicCategories.size();
        musicRecyclerViews = new RecyclerView[len];
        onlineLayoutManagers = new LinearLayoutManager[len];
        onlineAdapters = new OnlineAudioAdapter[len];
        scrollListeners = new LoadMoreScrollListener[len];
        List<RecyclerView> recyclerList = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            musicRecyclerViews[i] = (RecyclerView) View.inflate(getContext()
                    , R.layout.layout_recyclerview_base, null);
            onlineLayoutManagers[i] = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            onlineAdapters[i] = new OnlineAudioAdapter(getActivity(), animationListener, i, musicCategories.get(i), localMusicMap);
            onlineAdapters[i].setListener(onlineMusicListener);
            scrollListeners[i] = new LoadMoreScrollListener(i);

            musicRecyclerViews[i].setLayoutManager(onlineLayoutManagers[i]);
            musicRecyclerViews[i].setAdapter(onlineAdapters[i]);
            musicRecyclerViews[i].setHasFixedSize(false);
            musicRecyclerViews[i].setItemAnimator(null);
            // Each page's scroll listener carries that page's index so it loads more for the right
            // adapter.
            musicRecyclerViews[i].setOnScrollListener(scrollListeners[i]);
            recyclerList.add(musicRecyclerViews[i]);
        }
        categoryAdapter.setTypes(musicCategories);
        RecyclerPagerAdapter pagerAdapter = new RecyclerPagerAdapter();
        onlineViewPager.setAdapter(pagerAdapter);
        // The page listener is added before the pages and the current item are set.
        onlineViewPager.addOnPageChangeListener(pageChangeListener);
        pagerAdapter.setPages(recyclerList);

        // Selecting the page that is already current fires no onPageSelected, so page 0 is loaded
        // here; any other initialPage is loaded through the listener.
        onlineViewPager.setCurrentItem(initialPage);
        if (onlineAdapters[initialPage] != null) {
            if (initialPage == 0) {
                onlineAdapters[initialPage].loadFirstPage();
            }
        }
        categoryAdapter.setSelectedIndex(initialPage);
    }

    protected void hideTips(long showTime) {
        // A container that is still a ViewStub has not been inflated.
        if (tipsContainer instanceof ViewStub) {
            // the tips view is not inflated yet, nothing to hide
        } else if (0 != showTime) {
            // A nonzero time schedules the hide; the timer's tick calls hideTips(0).
            tipsTimer.start(showTime);
        } else {
            tipsContainer.setAnimation(hideAnimation);
            tipsContainer.setVisibility(View.GONE);
        }
    }

    void resetOnlineAdapters() {
        if (onlineAdapters != null) {
            for (OnlineAudioAdapter a : onlineAdapters) {
                if (a.getPlayState() != 0) {
                    a.setPlayState(0);
                }
            }
        }
    }

    /**
     * Returns true only when the fragment is active, the online tab is shown and the adapters
     * exist. In that case every category except index is reset and index keeps its state; in all
     * other cases every category is reset.
     */
    boolean prepareSelection(int index) {
        boolean preview = false;
        if (!active) {
            resetOnlineAdapters();
        } else if (localTab.isSelected()) {
            resetOnlineAdapters();
        } else {
            if (onlineAdapters != null) {
                for (int i = 0; i < onlineAdapters.length; i++) {
                    if (i != index) {
                        onlineAdapters[i].setPlayState(0);
                    }
                }
                preview = true;
            }
        }

        return preview;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again does not restart playback.
        if (hidden) {
            stopPreview();
        }
    }

    void reportMusicEvent(String tag, String name, String event) {
        Map<String, String> map = new HashMap<>();
        map.put("song", name);
        map.put("tag", tag);
        // The song and tag go to both report targets.
        StatisticsManager.peekInstance().reportTo(event, map,
                new ReportType[]{ReportType.TOUTIAO, ReportType.FACEU});
    }

    class MusicListCallback implements HttpRequest.HttpCallback {

        @Override
        public void onSuccess(HttpRequest request, JSONObject obj) {
            List<AudioType> types = new ArrayList<>();
            try {
                // The response is read from data.music: "urlpre" is the prefix given to every
                // category, "check" is the id of the category to open first, and "first" lists the
                // categories with keys i, n and r.
                JSONObject musicObj = obj.getJSONObject("data").getJSONObject("music");
                urlPrefix = musicObj.getString("urlpre");
                int index = StringUtils.parseInt(musicObj.getString("check"));
                JSONArray firstArray = musicObj.getJSONArray("first");
                for (int i = 0; i < firstArray.length(); i++) {
                    AudioType audioType = new AudioType();
                    JSONObject object = firstArray.getJSONObject(i);
                    audioType.setId(StringUtils.parseInt(object.getString("i")));
                    audioType.setName(object.getString("n"));
                    audioType.setSortOrder(StringUtils.parseInt(object.getString("r")));
                    audioType.setPrefix(urlPrefix);
                    types.add(audioType);
                    if (index == audioType.getId()) {
                        initialPage = i;
                    }
                }
            } catch (JSONException e) {
                Logger.e("FragmentChooseAudio", "get music error:" + e.toString());
            }
            // Assigned on the callback thread before the post. An empty result leaves
            // musicCategories empty, so a later loadOnlineMusic sends the request again.
            musicCategories = types;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    onlineContainer.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    // With no categories, the container is shown but no pages are built.
                    if (musicCategories.size() > 0) {
                        setupOnlineCategories();
                    }
                }
            });
            // Cleared right away on the callback thread, not inside the posted runnable.
            loadingMusic = false;
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject obj) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The failure screen offers retry, which sends the category request again
                    // while onlineMode is false.
                    loadingMusic = false;
                    onlineContainer.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setOnClickListener(retryClickListener);
                    loadingText.setText(getString(R.string.str_neterror_click_tryagain));
                }
            });
            Logger.i("FragmentChooseAudio", "get music error");
        }
    }

    /**
     * Starts a prepared preview only if it still matches the selection.
     */
    class PreviewPreparedListener implements MediaPlayer.OnPreparedListener {

        String path;

        public PreviewPreparedListener(String audioPath) {
            path = audioPath;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // A path that differs from currentAudioPath means the selection changed during
            // preparation, so this player is released. The field is nulled only if it still holds
            // this same instance, so a newer player is kept.
            if (!path.equals(currentAudioPath)) {
                mp.stop();
                mp.release();
                if (mp == mediaPlayer) {
                    mediaPlayer = null;
                }
            } else {
                mp.start();
            }
        }
    }

    class LocalPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Starts without checking the path; playFileDescriptor relies on the onPlayReady match
            // done earlier.
            mp.start();
        }
    }

}
