package com.landaria.ui.fragments.interfaces;

import com.landaria.webview.IUrlNavigation;

/**
 * Base communication interface shared by the fragment communicators.
 */
public interface ICommunicatorBase extends IUrlNavigation {

	// No methods to implement
}
