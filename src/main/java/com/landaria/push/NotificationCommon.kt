/*
 * Builds the Intent that opens LauncherActivity from a tapped notification, and holds the tag key
 * that HPush uses to mark an authorized OneSignal user.
 */
package com.landaria.push

import android.content.Intent

import com.landaria.global.App
import com.landaria.helpers.HPush
import com.landaria.ui.activities.LauncherActivity
import com.landaria.utils.UString
import com.landaria.webview.URLInjector

object NotificationCommon {

    //region object constants
    const val PARAM_URL = "urlNotification"
    const val AUTHORIZED_IDENTIFIER = "username"
    //endregion

    fun prepareNotificationIntent(payloadUrl: String?): Intent {

        // The application context from App.get() is used, so callers need no Context of their own.
        val ctx = App.get()

        val intent = Intent(ctx, LauncherActivity::class.java)

        intent.putExtra("from_push", true)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(HPush.SHOULD_SHOW_BACK_BUTTON, true)
        // A null URL adds no notification flag. A URL that fails UString.stringExists gets the
        // flag but no PARAM_URL extra.
        if (payloadUrl != null) {
            intent.putExtra(HPush.EXTRA_FROM_NOTIFICATION, true)
            if (UString.stringExists(payloadUrl)) {
                intent.putExtra(PARAM_URL, URLInjector.injectParameters( payloadUrl))
            }
        }
        return intent
    }

}
