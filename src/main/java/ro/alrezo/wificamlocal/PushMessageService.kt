/*
 * Shows each Firebase push message as a high-priority notification that opens EventsActivity. It
 * also saves the latest registration token. The notification channel is created before every
 * notification is posted, so the channel always exists when notify is called.
 */
package ro.alrezo.wificamlocal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushMessageService : FirebaseMessagingService() {
    private val channelId = "cloud_push_v16"
    override fun onMessageReceived(message: RemoteMessage) {
        // Creating a channel whose id already exists does not reset it.
        createChannel()
        // The notification payload is read first, then the data payload, then a fixed default.
        val title = message.notification?.title ?: message.data["title"] ?: "WiFi Cam PRO"
        val body = message.notification?.body ?: message.data["body"] ?: "Eveniment nou"
        // The fixed request code combined with FLAG_UPDATE_CURRENT means every notification shares
        // one PendingIntent.
        val open = PendingIntent.getActivity(this, 1601, Intent(this, EventsActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ic_camera)
            .setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_HIGH).build()
        // The id is the current time in milliseconds modulo 100000, which falls in 0 to 99999.
        // Messages arriving exactly 100 seconds apart reuse an id and replace each other.
        getSystemService(NotificationManager::class.java).notify((System.currentTimeMillis() % 100000).toInt(), n)
    }
    override fun onNewToken(token: String) {
        // The token is saved only locally, under "last_fcm_token".
        getSharedPreferences("push_v16", MODE_PRIVATE).edit().putString("last_fcm_token", token).apply()
    }
    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(channelId, "Cloud Push", NotificationManager.IMPORTANCE_HIGH))
    }
}
