// Stand-in for the Klaviyo Android SDK (com.klaviyo.analytics.Klaviyo), which no registry serves
// here: only the members this app calls. The profile and push token live in memory; nothing is
// sent to Klaviyo's servers.
package com.klaviyo.analytics

import android.content.Context
import android.content.Intent
import com.klaviyo.analytics.model.ProfileKey

object Klaviyo {

    /**
     * Application context given to initialize; the push service reads the app's icon through it.
     */
    internal var applicationContext: Context? = null
        private set

    private var pushToken: String? = null
    private var externalId: String? = null
    private var email: String? = null
    private var phoneNumber: String? = null
    private val attributes = mutableMapOf<String, String>()

    /**
     * The apiKey is ignored in this stub; the SDK needs it to send to Klaviyo.
     */
    fun initialize(apiKey: String, applicationContext: Context) {
        this.applicationContext = applicationContext.applicationContext
    }

    fun setPushToken(pushToken: String) {
        this.pushToken = pushToken
    }

    fun getPushToken(): String? = pushToken

    fun setExternalId(externalId: String) {
        this.externalId = externalId
    }

    fun getExternalId(): String? = externalId

    fun setEmail(email: String) {
        this.email = email
    }

    fun setPhoneNumber(phoneNumber: String) {
        this.phoneNumber = phoneNumber
    }

    fun setProfileAttribute(propertyKey: ProfileKey, value: String) {
        attributes[propertyKey.name] = value
    }

    /**
     * Starts a new anonymous profile: identifiers and attributes are dropped; the push token
     * belongs to the device and stays.
     */
    fun resetProfile() {
        externalId = null
        email = null
        phoneNumber = null
        attributes.clear()
    }

    /**
     * The SDK reports an opened push to Klaviyo's servers, which this stand-in does not reach, so
     * there is nothing to keep here.
     */
    fun handlePush(intent: Intent?) {
    }
}
