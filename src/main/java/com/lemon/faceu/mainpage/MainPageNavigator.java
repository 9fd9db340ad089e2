/*
 * Holds the main page's start-up parameters and turns numbered navigation actions into activity
 * launches. StartUpParams carries a tab index, an activity index, a scroll flag and deep-link
 * fields, and can print them as text. navigate handles action codes 1, 6 and 7. A null activity or
 * any other code does nothing.
 */
package com.lemon.faceu.mainpage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lemon.faceu.activity.AddFriendActivity;
import com.lemon.faceu.activity.DeepLinkWebViewActivity;
import com.lemon.faceu.stranger.helper.StrangerHelper;
import com.lemon.faceu.stranger.introduction.StrangerLikeCountIntroductionActivity;
import com.lemon.faceu.stranger.watch.MeetMrsRightActivity;

public class MainPageNavigator {
  public static class StartUpParams {
    public int index;
    public int activityIndex;
    
    public boolean scrollToTop = false;
    public String deepLinkPage;
    public String deepLinkUri;
    
    /**
     * The deep-link fields are left null here and must be set after construction.
     */
    public StartUpParams(int index, int activityIndex, boolean scrollToTop) {
      this.index = index;
      this.activityIndex = activityIndex;
      this.scrollToTop = scrollToTop;
    }
    
    @Override
    public String toString() {
      // scrollToTop is printed under the key "scroll2Top", and deep-link fields that were never
      // set print as 'null'.
      final StringBuffer sb = new StringBuffer("StartUpParams{");
      sb.append("index=").append(index);
      sb.append(", activityIndex=").append(activityIndex);
      sb.append(", scroll2Top=").append(scrollToTop);
      sb.append(", deepLinkPage='").append(deepLinkPage).append('\'');
      sb.append(", deepLinkUri='").append(deepLinkUri).append('\'');
      sb.append('}');
      return sb.toString();
    }
  }
  
  static void navigate(final Activity activity, final int action) {
    
    if (activity == null)
      return;
    
    switch (action) {
      case 1: {
        Intent intent = new Intent(activity, AddFriendActivity.class);
        activity.startActivity(intent);
        break;
      }
      case 6: {
        // Forwards the "uri_cmd_full" Uri from the intent that started this activity, with request
        // code 14. If there is no intent or no Uri, nothing is launched.
        Intent oldIntent = activity.getIntent();
        if (oldIntent != null) {
          Uri uri = oldIntent.getParcelableExtra("uri_cmd_full");
          if (uri != null) {
            Intent intent = new Intent(activity, DeepLinkWebViewActivity.class);
            intent.putExtra("uri_cmd_full", uri);
            activity.startActivityForResult(intent, 14);
          }
        }
        break;
      }
      case 7: {
        // A positive count opens the introduction screen with request code 4 and the count as
        // "likeCount". Zero or less opens MeetMrsRightActivity with "force_pull_strangers" set.
        int generatedStrangerCount = StrangerHelper.add();
        
        if (generatedStrangerCount > 0) {
          Intent intent = new Intent(activity, StrangerLikeCountIntroductionActivity.class);

          Bundle bundle = new Bundle();
          bundle.putInt("likeCount", generatedStrangerCount);
          intent.putExtras(bundle);

          activity.startActivityForResult(intent, 4);
          // Returns here so that the MeetMrsRightActivity launch below is skipped.
          return;
        }

        Intent intent = new Intent(activity, MeetMrsRightActivity.class);
        intent.putExtra("force_pull_strangers", true);
        activity.startActivity(intent);
        break;
      }
      default:
        break;
    }
  }
}
