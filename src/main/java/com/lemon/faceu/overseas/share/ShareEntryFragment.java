/*
 * Acts as a transparent entry screen that routes a captured picture or video straight to a share
 * target. It reads the capture's state from its arguments, or from the saved state when it has no
 * arguments, and takes the bitmap from the app-wide cache by its integer key. A picture with a
 * list of chosen uids is sent to them, and the fragment returns RESULT_OK. A picture without a
 * video is watermarked, written to a file and handed to the system share chooser. A video opens
 * ShareActivity for result, and this fragment stays open until it returns.
 */
package com.lemon.faceu.overseas.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lemon.faceu.activity.ShareActivity;
import com.lemon.faceu.albumimport.AlbumImportManager;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.download.SinglePicSendProcessor;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.decorate.WatermarkUtils;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.share.IntentUtils;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class ShareEntryFragment extends FullScreenFragment {

    View contentRoot;
    Animation fadeOutAnim;

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_share_entry;
    }

    @Override
    protected void onContentCreated(final View contentRoot, final Bundle savedInstanceState) {
        this.contentRoot = contentRoot;
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);

        // Arguments take precedence, and the saved state is read only when there are none. The
        // keys must match those written in onSaveInstanceState, including the "phoneOrigDegress"
        // spelling.
        if (null != getArguments()) {
            time = getArguments().getLong("Time");
            bitmapKey = getArguments().getInt("bitmap_key");
            sendExit = getArguments().getInt("send_exit");
            videoPath = getArguments().getString("video_path");
            mixAudio = getArguments().getString("mix_audio");
            isSilent = getArguments().getBoolean("is_silent", false);
            haveFace = getArguments().getBoolean("have_face", false);
            phoneDirection = getArguments().getInt("phoneDirection");
            phoneOrigDegrees = getArguments().getInt("phoneOrigDegress");
            isVideoSave = getArguments().getBoolean("is_video_save", false);
            savePicVideoPath = getArguments().getString("save_pic_video_path");
            // Watermarking defaults to on when the key is missing, while every other boolean flag
            // here defaults to off.
            needWaterMark = getArguments().getBoolean("is_need_water_mark", true);
            isAlbumPhoto = getArguments().getBoolean("is_album_import_photo", false);
            isAlbumVideo = getArguments().getBoolean("is_album_import_video", false);
            isLongVideo = getArguments().getBoolean("is_long_video", false);
            isMultiGrid = getArguments().getBoolean("share_is_multi_grid", false);
            String backPageName = getArguments().getString("report_share_in_paiting_page");
            // reportJson is built only from arguments and gets a "background" field set to
            // backPageName. After a restore from saved state it stays null, so
            // reportLongVideoShare sends nothing.
            String jsonString = getArguments().getString("report_collection_json");
            try {
                if (!TextUtils.isEmpty(jsonString)) {
                    reportJson = NBSJSONObjectInstrumentation.init(jsonString);
                    reportJson.put("background", backPageName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            time = savedInstanceState.getLong("Time");
            bitmapKey = savedInstanceState.getInt("bitmap_key");
            sendExit = savedInstanceState.getInt("send_exit");
            videoPath = savedInstanceState.getString("video_path");
            mixAudio = savedInstanceState.getString("mix_audio");
            isSilent = savedInstanceState.getBoolean("is_silent", false);
            haveFace = savedInstanceState.getBoolean("have_face", false);
            phoneDirection = savedInstanceState.getInt("phoneDirection");
            phoneOrigDegrees = savedInstanceState.getInt("phoneOrigDegress");
            savePicVideoPath = savedInstanceState.getString("save_pic_video_path");
            isVideoSave = savedInstanceState.getBoolean("is_video_save", false);
            needWaterMark = savedInstanceState.getBoolean("is_need_water_mark", true);
            isAlbumPhoto = savedInstanceState.getBoolean("is_album_import_photo", false);
            isAlbumVideo = savedInstanceState.getBoolean("is_album_import_video", false);
            isMultiGrid = savedInstanceState.getBoolean("share_is_multi_grid", false);
            isLongVideo = savedInstanceState.getBoolean("is_long_video", false);
        }

        // The bitmap is passed between screens as an integer key into the app-wide bitmap cache
        // rather than inside the bundle.
        mBitmap = (Bitmap) AppContext.getInstance().getBitmapCache().get(bitmapKey);
        activity = getActivity();

        FuActivity.showStatusBar((FuActivity) getActivity());

        // When a save path was passed, a tip with the save directory's display name is shown.
        if (!StringUtils.isEmpty(savePicVideoPath)) {
            showTips(FileUtil.getSaveDirDisplayName(true), 0xFF1CDCAD, 3000, 0);
        }

        // The raw video path is reused as the share path only when no watermark is wanted;
        // otherwise shareVideoPath stays null when it is handed to ShareActivity.
        if (!needWaterMark) {
            shareVideoPath = videoPath;
        }

        // The uid list is read only from arguments, so a fragment restored from saved state never
        // takes this branch.
        ArrayList<String> chosenUids = null == getArguments() ? null : getArguments().getStringArrayList("chooseUidList");
        if (null != chosenUids && !chosenUids.isEmpty() && StringUtils.isEmpty(videoPath)) {
            // a picture decorated for friends (from a chat's camera) is sent to them
            new SinglePicSendProcessor().start(0, false, mBitmap, chosenUids);
            // The cache entry is cleared once the send has started, and the return skips
            // shareMore, so nothing else here reads bitmapKey afterwards.
            AppContext.getInstance().getBitmapCache().clear(bitmapKey);
            Bundle result = new Bundle();
            result.putStringArrayList("chooseUidList", chosenUids);
            setResultWithData(Activity.RESULT_OK, result);
            finish();
            return;
        }

        shareMore();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys mirror the restore branch of onContentCreated; the save path and report JSON
        // are not written, so a restored fragment shows no save tip and sends no long-video
        // report.
        outState.putLong("Time", time);
        outState.putInt("bitmap_key", bitmapKey);
        outState.putString("video_path", videoPath);
        outState.putInt("send_exit", sendExit);
        outState.putBoolean("is_silent", isSilent);
        outState.putBoolean("have_face", haveFace);
        outState.putInt("phoneDirection", phoneDirection);
        outState.putInt("phoneOrigDegress", phoneOrigDegrees);
        outState.putBoolean("is_video_save", isVideoSave);
        outState.putBoolean("is_need_water_mark", needWaterMark);
        outState.putBoolean("is_album_import_video", isAlbumVideo);
        outState.putBoolean("is_album_import_photo", isAlbumPhoto);
        outState.putBoolean("share_is_multi_grid", isMultiGrid);
        outState.putBoolean("is_long_video", isLongVideo);
        super.onSaveInstanceState(outState);
    }

    int bitmapKey;
    boolean isVideoSave = false;
    private boolean isAlbumPhoto;
    private boolean isAlbumVideo;
    String videoPath = "";
    String shareVideoPath;
    String mixAudio = "";
    Boolean isSilent = false;
    long time;
    String shareVideoUrl = "";
    String shareWechatVideo = "";
    Bitmap mBitmap;//要分享或者保存的bitmap
    Bitmap shareBitmap;
    boolean needWaterMark = true;//分享出去的图片/视频是否带水印
    private boolean isLongVideo;
    private boolean isMultiGrid;
    String shareImagePath;
    /**
     * Set to 6 just before a video opens ShareActivity, and sent there as "share_type"; otherwise
     * it stays -1.
     */
    int shareType = -1;
    int phoneDirection = 0;
    int phoneOrigDegrees;
    boolean haveFace = false;
    String savePicVideoPath = null;
    int sendExit;
    private JSONObject reportJson;

    Activity activity;

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            AppContext.getInstance().getBitmapCache().clear(bitmapKey);
            finish();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Builds the share file once and then reuses it. The first call overlays the saved watermark
     * at the corner chosen by phoneDirection, or uses mBitmap as it is when no watermark is saved.
     * It then writes the image to a new unique file in the share directory, sets its EXIF
     * orientation from phoneOrigDegrees and stores the path in shareImagePath. Later calls return
     * that path at once.
     */
    String saveShareImage() {
        String sharePath;
        if (StringUtils.isEmpty(shareImagePath)) {
            if (null == shareBitmap) {
                Bitmap waterMark = WatermarkUtils.loadSavedWaterMark();

                if (null != waterMark) {
                    shareBitmap = BitmapUtil.overlayAtCorner(mBitmap, waterMark, phoneDirection);
                } else {
                    shareBitmap = mBitmap;
                }
            }

            File imageFile = FileUtil.createUniquePngFile(PathConfig.SHARE_IMAGE_DIR);
            saveBitmap(shareBitmap, imageFile.getAbsolutePath(), true);
            StringUtils.setExifOrientation(imageFile.getAbsolutePath(), phoneOrigDegrees);
            shareImagePath = imageFile.getAbsolutePath();
            sharePath = imageFile.getAbsolutePath();
        } else {
            sharePath = shareImagePath;
        }

        return sharePath;
    }

    /**
     * Sends the share reports first, then chooses by videoPath. An empty path means a picture,
     * which is saved and sent to the system chooser before the fragment finishes. Otherwise
     * shareType becomes 6 and ShareActivity opens, leaving this fragment alive for its result.
     */
    private void shareMore() {
        if (isAlbumPhoto) {
            AlbumImportManager.reportPhotoShare("QQ好友");
        } else if (isAlbumVideo) {
            AlbumImportManager.reportVideoShare("QQ好友");
        }
        // Reports only when the capture is a long video and report JSON came with the arguments.
        reportLongVideoShare("share_more");
        StatisticsManager.peekInstance().reportTo("more_share");
        if (StringUtils.isEmpty(videoPath)) {
            startSystemShare(saveShareImage());
            finish();
        } else {
            shareType = 6;
            startShareActivity();
        }
    }

    private void startSystemShare(String photoPath) {
        Intent shareIntent = IntentUtils.createFileShareIntent(getString(R.string.str_share), "image/*", "", photoPath);
        startActivity(shareIntent);
    }

    void startShareActivity() {
        launchShareActivity(false);
    }

    void launchShareActivity(boolean isWeixinCircle) {
        // Puts mBitmap into the cache again and passes the key it returns, not bitmapKey, to
        // ShareActivity.
        int mBitmapKey = AppContext.getInstance().getBitmapCache().put(mBitmap);

        Bundle bundle = new Bundle();
        bundle.putString("share_video_path", shareVideoPath);
        bundle.putString("share_video_url", shareVideoUrl);
        bundle.putString("share_wechat_video", shareWechatVideo);
        bundle.putInt("share_type", shareType);
        bundle.putInt("bitmap_key", mBitmapKey);
        bundle.putString("video_path", videoPath);
        bundle.putString("mix_audio", mixAudio);
        bundle.putBoolean("is_silent", isSilent);
        bundle.putInt("phoneDirection", phoneDirection);
        bundle.putInt("phoneOrigDegress", phoneOrigDegrees);
        bundle.putBoolean("is_need_water_mark", needWaterMark);
        bundle.putBoolean("is_long_video", isLongVideo);

        // The save flag is forwarded only for the circle target; startShareActivity always passes
        // false, so from this class these two keys are never set.
        if (isWeixinCircle) {
            bundle.putBoolean("share_to_weixin_circle", true);
            bundle.putBoolean("is_video_save", isVideoSave);
        }

        Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
        shareIntent.putExtras(bundle);

        // Request code 1; onActivityResult below decides on the result code alone.
        startActivityForResult(shareIntent, 1);
    }

    /**
     * With isCompress set, the bitmap goes through the size-limited JPEG save; otherwise it is
     * saved as a plain JPEG. It returns the saver's result, which saveShareImage does not check.
     */
    boolean saveBitmap(final Bitmap image, final String bitmapPath, boolean isCompress) {
        if (isCompress) {
            return BitmapUtil.saveAsFormatWithLimit(Bitmap.CompressFormat.JPEG, image, new File(bitmapPath));
        } else {
            return BitmapUtil.saveAsJpegFile(image, new File(bitmapPath));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 from any started activity finishes this fragment, whatever the
        // request code; any other result leaves it open.
        if (resultCode == 1) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void reportLongVideoShare(String shareWhere) {
        // The same JSON object is reused, so "share_where" is overwritten in place before each
        // report. A failed put is only printed, and the report is still sent.
        if (isLongVideo && reportJson != null) {
            try {
                reportJson.put("share_where", shareWhere);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            StatisticsManager.peekInstance().reportJsonTo("long_video_finish_share_social_media", reportJson, ReportType.TOUTIAO, ReportType.FACEU);
        }
    }
}
