/*
 * Backs a RecyclerView that lists background songs for selection, in rows of three view types: a
 * fixed "no music" row at position 0, section title rows, and song rows. setSongLists fixes the
 * layout: title at 1, then downloaded songs, then a second title and the local songs, or only the
 * local songs when nothing is downloaded. Each bind installs click listeners that write the shared
 * selectedId, refresh the whole list and report the choice to MusicSelectListener. Picking a
 * downloaded song not yet used clears its badge by marking it used and saving it.
 */
package com.lemon.faceu.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.database.AudioInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.data.FuApplication;
import com.lemon.faceu.filter.FilterTextUtil;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配乐列表标签头视图适配器
 */

public class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /*默认选中*/
    int selectedId = 0;

    /**
     * True only when the last setSongLists call got a non-empty downloaded list; this decides
     * whether position arithmetic reserves the downloaded section and its extra title row.
     */
    Boolean hasDownloaded = false;

    Context mContext;

    List<AudioInfo> localList = new ArrayList<>();
    List<AudioInfo> downloadedList = new ArrayList<>();

    MusicSelectListener listener;

    int selectedColor;
    int normalColor;

    /**
     * Cached row count set by setSongLists: local + 2 without downloads, downloaded + local + 3
     * with them; it stays 0 until the first call with a non-null local list.
     */
    int itemCount = 0;

    public MusicListAdapter(Context context, MusicSelectListener musicSelectListener) {
        mContext = context;
        listener = musicSelectListener;
        selectedColor = mContext.getResources().getColor(R.color.app_color);
        normalColor = mContext.getResources().getColor(R.color.app_text);
    }

    /**
     * Callback for the hosting screen; an id of 0 with empty strings means "no music" was chosen.
     */
    interface MusicSelectListener {
        void onSongSelected(int id, String path, String name, String typeName);

        void onItemLongPress(int songId);
    }

    /*点击配乐*/
    @NBSInstrumented
    class HeaderClickListener implements View.OnClickListener {
        /**
         * Hides the adapter's selectedId; onClick copies this value into the outer field before
         * refreshing.
         */
        int selectedId;

        HeaderClickListener(int id) {
            selectedId = id;
        }

        @Override
        public void onClick(View v) {
            // Every path through onClick calls onClickEventExit after onClickEventEnter, so the
            // trace calls stay paired.
            NBSEventTraceEngine.onClickEventEnter(v, this);
            MusicListAdapter.this.selectedId = selectedId;
            notifyDataSetChanged();

            if (listener != null) {
                listener.onSongSelected(0, "", "", "");
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /* 点击配乐*/
    @NBSInstrumented
    class ItemClickListener implements View.OnClickListener {
        AudioInfo item;
        int songId;
        int position;
        String path;

        public ItemClickListener(int pos, AudioInfo item, String path) {
            this.item = item;
            this.position = pos;
            this.path = path;
            songId = item.getId();
        }

        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Clicks at position 1 are ignored; exit is called before returning so the trace pair
            // still closes.
            if (position == 1) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            // Written before the listener check, so the highlight moves even when no listener is
            // set.
            selectedId = songId;
            if (listener != null) {
                if (position == 0) {
                    listener.onSongSelected(0, "", "", "");
                } else {
                    // Only an unused downloaded song clears its badge: it is marked used, swapped
                    // into downloadedList and saved, so later binds hide the dot.
                    if (showsBadge(position, item)) {
                        item.setUsed(1);
                        updateItem(item);
                        AppContext.getInstance().getAudioStorage().save(item);
                    }
                    listener.onSongSelected(songId, path, item.getName(), item.getTypeName());
                    reportSelect(item.getTypeName(), item.getName(), "select_song_bgm_page");
                }
            }

            // A full refresh is needed because the old and new selected rows both change their
            // check mark and text colour.
            notifyDataSetChanged();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    class ItemLongClickListener implements View.OnLongClickListener {
        int songId;
        int position;

        ItemLongClickListener(int songId, int position) {
            this.songId = songId;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // Long presses are forwarded only for downloaded rows; true is always returned, so the
            // press is consumed in every section.
            if(listener != null && isInDownloadedSection(position)){
                listener.onItemLongPress(songId);
            }
            return true;
        }
    }

    public void setSelectedId(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    /**
     * Both lists are stored even when localList is null; in that case the early return leaves
     * itemCount and hasDownloaded at their earlier values.
     */
    public void setSongLists(List<AudioInfo> downloadedList, List<AudioInfo> localList) {
        this.downloadedList = downloadedList;
        this.localList = localList;

        if (localList == null) {
            return;
        }

        // Example: 2 downloaded and 5 local songs give 2 + 5 + 3 = 10 rows; 0 downloaded and 5
        // local give 5 + 2 = 7.
        if (this.downloadedList == null || this.downloadedList.size() <= 0) {
            hasDownloaded = false;
            itemCount = localList.size() + 2;
        } else  {
            hasDownloaded = true;
            itemCount = this.downloadedList.size() + this.localList.size() + 3;
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so a row keeps its id only while the list shape stays the same.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder holder = null;
        // Type 0 is the "no music" row and type 1 a song row, both 45dp tall; type 2 is a 26dp
        // section title. Any other type returns null.
        if (type == 0) {
            View view = View.inflate(mContext, R.layout.my_audio_item_head, null);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(45.0f));
            view.setLayoutParams(layoutParams);
            holder = new HeadHolder(view);
        } else if (type == 1) {
            View view = View.inflate(mContext, R.layout.my_audio_item, null);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(45.0f));
            view.setLayoutParams(layoutParams);
            holder = new ItemHolder(view);
        } else if (type == 2) {
            View view = View.inflate(mContext, R.layout.my_audio_item_title, null);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(26.0f));
            view.setLayoutParams(layoutParams);
            holder = new TitleHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == 0) { /*无音乐*/
            HeadHolder headHolder = (HeadHolder) holder;
            headHolder.nameText.setText(R.string.str_no_music);
            if (selectedId == 0) {
                headHolder.chooseButton.setBackgroundResource(R.drawable.select_ic_select_select);
            } else {
                headHolder.chooseButton.setBackgroundResource(0);
            }
            headHolder.rootLayout.setOnClickListener(new HeaderClickListener(0));
        } else if (getItemViewType(position) == 1) { /*音乐列表项*/
            ItemHolder itemHolder = (ItemHolder) holder;
            AudioInfo audio = getItem(position);

            // The last row gets a full-width divider; other rows get a 10dp inset. Both branches
            // set the margin because recycled holders keep whatever margin they were last given.
            if (position == getItemCount() - 1) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemHolder.bottomDivider.getLayoutParams();
                layoutParams.leftMargin = 0;
                itemHolder.bottomDivider.setLayoutParams(layoutParams);
            } else {
                if (hasDownloaded) {
                    // 1 + downloaded size is the last downloaded song, for example position 3 with
                    // 2 downloads; its divider is hidden because the next row is the local section
                    // title.
                    if (position == (1 + downloadedList.size())) {
                        itemHolder.bottomDivider.setVisibility(View.GONE);
                    }else {
                        itemHolder.bottomDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    itemHolder.bottomDivider.setVisibility(View.VISIBLE);
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemHolder.bottomDivider.getLayoutParams();
                layoutParams.leftMargin = CommonUtils.dpToPx(10.0f);
                itemHolder.bottomDivider.setLayoutParams(layoutParams);
            }

            itemHolder.nameText.setText(audio.getName());
            itemHolder.typeText.setText(FilterTextUtil.translateMusicType(FuApplication.getContext(), audio.getTypeName()));
            // A song row is highlighted when selectedId equals its id, and the "no music" row when
            // selectedId is 0.
            if (selectedId == audio.getId()) {
                itemHolder.chooseButton.setBackgroundResource(R.drawable.select_ic_select_select);
                itemHolder.nameText.setTextColor(selectedColor);
            } else {
                itemHolder.chooseButton.setBackgroundResource(0);
                itemHolder.nameText.setTextColor(normalColor);
            }
            if (showsBadge(position, audio)) {
                itemHolder.pointIcon.setVisibility(View.VISIBLE);
            } else {
                itemHolder.pointIcon.setVisibility(View.GONE);
            }

            itemHolder.rootLayout.setOnClickListener(new ItemClickListener(position, audio, audio.getPath()));
            itemHolder.rootLayout.setOnLongClickListener(new ItemLongClickListener(audio.getId(), position));
        } else if (getItemViewType(position) == 2) {
            TitleHolder titleHolder = (TitleHolder) holder;
            if(hasDownloaded){
                // With downloads, position 1 is the downloaded title and the title at 2 +
                // downloaded size is the local one; without downloads the only title is at 1 and
                // reads local music.
                if(position == 1){
                    titleHolder.titleView.setText(R.string.str_downloaded);
                }else{
                    titleHolder.titleView.setText(R.string.str_local_music);
                }
            }else{
                titleHolder.titleView.setText(R.string.str_local_music);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 2 downloads: position 0 is type 0, positions 1 and 4 are titles (type 2),
        // positions 2, 3 and 5 onward are songs (type 1). Without downloads only position 1 is a
        // title.
        return position == 0 ? 0 :
                hasDownloaded ?
                    (position == 1 || position == 2 + downloadedList.size()) ? 2 : 1 :
                position == 1 ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Sets the selection from outside; if the id is a downloaded song, it is marked used and
     * saved. Ids found only in the local list just change the highlight.
     */
    public void selectById(int id) {
        selectedId = id;
        AudioInfo item = moveToEndById(id);
        if (item != null) {
            item.setUsed(1);
            AppContext.getInstance().getAudioStorage().save(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Puts info in place of the downloaded entry with the same id, at the same index; only the
     * first match is replaced, and nothing happens when no id matches.
     */
    void updateItem(AudioInfo info) {
        for (int i = 0; i < downloadedList.size(); i++) {
            if (downloadedList.get(i).getId() == info.getId()) {
                downloadedList.remove(i);
                downloadedList.add(i, info);
                break;
            }
        }
    }

    /**
     * Removes the first downloaded entry with this id and re-inserts it at the same index, so the
     * order stays the same; returns that entry, or null if no downloaded song has the id.
     */
    AudioInfo moveToEndById(int id) {
        for (int i = 0; i < downloadedList.size(); i++) {
            AudioInfo info = downloadedList.get(i);
            if (info.getId() == id) {
                downloadedList.remove(i);
                downloadedList.add(i, info);
                return info;
            }
        }

        return null;
    }

    /**
     * Returns null for positions 0 and 1. Example with 2 downloads: position 3 maps to
     * downloadedList[1]; position 5 maps to localList[5 - 3 - 2] = localList[0]. Title positions
     * must not be passed here.
     */
    AudioInfo getItem(int position) {
        if (position < 2) {
            return null;
        }

        if (hasDownloaded) {
            if (position < downloadedList.size() + 2) {/* position - 2 是因为有一个无音乐版本,还有一个已下载或者本地列表的 标题*/
                return downloadedList.get(position - 2);
            } else {/* position - （2 + downloadedList.size() + 1) 是因为已下载列表高度size，加上新的标题， 加上之前的 2条版本*/
                return localList.get(position - 3 - downloadedList.size());
            }
        } else {
            return localList.get(position - 2);
        }
    }

    /*显示 红点*/
    boolean showsBadge(int position, AudioInfo info) {
        // The red dot appears only on downloaded rows whose used flag is still 0; local songs
        // never show it.
        return hasDownloaded && position < 2 + downloadedList.size() && info.getUsed() == 0;
    }

    /**
     * Downloaded songs occupy positions 2 up to, but not including, 2 + downloaded size; this is
     * false whenever hasDownloaded is false.
     */
    boolean isInDownloadedSection(int position){
        return hasDownloaded && position >= 2 && position < 2 + downloadedList.size();
    }

    class HeadHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        Button chooseButton;
        RelativeLayout rootLayout;

        public HeadHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.tv_my_audio_item_head_name);
            chooseButton = (Button) itemView.findViewById(R.id.btn_my_audio_item_head_choosed);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_my_audio_item_head);
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        TextView nameText;
        TextView typeText;
        ImageView bottomDivider;
        Button chooseButton;
        ImageView pointIcon;

        public ItemHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_my_audio_item);
            nameText = (TextView) itemView.findViewById(R.id.tv_my_audio_item_name);
            typeText = (TextView) itemView.findViewById(R.id.tv_my_audio_item_type_name);
            bottomDivider = (ImageView) itemView.findViewById(R.id.iv_my_audio_item_bottom_divider);
            chooseButton = (Button) itemView.findViewById(R.id.btn_my_audio_item_choosed);
            pointIcon = (ImageView) itemView.findViewById(R.id.iv_my_audio_item_point);
        }
    }

    class TitleHolder extends RecyclerView.ViewHolder{
        TextView titleView;

        public TitleHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.tv_my_audio_item_title_name);
        }
    }

    /**
     * Sends one event named by source, with the song name under "song" and its type under "tag",
     * to two report targets.
     */
    void reportSelect(String type, String songName, String source) {
        Map<String, String> strStrMap = new HashMap<>();
        strStrMap.put("song", songName);
        strStrMap.put("tag", type);
        StatisticsManager.peekInstance().reportTo(source, strStrMap,
                new ReportType[]{ReportType.TOUTIAO, ReportType.FACEU});
    }
}
