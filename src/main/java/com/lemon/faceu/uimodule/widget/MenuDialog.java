/*
 * Builds the request for a menu prompt. Callers add items and set title and cancel-button options
 * in a Bundle. build() then packs the items into that Bundle under the list key that MenuFragment
 * reads, and the request names MenuFragment as the fragment to show.
 */
package com.lemon.faceu.uimodule.widget;

import android.os.Bundle;

import com.lemon.faceu.uimodule.prompt.FragmentRequest;
import com.lemon.faceu.uimodule.base.FuFragment;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog implements FragmentRequest {
    Bundle params;
    List<MenuFragment.MenuItem> items;

    public MenuDialog() {
        params = new Bundle();
        items = new ArrayList<>();
    }

    public void addItem(int code, String text) {
        items.add(new MenuFragment.MenuItem(code, text));
    }

    public void addItemWithColor(int code, String text, int color) {
        items.add(new MenuFragment.MenuItem(code, text, color));
    }

    public void setNegativeButton(String negative, boolean isPositiveBold, int color) {
        params.putString(PromptFragment.NEGATIVE_PARM, negative);
        params.putBoolean(PromptFragment.CANCEL_BOLD, isPositiveBold);
        params.putInt(PromptFragment.CANCEL_COLOR, color);
    }

    public void setTitle(String title, String subTitle) {
        params.putString(PromptFragment.TITLE_PARM, title);
        params.putString(PromptFragment.SUBTITLE_PARM, subTitle);
    }

    /**
     * Snapshots the items added so far. Items added after this call reach the Bundle only if
     * build() runs again, which overwrites the same key.
     */
    public FragmentRequest build() {

        params.putParcelableArray("menufragment:list", items.toArray(new MenuFragment.MenuItem[0]));
        return this;
    }

    @Override
    public Class<? extends FuFragment> getFragmentClass() {
        return MenuFragment.class;
    }

    @Override
    public Bundle getParams() {
        return this.params;
    }
}
