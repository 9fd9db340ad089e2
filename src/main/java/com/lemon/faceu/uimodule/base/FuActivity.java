/*
 * Wraps a subclass layout in a shared root layout that has a content container and a popup
 * container, where fragments and tip banners are stacked. onCreate inflates the subclass layout,
 * calls initContent and then restores the saved status-bar choice, which onSaveInstanceState
 * stores. Fragment starts go through runWhenResumed, which queues transactions while the activity
 * is paused or after its state is saved; onResume replays them. While resumed, the activity
 * registers with the in-app notification helper and shows each notification as a tip.
 */
package com.lemon.faceu.uimodule.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.notification.InnerNotifyHelper;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.sdk.utils.TaskQueue;
import com.lemon.faceu.uimodule.R;
import com.lemon.faceu.uimodule.prompt.FragmentRequest;
import com.lemon.faceu.uimodule.widget.TipsView;

public abstract class FuActivity extends BaseActivity implements ICommonTips, FragmentResultListener {

    /**
     * Fragments and the tips view are added here, and the top margin is adjusted to the status
     * bar.
     */
    FrameLayout popupContainer;
    TipsView queueTipsView;
    /**
     * This stays null until the status bar is explicitly shown or hidden, so onSaveInstanceState
     * saves nothing for an activity that never changed it.
     */
    Boolean statusBarShowed = null;

    protected boolean isFullScreen(){
        return true;
    }

    protected abstract int getContentLayoutId();
    protected abstract void initContent(FrameLayout contentContainer, Bundle savedInstanceState);

    protected void onFragmentResult(int reqCode, int result, Bundle data){
        Logger.d("BaseActivity", "onFragmentResult, reqCode: %d, result: %d", reqCode, result);
    }

    @Override
    public void showTips(String msg, int duration, int tips_type, int icon_type) {
        showTips(msg, duration, tips_type, icon_type, false);
    }

    public void showPersistentTip(String msg, int duration, int tips_type, int icon_type){
        showTips(msg, duration, tips_type, icon_type, true);
    }

    @Override
    public void onFragmentResult(int reqCode, int result, Bundle reqExt, Bundle resultExt) {
        // Passes the result bundle to the three-argument hook and drops the request extras.
        onFragmentResult(reqCode, result, resultExt);
    }

