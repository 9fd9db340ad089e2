/*
 * Supplies three fragments to a ViewPager keyed by MainActivity tab constants, building a new one
 * in getItem each time the pager asks. The keyword set through setSearchKeyword reaches only a
 * camera fragment built after it was set. getPageFragment finds pages that already exist through
 * the FragmentManager, using the tag the pager adapter gives each page.
 */
package com.lemon.faceu.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import com.lemon.faceu.camera.CameraFragment;
import com.lemon.faceu.contacts.search.ContactsFragment;
import com.lemon.faceu.fragment.SessionFragment;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceuoversea.R;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public void setSearchKeyword(String keyword) {
        searchKeyword = keyword;
    }

    private String searchKeyword = "";

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        pagerHolder = fm;

    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int index) {
        FullScreenFragment fragment = null;

        switch (index) {
            case MainActivity.TAB_CHAT:
                fragment = new SessionFragment();
                break;

            case MainActivity.TAB_CAMERA:
                CameraFragment cameraFragment = new CameraFragment();
                fragment = cameraFragment;
                // An empty keyword leaves the camera fragment's entry source unset.
                if (!TextUtils.isEmpty(searchKeyword)) {
                    cameraFragment.setEnterFrom(searchKeyword);
                }
                break;

            case MainActivity.TAB_CONTACTS:
                fragment = new ContactsFragment();
                break;
        }
        // An index that matches no tab constant returns null.
        return fragment;
    }

    public FuFragment getPageFragment(int pos) {
        // Returns null when the page at pos has not been added to the FragmentManager yet. For pos
        // 1 the tag is "android:switcher:", then the viewpager id, then ":1".
        return (FuFragment) pagerHolder.findFragmentByTag(makeSwitcherTag(R.id.viewpager, pos));
    }

    // Tag under which the pager adapter registers its fragments.
    private String makeSwitcherTag(int viewId, int id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    FragmentManager pagerHolder;

}
