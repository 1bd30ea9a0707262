// Stand-in for the Klaviyo Android SDK's push service (com.klaviyo.pushFcm.KlaviyoPushService),
// which no registry serves here: a FirebaseMessagingService that hands a new token to Klaviyo and
// shows a Klaviyo push message as a notification that opens the app (at the message's URL).
package com.klaviyo.pushFcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.klaviyo.analytics.Klaviyo
import com.klaviyo.pushFcm.KlaviyoRemoteMessage.isKlaviyoNotification
import com.klaviyo.pushFcm.KlaviyoRemoteMessage.smallIcon

open class KlaviyoPushService : FirebaseMessagingService() {

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        Klaviyo.setPushToken(newToken)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        if (message.isKlaviyoNotification) {
            displayNotification(message)
        }
    }

    /**
     * The tap opens the app's launch activity; the message's URL, if any, is the intent's data,
     * and every data entry is copied as an extra "com.klaviyo.<key>".
     */
    private fun displayNotification(message: RemoteMessage) {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent().setPackage(packageName)
        message.data["url"]?.let { intent.data = Uri.parse(it) }
        message.data.forEach { (key, value) -> intent.putExtra("com.klaviyo.$key", value) }

        val notificationId = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Klaviyo", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(message.data["title"])
            .setContentText(message.data["body"])
            .setSmallIcon(message.smallIcon)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        notificationManager.notify(notificationId, notification)
    }

    private companion object {
        const val CHANNEL_ID = "klaviyo_default"
    }
}
