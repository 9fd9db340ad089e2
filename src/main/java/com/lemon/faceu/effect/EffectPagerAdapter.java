/*
 * Pages through a list of prebuilt views, where each page object is the view itself, added to the
 * container when it is created and removed when it is destroyed.
 */
package com.lemon.faceu.effect;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class EffectPagerAdapter extends PagerAdapter {

    private List<View> pageViews;
    int pageCount;

    /**
     * The count is taken from the list at this moment, so later changes to the list go unseen
     * until this is called again; before the first call the count is 0.
     */
    public void setPageViews(List<View> pageViews) {
        this.pageViews = pageViews;
        pageCount = this.pageViews.size();
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews.get(position));
        return pageViews.get(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
