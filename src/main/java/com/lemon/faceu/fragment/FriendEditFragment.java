package com.lemon.faceu.fragment;

import android.app.Activity;

public class FriendEditFragment extends EditNameFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The object getParentFragment() returns must implement both listeners, or attaching fails.
            editListener = (FragmentResultListener) getParentFragment();
            startListener = (FriendDataListener) getParentFragment();
        } catch (Exception e) {
            throw new RuntimeException("onAttach error", e);
        }
    }
}
