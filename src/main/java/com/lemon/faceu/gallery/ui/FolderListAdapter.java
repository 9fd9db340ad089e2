/*
 * Feeds a list of media albums to an adapter view, with a synthetic "all" row always at position 0
 * and the real albums at positions 1 to n. setData stores the albums, sums their counts, fixes up
 * resolved paths for media types 2 and 3, and gives the "all" row the newest media item of any
 * album as its cover. The selected folder is kept by name, and its row position is found again on
 * each getView by matching album names, offset by one for the "all" row. getView fills a recycled
 * row from a ViewHolder and loads the thumbnail through the image request manager.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.faceu.gallery.GalleryResource;
import com.lemon.faceu.gallery.cache.GalleryContext;
import com.lemon.faceu.gallery.cache.MediaDecoder;
import com.lemon.faceu.gallery.cache.MediaManager;
import com.lemon.faceu.gallery.cache.MediaModel;
import com.lemon.faceu.gallery.cache.MediaModel.Album;
import com.lemon.faceu.gallery.cache.MediaModel.EmptyItem;
import com.lemon.faceu.common.glide.FaceuGlide;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 片夹列表Adapter
 */
public class FolderListAdapter extends BaseAdapter {

    /**
     * Real albums only; every row index is one more than the index in this list.
     */
    ArrayList<MediaModel.Album> folders;

    // 所有album
    Album allItem;
    Context mContext;

    /**
     * Sum of every album's count, including albums without a media item; reset by each setData.
     */
    int totalCount = 0;
    // 被选中folder的名称
    String selectedFolder = "";

    int mediaType;
    int padding = 0;

    public FolderListAdapter(Context context, int mediaType) {
        this.mContext = context;
        folders = new ArrayList<>();
        this.mediaType = mediaType;
        allItem = new Album("", 0);
        allItem.setMediaItem(new EmptyItem());
        padding = context.getResources().getDimensionPixelSize(GalleryResource.Dimen.SmallPadding);
    }

    public void setData(ArrayList<Album> folderSet) {
        folders = folderSet;
        totalCount = 0;
        if (null != folders && !folders.isEmpty()) {
            // When the first album has no media item, the loop is skipped: totalCount stays 0 and
            // allItem keeps its previous cover.
            if (folders.get(0).getMediaItem() == null) {
                return;
            }
            Album lastlyModifiedAlbum = null;
            for (int i = 0; i < folders.size(); i++) {
                Album curAlbum = folders.get(i);
                totalCount += curAlbum.count;
                if (curAlbum.getMediaItem() == null) {
                    continue;
                }
                if (curAlbum.getMediaItem().getType() == 2 || curAlbum.getMediaItem().getType() == 3) {
                    String resolvedPath = MediaDecoder.resolvePath(GalleryContext.getContext(), curAlbum.getMediaItem().path);
                    // The resolved path is kept only if that file exists, otherwise it is set to
                    // ""; an empty result from resolvePath leaves the old value as it was.
                    if (!StringUtils.isEmpty(resolvedPath)) {
                        curAlbum.getMediaItem().resolvedPath = new File(resolvedPath).exists() ? resolvedPath : "";
                    }
                }
                // Strictly newer wins, so on a tie the earlier album keeps the place; with
                // lastModified values 50, 80, 80 the second album supplies the cover.
                if (null == lastlyModifiedAlbum || (lastlyModifiedAlbum.getMediaItem().lastModified < curAlbum.getMediaItem().lastModified)) {
                    lastlyModifiedAlbum = curAlbum;
                }
            }
            if(lastlyModifiedAlbum != null) {
                allItem.setMediaItem(lastlyModifiedAlbum.getMediaItem());
            }
        }
    }

    public void setSelectedFolder(String folder) {
        // Stored as "" for null, so later lookups never handle a null name.
        this.selectedFolder = StringUtils.nullToEmpty(folder);
    }

    public String getSelectedFolder() {
        return this.selectedFolder;
    }

    /**
     * Returns 0, the "all" row, when no folder is selected, the list is empty or no album name
     * matches; otherwise it returns the first matching album's index plus one, so a match at index
     * 2 gives row 3.
     */
    public int getSelectedFolderPosition() {
        String folder = getSelectedFolder();
        int selectedPosition = 0;
        if (StringUtils.isEmpty(folder) || StringUtils.isEmptyList(folders)) {
            return selectedPosition;
        }
        for (int i = 0; i < folders.size(); i++) {
            Album album = folders.get(i);
            if (null != album && !StringUtils.isEmpty(album.name) && album.name.equals(folder)) {
                selectedPosition = i + 1;
                break;
            }
        }
        return selectedPosition;
    }

