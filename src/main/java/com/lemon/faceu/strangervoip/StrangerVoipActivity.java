/*
 * Hosts a stranger call screen: a camera fragment and a user-operation fragment, each in its own
 * container, plus a dialog that ends the activity when closed. Every camera-controller callback is
 * forwarded to the camera fragment, so the camera fragment must exist before those calls arrive.
 * Key events go to the operation fragment first; an unhandled back key finishes the activity. The
 * lifecycle overrides also report start, stop, create and resume events to a tracing library.
 */
package com.lemon.faceu.strangervoip;

import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.compose.Recorder;
import com.lemon.faceu.plugin.camera.effect.CameraController;
import com.lemon.faceu.plugin.camera.effect.CuteCameraFragment;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.widget.InformDialog;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class StrangerVoipActivity extends FuActivity implements CameraController, TraceFieldInterface {

    /**
     * Dialog reshown on every start. Closing it finishes the activity.
     */
    InformDialog closeDialog;
    CuteCameraFragment cameraFragment;
    StrangerUserOperateFragment operateFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState, final PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.stranger_voip_layout;
    }

    @Override
    protected void initContent(final FrameLayout layoutContent, final Bundle savedInstanceState) {
        setStatusBarVisible();
    }

    /**
     * The state monitor is told before super.onStart. Fragments are then looked up by container id
     * and created only when absent, so a restart reuses the existing instances instead of stacking
     * duplicates.
     */
    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();

        cameraFragment = (CuteCameraFragment) getSupportFragmentManager().findFragmentById(R.id.fl_cutecamera_container);
        if (cameraFragment == null) {
            cameraFragment = new CuteCameraFragment();
            // The camera starts on the front lens with tap-to-focus turned off.
            cameraFragment.setFrontCamera(true);
            cameraFragment.touchFocusEnabled = false;
            final FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            beginTransaction.replace(R.id.fl_cutecamera_container, cameraFragment);
            beginTransaction.commit();
        }
        operateFragment = (StrangerUserOperateFragment) getSupportFragmentManager().findFragmentById(R.id.fl_user_operate_container);
        if (operateFragment == null) {
            operateFragment = new StrangerUserOperateFragment();
            // The operation fragment is flagged as on-screen, with its own back handling off, and
            // marked visible before it is committed.
            operateFragment.setInScreen(true);
            operateFragment.setBackEnabled(false);
            operateFragment.setFragmentVisible();
            final FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            beginTransaction.replace(R.id.fl_user_operate_container, operateFragment);
            beginTransaction.commit();
        }

        // The dialog is reshown on each start unless it is already showing.
        if (closeDialog == null || !closeDialog.isShowing()) {
            showCloseDialog(StrangerVoipActivity.this);
        }
    }

    /**
     * The operation fragment gets the key first. If it does not handle it, back finishes the
     * activity, and other keys fall through to the base class.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        if (operateFragment != null) {
            handled = operateFragment.onKeyDown(keyCode, event);
        }

        if (!handled) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    handled = true;
                    break;
                default:
                    handled = super.onKeyDown(keyCode, event);
            }
        }

        return handled;
    }

    /**
     * This is the only forwarding method that checks for a null camera fragment; the others call
     * it directly.
     */
    @Override
    public void onUseEffect(final long effectId) {
        if (cameraFragment != null) {
            cameraFragment.onUseEffect(effectId);
        }
    }

    @Override
    public void onEffectSelected(final long effectId) {
        cameraFragment.onEffectSelected(effectId);
    }

    @Override
    public void onFilterDataChanged(final FilterParams[] filterDataList, final int selectedIndex) {
        cameraFragment.onFilterDataChanged(filterDataList, selectedIndex);
    }

    @Override
    public void onMaterialSelected(final EffectInfo effectInfo) {
        cameraFragment.onMaterialSelected(effectInfo);
    }

    @Override
    public void onAddFilter(final GPUImageBaseFilter filter) {
        cameraFragment.onAddFilter(filter);
    }

    @Override
    public void onAddEffect(final Recorder recorder) {
        cameraFragment.onAddEffect(recorder);
    }

    @Override
    public void onClearFilters() {
        cameraFragment.onClearFilters();
    }

    @Override
    public void setCameraListener(final CuteCameraFragment.CameraStateListener cameraListener) {
        cameraFragment.setCameraListener(cameraListener);
    }

    @Override
    public void onNoFaceChanged(final boolean noFace) {
        cameraFragment.onNoFaceChanged(noFace);
    }

    @Override
    public void setSkipTips(boolean skipTips) {
        cameraFragment.setSkipTips(skipTips);
    }

    @Override
    public long getEffectId() {
        return cameraFragment.getEffectId();
    }

    @Override
    public FilterParams[] getFilterDataList() {
        return cameraFragment.getFilterDataList();
    }

    @Override
    public void onDistortionSize(int distortionStatus, int segmentType) {
        cameraFragment.onDistortionSize(distortionStatus, segmentType);
    }

    @Override
    public void setCallDuration(long duration) {
        cameraFragment.setCallDuration(duration);
    }

    /**
     * Cancels any previous dialog before creating a new one, so only the latest instance stays
     * live. Outside touches do not dismiss it; closing it finishes the activity.
     */
    private void showCloseDialog(final Context context) {
        if (context == null) {
            return;
        }

        if (closeDialog != null) {
            closeDialog.cancel();
        }

        closeDialog = new InformDialog(context);
        closeDialog.setCanceledOnTouchOutside(false);
        closeDialog.show();
        // The close listener is attached after show(), so the dialog is already visible when its
        // handler is set.
        closeDialog.setOnCloseListener(new InformDialog.OnCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
    }

    /**
     * Tracing for this activity starts once the base creation has run.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(this.getClass().getName());
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(this.getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(this.getClass().getName());
        super.onPostResume();
    }

    /**
     * The stop event is reported to the state monitor before the base class stops, mirroring the
     * start order in onStart.
     */
    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
