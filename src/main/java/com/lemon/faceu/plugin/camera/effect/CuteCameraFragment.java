/*
 * Runs the live camera preview. It opens the device camera through the CameraManager singleton,
 * attaches a GPUImageView to the container, and rebuilds the GPU filter chain whenever the chosen
 * effect, sticker material or filter params change. refreshEffect is the central path: it builds
 * an EffectState with buildFilterChain, adds one from buildEffectState when a pending effect
 * exists, merges the two, and passes the result to applyFilter and applyEffectState, which reach
 * the CameraController only once the preview view exists. Opening and closing run as
 * openCameraTask and releaseCameraTask on a main-looper Handler, so showCamera and hideCamera each
 * cancel the other's pending task. Subclasses add behavior through the empty protected hooks.
 */
package com.lemon.faceu.plugin.camera.effect;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.camera.R;
import com.lemon.faceu.common.lifecycle.ActivityLifecycleTracker;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.effect.EffectDataManager;
import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.database.EffectStorage;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.device.CameraSettings;
import com.lemon.faceu.common.device.DeviceInfoUpdater;
import com.lemon.faceu.common.device.DevicePerformance;
import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.common.events.ReqCloseCameraEvent;
import com.lemon.faceu.common.events.SetUpThreeTabEvent;
import com.lemon.faceu.common.events.ShowAdjustBarEvent;
import com.lemon.faceu.common.timemonitor.TimeMonitor;
import com.lemon.faceu.common.util.AssistProviderQuery;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.editor.config.StickerConfigLoader;
import com.lemon.faceu.fupi.FuPi;
import face.detect.SenseTimeDetector;
import com.lemon.faceu.openglfilter.direction.DirectionDetector;
import com.lemon.faceu.openglfilter.gpuimage.base.FilterParser;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.LabeledFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.DefaultFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionConfig;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionFilter;
import com.lemon.faceu.openglfilter.gpuimage.distortion.IntensityAdjustable;
import com.lemon.faceu.openglfilter.gpuimage.env.EnvFilter;
import com.lemon.faceu.openglfilter.gpuimage.effect.CloneFaceTips;
import com.lemon.faceu.openglfilter.gpuimage.effect.FaceAngleFilter;
import com.lemon.faceu.openglfilter.gpuimage.effect.TwoPeopleSwitchTips;
import com.lemon.faceu.openglfilter.gpuimage.lookup.LookupFilter;
import com.lemon.faceu.openglfilter.gpuimage.lut.LutConfig;
import com.lemon.faceu.openglfilter.gpuimage.lut.LutFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.DualFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.multisection.NestedFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.multisection.MergedFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.multisection.SectionLoader;
import com.lemon.faceu.openglfilter.gpuimage.multisection.Switchable;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiConfig;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilterHolder;
import com.lemon.faceu.openglfilter.gpuimage.point.PointConfig;
import com.lemon.faceu.openglfilter.gpuimage.point.PointFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.ConfigFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig;
import com.lemon.faceu.openglfilter.compose.Recorder;
import com.lemon.faceu.device.LowEndDetector;
import com.lemon.faceu.plugin.camera.device.CameraController;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.plugin.camera.device.GPUImageView;
import com.lemon.faceu.plugin.camera.misc.EffectGroupBinder;
import com.lemon.faceu.plugin.camera.misc.FaceView;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.plugin.camera.misc.GestureBgLayout;
import com.lemon.faceu.plugin.camera.misc.PreviewParams;
import com.lemon.faceu.plugin.camera.util.CameraUtils;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the EffectCallback target for effect, material and filter-data changes, as the
 * GpuFilter.Listener for every chain it builds, and as the FuPi tips listener while visible. Each
 * of these callbacks ends in refreshEffect or in an in-place edit of the current chain.
 */
@NBSInstrumented
public class CuteCameraFragment extends FullScreenFragment implements FuPi.ShowTipsListener, GpuFilter.Listener, EffectCallback {
    /**
     * Static, so it is shared by every instance in the process. On the first creation the camera
     * opens at once and this flag stays false, so the first onFragmentVisible only sets it and
     * does not open the camera a second time. After that, each time the fragment becomes visible
     * it schedules showCamera(300).
     */
    protected static boolean initialized;

    private EffectInfo stickerInfo;
    protected String effectName;
    boolean effectEnabled;
    protected DirectionDetector directionDetector;
    CameraStateListener cameraListener;
    protected GPUImageView gpuImageView;
    ViewGroup contentRoot;
    TextView openMouthTip;
    ImageView openMouthIcon;
    int selectedIndex;
    CountdownTimer tipController;
    protected RelativeLayout container;
    protected GestureBgLayout gestureLayout;
    public FaceView faceView;

    public TextView noFaceTip;

    int viewWidth;
    int viewHeight;

    protected boolean upgradeShown = false;

    protected boolean upgradeShowing = false;
    /**
     * Makes sure closeCamera releases the CameraManager at most once per open. openCameraTask and
     * switchCamera reset it to false, and closeCamera sets it back to true when it releases.
     */
    private volatile boolean cameraReleased = false;

    /**
     * Request code used by showCameraPermissionDialog. onFragmentResult compares against it to
     * pick out that dialog's result.
     */
    protected final int cameraRequestCode = 291;
    /**
     * Decides whether a failed open may show the permission dialog. It turns false when the user
     * declines that dialog, and onDisconnected turns it back to true while the camera has never
     * opened successfully.
     */
    private boolean allowRetry = true;

    private boolean frontCamera = false;
    /**
     * Read once from the DirectionDetector when openCameraTask creates the detector. It is not
     * updated afterwards.
     */
    int cameraDirection = 0;

    /**
     * The chain currently handed to the GPU view. It starts as a NestedFilterGroup holding one
     * pass-through base filter, so a usable chain exists before the first refreshEffect replaces
     * it.
     */
    protected GpuFilter filterGroup = new NestedFilterGroup();

    boolean skipTips = false;
    boolean effectToggleable = true;
    long lastEffectTime = 0;

    boolean filterActive = true;
    boolean faceLocked = false;
    boolean noFaceShown = false;

    /**
     * Starts as an empty array, not null, so the loops in buildFilterChain and applyDecorate run
     * safely before onFilterDataChanged first supplies data.
     */
    private FilterParams[] filterDataList = new FilterParams[0];
    /**
     * Begins at the last persisted effect id. onUseEffect stores every new value back through
     * CommonUtils.setLastEffectId.
     */
    protected long effectId = CommonUtils.getLastEffectId();

    /**
     * -1 means no pending effect, and in that case buildEffectState returns null. Any other value
     * is loaded from the inter-effect storage and merged with the main chain in refreshEffect.
     */
    private long pendingEffectId = -1;

    /**
     * True from the moment showCamera posts openCameraTask until the task runs or hideCamera
     * clears it. onPause cancels the posted task, so onResume uses this flag to schedule the open
     * again.
     */
    private boolean openTaskPending = false;

    /**
     * 0 loads the effect named by effectId from the effect storage. 1 builds a PointFilter from
     * stickerInfo. onUseEffect sets it to 0 and onMaterialSelected sets it to 1.
     */
    protected int effectType = 0;
    private int filterMaxLevel = 1;
    /**
     * Set to false by onEffectSelected and back to true by refreshTask 500 ms later.
     */
    boolean refreshReady = true;
    /**
     * Recomputed on every buildFilterChain call. It is true only when a DistortionFilter was
     * actually added, and when true applyEffectState keeps filterActive false.
     */
    private boolean hasDecoration = false;

    /**
     * Passed to controller.setFaceMode. In buildFilterChain, value 1 puts a base filter and a
     * DefaultFilterGroup at the front of the chain, and value 2 adds a DefaultFilterGroup as a
     * post filter.
     */
    protected int stickerMode = 0;

    /**
     * The DistortionFilter from the latest build, or null. onDistortionSize forwards sizes to it,
     * and each buildFilterChain call clears it before possibly setting a new one.
     */
    protected IntensityAdjustable distortionFilter = null;
    protected long decorateId = -1;

    /**
     * Controls Switchable chains and PiFilterHolders, which get setEnabled(!reverseEffect).
     * onFilterDataChanged with index 1 sets it to true, and onUseEffect sets it back to false.
     */
    public boolean reverseEffect = false;
    public boolean touchFocusEnabled = true;

