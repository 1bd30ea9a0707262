/*
 * Gathers app and device identifiers plus push-subscription state and serializes them as JSON.
 * Static facts are read from BuildConfig and android.os.Build once, when the object loads. The
 * push values are getters evaluated on each read: they choose OneSignal or Klaviyo through
 * PushProvider and return an empty string or false when no provider applies or OneSignal has no
 * app id. DeviceInfo copies all of these into one lazily built instance, so its push fields hold
 * whatever state existed when it was first requested.
 */
package com.landaria.helpers

import android.icu.util.TimeZone
import android.os.Build
import com.google.gson.GsonBuilder
import com.klaviyo.analytics.Klaviyo
import com.onesignal.OneSignal
import com.landaria.BuildConfig
import com.landaria.push.PushProvider

object HDeviceInfo {

    // region appConstants
    const val appVersion = BuildConfig.VERSION_NAME
    const val appId = "com.example.shopapp"
    const val deviceOs = "android"

    /**
     * os.arch can be missing from the system properties; "unknown" keeps the field non-null.
     */
    val cpuArchitecture = System.getProperty("os.arch") ?: "unknown"

    val deviceModel: String = Build.MODEL // mobile product
    val deviceManufacturer: String = Build.MANUFACTURER // mobile manufacturer
    val deviceName: String = Build.DEVICE // industrial name 1
    val deviceBrand: String = Build.BRAND // industrial name 2

    val deviceOsVersion: String = Build.VERSION.RELEASE // os version
    /**
     * TimeZone here is the ICU class, which needs API 24 (N); older devices report null.
     */
    val timeZone: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) TimeZone.getDefault().id else null
    const val platform = "android"

    val pushUserId: String
        get() {
            // The app-id check mirrors configureOneSignal, which skips initialization when the id
            // is empty, so the OneSignal SDK is not queried before it has been set up.
            return if (PushProvider.getPushProvider() === PushProvider.OneSignal) {
                if(BuildConfig.onesignal_app_id.isNotEmpty()) {
                    OneSignal.User.pushSubscription.id
                }
                else
                {
                    ""
                }
            } else {
                ""
            }
        }

    val pushExternalId: String
        get() {
            return if (PushProvider.getPushProvider() === PushProvider.OneSignal) {
                if(BuildConfig.onesignal_app_id.isNotEmpty()) {
                    OneSignal.User.externalId
                }
                else
                {
                    ""
                }
            } else if (PushProvider.getPushProvider() === PushProvider.Klaviyo) {
                // Klaviyo returns nullable values; null becomes an empty string so the property
                // stays non-null.
                Klaviyo.getExternalId() ?: ""
            } else {
                ""
            }
        }

    val pushToken: String
        get() {
            return if (PushProvider.getPushProvider() === PushProvider.OneSignal) {
                if(BuildConfig.onesignal_app_id.isNotEmpty()) {
                    OneSignal.User.pushSubscription.token
                }
                else
                {
                    ""
                }
            } else if (PushProvider.getPushProvider() === PushProvider.Klaviyo) {
                Klaviyo.getPushToken() ?: ""
            } else {
                ""
            }
        }

    val pushSubscribed: Boolean
        get() {
            // There is no Klaviyo branch, so with Klaviyo selected this is false even when a push
            // token exists.
            return if (PushProvider.getPushProvider() === PushProvider.OneSignal) {
                if(BuildConfig.onesignal_app_id.isNotEmpty()) {
                    OneSignal.User.pushSubscription.optedIn
                }
                else
                {
                    false
                }
            } else {
                false
            }
        }
    // endregion


    //region DeviceInfo
    class DeviceInfo private constructor() {
        var pushUserId: String? = HDeviceInfo.pushUserId
        var pushExternalId: String? = HDeviceInfo.pushExternalId
        var pushToken: String? = HDeviceInfo.pushToken
        var pushSubscribed: Boolean = HDeviceInfo.pushSubscribed

        // region appConstants
        var platform: String = HDeviceInfo.platform
        var appId: String = HDeviceInfo.appId
        var appVersion: String = HDeviceInfo.appVersion

        var hardware: String = cpuArchitecture

        var model: String = deviceModel
        var manufacturer: String = deviceManufacturer
        var name: String = deviceName
        var brand: String = deviceBrand

        var os: String = deviceOs
        var osVersion: String = deviceOsVersion
        var timeZone: String? = HDeviceInfo.timeZone
        // endregion

        companion object {
            // Created lazily on first access
            @JvmStatic
            var deviceInfo: DeviceInfo? = null
                get() {
                    if (field == null) {
                        // The constructor is private, so this getter is the only way to get an
                        // instance, and it keeps the first one.
                        field = DeviceInfo()
                    }
                    return field
                }
                private set
        }

        fun toJsonString(): String {
            // serializeNulls writes null fields such as timeZone as explicit null keys instead of
            // dropping them from the JSON.
            val gson = GsonBuilder().serializeNulls().create()
            return gson.toJson(this)
        }
    }
    //endregion
}
