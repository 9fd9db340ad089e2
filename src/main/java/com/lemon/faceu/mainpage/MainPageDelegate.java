/*
 * Lets the main page ask its owner to refresh the tabs or supply the tab controller.
 */
package com.lemon.faceu.mainpage;

import com.lemon.faceu.common.advertisement.model.Play;

public interface MainPageDelegate {
    public void refreshTabs();

    public Play getTabController();
}
