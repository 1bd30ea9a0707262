/*
 * Callbacks a tab fragment uses to reach its host activity, covering scroll, page and progress
 * events, configuration choices, full-screen toggling, file downloads and per-tab URLs.
 * BaseTabFragment.onAttach requires the host to implement it.
 */
package com.landaria.ui.fragments.interfaces;

import android.webkit.WebView;

import com.landaria.config.entities.ConfTabItem;
import com.landaria.ui.fragments.bases.BaseTabFragment;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.download.FileDownloader;

/**
 * Communication interface between the main activity & Fragments
 */

public interface IMainCommunicator extends ICommunicatorBase {

	void onWebViewVerticalScrolled(int dy);

	void onWebViewStoppedScrolling();

	void onPageChanged(String originalUrl, String newUrl);

	/**
	 * Passes the reporting fragment together with its URL and tab item, so the activity can tell
	 * which tab's content progressed.
	 */
	void onTabContentProgress(BaseTabFragment fragment, String url, ConfTabItem selectedTabItem, int progress);

	void onConfigurationSelected(String configurationId);

	void onConfigurationReset();

	void onConfirmButtonClicked();

	FileDownloader getFileDownloader(WebView filePickerWebView);

	UrlNavigation getUrlNav();

	void onToggleFullScreen(boolean enabled);

	void onFullscreenToggled(boolean fullscreen);

	String getUrlForTabType(TabItemType tabType);

	boolean openUrlFromPushOrLinking(String pushURL);
}
