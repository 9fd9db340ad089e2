/*
 * Settings row that shows the account's avatar in a round image view and forwards taps on it to a
 * registered listener. Each bind looks up the image view and calls refreshAvatar, which reads the
 * account's figure URL. If a bitmap for that URL is cached it is shown at once; otherwise the
 * bitmap is downloaded and set on the UI thread. With no URL, a placeholder chosen by the
 * account's sex is shown. The avatarEmpty flag remembers whether the last refresh saw no URL, so a
 * later refresh that finds one can report a first-set event.
 */
package com.lemon.faceu.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.view.CircleImageView;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class AvatarSettingPreference extends Preference {
  public AvatarSettingPreference(Context context) {
    this(context, null);
  }

  public AvatarSettingPreference(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AvatarSettingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The bound layout must contain iv_myavatar, which onBindView casts to CircleImageView.
    setLayoutResource(R.layout.layout_avatar_preference_item);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    avatarView = (CircleImageView) view.findViewById(R.id.iv_myavatar);
    avatarView.setOnClickListener(avatarClickListener);

    // Runs after avatarView is assigned, because refreshAvatar draws into it.
    refreshAvatar();
  }

  public void setAvatarClickListener(AvatarClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void refreshAvatar() {
    String avatarUrl = AppContext.getInstance().getAccount().getFigureUrl();

    if (!StringUtils.isEmpty(avatarUrl)) {
      // Reports only when the URL goes from empty to set between two refreshes; avatarEmpty starts
      // false, so a URL already present on the first refresh is not reported.
      if (avatarEmpty) {
        StatisticsManager.peekInstance().reportTo("three_tab_first_set_figure");
      }

      Bitmap avatarBmp = AppContext.getCache().get(avatarUrl, ImageOptions.getDefault(), null);
      if (avatarBmp != null) {
        avatarView.setImageBitmap(avatarBmp);
        // a cached bitmap leaves avatarEmpty unchanged
        return;
      } else {
        ImageDownloader.getInstance().loadBitmap(avatarUrl, ImageOptions.getDefault(), new ImageLoader.BitmapListener() {
          @Override
          public void onBitmapLoaded(String url, final Bitmap bitmap) {
            if (avatarView != null) {
              // The load callback posts to the view, so setImageBitmap runs on the UI thread.
              avatarView.post(new Runnable() {
                @Override
                public void run() {
                  avatarView.setImageBitmap(bitmap);
                }
              });
            }
          }
        });
      }
    } else if (avatarView != null) {
      // Sex 1 picks the male placeholder, 2 the female one, and any other value the neutral one.
      switch (AppContext.getInstance().getAccount().getSex()) {
        case 1:
          avatarView.setImageResource(R.drawable.chat_avatar_male);
          break;

        case 2:
          avatarView.setImageResource(R.drawable.chat_avatar_female);
          break;

        default:
          avatarView.setImageResource(R.drawable.chat_avatar_no);
          break;
      }
    }

    avatarEmpty = StringUtils.isEmpty(avatarUrl);
  }

  CircleImageView avatarView;
  boolean avatarEmpty = false;
  AvatarClickListener clickListener;

  View.OnClickListener avatarClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      NBSEventTraceEngine.onClickEventEnter(v, this);
      // Null-checked, so taps made before setAvatarClickListener is called do nothing.
      if (clickListener != null) {
        clickListener.onAvatarClick();
      }
      NBSEventTraceEngine.onClickEventExit();
    }
  };

  public interface AvatarClickListener {
    public void onAvatarClick();
  }
}
