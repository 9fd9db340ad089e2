/*
 * Callbacks for changing the main page's tabs, each chosen by tab index.
 */
package com.lemon.faceu.mainpage;

public interface MainPageCallback {
    public void showTabBadge(final int nIndex);

    public void hideTabBadge(final int nIndex);

    public void setTabIcon(final int nIndex);

    public void setTabTitle(final int nIndex);
}
