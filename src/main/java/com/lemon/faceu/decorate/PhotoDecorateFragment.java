/*
 * It extends DecorateFragment: the media type is set before the base's onCreate runs, and the
 * content ratio comes from the photo in the app bitmap cache. A tool fragment,
 * DecorateTimeFragment, is made in the tool container unless one was restored. Saving writes the
 * merged bitmap as a timestamp-named JPEG, adds it to the media store, reports stats and shows a
 * tip. Sharing puts the merged bitmap into the bitmap cache and opens ShareEntryFragment for a
 * result, passing the cache key, send exit, chosen uids and the last saved path.
 */
package com.lemon.faceu.decorate;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.overseas.share.ShareEntryFragment;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceuoversea.R;

import java.io.File;
import java.util.HashMap;

/**
 * Decorates a photo just taken (camera, grid camera, intro recording): the picture under its
 * filter, with text, paint and emoji from the tool fragment on top; saves the merged picture to
 * the gallery or hands it to the share page.
 */
public class PhotoDecorateFragment extends DecorateFragment {

    /** Path of the last saved picture, handed to the share page. */
    String savedPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first, so the value is already in place while the base class's onCreate runs.
        mediaType = 1;
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments; missing keys give false and 0.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            haveFace = args.getBoolean("have_face", false);
            recordIntroFrom = args.getInt("record_intro_from", 0);
        }
        // The content takes the picture's own width to height ratio.
        Object photo = AppContext.getInstance().getBitmapCache().get(bitmapKey);
        // The cast turns the width into a float before the division. A 1080x1920 photo gives
        // 0.5625, where integer division would give 0. A missing or non-bitmap entry leaves
        // contentRatio unchanged.
        if (photo instanceof Bitmap) {
            contentRatio = (float) ((Bitmap) photo).getWidth() / ((Bitmap) photo).getHeight();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_decorate_picture;
    }

    @Override
    public void onContentCreated(View contentView, Bundle savedInstanceState) {
        super.onContentCreated(contentView, savedInstanceState);
        addFilterFragment();
    }

    @Override
    public void initDecorateLayout(View maskView) {
        // A photo has no music and nothing to play, so both buttons are hidden.
        if (musicButton != null) {
            musicButton.setVisibility(View.GONE);
        }
        maskView.findViewById(R.id.btn_play).setVisibility(View.GONE);
    }

    @Override
    public void setupDecorateView() {
        FragmentManager manager = getChildFragmentManager();
        // After recreation the child fragment manager restores the tool fragment, so a new one
        // with these arguments is made only when none exists. setMediaType(0) is applied to
        // whichever one is in use.
        effectPresenter = (DecoratePresenter) manager.findFragmentById(R.id.fl_fragment_tool);
        if (effectPresenter == null) {
            effectPresenter = new DecorateTimeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("decorate_type", mediaType);
            bundle.putBoolean("is_multi_grid", isMultiGrid);
            bundle.putFloat("content_ratio", contentRatio);
            effectPresenter.setArguments(bundle);
            manager.beginTransaction().replace(R.id.fl_fragment_tool, effectPresenter).commit();
        }
        effectPresenter.setMediaType(0);
    }

    @Override
    protected void showWallpaperGuide() {
        // With auto-save on, the untouched picture goes to the gallery right away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    saveDecorate();
                }
            }
        }, 50L);
    }

    @Override
    protected void saveDecorate() {
        // The whole save, JPEG encoding included, runs on the calling thread between
        // startProcessing and stopProcessing.
        saveButton.startProcessing();
        hideEffectButtons();
        String dir = FileUtil.getSaveDir(true);
        StringUtils.makeDirs(dir);
        File file = new File(dir, FileUtil.createTimestampFileName() + ".jpg");
        boolean ok = BitmapUtil.saveAsJpegFile(getMergedBitmap(), file);
        // On failure savedPath keeps the earlier save's path, or stays null.
        if (ok) {
            savedPath = file.getAbsolutePath();
            FileUtil.scanFileToMediaStore(AppContext.getInstance().getContext(), savedPath);
            reportSaveStats();
            showSaveTip(FileUtil.getSaveDirDisplayName(true), getResources().getColor(R.color.black), 2000);
        } else {
            showSaveTip(getString(R.string.str_save_failed), getResources().getColor(R.color.red), 2000);
        }
        // The grid flag is reported as true only for a successful save of a multi-grid picture.
        DecorateStats.reportSaveGridImages(ok && isMultiGrid);
        saveButton.stopProcessing(ok);
        // Both buttons become clickable again whether or not the save worked.
        saveButton.setClickable(true);
        nextButton.setClickable(true);
    }

    @Override
    protected void openFriendChooser() {
        // The friend-chooser path passes the stored sendExit, while prepareShare always passes 1.
        startShare(sendExit);
    }

    @Override
    protected void prepareShare() {
        startShare(1);
    }

    void startShare(int exit) {
        Bitmap bitmap = getMergedBitmap();
        Bundle bundle = new Bundle();
        // Only the int key that the app-wide bitmap cache returns goes into the bundle; the bitmap
        // itself stays in the cache.
        bundle.putInt("bitmap_key", AppContext.getInstance().getBitmapCache().put(bitmap));
        bundle.putInt("send_exit", exit);
        bundle.putStringArrayList("chooseUidList", chosenUids);
        bundle.putBoolean("have_face", haveFace);
        bundle.putInt("phoneDirection", phoneDirection);
        bundle.putInt("phoneOrigDegress", phoneOrigDegrees);
        // This is null until a save has succeeded on this screen.
        bundle.putString("save_pic_video_path", savedPath);
        bundle.putBoolean("share_is_multi_grid", isMultiGrid);
        // The flag is added to the activity's window here and is not cleared in this class.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        startFragmentForResult(REQUEST_CODE_CHOOSE_FRIEND, ShareEntryFragment.class, bundle);
    }

    @Override
    public String getEffectKey() {
        return "1301_save_photo_decorate_eye_level";
    }

    @Override
    public String getFaceModeKey() {
        return "1303_save_photo_decorate_face_level";
    }

    @Override
    void reportSaveInfo(HashMap<String, String> paramMap) {
        StatisticsManager.peekInstance().reportTo("decorate_save_photo_infoV2", paramMap, new ReportType[0]);
        DecorateStats.reportTakePhoto(isMultiGrid, effectName, phoneDirection, comeFromMultiCamera);
    }
}
