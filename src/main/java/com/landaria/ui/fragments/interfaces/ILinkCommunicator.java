/*
 * Supplies click listeners for the footer share, browser forward and back, and top-bar back
 * buttons, along with the host of the last internal link.
 */
package com.landaria.ui.fragments.interfaces;

import android.view.View;

/**
 * Communication layer to access all "link-related" related information.
 */
public interface ILinkCommunicator {

	View.OnClickListener getFooterShareClickListener();

	View.OnClickListener getFooterBrowserFwClickListener();

	View.OnClickListener getFooterBrowserBackClickListener();

	View.OnClickListener getTopbarBackClickListener();

	String getHostOfLastInternalLink();
}
