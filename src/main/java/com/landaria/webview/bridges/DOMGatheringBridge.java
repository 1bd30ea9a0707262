package com.landaria.webview.bridges;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.landaria.utils.UDebug;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.interfaces.ISlideWebView;

/**
 * This {@link DOMGatheringBridge} is being only used for situations when we
 * instructing even web view to gather the HTML DOM of the page
 * being loaded.
 * <p>
 * Once the {@link #showHTML(String)} called,
 * we are forwarding contents of it to
 * {@link IUrlNavigation#onHTMLObtained(ISlideWebView, String, Fragment)}
 *
 */
public class DOMGatheringBridge
{
	private Context context;
	private ISlideWebView webView;
	private IUrlNavigation callback;
	private Fragment parentFragment;

	public DOMGatheringBridge(Context context, ISlideWebView webView, IUrlNavigation callback, Fragment parentFragment)
	{
		this.context = context;
		this.webView = webView;
		this.callback = callback;
		this.parentFragment = parentFragment;
	}

	/**
	 * Javascript calls arrive on a WebView background thread, not the UI thread.
	 */
	@android.webkit.JavascriptInterface
	public void showHTML(String html)
	{
		UDebug.log("HTML DOM :: " + html);

		if ( callback != null )
		{
			// The placeholder callback runs before onHTMLObtained, so the listener learns the
			// status first. The HTML is still forwarded whether the page is available or not.
			IUrlNavigation.AvailabilityStatus status = isPageUnavailable(html);
			if (!status.isAvailable())
			{
				callback.pageUnavailablePlaceholderDisplayed(status);
			}
		}

		if ( callback != null )
			callback.onHTMLObtained( webView, html, parentFragment );
	}

	/**
	 * Returns AVAILABLE unless one of the error phrases appears anywhere in the HTML. All matches
	 * give the same status, so the order of checks only decides which test hits first.
	 */
	private IUrlNavigation.AvailabilityStatus isPageUnavailable(String html)
	{
		IUrlNavigation.AvailabilityStatus status = IUrlNavigation.AvailabilityStatus.AVAILABLE;

		//region patterns
		if ( html.contains( "Webpage not available" )
				|| html.contains( "Web page not available" ) )
		{
			status = IUrlNavigation.AvailabilityStatus.UNAVAILABLE_ERROR_PATTERN_RECOGNIZED;
		}else
		if( html.contains( "might be temporarily down" ) )
		{
			status = IUrlNavigation.AvailabilityStatus.UNAVAILABLE_ERROR_PATTERN_RECOGNIZED;
		}else
		if ( html.contains( "::ERR_NAME_NOT_RESOLVED" ) )
		{
			status = IUrlNavigation.AvailabilityStatus.UNAVAILABLE_ERROR_PATTERN_RECOGNIZED;
		}else
		if( html.contains( "net::ERR_" ) )
		{
			status = IUrlNavigation.AvailabilityStatus.UNAVAILABLE_ERROR_PATTERN_RECOGNIZED;
		}
		//endregion

		return status;
	}
}
