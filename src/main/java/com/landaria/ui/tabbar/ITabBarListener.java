package com.landaria.ui.tabbar;

import com.landaria.config.entities.ConfTabItem;

public interface ITabBarListener {

    /**
     * Fired after every selection change, and again when the current tab is re-selected.
     */
    void onTabSelected(TabItemType type);

    void onCurrentTabSelected();

    /**
     * Called right after the tab bar layout is measured and has a height greater than zero. You can
     * use this opportunity to do some tab bar related calculations (or anything related to its height).
     *
     */
    void onTabBarHeightChanged(int tabBarH);

    /**
     * Listener which notifies every time the scrolling state of the Tab Bar
     */
    void onTabBarStateChanged(int scrollingState, int topMargin, int tabBarHeightWithoutShadow,
                              int shadowHeight, boolean fullShow);

    /**
     * When one of the tabs is selected, set the content for it if it exists
     */
    void setTabContentForTabType(TabItemType type, ConfTabItem tabInfo, boolean isTabSelected);

    void setStatusBarColorForTab(String color);
}
