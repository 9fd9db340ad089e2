/*
 * Backs a RecyclerView list of online songs for one category. Pages of AudioInfo are fetched over
 * HTTP, filtered against a shared song map, and shown as 45dp rows followed by one footer row that
 * reflects the paging state. Each row tracks a download status in statusMap, and at most one row
 * is the playing row, given by playingId and playState. Tapping a row's download area starts a
 * DownloadManager transfer; its callback updates progress, saves the song to audio storage and
 * marks it downloaded. Tapping the row itself asks the Listener to play, downloading first when
 * the file is absent and signalling onPlayReady once it is saved.
 */
package com.lemon.faceu.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.database.AudioInfo;
import com.lemon.faceu.common.download.HttpSceneGetAudioListInfoV2;
import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.download2.DownloadManager;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineAudioAdapter extends RecyclerView.Adapter {


    Context mContext;
    /**
     * Songs in display order; this list grows only by appending filtered pages in loadCallback.
     */
    List<AudioInfo> items;
    /**
     * Size of items plus one for the footer, set after each successful page; it stays 0 until the
     * first page arrives, so not even the footer shows before then.
     */
    int itemCount = 0;
    int categoryId;

    /**
     * Told after a song's file has been saved to storage, with the adapter position the download
     * was started from.
     */
    interface DownloadCompleteListener {
      void onDownloadComplete(int position, int songId, int categoryId);
    }

    DownloadCompleteListener downloadListener;

    /**
     * Row holder whose show methods set the download area and the play controls separately, so a
     * row can be downloading and try-loading at the same time.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout contentView;
        RelativeLayout clickContent;
        TextView nameView;
        ImageView downloadFailedIcon;
        TextView downloadView;
        TextView downloadedView;
        ProgressBar progressBar;
        ImageView bottomDivider;
        Button playButton;
        Button pauseButton;
        ProgressBar tryLoadingBar;

        public ItemViewHolder( View itemView ) {
            super(itemView);

            contentView = (RelativeLayout)itemView.findViewById(R.id.rl_online_audio_item);
            clickContent = (RelativeLayout)itemView.findViewById(R.id.rl_online_audio_item_click_content);
            downloadFailedIcon = (ImageView)itemView.findViewById(R.id.iv_online_audio_item_download_failed);
            nameView = (TextView)itemView.findViewById(R.id.tv_online_audio_item_name);
            downloadView = (TextView)itemView.findViewById(R.id.tv_online_audio_item_download);
            downloadedView = (TextView)itemView.findViewById(R.id.tv_online_audio_item_downloaded);
            progressBar = (ProgressBar)itemView.findViewById(R.id.pb_online_audio_item_loading);
            bottomDivider = (ImageView)itemView.findViewById(R.id.iv_online_audio_item_bottom_divider);
            playButton = (Button)itemView.findViewById(R.id.btn_online_audio_item_play);
            pauseButton = (Button)itemView.findViewById(R.id.btn_online_audio_item_pause);
            tryLoadingBar = (ProgressBar)itemView.findViewById(R.id.pb_online_audio_item_try_loading);
        }

        /**
         * The full progress bar behind the label forms the button background; fitTextWidth then
         * sizes the bar to the label's text.
         */
        void showDownloadButton() {
            downloadedView.setVisibility(View.GONE);
            downloadView.setText(R.string.str_download);
            downloadView.setTextColor(whiteColor);
            downloadView.setVisibility(View.VISIBLE);
            progressBar.setProgress(100);
            progressBar.setVisibility(View.VISIBLE);
            downloadFailedIcon.setVisibility(View.GONE);

            fitTextWidth(downloadView, progressBar);
        }

        /**
         * Leaves the label text and bar progress alone, because startDownload and onProgress set
         * them to the current percentage.
         */
        void showDownloading() {
            downloadedView.setVisibility(View.GONE);
            downloadView.setTextColor(whiteColor);
            downloadView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            downloadFailedIcon.setVisibility(View.GONE);
        }

        void showDownloaded() {
            downloadView.setVisibility(View.GONE);
            downloadedView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            downloadFailedIcon.setVisibility(View.GONE);
        }

        void showDownloadFailed() {
            downloadView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            downloadFailedIcon.setVisibility(View.VISIBLE);
        }

        /**
         * The plain name colour marks a row that isn't playing; the pause and try-loading states
         * use the accent colour.
         */
        void showPlayButton() {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            tryLoadingBar.setVisibility(View.GONE);
            nameView.setTextColor(textColor);

        }

        void showPauseButton() {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            tryLoadingBar.setVisibility(View.GONE);
            nameView.setTextColor(accentColor);
        }

        void showTryLoading() {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            tryLoadingBar.setVisibility(View.VISIBLE);
            nameView.setTextColor(accentColor);

        }
    }

    /**
     * Footer row; which show method runs is chosen from footerState in onBindViewHolder.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout loadingView;
        RelativeLayout contentView;
        TextView statusView;

        public FooterViewHolder( View itemView ) {
            super(itemView);

            contentView = (RelativeLayout)itemView.findViewById(R.id.rl_online_audio_footview_item_content);
            loadingView = (RelativeLayout)itemView.findViewById(R.id.rl_online_audio_footview_item_loading);
            statusView = (TextView)itemView.findViewById(R.id.tv_online_audio_footview_item_status);

        }

        void showLoading() {
            loadingView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
        }

        void showNoMore() {
            loadingView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(mContext.getString(R.string.str_dear_no_more_left));
        }

        void showNetworkError() {
            loadingView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(mContext.getString(R.string.str_network_failed));
        }

        void showLoadMore() {
            loadingView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(mContext.getString(R.string.str_push_load_more));
        }

    }

    Listener listener;

    /**
     * Brings HTTP and download callbacks back to the main thread before they touch list state or
     * notify the RecyclerView.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Map keyed by song name, held by reference; any fetched song whose name is already a key is
     * left out of this list.
     */
    HashMap<String, AudioInfo> songMap;
    /**
     * Song id to download status: 0 not downloaded, 1 downloading, 2 downloaded, 3 failed. Clicks
     * on songs without an entry do nothing.
     */
    HashMap<Integer, Integer> statusMap;

    int whiteColor;
    int hintColor;

    String prefix;
    String name;
    /**
     * Index of the next page to request; it advances only when a page returns at least one song.
     */
    int page;
    int pageId;
    /**
     * Set in refreshStatuses from the number of songs held; when false the footer content is
     * hidden.
     */
    boolean hasMore = false;

    /**
     * Id of the row that is playing or waiting to play; -1 means none, so every row shows its play
     * button.
     */
    int playingId = -1;
    int playState = 0;  //// 0: stop, 1:play, 2:try loading


    /**
     * Footer state: 0 loading, 1 no more, 2 network error, 3 can load more. It starts at 0, which
     * loadNextPage treats as busy until the first page answers.
     */
    int footerState;



    /**
     * The colours are read once here, and the song map is stored as passed. The listener argument
     * becomes downloadListener; the play Listener is set separately through setListener.
     */
    public OnlineAudioAdapter(Context context, DownloadCompleteListener listener, int categoryId, AudioType pageItem,
                              HashMap<String, AudioInfo> songMap) {
        mContext = context;
        statusMap = new HashMap<>();
        downloadListener = listener;
        hintColor = mContext.getResources().getColor(R.color.app_text_hint);
        whiteColor = mContext.getResources().getColor(R.color.white);
        items = new ArrayList<AudioInfo>();
        this.categoryId = categoryId;
        this.songMap = songMap;
        pageId = pageItem.getId();
        prefix = pageItem.getPrefix();
        name = pageItem.getName();
        page = 0;
        accentColor = mContext.getResources().getColor(R.color.app_color);
        textColor = mContext.getResources().getColor(R.color.app_text);

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clearing playingId makes every row rebind with its play button, whatever state is given.
     */
    public void setPlayState(int state) {
        playingId = -1;
        playState = state;
        notifyDataSetChanged();
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * Ignored while a request is in flight or once any songs are loaded, so repeated calls fetch
     * page 0 only once.
     */
    public void loadFirstPage() {

        if (loading || items.size() != 0) {
            return;
        }

        page = 0;
        loading = true;
        new HttpSceneGetAudioListInfoV2(prefix, name, pageId, page, loadCallback).start();

    }

    boolean loading = false;
    /**
     * Called off the main thread; the whole body is posted to mainHandler because it changes items
     * and notifies the RecyclerView.
     */
    HttpSceneGetAudioListInfoV2.AudioListListener loadCallback = new HttpSceneGetAudioListInfoV2.AudioListListener() {
        @Override
        public void onAudioList(final List<AudioInfo> songs) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loading = false;

                    // A null list means the request failed. With rows already shown, the footer
                    // shows a network error that loadNextPage can retry; otherwise the listener is
                    // told the category failed to load.
                    if (songs == null) {

                        if (items.size() > 0) {
                            footerState = 2;

                        } else if (listener != null) {
                            listener.onLoadFailed(categoryId);
                        }

                        notifyDataSetChanged();

                        return;

                    }

                    if (listener != null) {
                        listener.onLoadSucceeded(categoryId);
                    }

                    // An empty page ends paging. Otherwise the next request asks for the following
                    // page: after page 0 returns 15 songs, page becomes 1 and the footer invites
                    // more.
                    if (songs.size() == 0) {
                        footerState = 1;
                    } else {
                        page++;
                        footerState = 3;
                    }

                    // Matches are removed in a second pass because removing from songs while
                    // iterating it would throw ConcurrentModificationException.
                    List<AudioInfo> removedList = new ArrayList<AudioInfo>();

                    for (AudioInfo item : songs) {

                        if (songMap.get(item.getName()) != null) {
                            removedList.add(item);
                        }
                    }

                    for (AudioInfo item : removedList) {
                        songs.remove(item);
                    }

                    for (int i = 0; i < songs.size(); ++i) {
                        items.add(songs.get(i));
                    }

                    // The extra slot is the footer row, which getItemViewType places last.
                    itemCount = items.size() + 1;

                    // New songs need a statusMap entry before they are bound, or their clicks are
                    // ignored.
                    refreshStatuses();

                    notifyDataSetChanged();

                }
            });
        }
    };

    /**
     * Only songs this adapter already tracks are updated, and the change is posted so it can be
     * called from any thread.
     */
    public void markDownloaded(int songId) {
        if (statusMap.get(songId) != null) {
            final int aSongId = songId;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statusMap.put(aSongId, 2);
                    notifyDataSetChanged();
                }
            });
        }
    }
    /**
     * Only a page offer (3) or a failed load (2) can start a request; 0 means one is in flight and
     * 1 means there are no more pages. Setting 0 and refreshing the footer first blocks a second
     * request while the spinner shows.
     */
    public void loadNextPage() {
        if (footerState == 1 || footerState == 0) {
            return;
        }

        if (footerState == 3 || footerState == 2) {

            footerState = 0;
            notifyItemChanged(itemCount-1);
            new HttpSceneGetAudioListInfoV2(prefix, name, pageId, page, loadCallback).start();
        }

    }

    /**
     * Songs already in audio storage are marked downloaded. Others get 0 only when untracked, so a
     * running download (1) or a failure (3) keeps its status when a later page calls this again.
     */
    void refreshStatuses() {


        for (int i = 0; i < items.size(); ++i) {
            AudioInfo item = items.get(i);

            if (AppContext.getInstance().getAudioStorage().getAudio(item.getId()) == null) {


                if (statusMap.get(item.getId()) == null) {
                    statusMap.put(item.getId(), 0);
                }

            } else {
                statusMap.put(item.getId(), 2);
            }

        }

        // With 13 songs in total the footer content is hidden; with 14 or more it shows.
        if (items.size() < 14) {
            hasMore = false;
        } else {
            hasMore = true;
        }
    }

    /**
     * Returns a tracked song to the not-downloaded state unless storage records it; ids that
     * aren't tracked are ignored.
     */
    public void resetDownloadStatus(int songId) {
        if (statusMap.get(songId) != null) {

            if (AppContext.getInstance().getAudioStorage().getAudio(songId) != null) {
                return;
            }

            statusMap.put(songId, 0);
            notifyDataSetChanged();

        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    int textColor;
    int accentColor;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        // Rows are inflated without a parent, so the full-width 45dp layout params are set
        // explicitly.
        if (viewType == 0) {

            View view = View.inflate(mContext, R.layout.online_audio_item, null);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    CommonUtils.dpToPx(45f));

            view.setLayoutParams(params);

            holder = new ItemViewHolder(view);

        } else if (viewType == 1) {

            View view = View.inflate(mContext, R.layout.online_audio_footview_item, null);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                    CommonUtils.dpToPx(45f));

            view.setLayoutParams(params);

            holder = new FooterViewHolder(view);

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        // Type 0 rows are songs; the last position is the footer.
        if (getItemViewType(position) == 0) {

            ItemViewHolder itemHolder = (ItemViewHolder)holder;

            final AudioInfo info = items.get(position);

            // Only the playing row follows playState. Stopped shows play and a tap starts it
            // again; playing shows pause and a tap stops it; try-loading ignores taps until the
            // download ends.
            if (playingId == info.getId()) {
                switch (playState) {
                    case 0:
                        itemHolder.showPlayButton();
                        itemHolder.contentView.setOnClickListener(new PlayClickListener(itemHolder.progressBar, itemHolder.downloadView, position, info));
                        break;
                    case 1:
                        itemHolder.showPauseButton();
                        itemHolder.contentView.setOnClickListener(new SelectClickListener(info, position));
                        break;
                    case 2:
                        itemHolder.showTryLoading();
                        itemHolder.contentView.setOnClickListener(null);
                        break;
                }
            } else {
                itemHolder.showPlayButton();
                itemHolder.contentView.setOnClickListener(new PlayClickListener(itemHolder.progressBar, itemHolder.downloadView, position, info));
            }

            itemHolder.nameView.setText(info.getName());
            // The tag ties the progress bar to this song's id, so progress for a song is never
            // drawn on a recycled row that now shows another song.
            itemHolder.progressBar.setTag(R.id.audio_pb_key, info.getId());

            if (position == getItemCount() - 1) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)itemHolder.bottomDivider.getLayoutParams();
                params.leftMargin = CommonUtils.dpToPx(0f);
                itemHolder.bottomDivider.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)itemHolder.bottomDivider.getLayoutParams();
                params.leftMargin = CommonUtils.dpToPx(10f);
                itemHolder.bottomDivider.setLayoutParams(params);
            }

            // The download area has its own listener, which acts only for statuses 0 and 3.
            itemHolder.clickContent.setOnClickListener(
                    new DownloadClickListener(itemHolder.progressBar, itemHolder.downloadView, position, info));

            // With no status entry, the download area is left as this holder last showed it.
            if (statusMap.get(info.getId()) != null) {
                switch (statusMap.get(info.getId())) {
                    case 0:
                        itemHolder.showDownloadButton();
                        break;
                    case 1:
                        itemHolder.showDownloading();
                        break;
                    case 2:
                        itemHolder.showDownloaded();
                        break;
                    case 3: {
                        itemHolder.showDownloadFailed();
                        break;
                    }
                }
            }



        } else {
            // Footer text follows footerState; the content is then shown or hidden by hasMore.
            switch (footerState) {
                case 0:
                    ((FooterViewHolder)holder).showLoading();
                    break;
                case 1:
                    ((FooterViewHolder)holder).showNoMore();
                    break;
                case 2:
                    ((FooterViewHolder)holder).showNetworkError();
                    break;
                case 3:
                    ((FooterViewHolder)holder).showLoadMore();
                    break;
            }

            ((FooterViewHolder)holder).contentView.setVisibility(
                    hasMore ? View.VISIBLE : View.GONE);

        }


    }

    @Override
    public int getItemCount() {

        return itemCount;
    }



    /**
     * Starts a download for a not-downloaded or failed song; taps while downloading or downloaded
     * do nothing. Each click is bracketed by the trace engine's enter and exit calls, including on
     * the early return.
     */
    @NBSInstrumented
    class DownloadClickListener implements View.OnClickListener {
        ProgressBar progressBar;
        TextView textView;
        int position;
        AudioInfo song;

        DownloadClickListener(ProgressBar pb,TextView textView, int position, AudioInfo song) {
            this.position = position;
            this.song = song;
            this.progressBar = pb;
            this.textView = textView;
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (statusMap.get(song.getId()) == null) {
              NBSEventTraceEngine.onClickEventExit();
              return;
            }
            switch (statusMap.get(song.getId())) {
                case 0:
                    startDownload(position, song, progressBar, textView);
                    break;
                case 3: {
                    startDownload(position, song, progressBar, textView);
                    break;
                }
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Files are named by the MD5 of the song URL under the audio directory, so a song always maps
     * to one path; any file already there is deleted so the transfer starts fresh.
     */
    String startDownload(int position, AudioInfo info, ProgressBar pb, TextView textView) {

        String fullPath = PathConfig.audioPath + "/" + CommonUtils.md5(info.getUrl());

        if (FileUtil.fileExists(fullPath)) {
            FileUtil.deleteByPath(fullPath);
        }

        // The status is set before notifyItemChanged, so the rebind shows the downloading state
        // with the 0% just written.
        statusMap.put(info.getId(), 1);

        pb.setProgress(0);
        textView.setTextColor(whiteColor);
        textView.setText("0%");

        notifyItemChanged(position);

        // The transfer uses the prefix plus the song URL, while the local file name hashes the
        // song URL alone.
        DownloadManager.getInstance().download(prefix + info.getUrl(), fullPath, new DownloadCallback(pb, textView, position, info));

        reportSongEvent(info.getTypeName(), info.getName(), "download_song_bgm_page");

        return fullPath;

    }

    @Override
    public int getItemViewType(int position) {

        // The footer is always the last position; while itemCount is 0 there are no positions to
        // ask about.
        return position == getItemCount() - 1 ? 1 : 0;
    }

    interface Listener {
        void onItemSelected();
        void onPlay(int categoryId, int songId, String songName, String typeName);
        void onPlayStop(int categoryId, int songId);
        void onPlayReady(int categoryId, int songId, String path);

        void onLoadFailed(int categoryId);
        void onLoadSucceeded(int categoryId);
    }

    /**
     * One instance per started download, holding the views and position it began with; those views
     * may later belong to another song, which onProgress checks.
     */
    class DownloadCallback implements DownloadListener {

        ProgressBar progressBar;
        TextView textView;
        int position;
        AudioInfo song;

        DownloadCallback(ProgressBar pb, TextView textView, int position, AudioInfo song) {
            this.progressBar = pb;
            this.textView = textView;
            this.position = position;
            this.song = song;
        }

        /**
         * The storage save runs on the download callback's thread; status and listener updates are
         * posted to the main thread.
         */
        @Override
        public void onSuccess(String url, String path) {

            final String fullPath = PathConfig.audioPath + "/" + CommonUtils.md5(song.getUrl());

            song.setUsed(0);
            song.setPath(fullPath);
            AppContext.getInstance().getAudioStorage().save(song);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    statusMap.put(song.getId(), 2);

                    if (downloadListener != null) {
                        downloadListener.onDownloadComplete(position, song.getId(), categoryId);
                    }
                    // If the user was waiting to play this song, playback moves to playing and the
                    // listener gets the saved path.
                    if (song.getId() == playingId) {
                        playState = 1;

                        if (listener != null) {
                            listener.onPlayReady(categoryId, song.getId(), fullPath);
                        }

                    }
                    notifyItemChanged(position);
                }
            });
        }

        @Override
        public void onProgress(final float progress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar.getTag(R.id.audio_pb_key) == null) {
                        return;
                    }

                    // Progress arrives as a fraction, so 0.437 gives 43.
                    int percen = (int) (progress * 100);

                    // Skips the update when the recycled bar now carries another song's id.
                    if (song.getId() != (int)progressBar.getTag(R.id.audio_pb_key)) {
                        return;
                    }

                    progressBar.setProgress(percen);

                    textView.setTextColor(whiteColor);
                    textView.setText(percen + "%");

                }
            });
        }

        @Override
        public void onFailure(String errMsg) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // A failed download of the song awaiting playback cancels the pending play and
                    // clears the playing row.
                    if (song.getId() == playingId) {
                        playState = 0;
                        if (listener != null) {
                            listener.onPlayStop(categoryId, song.getId());

                        }
                        playingId = -1;
                    }

                    statusMap.put(song.getId(), 3);
                    notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Measuring with UNSPECIFIED specs gives the label's natural width, which the bar then copies
     * so the button background fits the text.
     */
    private void fitTextWidth(TextView textView, ProgressBar progressBar) {
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));


        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
        layoutParams.width = textView.getMeasuredWidth();
        progressBar.setLayoutParams(layoutParams);
    }


    /**
     * Handles taps on a row that isn't currently playing, or whose playback was stopped.
     */
    @NBSInstrumented
    class PlayClickListener implements View.OnClickListener {

        ProgressBar progressBar;
        TextView textView;
        int position;
        AudioInfo song;

        public PlayClickListener(ProgressBar pb, TextView tv, int position, AudioInfo info) {
            this.progressBar = pb;
            this.textView = tv;
            this.position = position;
            this.song = info;
        }

        @Override
        public void onClick(View v) {
          NBSEventTraceEngine.onClickEventEnter(v, this);
           if (listener != null) {
               listener.onItemSelected();
           }

            // onItemSelected fires even for untracked songs, which then do nothing else.
            if (statusMap.get(song.getId()) == null) {
              NBSEventTraceEngine.onClickEventExit();
                return;
            }

            if (listener != null) {
                listener.onPlay(categoryId, song.getId(), song.getName(), song.getTypeName());
                reportSongEvent(song.getTypeName(), song.getName(), "play_song_bgm_page");
            }

            String fullPath = PathConfig.audioPath + "/" + CommonUtils.md5(song.getUrl());

            // Set before the switch so the rebinding rows and any download callback treat this
            // song as the one awaiting play.
            playingId = song.getId();
            playingUrl = prefix + song.getUrl();




            // Not downloaded or failed: wait in try-loading and download now. Downloading: wait
            // for that download's onSuccess. Downloaded: play at once.
            switch (statusMap.get(song.getId())) {
                case 0:
                case 3:
                    playState = 2;
                    startDownload(position, song, this.progressBar,this.textView);
                    break;
                case 1:

                    playState = 2;
                    break;
                case 2:
                    playState = 1;
                    break;
            }

            // Rebinds every row, so a row that was playing before returns to its play button.
            notifyDataSetChanged();
            if (listener != null && playState == 1) {
                listener.onPlayReady(categoryId, song.getId(), fullPath);
            }
          NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Bound to the playing row; a tap stops playback but keeps playingId, so the row rebinds with
     * a play button that restarts this song.
     */
    @NBSInstrumented
    class SelectClickListener implements View.OnClickListener {

        AudioInfo song;
        int position;

        public SelectClickListener(AudioInfo info, int position) {
            song = info;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
          NBSEventTraceEngine.onClickEventEnter(v, this);
            playState = 0;
            notifyItemChanged(position);
            if (listener != null) {
                listener.onItemSelected();
            }
          NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Set on each play tap to the full download URL of the song.
     */
    String playingUrl = "";


    /**
     * Sends the song name and tag under the event name given by type to two report targets.
     */
    void reportSongEvent(String tag, String song, String type) {
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("song", song);
        reportMap.put("tag", tag);

        StatisticsManager.peekInstance().reportTo(type, reportMap, new ReportType[]{ReportType.TOUTIAO, ReportType.FACEU});

    }
}