    @Override
    public int getCount() {
        // The extra row is the "all" entry at position 0.
        return folders.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getFolderItem(position);
    }

    public Album getFolderItem(int position) {
        if (0 == position) {
            return allItem;
        }
        // Positions above the album count or below zero give null.
        if (folders.size() >= position && position >= 1) {
            return folders.get(position - 1);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Album folder = getFolderItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(GalleryResource.Layout.medial_folder_item, parent, false);
            holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(GalleryResource.Id.folder_thumb);
            holder.folderName = (TextView) convertView.findViewById(GalleryResource.Id.folder_name);
            holder.videoMask = (ImageView) convertView.findViewById(GalleryResource.Id.video_mask);
            holder.folderCount = (TextView) convertView.findViewById(GalleryResource.Id.folder_count);
            holder.selectedIcon = (ImageView) convertView.findViewById(GalleryResource.Id.folder_selected_iv);
            holder.container = (ViewGroup) convertView.findViewById(GalleryResource.Id.container_folder_list);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recomputed for every row, so a change to selectedFolder shows up on the next redraw
        // without a separate update.
        int selectedFolderPosition = getSelectedFolderPosition();
        boolean checked = selectedFolderPosition == position;
        // The container's enabled state marks the selected row.
        holder.container.setEnabled(checked);
        
        // An album without a media item is shown with empty paths. allItem always has one, at
        // least the EmptyItem.
        String path = folder.getMediaItem() == null ? "" : folder.getMediaItem().getDisplayPath();
        String thumPath = folder.getThumbnailPath();
        // Type 2 is the one that shows the video mask below.
        int type = folder.getMediaItem() == null ? 0 : folder.getMediaItem().getType();
        if (0 == position) {
            // 添加全部缩略图
            FaceuGlide.getRequestManager(mContext)
                    .asBitmapBuilder()
                    .loadObject(StringUtils.isEmpty(thumPath) ? path : thumPath)
                    .placeholderResource(GalleryResource.Drawable.pic_thumb_bg)
                    .into(holder.thumb);

            // The title of the "all" row follows the global query's media type: 1 means pictures,
            // 3 pictures and video, and anything else video; its count is hidden.
            if (MediaManager.getMediaQuery().getQueryMediaType() == 1) {
                holder.folderName.setText(GalleryResource.Strings.gallery_all_pic);
            } else if (MediaManager.getMediaQuery().getQueryMediaType() == 3) {
                holder.folderName.setText(GalleryResource.Strings.gallery_all_pic_and_video);
            } else {
                holder.folderName.setText(GalleryResource.Strings.gallery_all_video);
            }
            holder.thumb.setVisibility(View.VISIBLE);
            holder.folderName.setVisibility(View.VISIBLE);
            holder.folderCount.setVisibility(View.GONE);

        } else {
            holder.thumb.setVisibility(View.VISIBLE);
            holder.folderName.setVisibility(View.VISIBLE);
            holder.folderName.setText(folder.name);
            holder.folderCount.setVisibility(View.VISIBLE);
            holder.folderCount.setText(String.valueOf(folder.count));
            holder.videoMask.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
            holder.thumb.setImageResource(GalleryResource.Drawable.ic_loading);

            // A row with neither a display path nor a thumbnail path hides its picture and name,
            // leaving only the count visible.
            if (StringUtils.isEmpty(path) && StringUtils.isEmpty(thumPath)) {
                Logger.e("FolderListAdapter", "get folder failed");
                holder.thumb.setVisibility(View.GONE);
                holder.folderName.setVisibility(View.GONE);
            } else {

                // The stored thumbnail path is preferred, and the display path is used only when
                // it is empty.
                FaceuGlide.getRequestManager(mContext)
                        .asBitmapBuilder()
                        .loadObject(StringUtils.isEmpty(thumPath) ? path : thumPath)
                        .placeholderResource(GalleryResource.Drawable.pic_thumb_bg)
                        .into(holder.thumb);

            }
        }
        return convertView;
    }

    static class ViewHolder {
        public ImageView thumb;
        public ImageView videoMask;
        public TextView folderName;
        public TextView folderCount;
        public ImageView selectedIcon;
        public ViewGroup container;
    }
}
