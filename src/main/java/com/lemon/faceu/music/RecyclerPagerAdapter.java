/*
 * Serves a fixed list of RecyclerViews as ViewPager pages, keeping every page alive instead of
 * creating pages on demand. instantiateItem moves the stored view into the pager's container and
 * returns the view itself as the page key. destroyItem only detaches the view, so its adapter and
 * scroll state survive being paged away.
 */
package com.lemon.faceu.music;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a ViewPager that are song lists: page i is the i-th RecyclerView given.
 */
public class RecyclerPagerAdapter extends PagerAdapter {
    final List<RecyclerView> pages = new ArrayList<>();

    public void setPages(List<RecyclerView> pages) {
        // The list is copied into the adapter's own list, and passing null clears every page.
        this.pages.clear();
        if (pages != null) {
            this.pages.addAll(pages);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is its own key because instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecyclerView page = pages.get(position);
        // A view can have only one parent, and addView throws if the page is still attached
        // elsewhere, so it is detached first.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
