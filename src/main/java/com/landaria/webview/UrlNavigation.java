/*
 * A UrlNavigationBase variant that allows code injection when a page finishes but not when it
 * starts.
 */
package com.landaria.webview;

import android.content.Context;

import com.landaria.loginregister.ILoginStateChanged;

public class UrlNavigation extends UrlNavigationBase {
    
    public UrlNavigation(Context ctx, ILoginStateChanged loginChanged) {
        super(ctx, loginChanged);
    }

    @Override
    public boolean canInjectCodeOnPageStart() {
        // Returning false turns off page-start injection, so injection happens only after the page
        // finishes.
        return false;
    }
    
    @Override
    public boolean canInjectCodeOnPageFinished() {
        return true;
    }
}
