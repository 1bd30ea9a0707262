// Stand-in for the Klaviyo Android SDK's RemoteMessage extensions
// (com.klaviyo.pushFcm.KlaviyoRemoteMessage), which no registry serves here: only the members
// this app uses.
package com.klaviyo.pushFcm

import com.google.firebase.messaging.RemoteMessage
import com.klaviyo.analytics.Klaviyo

object KlaviyoRemoteMessage {

    /**
     * A Klaviyo payload carries its tracking data under "_k" (the app copies it to the intent as
     * "com.klaviyo._k").
     */
    val RemoteMessage.isKlaviyoNotification: Boolean
        get() = data.containsKey("_k")

    /**
     * The app's icon, from the context given to Klaviyo.initialize; the system's default app icon
     * when the app has none or Klaviyo was not initialized.
     */
    val RemoteMessage.smallIcon: Int
        get() {
            val icon = Klaviyo.applicationContext?.applicationInfo?.icon ?: 0
            return if (icon != 0) icon else android.R.drawable.sym_def_app_icon
        }
}
