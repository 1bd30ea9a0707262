/*
 * Starts and tears down third-party SDKs: push through OneSignal or Klaviyo as chosen by
 * PushProvider, plus Firebase, crash handling and analytics. App.onCreate calls the two configure
 * methods, and each returns at once unless its provider is selected. initLibraries installs the
 * crash handler, starts Firebase, analytics and push, then dumps the timing splits that App began.
 * clearLibraries resets analytics and push state on logout.
 */
package com.landaria.helpers

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.klaviyo.analytics.Klaviyo
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.landaria.BuildConfig
import com.landaria.config.entities.AppConfig
import com.landaria.global.App
import com.landaria.global.GlobalExceptionHandler
import com.landaria.loginregister.HUser
import com.landaria.push.NotificationCommon
import com.landaria.push.PushProvider
import com.landaria.ws.utils.UPersistent
import org.json.JSONObject

object HLibrariesWithPrivateData {
    @JvmStatic
    fun configureOneSignal(context: Context?) {
        if (PushProvider.getPushProvider() !== PushProvider.OneSignal) {
            return
        }
        if (BuildConfig.onesignal_app_id.isEmpty()) {
            return
        }

        // context!! throws if null; the same context later starts the activity built from a tapped
        // notification.
        OneSignal.initWithContext(context!!, BuildConfig.onesignal_app_id)

        val notificationClickListener = object : INotificationClickListener { override fun onClick(event: INotificationClickEvent) {
            val jsonData = event.notification.additionalData
            // The notification's "url" extra, or null when it is absent, decides the intent that
            // NotificationCommon builds.
            val url = getJsonString(jsonData, "url")
            val intent = NotificationCommon.prepareNotificationIntent(url)
            context.startActivity(intent)
        } }
        OneSignal.Notifications.addClickListener(notificationClickListener)
    }

    @JvmStatic
    fun configureKlaviyo(context: Context?) {
        if (PushProvider.getPushProvider() !== PushProvider.Klaviyo) {
            return
        }

        Klaviyo.initialize(BuildConfig.klaviyo_public_api_key, context!!)

        // The Firebase token is fetched only while the all-notifications switch is on, which
        // counts as true when it has never been set; the token is saved to preferences and passed
        // to Klaviyo.
        if (UPersistent.getBoolean(context, "switchForAllNotifications", true)) {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { pushToken ->
                    UPersistent.setString(context, pushToken, HUser.SHARED_PREF_TOKEN_KLAVIYO)
                    Klaviyo.setPushToken(pushToken)
                }
        }
    }

    @JvmStatic
    fun initLibraries(context: Context?) {
        // The new handler receives the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(GlobalExceptionHandler(App.get(), Thread.getDefaultUncaughtExceptionHandler()))
        FirebaseApp.initializeApp(context!!)
        App.timings.addSplit("initialize Crashlytics ")

        HAnalytics.instance().initialSetup(App.get())
        App.timings.addSplit("initialize Analytics ")

        HPush.init(context)
        HPush.clearAllPushItemsInDb(context)
        App.timings.addSplit("Clear the cached list of push notifications ")
        App.timings.dumpToLog()
    }

    @JvmStatic
    fun clearLibraries(ctx: Context?) {
        val clearLibrariesOnLogout = AppConfig.instance().login.clearLibrariesOnLogout
        // The config flag decides whether analytics are cleared and is also passed to HPush.clear;
        // stored push items are cleared either way.
        if (clearLibrariesOnLogout) {
            HAnalytics.instance().clear(ctx)
        }
        HPush.clear(ctx, clearLibrariesOnLogout)
        HPush.clearAllPushItemsInDb(ctx)
    }


    private fun getJsonString(json: JSONObject?, key: String): String? {
        var jsonString: String? = null
        try {
            // Returns null for a null object or a missing key, and also when getString fails, in
            // which case the error is printed instead of thrown.
            if (json != null && json.has(key)) {
                jsonString = json.getString(key)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonString
    }
}
