/*
 * Contract for a login modal that shows login pages in web views: show and hide it, react to
 * page-start, page-finish and HTML callbacks, decide whether a URL may load, and take part in
 * back-press and new-fragment navigation.
 */
package com.landaria.loginregister;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.interfaces.ISlideWebView;

public interface ILoginModal
{
	void loadingUrl(String url, TUrlNavigation urlType, Fragment fragment);
	
	// utils
	void showModal();
	void showModal(int modalType, String url);
	void hideModal();
	boolean isLoginModalReady();

	// observers
	void onPageStartedLoading(ISlideWebView wv, String url, UrlNavigation urlType, Fragment fragment);
	void onPageFinishedLoading(ISlideWebView wv, String url, UrlNavigation urlType, Fragment fragment);
	void onHTMLObtained(ISlideWebView wv, String content, Fragment fragment);
	boolean handleCanLoadUrl(String url, TUrlNavigation urlType, Fragment fragment);

	// utils
	void onLoginStateChanged(boolean isConnected);
	boolean isShowing();

	// override
	boolean onBackPress();
	boolean onLoadUrlInNewFrag(String url, TUrlNavigation urlType, Bundle bundle, Fragment originFrag);
}
