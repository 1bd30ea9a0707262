/*
 * Connects the app's push features to whichever provider PushProvider reports, and each public
 * method first checks that provider so it does nothing for the others. For Klaviyo, init gives the
 * SDK a random external id that is stored once and reused. For OneSignal, init opts in, logs the
 * SDK in or out to match HUser, and may add a configuration tag. clear reverses this by opting out
 * and, for a logged-out user, turning off login-only tags and dismissing shown notifications.
 * sendTags and sendAttributesKlaviyo turn boolean pairs into each SDK's string values.
 */
package com.landaria.helpers

import android.content.Context

import com.klaviyo.analytics.Klaviyo
import com.klaviyo.analytics.model.ProfileKey
import com.onesignal.OneSignal
import com.landaria.BuildConfig
import com.landaria.config.entities.AppConfig
import com.landaria.config.managers.MConfigSingletonBase
import com.landaria.global.App
import com.landaria.loginregister.HUser
import com.landaria.push.NotificationCommon
import com.landaria.push.PushProvider
import com.landaria.utils.UDebug
import com.landaria.utils.UString
import com.landaria.db.models.ModelPush
import com.landaria.ws.utils.UPersistent

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.exceptions.RealmMigrationNeededException

import java.util.UUID

object HPush {

    val TAG = UString.makeTag(HPush::class.java)

    /**
     * NotificationCommon.prepareNotificationIntent always sets this extra to true.
     */
    const val SHOULD_SHOW_BACK_BUTTON = "shouldShowBackButton" // boolean
    /**
     * Set to true only when the payload URL is not null, even if that URL is empty.
     */
    const val EXTRA_FROM_NOTIFICATION = "fromNotification" // boolean

    @JvmStatic
    fun init(context: Context) {
        // This branch does not return, so a Klaviyo run goes on to the OneSignal check below and
        // stops there.
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo) {

            var externalUserId = UPersistent.getString(context, HUser.SHARED_PREF_EXTERNAL_USER_ID_KLAVIYO, "")
            // An empty stored value counts as missing, so a new UUID is made only the first time
            // and the same id is reused on later launches. setString takes the value before the
            // key.
            if (externalUserId.isEmpty()) {
                externalUserId = UUID.randomUUID().toString()
                UPersistent.setString(context, externalUserId, HUser.SHARED_PREF_EXTERNAL_USER_ID_KLAVIYO)
            }

            Klaviyo.setExternalId(externalUserId)
        }

