/*
 * Builds a strip of video thumbnails with one header item at each end and one thumbnail item per
 * second, or per two seconds once the video lasts five seconds or more. The constructor opens a
 * VideoFrameReader, reads the duration, gives every thumbnail item a fresh JPEG path under the
 * volatile cache and sizes frames from the video's aspect ratio. preloadRange decodes frames on a
 * background task, writes them to those paths and then loads them into the matching image views on
 * the UI thread. onBindViewHolder tags each thumbnail view with its path, which is how
 * preloadRange finds it, and shows the file or a placeholder until the file exists.
 */
package com.lemon.faceu.albumimport;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.faceu.common.ffmpeg.VideoFrameReader;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@NBSInstrumented
public class VideoPreviewAdapter extends RecyclerView.Adapter {
    private final int viewTypeHeader = 1001;
    private final int viewTypeItem = 1002;

    private Context mContext;
    private int durationSeconds;
    private RecyclerView recyclerView;

    private List<String> imagePaths = new ArrayList<>();
    /**
     * Shared by all instances, seeded with the current time and used only to make thumbnail file
     * names unique.
     */
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Set as a side effect of getItemCount, so it is valid only after that method has run; the
     * constructor's path loop calls it first.
     */
    private boolean shortDuration;

    private VideoFrameReader videoReader;
    private String videoPath;

    /**
     * Starting size only; initVideoInfo recomputes the width from the aspect ratio and may grow
     * both sides.
     */
    private int frameWidth = VideoSeekBarView.markWidth;
    private int frameHeight = CommonUtils.dpToPx(61.0F);
    private long rotation;

    public VideoPreviewAdapter(RecyclerView recyclerView, Context context, String videoPath) {
        mContext = context;
        this.videoPath = videoPath;
        this.recyclerView = recyclerView;

        if (this.videoPath != null) {
            videoReader = new VideoFrameReader(this.videoPath);
        }

        // Must be set before the loop below, because getItemCount derives the item count from it.
        durationSeconds = getDurationSeconds();

        String volatilePath = PathConfig.volatileCachePath;
        StringUtils.makeDirs(volatilePath);

        // One path per thumbnail item, leaving out the two headers: 12 seconds gives 12/2+2 = 8
        // items and 6 paths, while 3 seconds gives 5 items and 3 paths.
        for (int i = 0; i < getItemCount() - 2; ++i) {
            imagePaths.add(volatilePath + "/" + CommonUtils.md5(System.currentTimeMillis() + "-" + random.nextInt(1000000)) + ".jpg");
        }
        // Without a reader the call inside throws, the exception is logged and the default frame
        // size stays.
        initVideoInfo();
    }

    public int getDurationSeconds() {
        int seconds = 0;

        if (videoReader != null) {
            try {
                // The division is done before the cast and the fraction is dropped, so 7,500,000
                // becomes 7. With no reader or on failure this returns 0, which leaves only the
                // two header items.
                seconds = (int) (videoReader.getDuration() / 1000000);
            } catch (Exception e) {
                Logger.d("VideoPreviewAdapter", e.getMessage());
            }
        }
        return seconds;
    }