    /**
     * True while the camera-permission dialog is outstanding. While it is true, shouldRetryCamera
     * does not stack another dialog, and onFragmentResult clears it.
     */
    protected boolean upgradePending = false;
    protected boolean cameraInitSucceeded = false;

    /**
     * Set when showUpgradeDialog gives way to a permission dialog that was requested in the
     * meantime.
     */
    protected boolean pendingUpgrade = false;

    /**
     * Set to false when the permission dialog is requested. The next showUpgradeDialog run
     * consumes it and restores it to true instead of showing the upgrade dialog.
     */
    protected boolean dialogReady = true;

    protected Handler mainHandler;

    static {
        initialized = false;
    }

    public CuteCameraFragment() {
        // When the app context is initialized, the front camera is chosen when account setting 1
        // equals 1. Otherwise the front camera is the default.
        if (AppContext.getInstance().isInitialized()) {
            frontCamera = AppContext.getInstance().getAccount().getSettings().getInt(1, 1) == 1;
        } else {
            frontCamera = true;
        }

        // Gives the initial chain a single pass-through stage.
        filterGroup.addFilter(new GPUImageBaseFilter());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onShowTips(final String s, final float duration) {
        // Posted to the main thread because it updates effectName and runs the UI hook. The
        // duration arrives in seconds and is passed on in milliseconds, so 1.5f becomes 1500.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                effectName = s;
                onEffectProgress((int) (duration * 1000));
            }
        });
    }

    /**
     * The result of building one chain: the chain itself plus the face-detect level, label,
     * selected section index and flags that refreshEffect copies into fields.
     */
    public static class EffectState {
        public GpuFilter filterChain = null;
        public int filterLevel = 5;
        public String effectName = "";
        public int selectedIndex = -1;
        public boolean isSticker = false;
        public boolean hasBeauty = false;
        public boolean effectToggleable = true;
    }

    /**
     * What loadFilterData read for one effect id. When the storage has no entry, every field keeps
     * its default, filter stays null and dataType stays 0.
     */
    protected static class FilterData {
        public GPUImageBaseFilter filter;
        public String effectName = "";
        public int selectedIndex = -1;
        public int filterLevel = 5;
        public Uri errorUri = null;
        public boolean flagY = false;
        public boolean isSticker = false;
        public boolean hasBeauty = false;
        public boolean effectToggleable = true;
        public int dataType;
    }

    public interface CameraStateListener {
        public void onCameraReady();

        public void onPreviewStart();

        public void onFaceDetected();

        public void onEffectToggled(boolean active);
    }

    public boolean getUpgradeShowing() {
        Logger.d("CuteCameraFragment", "getIsShowUpgradeFragment = " + upgradeShowing);
        return upgradeShowing;
    }

    public void setUpgradeShowing(boolean upgradeShowing) {
        this.upgradeShowing = upgradeShowing;

        Logger.d("CuteCameraFragment", "setIsShowUpgradeFragment = " + upgradeShowing);
    }


    /**
     * Only records the wanted facing; the next openCameraTask reads it. switchCamera also compares
     * against it, so calling this first can make a later switchCamera a no-op.
     */
    public void setFrontCamera(boolean f) {
        frontCamera = f;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_cute_camera_fragment;
    }

    @Override
    protected void onContentCreated(View rootView, Bundle savedInstanceState) {
        // The device-info check and camera-settings reload run only when the app context is
        // initialized, matching the guard in the constructor.
        if (AppContext.getInstance().isInitialized()) {
            DeviceInfoUpdater.checkUpdate();
            CameraSettings.reload();
        }

        contentRoot = (ViewGroup) rootView;

        openMouthTip = (TextView) contentRoot.findViewById(R.id.tv_open_mouth);
        openMouthTip.setShadowLayer(CommonUtils.dpToPx(5), 0, 0, ContextCompat.getColor(getContext(), R.color.black_thirty_percent));

        openMouthIcon = (ImageView) contentRoot.findViewById(R.id.iv_open_mouth);

        container = (RelativeLayout) contentRoot.findViewById(R.id.rl_activity_gpuimage_container);
        // Registered before the camera opens so that container size changes reach viewWidth and
        // viewHeight. updateViewSize can then hand the size to a view created later.
        container.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        faceView = (FaceView) contentRoot.findViewById(R.id.fv_face_detect);
        noFaceTip = (TextView) contentRoot.findViewById(R.id.tv_no_face_found);

        // On the first creation in the process the open runs synchronously instead of through the
        // Handler, so it is not delayed. Subclasses that return false from shouldOpenCamera only
        // mark the fragment as initialized.
        if (shouldOpenCamera() && !initialized) {
            openCameraTask.run();
        } else {
            initialized = true;
        }

        gestureLayout = (GestureBgLayout) contentRoot.findViewById(R.id.rl_empty_background);

        if (gestureLayout != null) {
            gestureLayout.setGestureLsn(gestureListener);
        }

        // Removed again in onDestroyView.
        ActivityLifecycleTracker.getInstance().addListener(connectionListener);
        // Centres the no-face tip vertically around a 144 dp band. For example, a 1920 px screen
        // at density 3 gives (1920 − 432) / 2 = 744 px.
        int topMargin = (CommonUtils.getScreenHeight() - CommonUtils.dpToPx(144)) / 2;
        noFaceTip.setTranslationY(topMargin);
    }

    protected boolean shouldOpenCamera() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // Removes the layout and foreground listeners added in onContentCreated, so the fragment
        // is no longer called back after its views are gone.
        container.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        super.onDestroyView();
        ActivityLifecycleTracker.getInstance().removeListener(connectionListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both pending tasks are cancelled before closing, so a delayed open cannot bring the
        // camera back after pause. openTaskPending is left as it is so onResume can reschedule.
        cancelCloseTask();
        cancelOpenTask();
        closeCamera();

        if (tipController != null) {
            tipController.stop();
            tipController = null;
        }
        // Paired with the addListener in onResume, so adjust-bar events reach the tips only while
        // the fragment is resumed.
        EventPool.getInstance().removeListener("ShowAdjustBarEvent", adjustBarListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tips left over from before the pause are hidden, and the no-face tip's animation is
        // cleared.
        if (openMouthTip != null) {
            openMouthTip.setVisibility(View.GONE);
        }

        if (openMouthIcon != null) {
            openMouthIcon.setVisibility(View.GONE);
        }

        if (noFaceTip != null) {
            noFaceTip.setVisibility(View.GONE);
            noFaceTip.clearAnimation();
        }

        EventPool.getInstance().addListener("ShowAdjustBarEvent", adjustBarListener);

        // The open scheduled before onPause was cancelled there, so it is posted again with a 300
        // ms delay.
        if (openTaskPending) {
            showCamera(300);
        }
    }

    public void switchCamera(boolean front) {
        // Returns early when no preview view exists or when the requested facing is already
        // active.
        if (gpuImageView == null) {
            Logger.e("CuteCameraFragment", "switch camera on mGpuImageView is null");
            return;
        } else if (front == frontCamera) {
            Logger.i("CuteCameraFragment", "is same camera, ignore it");
            return;
        }

        // Lets a later closeCamera release the newly toggled camera again.
        cameraReleased = false;

        gpuImageView.onPause();
        gpuImageView.releaseCamera();
        // The field flips before the toggle is requested, so isFrontCamera reports the new facing
        // while the callback is still pending.
        frontCamera = !frontCamera;

        CameraManager.getInstance().toggle(getHostActivity(), new CameraManager.OpenCallback() {
            @Override
            public void onResult(CameraManager.OpenResult errorCode) {
                // The callback can arrive after the views are gone; in that case nothing is
                // touched.
                if (isContentDestroyed() || getHostActivity() == null) {
                    return;
                }

                if (errorCode == CameraManager.OpenResult.SUCESS) {
                    if (CameraManager.getInstance().isCameraOpened()) {
                        gpuImageView.getGPUImage().setupCamera(CameraManager.getInstance().getMaxFrameRate(),
                                CameraManager.getInstance().getDisplayOrientation(), CameraManager.getInstance().isFrontFace(), false);

                        // Caps the preview size at 480 × 868. For example, a 720 × 1280 preview is
                        // set as 480 × 868, while 352 × 288 stays as it is.
                        gpuImageView.getGPUImage().setPreviewSize(Math.min(CameraManager.getInstance().getPreviewWidth(), 480),
                                Math.min(CameraManager.getInstance().getPreviewHeight(), 868));
                    }
                }

                // Runs whether or not the toggle succeeded, so the view always resumes and the
                // chain is rebuilt.
                if (gpuImageView != null) {
                    gpuImageView.onResume();
                }

                refreshEffect();
            }
        });
    }

    public void applyFilter(GpuFilter group, int maxLevel, String effectTag, int stickerMode) {
        // Returns without effect until the tip views, the GPU view and its controller all exist.
        // Because refreshEffect still assigns filterGroup first, the chain is applied on a later
        // refresh.
        if (openMouthTip == null || openMouthIcon == null || gpuImageView == null || gpuImageView.getGPUImage() == null
                || gpuImageView.getGPUImage().getController() == null) {
            return;
        }

        // The face-detect mode is clamped to at most 5. A chain level of 7 is sent as 5, and lower
        // values pass through unchanged.
        if (maxLevel > 5) {
            maxLevel = 5;
        }

        this.stickerMode = stickerMode;
        filterGroup = group;
        // Without this listener the chain's callbacks, such as onDistortionSize, would not reach
        // this fragment.
        filterGroup.setListener(this);

        gpuImageView.setFilter(filterGroup);

        CameraController controller = gpuImageView.getGPUImage().getController();
        controller.setFaceDetectMode(maxLevel);
        controller.setFaceMode(stickerMode);

        // Audio follows effectEnabled. refreshEffect updates that field only on its non-merged
        // path, from the state's hasBeauty.
        controller.setAudioEnabled(effectEnabled);
    }


    @Override
    public void onEffectSelected(long effectId) {
        // Opens a 500 ms window, reset by each new selection, during which refreshReady stays
        // false.
        refreshReady = false;
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 500);

        // The selection is kept as pending and merged into the chain by refreshEffect. It does not
        // replace effectId; onUseEffect does that.
        pendingEffectId = effectId;
        refreshEffect();
    }

    @Override
    public void onFilterDataChanged(FilterParams[] filterData, int separateStartIndex) {
        // The stored array is shared with buildFilterChain, which fills in default shaders on its
        // entries in place.
        filterDataList = filterData;
        applyDecorate(filterDataList);

        // Index 1 and index 2 swap single EnvFilters in the live chain without rebuilding it. Any
        // other value rebuilds the whole chain through refreshEffect.
        if (separateStartIndex == 1 || separateStartIndex == 2) {
            if (separateStartIndex == 1) {
                reverseEffect = true;
                if (filterGroup instanceof Switchable) {
                    ((Switchable) filterGroup).setEnabled(!reverseEffect);
                }
            }
            updateSelectedFilters(filterDataList, separateStartIndex);
        } else {
            refreshEffect();
        }
    }

    private void updateSelectedFilters(FilterParams[] filterData, int separateStartIndex) {
        // Filled from the incoming data. If several entries share an intensity, the last one wins
        // because each later match overwrites the earlier one.
        FilterParams leftFilterData = null;
        FilterParams removeFilterData = null;

        int i;

        // Nothing is replaced until the chain, the GPU view and its controller all exist.
        if (filterGroup == null || gpuImageView == null || gpuImageView.getGPUImage() == null || gpuImageView.getGPUImage().getController() == null)
            return;

        for (i = 0; i < filterData.length; ++i) {
            FilterParams data = filterData[i];
            if (data == null) {
                Logger.e("CuteCameraFragment", "filter data list item is null");
                continue;
            }

            if (data.intensity == 1) {
                leftFilterData = data;
            } else if (data.intensity == 2) {
                removeFilterData = data;
            }
        }

        List<GPUImageBaseFilter> filters = filterGroup.getFilters();
        // Replaces the first EnvFilter with intensity 1 in the main list. When no left data was
        // supplied, the loop stops at that filter and leaves it in place.
        if (separateStartIndex == 1) {
            for (i = 0; i < filters.size(); ++i) {
                GPUImageBaseFilter baseFilter = filters.get(i);
                if (baseFilter instanceof EnvFilter) {
                    EnvFilter removeFilter = (EnvFilter) baseFilter;
                    if (removeFilter.intensity == 1) {
                        if (leftFilterData == null) break;

                        if (filterGroup instanceof PiFilterHolder) {
                            // When the chain is a PiFilterHolder, FuPi's filter is switched off
                            // before the swap.
                            FuPi.SetFilterEnabled(false);
                        }

                        // The old filter is destroyed on the controller's thread through
                        // postRunnable, not synchronously here, while the list slot is replaced
                        // right away.
                        gpuImageView.gpuImage.getController().postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                removeFilter.destroy();
                            }
                        });

                        // Entries without a fragment shader get the same pass-through vertex and
                        // fragment pair that buildFilterChain uses.
                        if (StringUtils.isEmpty(leftFilterData.fragmentShader)) {
                            leftFilterData.fragmentShader = "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";
                            leftFilterData.vertexShader = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
                        }

                        EnvFilter heartFilter = new EnvFilter(leftFilterData.dirPath, leftFilterData.vertexShader, leftFilterData.fragmentShader, leftFilterData.uniforms);
                        heartFilter.intensity = 1;
                        filters.set(i, heartFilter);
                        break;
                    }
                }
            }
        } else if (separateStartIndex == 2) {
            for (i = 0; i < filters.size(); ++i) {
                GPUImageBaseFilter baseFilter = filters.get(i);
                if (baseFilter instanceof EnvFilter) {
                    EnvFilter removeFilter = (EnvFilter) baseFilter;
                    if (removeFilter.intensity == 2) {
                        // With intensity 2 the matching filter is replaced only when removal data
                        // exists. The loop stops at the first match either way.
                        if (removeFilterData != null) {
                            if (StringUtils.isEmpty(removeFilterData.fragmentShader)) {
                                removeFilterData.fragmentShader = "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";
                                removeFilterData.vertexShader = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
                            }
                            gpuImageView.gpuImage.getController().postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    removeFilter.destroy();
                                }
                            });
                            EnvFilter bubbleFilter = new EnvFilter(removeFilterData.dirPath, removeFilterData.vertexShader, removeFilterData.fragmentShader,
                                    removeFilterData.uniforms);
                            bubbleFilter.intensity = 2;
                            filters.set(i, bubbleFilter);
                        }
                        break;
                    }
                }
            }
        }

        // The before-filters list is updated the same way and reuses the data whose shaders were
        // filled in above. The first matching entry ends the method, whether or not it was
        // replaced.
        List<GPUImageBaseFilter> filterList = filterGroup.getBeforeFilters();
        if (filterList != null) {
            if (separateStartIndex == 1) {
                for (i = 0; i < filterList.size(); ++i) {
                    GPUImageBaseFilter baseFilter = filterList.get(i);
                    if (baseFilter instanceof EnvFilter && ((EnvFilter) baseFilter).intensity == 1) {
                        if (leftFilterData != null) {
                            EnvFilter rightFilter = new EnvFilter(leftFilterData.dirPath, leftFilterData.vertexShader, leftFilterData.fragmentShader, leftFilterData.uniforms);
                            rightFilter.intensity = 1;
                            filterList.set(i, rightFilter);
                        }
                        return;
                    }
                }
            } else if (separateStartIndex == 2) {
                for (i = 0; i < filterList.size(); ++i) {
                    GPUImageBaseFilter baseFilter = filterList.get(i);
                    if (baseFilter instanceof EnvFilter && ((EnvFilter) baseFilter).intensity == 2) {
                        if (removeFilterData != null) {
                            EnvFilter bubbleFilter = new EnvFilter(removeFilterData.dirPath, removeFilterData.vertexShader, removeFilterData.fragmentShader,
                                    removeFilterData.uniforms);
                            bubbleFilter.intensity = 2;
                            filterList.set(i, bubbleFilter);
                        }
                       return;
                    }
                }
            }
        }
    }

    @Override
    public void onUseEffect(long effectId) {
        Logger.i("CuteCameraFragment", "use effect:" + effectId);
        this.effectId = effectId;
        // Choosing an effect switches away from sticker mode.
        effectType = 0;

        CommonUtils.setLastEffectId(this.effectId);
        // Clears any reversal set by onFilterDataChanged and re-enables the current Switchable
        // chain before the rebuild. pendingEffectId is left untouched.
        reverseEffect = false;
        if (filterGroup instanceof Switchable) {
            ((Switchable) filterGroup).setEnabled(!reverseEffect);
        }

        refreshEffect();
    }

    @Override
    public void onMaterialSelected(EffectInfo info) {
        // Setting effectId to -1 keeps loadFilterData out of this build; buildFilterChain makes
        // the sticker from stickerInfo instead.
        effectType = 1;
        effectId = -1;
        stickerInfo = info;
        refreshEffect();
    }

    /**
     * Gesture routing is changed only while a preview view exists.
     */
    protected void disableGesture() {
        if (gpuImageView != null && gestureLayout != null) {
            gestureLayout.setGestureLsn(null);
        }
    }

    protected void enableGesture() {
        if (gpuImageView != null && gestureLayout != null) {
            gestureLayout.setGestureLsn(gestureListener);
        }
    }

    /**
     * Used by the overlay and record forwarders below; while it is false, their calls are dropped.
     */
    boolean isGpuReady() {
        return gpuImageView != null && gpuImageView.getGPUImage() != null && gpuImageView.getGPUImage().getController() != null;
    }

    @Override
    public void onAddFilter(GPUImageBaseFilter filter) {
        if (isGpuReady()) {
            // The overlay filter goes to the controller rather than into filterGroup, so the next
            // refreshEffect does not remove it.
            gpuImageView.getGPUImage().getController().postOverlayFilter(filter);
        }
    }

    @Override
    public void onAddEffect(Recorder faceEffect) {
        if (isGpuReady()) {
            gpuImageView.getGPUImage().getController().startRecord(faceEffect);
        }
    }

    @Override
    public void onClearFilters() {
        if (isGpuReady()) {
            gpuImageView.getGPUImage().getController().stopRecord();
        }
    }

    /**
     * Subclasses may return null, and openCameraTask then chooses between the full-screen and
     * low-phone modes using CommonUtils.checkDeviceFlag.
     */
    protected PreviewParams getScreenMode() {
        return PreviewParams.FullScreen;
    }

    private void showCameraPermissionDialog() {
        // Marks that a permission dialog has been requested, so a showUpgradeDialog run that comes
        // later backs off.
        dialogReady = false;
        AlertDialogParams alertDialog = new AlertDialogParams();
        alertDialog.setTitle(getString(R.string.str_camera_permission_closed));
        alertDialog.setContent(getString(R.string.str_open_camera_perm_request));
        alertDialog.setPositiveText(getString(R.string.str_open_mic_perm));
        alertDialog.setNegativeText(getString(R.string.str_cancel));
        alertDialog.setNeedAnimation(false);
        startFragmentForResult(cameraRequestCode, alertDialog);
    }

    /**
     * Request code 291 matches the permission dialog. Result RESULT_OK opens system settings;
     * any other result stops further retry dialogs.
     */
    @Override
    public void onFragmentResult(int reqCode, int resCode, Bundle args, Bundle resultData) {
        super.onFragmentResult(reqCode, resCode, args, resultData);
        if (cameraRequestCode == reqCode) {
            if (Activity.RESULT_OK == resCode) {
                CameraUtils.openPermissionSettings(getContext());
            } else {
                allowRetry = false;
            }

            // Cleared for either answer, so a later failed open can show the dialog again if
            // allowRetry still permits it.
            upgradePending = false;
        }
    }

    protected void setFaceLocked(boolean locked) {
        faceLocked = locked;
    }

    /**
     * Hook run in openCameraTask after the early-return checks and before CameraManager.open is
     * called.
     */
    protected void onCameraOpening() {
    }

    protected void onCameraReady() {
    }

    protected void onCameraFailed() {
    }

    /**
     * Receives each raw touch from the gesture layout, and its result is handed back to the
     * layout. The base version returns false.
     */
    protected boolean onGestureTouch(MotionEvent motionEvent) {
        return false;
    }

    protected void onGestureStart() {
    }

    protected void onGestureScale(float scaleFactor) {
    }

    protected void onGestureEnd() {
    }

    protected void onGestureTap() {
    }

    protected void onGestureLongPress() {
    }

    protected void onGestureSwipeLeft() {
    }

    protected void onGestureSwipeRight() {
    }

    protected void unregisterCloseEvent() {
        // Counterpart of the addListener made after a successful open.
        EventPool.getInstance().removeListener("ReqCloseCameraEvent", closeCameraListener);
    }

    protected void closeCamera() {
        // The close listener is removed first, so a ReqCloseCameraEvent published during or after
        // the close does not run closeCamera again for this instance.
        unregisterCloseEvent();
        // The detector is stopped and dropped here, and openCameraTask creates a new one on the
        // next open.
        if (directionDetector != null) {
            directionDetector.stop();
            directionDetector = null;
        }

        if (!cameraReleased) {
            cameraReleased = true;
            CameraManager.getInstance().release();
        }

        // The view is paused, detached and uninitialized in that order and then set to null. Every
        // method that uses gpuImageView checks for null, so those calls become no-ops until the
        // next open.
        if (gpuImageView != null) {
            gpuImageView.onPause();
            container.removeView(gpuImageView);

            gpuImageView.uninit();
            gpuImageView = null;
        }

        onCameraClosed();
    }

    protected void onCameraClosed() {
    }

    @Override
    public void applyEffectParams(int faceDetectMode, final String effectTag, final int selectedIndex, final int duration, String detectEngine, LabeledFilter filter) {
        // The controller is set up at once on the calling thread. Only the label, index and
        // progress hook are posted to the main thread.
        if (gpuImageView != null && gpuImageView.getGPUImage() != null && gpuImageView.getGPUImage().cameraController != null) {
            gpuImageView.getGPUImage().cameraController.setFaceDetectMode(faceDetectMode);
            gpuImageView.getGPUImage().cameraController.setDetectTypes(detectEngine);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                effectName = effectTag;
                CuteCameraFragment.this.selectedIndex = selectedIndex;

                // The duration comes in seconds and the hook takes milliseconds, so 3 becomes
                // 3000.
                onEffectProgress(1000 * duration);
            }
        });
    }

    /**
     * Hook that receives a tip or progress duration in milliseconds. The base version does
     * nothing.
     */
    protected void onEffectProgress(int duration) {
    }

    protected void refreshEffect() {
        // A non-null extra state means a pending effect exists, and it is merged with the main
        // chain.
        EffectState extraState = buildEffectState();
        EffectState state;
        if (extraState != null) {
            // A pending effect marked as a sticker takes over, so the main chain is built with id
            // -1 and no effect loaded. A main effect that is itself a sticker is also rebuilt
            // empty.
            if (extraState.isSticker) {
                state = buildFilterChain(-1, 0);
            } else {
                state = buildFilterChain(effectId, effectType);
            }

            if (state.isSticker) {
                state = buildFilterChain(-1, 0);
            }

            filterGroup = new MergedFilterGroup(state.filterChain, extraState.filterChain);
            // The merged chain uses the larger level, so main 3 and pending 5 give 5.
            filterMaxLevel = Math.max(state.filterLevel, extraState.filterLevel);
            effectName = state.effectName;
            selectedIndex = state.selectedIndex;

        } else {
            state = buildFilterChain(effectId, effectType);

            filterGroup = state.filterChain;
            filterMaxLevel = state.filterLevel;
            effectName = state.effectName;
            selectedIndex = state.selectedIndex;
            // Only this path updates effectEnabled; a merged chain keeps the previous value.
            effectEnabled = state.hasBeauty;
        }

        // Taken from the main state in both branches, including the merged case.
        effectToggleable = state.effectToggleable;
        applyFilter(filterGroup, filterMaxLevel, effectName, stickerMode);
        // Runs after applyFilter so the controller already holds the new chain when its detector
        // and mode are set.
        applyEffectState();

        if (filterGroup instanceof NestedFilterGroup) {
            // The progress callback only fires when the chain is a NestedFilterGroup, not for a merged
            // group.
            onEffectProgress(1500);
        }
    }

    protected void applyEffectState() {
        if (gpuImageView == null || gpuImageView.getGPUImage() == null || gpuImageView.getGPUImage().getController() == null) {
            return;
        }

        CameraController controller = gpuImageView.getGPUImage().getController();
        // The face detector is initialized again on every refresh, before the mode and active
        // state are decided.
        controller.initFaceDetector();

        // Nothing is selected at all: no effect, no sticker, no decoration and no pending effect.
        // The filter is then inactive and the detect mode stays as it was.
        if (-1 == effectId && effectType != 1 && !hasDecoration && pendingEffectId == -1) {
            filterActive = false;
        } else {
            if (-1 == effectId) {
                // With no main effect, the detect types are reset to an empty list.
                controller.setDetectTypes("");
            }
            controller.setFaceDetectMode(filterMaxLevel);
            // Filters that cannot be toggled, and any decoration, keep the filter inactive.
            // Otherwise it becomes active and the time is stamped.
            if (!effectToggleable || hasDecoration) {
                filterActive = false;
            } else {
                filterActive = true;
                lastEffectTime = System.currentTimeMillis();
            }
        }

        // Every refresh ends with the face unlocked.
        onFaceLockChanged(false);
    }

    protected EffectState buildEffectState() {
        if (-1 == pendingEffectId) return null;

        EffectState effectState = new EffectState();
        // Pending effects always come from the inter-effect storage, selected by type 1.
        FilterData filterData = loadFilterData(pendingEffectId, 1);
        effectState.filterLevel = filterData.filterLevel;
        effectState.effectName = filterData.effectName;
        effectState.isSticker = filterData.isSticker;
        effectState.selectedIndex = filterData.selectedIndex;
        effectState.effectToggleable = filterData.effectToggleable;
        // A Switchable filter becomes the chain itself. Anything else is wrapped in a fresh
        // NestedFilterGroup.
        effectState.filterChain = filterData.filter instanceof Switchable
                ? (GpuFilter) filterData.filter
                : new NestedFilterGroup();
        // A missing filter, for example an id absent from storage, becomes a pass-through base
        // filter inside the nested group.
        if (!(filterData.filter instanceof Switchable)) {
            effectState.filterChain.addFilter(filterData.filter != null ? filterData.filter : new GPUImageBaseFilter());
        }

        return effectState;
    }

    protected FilterData loadFilterData(long effectId, int effectType) {
        FilterData data = new FilterData();
        EffectStorage storage;

        // Type 1 reads the inter-effect storage and any other value reads the regular effect
        // storage. The same storage is saved back on failure.
        if (effectType == 1) {
            storage = AppContext.getInstance().getInterEffectStorage();
        } else {
            storage = AppContext.getInstance().getEffectStorage();
        }

        InterEffectInfo mInterEffectInfo = storage.getEffectInfo(effectId);

        // An id with no stored entry returns the defaults: a null filter, level 5, index -1 and
        // dataType 0.
        if (mInterEffectInfo != null) {
            boolean success = true;

            int type = mInterEffectInfo.getType();
            try {
                // Each stored type builds its own filter kind. Type 1 is a LUT, 2 a section group
                // built from config, 4 a face-angle filter, 5 a switchable section group, 6 a
                // point filter, 7 and 8 fixed tip filters, 9 an asset filter, and 13 a Pi holder.
                // Any other type leaves filter null.
                if (type == 1) {
                    LutConfig lutConfig = FilterParser.parseLut(mInterEffectInfo.getUnzipPath());
                    data.filter = new LutFilter(mInterEffectInfo.getUnzipPath(), lutConfig);
                    data.effectName = lutConfig.getLabel();
                    data.filterLevel = lutConfig.getLevel();
                } else if (type == 2) {
                    FilterConfig filterConfig = FilterParser.parseGroupConfig(mInterEffectInfo.getUnzipPath());
                    FilterGroup filterGroup = FilterParser.buildGroup(mInterEffectInfo.getUnzipPath(), filterConfig);
                    // The parsed group is passed through EffectGroupBinder with the effect id
                    // before SectionLoader turns it into the runtime filter.
                    filterGroup = EffectGroupBinder.getInstance().bind(effectId, filterGroup);
                    data.filter = SectionLoader.load(AppContext.getInstance().getContext().getAssets(), mInterEffectInfo.getUnzipPath(), filterGroup);
                    data.filterLevel = filterGroup.getLayerOrder();
                    data.effectName = filterGroup.getTag();
                } else if (type == 4) {
                    com.lemon.faceu.openglfilter.gpuimage.effect.FilterConfig filterConfig = FilterParser.parseAngleConfig(mInterEffectInfo.getUnzipPath());
                    data.filter = new FaceAngleFilter(mInterEffectInfo.getUnzipPath(), filterConfig);
                    data.effectName = filterConfig.getLabel();
                    // For face-angle effects, the level is the number of angles in the config.
                    data.filterLevel = filterConfig.getAngleCount();
                } else if (type == 5) {
                    FilterGroup filterGroup = FilterParser.parseSectionGroup(mInterEffectInfo.getUnzipPath());
                    filterGroup = EffectGroupBinder.getInstance().bind(effectId, filterGroup);
                    Switchable switchable = (Switchable) SectionLoader.load(AppContext.getInstance().getContext().getAssets(),
                            mInterEffectInfo.getUnzipPath(), filterGroup);
                    // Switchable chains start disabled when reverseEffect is set.
                    switchable.setEnabled(!reverseEffect);
                    data.filter = (GPUImageBaseFilter) switchable;
                    data.filterLevel = filterGroup.getLayerOrder();
                    data.effectName = filterGroup.getTag();
                    data.effectToggleable = filterGroup.effectToggleable;

                    int selectedIndex = -1;
                    // The selected index is the first key of the default section's state map, in
                    // that map's iteration order. It stays -1 when the default section has no
                    // states.
                    Map<Integer, FilterGroup.SectionState> groupState = filterGroup.sectionStates.get(filterGroup.defaultSection);
                    if (groupState != null) {
                        for (Map.Entry<Integer, FilterGroup.SectionState > entry: groupState.entrySet()) {
                            selectedIndex = entry.getKey();
                            break;
                        }
                    }

                    data.selectedIndex = selectedIndex;
                } else if (type == 6) {
                    PointConfig pointConfig = FilterParser.parsePointConfig(mInterEffectInfo.getUnzipPath());
                    data.filter = new PointFilter(mInterEffectInfo.getUnzipPath(), pointConfig);
                    data.filterLevel = pointConfig.getLevel();
                    data.effectName = pointConfig.getLabel();
                } else if (type == 7) {
                    data.filter = new TwoPeopleSwitchTips();
                    data.filterLevel = 2;
                    data.effectName = "";
                } else if (type == 8) {
                    data.filter = new CloneFaceTips();
                    data.filterLevel = 5;
                    data.effectName = "";
                } else if (type == 9) {
                    data.filter = FilterParser.parseAssetFilter(mInterEffectInfo.getUnzipPath(),
                            AppContext.getInstance().getContext().getAssets());
                    data.filterLevel = 2;
                    data.effectName = "";
                } else if (mInterEffectInfo.getType() != 12 && mInterEffectInfo.getType() == 13) {
                    PiConfig piConfig = FilterParser.parsePiConfig(mInterEffectInfo.getUnzipPath());
                    PiFilterHolder filterHolder = new PiFilterHolder(
                            AppContext.getInstance().getContext().getAssets(), mInterEffectInfo.getUnzipPath(), piConfig);
                    filterHolder.setEnabled(!reverseEffect);
                    data.filter = filterHolder;
                    data.effectName = "";
                    data.effectToggleable = piConfig.effectToggleable;
                }
            } catch (IOException e) {
                Logger.e("CuteCameraFragment", "read effect filter data failed, " + e.getMessage());
                success = false;
                data.errorUri = null;
            } catch (JSONException e) {
                Logger.e("CuteCameraFragment", "parse effect filter data failed, " + e.getMessage());
                success = false;
                data.errorUri = null;
            }

            // Set even when parsing failed, from the stored mutual flag: 1 marks a sticker, and
            // refreshEffect uses that to drop the other chain.
            data.isSticker = mInterEffectInfo.getMutual() == 1;

            // The entry is marked as not downloaded and saved, and the effect falls back to a
            // pass-through filter, so the chain still builds.
            if (!success) {
                mInterEffectInfo.setDownloaded(0);
                storage.save(mInterEffectInfo);
                data.filter = new GPUImageBaseFilter();
            }

            data.dataType = type;
        }

        return data;
    }

    protected EffectState buildFilterChain(long effectId, int effectType) {
        EffectState effectState = new EffectState();
        GpuFilter group = new NestedFilterGroup();

        // Counts the stages added to the chain itself, including the post filter. The count drives
        // the empty-chain fallback and the even-position padding below.
        int filterCount = 0;
        GPUImageBaseFilter specFilter = null;
        boolean canChange = false;

        // Works on the shared array, so the shader defaults written below stay on its entries.
        FilterParams[] filters = filterDataList;
        List<FilterParams> envFilters = new ArrayList<>();
        List<FilterParams> decorateFilters = new ArrayList<>();

        for (int i = 0; i < filters.length; ++i) {
            if (filters[i] == null) {
                continue;
            }

            // Entries without a fragment shader get a pass-through vertex and fragment pair that
            // samples the input texture unchanged.
            if (StringUtils.isEmpty(filters[i].fragmentShader)) {
                filters[i].fragmentShader = "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";
                filters[i].vertexShader = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
            }

            // Type 1 entries are decorations. Other entries become env filters unless they have
            // intensity 2 and the device counts as low-end.
            if (filters[i].type == 1) {
                decorateFilters.add(filters[i]);
            } else if (!StringUtils.isEmpty(filters[i].fragmentShader) &&
                    (2 != filters[i].intensity || !LowEndDetector.isLowEndDevice(getHostActivity()))) {
                envFilters.add(filters[i]);
            }
        }

        // Env filters are applied in ascending order value, so orders 3, 1 and 2 are added as 1,
        // 2, 3.
        Collections.sort(envFilters, new Comparator<FilterParams>() {
            @Override
            public int compare(FilterParams lhs, FilterParams rhs) {
                return lhs.order - rhs.order;
            }
        });

        boolean allowDecoration = true;
        Uri errorUri = null;

        if (effectType == 0) {
            FilterData filterData = loadFilterData(effectId, 0);
            effectState.filterLevel = filterData.filterLevel;
            effectState.effectName = filterData.effectName;
            effectState.selectedIndex = filterData.selectedIndex;
            effectState.isSticker = filterData.isSticker;
            effectState.hasBeauty = filterData.hasBeauty;
            effectState.effectToggleable = filterData.effectToggleable;
            // Decorations are allowed only with no effect (-1) or with a section-group effect
            // (dataType 2).
            allowDecoration = effectId == -1 || filterData.dataType == 2;
            // Switchable, dual and Pi filters become the chain itself, and the env filters and
            // decoration are added into them. Any other loaded filter is kept as specFilter and
            // appended near the end.
            if (filterData.filter instanceof Switchable
                    || filterData.filter instanceof DualFilterGroup
                    || filterData.filter instanceof PiFilterHolder) {
                group = (GpuFilter) filterData.filter;
            } else {
                specFilter = filterData.filter;
            }
        } else if (effectType == 1) {
            effectState.effectName = "";
            // The sticker's point config is parsed from the material file and its point data.
            // Decorations are turned off for stickers.
            PointConfig pointConfig = FilterParser.parsePointConfig(stickerInfo.getFilePath(), stickerInfo.getPoints());
            specFilter = new PointFilter(FileUtil.getFileName(stickerInfo.getFilePath()), pointConfig);
            effectState.filterLevel = 5;
            allowDecoration = false;
        }

        // For effect id 0, when the assist provider reports "true" for this preference, the chain
        // comes from StickerConfigLoader's selection: an empty group when nothing is selected, a
        // loaded section group, or a ConfigFilter that has an optional extra URI and a cycle flag.
        if (effectId == 0 && "true".equals(AssistProviderQuery.queryAssistValue("pref_show_sticker_config"))) {
            Pair<String, Object> config = StickerConfigLoader.getSelected();

            if (config == null) {
                group = new NestedFilterGroup();
            } else if (config.second instanceof FilterGroup) {
                group = SectionLoader.load(AppContext.getInstance().getContext().getAssets(), config.first, (FilterGroup) config.second);
                effectState.filterLevel = 5;
                effectState.effectName = "";
            } else if (config.second instanceof FilterConfig) {
                FilterConfig filterConfig = (FilterConfig) config.second;
                specFilter = new ConfigFilter(config.first, filterConfig);

                if (!StringUtils.isEmpty(filterConfig.extraUri)) {
                    errorUri = Uri.parse(config.first + "/" + filterConfig.extraUri);
                }

                canChange = filterConfig.cycle;
                effectState.effectName = filterConfig.tag;
                effectState.filterLevel = filterConfig.layerOrder;
            }
        }

        // Sticker mode 1 starts the chain with a base filter followed by a DefaultFilterGroup.
        if (stickerMode == 1) {
            group.addFilter(new GPUImageBaseFilter());
            group.addFilter(new DefaultFilterGroup());
            filterCount += 2;
        }

        if (effectType == 1) {
            // A sticker always sits behind at least one stage, so with an otherwise empty chain a
            // pass-through filter goes in front of it.
            if (filterCount == 0) {
                group.addFilter(new GPUImageBaseFilter());
                filterCount++;
            }
            group.addFilter(specFilter);

            filterCount++;
        }

        for (FilterParams filterParams : envFilters) {
            EnvFilter filter = new EnvFilter(filterParams.dirPath, filterParams.vertexShader, filterParams.fragmentShader, filterParams.uniforms);
            filter.intensity = filterParams.intensity;
            // Env filters adopt the filter type of a LookupFilter effect, but only when that type
            // has been set.
            if (specFilter != null && specFilter instanceof LookupFilter) {
                LookupFilter lookupFilter = (LookupFilter) specFilter;
                if (lookupFilter.isFilterTypeSet()) {
                    filter.setFilterType(lookupFilter.getFilterType());
                }
            }
            group.addFilter(filter);
            ++filterCount;
        }

        // Reset on every build so a distortion from an earlier chain does not outlive it.
        hasDecoration = false;
        distortionFilter = null;

        if (decorateFilters.size() > 0 && allowDecoration) {
            try {
                // Only the first decoration entry is used, and only when its directory holds
                // params.txt. Any exception is logged and leaves the chain without a decoration.
                FilterParams filterParams = decorateFilters.get(0);
                String directory = filterParams.dirPath;
                File file = new File(directory, "params.txt");
                if (file.exists()) {
                    JSONObject object = NBSJSONObjectInstrumentation.init(FileUtils.readString(new FileInputStream(file), true));
                    DistortionConfig config =
                            FilterParser.parseDistortion(filterParams.dirPath, object.getJSONObject("data"),
                                    DevicePerformance.isMaliT4Gpu());
                    DistortionFilter filter = new DistortionFilter(filterParams.dirPath, config);
                    distortionFilter = filter;

                    EffectDataManager.EffectDataItem item = EffectDataManager.getEffectData(filterParams.id);
                    // Distortion slot n gets stored level n + 1, so slot 0 takes level 1 and slot
                    // 6 takes level 7. The calls are written in a different order, but that
                    // mapping holds for every slot.
                    filter.setIntensity(1, item.getLevel(2));
                    filter.setIntensity(3, item.getLevel(4));
                    filter.setIntensity(0, item.getLevel(1));
                    filter.setIntensity(2, item.getLevel(3));
                    filter.setIntensity(4, item.getLevel(5));
                    filter.setIntensity(5, item.getLevel(6));
                    filter.setIntensity(6, item.getLevel(7));

                    group.addFilter(filter);
                    ++filterCount;
                    hasDecoration = true;
                    decorateId = filterParams.id;
                }
            } catch (Exception e) {
                Logger.e("CuteCameraFragment", "parse decorate failed, errMsg: " + e.getMessage());
            }
        }

        // An empty chain still gets one pass-through stage, so the GPU view always has something
        // to render.
        if (filterCount == 0) {
            group.addFilter(new GPUImageBaseFilter());
            ++filterCount;
        }

        if (effectType == 0 && specFilter != null) {
            // Only these four filter kinds are padded.
            boolean addNoFilter = specFilter instanceof LutFilter
                    || (specFilter instanceof FaceAngleFilter)
                    || (specFilter instanceof TwoPeopleSwitchTips)
                    || (specFilter instanceof CloneFaceTips);

            // keep the effect filter at an even position in the chain
            if ((filterCount & 1) == 0 && addNoFilter) {
                // For example, with 2 stages a base filter is added to make 3, and the effect
                // becomes stage 4. With 1 stage no padding is needed and the effect becomes stage
                // 2.
                group.addFilter(new GPUImageBaseFilter());
                ++filterCount;
            }
            group.addFilter(specFilter);
            ++filterCount;
        }

        if (stickerMode == 2) {
            // Sticker mode 2 adds the default group after the main stages.
            group.addPostFilter(new DefaultFilterGroup());
            ++filterCount;
        }

        // Only the FilterConfig branch sets errorUri, so the cycle flag is applied only together
        // with an extra URI.
        if (errorUri != null) {
            group.setExtraUri(errorUri);
            group.setCycle(canChange);
        }

        group.setListener(this);
        effectState.filterChain = group;

        Logger.d("CuteCameraFragment", "updatefilter filter count: " + filterCount);

        // A level of 0 is raised to 5 when account setting 190 equals 1.
        if (effectState.filterLevel == 0 && AppContext.getInstance().getAccount().getSettings().getInt(190, 0) == 1) {
            effectState.filterLevel = 5;
        }
        return effectState;
    }

    protected void cancelCloseTask() {
        mainHandler.removeCallbacks(releaseCameraTask);
    }

    protected void cancelOpenTask() {
        mainHandler.removeCallbacks(openCameraTask);
    }

    /**
     * The view is hidden at once and the camera is released only after the delay. The pending open
     * is cancelled and its flag cleared, so onResume does not reopen the camera.
     */
    public void hideCamera(long delay) {
        if (gpuImageView != null) {
            gpuImageView.setVisibility(View.INVISIBLE);
        }

        cancelOpenTask();
        openTaskPending = false;
        cancelCloseTask();
        mainHandler.postDelayed(releaseCameraTask, delay);
    }

    /**
     * The mirror of hideCamera: it cancels a pending release and schedules the open. The flag is
     * set so a pause before the delay ends can be resumed.
     */
    public void showCamera(long delay) {
        if (gpuImageView != null) {
            gpuImageView.setVisibility(View.VISIBLE);
        }

        cancelOpenTask();
        cancelCloseTask();
        mainHandler.postDelayed(openCameraTask, delay);
        openTaskPending = true;
    }

    Runnable openCameraTask = new Runnable() {
        @Override
        public void run() {
            openTaskPending = false;
            // Nothing happens when the camera is already open, so showCamera can be called
            // repeatedly without reopening.
            if (CameraManager.getInstance().isCameraOpened()) {
                return;
            }

            cameraReleased = false;
            onCameraOpening();
            TimeMonitor.cameraInitBeginTime = System.currentTimeMillis();

            // A detector is created only when closeCamera has dropped the previous one.
            if (directionDetector == null) {
                directionDetector = new DirectionDetector(ServerDeviceInfo.cameraInfo.directionSensor);
                directionDetector.start();
                cameraDirection = directionDetector.getDirection();
            }

            // Published before this fragment registers its own close listener, which happens only
            // after a successful open below. Other open cameras are told to close, and this open
            // is not.
            EventPool.getInstance().publish(new ReqCloseCameraEvent());
            SenseTimeDetector.getInstance();
            Logger.i("CuteCameraFragment", "init camera");
            PreviewParams params = getScreenMode();
            if (params == null) {
                if (CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext())) {
                    params = PreviewParams.FullScreen;
                } else {
                    params = PreviewParams.FullScreenForLowPhone;
                }
            }

            CameraManager.getInstance().open(getHostActivity(), frontCamera, params, new CameraManager.OpenCallback() {
                @Override
                public void onResult(CameraManager.OpenResult sucess) {
                    if (isContentDestroyed() || getHostActivity() == null) {
                        return;
                    }

                    // On failure, the launch is reported, the permission dialog is offered if
                    // retries are allowed, and onCameraFailed runs.
                    if (sucess != CameraManager.OpenResult.SUCESS) {
                        reportCameraLaunch("failed");
                        cameraInitSucceeded = false;

                        if (allowRetry) {
                            shouldRetryCamera();
                        }
                        Logger.e("CuteCameraFragment", "initCamera failed");
                        onCameraFailed();
                        return;
                    }

                    cameraInitSucceeded = true;
                    Logger.i("CuteCameraFragment", "initCamera succeed");
                    reportCameraLaunch("success");

                    // A success result with no open camera builds no preview view.
                    if (!CameraManager.getInstance().isCameraOpened()) {
                        return;
                    }

                    gpuImageView = new GPUImageView(getHostActivity());
                    // Hands the container size already recorded by the layout listener to the new
                    // view's controller.
                    updateViewSize();
                    gpuImageView.setDirectionDetector(directionDetector);
                    gpuImageView.setFaceDetectListener(faceDetectListener);
                    container.addView(gpuImageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    gpuImageView.getGPUImage().setupCamera(CameraManager.getInstance().getMaxFrameRate(),
                            CameraManager.getInstance().getDisplayOrientation(), CameraManager.getInstance().isFrontFace(), false);

                    if (gestureLayout != null) {
                        gestureLayout.setGestureLsn(gestureListener);
                    }

                    // The chain is rebuilt only now, because applyFilter and applyEffectState need
                    // the controller that the new view provides.
                    refreshEffect();

                    EventPool.getInstance().addListener("ReqCloseCameraEvent", closeCameraListener);
                    // The first successful init time is kept. Later opens in the same process do
                    // not overwrite it.
                    if (TimeMonitor.cameraInitTime == 0) {
                        TimeMonitor.cameraInitTime = System.currentTimeMillis();
                    }

                    onCameraReady();

                    if (cameraListener != null) {
                        cameraListener.onCameraReady();
                    }
                }
            });
        }
    };

    /**
     * Runs when another camera publishes ReqCloseCameraEvent. It cancels a pending delayed release
     * and closes right away.
     */
    EventListener closeCameraListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            cancelCloseTask();
            closeCamera();
            return false;
        }
    };

    /**
     * Forwards each gesture to the matching hook. A press also tells the camera listener that the
     * preview started.
     */
    GestureBgLayout.GestureListener gestureListener = new GestureBgLayout.GestureListener() {
        @Override
        public boolean onTouch(MotionEvent motionEvent) {
            return onGestureTouch(motionEvent);
        }

        @Override
        public void onPressed() {
            if (cameraListener != null) {
                cameraListener.onPreviewStart();
            }
            onGestureStart();
        }

        @Override
        public void onScale(float scaleFactor) {
            onGestureScale(scaleFactor);
        }

        @Override
        public void onRelease() {
            onGestureEnd();
        }

        @Override
        public void onTap() {
            onGestureTap();
        }

        @Override
        public void onLongPress() {
            onGestureLongPress();
        }

        @Override
        public void onSwipeLeft() {
            onGestureSwipeLeft();
        }

        @Override
        public void onSwipeRight() {
            onGestureSwipeRight();
        }
    };

    Runnable releaseCameraTask = new Runnable() {
        @Override
        public void run() {
            closeCamera();
        }
    };

    private EventListener adjustBarListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent baseEvent) {
            // Returns true and does nothing while the tip views are missing.
            if (noFaceTip == null || openMouthTip == null || openMouthIcon == null) {
                return true;
            }

            ShowAdjustBarEvent event = (ShowAdjustBarEvent) baseEvent;
            boolean showMouthTip = event.getVisible();
            int progress = CommonUtils.getScreenHeight();

            // For example, with a 1920 px screen and bar progress 400, the no-face tip moves to
            // 760 and the mouth tips move up by 200, or return to 0 when the bar is hidden.
            int noFaceTipOffset = (progress - event.getProgress()) / 2 ;
            int mouthTipOffset = event.getProgress() / 2;
            if (showMouthTip) {
                noFaceTip.setTranslationY(noFaceTipOffset);
                openMouthTip.setTranslationY(-mouthTipOffset);
                openMouthIcon.setTranslationY(-mouthTipOffset);
            } else {
                noFaceTip.setTranslationY(noFaceTipOffset);
                openMouthTip.setTranslationY(0);
                openMouthIcon.setTranslationY(0);
            }

            return false;
        }
    };

    public CameraController.FaceListener faceDetectListener = new CameraController.FaceListener() {
        @Override
        public void onFaceUpdated(final Rect faceRect, final PointF[] points) {
            // Face results are posted to the main thread before they touch hooks or the listener.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFaceDetected();

                    unlockFace(faceRect, points);
                    if (cameraListener != null) {
                        cameraListener.onFaceDetected();
                    }
                }
            });
        }

        // Locks only when the filter is active and no face is already locked, so
        // onFaceLockChanged(true) is not repeated.
        void lockFaceIfNeeded() {
            if (filterActive && !faceLocked) {
                onFaceLockChanged(true);
            }
        }

        void unlockFace(Rect faceRect, final PointF[] points) {
            onFaceLockChanged(false);
        }

        @Override
        public void onNoFace() {
            // On no face, subclasses and the listener learn the current filterActive value, and
            // the face may then be locked.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFilterToggled(filterActive);
                    lockFaceIfNeeded();

                    if (cameraListener != null) {
                        cameraListener.onEffectToggled(filterActive);
                    }
                }
            });
        }
    };

    protected void onFaceDetected() {
    }

    protected void onFilterToggled(boolean isOpened) {
    }

    /**
     * Hook that receives every lock and unlock decision. The base version does nothing.
     */
    void onFaceLockChanged(boolean locked) {
    }

    @Override
    public void setCameraListener(CameraStateListener listener) {
        cameraListener = listener;
    }

    public void setZoom(float zoom) {
        CameraManager.getInstance().setZoom(zoom);
    }

    public void onTouchFocus(MotionEvent event) {
        if (isTouchFocusEnabled()) {
            // The touch point is mapped against the container's size, then the tap is reported to
            // statistics.
            CameraManager.getInstance().focusOnTouch(event, container.getWidth(), container.getHeight());
            StatisticsManager.peekInstance().reportTo("touch_auto_focus");
        }
    }

    public void setFlashOn(boolean flashOn) {
        CameraManager.getInstance().setAutoFlash(flashOn);
    }

    public void setFlash(boolean flashState) {
        CameraManager.getInstance().switchLight(flashState);
    }

    @Override
    public void onNoFaceChanged(boolean found) {
        // Stores the flag. When it is true, the no-face tip is also hidden and its animation
        // cleared.
        noFaceShown = found;
        if (found && noFaceTip != null) {
            noFaceTip.setVisibility(View.GONE);
            noFaceTip.clearAnimation();
        }
    }

    @Override
    public void setSkipTips(boolean ignore) {
        skipTips = ignore;
    }

    CountdownTimer.TimerListener tipTimerListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {

            // On each tick the mouth tip fades out, and the icon fades out only if it is still
            // visible. Nothing happens once the host activity is gone.
            if (getHostActivity() != null) {
                openMouthTip.setAnimation(AnimationUtils.loadAnimation(getHostActivity(), R.anim.fadeout));
                openMouthTip.setVisibility(View.GONE);

                if (openMouthIcon.getVisibility() == View.VISIBLE) {
                    openMouthIcon.setAnimation(AnimationUtils.loadAnimation(getHostActivity(), R.anim.fadeout));
                    openMouthIcon.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public long getEffectId() {
        return this.effectId;
    }

    @Override
    public FilterParams[] getFilterDataList() {
        return this.filterDataList;
    }

    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Ends the 500 ms window started by onEffectSelected.
            refreshReady = true;
        }
    };


    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // This fragment receives FuPi tips only after it becomes visible.
        FuPi.setOnShowTipsListener(this);
        if (gpuImageView != null) {
            // The chain resumes on the GL thread through queueEvent, not on the main thread.
            gpuImageView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (filterGroup != null) {
                        filterGroup.onResume();
                    }
                }
            });
        }

        // The first visibility after the initial open only marks the fragment as initialized.
        // Later ones reopen the camera after 300 ms.
        if (initialized) {
            showCamera(300);
        } else {
            initialized = true;
        }

    }

    @Override
    protected void onFragmentInvisible(FuFragment fragment) {
        super.onFragmentInvisible(fragment);
        if (gpuImageView != null) {
            // The chain pauses on the GL thread, matching the resume in onFragmentVisible.
            gpuImageView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (filterGroup != null) {
                        filterGroup.onPause();
                    }
                }
            });
        }
        //上报启动时间
        HashMap<String,Object> timeConsume = TimeMonitor.collectTimes();
        // Launch timings are reported only when TimeMonitor has collected some.
        if (timeConsume != null) {
            StatisticsManager.peekInstance().reportObjectTo("launch_app_time", timeConsume, new ReportType[]{ReportType.TOUTIAO});
        }
    }

    /**
     * Whether the face tips (no face found, open your mouth) may show; not while tips are skipped.
     */
    protected boolean canShowFaceTip() {
        return !skipTips;
    }

    protected boolean isFrontCamera() {
        return frontCamera;
    }

    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The size is forwarded only when the container's width or height actually changed,
            // not on every layout pass.
            int w = container.getWidth();
            int h = container.getHeight();
            if (w != viewWidth || h != viewHeight) {
                viewWidth = w;
                viewHeight = h;
                updateViewSize();
            }
        }
    };

    void updateViewSize() {
        // Silently skipped until a preview view with a controller exists. openCameraTask calls it
        // again after creating the view.
        if (gpuImageView != null && gpuImageView.getGPUImage() != null && gpuImageView.getGPUImage().getController() != null) {
            gpuImageView.getGPUImage().getController().setDisplaySize(viewWidth, viewHeight);
        }
    }

    void applyDecorate(FilterParams[] filterData) {
        if (filterData == null || filterData.length == 0) {
            return;
        }

        // The first non-null entry with intensity 3 has its id stamped as the last active time.
        // Later entries are ignored.
        for (FilterParams filterParams : filterData) {
            if (filterParams == null) {
                continue;
            }

            if (filterParams.intensity == 3) {
                CommonUtils.setLastActiveTime(filterParams.id);
                break;
            }
        }
    }

    protected boolean isTouchFocusEnabled() {
        return this.touchFocusEnabled;
    }

    @Override
    public void onDistortionSize(int width, int height) {
        // Forwards the reported width and height to the current distortion filter, if any.
        if (distortionFilter != null) {
            distortionFilter.setIntensity(width, height);
        }
    }

    /**
     * The running time of the call this camera takes part in, as the call engine last reported.
     */
    protected long callDuration;

    public void setCallDuration(long duration) {
        callDuration = duration;
    }

    /**
     * Tags launch reports with the caller's source. While it is empty, reportCameraLaunch sends
     * nothing.
     */
    private String enterFrom = "";

    public void setEnterFrom(String enterFrom) {
        this.enterFrom = enterFrom;
    }

    protected void showUpgradeDialog(String newestVersion, final FuFragment showFragment) {
        String showStr = "multi camera accordWith show app upgrade dialog ";
        Logger.d("CuteCameraFragment", showStr);

        // Runs 200 ms later. If a permission dialog was requested in the meantime, it records
        // pendingUpgrade, restores dialogReady and shows nothing.
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!dialogReady) {
                    pendingUpgrade = true;
                    dialogReady = true;
                    return;
                }

                upgradeShown = true;
                Bundle bundle = new Bundle();
                bundle.putString("upgrade_arg", newestVersion);
                // The version and request code 108 go into the child fragment's arguments.
                bundle.putInt("fufragment:reqcode", 108);
                showFragment.setArguments(bundle);
                startChildFragment(showFragment);

                // Publishes SetUpThreeTabEvent with enabled false, then marks the upgrade dialog
                // as showing, which suppresses the permission dialog in shouldRetryCamera.
                SetUpThreeTabEvent event = new SetUpThreeTabEvent();
                event.enabled = false;
                EventPool.getInstance().publish(event);
                Logger.d("CuteCameraFragment", "app upgrade fragment show");
                setUpgradeShowing(true);
            }
        }, 200);
    }

    protected void onConnected() {
    }

    protected void onDisconnected() {
        // Going to the background before any successful open allows the permission dialog again on
        // the next failure.
        if (!cameraInitSucceeded) {
            allowRetry = true;
        }
    }

    private void reportCameraLaunch(String status) {
        // Sends the launch status to several report channels, tagged with enterFrom.
        if (!TextUtils.isEmpty(enterFrom)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("enter_from", enterFrom);
            map.put("status", status);
            StatisticsManager.peekInstance().reportTo("launch_camera", map,
                    new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM});
        }
    }

    /**
     * Maps app foreground and background changes to onConnected and onDisconnected.
     */
    ActivityLifecycleTracker.ForegroundListener connectionListener = new ActivityLifecycleTracker.ForegroundListener() {
        @Override
        public void onForeground() {
            onConnected();
        }

        @Override
        public void onBackground() {
            onDisconnected();
        }
    };

    protected boolean shouldRetryCamera() {
        boolean canRetry = true;

        // Before a successful init, the permission dialog is shown unless one is already pending
        // or the upgrade dialog is showing. Once init has succeeded, the method returns false and
        // shows nothing.
        if (!cameraInitSucceeded) {
            if (!upgradePending && !upgradeShowing) {
                showCameraPermissionDialog();
                upgradePending = true;
            }
        } else {
            canRetry = false;
        }

        return canRetry;
    }
}
