/*
 * Child fragment that, when attached, takes its parent fragment as result listener and tips host
 * if the parent implements the matching interface. Tip calls are then forwarded to that parent.
 */
package com.lemon.faceu.uimodule.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lemon.faceu.sdk.utils.Logger;

public class FuChildFragment extends Fragment implements ICommonTips, FragmentMarker {
    FragmentMarker resultListener;

    ICommonTips tipsHost;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the parent fragment is considered, not the activity, so a fragment added directly
        // to an activity gets neither field.
        Fragment parent = getParentFragment();
        if (parent != null) {
            if (parent instanceof FragmentMarker) {
                resultListener = (FragmentMarker) parent;
            }

            if (parent instanceof ICommonTips) {
                tipsHost = (ICommonTips) parent;
            }
        }
    }

    public void onFragmentFinish(int reqCode, int result, Bundle data, Bundle extData) {
        Logger.d("FuChildFragment", "onFragmentFinish, reqCode: " + reqCode);
    }

    @Override
    public void showTips(String msg, int duration, int tips_type, int icon_type) {
        // With no parent that implements ICommonTips, this throws instead of dropping the tip.
        if (tipsHost == null) {
            throw new RuntimeException("Host not implements ICommonTips");
        }
        tipsHost.showTips(msg, duration, tips_type, icon_type);
    }

    /**
     * Forwards the same way as showTips, as a separate entry point.
     */
    public void showTipsFromHost(String msg, int duration, int tips_type, int icon_type){
        if (tipsHost == null) {
            throw new RuntimeException("Host not implements ICommonTips");
        }
        tipsHost.showTips(msg, duration, tips_type, icon_type);
    }
}
