package com.landaria.loginregister;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**************************************************************************************************
 *
 * This helper is used somewhere in our interface...and it is needed to manage login states. We're keeping stateful tracking
 * in there so (for exmple) we can determine when a user has been logged in, then call the onLoginStateChanged callback and not
 * have to worry about cancelling this event
 *
 **************************************************************************************************/
public class HLoginState {

    /**********************************************************************************************
     *
     * Props / Constructors
     *
     **********************************************************************************************/
    private static boolean mLastKnownStateOfLogin;

    private HLoginState() {
        // Unused
    }
    /**
     * Each construction overwrites the shared static state for all instances.
     */
    public HLoginState(final boolean lastKnownState) {
        HLoginState.mLastKnownStateOfLogin = lastKnownState;
    }

    /**********************************************************************************************
     *
     * State handling
     *
     **********************************************************************************************/
    public boolean handleStateChangeIfNecessary(final Context ctx, final boolean nowLoggedIn, final ILoginStateChanged loginStateChanged) {

        // Determine if this is neccessary....may not have been changed we're just making sure
        // its in sync.
        if (HLoginState.mLastKnownStateOfLogin != nowLoggedIn) {
            mLastKnownStateOfLogin = nowLoggedIn;

            // Notify the caller; we've found a change in the state logic
            if (loginStateChanged != null) {
                // Post this back to the main thread for event consistency
                ((AppCompatActivity)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginStateChanged.onLoginStateChanged(nowLoggedIn);
                    }
                });
            }
            return true;
        }

        // Nothing was changed
        return false;
    }
    /**** Uses our HUser instead of the currently logged in value ****/
    public boolean handleStateChangeWithHUserIfNecessary(final Context ctx, final ILoginStateChanged loginStateChanged) {
        return (handleStateChangeIfNecessary(ctx, HUser.instance().isLoggedIn(), loginStateChanged));
    }

    /**********************************************************************************************
     *
     * Getters / setters
     *
     **********************************************************************************************/
    public static void setLastKnownStateOfLogin(final boolean loggedIn) {
        mLastKnownStateOfLogin = loggedIn;
    }
    public static boolean getLastKnownStateOfLogin() {
        return (mLastKnownStateOfLogin);
    }
}