    /**
     * start and end are adapter positions with end exclusive, and position i maps to path i-1.
     * Both headers are skipped: position 0 fails i != 0 and the last position fails i-1 <
     * imagePaths.size(). Views are looked up here on the calling thread before the task starts; a
     * position with no view on screen adds null, which is skipped later.
     */
    public void preloadRange(int start, int end) {
        final List<ImageView> views = new ArrayList<>();
        for (int i = start; i < end; ++i) {
            if (i - 1 < imagePaths.size() && i != 0) {
                final String path = imagePaths.get(i - 1);
                ImageView thumbnail = (ImageView) recyclerView.findViewWithTag(path);
                views.add(thumbnail);
            }
        }

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = start; i < end; ++i) {
                    if (i - 1 < imagePaths.size() && i != 0) {
                        final String path = imagePaths.get(i - 1);
                        if (shortDuration) {
                            // Short videos take the frame at second i-1 and longer ones at second
                            // (i-1)*2, so position 4 reads second 6.
                            getBitmap(i - 1, i - 1);
                        } else {
                            getBitmap((i - 1) * 2, i - 1);
                        }
                        final int index = i;
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // views holds entries only from position max(start,1) on, so
                                // subtracting that base finds the matching view: with start 0,
                                // position 1 maps to views[0].
                                if (index - Math.max(start, 1) < views.size()) {
                                    if (views.get(index - Math.max(start, 1)) != null) {
                                        setThumbnail(path, views.get(index - Math.max(start, 1)));
                                    }
                                }
                            }
                        });
                    }

                }
            }
        }, "loadNewData");

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == viewTypeHeader) {
            View headerView = View.inflate(mContext, R.layout.item_video_preview_header, null);
            holder = new HeaderViewHolder(headerView);
        } else {
            View itemView = View.inflate(mContext, R.layout.item_video_preview, null);
            holder = new ItemViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Thumbnail positions run from 1 to getItemCount()-2 and use path position-1. The header
        // at position 0 hides its spot and time, and the last header shows the total duration.
        if (viewTypeItem == getItemViewType(position)) {

            if (shortDuration) {
                // For short videos only the first thumbnail gets a label, ":00".
                if (position - 1 == 0) {
                    ((ItemViewHolder) holder).timeText.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).timeText.setText(formatTime(position - 1));
                }
            } else {
                // Long videos label every fifth thumbnail with its time: position 6 shows (6-1)*2
                // = 10 seconds as ":10".
                if ((position - 1) % 5 == 0) {
                    ((ItemViewHolder) holder).timeText.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) holder).timeText.setText(formatTime((position - 1) * 2));
                } else {
                    ((ItemViewHolder) holder).timeText.setVisibility(View.GONE);
                }
            }

            String path = imagePaths.get(position - 1);
            ImageView thumbnail = ((ItemViewHolder) holder).thumbnail;

            // The tag is the key preloadRange passes to findViewWithTag.
            thumbnail.setTag(path);
            // Decoding here shows any frame an earlier preload already wrote; otherwise the
            // placeholder stays until preloadRange fills the view.
            setThumbnail(path, thumbnail);

        } else if (position == 0) {
            ((HeaderViewHolder) holder).spotImage.setVisibility(View.GONE);
            ((HeaderViewHolder) holder).timeText.setVisibility(View.GONE);
        } else {
            ((HeaderViewHolder) holder).spotImage.setVisibility(View.VISIBLE);
            ((HeaderViewHolder) holder).timeText.setVisibility(View.VISIBLE);
            ((HeaderViewHolder) holder).timeText.setText(formatTime(durationSeconds));

        }


    }

    private void setThumbnail(String path, ImageView track) {
        // Returns null while the file has not been written, which selects the placeholder.
        Bitmap bmp = NBSBitmapFactoryInstrumentation.decodeFile(path);
        if (bmp != null) {
            track.setImageBitmap(bmp);

        } else {
            track.setImageResource(R.drawable.bg_nophoto);
        }

    }


    @Override
    public int getItemViewType(int position) {
        // The first and last positions are headers; every position between them is a thumbnail.
        if (position == 0 || position == getItemCount() - 1) {
            return viewTypeHeader;
        } else {
            return viewTypeItem;
        }
    }

    // One thumbnail per second for short videos, otherwise one per two seconds, plus the two header items.
    @Override
    public int getItemCount() {
        int count;

        // Four seconds gives 4+2 = 6 items, one per second; five seconds gives 5/2+2 = 4 items,
        // since integer division drops the odd second.
        if (durationSeconds < 5) {
            shortDuration = true;
            count = durationSeconds + 2;
        } else {
            shortDuration = false;
            count = durationSeconds / 2 + 2;
        }
        return count;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView timeText;

        public ItemViewHolder(View view) {
            super(view);
            timeText = (TextView) view.findViewById(R.id.tv_video_time_text);
            thumbnail = (ImageView) view.findViewById(R.id.im_video_preview_item);
        }

    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        ImageView headerImage;
        ImageView spotImage;
        TextView timeText;

        public HeaderViewHolder(View view) {
            super(view);
            headerImage = (ImageView) view.findViewById(R.id.iv_header);
            timeText = (TextView) view.findViewById(R.id.tv_video_time_text);
            spotImage = (ImageView) view.findViewById(R.id.im_video_time_spot);

        }
    }

    /**
     * Minutes carry no leading zero and are left out when zero: 75 gives "1:15" and 9 gives ":09".
     */
    private String formatTime(int seconds) {
        int mins = seconds / 60;
        int secs = (seconds - mins * 60) % 60;
        if (mins == 0) {
            return String.format(Locale.getDefault(), ":%02d", secs);
        } else {
            return String.format(Locale.getDefault(), "%d:%02d", mins, secs);
        }
    }

    private void initVideoInfo() {
        try {
            rotation = videoReader.getRotation();
            // Width over height of the source frames: 1280 by 720 gives about 1.78, so a 100 pixel
            // high frame becomes 177 pixels wide.
            float scale = 1.0f * videoReader.getOriginalWidth() / videoReader.getOriginalHeight();
            frameWidth = (int) (scale * frameHeight);
            // Both sides grow by 1.2 per pass until the width reaches VideoSeekBarView.markWidth,
            // keeping the ratio roughly the same; truncation to int makes each step slightly
            // smaller.
            while (frameWidth < VideoSeekBarView.markWidth) {
                frameWidth = (int) (frameWidth * 1.2);
                frameHeight = (int) (frameHeight * 1.2);
            }
        } catch (Exception e) {
            Logger.d("VideoPreviewAdapter", e.getMessage());
        }
    }


    // Reads the frame at the given second and saves it to the thumbnail file at the given index.
    private Bitmap getBitmap(int second, int markerPos) {
        // Returns null when there is no reader or any step throws; failures are only logged, so
        // the file stays absent and the view keeps its placeholder.
        Bitmap bmp = null;

        if (videoReader != null) {
            try {
                bmp = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                // readFrame takes microseconds, hence second * 1000000, and copyPixelsFromBuffer
                // needs at least frameWidth*frameHeight*4 bytes to fill an ARGB_8888 bitmap.
                ByteBuffer buffer = ByteBuffer.wrap(videoReader.readFrame(second * 1000000, frameWidth, frameHeight));
                bmp.copyPixelsFromBuffer(buffer);

                // A non-zero rotation makes a rotated copy, so width and height trade places for
                // 90 or 270 degrees.
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                }
                String tmpPath = imagePaths.get(markerPos);
                // This is the file onBindViewHolder and preloadRange decode by path.
                BitmapUtil.saveAsFormatFile(bmp, new File(tmpPath), Bitmap.CompressFormat.JPEG);
                return bmp;
            } catch (Exception e) {
                Logger.d("VideoPreviewAdapter", e.getMessage());
            }
        }
        return null;
    }
}
