/*
 * Shows an about screen with a header image and the installed app version. initContent looks up
 * the views, sends navigation clicks to onBackPressed and fills the version text from
 * buildVersionText. The other overrides report lifecycle steps to the NBS tracing agent.
 */
package com.lemon.faceu.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class FaceuAboutActivity extends FuActivity implements TraceFieldInterface {
    ImageView aboutImage;

    TextView versionText;

  @Override
  protected int getContentLayoutId() {
    return R.layout.activity_faceu_about;
  }

  @Override
  protected void initContent(FrameLayout rootView, Bundle savedInstanceState) {
    TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
    versionText = (TextView) findViewById(R.id.tv_version);

    // The navigation icon behaves like the system back key.
    titleBar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        onBackPressed();
        NBSEventTraceEngine.onClickEventExit();
      }
    });
    versionText.setText(buildVersionText());
    aboutImage = (ImageView) findViewById(R.id.iv_about);

    aboutImage.setImageResource(R.drawable.os_faceu_about_top);
  }

  String buildVersionText(){
    String version;
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // An unknown package leaves an empty version, which splits into a single part and so also
      // yields an empty string.
      version = "";
      e.printStackTrace();
    }
    String[] versionArray = version.split("\\.");
    StringBuilder builder = new StringBuilder();
    // Any fourth or later part is dropped from the shown text.
    if (versionArray.length > 3){
      builder.append(getString(R.string.str_version));
      builder.append(versionArray[0])
          .append(".")
          .append(versionArray[1])
          .append(".")
          .append(versionArray[2]);
    }
    return builder.toString();
  }

  @Override
  protected boolean isFullScreen() {
    return false;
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
  public void onStart() {
    NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
    super.onStart();
  }

  @Override
  public void onStop() {
    NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
    super.onStop();
  }
}
