/*
 * Camera screen for re-capturing content of the grid template held by GridCameraManager. It puts
 * the base camera in grid mode, disables the effect and filter buttons and locks the grid picker
 * to the current template. Each accepted photo or video goes to GridCameraManager, which reports
 * composing through recordListener. On success it returns a bitmap cache key or a video path to
 * the caller and finishes; on failure it shows a dialog whose OK retries the session and whose
 * other results close the screen. Content type 1 takes the picture path and type 2 the video path.
 */
package com.lemon.faceu.gridcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.lemon.faceu.camera.CameraFragment;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceuoversea.R;

public class GridCameraActivity extends CameraFragment {
    EffectsButton backButton;

    /**
     * Set when a capture is handed to GridCameraManager, so later captures are ignored until
     * composing fails or the screen finishes.
     */
    boolean isRecaptureComposing = false;

    @Override
    protected boolean isGridVideoMode() {
        return true;
    }

    @Override
    protected void initExtraViews(Bundle savedInstance) {
        super.initExtraViews(savedInstance);
        effectBar.setButtonEnabled(false);
        filterBar.setButtonEnabled(false);

        backButton = (EffectsButton) bottomLayout.findViewById(R.id.btn_cameraBack);
        backButton.setOnClickEffectButtonListener(backClickListener);
        backButton.setVisibility(View.VISIBLE);
        setGridMode(true);

        // The back icon depends on cameraRatio: 0 picks one drawable and any other ratio the black
        // one.
        backButton.setBackgroundResource(cameraRatio == 0 ? R.drawable.takepicture_back : R.drawable.takepicture_back_black);
    }

    @Override
    public boolean isGridPickerClickable() {
        return false;
    }

    @Override
    public void setupGridCamera() {
        // Registers recordListener with the shared manager so this session's compose events reach
        // this screen.
        GridCameraManager.getInstance().setCallback(recordListener);

        GridTemplate grid = GridCameraManager.getInstance().getGridStruct();

        // The camera ratio follows the template, and gridStatusView is updated after it so it
        // shows that ratio.
        setCameraRatio(grid.getRatioType(), false);
        gridStatusView.setVisibility(View.VISIBLE);
        gridStatusView.update(cameraRatio);

        updateCaptureButton();

        currentGridIndex = grid.getId();

        multiGridView.setUpClickAble(false);

        // Unless multiGridMode is 2, the settings icon is green for multi-cell templates and for
        // template id 0, and plain otherwise.
        if (multiGridMode != 2) {
            boolean supportVip = grid.isMultiCell() || grid.getId() == 0;
            settingButton.setBackgroundResource(supportVip ? R.drawable.camera_setting_green : R.drawable.camera_setting);
        }
    }

    @Override
    public void applyMultiGrid() {
        int id = GridCameraManager.getInstance().getGridStruct().getId();
        // Grid icons are shown with the current grid preselected, and locked, since
        // isGridPickerClickable returns false.
        multiGridView.bindGroups(GridPresets.getGridIcons(), id, isGridPickerClickable());
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // Each time the fragment becomes visible, the camera type switch and the effect and filter
        // bars are hidden again.
        cameraTypeView.setVisibility(View.GONE);

        effectBar.hideAll();
        filterBar.hideButtons();
    }

    /**
     * Overridden with an empty body, so record state changes trigger nothing on this screen.
     */
    @Override
    public void postRecordState(boolean record, boolean playAnim) {

    }

    @Override
    protected void onPhotoCaptured(Bitmap bitmap, int captureDirection, int captureDegrees, String photoFilterParamsJson, float filterValue) {
        // A photo is added only for content type 1 and only when no compose is running; for any
        // other type it calls updateGridSaveState(true).
        if (!isRecaptureComposing) {
            if (GridCameraManager.getInstance().getContentType() == 1) {
                isRecaptureComposing = true;

                GridCameraManager.getInstance().addPicture(bitmap, selectedEffectName);
                reportRecapture(true);
            }
            else {
                updateGridSaveState(true);
            }
        }
    }

    @Override
    protected void onVideoRecorded(String mp4Path, int videoOrientation, int frontFace, String videoFilterParamsJson, float filterValue) {
        // A video is accepted only for content type 2 and only when no compose is running; other
        // recordings are dropped.
        if (!isRecaptureComposing && GridCameraManager.getInstance().getContentType() == 2) {
            isRecaptureComposing = true;

            GridCameraManager.getInstance().add(mp4Path, selectedEffectName);
            reportRecapture(false);
        }
    }

    @Override
    protected void showBars() {
        super.showBars();
        // The grid switch button is hidden after super shows the bars.
        multiGridButton.setVisibility(View.GONE);
    }

    /**
     * This and the next three notifications are overridden with empty bodies and do nothing here.
     */
    @Override
    public void notifyFragmentAttached() {

    }

    @Override
    public void notifyFragmentDetached() {

    }

    @Override
    public void notifyCameraResumed() {

    }

