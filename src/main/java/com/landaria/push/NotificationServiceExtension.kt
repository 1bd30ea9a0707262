/*
 * Hooks into OneSignal's notification-received callback to restyle each notification before it is
 * built. It attaches an extender that sets a green accent color, a red title, a blue body and a
 * 30-second timeout, then logs the notification's additional data.
 */
package com.landaria.push

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log

import androidx.core.app.NotificationCompat

import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension

class NotificationServiceExtension : INotificationServiceExtension {
    override fun onNotificationReceived(notificationReceivedEvent: INotificationReceivedEvent) {
        val notification = notificationReceivedEvent.notification

        notification.setExtender { builder: NotificationCompat.Builder ->
            builder.color = Color.GREEN

            // A null title or body builds an empty Spannable, and a span is set only when the text
            // exists, so no range past the end is used.
            val title: Spannable = SpannableString(notification.title ?: "")

            val notificationTitle = notification.title
            if (notificationTitle != null) {
                // The span covers the whole title, from 0 to its length.
                title.setSpan(ForegroundColorSpan(Color.RED), 0, notificationTitle.length, 0)
            }
            builder.setContentTitle(title)

            val message: Spannable = SpannableString(notification.body ?: "")
            val notificationBody = notification.body
            if (notificationBody != null) {
                message.setSpan(ForegroundColorSpan(Color.BLUE), 0, notificationBody.length, 0)
            }
            builder.setContentText(message)

            // The value is in milliseconds, so the system cancels the notification 30 seconds
            // after it is posted.
            builder.setTimeoutAfter(30000)
            // The extender must return the builder it was given for these settings to take effect.
            builder
        }

        // The additional data is logged at info level under a fixed tag.
        Log.i("OneSignalExample", "Received Notification Data: " + notification.additionalData)
    }
}
