/*
 * Callbacks a TabItemHolder uses to report clicks and content requests to its owner.
 */
package com.landaria.ui.tabbar;

import com.landaria.config.entities.ConfTabItem;

interface ITabItemsClickListener {

    void onTabItemClicked(TabItemHolder tabHolder);

    void setTabContentForTabType(TabItemType type, ConfTabItem tabInfo);
}
