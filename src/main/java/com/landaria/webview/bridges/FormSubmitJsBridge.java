package com.landaria.webview.bridges;

import android.webkit.JavascriptInterface;

import com.landaria.loginregister.HUser;
import com.landaria.utils.UDebug;

/**
 * Bridge called from the page's Javascript when a login or register form
 * is submitted, passing the userID to the app.
 * <p>
 * The received userID is stored as the temporary user ID.
 */
public class FormSubmitJsBridge
{
	/**
	 * Name under which the page's Javascript reaches this object.
	 */
	public static final String BRIDGE_OBJECT_NAME = "formSubmitSlideBridge";

    public FormSubmitJsBridge()
    {
    }

    @JavascriptInterface
	public void onLoginFormSubmitted(String userId)
	{
		// Login and register write the same field, so whichever call comes last wins.
		HUser.instance().tmpUserId = userId;
		UDebug.log("LoginActivity | login :: userID =" + userId);
	}

	@JavascriptInterface
	public void onRegisterFormSubmitted(String userId)
	{
		UDebug.log("LoginActivity | register :: userID =" + userId);
		HUser.instance().tmpUserId = userId;
	}
}
