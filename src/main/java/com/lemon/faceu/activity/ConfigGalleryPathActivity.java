/*
 * Hosts ConfigGalleryPathFragment in fl_content_container and gives it the first look at key
 * presses. The fragment is created and added in onStart only when the container holds none. A back
 * key the fragment does not consume closes the activity at once. The remaining overrides report
 * lifecycle steps to the NBS tracing agent.
 */
package com.lemon.faceu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.lemon.faceu.fragment.ConfigGalleryPathFragment;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class ConfigGalleryPathActivity extends FuActivity implements TraceFieldInterface {

  private ConfigGalleryPathFragment contentFragment;

  @Override
  protected int getContentLayoutId() {
    return R.layout.activity_config_gallery_path;
  }

  @Override
  protected void initContent(FrameLayout rootView, Bundle savedInstanceState) {

  }

  @Override
  protected void onStart() {
    NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
    // onStart runs on every restart, and the lookup reuses a fragment the manager already has, so
    // a restart or recreation does not add a second copy.
    contentFragment = (ConfigGalleryPathFragment) getSupportFragmentManager().findFragmentById(R.id.fl_content_container);
    if (contentFragment == null) {
      contentFragment = new ConfigGalleryPathFragment();
      contentFragment.setInScreen(true);
      contentFragment.setFragmentVisible();
      contentFragment.setBackEnabled(false);

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.fl_content_container, contentFragment);
      transaction.commit();
    }
    super.onStart();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Key events reach the fragment first, and true from it means the key is handled and nothing
    // else runs.
    if (contentFragment != null && contentFragment.onKeyDown(keyCode, event)) {
      return true;
    }
    // An unconsumed back key finishes the activity directly instead of going through the base
    // class's back handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return true;
    }
    // Other keys fall through to the default handling.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NBSTraceEngine.startTracing(this.getClass().getName());
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    NBSEventTraceEngine.onPostCreateEvent(this.getClass().getName());
    super.onPostCreate(savedInstanceState);
  }

  @Override
  public void onPostResume() {
    NBSEventTraceEngine.onPostResumeEvent(this.getClass().getName());
    super.onPostResume();
  }

  @Override
  public void onStop() {
    NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
    super.onStop();
  }
}