        // Every provider other than OneSignal stops here.
        if (PushProvider.getPushProvider() != PushProvider.OneSignal) {
            return
        }
        // enables OneSignal, because disables when logging out
        if (BuildConfig.onesignal_app_id.isNotEmpty()) {
            OneSignal.User.pushSubscription.optIn()
        }
        App.timings.addSplit("enable pushes ")
        // The login state is read once and passed on, so setAuthorizeTag either logs OneSignal in
        // with the stored user identifier or logs it out.
        val isPluginLoggedIn = HUser.instance().isLoggedIn()
        // set authorized user
        setAuthorizeTag(context, isPluginLoggedIn)
        App.timings.addSplit("send authorize and notification tags enabled ")
        // set configuration id tag if sense
        try {
            // The tag is sent only when the local config has a selection URL, but its value comes
            // from AppConfig.instance(). Any exception is printed and swallowed, so the
            // subscription and login steps above stay applied.
            val localConfig = MConfigSingletonBase.getLocalConfig(context)
            val configurationSelectionURL = localConfig.general.configurationSelectionURL
            App.timings.addSplit("Get local config to send configuration id ")
            if (UString.stringExists(configurationSelectionURL)) {
                OneSignal.User.addTag("configuration", AppConfig.instance().general.configurationId)
                App.timings.addSplit("send configuration id tag")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @JvmStatic
    fun clear(context: Context?, clearLibraries: Boolean) {

        if (context == null) {
            return
        }
        if (PushProvider.getPushProvider() !== PushProvider.OneSignal) {
            return
        }
        // Only clear pushes if the user is not logged in.
        if (!HUser.instance().isLoggedIn()) {
            // Inactive user
            setAuthorizeTag(context, false)
            // Each login-only tag is sent as off. For example, a tag "news" with requiresLogin
            // true and a tag "promo" without it sends only {"news": "off"}.
            sendTags(AppConfig.instance().pushNotifications.tags.filter {
                it.requiresLogin
            }.map { it.id to false })
            OneSignal.Notifications.clearAllNotifications()
        }
        // The subscription is opted out whether or not the user is logged in.
        OneSignal.User.pushSubscription.optOut()

    }

    /**
     * Deletes every ModelPush in the default Realm. A null context only logs and returns.
     */
    fun clearAllPushItemsInDb(ctx: Context?) {

        if (ctx == null) {
            UDebug.log("ERROR :: Failed for clearAllPushItemsInDb because context was null")
            return
        }
        // A builder with no settings addresses the default Realm.
        val realmConfiguration = RealmConfiguration.Builder().build()

        val realm: Realm = try {
            Realm.getInstance(realmConfiguration)
        } catch (e: RealmMigrationNeededException) {
            Realm.deleteRealm(realmConfiguration)
            Realm.getInstance(realmConfiguration)
        }

        realm.beginTransaction()

        val notificationItems = realm.where(ModelPush::class.java).findAll()
        notificationItems.deleteAllFromRealm()

        realm.commitTransaction()

    }

    @JvmStatic
    @JvmOverloads
    fun sendTags(tags: List<Pair<String, Boolean>>, sendAllAsOff: Boolean = false) {

        if (PushProvider.getPushProvider() != PushProvider.OneSignal) {
            return
        }

        val tagOneSignal = mutableMapOf<String, String>()
        tags.forEach {
            val value = if (it.second && !sendAllAsOff) "on" else "off"
            tagOneSignal[it.first] = value
        }
        OneSignal.User.addTags(tagOneSignal)

    }

    @JvmStatic
    @JvmOverloads
    fun sendAttributesKlaviyo(attributes: List<Pair<String, Boolean>>, sendAllAsOff: Boolean = false) {

        if (PushProvider.getPushProvider() != PushProvider.Klaviyo) {
            return
        }

        attributes.forEach {
            val value = if (it.second && !sendAllAsOff) "true" else "false"
            Klaviyo.setProfileAttribute(ProfileKey.CUSTOM(it.first), value)
        }
    }

    private fun removeAuthorizeTag() {

        if (PushProvider.getPushProvider() != PushProvider.OneSignal) {
            return
        }
        OneSignal.User.getTags()
        // Removes the "username" key that marks an authorized user.
        OneSignal.User.removeTag(NotificationCommon.AUTHORIZED_IDENTIFIER)

    }

    /**
     * The old tag is removed before logging in or out. On login, the identifier read from prefs is
     * mirrored into SHARED_PREF_EXTERNAL_USER_ID, and a null identifier is stored as an empty
     * string. On logout, the stored value is cleared to an empty string.
     */
    private fun setAuthorizeTag(context: Context, isMlPluginLoggedIn: Boolean) {

        if (PushProvider.getPushProvider() != PushProvider.OneSignal) {
            return
        }
        removeAuthorizeTag()
        if (isMlPluginLoggedIn) {
            OneSignal.login(HUser.instance().getOneSignalUserIdentifierFromPref(context))
            UPersistent.setString(context, HUser.instance().getOneSignalUserIdentifierFromPref(context) ?: "", HUser.SHARED_PREF_EXTERNAL_USER_ID)
        } else {
            OneSignal.logout()
            UPersistent.setString(context, "", HUser.SHARED_PREF_EXTERNAL_USER_ID)
        }
    }

}
