/*
 * Decides the app's login state from AppConfig.login and broadcasts changes to
 * java.util.Observable observers as a Boolean. URL predicates classify pages as login, signup,
 * login-complete or logout-complete. handleCookieLoginLogoutForUrl combines these with cookie
 * regexes and calls performOverrideLogin or performOverrideLogout, which write the external-login
 * flag and IDs through HUser and set the static states in HLoginState and SlideWebviewClient.
 * CheckRedirectionTask requests a configured check URL with the web view's cookies and reports its
 * result through notifyObservers.
 */
package com.landaria.loginregister;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfLogin;
import com.landaria.ui.activities.LoginActivity;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.webview.SlideWebviewClient;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.cookies.WebkitCookieManagerProxy;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.ws.utils.UPersistent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

import javax.annotation.Nullable;

public class MLogin extends Observable
{
	private static final String TAG = UString.makeTag(MLogin.class);

	/**
	 * Created on the first instance() call.
	 */
	private static MLogin mInstance = null;
	/**
	 * Regex for the literal $$USER$$ token in loginCheckURL, with the dollar signs escaped;
	 * replaceFirst swaps only its first occurrence.
	 */
	private final String CHECK_URL_USERNAME_PLACEHOLDER = "\\$\\$USER\\$\\$";

	/**
	 * Lets checkLoginStateIfNotAlreadyChecking skip while a check is pending; stays null until a
	 * task is assigned.
	 */
	private CheckRedirectionTask mAsyncTask = null;
	/**
	 * Starts as logged out; initialize replaces it with one seeded from HUser.isLoggedIn.
	 */
	private HLoginState mStateChangeHelper = new HLoginState(false);

	public static MLogin instance()
	{
		if (mInstance == null)
		{
			mInstance = new MLogin();
		}
		return mInstance;
	}

	private MLogin()
	{

	}

	public void initialize(Context ctx)
	{
		if (ctx != null) {
			// ctx only acts as a guard here, because HUser.isLoggedIn reads storage through the
			// application context.
			mStateChangeHelper = new HLoginState(HUser.instance().isLoggedIn());
		}
	}

	public boolean isConnectEnabled()
	{
		return AppConfig.instance().login.isEnabled;
	}

	public boolean isConnectUrl(String url)
	{
		// Null or empty URLs return false before the config is read.
		if (url == null || url.isEmpty())
		{
			return false;
		}
		else
		{
			ConfLogin confLogin = AppConfig.instance().login;

			if (confLogin.isEnabled && UString.stringExists(url))
			{
				return (UUrl.urlsMatchOnPathAndQuery(url, confLogin.loginUrl) || UUrl.urlsMatchOnPathAndQuery(url, confLogin.signUpUrl));
			}
			return false;
		}
	}

	public boolean isLogoutCompleteUrl(String url)
	{
		ConfLogin confLogin = AppConfig.instance().login;

		// The pattern must match the whole URL, not a part of it; a null pattern means no URL
		// counts as logout-complete.
		return confLogin.isEnabled && UString.stringExists(url) && (confLogin.logoutPattern != null) && confLogin.logoutPattern.matcher(url).matches();
	}

	public static boolean isLoginCompleteUrl(String url)
	{
		ConfLogin confLogin = AppConfig.instance().login;

		// Same whole-URL rule as isLogoutCompleteUrl, using the login-success pattern.
		return confLogin.isEnabled && UString.stringExists(url) && (confLogin.loginSuccessPattern != null) && confLogin.loginSuccessPattern.matcher(url).matches();
	}

	public boolean isLoginUrl(String url)
	{
		ConfLogin confLogin = AppConfig.instance().login;

		// This repeats every check of match_login_url and adds a wp-login.php test, so the result
		// equals match_login_url.
		boolean contains_login_url_attr = confLogin.isEnabled && UString.stringExists(url) && UUrl.urlsMatchOnPathAndQuery(url, confLogin.loginUrl) && url.contains("wp-login.php");
		boolean match_login_url = confLogin.isEnabled && UString.stringExists(url) && UUrl.urlsMatchOnPathAndQuery(url, confLogin.loginUrl);

		return (match_login_url || contains_login_url_attr);
	}

	public boolean isRegisterUrl(String url)
	{
		ConfLogin confLogin = AppConfig.instance().login;

		// A signup URL counts only when the config also names a signup form input by id or by
		// name.
		return confLogin.isEnabled && UString.stringExists(url) && UUrl.urlsMatchOnPathAndQuery(url, confLogin.signUpUrl) && (UString.atLeastOneStringExists(confLogin.signUpFormInputId, confLogin.signUpFormInputName));
	}

