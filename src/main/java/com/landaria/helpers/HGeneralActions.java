package com.landaria.helpers;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.configuration_selection_screen.MConfigurationSelectionScreen;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ws.utils.UPersistent;

public class HGeneralActions {

    public static void onConfigurationSelected(AppCompatActivity activity, String configurationID){
        // The chosen id is put into the path unescaped. The launcher's Remote_Configuration_URL
        // override, when given, names the config host.
        String url = LauncherActivity.getConfigHost("https://config.example") + "/api/config/" + configurationID + "?key=YOUR_API_KEY";
        UPersistent.setString(activity, url, MConfigSingletonBase.SHARED_PREF_REMOTE_OVERRIDDEN_URL_STRING);

        // Clearing this flag makes the launcher load the overridden remote config rather than a
        // cached one.
        UPersistent.setBoolean(activity, false, MConfigSingletonBase.SHARED_PREF_LOADED_REMOTE_AT_LEAST_ONCE);

        activity.startActivity(new Intent(activity, LauncherActivity.class));
    }
    public static void onConfigurationReset(AppCompatActivity activity){
        //clear cache
        WebView webview = new WebView(activity);
        // A throwaway WebView is made just to clear the shared WebView cache.
        webview.clearCache(true);

        //clear libraries
        HLibrariesWithPrivateData.clearLibraries(activity);

        //allow the selection modal to be shown
        MConfigurationSelectionScreen.resetIsSelected(activity);


        //run all this again.
        //1. Get the default configuration url
        UPersistent.removeKeyValuePair(activity, MConfigSingletonBase.SHARED_PREF_REMOTE_OVERRIDDEN_URL_STRING);
        UPersistent.removeKeyValuePair(activity, MConfigSingletonBase.SHARED_PREF_LOADED_REMOTE_AT_LEAST_ONCE);

        //2. Relaunch the app newly
        Intent launcherIntent = new Intent(activity, LauncherActivity.class);
        // Finishing before starting the launcher means the old activity is not left on the back
        // stack.
        activity.finish();
        activity.startActivity(launcherIntent);
    }
}
