/*
 * Callback that receives the new login state.
 */
package com.landaria.loginregister;

public interface ILoginStateChanged
{
	void onLoginStateChanged(boolean isLoggedIn);
}