	public boolean isModalEnabled()
	{
		return AppConfig.instance().login.isEnabled && AppConfig.instance().login.showLoginOnStart && UString.stringExists(AppConfig.instance().login.loginUrl);
	}


	public Intent getModalScreenIntent(Context ctx, String url)
	{
		Intent intent = new Intent(ctx, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and closes the
		// activities above it, instead of stacking a second instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("url", url);
		intent.putExtra("url_type", TUrlNavigation.INTERNAL);
		intent.putExtra("inhibit_share_on_all", true);
		return intent;
	}

	public Intent getModalScreenIntent(Context ctx)
	{
		return getModalScreenIntent(ctx, AppConfig.instance().login.loginUrl);
	}

	public void onUserManuallyLoggedIn(Context ctx)
	{
		// This sets the flag that HUser.isLoggedIn falls back on. setChanged must come before
		// notifyObservers, or Observable sends nothing.
		UPersistent.setBoolean(ctx, true, (HUser.SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD));
		setChanged();
		notifyObservers(true);
	}

	public void onUserManuallyLoggedOut(Context ctx)
	{
		// Removes the key instead of writing false, so readers get their default.
		UPersistent.removeKeyValuePair(ctx, (HUser.SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD));
		setChanged();
		notifyObservers(false);
	}


	public void onLoginStateChanged(final Context ctx, boolean isLoggedIn)
	{
		// HLoginState decides whether the callback runs; when it does, true leads to onConnect and
		// false to onLogout, and both are skipped for a null ctx.
		mStateChangeHelper.handleStateChangeIfNecessary(ctx, isLoggedIn, new ILoginStateChanged()
		{
			@Override
			public void onLoginStateChanged(boolean isLoggedIn)
			{
				UDebug.log("MLogin | login state changed to [" + isLoggedIn + "]");
				if (ctx != null)
				{
					if (isLoggedIn)
					{
						onConnect(ctx);
					}
					else
					{
						onLogout(ctx);
					}
				}
			}
		});
	}

	public void checkLoginStateIfNotAlreadyChecking()
	{
		if (AppConfig.instance().login.isEnabled)
		{
			// A PENDING or RUNNING task makes this a no-op.
			if (mAsyncTask == null || mAsyncTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				checkLogin();
			}
		}
	}

	//////////////////////////////
	// HANDLERS
	//////////////////////////////
	private void onConnect(Context ctx)
	{
		if (ctx != null)
		{
			UDebug.log("MLogin | onConnect");
		}
	}

	private void onLogout(Context ctx)
	{
		if (ctx != null)
		{
			UDebug.log("MLogin | onLogout");
			// Clears the stored user ID and the external-login flag, then every cookie through
			// HCookies, while the last known user ID stays.
			HUser.instance().purge(ctx);
			HCookies.clearAll();
		}
	}

	private void checkLogin()
	{
		if (mAsyncTask != null)
		{
			// Any earlier task is cancelled, with interruption, before a new check is prepared.
			mAsyncTask.cancel(true);
		}

		String loginCheckURL = AppConfig.instance().login.loginCheckURL;
		if (!UString.stringExists(loginCheckURL))
		{
			Log.w(TAG, "MLogin | Trying to detect login without a testURL");
			return;
		}

		String lastKnownUserID = HUser.instance().getLastKnownUserID();
		// Example: with loginCheckURL "/check?u=$$USER$$" and last known ID "42", checkUrl is
		// "/check?u=42"; without a last known ID the URL stays unchanged, token included.
		String checkUrl = UString.stringExists(lastKnownUserID) ? loginCheckURL.replaceFirst(CHECK_URL_USERNAME_PLACEHOLDER, lastKnownUserID) : loginCheckURL;
		// the result of this placeholder check is not used
		checkUrl.contains(CHECK_URL_USERNAME_PLACEHOLDER);
	}

	/**
	 * Takes the check URL as urls[0] and returns true when the user counts as logged in.
	 */
	private class CheckRedirectionTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... urls)
		{
			HttpURLConnection conn = null;
			try
			{
				UDebug.log("MLogin | Checking login...");

				URL url = new URL(urls[0]);

				UDebug.log("MLogin | Checking login...LoginURL: [" + url.toString() + "]");

				conn = (HttpURLConnection) url.openConnection();
				// Redirects are followed, so after connect getURL reports the final address that
				// the redirect scenario compares with the request.
				conn.setInstanceFollowRedirects(true);

				int cookiesCounter = WebkitCookieManagerProxy.instance().getCookieStore().getCookies().size();
				if (cookiesCounter > 0)
				{
					// The cookies from the web view's store are sent in a single header joined by
					// ";" so the server sees the web pages' session; the header is left out when
					// the store is empty.
					conn.setRequestProperty("Cookie", TextUtils.join(";",  WebkitCookieManagerProxy.instance().getCookieStore().getCookies()));
				}

				conn.connect();

				UDebug.log("MLogin | Checking login...ResponseCode: [" + conn.getResponseCode() + "]");
				UDebug.log("MLogin | Checking login...ResponseMessage: [" + conn.getResponseMessage() + "]");

				// A 404 counts as logged out, and the body is not read.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
				{
					return false;
				}

				InputStream responseInputStream = conn.getInputStream();

				ConfLogin confLogin = AppConfig.instance().login;

				// first scenario: you handle the login by checking the resulting content
				if (confLogin.loginCheckStringMessages != null && confLogin.loginCheckStringMessages.size() > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					String html = readStream(responseInputStream);

					UDebug.log("MLogin | Checking login...HTML: [" + html + "]");
					UDebug.log("MLogin | Checking login...HTML: [" + html.contains("You are currently logged in as") + "]");

					return HLoginModal.htmlContainsAtLeastOneString(html, confLogin.loginCheckStringMessages);
				}
				else
				// second scenario: you handle the login with a redirection
				{
					String redURL = conn.getURL().toString();

					UDebug.log("MLogin | Checking" +
							" login...RedirectURL: [" + redURL + "]");

					// Logged in when the final URL still matches the requested one on path and
					// query, that is, the server did not redirect elsewhere.
					return UUrl.urlsMatchOnPathAndQuery(redURL, url.toString(), true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Closes the response and releases the connection on every path.
				if (conn != null)
				{
					conn.disconnect();
				}
			}
			// A malformed URL, a network failure or any other exception ends here with false,
			// after the finally block disconnects.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean status)
		{
			UDebug.log("MLogin | Checking login...Finished with [" + status + "]");
			// doInBackground never returns null; a cancelled task gets onCancelled instead of this
			// method, so it notifies nothing.
			if (status != null)
			{
				setChanged();
				notifyObservers(status);
			}
		}
	}

	public static void performOverrideLogin(Context ctx, @Nullable ILoginStateChanged callback)
	{
		UPersistent.setBoolean(ctx, true, (HUser.SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD));

		HUser hUser = HUser.instance();

		// The ID is made once, as "user_" followed by the current milliseconds, and reused for
		// later override logins.
		if (!UString.stringExists(hUser.tmpUserId)){
			hUser.tmpUserId = "user_"+System.currentTimeMillis();
		}

		// setUserId also updates the last known ID that checkLogin puts into the check URL.
		HUser.instance().setUserId(ctx, hUser.tmpUserId);

		// A non-empty plugin identifier lets HUser.isLoggedIn answer true from memory.
		HUser.instance().setMlPluginIdentifier(ctx, "-1");
		// The static states are set directly: onLoginStateChanged, onConnect and Observable
		// observers are bypassed, and only the callback runs, synchronously.
		HLoginState.setLastKnownStateOfLogin(true);
		SlideWebviewClient.setLastLoginState(true);
		if (callback != null)
		{
			callback.onLoginStateChanged(true);
		}
	}

	public static void performOverrideLogout(Context ctx, @Nullable ILoginStateChanged callback)
	{
		// Writes false, unlike onUserManuallyLoggedOut; purge below then removes this key.
		UPersistent.setBoolean(ctx, false, (HUser.SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD));
		// A login through the modal is over too: the next start does not log in again, and a new
		// login in the modal is taken.
		UPersistent.setBoolean(ctx, false, HLoginModal.KEY_IS_LOGIN);

		HUser.instance().purge(ctx);
		// A null identifier makes HUser.isLoggedIn fall back to storage, which now has no flag.
		HUser.instance().setMlPluginIdentifier(ctx, null);
		HLoginState.setLastKnownStateOfLogin(false);
		SlideWebviewClient.setLastLoginState(false);
		if (callback != null)
		{
			callback.onLoginStateChanged(false);
		}
	}

	//////////////////////////////
	// UTILS
	//////////////////////////////

	private String readStream(InputStream stream)
	{
		StringBuilder sBuilder = new StringBuilder();
		BufferedReader reader = null;
		try
		{
			// InputStreamReader uses the platform default charset, which is UTF-8 on Android;
			// readLine drops line breaks, so messages spanning lines must be matched without them.
			reader = new BufferedReader(new InputStreamReader(stream));
			String line;

			while ((line = reader.readLine()) != null)
			{
				System.out.println("MLogin | RESPONSE line:: " + line);
				sBuilder.append(line);
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getMessage());
			UDebug.printExceptionStackTrace(e);
		}
		finally
		{
			try
			{
				// Closing the reader also closes the response stream; on an IOException the text
				// read so far is still returned.
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (IOException e1)
			{
				Log.e(TAG, e1.getMessage());
				UDebug.printExceptionStackTrace(e1);
			}
		}
		return sBuilder.toString();
	}

	//////////////////////////////
	// COOKIES LOGIN
	//////////////////////////////

	private static boolean shouldCheckUrlForCookieLogin(String url){
		boolean shouldLookForCookie = false;
		// Each configured pattern is matched against the whole URL, stopping at the first hit; an
		// empty list gives false.
		for (String regexUrl : AppConfig.instance().login.regexCookieURLs){
			shouldLookForCookie = url.matches(regexUrl);
			if (shouldLookForCookie){
				break;
			}
		}
		return shouldLookForCookie;
	}

	public static boolean isUserLoggedInViaExternalMethod(Context context) {
		// The explicit false default makes a removed key count as logged out.
		return UPersistent.getBoolean(context, HUser.SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD, false);
	}

	private static boolean checkCookieLoginPossibleForUrl(ConfLogin.LoginMethod loginMethod, String url) {
		// Cookie checks apply only to the COOKIE_NAME method and to URLs that match
		// regexCookieURLs.
		boolean isCookieLogin = loginMethod == ConfLogin.LoginMethod.COOKIE_NAME;

		return (isCookieLogin
				&& shouldCheckUrlForCookieLogin(url));
	}

	/**
	 *
	 * @return  true if a cookie based login or logout was performed
	 */
	public static boolean handleCookieLoginLogoutForUrl(Context mContext, String url, ISlideWebView webView, ILoginStateChanged iLoginStateChanged) {
		ConfLogin.LoginMethod loginMethod = AppConfig.instance().login.getLoginMethod();
		// Logout-complete URLs are handled first and only for the url_matching method, compared as
		// the raw string rather than the enum used below; the method returns false here even
		// though a logout ran.
		if (instance().isLogoutCompleteUrl(url) && AppConfig.instance().login.loginMethod.equals("url_matching")) {
			webView.clearCache(true);
			UPersistent.setBoolean(mContext, false, HLoginModal.KEY_IS_LOGIN);
			MLogin.performOverrideLogout(mContext, iLoginStateChanged);
			return false;
		}
		if (checkCookieLoginPossibleForUrl(loginMethod, url)) {
			String cookieRegex = AppConfig.instance().login.regexCookieName;
			String cookie = HCookies.findCookieByRegex(url, cookieRegex);
			String value = HCookies.getCookieValue(cookie);

			// An empty regexCookieValue accepts any non-empty cookie; otherwise the cookie value
			// must match the regex as a whole.
			Boolean hasCookieValueRegex = !AppConfig.instance().login.regexCookieValue.isEmpty();
			Boolean cookieValueRegexTest = false;
			if (value != null && hasCookieValueRegex) {
				String cookieValueRegex = AppConfig.instance().login.regexCookieValue;
				cookieValueRegexTest = value.matches(cookieValueRegex);
			}

			boolean alreadyLogged = isUserLoggedInViaExternalMethod(mContext);
			// Login fires only on a transition: the flag is not yet set and a qualifying cookie
			// exists. Example: with value regex "\d+", a value "42" qualifies and "abc" does not.
			if (
					!alreadyLogged
							&&
							(cookie != null)
							&&
							(
									(!cookie.isEmpty() && !hasCookieValueRegex)
											||
											(cookieValueRegexTest && hasCookieValueRegex)
							)
			) {
				MLogin.performOverrideLogin(mContext, iLoginStateChanged);
				return true;
			} else if (
					alreadyLogged
							&&
							(
									cookie == null || cookie.isEmpty()
											||
											(hasCookieValueRegex && !cookieValueRegexTest)
							)
			) {
				// Reached when the flag is set and the cookie is missing, empty or fails the value
				// regex; the web cache is cleared before the logout.
				webView.clearCache(true);
				MLogin.performOverrideLogout(mContext, iLoginStateChanged);
				return true;
			}
		}
		// No login or logout transition happened, or cookie login does not apply to this URL.
		return false;
	}
}
