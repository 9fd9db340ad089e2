/*
 * Keeps a global list of activities; BaseActivity adds each one in onCreate and removes it in
 * onDestroy.
 */
package com.lemon.faceu.uimodule.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    public static List<Activity> activities = new ArrayList<Activity>();

    public static void push(Activity activity){
        activities.add(activity);
    }

    public static void remove(Activity activity){
        activities.remove(activity);
    }
}
