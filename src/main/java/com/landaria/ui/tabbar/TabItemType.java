/*
 * Maps each tab slot to its bar position and three resource ids: the stub for the tab button, the
 * stub for its content, and the id given to the content frame. Every constant carries its own
 * values, and ALERTS reuses the values of FIFTH.
 */
package com.landaria.ui.tabbar;

import com.landaria.R;

public enum TabItemType
{
    FIRST( 0, R.id.tabbar_item_home_viewstub, R.id.tabbar_content_first_viewstub, R.id.tabbar_content_first ),
    SECOND( 1, R.id.tabbar_item_second_viewstub, R.id.tabbar_content_second_viewstub, R.id.tabbar_content_second ),
    THIRD( 2, R.id.tabbar_item_third_viewstub, R.id.tabbar_content_third_viewstub, R.id.tabbar_content_third ),
    FOURTH(3, R.id.tabbar_item_fourth_viewstub, R.id.tabbar_content_fourth_viewstub, R.id.tabbar_content_fourth ),
	// Notifications
    FIFTH(4, R.id.tabbar_item_alerts_viewstub, R.id.tabbar_content_alerts_viewstub, R.id.tabbar_content_alerts ),
	// Linking tab
	LINKING(5, R.id.tabbar_item_linking_viewstub, R.id.tabbar_content_linking_viewstub, R.id.tabbar_content_linking ),
	// Aliases
	ALERTS(FIFTH.position, FIFTH.tabItemViewStubResId, FIFTH.tabContentViewStubResId, FIFTH.tabContentFrameLayoutId );

	/**
	 * Fields are public and mutable on a shared enum constant, so a change made through
	 * setNewValues is seen by every user of that constant.
	 */
	public int position;
    public int tabItemViewStubResId;
    public int tabContentViewStubResId;
    public int tabContentFrameLayoutId;
    

    private TabItemType( int position, int tabItemViewStubResId, int tabContentViewStubResId, int tabContentFrameLayoutId  ) {
        this.position = position;
        this.tabItemViewStubResId = tabItemViewStubResId;
        this.tabContentViewStubResId = tabContentViewStubResId;
        this.tabContentFrameLayoutId = tabContentFrameLayoutId;
    }

	/**
	 * Copy the property values of another tab type into this one
	 */
	public void setNewValues( TabItemType otherTabItemType )
	{
		// A null argument leaves every value unchanged.
		if( otherTabItemType != null  )
		{
			this.position = otherTabItemType.position;
			this.tabItemViewStubResId = otherTabItemType.tabItemViewStubResId;
			this.tabContentViewStubResId = otherTabItemType.tabContentViewStubResId;
			this.tabContentFrameLayoutId = otherTabItemType.tabContentFrameLayoutId;
		}
	}

}
