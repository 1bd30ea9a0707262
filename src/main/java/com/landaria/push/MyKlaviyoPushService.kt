/*
 * Extends Klaviyo's Firebase messaging service so that token updates and incoming messages reach
 * Klaviyo's own handling only while Klaviyo is the active push provider. Anything that fails a
 * check is ignored: the token is not registered and the message is not shown.
 */
package com.landaria.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage
import com.klaviyo.pushFcm.KlaviyoPushService
import com.klaviyo.pushFcm.KlaviyoRemoteMessage.isKlaviyoNotification
import com.klaviyo.pushFcm.KlaviyoRemoteMessage.smallIcon
import com.landaria.ws.utils.UPersistent

class MyKlaviyoPushService : KlaviyoPushService() {
    /**
     * Under any other provider, the new token is dropped, so Klaviyo never receives it.
     */
    override fun onNewToken(newToken: String) {
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo) {
            super.onNewToken(newToken)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // All three conditions must hold: the message is a Klaviyo notification, the stored
        // "switchForAllNotifications" flag is set (it defaults to true if never stored), and
        // Klaviyo is the provider. For example, a Klaviyo message that arrives while the switch is
        // stored as false is dropped silently.
        if (message.isKlaviyoNotification && UPersistent.getBoolean(this, "switchForAllNotifications", true) && PushProvider.getPushProvider() == PushProvider.Klaviyo) {
            super.onMessageReceived(message)
        }
    }

    private fun showNotification(title: String, body: String, url: String?, message: RemoteMessage) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val notificationIntent = NotificationCommon.prepareNotificationIntent(url)
        notificationIntent.putExtra("com.klaviyo._k", "{\"Push Platform\": \"android\"}")
        notificationIntent.putExtra("com.klaviyo.body", body)
        notificationIntent.putExtra("com.klaviyo.title", title)

        if (message.data["url"] != null) {
            notificationIntent.putExtra("com.klaviyo.url", message.data["url"])
        }

        val pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE

        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            pendingIntentFlag
        )

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel("klaviyo_channel_id", "Klaviyo Channel", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        val notifyBuilder = NotificationCompat.Builder(this, "klaviyo_channel_id")
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(message.smallIcon)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        notificationManager.notify(System.currentTimeMillis().toInt(), notifyBuilder.build())
    }
}
