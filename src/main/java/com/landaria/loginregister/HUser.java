/*
 * Singleton that keeps the current user's ID, the last known ID and a plugin identifier in memory,
 * and mirrors them in UPersistent under fixed keys. syncWithPersist reloads the two IDs from
 * storage, setUserId writes both, and purge drops the user ID and the external-login flag but
 * keeps the last known ID. isLoggedIn is true when the in-memory plugin identifier exists;
 * otherwise it reads the persisted external-login flag.
 */
package com.landaria.loginregister;

import android.content.Context;

import com.landaria.global.App;
import com.landaria.utils.UString;
import com.landaria.ws.utils.UPersistent;

public class HUser
{
	public static final String SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD = "logged_in_via_external_method";

	public static String SHARED_PREF_EXTERNAL_USER_ID = "external_user_id";
	public static String SHARED_PREF_EXTERNAL_USER_ID_KLAVIYO = "external_user_id_klaviyo";
	public static String SHARED_PREF_TOKEN_KLAVIYO = "token_klaviyo";

	private final String SHARED_PREF_USER_ID = "user_id";
	private final String SHARED_PREF_LAST_KNOWN_USER_ID = "last_known_user_id";
	private final String SHARED_PREF_ML_USER_IDENTIFIER = "ml_plugin_user_id";

	private String mUserId;
	private String mLastKnownUserId;

	/**
	 * Public, and purge never clears it, so MLogin.performOverrideLogin reuses an ID it generated
	 * earlier for later override logins.
	 */
	public String tmpUserId;

	private static final HUser mInstance = new HUser();

	public static HUser instance()
	{
		return mInstance;
	}

	/**
	 * Only setMlPluginIdentifier sets this; syncWithPersist does not reload it, so after a restart
	 * isLoggedIn depends on the persisted flag until it is set again.
	 */
	private String mMlPluginUserIdentifier = null;

	private HUser()
	{

	}

	public void syncWithPersist(Context ctx)
	{
		if (ctx != null)
		{
			mUserId = UPersistent.getString(ctx, SHARED_PREF_USER_ID, null);
			mLastKnownUserId = UPersistent.getString(ctx, SHARED_PREF_LAST_KNOWN_USER_ID, null);
		}
	}

	public boolean isLoggedIn()
	{
		if (UString.stringExists(mMlPluginUserIdentifier))
		{
			return true;
		}
		return UPersistent.getBoolean(App.get().getApplicationContext(), SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD);
	}

	public String getUserId()
	{
		return mUserId;
	}

	public void setUserId(Context ctx, String userId)
	{
		mUserId = userId;
		// UPersistent.setString takes the value before the key; both keys get the same ID so the
		// last known ID survives purge.
		UPersistent.setString(ctx, userId, SHARED_PREF_USER_ID);
		UPersistent.setString(ctx, userId, SHARED_PREF_LAST_KNOWN_USER_ID);
	}

	public String getMlPluginUserId()
	{
		return mMlPluginUserIdentifier;
	}

	public String getOneSignalUserIdentifierFromPref(Context ctx)
	{
		return UPersistent.getString(ctx, SHARED_PREF_ML_USER_IDENTIFIER, null);
	}

	public void setMlPluginIdentifier(Context ctx, String mlDependentIdentifier)
	{
		mMlPluginUserIdentifier = mlDependentIdentifier;
		UPersistent.setString(ctx, mlDependentIdentifier, SHARED_PREF_ML_USER_IDENTIFIER);
	}

	public void purge(Context ctx)
	{
		mUserId = null;
		if (ctx != null)
		{
			UPersistent.removeKeyValuePair(ctx, SHARED_PREF_USER_ID);
			UPersistent.removeKeyValuePair(ctx, SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD);
		}
	}

	public String getLastKnownUserID()
	{
		return mLastKnownUserId;
	}
}
