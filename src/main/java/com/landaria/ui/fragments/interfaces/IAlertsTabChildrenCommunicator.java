package com.landaria.ui.fragments.interfaces;

import android.view.View;

/**
 * Provides communication for fragments in the Alerts Tab of the app.
 */
public interface IAlertsTabChildrenCommunicator {

	/**
	 * The listener is run when the clear-all overlay is clicked.
	 */
	void showClearAllOverlay(View.OnClickListener listener);

	void hideClearAllOverlay();

	/**
	 * Opens a URL received through a push message.
	 */
	void openUrlFromPush(String url);
}