    /**
     * start a fragment
     *
     * @param reqCode       request code of the fragment
     * @param fragmentClass class of the fragment
     * @param reqData       initial arguments that passed to the fragment
     */
    public void startFragment(int reqCode, Class<? extends FuFragment> fragmentClass, Bundle reqData) {
        Fragment fragment = null;
        try {
            // newInstance needs an accessible no-argument constructor; on failure the error is
            // logged and nothing is shown.
            fragment = fragmentClass.newInstance();
        } catch (InstantiationException e) {
            Logger.e("BaseActivity", "unable instantiate Fragment, " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e("BaseActivity", "unable instantiate Fragment, " + e.getMessage());
        }
        if (fragment != null) {
            if (reqData == null)
                reqData = new Bundle();
            // The request code travels in the fragment arguments under this key, so a Bundle the
            // caller supplies is modified in place.
            reqData.putInt("fufragment:reqcode", reqCode);
            fragment.setArguments(reqData);
            showFragment(fragment);
        }
    }

    public void startFragment(int reqCode, FragmentRequest request) {
        startFragment(reqCode, request.getFragmentClass(), request.getParams());
    }

    public void showFragment(final Fragment fragment) {
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fl_popup_windows_container, fragment, null);
                    transaction.addToBackStack(fragment.toString());
                    transaction.commit();
                } catch (Exception e) {
                    Logger.e("BaseActivity", "start fragment %s exception %s", fragment.toString(), e.getMessage());
                }
            }
        });
    }

    /**
     * hide status bar
     */
    public static void hideStatusBar(FuActivity activity) {
        if (activity != null) {
            activity.setStatusBarHidden();
        }
    }

    /**
     * show the status bar
     */
    public static void showStatusBar(FuActivity activity) {
        if (activity != null) {
            activity.setStatusBarVisible();
        }
    }

    public void setStatusBarHidden() {
        statusBarShowed = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public void setStatusBarVisible() {
        statusBarShowed = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        // The margin is recomputed before delegating, so popups follow any change to the window
        // flags, including those made by setStatusBarHidden and setStatusBarVisible.
        updateContentTopMargin();
        super.onWindowAttributesChanged(params);
    }

    public void updateContentTopMargin(){
        if(popupContainer != null) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) popupContainer.getLayoutParams();
            // The margin equals the status bar height only when the layout is full-screen and the
            // bar is still visible. In that case popups are pushed below the bar; a hidden bar or
            // a layout that is not full-screen gives 0.
            if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 && isFullScreen()){
                p.topMargin = StringUtils.getStatusBarHeight(this);
            } else {
                p.topMargin = 0;
            }

            popupContainer.setLayoutParams(p);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(isFullScreen()){
            // The flags are set on the attributes before setContentView, so the window lays out
            // across the whole screen; updateContentTopMargin later offsets the popups.
            getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        setContentView(R.layout.activity_root_layout);

        popupContainer = (FrameLayout) findViewById(R.id.fl_popup_windows_container);
        int contentLayoutId = getContentLayoutId();
        
        FrameLayout contentContainer = (FrameLayout) findViewById(R.id.fl_content_container);
        // A layout id of 0 skips inflation and leaves initContent to fill the empty container.
        if (contentLayoutId != 0) {
            LayoutInflater.from(this).inflate(contentLayoutId, contentContainer);
        }

        initContent(contentContainer, savedInstanceState);

        // The key is checked with get() first because getBoolean cannot tell a missing key from a
        // stored value; with no saved value, the window flags are left as they are.
        if(savedInstanceState != null && savedInstanceState.get("status_bar_showed") != null){
            statusBarShowed = savedInstanceState.getBoolean("status_bar_showed", true);
            if(statusBarShowed){
                setStatusBarVisible();
            } else {
                setStatusBarHidden();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once this is false, later fragment starts are queued rather than committed while the
        // activity is paused.
        resumed = false;
        if(needsNotifications()) {
            AppContext.getInstance().getInnerNotifyHelper().removeCallBack(notifyListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Queued fragment transactions run here, after super.onResume and after resumed is set to
        // true.
        uiQueue.runAll();
        if(needsNotifications()) {
            AppContext.getInstance().getInnerNotifyHelper().addCallBack(notifyListener);
            AppContext.getInstance().getInnerNotifyHelper().tryStartShow();
        }
    }

    boolean resumed = false;
    TaskQueue uiQueue = new TaskQueue();
    // runs the task now if resumed, otherwise queues it until the next onResume
    void runWhenResumed(Runnable run){
        // Committing a fragment transaction after onSaveInstanceState throws in FragmentManager,
        // so the task waits in uiQueue until onResume drains it.
        if(!resumed){
            uiQueue.add(run);
        } else {
            run.run();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(statusBarShowed != null){
            outState.putBoolean("status_bar_showed", statusBarShowed);
        }
        // Saving state marks the activity as not resumed, so fragment transactions requested until
        // the next onResume are queued.
        resumed = false;
    }

    void showTips(String msg, int duration, int tips_type, int icon_type, boolean persistent) {
        if (queueTipsView == null) {
            queueTipsView = new TipsView(this);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, (int) getResources().getDimension(R.dimen.app_queue_tips_height));
            // The margin is refreshed before the first tips view is attached, so the view sits
            // below a visible status bar.
            updateContentTopMargin();
            popupContainer.addView(queueTipsView, p);
        }

        queueTipsView.addTip(msg, duration, tips_type, icon_type, persistent);
    }

    protected void adjustFakeStatusBar(View rootView) {
        int statusBarHeight = StringUtils.getStatusBarHeight(rootView.getContext());
        View fakeStatusBar = rootView.findViewById(R.id.main_pager_fake_status_bar);
        // The root view must contain main_pager_fake_status_bar with RelativeLayout params; the
        // placeholder is resized to the real status bar height.
        RelativeLayout.LayoutParams fakeStatusBarLP = (RelativeLayout.LayoutParams) fakeStatusBar.getLayoutParams();
        fakeStatusBarLP.height = statusBarHeight;
        fakeStatusBar.setLayoutParams(fakeStatusBarLP);
    }

    protected boolean needsNotifications(){
        // A subclass returns false to skip registering for in-app notifications in onResume and
        // onPause.
        return true;
    }

    InnerNotifyHelper.InnerNotifyCallBack notifyListener = new InnerNotifyHelper.InnerNotifyCallBack() {

        @Override
        public boolean onShow(String title, int curCnt, int totalCnt, int id) {
            Logger.d("msg_notify", "FuActivity notify");
            // curCnt, totalCnt and id are passed in order as the duration, tips type and icon type
            // of a non-persistent tip.
            showTips(title, curCnt, totalCnt, id, false);
            return true;
        }
    };

}
