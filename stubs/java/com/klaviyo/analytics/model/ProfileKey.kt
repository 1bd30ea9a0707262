// Stand-in for the Klaviyo Android SDK's profile keys (com.klaviyo.analytics.model.ProfileKey),
// which no registry serves here: only the custom key this app uses.
package com.klaviyo.analytics.model

sealed class ProfileKey(val name: String) {

    class CUSTOM(name: String) : ProfileKey(name)
}