    @Override
    public void notifyCameraInteraction() {

    }

    @Override
    public void onDestroyView() {
        // Restores the enabled state that initExtraViews turned off.
        super.onDestroyView();
        effectBar.setButtonEnabled(true);
        filterBar.setButtonEnabled(true);
    }

    @Override
    public void onFragmentResult(int reqCode, int resultCode, Bundle resultBundle, Bundle data) {
        // Request codes 1002 and 1001 match the picture and video failure dialogs opened in
        // recordListener; any result other than OK closes the screen without reaching super.
        if (1002 == reqCode) { // picture compose failed dialog
            if (Activity.RESULT_OK != resultCode) {
                finish();
                return;
            }

            GridCameraManager.getInstance().finishPictureSession();
        }
        else if (1001 == reqCode) { // video compose failed dialog
            if (Activity.RESULT_OK != resultCode) {
                finish();
                return;
            }

            // The camera that onComposeStart hid for videos is shown again before the video
            // session is ended.
            showCamera(100L);
            GridCameraManager.getInstance().finishVideoSession();
        }

        // Reached after a retry and for every other request code.
        super.onFragmentResult(reqCode, resultCode, resultBundle, data);
    }

    /**
     * Content type 2 sets shutter status 2 with the manager's maximum duration as record length;
     * any other type sets status 1.
     */
    void updateCaptureButton() {
        if (GridCameraManager.getInstance().getContentType() == 2) {
            shutterButton.setButtonStatus(2);
            shutterButton.setRecordDuration(GridCameraManager.getInstance().getMaxDuration());
        }
        else {
            shutterButton.setButtonStatus(1);
        }
    }

    @Override
    public void resumeEffects() {
        super.resumeEffects();
        // The back button is shown only while effects are stopped and hidden while they run.
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void stopEffects() {
        super.stopEffects();
        backButton.setVisibility(View.VISIBLE);
    }

    EffectsButton.EffectsButtonListener backClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            finish();
        }
    };

    void reportRecapture(boolean isPic) {
        String subName;
        if (isPic) {
            subName = "recaptureGridImage";
        }
        else {
            subName = "recaptureGridVideo";
        }

        StatisticsManager.peekInstance().reportTo(subName);
    }

    /**
     * Compose events from GridCameraManager: each success returns data to the caller and finishes,
     * and each failure clears the compose flags and opens a retry dialog.
     */
    GridCameraManager.GridCameraCallback recordListener = new GridCameraManager.GridCameraCallback() {
        @Override
        public void onComposeStart() {
            isComposing = true;

            // The back button stays disabled until a compose callback enables it again; for
            // content type 2 the camera, record tip and shutter also give way to the composing
            // indicator.
            shutterButton.setButtonStatus(3);
            backButton.setEnabled(false);

            int contentType = GridCameraManager.getInstance().getContentType();
            if (contentType == 2) {
                hideCamera(0L);
                showComposing(true);

                recordTipView.clearAnimation();
                recordTipView.setVisibility(View.GONE);
                shutterButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onComposeUpdate() {

        }

        @Override
        public void onPicComposed(Bitmap composedPic) {
            backButton.setEnabled(true);
            // The bitmap goes into the app-wide bitmap cache, and only its int key is returned
            // under bitmap_key for the caller to fetch.
            int picKey = AppContext.getInstance().getBitmapCache().put(composedPic);

            Bundle data = new Bundle();
            data.putInt("bitmap_key", picKey);
            setResultWithData(Activity.RESULT_OK, data);

            finish();
        }

        @Override
        public void onVideoComposed(String valideUrl) {
            isRecaptureComposing = false;
            showComposing(false);
            backButton.setEnabled(true);

            Bundle data = new Bundle();
            // The result holds the composed file's path under video_path.
            data.putString("video_path", valideUrl);
            setResultWithData(Activity.RESULT_OK, data);

            finish();
        }

        @Override
        public void onPicFailed() {
            isRecaptureComposing = false;
            isComposing = false;

            AlertDialogParams params = new AlertDialogParams();
            params.setContent(getString(R.string.str_compose_pic_failed));
            params.setPositiveText(getString(R.string.str_ok));
            params.setNegativeText(getString(R.string.str_cancel));
            params.setNeedAnimation(false);

            // Request code 1002 routes the dialog's result to the picture branch of
            // onFragmentResult.
            startFragmentForResult(1002, params);
        }

        @Override
        public void onVideoFailed() {
            isRecaptureComposing = false;
            backButton.setEnabled(true);
            isComposing = false;
            showComposing(false);

            AlertDialogParams params = new AlertDialogParams();
            params.setContent(getString(R.string.str_compose_video_failed));
            params.setPositiveText(getString(R.string.str_ok));
            params.setNegativeText(getString(R.string.str_cancel));
            params.setNeedAnimation(false);

            // Request code 1001 routes the dialog's result to the video branch of
            // onFragmentResult.
            startFragmentForResult(1001, params);
        }
    };
}
