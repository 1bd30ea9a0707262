/*
 * Sends app events to Firebase Analytics and, when configured, to the Facebook app-events logger,
 * and forwards errors and log lines to Crashlytics. initialSetup must run before events are
 * recorded. Until then, and again after clear, the trackers are null and every track method
 * silently does nothing. Page opens and shares go to both back ends through trackGoogleEvent and
 * trackFacebookEvent. The local-notification events go to Firebase only, and their values are not
 * shortened.
 */
package com.landaria.helpers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.landaria.config.entities.AppConfig;
import com.landaria.utils.UString;

public class HAnalytics {

    private static final String TAG = UString.makeTag(HAnalytics.class);
    //The max length of a value in a firebase event parameter
    private static final int MAX_FIREBASE_PARAM_LENGTH = 100;

    private FirebaseAnalytics mFirebaseAnalytics;
    private AppEventsLogger mFacebookTracker = null;

    private static HAnalytics mInstance = new HAnalytics();

    public static HAnalytics instance(){
        if(mInstance == null){
            mInstance = new HAnalytics();
        }

        return mInstance;
    }

    /**
     * Any Exception raised while getting or using Crashlytics is written to Logcat and not passed
     * on, so logging a failure does not throw into the caller, including the global crash handler.
     */
    public void safeLogException(Throwable err){
        try {
            FirebaseCrashlytics.getInstance().recordException(err);
        }
        catch(Exception e){
            Log.e("Crashlytics log", e.getMessage());
        }
    }

    public void safeLog(String log){
        try {
            FirebaseCrashlytics.getInstance().log(log);
        }
        catch(Exception e){
            Log.e("Crashlytics log", e.getMessage());
        }
    }

    public void initialSetup(Context ctx){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        //======  facebook  ==========================================================================
        if(AppConfig.instance().analytics != null){
            // Facebook is set up only when the config has an analytics section with an id that
            // UString.stringExists accepts. Otherwise this method does not set mFacebookTracker.
            String id = AppConfig.instance().analytics.facebookAnalyticsId;
            if(UString.stringExists(id)) {
                // Analytics
                com.facebook.FacebookSdk.setApplicationId(id);
                FacebookSdk.sdkInitialize(ctx);
                mFacebookTracker = AppEventsLogger.newLogger(ctx, id);
                FacebookSdk.setAutoLogAppEventsEnabled(true);
            }
        }
    }

    /**
     * A null context makes this call do nothing. Otherwise Firebase data is reset, Facebook
     * auto-logging is turned off and both trackers are dropped, so later track calls record
     * nothing until initialSetup runs again.
     */
    public void clear(Context ctx){
        if(ctx != null){
            if(mFirebaseAnalytics != null) mFirebaseAnalytics.resetAnalyticsData();
            FacebookSdk.setAutoLogAppEventsEnabled(false);

            mFirebaseAnalytics = null; mFacebookTracker = null;
        }
    }

    public void trackPageOpen(String pageUrl){
        trackGoogleEvent("page", "page_open", pageUrl);
        trackFacebookEvent("page", "page_open", pageUrl);
    }

    public void trackShare(String type, String message){
        trackGoogleEvent("sharing", type, message);
        trackFacebookEvent("sharing", "email", message);
    }

    /**
     * category becomes the Firebase event name, and action and label are shortened by
     * processFirebaseParam before they are stored as parameters.
     */
    private void trackGoogleEvent(String category, String action, String label){
        if(mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("action", processFirebaseParam(action));
            bundle.putString("label", processFirebaseParam(label));

            Log.d("events_tracker", category + " (" + action + ")");
            mFirebaseAnalytics.logEvent(category, bundle);
        }
    }

    /**
     * action is the parameter key and label is its value; with a null action the event is logged
     * without parameters. For a page open, this logs the event page with the key page_open mapped
     * to the page URL.
     */
    private void trackFacebookEvent(String category, String action, String label){
        if(mFacebookTracker != null) {
            if(action != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(action, label);
                mFacebookTracker.logEvent(category, bundle);
            }
            else{
                mFacebookTracker.logEvent(category);
            }
        }
    }

    public void trackLocalNotificationClicked(String url, String title, String message, String id, String playerId){
        if(mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();

            bundle.putString("localNotificationURL", url);
            bundle.putString("localNotificationTitle", title);
            bundle.putString("localNotificationMessage", message);
            bundle.putString("externalUserId", id);
            bundle.putString("playerID", playerId);

            mFirebaseAnalytics.logEvent("local_notification_clicked", bundle);
        }
    }

    public void trackLocalNotificationScheduled(String url, String title, String message, String id, String playerId){
        if(mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();

            bundle.putString("localNotificationURL", url);
            bundle.putString("localNotificationTitle", title);
            bundle.putString("localNotificationMessage", message);
            bundle.putString("externalUserId", id);
            bundle.putString("playerID", playerId);

            mFirebaseAnalytics.logEvent("local_notification_scheduled", bundle);
        }
    }

    public void trackLocalNotificationCancelled(String id, String playerId){
        if(mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();

            bundle.putString("externalUserId", id);
            bundle.putString("playerID", playerId);

            mFirebaseAnalytics.logEvent("local_notification_cancelled", bundle);
        }
    }

    /**
     * A 130-character URL keeps characters 0 to 99 and drops the last 30. A value of 100
     * characters or fewer comes back unchanged.
     */
    private String processFirebaseParam(String param){
        return param.length() > MAX_FIREBASE_PARAM_LENGTH ? param.substring(0, MAX_FIREBASE_PARAM_LENGTH) : param;
    }

}
