package com.landaria.webview.bridges;

/**
 * Javascript bridge that receives the page's ready-state updates.
 * The updates are currently ignored.
 */
public class ProgressBridge
{
	/**
	 * Name under which the page's Javascript reaches this object.
	 */
	public static final String BRIDGE_OBJECT_NAME = "slideProgressBridge";

	/**
	 * Every ready-state value sent by the page is dropped.
	 */
	@android.webkit.JavascriptInterface
	public void onReadyState( String state )
	{
	}
}
